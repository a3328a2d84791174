package beldetia.common.util;

/**
 * Operations on vectors given as {@code double} arrays of any dimension.
 */
public class VectorOperations {

    /**
     * @return the dot product of u with itself, the square of its length
     */
    public static double dot(double[] u) {
        return dot(u, u);
    }

    /**
     * @return the dot product of u and v
     */
    public static double dot(double[] u, double[] v) {
        double sum = 0;
        for (int i = 0; i < u.length; i++) {
            sum += u[i] * v[i];
        }
        return sum;
    }

    /**
     * Writes s times u into out, which may be u itself.
     */
    public static void scale(double[] u, double s, double[] out) {
        for (int i = 0; i < u.length; i++) {
            out[i] = u[i] * s;
        }
    }

    /**
     * @return a new vector u - v
     */
    public static double[] minus(double[] u, double[] v) {
        double[] result = new double[u.length];
        for (int i = 0; i < u.length; i++) {
            result[i] = u[i] - v[i];
        }
        return result;
    }

    /**
     * Adds b to a, so a becomes a + b.
     */
    public static void plusWriteBackToa(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] += b[i];
        }
    }

    /**
     * @return the length of u
     */
    public static double vectLen(double[] u) {
        return Math.sqrt(dot(u));
    }
}
