package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Point;

public class GraphicalPointCalculator {

    private final MolPainterCommon painter;
    private final MolPainterTransformations transformations;

    public GraphicalPointCalculator(MolPainterCommon painter, MolPainterTransformations transformations) {
        this.painter = painter;
        this.transformations = transformations;
    }


    /**
     * The method converts the center of an atom from logical coordinates to the
     * graphical one, using the actual transformation matrix.
     *
     * @param point - the coordinate to be calculated
     */
    public void calcGP(DPoint3 point) {
        // Locks the same painter object the bound provider synchronizes on when it changes the
        // transform.
        synchronized (painter) {
            transformations.transform(point);
        }
    }

    /**
     * z takes part in the transform but is dropped from the result. x and y are rounded to the
     * nearest pixel.
     */
    public Point calcGP(final double x, final double y, final double z) {
        DPoint3 point = new DPoint3(x, y, z);
        calcGP(point);
        return new Point((int) Math.round(point.x), (int) Math.round(point.y));
    }

    public CTransform3D getTransformMatrix() {
        return transformations.getTransformMatrix();
    }

}
