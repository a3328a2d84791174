package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A group of actions used to set the display quality. 
 *
 * @see MolPanel#doSetDispQuality(int)
 */
public class DispQualityActions extends ToggleButtonActionGroup 
                                implements DispOptConsts, ActionListener {
    /**
     * Two toggle values, 0 and 1. A third quality level would need a value here and a matching
     * entry in dispQualityLabels.
     */
    private static final Object[] values3 = {new Integer(0), new Integer(1)};

    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle 
     * @param panel  the associated MolPanel component
     */
    public DispQualityActions(ResourceBundle rsc, MolPanel panel) {
        super("dispQuality", values3, MStringTokenizer.getStringArrayRC("dispQualityLabels", rsc));
        this.panel = panel;
        addActionListener(this);
    }
    
    public void actionPerformed(ActionEvent ae) {
        // Sends the selected position. This equals the stored value only because values3 holds 0
        // and 1 in that order.
        panel.doSetDispQuality(getSelectedIndex());
    }
}
