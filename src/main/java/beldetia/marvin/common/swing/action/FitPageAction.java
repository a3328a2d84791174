package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Fits the page
 */
public class FitPageAction extends MAction {
    private PagesActions.Listener listener;

    /**
     * Constructor.
     * 
     * @param rsc     the resource bundle
     * @param listener the associated listener
     */
    public FitPageAction(ResourceBundle rsc, PagesActions.Listener listener) {
        super("fitPage", rsc.getString("fitPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        // Stateless. Each firing calls doFitPage, and a null listener fails here rather than in
        // the constructor.
        listener.doFitPage();
    }
}
