package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Fits the page width
 */
public class FitPageWidthAction extends MAction {
    private PagesActions.Listener listener;

    /**
     * Constructor.
     * 
     * @param rsc     the resource bundle
     * @param listener the associated listener
     */
    public FitPageWidthAction(ResourceBundle rsc, PagesActions.Listener listener) {
        super("fitPageWidth", rsc.getString("fitPageWidth"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        // Calls doFitPageWidth on every firing. The key fitPageWidth serves as both the action
        // name and the label key.
        listener.doFitPageWidth();
    }
}
