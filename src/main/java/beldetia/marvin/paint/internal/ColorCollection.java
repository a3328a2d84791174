package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ColorCollection stores the colors needed to paint a molecule. Most of its colors
 * depend on the background color of the image; shades of a color are created on
 * demand and cached.
 */
public class ColorCollection {


    // ALL_ATOMSET_COLORS[isBlack?1:0][index]
    final static Color[][] ALL_ATOMSET_COLORS = new Color[2][64];
    /**
     * Index 0 of the atom-set and bond-set tables stays null; their fill loops start at 1.
     */
    final static Color[][] ALL_BONDSET_COLORS = new Color[2][64];


    static final Color DARKER_GRAY = new Color(180, 180, 180);
    private static final Color LIGHT_BLUE = new Color(160, 215, 255);
    private static final Color DARK_BLUE = new Color(0, 0, 155);
    public static final Color LIGHT_GREEN = new Color(160, 255, 215);
    public static final Color DARK_GREEN = new Color(0, 155, 0);


    private static final Color[][] ALL_RESTYPE_COLORS = new Color[2][35];
    private static final Color[][] ALL_RESSEQ_COLORS = new Color[2][64];
    private static final Color[][] ALL_ELEM_COLORS = new Color[2][110];


    static {
        // each character selects a pair of colors (one for dark, one for light background)
        final String order = "b7jif2ba1c73efc95274fgfdff9ghhhggddh748ggggggddfggggd6749kkkkkk9d2kkkkkkkkkkkkkc7k7kk67kkkkkckkkkkkkkkkkkkkkkk";

        // Even entries serve dark backgrounds (row 0) and odd entries light ones (row 1). Three
        // hex digits are read per colour, so the hex string must hold at least 3 * 78 digits.
        Color[] colors = new Color[78];

        int hexValue;
        int r;
        int g;
        int b;
        final String hexColors = "fff000f00f000f009000f00f0ff099fc3660c3f609fff333f66933fa096099f339ccc000f93960ff66633930609996669cf369933633c33600fcc966f069039f96c6903903f33c3360060066f66c06006036336333c33cc93c93663663666666f63f63c30c30660660963963f9ff9ff0f9093f33f3";


        // ---- first create 100% colors :
        for (int i = 0; i < colors.length; i++) {


            hexValue = Integer.parseInt(hexColors.substring(i * 3, (i * 3) + 3), 16);

            // expand each 4-bit channel to 8 bits
            r = (hexValue & 0xF00) >> 8;
            g = (hexValue & 0xF0) >> 4;
            b = (hexValue & 0xF);

            // Each 4-bit channel is repeated into both nibbles. Example: 0xA becomes 0xAA, so
            // "fa0" gives 0xFFAA00.
            hexValue = (r << 20) | (r << 16) |
                    (g << 12) | (g << 8) |
                    (b << 4) | b;

            colors[i] = new Color(hexValue);
        }


        // element colors :

        for (int i = 0; i < order.length(); i++) {
            char colChar = order.charAt(i);
            // '0'-'9' give 0-9 and 'a' onward gives 10 upward. The value is doubled to pick a
            // pair, so 'c' gives colors[24] and colors[25]. The value must stay at or below 38.
            int r0 = 2 * (colChar >= 'a' ? (colChar - 'a' + 10) : (colChar - '0'));
            ALL_ELEM_COLORS[0][i] = colors[r0];
            ALL_ELEM_COLORS[1][i] = colors[r0 + 1];
        }

        for (int i = 0; i < ALL_RESSEQ_COLORS[0].length; i += 1) {
            // The modulo wraps at 78. Because 78 is even, r0 is even and at most 76, so r0 + 1
            // stays in range. Entries repeat every 39 indexes.
            int r0 = (2 * i) % colors.length;
            ALL_RESSEQ_COLORS[0][i] = colors[r0];
            ALL_RESSEQ_COLORS[1][i] = colors[r0 + 1];
        }

        for (int i = 1; i < ALL_ATOMSET_COLORS[0].length; i += 1) {
            int r0 = (2 * i) % colors.length;
            ALL_ATOMSET_COLORS[0][i] = colors[r0];
            ALL_ATOMSET_COLORS[1][i] = colors[r0 + 1];
        }

        for (int i = 1; i < ALL_BONDSET_COLORS[0].length; i += 1) {
            int r0 = (2 * i) % colors.length;
            ALL_BONDSET_COLORS[0][i] = colors[r0];
            ALL_BONDSET_COLORS[1][i] = colors[r0 + 1];
        }






        // residuetype colors

        final String order2 = "Baacc88CCBBBBl38mdno0pqrstuvwxyzABB";
        for (int i = 0; i < order2.length(); i++) {
            char colChar = order2.charAt(i);
            // Digits give 0-9, lowercase gives 10-35 and uppercase gives 36 upward. 'B' gives
            // colors[74] and colors[75]. Any letter after 'C' would index past the array.
            int cli = colChar >= 'a' && colChar <= 'z' ? (colChar - 'a' + 10) : (colChar >= 'A' && colChar <= 'Z' ? (colChar - 'A' + 36) : (colChar - '0'));
            int r0 = 2 * cli;
            ALL_RESTYPE_COLORS[0][i] = colors[r0];
            ALL_RESTYPE_COLORS[1][i] = colors[r0 + 1];
        }
    }


    Color background,
    foreground,
    highlightColor,
    atomHighlightColor,
    selectionColor,
    elemColors[],
    residueTypeColors[],
    residueSeqColors[];
    private boolean light;

    /**
     * shade array tables cache for specified colors
     */
    transient Map<Color, Shades> shadesCache = null;

    /**
     * lock counter. 0 if unlocked, otherwise the configuration is in use.
     */
    private int lockDepth;


    /**
     * Creates a ColorCollection instance with the specified background color.
     */
    public ColorCollection(
            Color background) {
        // Precondition: background is not null, because isLight reads its channels.
        this.background = background;
        if (isLight(background)) {
            this.light = true;
            // design for light background
            this.foreground = Color.black;
            this.highlightColor = Color.magenta;
            this.atomHighlightColor = Color.blue;
            this.selectionColor = Color.green;
            this.elemColors = ALL_ELEM_COLORS[1];
            this.residueTypeColors = ALL_RESTYPE_COLORS[1];
            this.residueSeqColors = ALL_RESSEQ_COLORS[1];
        } else {
            this.light = false;
            // design for dark background
            this.foreground = Color.white;
            this.highlightColor = Color.orange;
            this.atomHighlightColor = Color.blue;
            this.selectionColor = Color.blue;
            this.elemColors = ALL_ELEM_COLORS[0];
            this.residueTypeColors = ALL_RESTYPE_COLORS[0];
            this.residueSeqColors = ALL_RESSEQ_COLORS[0];
        }
        // init shades caches
        shadesCache = null;
        lockDepth = 0;
    }


    /**
     * Creates an independent ColorCollection instance from another ColorCollection instance.
     */
    public ColorCollection(ColorCollection cf) {
        this.light = cf.light;
        this.background = cf.background;
        this.foreground = cf.foreground;
        this.highlightColor = cf.highlightColor;
        this.atomHighlightColor = cf.atomHighlightColor;
        this.selectionColor = cf.selectionColor;

        // The colour arrays and the cache map are copied. The Shades values themselves are shared,
        // and the copy starts unlocked.
        this.elemColors = new Color[cf.elemColors.length];
        System.arraycopy(cf.elemColors, 0, this.elemColors, 0, cf.elemColors.length);
        this.residueTypeColors = new Color[cf.residueTypeColors.length];
        System.arraycopy(cf.residueTypeColors, 0, this.residueTypeColors, 0, cf.residueTypeColors.length);
        this.residueSeqColors = new Color[cf.residueSeqColors.length];
        System.arraycopy(cf.residueSeqColors, 0, this.residueSeqColors, 0, cf.residueSeqColors.length);

        if (cf.shadesCache != null) {
            this.shadesCache = new HashMap<Color, Shades>();
            for (Iterator<Color> it = cf.shadesCache.keySet().iterator(); it.hasNext(); ) {
                Color c = it.next();
                Shades s = cf.shadesCache.get(c);
                shadesCache.put(c, s);
            }
        } else {
            shadesCache = null;
        }
        lockDepth = 0;
    }


    /**
     * Tells whether the current configuration has its background in light tones.
     */
    public boolean isLight() {
        return light;
    }

    @Override
    public Object clone() {
        return new ColorCollection(this);
    }


    /**
     * Return background color.
     */
    public Color getBackground() {
        return background;
    }


    /**
     * Return foreground color
     */
    public Color getForeground() {
        return foreground;
    }


    /**
     * Return highlight color
     */
    public Color getHighlightColor() {
        return highlightColor;
    }


    /**
     * Return selection color
     */
    public Color getSelectionColor() {
        return selectionColor;
    }


    /**
     * Return atom highlight color
     */
    public Color getAtomHighlightColor() {
        return atomHighlightColor;
    }


    /**
     * Return static color by atom's index using background info
     * @return color
     */
    public static Color getColor(int i, boolean dark) {
        Color[] colors = ALL_ELEM_COLORS[dark?0:1];
        // dark == true selects row 0. Indexes past the end fall back to 0; negative indexes throw.
        return colors[i < colors.length ? i : 0];
    }

    /**
     * Return color for atom's index
     * @return color
     */
    public Color getElemColor(int i) {
        return elemColors[i < elemColors.length ? i : 0];
    }


    /**
     * Returns color for the specified residue-type.
     */
    public Color getResidueTypeColor(int i) {
        return residueTypeColors[i < residueTypeColors.length ? i : 0];
    }


    /** Returns color for residue sequence. */
    public Color getResidueSeqColor(int i) {
        // Wraps by modulo instead of falling back to 0. A negative index throws.
        return residueSeqColors[i % residueSeqColors.length];
    }


    /**
     * Return extra label color
     * @return color
     */
    public Color getExtraLabelColor() {
        if (isLight(background)) {
            return DARK_BLUE;
        }
        return LIGHT_BLUE;
    }


    /**
     * Return text box color
     * @return color
     */
    public Color getTextBoxColor() {
        return LIGHT_BLUE;
    }


    /**
     * Return shades for given color
     * @param color
     * @return shades
     */
    public Shades getShades(Color color) {
        if (null == shadesCache) {
            shadesCache = new HashMap<Color, Shades>();
        }

        Shades shades = shadesCache.get(color);
        if (null == shades) {
            // Built once per colour with 64 steps against this collection's background, and keyed
            // by Color equality.
            shades = new Shades(color, background, 64);
            shadesCache.put(color, shades);
        }
        return shades;
    }


    /**
     * Make collection for delete mode
     */
    public void toDeleteModeColorCollection() {
        selectionColor = Color.RED;
    }


    /**
     * Make basic collection
     */
    public void toBasicColorCollection() {
        // Restores the selection colour the constructor chose for this background.
        selectionColor = isLight(background) ? Color.GREEN : Color.BLUE;
    }


    /**
     * Tells whether the given color is light or dark.
     */
    public static boolean isLight(Color clr) {
        // Light means the channel average is at least 128. Example: (128,128,128) sums to 384 and
        // is light; (127,128,128) sums to 383 and is dark. Alpha is ignored.
        return ((clr.getRed() + clr.getGreen() + clr.getBlue()) >= 384);
    }


    /* Lock *********************************** */

    void lock() {
        // Locks nest, and each lock() needs one unlock(). An extra unlock() leaves the depth
        // negative, which isLocked() reports as locked.
        lockDepth++;
    }

    void unlock() {
        lockDepth--;
    }

    boolean isLocked() {
        return (lockDepth != 0);
    }



}
