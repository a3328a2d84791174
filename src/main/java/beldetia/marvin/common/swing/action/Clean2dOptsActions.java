package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A group of actions that set the Clean 2D options associated with the molecule.
 *
 * @see MolPanel#doSetClean2dOpts(String)
 */
public class Clean2dOptsActions extends ToggleButtonActionGroup 
                                implements DispOptConsts, ActionListener {
    private MolPanel panel;

    /**
     * Constructor.
     *
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public Clean2dOptsActions(ResourceBundle rsc, MolPanel panel) {
        // The option values and their labels both come from the bundle, under clean2dOpts and
        // clean2dOptLabels, and are paired by position.
        super("clean2dOpts", MStringTokenizer.getStringArrayRC("clean2dOpts", rsc), MStringTokenizer.getStringArrayRC("clean2dOptLabels", rsc));
        this.panel = panel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ae) {
        // Unlike the index-based groups, this sends the selected value itself. The cast matches
        // the values read from clean2dOpts at construction.
        panel.doSetClean2dOpts((String) getValue());
    }
}
