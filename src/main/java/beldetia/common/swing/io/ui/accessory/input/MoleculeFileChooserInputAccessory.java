package beldetia.common.swing.io.ui.accessory.input;

import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;

/**
 * Accessory of an open dialog that chooses the records of the file to load.
 */
public interface MoleculeFileChooserInputAccessory extends MoleculeFileChooserAccessory {

    /**
     * Returns the zero-based indices of the chosen records, or null for all of them.
     */
    int[] getSelectedStructureIndicies();

    void setAllMoleculeSelected();

    /**
     * Tells whether all the records are chosen.
     */
    boolean isSelected();

    int getNumberOfMolecules();
}
