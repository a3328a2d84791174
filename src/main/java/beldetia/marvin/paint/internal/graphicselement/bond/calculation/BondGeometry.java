package beldetia.marvin.paint.internal.graphicselement.bond.calculation;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Geometric helpers for bond drawing in graphical (screen) coordinates.
 */
public class BondGeometry {

    /**
     * Curves of a shape are followed by line pieces at most this far from the curve.
     */
    private static final double FLATNESS = 0.1;

    private BondGeometry() {
    }

    /**
     * Returns the points where the outline of a shape crosses a bond line. The bond line is
     * shortened by {@code margin} at both ends first, so a shape that only touches the bond near its
     * atoms gives no point. A line shorter than twice the margin gives an empty list.
     *
     * @param shape the shape, e.g. the circle of an aromatic ring
     * @param line the bond line
     * @param margin length cut from each end of the line
     * @return the crossing points, in the order of the shape's outline
     */
    public static List<Point2D> getIntersectionPoints(Shape shape, Line2D line, double margin) {
        List<Point2D> result = new ArrayList<Point2D>();
        double dx = line.getX2() - line.getX1();
        double dy = line.getY2() - line.getY1();
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length <= 2 * margin || length == 0) {
            return result;
        }
        double cut = margin / length;
        Line2D.Double bondLine = new Line2D.Double(
                line.getX1() + dx * cut, line.getY1() + dy * cut,
                line.getX2() - dx * cut, line.getY2() - dy * cut);

        double[] coords = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = coords[0];
                startY = lastY = coords[1];
                continue;
            }
            double x, y;
            if (type == PathIterator.SEG_CLOSE) {
                x = startX;
                y = startY;
            } else {
                x = coords[0];
                y = coords[1];
            }
            Point2D p = intersect(bondLine, lastX, lastY, x, y);
            if (p != null) {
                result.add(p);
            }
            lastX = x;
            lastY = y;
        }
        return result;
    }

    /**
     * Crossing point of a line segment and the segment (x1,y1)-(x2,y2), or null if they do not
     * cross or are parallel. The second segment's end point is left out, so a crossing at a corner
     * of the outline is found once, on the piece that starts there.
     */
    private static Point2D intersect(Line2D.Double l, double x1, double y1, double x2, double y2) {
        double rx = l.x2 - l.x1;
        double ry = l.y2 - l.y1;
        double sx = x2 - x1;
        double sy = y2 - y1;
        double denom = rx * sy - ry * sx;
        if (denom == 0) {
            return null;
        }
        double qx = x1 - l.x1;
        double qy = y1 - l.y1;
        double t = (qx * sy - qy * sx) / denom;
        double u = (qx * ry - qy * rx) / denom;
        if (t < 0 || t > 1 || u < 0 || u >= 1) {
            return null;
        }
        return new Point2D.Double(l.x1 + t * rx, l.y1 + t * ry);
    }
}
