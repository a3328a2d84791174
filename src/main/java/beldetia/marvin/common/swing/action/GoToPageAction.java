package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Goes to a page
 */
public class GoToPageAction extends MAction {
    private PagesActions.Listener listener;

    /**
     * Constructor.
     * 
     * @param rsc     the resource bundle
     * @param listener the associated listener
     */
    public GoToPageAction(ResourceBundle rsc, PagesActions.Listener listener) {
        super("goToPage", rsc.getString("goToPage"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        // Delegates to doGoToPage with no page number. The listener alone determines which page is
        // shown.
        listener.doGoToPage();
    }
}
