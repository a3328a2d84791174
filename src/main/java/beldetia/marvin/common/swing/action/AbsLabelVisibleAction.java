package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 *
 * Displays character labels for stereogroup ABS alternatives.
 *
 */
public class AbsLabelVisibleAction extends ToggleButtonAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public AbsLabelVisibleAction(ResourceBundle rsc, MolPanel panel) {
        // The bundle must contain absLabelVisibleLabel, otherwise getString throws
        // MissingResourceException.
        super("absLabelVisible", rsc.getString("absLabelVisibleLabel"));
        this.panel = panel;
    }

    /**
     * Sends the toggle's state as read through isSelected() when the action fires, so the panel's
     * setting follows the button.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetAbsLabelVisible(isSelected());
    }
}
