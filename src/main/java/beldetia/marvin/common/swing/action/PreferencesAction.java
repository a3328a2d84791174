/*
 * Action that opens the panel's preferences, labeled from the "preferences" resource key.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PreferencesAction extends MAction {
	private MolPanel panel;

	public PreferencesAction(ResourceBundle resources, MolPanel panel) {
		super("preferences", resources.getString("preferences"));
		this.panel = panel;
	}

	protected void doAction(ActionEvent e) {
		panel.doPreferences();
	}
}
