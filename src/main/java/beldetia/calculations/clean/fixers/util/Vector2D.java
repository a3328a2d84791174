/*
 * Point2D.Double used as a 2D displacement vector, built from components, from a coordinate
 * difference or from one point to another. It adds length, dot product, counter-clockwise angle
 * and in-place scaling.
 */
package beldetia.calculations.clean.fixers.util;

import java.awt.geom.Point2D;

public class Vector2D extends Point2D.Double {

    private static final long serialVersionUID = -869731892152306796L;

    public Vector2D(double x, double y) {
        super(x, y);
    }

    /**
     * The result is (x1,y1) minus (x2,y2), so it points from the second point to the first, the
     * opposite order to the (from, to) constructor.
     */
    public Vector2D(double x1, double y1, double x2, double y2) {
        super(x1 - x2, y1 - y2);
    }
    
    public Vector2D (Point2D point) {
        super(point.getX(), point.getY());
    }
    
    public Vector2D (Point2D from, Point2D to) {
        this(to.getX() - from.getX(), to.getY() - from.getY());
    }

    public double lengthSquare() {
        return x * x + y * y;
    }
    
    public double length() {
        return Math.sqrt(lengthSquare());
    }
    
    public static double dotProduct(Vector2D a, Vector2D b) {
        return a.x * b.x + a.y * b.y;
    }

    /**
     * Counter-clockwise turn from a to b, made non-negative by adding 2π; e.g. a=(1,0), b=(0,-1)
     * gives -π/2, returned as 3π/2.
     */
    public static double getAngle(Vector2D a, Vector2D b) {
        double theta = Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x);
        return theta < 0.d ? 2 * Math.PI + theta : theta;
    }
    
    public void multiply(double alpha) {
        this.x *= alpha;
        this.y *= alpha;
    }

}
