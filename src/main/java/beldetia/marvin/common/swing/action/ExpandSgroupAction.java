package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Expands the targeted Sgroup of
 * the molecule
 */
public class ExpandSgroupAction extends MAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public ExpandSgroupAction(ResourceBundle rsc, MolPanel panel) {
        super("expandSgroup", rsc.getString("expandSgroup"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        // Expands the Sgroup given by getCurrentTarget() when the action fires. No target is
        // stored in this action.
        panel.doExpandSgroup(getCurrentTarget());
    }
}
