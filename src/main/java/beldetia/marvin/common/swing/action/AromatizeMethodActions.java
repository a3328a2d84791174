package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A group of actions that select different method
 * for molecule aromatization.
 *
 * @see MolPanel#doAromatizeMethod(int)
 */
public class AromatizeMethodActions extends ToggleButtonActionGroup 
                                    implements ActionListener {
    /**
     * Indexed by the selected toggle position: position 0 sends method code 1 and position 1 sends
     * code 2. Keep it aligned with values2 and the label list.
     */
    private static final int[] methodCodes = {1, 2};

    private static final Integer[] values2 = 
        {new Integer(1), new Integer(2)};

    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public AromatizeMethodActions(ResourceBundle rsc, MolPanel panel) {
        super("aromatize", values2, MStringTokenizer.getStringArrayRC("aromatizeMethodLabels", rsc));
        this.panel = panel;
        // Registers the group as its own listener so that a selection ends up in actionPerformed.
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ae) {
        panel.doAromatizeMethod(methodCodes[getSelectedIndex()]);
    }
}
