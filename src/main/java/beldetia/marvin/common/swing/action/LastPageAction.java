/*
 * Action that forwards a last-page request to the paging listener. The command name and the
 * resource key are both "lastPage".
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LastPageAction extends MAction {
	private PagesActions.Listener listener;

	public LastPageAction(ResourceBundle resources, PagesActions.Listener listener) {
		super("lastPage", resources.getString("lastPage"));
		this.listener = listener;
	}

	protected void doAction(ActionEvent e) {
		listener.doLastPage();
	}

}
