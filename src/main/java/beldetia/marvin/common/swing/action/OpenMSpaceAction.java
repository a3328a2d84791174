/*
 * Action that asks the panel to open MSpace.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.Environment;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class OpenMSpaceAction extends MAction {

	private MolPanel panel;

	public OpenMSpaceAction(ResourceBundle resources, MolPanel panel) {
		super("openMSpace", resources.getString("openMSpace"));
		// This class checks the enabled state only here, so the action starts disabled when the
		// environment reports MSpace as unavailable.
		setEnabled(Environment.isMSpaceEnabled());
		this.panel = panel;
	}

	protected void doAction(ActionEvent e) {
		panel.doOpenMSpace();
	}

}
