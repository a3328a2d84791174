/*
 * Action that forwards a next-page request to the paging listener. Its command name and its
 * resource key are both "nextPage".
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class NextPageAction extends MAction {

	private PagesActions.Listener listener;

	public NextPageAction(ResourceBundle resources, PagesActions.Listener listener) {
		super("nextPage", resources.getString("nextPage"));
		this.listener = listener;
	}

	protected void doAction(ActionEvent e) {
		listener.doNextPage();
	}

}
