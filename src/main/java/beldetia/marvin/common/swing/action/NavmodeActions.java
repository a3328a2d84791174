/*
 * Builds a toggle group of navigation modes from a caller-chosen list of mode indices. Each mode
 * gets its name from the MM_MODES table, its label from a resource array, and, for modes 0 to 4, a
 * function-key shortcut. Choosing a toggle sends the selected mode's name to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class NavmodeActions extends ToggleButtonActionGroup implements DispOptConsts, ActionListener {

	private MolPanel panel;

	public NavmodeActions(ResourceBundle resources, MolPanel panel, String defaultLabel, int[] modesToDefine) {
		super("navmode", toModeNames(modesToDefine), buildLabels(MStringTokenizer.getStringArrayRC("navmodeLabels",
				resources), defaultLabel, modesToDefine));
		// function-key accelerators for the navigation modes
		for (int m = 0; m < modesToDefine.length; m++) {
			KeyStroke acc = null;
			// Shifting left by 3 multiplies the mode by 8, so modes 0, 1, 2, 3 and 4 hit cases 0,
			// 8, 16, 24 and 32, giving F5, F6, Shift+F7, F7 and F8. Any other mode gets no
			// accelerator. The key is set at the position m in the group, not at the mode value.
			switch (modesToDefine[m] << 3) {
			case 0:
				acc = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
				break;
			case 8:
				acc = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
				break;
			case 24:
				acc = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
				break;
			case 32:
				acc = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
				break;
			case 16:
				acc = KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.SHIFT_MASK);
				break;
			}
			if (acc != null) {
				setAccelerator(m, acc);
			}
		}
		this.panel = panel;
		this.addActionListener(this);
	}

	private static String[] toModeNames(int[] i) {
		String[] s = new String[i.length];
		for (int q = 0; q < i.length; q++) {
			int p = i[q];
			// Each mode index must be valid for MM_MODES, otherwise ArrayIndexOutOfBoundsException
			// is thrown before the group exists.
			s[q] = MM_MODES[p];
		}
		return s;
	}

	private static String[] buildLabels(String[] stringArrayRC, String defaultLabel, int[] modesToDefine) {
		String[] s = new String[modesToDefine.length];
		for (int p = 0; p < modesToDefine.length; p++) {
			int m = modesToDefine[p];
			// A non-null defaultLabel replaces the resource label only for mode 0. Other labels
			// are looked up by mode value, not by position. For example, modes {0, 3} with
			// defaultLabel "Auto" give "Auto" and resource entry 3.
			if (m == 0 && defaultLabel != null) {
				s[p] = defaultLabel;
			} else {
				s[p] = stringArrayRC[m];
			}
		}
		return s;
	}

	public void actionPerformed(ActionEvent e) {
		// Sends the group's current value, cast to String, to the panel.
		panel.doSetNavmode((String) getValue());
	}
}
