package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Copies the molecule in a chosen format into the system clipboard.
 *
 * @see MolPanel#doCopyAs()
 */
public class CopyAsAction extends MAction {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public CopyAsAction(ResourceBundle rsc, MolPanel panel) {
        // Requires the copyAs key in the bundle. The accelerator is the K command keystroke,
        // distinct from the L used by CopySMILESAction.
        super("copyAs", rsc.getString("copyAs"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_K));
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        panel.doCopyAs();
    }
}
