/*
 * Defines a select-all command bound to a single key stroke that forwards each invocation to a
 * SelectAllListener.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Select all action
 */
public class SelectAllAction extends MAction {
            
    /**
     * Listener
     */
    private BasicActions.SelectAllListener selectAllListener;
    
    /**
     * Constructor
     * @param bundle Resource bundle
     * @param listener Listener
     */
    public SelectAllAction(ResourceBundle bundle, BasicActions.SelectAllListener listener) {
        // Uses the single-KeyStroke superclass constructor, unlike the cut, copy and paste
        // actions, which pass arrays.
        super("selectAll", bundle.getString("selectAll"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        selectAllListener = listener;
    }
    
    /**
     * @see MAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e) {
        // The listener must be non-null because it is invoked without a check.
        selectAllListener.doSelectAll();
    }
}
