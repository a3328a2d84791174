/*
 * Supplies numbered menu actions for the sketch recent-file list kept in the panel's user
 * settings. A pool of Delegate actions, sized from the settings, is created on the first request
 * and reused afterwards. Each later request relabels the leading delegates with the current file
 * names and returns only as many as there are files. Running an entry opens its file through the
 * panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RecentFileActions {

	protected final MolPanel panel;
	protected Delegate[] delegates;

	public RecentFileActions(MolPanel panel) {
		this.panel = panel;
	}

	/**
	 * The pool is created once, so if the configured list size changes after the first call, the
	 * pool does not grow or shrink.
	 */
	public Action[] getActions() {
		if (delegates == null) {
			delegates = createDelegates();
		}
		return buildActions();
	}

	private Action[] buildActions() {
		List recentFiles = panel.getUserSettings().getSketchRecentFileList();
		// Yields one action per file, capped by the pool size. With 7 files and a pool of 5, only
		// the first 5 files get actions. With 2 files, only 2 actions are returned.
		Action[] actions = new Action[Math.min(recentFiles.size(), delegates.length)];
		for (int q = 0; q < actions.length; q++) {
			Delegate action = delegates[q];
			action.setFileName(recentFiles.get(q).toString());
			actions[q] = action;
		}
		return actions;
	}

	private Delegate[] createDelegates() {
		Delegate[] newActions = new Delegate[panel.getUserSettings().getSketchRecentFileListSize()];
		for (int q = 0; q < newActions.length; q++) {
			// Numbering starts at 1, so the labels read "1 name", "2 name", and so on.
			newActions[q] = new Delegate(panel, q + 1);
		}
		return newActions;
	}

	protected static class Delegate extends AbstractAction {

		private static final String ellipsis = new StringBuffer().append(File.separator).append("...").append(File.separator).toString();
		private static final int maxNameLength = 50;

		private int index;
		private String fileName;
		private MolPanel panel;

		public Delegate(MolPanel panel, int index) {
			this.index = index;
			this.panel = panel;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
			// A null name disables the entry and shows an empty name; a name enables it again.
			setEnabled(this.fileName != null);
			if (this.fileName == null) {
				this.fileName = "";
			}
			String descr = this.fileName;
			if (descr.length() > maxNameLength) {
				File f = new File(descr);
				// Keeps the file name whole and shortens only the parent. With a 20-character name
				// and a 5-character separator-dots-separator, the parent must be under 25
				// characters. If the file has no parent, the label becomes the dots plus the name.
				descr = new StringBuffer().append(shortenPath(f.getParentFile(), maxNameLength - f.getName().length() - ellipsis.length())).append(ellipsis).append(f.getName()).toString();
			}
			putValue(NAME, new StringBuffer().append(index).append(" ").append(descr).toString());
			putValue(SHORT_DESCRIPTION, fileName);
			if (index <= 10) {
				// Entries 1 to 9 get mnemonics '1' to '9'. Entry 10 wraps to '0' through index %
				// 10. Entries above 10 get no mnemonic.
				putValue(MNEMONIC_KEY, new Integer((int) '0' + index % 10));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			File file = new File(fileName);
			panel.openMolfile(file, null);
		}

		/**
		 * Walks up from path to the first ancestor whose absolute path is shorter than
		 * maxFirstLen. If no ancestor fits, it returns the root's path even when that is too long.
		 * A null path gives an empty string.
		 */
		private static String shortenPath(File path, int maxFirstLen) {
			File f = path;
			while (f != null) {
				if (f.getAbsolutePath().length() < maxFirstLen) {
					return f.getAbsolutePath();
				}
				if (f.getParentFile() == null) {
					return f.getAbsolutePath();
				}
				f = f.getParentFile();
			}
			return "";
		}
	}
}
