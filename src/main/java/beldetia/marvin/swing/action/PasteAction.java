/*
 * Defines a paste command with a localized label and two key strokes, passing each invocation to
 * the CCCPListener supplied at construction.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Paste text from system clipboard
 */
public class PasteAction extends MAction {
                    
    /**
     * Listener
     */
    private BasicActions.CCCPListener pasteListener;
    
    /**
     * Constructor
     * @param bundle Resource bundle
     * @param listener Listener
     */
    public PasteAction(ResourceBundle bundle, BasicActions.CCCPListener listener) {
        // Shift+Insert is the alternative stroke; a missing "paste" bundle key throws
        // MissingResourceException.
        super("paste", bundle.getString("paste"), new KeyStroke[] {SwingUtil.getCommandKeyStroke(KeyEvent.VK_V),
                KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK)});
        pasteListener = listener;
    }
                
    /**
     * @see MAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e) {
        // There is no null check here, so constructing with a null listener makes firing throw
        // NullPointerException.
        pasteListener.doPaste();
    }
}
