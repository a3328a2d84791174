package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Converts the molecule to its kekule form or to aromatic representation
 * depending whether the <tt>aromatize</tt> argument is <tt>false</tt>
 * or <tt>true</tt>.
 *
 * @see MolPanel#doAromatize(boolean)
 */
public class AromatizeAction extends MAction {
    /**
     * Both tables are indexed by the aromatize flag, with 0 for false and 1 for true, so the
     * entries must stay in this order.
     */
    private static final String[] actionNames = {"dearomatize", "aromatize"};
    private static final String[] labelKeys = {"dearomatize", "aromatize"};

    private MolPanel panel;
    private boolean aromatize;

    /**
     * Constructor.
     *
     * @param rsc         the resource bundle
     * @param panel       the associated MolPanel component
     * @param aromatize   the molecule format to be converted to
     */
    public AromatizeAction(ResourceBundle rsc, MolPanel panel, boolean aromatize) {
        // Maps false to 0 and true to 1, so the flag picks "dearomatize" or "aromatize" as both
        // the action name and the label key.
        super(actionNames[aromatize ? 1 : 0], rsc.getString(labelKeys[aromatize ? 1 : 0]));
        this.panel = panel;
        this.aromatize = aromatize;
    }

    protected void doAction(ActionEvent ae) {
        panel.doAromatize(aromatize);
    }
}
