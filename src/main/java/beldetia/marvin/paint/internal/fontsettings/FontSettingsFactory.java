package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Factory for creating {@link FontSettings} instances.<br>
 */
public class FontSettingsFactory {
    
    /**
     * Creates a {@link FontSettings} instance based on the given base font.<br>
     * It might consult the provided {@code Graphics2D} objects to retrieve font data from the OS.
     * 
     * @param baseFont the derivable font. The other fonts (bold etc.) will be derived from it.
     * @param graphics the graphics used to retrieve font metrics
     * @return {@link FontSettings} derived from the base font
     */
    public static FontSettings buildFromGraphicalFonts(Font baseFont, Graphics2D graphics) {
        // fonts smaller than size 1 are raised to size 1 for PDF graphics
        if (VectorGraphicsUtil.isPDFGraphics(graphics) && baseFont.getSize2D() < 1.0f) {
            // The float overload of deriveFont changes the size, while an int argument would
            // change the style. Sizes of 1 and above, and non-PDF graphics, keep the font as
            // given.
            baseFont = baseFont.deriveFont(1.0f);
        }
        return new GraphicalFontSettings(baseFont, graphics);
    }
}
