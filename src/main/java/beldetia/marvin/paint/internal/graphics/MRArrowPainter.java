/*
 * Draws one segment of an arrow polyline in device space. Both end points are mapped through the
 * transform and head geometry is computed for each end. The ends may then be pulled back by skip
 * distances before the heads and the connecting line or arc are painted. The Graphics2D stroke is
 * swapped for the shaft and restored afterwards.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class MRArrowPainter extends MPolylinePainter {

    @Override
    protected void connect(final MPolyline polyline, final Graphics2D g, final CTransform3D ctrans,
            final int i0, final int i1, final DPoint3 v0, final DPoint3 v1, final double lineWidth) {
        final DPoint3 v3D0 = new DPoint3(v0);
        final DPoint3 v3D1 = new DPoint3(v1);

        final MRArrow arrow = (MRArrow) polyline;
        arrow.getPoint(i0).getLocation(v3D0, ctrans);
        arrow.getPoint(i1).getLocation(v3D1, ctrans);

        final double[] arrLengths = new double[2];

        // The absolute scale turns model sizes into device units, so a mirroring transform with a
        // negative scale still gives positive lengths.
        double s = Math.abs(ctrans.getScale());

        double[] skips = null;
        // skips stays null when both ends have zero skip, and the loop then leaves the end points
        // alone; for example, a skip of 0.5 at scale 40 becomes 20 device units.
        if (arrow.getSkip(0) != 0 || arrow.getSkip(1) != 0) {
            skips = new double[2];
            for (int i = 0; i < 2; i++) {
                skips[i] = arrow.getSkip(i) * s;
            }
        }

        final DPoint3 tmp0 = v3D0;
        final DPoint3 tmp1 = v3D1;
        // A negative 2D determinant means the transform mirrors, so the arc angle's sign is
        // flipped to keep the arc bending to the same visual side.
        final double w = (ctrans.determinant2D() > 0 ? 1d : -1d);
        final double arc = w * arrow.getArcAngle();

        final DPoint3[] arrows = new DPoint3[2];
        final DPoint3[] arrowBases = new DPoint3[2];
        final double[] lineLength = new double[1];
        final double[] arrSize = new double[2];

        final DPoint3[] sides = calcArrowHeads(arrow, tmp0, tmp1, s, arc, arrows, arrowBases,
                arrLengths, lineLength, arrSize);

        double len;
        final DPoint3 a0;
        final DPoint3 a1;
        {
            final DPoint3[] a = sides;
            len = lineLength[0];
            a0 = a[0];
            a1 = a[1];
        }

        final double[][] side1 = new double[2][];
        final double[][] side2 = new double[2][];
        final Stroke origStroke = g.getStroke();

        for (int i = 0; i < 2; i++) {
            side1[i] = new double[4];
            side2[i] = new double[4];

            DPoint3 arr = arrows[i];
            DPoint3 base = arrowBases[i];
            // The value returned for each shifted end is subtracted from len, shortening the shaft
            // drawn at the end.
            if (skips != null) {
                final double skip = skips[i];
                final double tmp = shiftEndPoint(arrow, skip, tmp0, tmp1, a0, a1, i, base, arr, w);
                len -= tmp;
            }

            // A zero head length means no head at this end, and side1 and side2 for it stay all
            // zero.
            if (arrLengths[i] != 0) {
                int arrowFlags;
                // Flag bit 1 reverses the head: tip and base are swapped and the mirrored flags
                // are used.
                if ((arrow.getArrowFlags(i) & 1) != 0) {
                    final DPoint3 swap = base;
                    base = arr;
                    arr = swap;
                    arrowFlags = getMirroredArrowFlags(arrow, i);
                } else {
                    arrowFlags = arrow.getArrowFlags(i);
                }

                // For types 2 and 3 the head is only computed, not drawn, so its side points are
                // still passed to the shaft drawing below.
                if (arrow.getType() != 3
                        && arrow.getType() != 2) {
                    LinePainter.drawArrowHead(g, arr, base, arrSize[i], side1[i], side2[i], arrowFlags);
                } else {
                    LinePainter.calculateArrowHead(arr, base, arrSize[i], side1[i], side2[i], arrowFlags);
                }
            }
        }

        /* Arrow and arc are painted with the given line width */
        g.setStroke(new BasicStroke((float) lineWidth, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER));
        
        LinePainter.draw_ArrowTail_Line_Arc(g, a0, a1, len, side1, side2, arrow.getType(), s, lineWidth);
        /* changing back */
        g.setStroke(origStroke);
    }

}
