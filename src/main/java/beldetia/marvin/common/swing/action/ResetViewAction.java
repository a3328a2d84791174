/*
 * Action that asks the panel to reset its view, labeled from the "resetView" resource key.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ResetViewAction extends MAction {

	private MolPanel panel;

	public ResetViewAction(ResourceBundle resources, MolPanel panel) {
		super("resetView", resources.getString("resetView"));
		this.panel = panel;
	}

	protected void doAction(ActionEvent e) {
		panel.doResetView();
	}

}
