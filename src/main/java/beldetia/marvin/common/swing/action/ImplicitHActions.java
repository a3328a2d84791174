/*
 * Radio-style group of implicit-hydrogen levels, with one toggle for each entry of the panel's
 * level list and labels taken from a resource array.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ImplicitHActions extends ToggleButtonActionGroup implements ActionListener {

	private MolPanel panel;

	public ImplicitHActions(ResourceBundle resources, MolPanel panel) {
		super("implicitH", MolPanel.IMPLICITH_LEVELS, MStringTokenizer.getStringArrayRC("implicitHLabels", resources));
		this.panel = panel;
		this.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		// The group listens to itself, so every selection change sends the selected position, not
		// a name, to the panel.
		panel.doSetImplicitH(getSelectedIndex());
	}

}
