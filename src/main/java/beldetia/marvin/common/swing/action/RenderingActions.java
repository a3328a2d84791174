/*
 * Radio-style group of rendering styles, with one toggle per RENDERING_STYLES entry and labels
 * taken from a resource array.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class RenderingActions extends ToggleButtonActionGroup implements DispOptConsts, ActionListener {

	private MolPanel panel;

	public RenderingActions(ResourceBundle resources, MolPanel panel) {
		super("rendering", RENDERING_STYLES, MStringTokenizer.getStringArrayRC("renderingLabels", resources));
		this.panel = panel;
		this.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		// The group listens to itself, so each selection sends the selected position, not the
		// style name, to the panel.
		panel.doSetRendering(getSelectedIndex());
	}
}
