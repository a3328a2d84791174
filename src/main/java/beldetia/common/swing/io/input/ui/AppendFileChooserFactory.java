/*
 * Reuses the open-file chooser setup and filter choice, then relabels the dialog for inserting a
 * molecule into the canvas.
 */
package beldetia.common.swing.io.input.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;

public class AppendFileChooserFactory extends OpenFileChooserFactory {

    public AppendFileChooserFactory(String format) {
        super(format);
    }

    @Override
    protected void setUpChooser(MoleculeFileChooserComposit chooser) {
        // The parent runs first so these labels replace the open-dialog title, button text and
        // mnemonic it sets.
        super.setUpChooser(chooser);
        chooser.setDialogTitle("Insert molecule to canvas");
        chooser.setApproveButtonText("Insert");
        chooser.setApproveButtonMnemonic('I');
    }

}
