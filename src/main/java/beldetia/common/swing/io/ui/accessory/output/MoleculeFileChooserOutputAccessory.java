package beldetia.common.swing.io.ui.accessory.output;

import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;

/**
 * Accessory of a save dialog that chooses how the structures are written.
 */
public interface MoleculeFileChooserOutputAccessory extends MoleculeFileChooserAccessory {

    SaveStructure getStructuryType();

    SaveType getSaveType();

    boolean isAppendPossible();

    int getFragCount();

    void setPreferredSaveType(SaveType saveType);

    void setAdvanced(boolean advanced);

    boolean isAdvanced();

    /**
     * Tells that the molecule is a reaction or an R-group molecule, which cannot be split.
     */
    void setSpecialMolecule(boolean specialMolecule);
}
