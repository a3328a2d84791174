/*
 * Action that asks the panel to regenerate bonds, labeled from the "regenBonds" resource key.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RegenBondsAction extends MAction {

	private MolPanel panel;

	public RegenBondsAction(ResourceBundle resources, MolPanel panel) {
		super("regenBonds", resources.getString("regenBonds"));
		this.panel = panel;
	}

	protected void doAction(ActionEvent e) {
		panel.doRegenBonds();
	}

}
