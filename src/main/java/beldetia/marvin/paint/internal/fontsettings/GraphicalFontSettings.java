package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.util.FontUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.EnumMap;

/**
 * Class holding various font sizes, metrics and font renderers for different {@code FontType}s.<br>
 * Instances are derived from a base font, from which a set of {@code Font}s
 * for various uses (bold, italics, small etc) is derived.
 * <p>
 * In addition to merely storing the values, it accesses the graphics system
 * when requests are made about string bounds for example.
 */
class GraphicalFontSettings implements FontSettings {

    /**
     * Precision for the font size to be considered an "exact match".
     */
    private static final double DOUBLE_PRECISION = 1.e-6;

    protected final Font baseFont;
    final FontRenderContext fontRenderContext;
    /**
     * Integer metrics for each FontType, measured once in the constructor. The getters use them
     * only when line metrics report zero.
     */
    final EnumMap<FontType, Integer> ascents;
    final EnumMap<FontType, Integer> descents;
    final EnumMap<FontType, Integer> heights;

    /**
     * Creates a font metrics object for the series of fonts derived from the specified
     * font.
     * 
     * @param baseFont the base font (eg. Dialog.PLAIN)
     * @param graphics the graphics used to retrieve font metrics
     */
    public GraphicalFontSettings(Font baseFont, Graphics2D graphics) {
        this.baseFont = baseFont;
        // All string bounds and line metrics are measured in this context, which is taken from the
        // graphics at construction time.
        fontRenderContext = FontUtil.getFontMetrics(baseFont, graphics).getFontRenderContext();
        ascents = new EnumMap<>(FontType.class);
        descents = new EnumMap<>(FontType.class);
        heights = new EnumMap<>(FontType.class);
        // Every FontType value must be handled by fontForType, or construction throws.
        for (FontType type : FontType.values()) {
            Font typeDependentFont = fontForType(type);
            FontMetrics fm = FontUtil.getFontMetrics(typeDependentFont, graphics);
            ascents.put(type, Integer.valueOf(fm.getAscent()));
            descents.put(type, Integer.valueOf(fm.getDescent()));
            heights.put(type, Integer.valueOf(fm.getHeight()));
        }
    }
    
    @Override
    public Font getFont() {
        return baseFont;
    }

    @Override
    public Font getSmallFont() {
        // For example, a 13 pt base gives 13 * 0.7692308 = 10 pt.
        return baseFont.deriveFont(baseFont.getSize2D() * 0.7692308f);
    }

    @Override
    public Font getItalicFont() {
        // An int argument to deriveFont sets the style and keeps the size.
        return baseFont.deriveFont(Font.ITALIC);
    }

    @Override
    public Font getBoldFont() {
        return baseFont.deriveFont(Font.BOLD);
    }

    @Override
    public Font getBigBoldFont() {
        // For example, a 12 pt base gives an 18 pt bold font.
        return baseFont.deriveFont(Font.BOLD, baseFont.getSize2D() * 1.5f);
    }

    /**
     * Returns the bounding rectangle of the string for the given font type.<br>
     * The result is dependent on the graphics system the font render context belongs to.
     * 
     * @param str the string whose bounds to return
     * @param fontType the font type of the string (eg. small font)
     * @return the bounding rectangle of the string for the given font type
     */
    @Override
    public Rectangle2D getBounds(String str, FontType fontType) {
        return fontForType(fontType).getStringBounds(str, fontRenderContext);
    }

    /**
     * Each call derives a fresh Font from the base, and nothing is cached. A FontType outside the
     * five handled cases fails the assertion or throws.
     */
    private Font fontForType(FontType type) {
        assert (type == FontType.Normal || type == FontType.Bold || type == FontType.BigBold || type == FontType.Small || type == FontType.Italic);

        switch (type) {
            case Normal:
                return getFont();

            case Bold:
                return getBoldFont();

            case BigBold:
                return getBigBoldFont();

            case Small:
                return getSmallFont();

            case Italic:
                return getItalicFont();

            default:
                throw new RuntimeException("Not handled font type");
        }
    }
    
    protected GraphicalFontSettings deriveWithFonts(Font font, Graphics2D graphics) {
        return new GraphicalFontSettings(font, graphics);
    }
    
    @Override
    public FontSettings deriveWithNewBaseFont(Font font, Graphics2D graphics) {
        return deriveWithFonts(font, graphics);
    }

    @Override
    public float getAscent(String str, FontType fontType) {
        // A null string is measured as "f", which has an ascender.
        if(str == null) {
            str = "f";
        }
        float ascent = fontForType(fontType).getLineMetrics(str, fontRenderContext).getAscent();
        // A zero ascent falls back to the integer value from the constructor, so any fraction is
        // lost.
        if(ascent == 0.0) {
            //looking up metrics from AWT has failed for some reason, falling back to precomputed values.
            return ascents.get(fontType).intValue();
        } else {
            return ascent;
        }
    }

    @Override
    public float getDescent(String str, FontType fontType) {
        if(str == null) {
            // A null string is measured as "q", which has a descender.
            str = "q";
        }
        float descent = fontForType(fontType).getLineMetrics(str, fontRenderContext).getDescent();
        // A zero descent falls back to the precomputed integer descent.
        if(descent == 0.0f) {
            //looking up metrics from AWT has failed for some reason, falling back to precomputed values.
            return descents.get(fontType).intValue();
        } else {
            return descent;
        }
    }

    @Override
    public float getHeight(String str, FontType fontType) {
        if(str == null) {
            // A null string is measured as "fq" so that both ascender and descender count.
            str = "fq";
        }
        float height = fontForType(fontType).getLineMetrics(str, fontRenderContext).getHeight();
        if(height == 0.0f) {
            //looking up metrics from AWT has failed for some reason, falling back to precomputed values.
            return heights.get(fontType).intValue();
        } else {
            return height;
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getName());
        buffer.append("[{");
        buffer.append(baseFont);
        buffer.append("}]");
        return buffer.toString();
    }

    @Override
    public FontRenderContext getFontRenderingContext() {
        return fontRenderContext;
    }
    
    @Override
    public boolean isSimilar(FontSettings other) {
        // Only the base fonts are compared; the render contexts and cached metrics are ignored.
        if (other == null) {
            return false;
        }
        
        boolean match = true;
        match &= fontsMatch(getFont(), other.getFont());
        return match;
    }
    
    private boolean fontsMatch(Font f1, Font f2) {
        if (f1 == null && f2 == null) {
            return true;
        }
        if (f1 == null || f2 == null) {
            //one of the fonts is null while the other isn't
            return false;
        }
        boolean match = true;
        match &= f1.getFamily().equals(f2.getFamily());
        match &= f1.getStyle() == f2.getStyle();
        // Sizes within 1e-6 count as equal, and family names must match exactly.
        match &= Math.abs(f1.getSize2D() - f2.getSize2D()) < DOUBLE_PRECISION;
        return match;
    }
}
