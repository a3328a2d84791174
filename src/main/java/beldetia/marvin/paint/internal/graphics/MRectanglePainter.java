/*
 * Paints rectangles through the polyline painter, first replacing the view transform when the
 * rectangle's option bit 1 is set. The replacement keeps only the transform's scale and the spot
 * where it sends the rectangle's center, so rotation and shear are dropped.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;
import java.awt.Graphics2D;

public class MRectanglePainter extends MPolylinePainter {

    @Override
    public void paint(final MObject mobj, final Graphics2D g, final CTransform3D ctrans,
            final MolPainterCommon molPainter, final boolean toScale, final Color defaultLineColor,
            final Color defaultFillColor, final Color base) {
        final MRectangle r = (MRectangle) mobj;
        super.paint(r, g, convertTransform(r, ctrans, true), molPainter, toScale, defaultLineColor,
                defaultFillColor, base);
    }

    protected CTransform3D convertTransform(final MRectangle r, final CTransform3D t,
            final boolean OPT_SUPPORTMIRROR) {
        CTransform3D ret = new CTransform3D(t);
        // Example: with s = 2 and center (1,1,0) mapped to (5,3,0), the translation is (3,1,0), so
        // the center still lands on (5,3,0).
        if ((r.getTOption() & 1) != 0) {
            final DPoint3 Corg = new DPoint3();
            r.calcCenter(Corg, null);
            final double s = ret.getScale();
            final DPoint3 C = new DPoint3(Corg);
            ret.transform(C);
            ret = new CTransform3D();
            ret.setZero();

            // With a negative scale and mirroring on, only y is flipped and x and z use |s|;
            // otherwise a negative s reflects all three axes through the center.
            if (OPT_SUPPORTMIRROR && s < 0) {
                ret.m00 = -s;
                ret.m11 = s;
                ret.m22 = -s;
                ret.m03 = C.x + s * Corg.x;
                ret.m13 = C.y - s * Corg.y;
                ret.m23 = C.z + s * Corg.z;
            } else {
                ret.m00 = s;
                ret.m11 = s;
                ret.m22 = s;
                ret.m03 = C.x - s * Corg.x;
                ret.m13 = C.y - s * Corg.y;
                ret.m23 = C.z - s * Corg.z;
            }
            ret.m33 = 1;
        }
        return ret;
    }

}
