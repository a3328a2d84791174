/*
 * Menu action that asks the panel to add or remove hydrogens. A boolean fixed at construction
 * chooses which: true selects the "hydrogenize" command and false selects "dehydrogenize".
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class HydrogenizeAction extends MAction {
	private static final String[] actionNames;
	private static final String[] labelKeys;
	static {
		actionNames = new String[] { "dehydrogenize", "hydrogenize" };
		labelKeys = new String[actionNames.length];
		// Both entries use the same label key, so the two actions show the same text and differ
		// only in their command name and the flag passed to the panel.
		labelKeys[0] = "hAtomsLabel";
		labelKeys[1] = "hAtomsLabel";
	}
	private MolPanel panel;
	private boolean hydrogenize;

	public HydrogenizeAction(ResourceBundle resources, MolPanel panel, boolean hydrogenize) {
		super(actionNames[hydrogenize ? 1 : 0], resources.getString(labelKeys[hydrogenize ? 1 : 0]));
		this.panel = panel;
		this.hydrogenize = hydrogenize;
	}

	protected void doAction(ActionEvent e) {
		panel.doHydrogenize(hydrogenize);
	}

}
