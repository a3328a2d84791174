package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * Draws a text with its baseline starting at the given point.
 */
public interface StringPainter {

    void drawString(Graphics2D g, String str, int x, int y);
}
