package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A group of actions that set the Clean 3D options associated with the molecule.
 *
 * @see MolPanel#doSetClean3dOpts(String)
 */
public class Clean3dOptsActions extends ToggleButtonActionGroup 
                                implements DispOptConsts, ActionListener {
    private MolPanel panel;

    /**
     * Constructor.
     *
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public Clean3dOptsActions(ResourceBundle rsc, MolPanel panel) {
        // Values from clean3dOpts and labels from clean3dOptLabels are matched by position. A
        // count mismatch between the two lists misaligns the toggles.
        super("clean3dOpts", MStringTokenizer.getStringArrayRC("clean3dOpts", rsc), MStringTokenizer.getStringArrayRC("clean3dOptLabels", rsc));
        this.panel = panel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ae) {
        // Sends the selected option string rather than its index. The cast matches the values read
        // from clean3dOpts at construction.
        panel.doSetClean3dOpts((String) getValue());
    }
}
