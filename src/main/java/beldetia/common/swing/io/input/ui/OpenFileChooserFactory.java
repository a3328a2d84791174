package beldetia.common.swing.io.input.ui;

import beldetia.common.swing.io.ui.AbstractFileChooserFactory;
import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.ui.accessory.DefaultOpenMoleculeFileChooserAccessory;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.common.swing.io.ui.fileview.DefaultMoleculeFileView;
import beldetia.common.swing.io.ui.fileview.MoleculeFileView;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser factory for open files.
 */
public class OpenFileChooserFactory extends AbstractFileChooserFactory {

    /**
     * Format selected by default.
     * May be a format name or a filter description.
     */
    protected final String preferedFormat;
    /**
     * Passed unchanged to the accessory panel built in createAccessory.
     */
    protected final boolean withoutMolSelector;

    /**
     * Contructor with prefered format. If format is null than the implementations of class will select by default all supported foramts in file chooser
     * @param format prefered format to select
     */
    public OpenFileChooserFactory(String format) {
        this(format, false);
    }

    /**
     * Contructor with prefered format. If format is null than the implementations of class will select by default all supported foramts in file chooser
     * @param format prefered format to select
     * @param withoutMolSelector passed to the accessory panel of the chooser
     */
    public OpenFileChooserFactory(String format, boolean withoutMolSelector) {
        this.withoutMolSelector = withoutMolSelector;
        // A null format becomes a filter description, so the all-formats filter is preselected by
        // matching its description.
        preferedFormat = format==null? "All supported file formats" : format;
    }


    @Override
    protected MoleculeFileView createFileView() {
        return new DefaultMoleculeFileView();
    }

    @Override
    protected Collection<FileFilter> createFileFilters() {
        return MoleculeFilterUtil.generateImportMoleculeFileFilters();
    }

    @Override
    protected JComponent createAccessory() {
        return new DefaultOpenMoleculeFileChooserAccessory(withoutMolSelector);
    }

    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {

        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setDialogTitle("Open file");
        chooser.setApproveButtonText("Open");
        chooser.setApproveButtonMnemonic('O');

        chooser.addPropertyChangeListener(chooser.getMoleculeFileChooserAccessory());
        setPreferedFileFilterIFAvailable(chooser);        
    }

    /**
     * Selects the first filter whose format name or description equals preferedFormat. With no
     * match, the accept-all filter is selected. Every filter in the list must be a MolFileFilter,
     * because each one is cast.
     */
    protected void setPreferedFileFilterIFAvailable(MoleculeFileChooserComposit chooser) {
        List<FileFilter> moleculeFileFilters = chooser.getFileFilters();
        boolean isFound = false;
        // The loop stops at the first match, so an earlier filter wins over a later one with the
        // same format.
        for (int i = 0; i<moleculeFileFilters.size() && !isFound; i++) {
            //match the prefered format by format name or by description
            MolFileFilter filter = (MolFileFilter)moleculeFileFilters.get(i);
            if (filter.getFormat().equals(preferedFormat) || filter.getDescription().equals(preferedFormat)) {
                chooser.setFileFilter(filter);
                isFound = true;
            }
        }
        if (!isFound) {
            chooser.setFileFilter(chooser.getAcceptAllFileFilter());
        }
    }
}
