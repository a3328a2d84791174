package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Jumps to the first page
 */
public class FirstPageAction extends MAction {
    private PagesActions.Listener listener;

    /**
     * Constructor.
     * 
     * @param rsc     the resource bundle
     * @param listener the associated listener
     */
    public FirstPageAction(ResourceBundle rsc, PagesActions.Listener listener) {
        super("firstPage", rsc.getString("firstPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        // Holds no page state and calls doFirstPage on the listener. A null listener throws
        // NullPointerException only when the action fires.
        listener.doFirstPage();
    }
}
