/*
 * Listens to the file chooser's property changes to keep the selected file name matching the
 * chosen format. Selected-file events update a remembered file, and filter-change events rewrite
 * that file's extension according to whether the old and new filters are `MolFileFilter`
 * instances. Every rewrite goes through `setCurrentFile`, which updates both the remembered file
 * and the chooser.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.util.FileUtil;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Keeps the selected file's extension in line with the selected file filter.
 */
public class FileFilterChangeHandler implements PropertyChangeListener {

    private final MoleculeFileChooserComposit composit;

    /**
     * Last non-null file seen; filter changes are ignored until one has been seen.
     */
    private File selectedFile;


    public FileFilterChangeHandler(MoleculeFileChooserComposit composit) {
        this.composit = composit;
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(event.getPropertyName())) {
            // A null new value, such as a cleared selection, keeps the previously remembered file.
            if (null != event.getNewValue())
                setCurrentFile((File) event.getNewValue());
        } else if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(event.getPropertyName()) && null != selectedFile)
            if (!(event.getOldValue() instanceof MolFileFilter) && event.getNewValue() instanceof MolFileFilter)
                applyFilterExtension((MolFileFilter) event.getNewValue());
            else if (event.getOldValue() instanceof MolFileFilter && event.getNewValue() instanceof MolFileFilter)
                updateFileExtension((MolFileFilter) event.getOldValue(), (MolFileFilter) event.getNewValue());
            else if (event.getOldValue() instanceof MolFileFilter && !(event.getNewValue() instanceof MolFileFilter))
                useDefaultFileName();
    }


    /**
     * Leaving the molecule filters resets the name to its base with the ".mrv" extension.
     */
    private void useDefaultFileName() {
        setCurrentFile(new File(FileUtil.getFileNameWithoutExtension(selectedFile.getAbsolutePath()) + ".mrv"));
    }


    private void setCurrentFile(File file) {
        selectedFile = file;
        composit.setSelectedFile(file);
    }


    private void updateFileExtension(MolFileFilter oldFilter, MolFileFilter newFilter) {
        // When the old filter accepted the name, its extension is swapped for the new one;
        // otherwise the name gets the same treatment as a fresh filter.
        if (oldFilter.accept(selectedFile))
            setCurrentFile(new File(FileUtil.getFileNameWithoutExtension(selectedFile.getAbsolutePath())
                                    + "." + newFilter.getExtension()));
        else
            applyFilterExtension(newFilter);
    }


    private void applyFilterExtension(MolFileFilter newFilter) {
        // A ".mrv" name has its extension replaced; any other rejected name gets the new extension
        // appended, e.g. "a.txt" becomes "a.txt.ext" when the new extension is "ext".
        if (!newFilter.accept(selectedFile))
            if (selectedFile.getAbsolutePath().endsWith(".mrv"))
                setCurrentFile(new File(FileUtil.getFileNameWithoutExtension(selectedFile.getAbsolutePath())
                                        + "." + newFilter.getExtension()));
            else
                setCurrentFile(new File(selectedFile.getAbsolutePath() + "." + newFilter.getExtension()));
    }

}
