package beldetia.common.util;

/**
 * Geometric calculations on coordinates given as {@code float} arrays.
 */
public class GeomCalc {

    /**
     * Rotates the point (p[0], p[1]) in place around the origin, counterclockwise by the angle
     * whose sine and cosine are given.
     */
    public static void rotateZ(float[] p, float sin, float cos) {
        float x = p[0];
        float y = p[1];
        p[0] = x * cos - y * sin;
        p[1] = x * sin + y * cos;
    }
}
