package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A group of actions that set the chirality support mode associated
 * with the molecule. The options are taken from
 * {@link DispOptConsts#RS_OPTIONS}.
 *
 * @see MolPanel#doSetChiralitySupport(int)
 */
public class ChiralitySupportActions extends ToggleButtonActionGroup 
                                     implements DispOptConsts, ActionListener {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public ChiralitySupportActions(ResourceBundle rsc, MolPanel panel) {
        // Labels from chiralitySupportOptLabels are paired with RS_OPTIONS by position, so both
        // lists must have the same order and length.
        super("chiralitySupport", RS_OPTIONS, MStringTokenizer.getStringArrayRC("chiralitySupportOptLabels", rsc));
        this.panel = panel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ae) {
        // Sends the selected position rather than the RS_OPTIONS element. Reordering RS_OPTIONS
        // changes which number the panel receives.
        panel.doSetChiralitySupport(getSelectedIndex());
    }
}
