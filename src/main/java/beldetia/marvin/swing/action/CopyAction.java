/*
 * Defines a copy command with a localized label and two key strokes, and hands each invocation to
 * the CCCPListener supplied at construction, which performs the copy itself.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Copy selected text to system clipboard
 */
public class CopyAction extends MAction {
            
    /**
     * Listener
     */
    private BasicActions.CCCPListener copyListener;
    
    /**
     * Constructor
     * @param bundle Resource bundle
     * @param listener Listener
     */
    public CopyAction(ResourceBundle bundle, BasicActions.CCCPListener listener) {
        // A missing "copy" key in the bundle throws MissingResourceException here; the second
        // stroke pairs raw key code 155 with the platform menu shortcut modifier.
        super("copy", bundle.getString("copy"), new KeyStroke[] {SwingUtil.getCommandKeyStroke(KeyEvent.VK_C),
                KeyStroke.getKeyStroke(155, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())});
                copyListener = listener;
    }
    
                
    /**
     * @see MAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e) {
        // The listener is invoked without a null check, so it must be non-null.
        copyListener.doCopy();
    }
}
