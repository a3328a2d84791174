package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;

/**
 * The transformation from molecule coordinates to the screen. It is built in steps: after
 * {@link #resetTransform()}, scalings and translations are applied one after the other in screen
 * space, and {@link #finishTransform()} publishes the result. The screen y axis points down, so
 * the published matrix mirrors y, and its determinant is negative.
 * <p>
 * The view transform is the rotation of the view alone, without scaling, mirroring and
 * translation; angles measured after it are counted counterclockwise as they appear.
 */
public class MolPainterTransformations {

    private final CTransform3D viewTransform = new CTransform3D();
    private final CTransform3D pending = new CTransform3D();
    private CTransform3D transform;
    private double pendingScale = 1.0;
    private double transformScale = 1.0;

    public MolPainterTransformations() {
        resetTransform();
        finishTransform();
    }

    /**
     * Starts building a new transformation from the identity.
     */
    public synchronized void resetTransform() {
        pending.setIdentity();
        pendingScale = 1.0;
    }

    /**
     * Scales everything applied so far so that a C-C bond (1.54 angstroms) gets the given screen
     * length.
     */
    public synchronized void scaleTransform(double d) {
        CTransform3D s = new CTransform3D();
        s.m00 = s.m11 = s.m22 = d / MolBond.CCLENGTH;
        s.mul(pending);
        pending.set(s);
        pendingScale *= d;
    }

    /**
     * Moves everything applied so far by the given screen distances.
     */
    public synchronized void translateTransform(double dx, double dy, double dz) {
        pending.m03 += dx;
        pending.m13 += dy;
        pending.m23 += dz;
    }

    /**
     * Publishes the transformation built since the last {@link #resetTransform()}.
     */
    public synchronized void finishTransform() {
        CTransform3D t = new CTransform3D(pending);
        CTransform3D mirrorY = new CTransform3D();
        mirrorY.m11 = -1;
        t.mul(mirrorY);
        t.mul(viewTransform);
        transform = t;
        transformScale = Math.abs(pendingScale);
    }

    /**
     * @return a copy of the transformation from molecule coordinates to the screen
     */
    public synchronized CTransform3D getTransformMatrix() {
        return new CTransform3D(transform);
    }

    /**
     * @return the screen length of a C-C bond
     */
    public synchronized double getTransformScale() {
        return transformScale;
    }

    /**
     * Transforms a point from molecule coordinates to the screen, in place.
     */
    public synchronized void transform(DPoint3 p) {
        transform.transform(p);
    }

    /**
     * @return a copy of the rotation of the view
     */
    public synchronized CTransform3D getViewTransform() {
        return new CTransform3D(viewTransform);
    }

    /**
     * Rotates a point as the view does, in place.
     */
    public synchronized void viewTransform(DPoint3 p) {
        viewTransform.transform(p);
    }
}
