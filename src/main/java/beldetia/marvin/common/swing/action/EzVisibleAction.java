package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Displays E/Z labels for double bond stereo descriptors.
 *
 */
public class EzVisibleAction extends ToggleButtonAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public EzVisibleAction(ResourceBundle rsc, MolPanel panel) {
        super("ezVisible", rsc.getString("ezVisibleLabel"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        // Forwards isSelected(), so E/Z label display follows the toggle. A null panel fails only
        // here, when the action fires.
        panel.doSetEzVisible(isSelected());
    }
}
