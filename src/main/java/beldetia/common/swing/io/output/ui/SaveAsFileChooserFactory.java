/*
 * Builds the "Save as" chooser for one molecule by filling the hooks of
 * `AbstractFileChooserFactory` with a file view, export filters derived from the molecule, and a
 * save accessory. `setUpChooser` then configures the dialog and wires its listeners. The chooser
 * feeds property changes to the accessory, the accessory's events go to a `SaveTypeEventHandler`,
 * approve actions go to `ConfirmHandler`, and filter changes go to `FileFilterChangeHandler`. The
 * chooser is also told whether the molecule is a reaction or carries R-groups.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.output.ui.util.SaveTypeEventHandler;
import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.DefaultSaveMoleculeAccessory;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.common.swing.io.ui.fileview.DefaultMoleculeFileView;
import beldetia.common.swing.io.ui.fileview.MoleculeFileView;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Factory for creating the "Save as" file chooser for a molecule.
 */
public class SaveAsFileChooserFactory extends AbstractFileChooserFactory {

    /**
     * Holds the result of `cloneMoleculeWithDocument`, not the caller's molecule.
     */
    protected final Molecule mol;


    public SaveAsFileChooserFactory(Molecule molecule) {
        this.mol = molecule.cloneMoleculeWithDocument();
    }


    @Override
    protected MoleculeFileView createFileView() {
        return new DefaultMoleculeFileView();
    }


    @Override
    protected Collection<FileFilter> createFileFilters() {
        return MoleculeFilterUtil.generateExportFileFilters(mol);
    }


    @Override
    protected JComponent createAccessory() {
        return new DefaultSaveMoleculeAccessory();
    }


    @Override
    protected void setUpChooser(MoleculeFileChooserComposit composit) {
        composit.setDialogType(JFileChooser.SAVE_DIALOG);
        composit.setDialogTitle("Save as");
        composit.setApproveButtonText("Save as");
        // 83 is the key code for 'S'.
        composit.setApproveButtonMnemonic(83);
        composit.setAcceptAllFileFilterUsed(false);

        // The accessory must also be a `Component`, because of the cast on the next line that
        // registers the save-type handler on it.
        composit.addPropertyChangeListener(composit.getMoleculeFileChooserAccessory());
        ((Component) composit.getMoleculeFileChooserAccessory()).addPropertyChangeListener(new SaveTypeEventHandler(composit));

        composit.addActionListener(new ConfirmHandler(composit));

        composit.addPropertyChangeListener(new FileFilterChangeHandler(composit));
        composit.setSpecialMolecule(isSpecialMolecule());
    }


    private boolean isSpecialMolecule() {
        // True for reactions, and for R-group molecules that define at least one R-group.
        if (mol.isReaction())
            return true;
        if (mol instanceof RgMolecule)
            return ((RgMolecule) mol).getRgroupCount() > 0;
        return false;
    }
}
