/*
 * Offers the same numbered recent-file menu as its parent, but fed from the view recent-file list
 * and its configured size. It reuses the parent's delegates field and Delegate class.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.util.List;

import javax.swing.Action;

public class ViewRecentFileActions extends RecentFileActions {

	public ViewRecentFileActions(MolPanel panel) {
		super(panel);
	}

	/**
	 * The override routes calls to this class's private helpers. The parent's helpers are private
	 * and would read the sketch list instead.
	 */
	public Action[] getActions() {
		if (delegates == null) {
			delegates = createDelegates();
		}
		return buildActions();
	}

	private Action[] buildActions() {
		List recentFiles = panel.getUserSettings().getViewRecentFileList();
		Action[] actions = new Action[Math.min(recentFiles.size(), delegates.length)];
		for (int q = 0; q < actions.length; q++) {
			Delegate action = delegates[q];
			action.setFileName(recentFiles.get(q).toString());
			actions[q] = action;
		}
		return actions;
	}

	private Delegate[] createDelegates() {
		Delegate[] newActions = new Delegate[panel.getUserSettings().getViewRecentFileListSize()];
		for (int q = 0; q < newActions.length; q++) {
			newActions[q] = new Delegate(panel, q + 1);
		}
		return newActions;
	}
}
