/*
 * Action that forwards a previous-page request to the paging listener. Its command name and its
 * resource key are both "previousPage".
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PreviousPageAction extends MAction {
	private PagesActions.Listener listener;

	public PreviousPageAction(ResourceBundle resources, PagesActions.Listener listener) {
		super("previousPage", resources.getString("previousPage"));
		this.listener = listener;
	}

	protected void doAction(ActionEvent e) {
		listener.doPreviousPage();
	}

}
