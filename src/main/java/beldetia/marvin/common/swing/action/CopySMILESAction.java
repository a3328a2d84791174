package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Copies molecule as SMILES to the system clipboard.
 *
 * @see MolPanel#doCopySMILES()
 */
public class CopySMILESAction extends MAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public CopySMILESAction(ResourceBundle rsc, MolPanel panel) {
        // The key copySMILES serves as both the action name and the label key. The accelerator L
        // sits beside K, which CopyAsAction uses.
        super("copySMILES", rsc.getString("copySMILES"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_L));
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        panel.doCopySMILES();
    }
}
