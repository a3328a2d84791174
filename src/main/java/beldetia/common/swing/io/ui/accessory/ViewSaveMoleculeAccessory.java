package beldetia.common.swing.io.ui.accessory;

import beldetia.common.swing.io.ui.accessory.component.MoleculeSaveOptionsComposit;
import beldetia.common.swing.io.ui.accessory.component.MoleculeSaveStructureOptions;

import javax.swing.JPanel;

/**
 * Save-dialog accessory of the viewer. The viewer saves its records, which stay records in the
 * file, so the choice is between one file and a file per record.
 */
public class ViewSaveMoleculeAccessory extends DefaultSaveMoleculeAccessory {

    private static final long serialVersionUID = -3471529170244638152L;

    @Override
    protected JPanel getSaveMethodPanel() {
        return new MoleculeSaveOptionsComposit() {
            private static final long serialVersionUID = 1L;

            @Override
            protected MoleculeSaveStructureOptions getStructureOptions() {
                return new RecordOptions();
            }
        };
    }

    private static class RecordOptions extends MoleculeSaveStructureOptions {

        private static final long serialVersionUID = 1L;

        @Override
        protected void setupButtons() {
            super.setupButtons();
            saveAsOneStructure.setText("All records into ONE FILE");
            saveAsOneStructure.setToolTipText("<html>Save as a single file<br />containing all records.</html>");
            saveAsMultipleStructure.setVisible(false);
            saveAsStructuresInSeparatedFiles.setText("Each record into a SEPARATE FILE");
        }
    }
}
