package beldetia.marvin.paint.internal.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;

/**
 * Utility for getting font metrics for paint graphics. Returned font metrics will usually use the
 * {@link Graphics2D} instance for calculations, except when it is null.
 */
public class FontUtil {

    public static final float SMALL_FONT_MULTIPLIER = 0.7692308f; // 10/13
    public static final float BIG_FONT_MULTIPLIER = 1.5f; // 15/10

    /**
     * Returns font metrics for the given graphics and font.
     *
     * @param font the font
     * @param g the graphics, may be null
     * @return font metrics of graphics
     */
    public static FontMetrics getFontMetrics(Font font, Graphics2D g) {
        if (g != null) {
            return g.getFontMetrics(font);
        }
        // Without a graphics, metrics come from the default toolkit and ignore the target's
        // transform and rendering hints, so measured widths can differ slightly.
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }
}
