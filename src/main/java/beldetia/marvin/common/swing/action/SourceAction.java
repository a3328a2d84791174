/*
 * Action that asks the panel to show the source, labeled from the "source" resource key.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SourceAction extends MAction {

	private MolPanel panel;

	public SourceAction(ResourceBundle resources, MolPanel panel) {
		super("source", resources.getString("source"));
		this.panel = panel;
	}

	protected void doAction(ActionEvent e) {
		panel.doSource();
	}

}
