/*
 * Listens for property changes named "saveTypeChangeEvent" and copies the new SaveType's button
 * text, mnemonic and tool tip onto the chooser's approve button. OVERWRITE and APPEND are the only
 * values handled, and any other value throws a RuntimeException.
 */
package beldetia.common.swing.io.output.ui.util;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.util.SaveType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Event handler that can receive events about {@link SaveType}.
 * 
 */
public class SaveTypeEventHandler implements PropertyChangeListener {

    private final MoleculeFileChooserComposit chooser;

    public SaveTypeEventHandler(MoleculeFileChooserComposit chooser) {
        this.chooser = chooser;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("saveTypeChangeEvent")) {
            // The new value is cast to SaveType, and a null value makes the switch in
            // handleSaveType throw NullPointerException.
            handleSaveType((SaveType) evt.getNewValue());
        }
    }

    protected void handleSaveType(SaveType save) {
        switch (save) {
            case OVERWRITE:
            case APPEND:
                // The text is set before the mnemonic because setApproveButtonMnemonic finds the
                // button by matching its label against the chooser UI's approve text. The search
                // therefore looks for the newly set label.
                chooser.setApproveButtonText(save.getButtonText());
                chooser.setApproveButtonMnemonic(save.getKeyEvent());
                chooser.setApproveButtonToolTipText(save.getToolTip());
                break;
            default:
                throw new RuntimeException("SaveType: " + save
                        + " is not supported!");
        }
    }
}
