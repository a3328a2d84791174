package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Goes to a page selected from the menu
 */
public class GoToPageFromMenuAction extends MAction {
    private PagesActions.Listener listener;

    /**
     * Constructor.
     * 
     * @param rsc     the resource bundle
     * @param listener the associated listener
     */
    public GoToPageFromMenuAction(ResourceBundle rsc, PagesActions.Listener listener) {
        super("goToPageFromMenu", rsc.getString("goToPageFromMenu"));
        this.listener = listener;
    }

    protected void doAction(ActionEvent ae) {
        // Calls doGoToPageFromMenu with no page number. The listener determines the page,
        // separately from goToPage.
        listener.doGoToPageFromMenu();
    }
}
