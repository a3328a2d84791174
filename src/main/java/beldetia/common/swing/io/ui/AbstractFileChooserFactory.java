/*
 * Builds a MoleculeFileChooserComposit in fixed order: start directory, then each optional hook's
 * accessory, file view, file system view and filters, applied only when non-null, and finally the
 * abstract setUpChooser hook. Every optional hook returns null by default, so subclasses override
 * only what they need. buildChooserGUI is separate and creates an InputChooser directly.
 */
package beldetia.common.swing.io.ui;

import beldetia.common.swing.io.input.InputChooser;
import beldetia.common.swing.io.ui.accessory.MoleculeFileChooserAccessory;
import beldetia.common.swing.io.ui.filesystemview.MoleculeFileSystemView;
import beldetia.common.swing.io.ui.fileview.MoleculeFileView;

import java.awt.Component;
import java.io.File;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;

public abstract class AbstractFileChooserFactory {

    public MoleculeFileChooserComposit createFileChooser(File currentDir) {
        MoleculeFileChooserComposit picker = new MoleculeFileChooserComposit();

        // set current directory
        picker.setCurrentDirectory(currentDir);

        // set the created accessory of the fc
        JComponent acc = null;
        if ((acc = createAccessory()) != null) {
            // The hook returns a JComponent that is cast to MoleculeFileChooserAccessory, so an
            // override must return a component implementing that interface or a ClassCastException
            // follows.
            picker.setAccessory((MoleculeFileChooserAccessory) acc);
        }

        // set fileview
        MoleculeFileView fileView = null;
        if ((fileView = createFileView()) != null) {
            picker.setFileView(fileView);
        }

        // set filesystemview
        MoleculeFileSystemView fileSystemView = null;
        if ((fileSystemView = createFileSystemView()) != null) {
            picker.setFileSystemView(fileSystemView);
        }

        // set filefilters
        Collection<FileFilter> fileFilters = null;
        if ((fileFilters = createFileFilters()) != null) {
            for (FileFilter ff : fileFilters) {
                picker.addChoosableFileFilter(ff);
            }
        } else {
            // The accept-all filter is switched on only when the collection is null. An empty,
            // non-null collection adds nothing and leaves that setting as it was.
            picker.setAcceptAllFileFilterUsed(true);
        }

        // call hook method
        setUpChooser(picker);

        return picker;
    }

    protected JComponent createAccessory() {
        return null;
    }

    protected MoleculeFileView createFileView() {
        return null;
    }

    protected MoleculeFileSystemView createFileSystemView() {
        return null;
    }

    protected Collection<FileFilter> createFileFilters() {
        return null;
    }

    protected abstract void setUpChooser(MoleculeFileChooserComposit picker);

    public static InputChooser buildChooserGUI(Component owner, File currentDir,
            boolean multiSelection, boolean hasPreview) {
        return new InputChooser(owner, currentDir, multiSelection, hasPreview);
    }
}
