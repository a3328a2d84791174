/*
 * Shows a modal OK/Cancel dialog wrapping a MoleculeViewComponent in which the user picks which
 * structures of a file to load. The constructor loads the file into the view by sending it a
 * selected-file property change, selects all molecules and builds the dialog, while the accessory
 * methods delegate to the view. setVisible skips the dialog for a file of exactly one molecule,
 * and getValue then reports OK, so callers load without asking.
 */
package beldetia.common.swing.io.input;

import beldetia.common.swing.io.ui.accessory.component.MoleculeViewComponent;
import beldetia.common.swing.io.ui.accessory.input.MoleculeFileChooserInputAccessory;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class InputChooser implements MoleculeFileChooserInputAccessory {

    private JOptionPane optionPane;

    private JDialog dialog;

    private MoleculeViewComponent viewComponent;
    
    private boolean visible = false;

    public InputChooser(final Component parentComponent, final File file, final boolean expertMode,
            final boolean standardize) {
        viewComponent = new MoleculeViewComponent(expertMode, standardize);

        // triggers load
        viewComponent.propertyChange(new PropertyChangeEvent(this, "SelectedFileChangedProperty", null, file));

        // select molecules
        viewComponent.setAllMoleculeSelected();

        // set up ui
        this.optionPane = new JOptionPane(viewComponent, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        dialog = optionPane.createDialog(SwingUtilities.getWindowAncestor(parentComponent), "Select molecules:");
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        viewComponent.propertyChange(evt);
    }

    @Override
    public int[] getSelectedStructureIndicies() {
        return viewComponent.getSelectedStructureIndicies();
    }

    @Override
    public void setAllMoleculeSelected() {
        viewComponent.setAllMoleculeSelected();
    }

    @Override
    public boolean isSelected() {
        // True only when the dialog was actually shown and the view reports its selected state.
        return visible && viewComponent.isSelected();
    }

    public void setVisible(final boolean visible) {
        // With exactly one molecule the dialog stays hidden and visible stays false, which makes
        // isSelected return false.
        if (viewComponent.getNumberOfMolecules() != 1) {
            dialog.setVisible(visible);
            this.visible = visible;
        }
    }

    public Integer getValue() {
        if (this.visible) {
            Object selected = optionPane.getValue();
            // null means the window was closed without a button, UNINITIALIZED_VALUE that no
            // choice was made; both count as cancel.
            if (null == selected || JOptionPane.UNINITIALIZED_VALUE == selected) {
                return JOptionPane.CANCEL_OPTION;
            } else {
                return (Integer) optionPane.getValue();
            }
        } else {
            // A hidden dialog leaves nothing to confirm, so the load proceeds as if OK was
            // pressed.
            return JOptionPane.OK_OPTION;
        }
    }

    @Override
    public int getNumberOfMolecules() {
        return viewComponent.getNumberOfMolecules();
    }
}
