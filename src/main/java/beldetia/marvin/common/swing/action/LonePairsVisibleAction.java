/*
 * Toggle action that shows or hides lone pairs in the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class LonePairsVisibleAction extends ToggleButtonAction {

	private MolPanel panel;

	public LonePairsVisibleAction(ResourceBundle resources, MolPanel panel) {
		super("lonePairsVisible", resources.getString("lonePairsVisibleLabel"));
		this.panel = panel;
	}

	protected void doAction(ActionEvent e) {
		// Passes the toggle's current selected state as the visibility flag, so the panel follows
		// whatever state the toggle holds when it fires.
		panel.doSetLonePairsVisible(isSelected());
	}

}
