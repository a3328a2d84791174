package beldetia.marvin.paint.internal.fontsettings;

import beldetia.common.util.tex.FontType;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * The fonts derived from a base font (small, italic, bold, big bold) and their metrics in a
 * font render context. Create instances with {@link FontSettingsFactory}.
 */
public interface FontSettings {

    Font getFont();

    Font getSmallFont();

    Font getItalicFont();

    Font getBoldFont();

    Font getBigBoldFont();

    /**
     * Returns the bounds of a string drawn with the font of the given type.
     */
    Rectangle2D getBounds(String str, FontType fontType);

    float getAscent(String str, FontType fontType);

    float getDescent(String str, FontType fontType);

    float getHeight(String str, FontType fontType);

    /**
     * Returns settings of the same kind derived from another base font.
     */
    FontSettings deriveWithNewBaseFont(Font font, Graphics2D graphics);

    FontRenderContext getFontRenderingContext();

    /**
     * Tells whether the other settings give the same fonts.
     */
    boolean isSimilar(FontSettings other);
}
