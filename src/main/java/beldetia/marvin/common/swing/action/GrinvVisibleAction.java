package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Displays graph invariants.
 */
public class GrinvVisibleAction extends ToggleButtonAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public GrinvVisibleAction(ResourceBundle rsc, MolPanel panel) {
        super("grinv", rsc.getString("grinvLabel"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        // Forwards the toggle's state to the panel. The action name grinv differs from its label
        // key grinvLabel.
        panel.doSetGrinvVisible(isSelected());
    }
}
