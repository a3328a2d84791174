package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Contracts the targeted Sgroup of
 * the molecule
 */
public class ContractSgroupAction extends MAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public ContractSgroupAction(ResourceBundle rsc, MolPanel panel) {
        super("contractSgroup", rsc.getString("contractSgroup"));
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        // Acts on whatever getCurrentTarget() returns at the moment of firing. The action itself
        // keeps no Sgroup reference.
        panel.doContractSgroup(getCurrentTarget());
    }
}
