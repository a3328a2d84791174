package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * The circle of one aromatic ring in graphical coordinates: its centre, the distance from the
 * centre to the nearest ring bond, and the selection, colour and thickness of the ring's bonds.
 */
public class RingData {

    private final Point2D center;
    private final double innerRadius;
    private final boolean selected;
    private final Color color;
    private final Double thickness;

    RingData(Point2D center, double innerRadius, boolean selected, Color color, Double thickness) {
        this.center = center;
        this.innerRadius = innerRadius;
        this.selected = selected;
        this.color = color;
        this.thickness = thickness;
    }

    /**
     * Returns the ring circle, kept {@code distance} plus half the line thickness inside the ring
     * bonds. Example: bonds 20 from the centre, distance 8.1 and thickness 2 give radius 10.9. The
     * radius is never negative.
     *
     * @param distance the gap between the ring bonds and the circle
     * @param thickness the line thickness the circle is drawn with
     * @return the circle
     */
    public Shape getEllipse(double distance, double thickness) {
        double r = Math.max(0, innerRadius - distance - thickness / 2);
        return new Ellipse2D.Double(center.getX() - r, center.getY() - r, 2 * r, 2 * r);
    }

    /**
     * @return true if every atom of the ring is selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @return the colour of the bond set shared by all ring bonds, or null to use the foreground
     */
    public Color getColor() {
        return color;
    }

    /**
     * @return the wire thickness of the bond set shared by all ring bonds, or null if it has none
     */
    public Double getThickness() {
        return thickness;
    }
}
