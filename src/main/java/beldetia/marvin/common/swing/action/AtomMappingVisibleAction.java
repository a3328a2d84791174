package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Displays numeric labels for atom mapping descriptors. 
 */
public class AtomMappingVisibleAction extends ToggleButtonAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public AtomMappingVisibleAction(ResourceBundle rsc, MolPanel panel) {
        // The bundle needs atomMappingVisibleLabel, or the constructor throws before the action
        // exists.
        super("atomMappingVisible", rsc.getString("atomMappingVisibleLabel"));
        this.panel = panel;
    }

    /**
     * Passes isSelected() straight through: the panel gets true when the toggle is on and false
     * when it is off.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetAtomMappingVisible(isSelected());
    }
}
