package beldetia.marvin.paint.internal;

import java.awt.geom.Point2D;

/**
 * a simple vector implementation
 */
public class Vector2D {
    /**x coordinate*/
    double x = 0;
    /**y coordinate*/
    double y = 0;


    /**
     * Creates a new instance of Vector2D.
     */
    public Vector2D(final double x, final double y) {
        // A mutable vector. The instance methods return new vectors and leave this one unchanged.
        // Only set and the static subtract write in place.
        this.x = x;
        this.y = y;
    }

    /**
     * Computes the dot product between 2 vectors
     */
    public static double dot(final Vector2D a, final Vector2D b) {
        // For (1, 2) and (3, 4) the result is 11. It is zero for perpendicular vectors.
        return ((a.x) * (b.x) + (a.y) * (b.y));
    }

    /**
     * Computes the perp dot product of 2 vectors.
     */
    public static double perp(final Vector2D a, final Vector2D b) {
        // This is the z part of the 3D cross product. It is positive when b turns counterclockwise
        // from a with y pointing up, and zero when they are parallel. For (1, 0) and (0, 1) it is
        // 1.
        return ((a.x) * (b.y) - (a.y) * (b.x));
    }

    /**
     * Stores the difference a - b in result.
     * @param result the vector receiving the difference
     * @param a Vector a
     * @param b Vector b
     */
    public static void subtract(final Vector2D result, final Vector2D a,
                                final Vector2D b) {
        // result may be the same object as a or b, because each component is read before it is
        // written.
        result.x = ((a.x) - (b.x));
        result.y = ((a.y) - (b.y));
    }

    /**
     * Sets the coordinates of this point.
     * @param x the x coordinate of this point
     * @param y the y coordinate of this point
     */
    public void set(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @param p a point including the beginning of the range
     * @return Vector represents this - p vector.
     */
    public Vector2D subtract(final Vector2D p) {
        return new Vector2D(x - p.x, y - p.y);
    }

    /**
     * Creates a new Vector which is the result of multiplication the given
     * vectors coordinates with the actual value.
     * @param sca the given scalar value
     * @return  a new Vector instance
     */
    public Vector2D scalar(final double sca) {
        return new Vector2D(x * sca, y * sca);
    }

    /**
     * @param v Vector to be added to this vector
     * @return a new instance represents the sum of the two vectors.
     */
    public Vector2D add(final Vector2D v) {
            return new Vector2D(v.x + x, v.y + y);
    }

    /**
     * Create an equivalent Point2D double object
     */
    public Point2D toPoint2D() {
        return new Point2D.Double(x, y);
    }
}
