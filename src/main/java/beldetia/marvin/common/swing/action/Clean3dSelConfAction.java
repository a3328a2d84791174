/*
 * Exposes the doClean3dSelConf operation of a MolPanel as an MAction named clean3dSelConf, so that
 * triggering it by its label or keystroke calls that method on the panel given at construction.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

public class Clean3dSelConfAction extends MAction {
    private MolPanel panel;

    /**
     * Constructor.
     *
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public Clean3dSelConfAction(ResourceBundle rsc, MolPanel panel) {
        // The keystroke is built by SwingUtil from the F key.
        super("clean3dSelConf", rsc.getString("clean3dSelConfLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_F));
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        panel.doClean3dSelConf();
    }
}
