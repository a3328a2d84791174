/*
 * Toggle action that turns set coloring on or off.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SetColoringEnabledAction extends ToggleButtonAction {

	private MolPanel panel;

	public SetColoringEnabledAction(ResourceBundle resources, MolPanel panel) {
		super("setColoringEnabled", resources.getString("setColoringLabel"));
		this.panel = panel;
	}

	protected void doAction(ActionEvent e) {
		// Passes the toggle's current selected state to the panel as the enabled flag.
		panel.doSetSetColoringEnabled(isSelected());
	}

}
