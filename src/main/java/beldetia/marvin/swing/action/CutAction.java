/*
 * Defines a cut command with a localized label and two key strokes, delegating each invocation to
 * the CCCPListener given at construction.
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
 * Cut selected text to system clipboard
 */
public class CutAction extends MAction {
            
    /**
     * Listener
     */
    private BasicActions.CCCPListener cutListener;
    
    /**
     * Constructor
     * @param bundle Resource bundle
     * @param listener Listener
     */
    public CutAction(ResourceBundle bundle, BasicActions.CCCPListener listener) {
        // Shift+Delete is registered alongside the command-key stroke; the label requires a "cut"
        // key in the bundle or MissingResourceException is thrown.
        super("cut", bundle.getString("cut"), new KeyStroke[] {SwingUtil.getCommandKeyStroke(KeyEvent.VK_X),
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK)});
        cutListener = listener;
    }
                
    /**
     * @see MAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e) {
        // The listener is called unchecked, so it must be non-null.
        cutListener.doCut();
    }
}
