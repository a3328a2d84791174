package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.struc.Molecule;

/**
 * Factory for creating the "Save" file chooser for a molecule.
 */
public class SaveFileChooserFactory extends SaveAsFileChooserFactory {

    public SaveFileChooserFactory(Molecule molecule) {
        super(molecule);
    }


    @Override
    protected void setUpChooser(MoleculeFileChooserComposit composit) {
        super.setUpChooser(composit);
        // Set after super.setUpChooser so it replaces "Save as"; the approve button text stays
        // "Save as".
        composit.setDialogTitle("Save");
    }

}
