/*
 * Offers an overwrite/append pair of radio buttons and reports the effective choice through
 * "saveTypeChangeEvent" property changes. A selected-file event is routed by file state. An
 * existing file whose format from the extension has flag 2048 enables both buttons and reports the
 * current choice. Any other existing file disables both and forces overwrite. A null or
 * not-yet-existing file enables both and reports overwrite. getSaveType turns a selected but
 * disabled append into overwrite.
 */
package beldetia.common.swing.io.ui.accessory.component;

import beldetia.common.swing.io.util.SaveType;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MoleculeSaveTypeOptions extends JPanel implements ActionListener,PropertyChangeListener {
    private static final long serialVersionUID = -4338892274105256L;

    JRadioButton overwriteButton = new JRadioButton(
    "Overwrite file");
    JRadioButton appendButton = new JRadioButton(
    "Append to end of file");
    ButtonGroup buttonGroup = new ButtonGroup();

    public MoleculeSaveTypeOptions() {
        // Layout is built first; the buttons are then grouped with overwrite selected, and
        // listeners are added last.
        setUpLayout();
        setUpButtons();
        registerListeners();
    }

    protected void registerListeners() {
        overwriteButton.addActionListener(this);
        appendButton.addActionListener(this);
    }

    protected void setUpButtons() {
        buttonGroup.add(overwriteButton);
        buttonGroup.add(appendButton);
        overwriteButton.setSelected(true);
    }

    protected void setUpLayout() {

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(overwriteButton)
                .addComponent(appendButton));
        layout.setHorizontalGroup(layout.createParallelGroup(
                GroupLayout.Alignment.LEADING)
                .addComponent(overwriteButton)
                .addComponent(appendButton));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("SelectedFileChangedProperty")) {
            File selectedFile = (File) evt.getNewValue();

            handleFileChooserEvent(selectedFile);
        }
    }

    protected void handleFileChooserEvent(File selectedFile) {
        // The null check comes first, because exists() is called on the file.
        if ((null != selectedFile) && selectedFile.exists()) {
            handleExistingFile(selectedFile);
        } else {
            handleNotExisitingFile();
        }
    }

    protected void handleExistingFile(File selectedFile) {
        MFileFormat mFileFormat = getMFileFormat(selectedFile);
        if (null != mFileFormat && mFileFormat.isFlagSet(2048L)) {
            handleMultipleMoleculeFile();
        } else {
            handleSimpleMoleculeFile();
        }
    }

    protected void handleSimpleMoleculeFile() {
       // With both buttons disabled, isAppendPossible is false, so getSaveType reports OVERWRITE
       // even if append stays selected.
       disableButtons();

       //we just force SaveType.OVERWRITE for a simple molecule file
       firePropertyChange("saveTypeChangeEvent", null, SaveType.OVERWRITE);
    }

    protected void handleMultipleMoleculeFile() {
        enableButtons();

        // The event reports whichever button is currently selected, now that both are usable.
        if (appendButton.isSelected()) {
            firePropertyChange("saveTypeChangeEvent", null, SaveType.APPEND);
        } else {
            firePropertyChange("saveTypeChangeEvent", null, SaveType.OVERWRITE);
        }
    }

    protected void handleNotExisitingFile() {
        enableButtons();
        // Overwrite is reported regardless of which button is selected.
        firePropertyChange("saveTypeChangeEvent", null, SaveType.OVERWRITE);
    }

    private void disableButtons() {
        overwriteButton.setEnabled(false);
        appendButton.setEnabled(false);
    }

    private void enableButtons() {
        overwriteButton.setEnabled(true);
        appendButton.setEnabled(true);
    }

    protected MFileFormat getMFileFormat(File selectedFile) {
        // The extension is the text after the last dot; a name without a dot yields a null format.
        String[] fileTypeParts = selectedFile.getName().split("\\.");

        String ext = "";
        MFileFormat returnFormat = null;

        if (fileTypeParts.length > 1) {
            ext = fileTypeParts[fileTypeParts.length - 1];
            returnFormat = MFileFormatUtil.getFormat(ext);
        }
        return returnFormat;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // The source decides the value; a source other than the two buttons leaves it null.
        SaveType newSaveType = null;
        if (evt.getSource() == appendButton) {
            newSaveType = SaveType.APPEND;
        } else if (evt.getSource() == overwriteButton) {
            newSaveType = SaveType.OVERWRITE;
        }

        // Because the old value is null, Component.firePropertyChange notifies listeners even when
        // the save type has not changed.
        firePropertyChange("saveTypeChangeEvent", null, newSaveType);
    }


    public SaveType getSaveType() {
        if (overwriteButton.isSelected()) {
            return SaveType.OVERWRITE;
        } else if (appendButton.isSelected()) {
            // Append is reported only while the append button is enabled.
            if (this.isAppendPossible()) {
                return SaveType.APPEND;
            } else {
                return SaveType.OVERWRITE;
            }
        } else {
            return null;
        }
    }

    public boolean isAppendPossible() {
        return appendButton.isEnabled();
    }

    public void setPreferredType(SaveType saveType) {
        // Any value other than OVERWRITE, null included, selects the append button.
        if (SaveType.OVERWRITE == saveType) {
            this.overwriteButton.setSelected(true);
        } else {
            this.appendButton.setSelected(true);
        }
    }
}
