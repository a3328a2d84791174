/*
 * Offers three radio buttons that decide how structures are saved: together, separately in one
 * file, or one file per structure. Whether the two multi-structure options are enabled depends on
 * the fragment count from "fragCountChange" events, the specialMolecule flag, and the format that
 * MFileFormatUtil returns for the chosen file's extension. On each file selection it also builds a
 * message listing the files that FileUtil.getFileList names and that already exist; the info
 * button shows it. getStructureType reports SingleMolecule whenever the selected option is
 * disabled.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.util.FileUtil;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MoleculeSaveStructureOptions extends JPanel implements ActionListener, PropertyChangeListener{

    private static final long serialVersionUID = -5363562835341390081L;

    /**
     * Starts at 1, so neither multi-structure option can be enabled until an event reports 2 or
     * more.
     */
    private int fragCount = 1;
    private boolean specialMolecule = false;

    protected final JRadioButton saveAsOneStructure = new JRadioButton("All structures TOGETHER",true);
    protected final JRadioButton saveAsMultipleStructure = new JRadioButton("All structures SEPARATELY",false);
    protected final JRadioButton saveAsStructuresInSeparatedFiles = new JRadioButton("Into SEPARATE FILES", false);
    protected final ButtonGroup buttonGroup = new ButtonGroup();
    private final JButton overwriteInfoButton = new JButton();

    /**
     * Stays empty until a non-null file is selected, so clicking the info button before then shows
     * an empty dialog.
     */
    private String overwriteMessage = "";

    public MoleculeSaveStructureOptions(){
        setupButtons();
        setupLayout();
    }

    protected void setupButtons() {
        buttonGroup.add(saveAsOneStructure);
        buttonGroup.add(saveAsMultipleStructure);
        buttonGroup.add(saveAsStructuresInSeparatedFiles);

        saveAsOneStructure.setSelected(true);

        overwriteInfoButton.setIcon(new ImageIcon(getClass().getResource("/com/beldetia/icons/common/info16.png")));
        overwriteInfoButton.addActionListener(this);
        // The icon dimensions plus 8 pixels give the button some room around its icon.
        overwriteInfoButton.setPreferredSize(
                new Dimension(
                        overwriteInfoButton.getIcon().getIconWidth() + 8,
                        overwriteInfoButton.getIcon().getIconHeight() + 8));
        overwriteInfoButton.setToolTipText("Click to see which files will be overwritten with this option.");

        saveAsOneStructure.setToolTipText("<html>Save as a single file<br />containing all structures together.</html>");
        saveAsMultipleStructure.setToolTipText("<html>Save as a single file<br />containing all structures separately.</html>");
        saveAsStructuresInSeparatedFiles.setToolTipText("<html>Each structure will be saved<br />into a separate file.</html>");
    }

    protected void setupLayout() {
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(saveAsOneStructure)
                .addComponent(saveAsMultipleStructure)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(saveAsStructuresInSeparatedFiles)
                        .addComponent(overwriteInfoButton,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                       ));

        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(saveAsOneStructure)
                .addComponent(saveAsMultipleStructure)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(saveAsStructuresInSeparatedFiles)
                        .addComponent(overwriteInfoButton,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.PREFERRED_SIZE)));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
            File selectedFile = (File) evt.getNewValue();

            // A null file enables the options, subject to the fragment count and the special flag.
            if (null == selectedFile) {
                enableMultipleOptions();
            } else {
                MFileFormat mFileFormat = getProperMFileFormat(selectedFile);
                //set message on overwrite info button
                updateOverwriteMessage(selectedFile);

                // An unknown extension gives a null format and takes the disable branch, the same
                // as a format without flag 2048.
                if (null != mFileFormat && mFileFormat.isFlagSet(2048L)) {
                    enableMultipleOptions();
                } else {
                    disableMultipleOptions();
                }
            }
        } else if (evt.getPropertyName().equals("fragCountChange")) {

            // A count below 2 disables the options. A count of 2 or more does not enable them
            // again; only the next file change can.
            this.fragCount = (Integer) evt.getNewValue();

            if (this.fragCount < 2) {
                this.disableMultipleOptions();
            }
        }
    }

    protected MFileFormat getProperMFileFormat(File selectedFile) {
        // The extension is the part after the last dot: "a.b.mol" gives "mol", ".mol" splits into
        // ["", "mol"] and also gives "mol", and "name" gives null.
        String[] fileTypeParts = selectedFile.getName().split("\\.");

        if (fileTypeParts.length > 1) {
            return MFileFormatUtil.getFormat(fileTypeParts[fileTypeParts.length - 1]);
        } else {
            return null;
        }
    }

    private void enableMultipleOptions() {
        // Both conditions must hold; otherwise the buttons are left in whatever state they had.
        if (this.fragCount > 1 && !this.specialMolecule) {
            saveAsMultipleStructure.setEnabled(true);
            saveAsStructuresInSeparatedFiles.setEnabled(true);
        }
    }

    /**
     * "Separately" is always disabled here, but "separate files" is disabled only when fewer than
     * 2 fragments are present or the molecule is special. So a file whose format lacks the flag
     * keeps the separate-files option when fragCount is 2 or more.
     */
    private void disableMultipleOptions() {
        saveAsMultipleStructure.setEnabled(false);
        if (this.fragCount < 2 || this.specialMolecule) {
            saveAsStructuresInSeparatedFiles.setEnabled(false);
        }
    }

    private void updateOverwriteMessage(File selectedFile) {
        StringBuilder sb = new StringBuilder();
        StringBuilder tmpSb = new StringBuilder();
        // Only files that already exist on disk are listed, each followed by an HTML line break.
        for (File file : FileUtil.getFileList(selectedFile.getAbsolutePath(), this.fragCount)) {
            if (file.exists()) {
                tmpSb.append(file.getName());
                tmpSb.append("<br />");
            }
        }
        String overwrittenFiles = tmpSb.toString();

        // The HTML wrapper is added only when at least one file was listed; otherwise the plain
        // message is used.
        if (overwrittenFiles.length() != 0) {
            sb.append("<html>");
            sb.append("<b>These files will be overwritten with this option</b>:<br /><br />");
            sb.append(overwrittenFiles);
            sb.append("</html>");
        } else {
            sb.append("No file will be overwritten with this option.");
        }

        overwriteMessage = sb.toString();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == overwriteInfoButton) {
            JOptionPane.showMessageDialog(this, this.overwriteMessage);
        }
    }

    public SaveStructure getStructureType() {
        // A selected but disabled option falls back to SingleMolecule. Null is returned only if no
        // button in the group is selected.
        if (saveAsOneStructure.isSelected()) {
            return SaveStructure.SingleMolecule;
        } else if (saveAsMultipleStructure.isSelected()) {

            if (saveAsMultipleStructure.isEnabled()) {
                return SaveStructure.MultipleMolecule;
            } else {
                return SaveStructure.SingleMolecule;
            }

        } else if (saveAsStructuresInSeparatedFiles.isSelected()) {
            return saveAsStructuresInSeparatedFiles.isEnabled() ? SaveStructure.MultippleFile : SaveStructure.SingleMolecule;
        } else {
            return null;
        }
    }

    public int getFragCount() {
        return this.fragCount;
    }

    /**
     * Setting the flag disables the options at once, but clearing it enables nothing until the
     * next call to enableMultipleOptions.
     */
    public void setSpecialMolecule(boolean specialMolecule) {
        this.specialMolecule = specialMolecule;

        if(this.specialMolecule) {
            disableMultipleOptions();
        }
    }
}
