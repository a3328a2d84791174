/*
 * Toggle action that shows or hides R-groups.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RgroupsVisibleAction extends ToggleButtonAction {

	private MolPanel panel;

	public RgroupsVisibleAction(ResourceBundle resources, MolPanel panel) {
		super("rgroupsVisible", resources.getString("rgroupsLabel"));
		this.panel = panel;
	}

	protected void doAction(ActionEvent e) {
		// Passes the toggle's current selected state to the panel as the visibility flag.
		panel.doSetRgroupsVisible(isSelected());
	}

}
