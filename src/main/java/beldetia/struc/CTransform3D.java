package beldetia.struc;

import java.io.Serializable;

/**
 * A 4x4 transformation matrix for points in three dimensions. Row 3 is kept for matrix algebra;
 * points are transformed as affine points, without a homogeneous division.
 */
public class CTransform3D implements Serializable {

    private static final long serialVersionUID = 1L;

    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    public double m30, m31, m32, m33;

    /** Creates the identity transformation. */
    public CTransform3D() {
        setIdentity();
    }

    /** Copy constructor. */
    public CTransform3D(CTransform3D t) {
        set(t);
    }

    /** Copies the elements of the other matrix. */
    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
        m30 = t.m30; m31 = t.m31; m32 = t.m32; m33 = t.m33;
    }

    /** Sets the identity transformation. */
    public void setIdentity() {
        setZero();
        m00 = m11 = m22 = m33 = 1;
    }

    /** Sets every element to zero. */
    public void setZero() {
        m00 = m01 = m02 = m03 = 0;
        m10 = m11 = m12 = m13 = 0;
        m20 = m21 = m22 = m23 = 0;
        m30 = m31 = m32 = m33 = 0;
    }

    /**
     * Sets the rotational part to a rotation about the given axis through the origin. The
     * translation is not changed.
     *
     * @param x x component of the axis
     * @param y y component of the axis
     * @param z z component of the axis
     * @param angle the angle in radians
     */
    public void setRotation(double x, double y, double z, double angle) {
        double n = Math.sqrt(x * x + y * y + z * z);
        if (n == 0) {
            m00 = m11 = m22 = 1;
            m01 = m02 = m10 = m12 = m20 = m21 = 0;
            return;
        }
        x /= n;
        y /= n;
        z /= n;
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1 - c;
        m00 = t * x * x + c;
        m01 = t * x * y - s * z;
        m02 = t * x * z + s * y;
        m10 = t * x * y + s * z;
        m11 = t * y * y + c;
        m12 = t * y * z - s * x;
        m20 = t * x * z - s * y;
        m21 = t * y * z + s * x;
        m22 = t * z * z + c;
    }

    /**
     * Sets the translation so that the given point stays in place under the linear part.
     *
     * @param c the center
     */
    public void setRotationCenter(DPoint3 c) {
        m03 = c.x - (m00 * c.x + m01 * c.y + m02 * c.z);
        m13 = c.y - (m10 * c.x + m11 * c.y + m12 * c.z);
        m23 = c.z - (m20 * c.x + m21 * c.y + m22 * c.z);
    }

    /** Sets the translation part. */
    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /** Sets the translation part. */
    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    /**
     * Multiplies this matrix by the other from the right: this = this * t. Applied to a point, t
     * acts first.
     */
    public void mul(CTransform3D t) {
        double r00 = m00 * t.m00 + m01 * t.m10 + m02 * t.m20 + m03 * t.m30;
        double r01 = m00 * t.m01 + m01 * t.m11 + m02 * t.m21 + m03 * t.m31;
        double r02 = m00 * t.m02 + m01 * t.m12 + m02 * t.m22 + m03 * t.m32;
        double r03 = m00 * t.m03 + m01 * t.m13 + m02 * t.m23 + m03 * t.m33;
        double r10 = m10 * t.m00 + m11 * t.m10 + m12 * t.m20 + m13 * t.m30;
        double r11 = m10 * t.m01 + m11 * t.m11 + m12 * t.m21 + m13 * t.m31;
        double r12 = m10 * t.m02 + m11 * t.m12 + m12 * t.m22 + m13 * t.m32;
        double r13 = m10 * t.m03 + m11 * t.m13 + m12 * t.m23 + m13 * t.m33;
        double r20 = m20 * t.m00 + m21 * t.m10 + m22 * t.m20 + m23 * t.m30;
        double r21 = m20 * t.m01 + m21 * t.m11 + m22 * t.m21 + m23 * t.m31;
        double r22 = m20 * t.m02 + m21 * t.m12 + m22 * t.m22 + m23 * t.m32;
        double r23 = m20 * t.m03 + m21 * t.m13 + m22 * t.m23 + m23 * t.m33;
        double r30 = m30 * t.m00 + m31 * t.m10 + m32 * t.m20 + m33 * t.m30;
        double r31 = m30 * t.m01 + m31 * t.m11 + m32 * t.m21 + m33 * t.m31;
        double r32 = m30 * t.m02 + m31 * t.m12 + m32 * t.m22 + m33 * t.m32;
        double r33 = m30 * t.m03 + m31 * t.m13 + m32 * t.m23 + m33 * t.m33;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
        m30 = r30; m31 = r31; m32 = r32; m33 = r33;
    }

    /**
     * Inverts this matrix.
     *
     * @throws IllegalStateException if the matrix is singular
     */
    public void invert() {
        double[][] a = {
            {m00, m01, m02, m03, 1, 0, 0, 0},
            {m10, m11, m12, m13, 0, 1, 0, 0},
            {m20, m21, m22, m23, 0, 0, 1, 0},
            {m30, m31, m32, m33, 0, 0, 0, 1}};
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                    p = r;
                }
            }
            if (a[p][c] == 0) {
                throw new IllegalStateException("Singular matrix");
            }
            double[] tmp = a[p];
            a[p] = a[c];
            a[c] = tmp;
            double d = a[c][c];
            for (int k = 0; k < 8; k++) {
                a[c][k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int k = 0; k < 8; k++) {
                        a[r][k] -= f * a[c][k];
                    }
                }
            }
        }
        m00 = a[0][4]; m01 = a[0][5]; m02 = a[0][6]; m03 = a[0][7];
        m10 = a[1][4]; m11 = a[1][5]; m12 = a[1][6]; m13 = a[1][7];
        m20 = a[2][4]; m21 = a[2][5]; m22 = a[2][6]; m23 = a[2][7];
        m30 = a[3][4]; m31 = a[3][5]; m32 = a[3][6]; m33 = a[3][7];
    }

    /** @return the determinant of the linear (upper left 3x3) part */
    public double determinant() {
        return m00 * (m11 * m22 - m12 * m21)
                - m01 * (m10 * m22 - m12 * m20)
                + m02 * (m10 * m21 - m11 * m20);
    }

    /** @return the determinant of the upper left 2x2 part, the transformation of the xy plane */
    public double determinant2D() {
        return m00 * m11 - m01 * m10;
    }

    /**
     * @return true if the transformation mixes z with x or y, so a planar structure leaves its
     * plane
     */
    public boolean is3d() {
        return m02 != 0 || m12 != 0 || m20 != 0 || m21 != 0;
    }

    /**
     * @return the scale factor: the cube root of the determinant of the linear part, negative for
     * a mirroring transformation
     */
    public double getScale() {
        double d = determinant();
        if (d != 0) {
            return Math.cbrt(d);
        }
        d = determinant2D();
        return Math.signum(d) * Math.sqrt(Math.abs(d));
    }

    /**
     * Transforms the point in place.
     *
     * @param p the point
     */
    public void transform(DPoint3 p) {
        double x = m00 * p.x + m01 * p.y + m02 * p.z + m03;
        double y = m10 * p.x + m11 * p.y + m12 * p.z + m13;
        double z = m20 * p.x + m21 * p.y + m22 * p.z + m23;
        p.x = x;
        p.y = y;
        p.z = z;
    }
}
