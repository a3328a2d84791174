package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Cleans the structure to the geometry specified by <tt>mode</tt>
 * (2 for 2D, 3 for 3D).
 *
 * @see MolPanel#doClean(int)
 */
public class CleanAction extends MAction {
    /**
     * Sized 4 so that mode can index the tables directly. Only entries 2 and 3 are filled by the
     * static block.
     */
    private static final String[] actionNames = new String[4];
    private static final String[] labelKeys = new String[actionNames.length];
    private static final KeyStroke[] keyStrokes = new KeyStroke[actionNames.length];
    
    private MolPanel panel;
    private int index;

    /**
     * Constructor.
     * 
     * @param rsc   the resource bundle
     * @param panel the associated MolPanel component
     * @param mode the target coordinate system 
     */
    public CleanAction(ResourceBundle rsc, MolPanel panel, int mode) {
        // mode must be 2 or 3. The same number is kept in index and later passed unchanged to
        // doClean.
        super(actionNames[mode], rsc.getString(labelKeys[mode]), keyStrokes[mode]);
        this.panel = panel;
        this.index = mode;
    }

    protected void doAction(ActionEvent ae) {
        // Passes the mode number itself, so 2 requests a 2D clean and 3 a 3D clean.
        panel.doClean(index);
    }
    
    static {
        // action ids, labels, accelerators
        actionNames[2] = "clean2d";
        actionNames[3] = "clean3d";
        
        labelKeys[2] = "clean2dLabel";
        labelKeys[3] = "clean3dLabel";

        // Each accelerator uses the digit of its dimension: command-2 for 2D and command-3 for 3D.
        keyStrokes[2] = SwingUtil.getCommandKeyStroke(KeyEvent.VK_2);
        keyStrokes[3] = SwingUtil.getCommandKeyStroke(KeyEvent.VK_3);
    }
}
