package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Lets the user choose the background color of
 * the molecule widget.
 *
 * @see MolPanel#doChoosebg()
 */
public class ChoosebgAction extends MAction {
    private MolPanel panel;

    /**
     * Constructor.
     *
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     */
    public ChoosebgAction(ResourceBundle rsc, MolPanel panel) {
        super("choosebg", rsc.getString("choosebg"));
        // The leading slash makes the path absolute on the classpath. If palette_16x16.png is
        // missing, getResource returns null and the icon cannot be created.
        putValue(SMALL_ICON, new ImageIcon(getClass().getResource("/beldetia/marvin/common/images/palette_16x16.png")));
        this.panel = panel;
    }

    protected void doAction(ActionEvent ae) {
        panel.doChoosebg();
    }
}
