package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * A group of actions used to set color scheme associated with the molecule.
 *
 * @see MolPanel#doSetColorScheme(int)
 */
public class ColorSchemeActions extends ToggleButtonActionGroup 
                                implements DispOptConsts, ActionListener {
    private MolPanel panel;

    /**
     * Constructor.
     * 
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public ColorSchemeActions(ResourceBundle rsc, MolPanel panel) {
        // Labels from colorSchemeLabels are paired with COLOR_SCHEMES by position, so both must
        // list the schemes in the same order.
        super("colorScheme", COLOR_SCHEMES, MStringTokenizer.getStringArrayRC("colorSchemeLabels", rsc));
        this.panel = panel;
        addActionListener(this);
    }
    
    public void actionPerformed(ActionEvent ae) {
        // Sends the selected position, not the COLOR_SCHEMES element. Inserting a scheme earlier
        // in the array shifts every later number.
        panel.doSetColorScheme(getSelectedIndex());
    }
}
