package beldetia.marvin.io.formats.gaussian.calculations;

import beldetia.struc.Molecule;

/**
 * Class that contains methods to deal with coordinate related mathematical operations
 */
public class CoordinateCalculation {
    /**
     * Returns 2 dimensional coords passed as a parameter filled with the coordinate data calculated from molecule
     * @param molecule Molecule which coords are calculated
     * @param coords Empty array that is filled with coordinates
     * @return The array that contains the coords in a N*3 matrix where N is the atoms count of the molecule
     */
    public static double[][] getCoordniates(Molecule molecule, double[][] coords){
        // coords is filled in place and returned; it must have at least getAtomCount() rows of
        // length three or more. Rows past the atom count are left untouched.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            coords[i][0] = molecule.getAtom(i).getX();
            coords[i][1] = molecule.getAtom(i).getY();
            coords[i][2] = molecule.getAtom(i).getZ();
        }
        return coords;
    }
    
    /**
     * Returns the square distance between two points
     * @param p1 double array containing coordinates x, y and z of point1
     * @param p2 double array containing coordinates x, y and z of point2
     * @return The square distance as double.
     */
    public static double getDistSq(double[] p1, double[] p2) {
        double x = p1[0] - p2[0];
        double y = p1[1] - p2[1];
        double z = p1[2] - p2[2];
        return x * x + y * y + z * z;
    }

    /**
     * Calculates the cross product of two vectors and stores result in newvec.
     * @param vec1 double array containing coordinates x, y and z of vector.
     * @param vec2 double array containing coordinates x, y and z of vector.
     * @param newvec double array where the result (3D) is stored
     */
    public static void getVector3D(double[] vec1, double[] vec2, double[] newvec) {
        // Cross product vec1 x vec2, e.g. (1,0,0) x (0,1,0) = (0,0,1). newvec must not be the same
        // array as vec1 or vec2, because newvec[0] is written before line 46 reads vec1[0] and
        // vec2[0].
        newvec[0] = (vec1[1] * vec2[2] - vec1[2] * vec2[1]);
        newvec[1] = (vec1[2] * vec2[0] - vec1[0] * vec2[2]);
        newvec[2] = (vec1[0] * vec2[1] - vec1[1] * vec2[0]);
    }

    /**
     * calculates a-b into the result
     * @param a double[]
     * @param b double[]
     * @param result result (double[]) of a-b
     * @return result of a-b
     */
    public static double[] minusVec(double[] a, double[] b, double[] result) {
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        result[2] = a[2] - b[2];
        return result;
    }

    /**
     * Copies all of i into the start of j, so j must be at least as long as i.
     */
    public static void cpVec(double[] i, double[] j) {
        System.arraycopy(i, 0, j, 0, i.length);
    }

    public static void mul(double[] i, double c) {
        for (int j = 0; j < i.length; j++) {
            i[j] *= c;
        }
    }

    public static double getLength(double[] v) {
        return Math.sqrt(dot(v));
    }

    public static double getLength(double[] p1, double[] p2) {
        return Math.sqrt(getDistSq(p1, p2));
    }

    /**
     * Subtracts j from i in place and returns i itself, not a copy.
     */
    public static double[] substr(double[] i, double[] j) {
        for (int n = 0; n < i.length; n++) {
            i[n] -= j[n];
        }
        return i;
    }

    /**
     * True only strictly inside (-1e-10, 1e-10).
     */
    public static boolean ifzero(double x) {
        double cno = 1.0E-10;
        if (-cno < x && cno > x) {
            return true;
        }
        return false;
    }

    /**
     * True when |x| is within 1e-10 of 1. For unit vectors this means their cosine is about +1 or
     * -1, so they are collinear.
     */
    public static boolean ifLinear(double x) {
        if (ifzero(1 - Math.abs(x))) {
            return true;
        }
        return false;
    }

    /**
     * Bond vectors run nr1->nr2, nr2->nr3 and nr3->nr4. They are normalized only when check_linear
     * is set, because the linearity test compares their dot products with 1. The result is in
     * radians, in (-pi, pi].
     */
    public static double getDihedral(int nr1, int nr2, int nr3, int nr4, double[][] coord, boolean check_linear) throws IllegalArgumentException {
        double[] vec1 = new double[3], //vector of atom pair
                vec2 = new double[3], //vector of atom pair
                vec3 = new double[3], //vector of atom pair
                v1v2 = new double[3], //unnormalized normal vector for atoms pairings 12
                v2v3 = new double[3]; //unnormalized normal vector for atoms pairings 23
        cpVec(coord[nr2], vec1);
        cpVec(coord[nr3], vec2);
        cpVec(coord[nr4], vec3);
        substr(vec1, coord[nr1]);
        substr(vec2, coord[nr2]);
        substr(vec3, coord[nr3]);
        if (check_linear) {
            mul(vec1, 1/getLength(vec1));
            mul(vec2, 1/getLength(vec2));
            mul(vec3, 1/getLength(vec3));
        }
        return getDihedByVec(vec1, vec2, vec3, v1v2, v2v3, check_linear);
    }

    public static double getDihedByVec(double[] vec1, double[] vec2, double[] vec3, double[] v1v2, double[] v2v3, boolean check_linear) throws IllegalArgumentException {
        if (check_linear) {
            double a = dot(vec1, vec2);
            double b = dot(vec2, vec3);
            if (ifLinear(a)) {
                throw new IllegalArgumentException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.");
            } else if (ifLinear(b)) {
                throw new IllegalArgumentException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.");
            }
        }
        getVector3D(vec2, vec3, v2v3);
        getVector3D(vec1, vec2, v1v2);
        // atan2(|b2| * b1.(b2 x b3), (b1 x b2).(b2 x b3)). Swapping the cross product operands
        // flips the sign of the angle.
        return Math.atan2(getLength(vec2) * dot(vec1, v2v3), dot(v1v2, v2v3));
    }

    public static double getAngle(int nr1, int nr2, int nr3, double[][] coord) {
        return getAngle(nr1, nr2, nr3, coord, new double[3], new double[3]);
    }

    /**
     * Both vectors point away from the central atom nr2. vec1 and vec2 are scratch buffers and are
     * overwritten. The result is in radians, e.g. 90 degrees for (1,0,0),(0,0,0),(0,1,0).
     */
    public static double getAngle(int nr1, int nr2, int nr3, double[][] coord, double[] vec1, double[] vec2) {
        minusVec(coord[nr1], coord[nr2], vec1); //get the 3d vectors
        minusVec(coord[nr3], coord[nr2], vec2);
        mul(vec1, 1/getLength(vec1));
        mul(vec2, 1/getLength(vec2));
        return Math.acos(dot(vec1, vec2));
    }

    private static double dot(double[] v) {
        double s = 0;
        for (int i = 0; i < v.length; i++) {
            s = s + v[i] * v[i];
        }
        return s;
    }

    /**
     * Sums only over the shorter of the two arrays.
     */
    private static double dot(double[] v, double[] w) {
        int n, m;
        n = v.length;
        m = w.length;
        double s = 0;
        n = (n < m) ? n : m;
        for (int i = 0; i < n; i++) {
            s = s + v[i] * w[i];
        }
        return s;
    }
}
