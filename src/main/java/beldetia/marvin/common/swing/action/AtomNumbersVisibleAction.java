package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Displays atom numbers. 
 */
public class AtomNumbersVisibleAction extends ToggleButtonAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public AtomNumbersVisibleAction(ResourceBundle rsc, MolPanel panel) {
        // atomNumbersVisibleLabel must be in the bundle, or getString throws
        // MissingResourceException.
        super("atomNumbersVisible", rsc.getString("atomNumbersVisibleLabel"));
        this.panel = panel;
    }

    /**
     * Forwards the current toggle state. The panel keeps the setting, and this action stores no
     * copy of it.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetAtomNumbersVisible(isSelected());
    }
}
