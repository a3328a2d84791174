package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.accessory.ViewSaveMoleculeAccessory;
import beldetia.struc.Molecule;

import javax.swing.JComponent;

/**
 * Factory for creating a save file chooser with a view options accessory.
 */
public class ViewSaveFileChooserFactory extends SaveFileChooserFactory {

    public ViewSaveFileChooserFactory(Molecule molecule) {
        super(molecule);
    }


    @Override
    protected JComponent createAccessory() {
        // Only the accessory differs; everything else comes from the Save chooser setup.
        return new ViewSaveMoleculeAccessory();
    }

}
