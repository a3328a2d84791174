/*
 * Wraps the 2D wedge-bond cleanup of a MolPanel as an MAction: triggering it calls
 * doClean2dWedgeBonds on the panel given at construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Cleans the wedge bonds of the molecule in 2D.
 *
 * @see MolPanel#doClean2dWedgeBonds()
 */
public class Clean2dWedgeBondsAction extends MAction {
    private MolPanel panel;

    public Clean2dWedgeBondsAction(ResourceBundle rsc, MolPanel panel) {
        // The label comes from the bundle key clean2dWedgeBondsLabel, and the keystroke is built
        // by SwingUtil from the B key.
        super("clean2dWedgeBonds", rsc.getString("clean2dWedgeBondsLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_B));
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        panel.doClean2dWedgeBonds();
    }
}
