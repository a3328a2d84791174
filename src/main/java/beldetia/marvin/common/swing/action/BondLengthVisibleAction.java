package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Displays bond lengths. 
 */
public class BondLengthVisibleAction extends ToggleButtonAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public BondLengthVisibleAction(ResourceBundle rsc, MolPanel panel) {
        // bondLengthVisibleLabel must be present in the bundle, or the constructor throws.
        super("bondLengthVisible", rsc.getString("bondLengthVisibleLabel"));
        this.panel = panel;
    }

    /**
     * Passes the toggle's state to the panel. A null panel given to the constructor only fails
     * here, when the action fires.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetBondLengthVisible(isSelected());
    }
}
