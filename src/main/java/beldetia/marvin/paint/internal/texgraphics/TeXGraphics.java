package beldetia.marvin.paint.internal.texgraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A laid out label of TeX markup that is drawn around a location (the atom's screen point).
 * Instances come from {@link TeXGraphicsFactory}.
 */
public interface TeXGraphics {

    /**
     * Returns the bounds of the label drawn at the location.
     */
    Rectangle2D getBounds2D(Point2D location);

    Rectangle getBounds(Point2D location);

    /**
     * Draws the label at the location.
     *
     * @param location the atom's screen point
     * @param gr the graphics
     * @param foreground the text colour
     * @param patchColor the colour of the patch under the text, or null for none
     */
    void paintComponent(Point2D location, Graphics2D gr, Color foreground, Color patchColor);

    /**
     * Returns the area covered by the label at the location: the rounded boxes of its pieces.
     */
    Area getPatch(Point2D location);
}
