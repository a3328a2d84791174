package beldetia.struc.graphics;

import java.awt.Color;
import java.util.StringTokenizer;

/**
 * Immutable character attributes of a text section: script level (0 normal, positive superscript,
 * negative subscript, the absolute value is the depth), foreground colour, base font, font scale
 * and offsets (dx at the start of the section, dy vertically; both relative to the scaled font
 * size).
 * <p>
 * The <code>set</code> bits tell which attributes are given; the others come from the defaults
 * (the text's default font, no colour, scale 1, no offsets):
 * <ul>
 * <li>{@link #SUBLEVEL} 0x1, {@link #FOREGROUND} 0x2,</li>
 * <li>{@link #FONT} 0x4 the whole base font, or its parts {@link #FAMILY} 0x8, {@link #SIZE}
 * 0x10, {@link #BOLD} 0x20 and {@link #ITALIC} 0x40,</li>
 * <li>{@link #SCALE} 0x80, {@link #DY} 0x100 and {@link #DX} 0x200.</li>
 * </ul>
 * The text that continues a section uses its {@link #createNext() next} attributes: the same
 * without the start offset dx.
 */
public class MTextAttributes {

    /** Script level is set. */
    public static final int SUBLEVEL = 0x1;
    /** Foreground colour is set. */
    public static final int FOREGROUND = 0x2;
    /** The whole base font is set. */
    public static final int FONT = 0x4;
    /** Font family is set. */
    public static final int FAMILY = 0x8;
    /** Font size is set. */
    public static final int SIZE = 0x10;
    /** Bold style is set. */
    public static final int BOLD = 0x20;
    /** Italic style is set. */
    public static final int ITALIC = 0x40;
    /** Font scale is set. */
    public static final int SCALE = 0x80;
    /** Vertical offset is set. */
    public static final int DY = 0x100;
    /** Start offset is set. */
    public static final int DX = 0x200;

    private static final int ALL = 0x3ff;
    private static final int FONT_BITS = FONT | FAMILY | SIZE | BOLD | ITALIC;

    /** The default attributes: nothing set. */
    public static final MTextAttributes DEFAULT = new MTextAttributes(0, 0, null, null, 1.0, 0.0, 0.0);

    /**
     * Gives fonts for attributes; the text document implements it, reusing its fonts.
     */
    public interface MFontCreator {

        /**
         * Returns a font.
         * @param family the family
         * @param style MFont style bits
         * @param size the size
         * @return an equal font already in use, or a new one
         */
        MFont reuseFont(String family, int style, double size);
    }

    private final int set;
    private final int subLevel;
    private final Color foreground;
    private final MFont baseFont;
    private final double scale;
    private final double dx;
    private final double dy;

    /**
     * Creates attributes.
     *
     * @param set the bits of the given attributes
     * @param subLevel script level
     * @param foreground colour, or null
     * @param baseFont base font, or null
     * @param scale font scale
     * @param dx start offset
     * @param dy vertical offset
     */
    public MTextAttributes(int set, int subLevel, Color foreground, MFont baseFont,
                           double scale, double dx, double dy) {
        this.set = set;
        this.subLevel = subLevel;
        this.foreground = foreground;
        this.baseFont = baseFont;
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    public int getSet() {
        return set;
    }

    public byte getSubLevel() {
        return (byte) subLevel;
    }

    public Color getForeground() {
        return foreground;
    }

    public MFont getBaseFont() {
        return baseFont;
    }

    public double getScale() {
        return scale;
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    /**
     * Tells whether nothing is set and all values are the defaults.
     *
     * @return true for default attributes
     */
    public boolean isDefault() {
        return equals(DEFAULT);
    }

    /**
     * Returns the attributes of the text that continues a section with these: without the start
     * offset.
     *
     * @return the next attributes
     */
    public MTextAttributes createNext() {
        if (dx == 0 && (set & DX) == 0) {
            return this;
        }
        return new MTextAttributes(set & ~DX, subLevel, foreground, baseFont, scale, 0.0, dy);
    }

    /**
     * Tells whether text with the given attributes continues a section with these.
     *
     * @param a the attributes of the new text
     * @return true if <code>a</code> equals the next attributes
     */
    public boolean equalsNext(MTextAttributes a) {
        return createNext().equals(a);
    }

// ----------------------------------------------------------------------- fonts

    /**
     * Tells whether these attributes use the default font.
     *
     * @param defaultFont the default font of the text
     * @return true if no font part is set, or the set parts equal the default font's
     */
    public boolean isFontDefault(MFont defaultFont) {
        if (baseFont == null || (set & FONT_BITS) == 0) {
            return true;
        }
        return family(defaultFont).equals(defaultFont.getFamily())
                && size(defaultFont) == defaultFont.getSizeDouble()
                && bold(defaultFont) == defaultFont.isBold()
                && italic(defaultFont) == defaultFont.isItalic();
    }

    /**
     * Tells whether the font is neither bold nor italic by these attributes.
     *
     * @return true if no bold or italic base font is set
     */
    public boolean isFontRegular() {
        if (baseFont == null) {
            return true;
        }
        boolean b = (set & (FONT | BOLD)) != 0 && baseFont.isBold();
        boolean i = (set & (FONT | ITALIC)) != 0 && baseFont.isItalic();
        return !b && !i;
    }

    private String family(MFont df) {
        return baseFont != null && (set & (FONT | FAMILY)) != 0 ? baseFont.getFamily() : df.getFamily();
    }

    private double size(MFont df) {
        return baseFont != null && (set & (FONT | SIZE)) != 0 ? baseFont.getSizeDouble() : df.getSizeDouble();
    }

    private boolean bold(MFont df) {
        return baseFont != null && (set & (FONT | BOLD)) != 0 ? baseFont.isBold() : df.isBold();
    }

    private boolean italic(MFont df) {
        return baseFont != null && (set & (FONT | ITALIC)) != 0 ? baseFont.isItalic() : df.isItalic();
    }

    /**
     * Returns the effective value of one attribute bit (the given value, or the default).
     */
    private Object value(int bit, MFont df) {
        switch (bit) {
        case SUBLEVEL:
            return (set & bit) != 0 ? subLevel : 0;
        case FOREGROUND:
            return (set & bit) != 0 ? foreground : null;
        case FONT:
            return family(df) + "," + size(df) + "," + bold(df) + "," + italic(df);
        case FAMILY:
            return family(df);
        case SIZE:
            return size(df);
        case BOLD:
            return bold(df);
        case ITALIC:
            return italic(df);
        case SCALE:
            return (set & bit) != 0 ? scale : 1.0;
        case DY:
            return (set & bit) != 0 ? dy : 0.0;
        default:
            return (set & bit) != 0 ? dx : 0.0;
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds attributes from the effective values of the given bits of two sources: the bits in
     * <code>fromB</code> are taken from <code>b</code>, the others in <code>bits</code> from
     * <code>a</code>.
     */
    private static MTextAttributes combine(MTextAttributes a, MTextAttributes b, int bits, int fromB,
                                           MFont df, MFontCreator creator) {
        MTextAttributes sl = (fromB & SUBLEVEL) != 0 ? b : a;
        MTextAttributes fg = (fromB & FOREGROUND) != 0 ? b : a;
        MTextAttributes sc = (fromB & SCALE) != 0 ? b : a;
        MTextAttributes y = (fromB & DY) != 0 ? b : a;
        MTextAttributes x = (fromB & DX) != 0 ? b : a;
        MFont font = null;
        if ((bits & FONT_BITS) != 0) {
            MTextAttributes fam = (fromB & (FONT | FAMILY)) != 0 ? b : a;
            MTextAttributes siz = (fromB & (FONT | SIZE)) != 0 ? b : a;
            MTextAttributes bo = (fromB & (FONT | BOLD)) != 0 ? b : a;
            MTextAttributes it = (fromB & (FONT | ITALIC)) != 0 ? b : a;
            int style = (bo.bold(df) ? MFont.BOLD : 0) | (it.italic(df) ? MFont.ITALIC : 0);
            font = (creator != null) ? creator.reuseFont(fam.family(df), style, siz.size(df))
                    : new MFont(fam.family(df), style, siz.size(df));
        }
        return new MTextAttributes(bits,
                (bits & SUBLEVEL) != 0 ? ((Integer) sl.value(SUBLEVEL, df)).intValue() : 0,
                (bits & FOREGROUND) != 0 ? (Color) fg.value(FOREGROUND, df) : null,
                font,
                (bits & SCALE) != 0 ? ((Double) sc.value(SCALE, df)).doubleValue() : 1.0,
                (bits & DX) != 0 ? ((Double) x.value(DX, df)).doubleValue() : 0.0,
                (bits & DY) != 0 ? ((Double) y.value(DY, df)).doubleValue() : 0.0);
    }

// ----------------------------------------------------------------------- ranges

    /**
     * Returns the attributes common to these and <code>other</code>: the bits given here or in
     * <code>set</code> whose effective values are the same in both. Called on the attributes of
     * one section with itself and set 1023 it gives all the effective attributes of the section.
     *
     * @param other the other attributes
     * @param defaultFont the default font of the text
     * @param creator gives the fonts
     * @param set bits to consider besides those given here
     * @return the common attributes
     */
    public MTextAttributes getCompatibleAttributes(MTextAttributes other, MFont defaultFont,
                                                   MFontCreator creator, int set) {
        int bits = (this.set | set) & ALL;
        int common = 0;
        for (int bit = 1; bit <= DX; bit <<= 1) {
            if ((bits & bit) != 0 && same(value(bit, defaultFont), other.value(bit, defaultFont))) {
                common |= bit;
            }
        }
        return combine(this, other, common, 0, defaultFont, creator);
    }

    /**
     * Tells whether these attributes already have the values that <code>a</code> sets.
     *
     * @param a the attributes to apply
     * @param range the common attributes of the range (not needed here)
     * @param defaultFont the default font of the text
     * @return true if applying <code>a</code> changes nothing
     */
    public boolean isCompatible(MTextAttributes a, MTextAttributes range, MFont defaultFont) {
        for (int bit = 1; bit <= DX; bit <<= 1) {
            if ((a.set & bit) != 0 && ((set & bit) == 0 || !same(value(bit, defaultFont), a.value(bit, defaultFont)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns these attributes with the values that <code>a</code> sets.
     *
     * @param a the attributes to apply
     * @param range the common attributes of the range (not needed here)
     * @param defaultFont the default font of the text
     * @param creator gives the fonts
     * @return the merged attributes
     */
    public MTextAttributes createCompatible(MTextAttributes a, MTextAttributes range, MFont defaultFont,
                                            MFontCreator creator) {
        int fromA = a.set & ALL;
        if ((fromA & FONT) != 0) {
            fromA |= FONT_BITS;
        }
        int bits = (set | fromA) & ALL;
        if ((bits & FONT) != 0 && (fromA & FONT) == 0 && (fromA & FONT_BITS) != 0) {
            // a part of the font changes: the whole font is given by its parts from now on
            bits = (bits & ~FONT) | FAMILY | SIZE | BOLD | ITALIC;
        }
        return combine(this, a, bits, fromA, defaultFont, creator);
    }

// ----------------------------------------------------------------------- text form

    /**
     * Returns the attribute block of the text form, for example
     * <code>{set=131,sub=1,scale=0.7}</code>. Every given attribute is written, so the block does
     * not depend on the previous one.
     *
     * @param defaultFont the default font of the text
     * @param previous the attributes of the previous section, or null
     * @return the block
     */
    public String encode(MFont defaultFont, MTextAttributes previous) {
        StringBuilder sb = new StringBuilder("{set=").append(set);
        if ((set & SUBLEVEL) != 0 || subLevel != 0) {
            sb.append(",sub=").append(subLevel);
        }
        if (foreground != null) {
            sb.append(",color=#").append(String.format("%08x", foreground.getRGB()));
        }
        if (baseFont != null) {
            // the family is written last, as it may hold any character but '}'
            sb.append(",size=").append(MFont.sizeToString(baseFont.getSizeDouble()));
            sb.append(",style=").append(baseFont.getStyle());
        }
        if (scale != 1.0) {
            sb.append(",scale=").append(scale);
        }
        if (dx != 0) {
            sb.append(",dx=").append(dx);
        }
        if (dy != 0) {
            sb.append(",dy=").append(dy);
        }
        if (baseFont != null) {
            sb.append(",font=").append(baseFont.getFamily());
        }
        return sb.append('}').toString();
    }

    /**
     * Reads an attribute block written by {@link #encode(MFont, MTextAttributes)}.
     *
     * @param block the block with its braces
     * @param defaultFont the default font of the text
     * @param creator gives the fonts
     * @return the attributes of the block
     * @throws IllegalArgumentException if the block cannot be read
     */
    public MTextAttributes decode(String block, MFont defaultFont, MFontCreator creator) {
        if (!block.startsWith("{") || !block.endsWith("}")) {
            throw new IllegalArgumentException("Bad text attributes: " + block);
        }
        String body = block.substring(1, block.length() - 1);
        String family = null;
        int fontAt = body.indexOf("font=");
        if (fontAt >= 0 && (fontAt == 0 || body.charAt(fontAt - 1) == ',')) {
            family = body.substring(fontAt + 5);
            body = body.substring(0, Math.max(fontAt - 1, 0));
        }
        int s = 0;
        int level = 0;
        Color fg = null;
        double size = 0;
        int style = 0;
        double sc = 1.0;
        double x = 0;
        double y = 0;
        try {
            StringTokenizer tok = new StringTokenizer(body, ",");
            while (tok.hasMoreTokens()) {
                String t = tok.nextToken();
                int eq = t.indexOf('=');
                String k = eq < 0 ? t : t.substring(0, eq);
                String v = eq < 0 ? "" : t.substring(eq + 1);
                if (k.equals("set")) {
                    s = Integer.parseInt(v);
                } else if (k.equals("sub")) {
                    level = Integer.parseInt(v);
                } else if (k.equals("color")) {
                    fg = new Color((int) Long.parseLong(v.substring(1), 16), true);
                } else if (k.equals("size")) {
                    size = Double.parseDouble(v);
                } else if (k.equals("style")) {
                    style = Integer.parseInt(v);
                } else if (k.equals("scale")) {
                    sc = Double.parseDouble(v);
                } else if (k.equals("dx")) {
                    x = Double.parseDouble(v);
                } else if (k.equals("dy")) {
                    y = Double.parseDouble(v);
                }
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Bad text attributes: " + block, e);
        }
        MFont font = null;
        if (family != null) {
            font = creator.reuseFont(family, style, size != 0 ? size : defaultFont.getSizeDouble());
        }
        return new MTextAttributes(s, level, fg, font, sc, x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MTextAttributes)) {
            return false;
        }
        MTextAttributes a = (MTextAttributes) o;
        return set == a.set && subLevel == a.subLevel && same(foreground, a.foreground)
                && same(baseFont, a.baseFont) && scale == a.scale && dx == a.dx && dy == a.dy;
    }

    @Override
    public int hashCode() {
        return set * 31 + subLevel;
    }
}
