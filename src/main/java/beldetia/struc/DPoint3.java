package beldetia.struc;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * A point or vector in three dimensions, with public coordinates.
 */
public class DPoint3 implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /** The x coordinate. */
    public double x;
    /** The y coordinate. */
    public double y;
    /** The z coordinate. */
    public double z;

    /** Creates the origin. */
    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Copy constructor. */
    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void set(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    /** Adds the given vector to this point. */
    public void add(DPoint3 p) {
        x += p.x;
        y += p.y;
        z += p.z;
    }

    /** Subtracts the given vector from this point. */
    public void subtract(DPoint3 p) {
        x -= p.x;
        y -= p.y;
        z -= p.z;
    }

    /**
     * @return a new vector p1 - p2
     */
    public static DPoint3 subtract(DPoint3 p1, DPoint3 p2) {
        return new DPoint3(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
    }

    /** @return the square of the length of the vector */
    public double lengthSquare() {
        return x * x + y * y + z * z;
    }

    /** @return the distance from the other point */
    public double distance(DPoint3 p) {
        double dx = x - p.x;
        double dy = y - p.y;
        double dz = z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** @return the distance from the other point in the xy plane */
    public double distance2D(DPoint3 p) {
        double dx = x - p.x;
        double dy = y - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * @return the angle of the vector from this point to (px, py) in the xy plane, in radians,
     * measured from the x axis
     */
    public double angle2D(double px, double py) {
        return Math.atan2(py - y, px - x);
    }

    /** @return the x and y coordinates as a 2D point */
    public Point2D.Double toPoint2D() {
        return new Point2D.Double(x, y);
    }

    /**
     * Tells whether three points lie on one line: the angle at p1 between the directions to p2
     * and p3 is within about 0.44 degrees of 0 or 180, the near-linear limit that
     * MolBond.calcStereo2 also uses.
     */
    public static boolean isCollinear(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        double ux = p2.x - p1.x;
        double uy = p2.y - p1.y;
        double uz = p2.z - p1.z;
        double vx = p3.x - p1.x;
        double vy = p3.y - p1.y;
        double vz = p3.z - p1.z;
        double cx = uy * vz - uz * vy;
        double cy = uz * vx - ux * vz;
        double cz = ux * vy - uy * vx;
        double c2 = cx * cx + cy * cy + cz * cz;
        double scale = (ux * ux + uy * uy + uz * uz) * (vx * vx + vy * vy + vz * vz);
        return c2 <= 5.77e-05 * scale;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x + 0.0);
        h = 31 * h + Double.doubleToLongBits(y + 0.0);
        h = 31 * h + Double.doubleToLongBits(z + 0.0);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public DPoint3 clone() {
        return new DPoint3(this);
    }
}
