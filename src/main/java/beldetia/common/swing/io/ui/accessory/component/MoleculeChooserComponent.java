/*
 * Lets the user pick molecules from a multi-molecule file by typing 1-based numbers and ranges,
 * and turns that text into sorted zero-based indices. A selected-file change clears the field and
 * drops the cached molecule count. The last molecule number comes from setMaxMolecules while
 * preview is on; otherwise countMolecules reads the file once with MolImporter and caches the
 * result until the file or the maximum changes. When the limit flag is set, checkMoleculeCount
 * rejects any request above MOLECULE_READ_LIMIT before indices are returned.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;
import beldetia.common.util.IntRange;
import beldetia.formats.MolImporter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MoleculeChooserComponent extends JPanel implements MoleculeFileChooserInputAccessory {
	/**
	 * A request for more molecules than this fails, but only when limitEnabled is true.
	 */
	public static final int MOLECULE_READ_LIMIT = 100;
	private final boolean limitEnabled;

	private static final long serialVersionUID = 5126739916920208611L;

	private JTextField rangeField = new JTextField(10);
	private JButton infoButton = new JButton();
	private JLabel selectLabel = new JLabel("Select:");

	/**
	 * True means the last index is taken from maxMolecules; false means it is recounted from the
	 * file.
	 */
	private boolean previewOn = true;
	private int maxMolecules = 0;
	private File selectedFile = null;
	/**
	 * countCalculated and cachedCount form one cache: -1 with false means nothing has been counted
	 * yet.
	 */
	private boolean countCalculated = false;
	private int cachedCount = -1;

	public MoleculeChooserComponent(boolean chooserLimitEnabled) {
		this.limitEnabled = chooserLimitEnabled;
		infoButton.setIcon(new ImageIcon(getClass().getResource("/com/beldetia/icons/common/info16.png")));
		infoButton.setToolTipText("Molecules separated by commas or/and specify range (eg., 1,2,3, 5-8).");
		// The button is sized exactly to its icon, so it adds no padding beside the text field.
		infoButton.setPreferredSize(new Dimension(
				infoButton.getIcon().getIconWidth(),
				infoButton.getIcon().getIconHeight()));

		this.registerHelpListener();

		setLayout(new GroupLayout(this));

		GroupLayout thisLayout = (GroupLayout) this.getLayout();
		thisLayout.setAutoCreateContainerGaps(true);
		thisLayout.setAutoCreateGaps(true);

		thisLayout.setHorizontalGroup(thisLayout.createSequentialGroup()
				.addComponent(selectLabel)
				.addComponent(rangeField)
				.addComponent(infoButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE));

		thisLayout.setVerticalGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(selectLabel)
				.addComponent(rangeField)
				.addComponent(infoButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE));
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("SelectedFileChangedProperty".equals(evt.getPropertyName())) {
			File newSelectedFile = (File) evt.getNewValue();
			rangeField.setText("");
			// The cache is kept only when there was no previous file or the same file is chosen
			// again; switching files forces a recount.
			if (null != selectedFile && !selectedFile.equals(newSelectedFile)) {
				countCalculated = false;
				cachedCount = -1;
			}
			selectedFile = newSelectedFile;
		}
	}

	/**
	 * Returns the 1-based number of the last molecule. With preview off it also stores the counted
	 * value into maxMolecules.
	 */
	private int getLastIndex() {
		if (!previewOn) maxMolecules = countMolecules();
		return maxMolecules;
	}

	@Override
	public int[] getSelectedStructureIndicies() throws IllegalArgumentException {
		if ("".equals(rangeField.getText())) {
			// A blank field checks the file's total against the limit and returns null instead of
			// an array. With the limit on and an unreadable file, the total is Integer.MAX_VALUE,
			// so this throws.
			return checkMoleculeCount(getLastIndex(), null);
		} else {
			IntRange selectedStructureRange = new IntRange(rangeField.getText());
			// Open ends have to be written into the intervals before size() and the indices are
			// taken from the range.
			replaceOpenEnds(selectedStructureRange);
			// The limit applies to how many molecules are selected, not to the file's total: "1-5,
			// 200" counts as 6.
			return checkMoleculeCount(selectedStructureRange.size(),
					getSortedIndices(selectedStructureRange));
		}
	}

	private int[] checkMoleculeCount(int moleculeCount, int[] indices) {
		// For example, with the limit on, 100 selected molecules pass and 101 throw.
		if (limitEnabled && moleculeCount > MOLECULE_READ_LIMIT) {
			throw new IllegalArgumentException("We can not import more than " + MOLECULE_READ_LIMIT + " molecules");
		}
		return indices;
	}

	/**
	 * Replaces Integer.MAX_VALUE open ends in intervals with lastMol index.
	 *
	 * @param selectedStructureRange
	 */
	private void replaceOpenEnds(IntRange selectedStructureRange) {
		for (int[] interval : selectedStructureRange.getIntervals()) {
			// With preview on and no maximum set yet, the open end becomes 0.
			if (interval[1] == Integer.MAX_VALUE) {
				interval[1] = getLastIndex();
			}
		}
	}

	/**
	 * Counts a molecule file, with the MolImporter. After the first open/close operation caches the value.
	 *
	 * @return molecule count.
	 */
	private int countMolecules() {
		if (countCalculated) {
			return cachedCount;
		}

		// A missing file gives Integer.MAX_VALUE and leaves nothing cached, so the next call tries
		// again.
		if (selectedFile != null && selectedFile.exists()) {
			// Each skipped record adds one to a count that starts at -1. If the file cannot be
			// read, nothing is cached and the count is treated as unknown.
			int moleculeCount = -1;
			MolImporter molImp= null;
			try {
				molImp  = new MolImporter(selectedFile.getAbsolutePath());
				while (!molImp.isEndReached()) {
					molImp.skipRecord();
					moleculeCount++;
				}
			} catch (Exception e) {
				// A read failure also returns Integer.MAX_VALUE without caching. The finally block
				// still closes the importer.
				return Integer.MAX_VALUE;
			} finally {
				try {
					if(null != molImp) {
						molImp.close();
					}
				} catch (IOException e) {

				}
			}
			// The value stays cached until setMaxMolecules is called or a different file is
			// selected.
			this.cachedCount = moleculeCount;
			countCalculated = true;
			return moleculeCount;

		} else {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * For example, "3-5, 1" gives [1, 3, 4, 5] after sorting and [0, 2, 3, 4] after decreaseArray.
	 */
	private int[] getSortedIndices(IntRange selectedStructureRange) throws IllegalArgumentException {
		int[] selectedIndices = selectedStructureRange.toArray();
		Arrays.sort(selectedIndices);
		decreaseArray(selectedIndices);
		return selectedIndices;
	}

	/**
	 * Decreasing indices by 1, because rangeField starts from 1, but molecule indices from 0.
	 *
	 * @param selectedIndices
	 * @throws IllegalArgumentException
	 */
	protected void decreaseArray(int[] selectedIndices) throws IllegalArgumentException {
		// Each entry is decremented in place. An entry that was 0 or negative in the field fails,
		// and the message adds one back so it shows the number the user typed: 0 becomes -1 and is
		// reported as "id of: 0".
		for (int i = 0; i < selectedIndices.length; i++) {
			selectedIndices[i]--;
			if (selectedIndices[i] < 0) {
				throw new IllegalArgumentException("Wrong range! There is no molecule with id of: "
						+ ++selectedIndices[i]);
			}
		}
	}

	private void registerHelpListener() {
		infoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
			    JOptionPane.showMessageDialog(MoleculeChooserComponent.this,
						"<html>Use this function to open a file containing multiple molecules.<br />"
						+ "For example: <br />"
						+ "<table>"
						+ "<tr><td>3, 6</td><td>loads molecules # 3 and 6</td></tr>" +
						"<tr><td>3-6, 8</td><td>loads molecules #3, 4, 5, 6 and 8</td></tr>" +
						"<tr><td>3-5, 8, 14-16</td><td>loads molecules #3, 4, 5, 8, 14, 15 and 16</td></tr>" +
						"<tr><td></td><td>Note: If the field is left blank, all molecules will be loaded.</td></tr>" +
						"</table>"
						+ "</html>");
			}
		});
	}


	/**
	 * This only changes where getLastIndex reads from; it does not reset the cache.
	 */
	public void setPreviewIsOn(boolean previewOn){
		this.previewOn = previewOn;
	}

	/**
	 * The cache is cleared here, so the next countMolecules call reads the file again.
	 */
	public void setMaxMolecules(int maxMolecules){
		this.maxMolecules = maxMolecules;
		this.countCalculated = false;
		this.cachedCount = -1;
	}

	@Override
	public void setAllMoleculeSelected() {
		// Writes "1-N" with N from countMolecules; when the count is unknown, N is
		// Integer.MAX_VALUE. Selecting the text lets the next keystroke replace it.
		rangeField.setText("1-" + countMolecules());
		rangeField.selectAll();
	}

	@Override
	public boolean isSelected() {
		// Returns true when the field is blank or whitespace only, which is the state that selects
		// every molecule.
		String rangeText = rangeField.getText().trim();
		return null == rangeText || rangeText.equals("");
    }

	@Override
	public int getNumberOfMolecules() {
		// Reads the file count directly, whatever previewOn and maxMolecules are set to.
		return countMolecules();
	}

	@Override
	public void setVisible(boolean visible) {
		// The child components are hidden together with the panel.
		super.setVisible(visible);

		rangeField.setVisible(visible);
		infoButton.setVisible(visible);
		selectLabel.setVisible(visible);
	}

}
