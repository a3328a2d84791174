package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Fits the page height
 */
public class FitPageHeightAction extends MAction {
    private PagesActions.Listener listener;

    /**
     * Constructor.
     * 
     * @param rsc     the resource bundle
     * @param listener the associated listener
     */
    public FitPageHeightAction(ResourceBundle rsc, PagesActions.Listener listener) {
        super("fitPageHeight", rsc.getString("fitPageHeight"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        // Calls doFitPageHeight on every firing. The key fitPageHeight serves as both the action
        // name and the label key.
        listener.doFitPageHeight();
    }
}
