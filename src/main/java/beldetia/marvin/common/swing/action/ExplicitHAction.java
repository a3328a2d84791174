package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Toggles the explicit hydrogen option of the panel.
 */
public class ExplicitHAction extends ToggleButtonAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public ExplicitHAction(ResourceBundle rsc, MolPanel panel) {
        super("explicitH", rsc.getString("explicitHLabel"));
        // The bundle must contain explicitHLabel, or construction fails.
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        // Sends the toggle's state on every firing. The panel, not this action, owns the explicit
        // hydrogen setting.
        panel.doSetExplicitH(isSelected());
    }
}
