package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Changes the background color of the molecule widget.
 *
 * <p>There are two background colors possible, <tt>Color.white</tt> and
 * <tt>Color.black</tt>, representing two indices: {@link #WHITE} and
 * {@link #BLACK}.</p>
 *
 * @see MolPanel#doBg(java.awt.Color)
 */
public class BgAction extends MAction {
    /** Index of white background. */
    public static final int WHITE = 0;

    /** Index of black background. */
    public static final int BLACK = 1;

    /**
     * All four tables share the length of colors and are indexed by WHITE and BLACK. The static
     * block at the end fills every slot.
     */
    private static Color[] colors = new Color[2];
    /**
     * These are sized from colors, which is declared first. Moving them above it would be an
     * illegal forward reference.
     */
    private static final String[] actionNames = new String[colors.length];
    private static final String[] labelKeys = new String[colors.length];
    private static final String[] iconPaths = new String[colors.length];

    private MolPanel panel;
    private int index;
    private Color bgColor;

    /**
     * Constructor.
     *
     * @param rsc    the resource bundle
     * @param panel  the associated MolPanel component
     * @param index  the index of the background color to be selected
     */
    public BgAction(ResourceBundle rsc, MolPanel panel, int index) {
        // index must be WHITE or BLACK. Any other value throws ArrayIndexOutOfBoundsException
        // here.
        super(actionNames[index], rsc.getString(labelKeys[index]));
        // The leading slash resolves the path from the classpath root. If the image is missing,
        // getResource returns null and the ImageIcon cannot be built.
        putValue(SMALL_ICON, new ImageIcon(getClass().getResource(iconPaths[index])));

        this.panel = panel;
        this.index = index;
    }

    /**
     * Sends the fixed color for the index chosen at construction. That index never changes
     * afterwards.
     */
    protected void doAction(ActionEvent ae) {
        panel.doBg(colors[index]);
    }

    static {
        // action ids, labels, icons
        colors[WHITE] = Color.white;
        colors[BLACK] = Color.black;

        actionNames[WHITE] = "whitebg";
        actionNames[BLACK] = "blackbg";

        labelKeys[WHITE] = "whitebg";
        labelKeys[BLACK] = "blackbg";

        iconPaths[WHITE] = "/beldetia/marvin/common/images/white-molbg_16x16.png";
        iconPaths[BLACK] = "/beldetia/marvin/common/images/black-molbg_16x16.png";
    }
}
