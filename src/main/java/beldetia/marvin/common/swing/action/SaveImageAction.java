/*
 * Action that asks the panel to save an image, labeled from the "saveImage" resource key.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class SaveImageAction extends MAction {

	MolPanel panel;

	public SaveImageAction(ResourceBundle resources, MolPanel panel) {
		super("saveImage", resources.getString("saveImage"));
		this.panel = panel;
	}

	protected void doAction(ActionEvent e) {
		panel.doSaveImage();
	}

}
