/*
 * Handles the file chooser's approve action for saving. It first makes the selected file carry the
 * active filter's extension, then builds the dialog buttons, then lists which target files already
 * exist. Only when at least one exists and the save type is overwrite does it ask the user, then
 * records overwrite or append on the chooser or cancels the selection. The button array and
 * default index are shared state that `prepareButtons` must fill before the dialog is shown.
 */
package beldetia.common.swing.io.output.ui;

import beldetia.common.swing.io.ui.MoleculeFileChooserComposit;
import beldetia.common.swing.io.util.FileUtil;
import beldetia.common.swing.io.util.SaveStructure;
import beldetia.common.swing.io.util.SaveType;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Asks whether the user is sure to overwrite the existing file(s) on approve selection.
 */
public class ConfirmHandler implements ActionListener {

    /**
     * The label constants are compared by reference against the chosen option, which works because
     * the button array holds these same objects.
     */
    private static final String APPEND = "Append";

    private static final String OVERWRITE = "Overwrite";

    private static final String CANCEL = "Cancel";

    private final MoleculeFileChooserComposit chooser;

    /**
     * Replaced by `prepareButtons` on each approve action.
     */
    private Object[] buttonLabels = null;

    private int defaultButtonIndex = -1;


    public ConfirmHandler(MoleculeFileChooserComposit chooser) {
        this.chooser = chooser;
    }


    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
            // Fixing the extension first means the existence check below sees the name that will
            // actually be written.
            ensureFileExtension();

            prepareButtons();

            final String existingFiles = getExisitingFileNames();
            // An empty string means no target file exists.
            if (0 == existingFiles.length() || !(SaveType.OVERWRITE == chooser.getSaveType()))
                return;

            int option = JOptionPane.showOptionDialog(chooser.getComponent(), "Do you want to overwrite the following file(s)?\n\n"
                                                      + existingFiles, "Are you sure?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
                                                      buttonLabels, buttonLabels[defaultButtonIndex]);
            // A result of -1 means the dialog was closed without a choice, which falls through to
            // cancelling the selection.
            if (-1 != option && buttonLabels[option] == OVERWRITE)
                chooser.setPreferredSaveType(SaveType.OVERWRITE);
            else if (-1 != option && buttonLabels[option] == APPEND)
                chooser.setPreferredSaveType(SaveType.APPEND);
            else
                chooser.cancelSelection();
        }
    }


    /**
     * With append possible and save type overwrite the default is index 2, "Cancel"; otherwise
     * "Append" at index 0. Without append the default is "Cancel" at index 1.
     */
    private void prepareButtons() {
        SaveType saveType = chooser.getSaveType();
        if (chooser.isAppendPossible()) {
            buttonLabels = new Object[] {APPEND, OVERWRITE, CANCEL};
            if (SaveType.OVERWRITE == saveType)
                defaultButtonIndex = 2;
            else
                defaultButtonIndex = 0;
        } else {
            buttonLabels = new Object[] {OVERWRITE, CANCEL};
            defaultButtonIndex = 1;
        }
    }


    protected String getExisitingFileNames() {
        // Multi-file output checks every fragment file; any other structure checks only the
        // selected file.
        if (SaveStructure.MultippleFile == chooser.getStructuryType())
            return getMultipleExisitingFileNames();
        return getSingleExisitingFileNames();
    }


    protected String getSingleExisitingFileNames() {
        if (chooser.getSelectedFile().exists())
            return chooser.getSelectedFile().getName();
        return "";
    }


    protected String getMultipleExisitingFileNames() {
        StringBuilder names = new StringBuilder();
        // Builds one file per fragment from the selected path and joins the names of those that
        // exist, each followed by a newline.
        for (File file : FileUtil.getFileList(chooser.getSelectedFile().getAbsolutePath(), chooser.getFragCount()))
            if (file.exists())
                names.append(file.getName()).append("\n");
        return names.toString();
    }


    private void ensureFileExtension() {
        // Appends "." and the filter's extension when the filter rejects the name, e.g. "result"
        // becomes "result.mrv" under a filter with extension "mrv"; the filter is cast to
        // `MolFileFilter`.
        if (!chooser.getFileFilter().accept(chooser.getSelectedFile()))
            chooser.setSelectedFile(new File(chooser.getSelectedFile().getAbsolutePath() + "."
                                             + ((MolFileFilter) chooser.getFileFilter()).getExtension()));
    }

}
