/*
 * Wraps one of several help commands as a menu action. The constructor picks the command name and
 * the localized label by index, and running the action passes that same index to the panel's help
 * handler.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class HelpAction extends MAction {

	private static final String[] actionNames;
	private static final String[] labelKeys;
	static {
		// Each position is the actionIndex that the constructor takes and that doHelp receives, so
		// reordering changes which help command runs.
		actionNames = new String[] { "help", "quickHelp", "licenses", "about", "aboutJVM" };
		labelKeys = new String[actionNames.length];
		labelKeys[0] = "helpContents";
		labelKeys[1] = "helpQuick";
		labelKeys[2] = "licenses";
		labelKeys[3] = "about";
		labelKeys[4] = "aboutJVM";
	}
	private MolPanel panel;
	private int actionIndex;

	public HelpAction(ResourceBundle resources, MolPanel panel, int actionIndex) {
		// An index outside 0 to 4 throws ArrayIndexOutOfBoundsException here, and a missing bundle
		// key throws MissingResourceException.
		super(actionNames[actionIndex], resources.getString(labelKeys[actionIndex]));
		this.panel = panel;
		this.actionIndex = actionIndex;
	}

	protected void doAction(ActionEvent e) {
		panel.doHelp(actionIndex);
	}

}
