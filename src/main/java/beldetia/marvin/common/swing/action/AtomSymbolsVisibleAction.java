package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Displays atom symbols on the structure.
 */
public class AtomSymbolsVisibleAction extends ToggleButtonAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public AtomSymbolsVisibleAction(ResourceBundle rsc, MolPanel panel) {
        // The bundle key atomSymbolsVisibleLabel is required; if it is missing, construction fails
        // with MissingResourceException.
        super("atomSymbolsVisible", rsc.getString("atomSymbolsVisibleLabel"));
        this.panel = panel;
    }

    /**
     * Sends isSelected() on every firing, so the panel always gets the state the toggle has at
     * that moment.
     */
    protected void doAction(ActionEvent ae) {
        panel.doSetAtomSymbolsVisible(isSelected());
    }
}
