/*
 * Paints an atom set point that covers exactly two atoms as a rounded capsule outline around the
 * line joining them. Any other atom set point falls back to the parent's point painting. The
 * capsule is built in a local frame along the x axis, then rotated and moved onto the first atom.
 * It is drawn twice, a wider white stroke under a thinner blue one.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

public class MAtomSetPointPainter extends MPointPainter {

    @Override
    public void paint(MObject obj, Graphics2D g, CTransform3D tr,
            MolPainterCommon common, boolean highlight,
            Color defaultColor, Color selectColor, Color hilightcolor) {
        if (((MAtomSetPoint)obj).getAtoms().length == 2) {
            final DPoint3 p1 = ((MAtomSetPoint)obj).getAtoms()[0].getLocation();
            final DPoint3 p2 = ((MAtomSetPoint)obj).getAtoms()[1].getLocation();
            // Both atom locations are mapped into screen space before length and angle are
            // measured.
            tr.transform(p1);
            tr.transform(p2);
            final double length = p1.distance2D(p2);
            final double theta = p1.angle2D(p2.x, p2.y);
            // This is the capsule's half-width: 0.2 model units times the scale. abs keeps it
            // positive under a negative scale, so a scale of -25 gives 5 pixels.
            final double offset = Math.abs(0.2 * tr.getScale());
            
            // Straight edges run at y = -offset and y = +offset from x = 0 to length, and they are
            // joined by cubic curves whose control points lie offset beyond each end.
            final Path2D.Double tmpPath = new Path2D.Double();
            tmpPath.moveTo(0, -offset);
            tmpPath.lineTo(length, -offset);
            tmpPath.curveTo(length + offset, -offset, length + offset, offset, length, offset);
            tmpPath.lineTo(0, offset);
            tmpPath.curveTo(-offset, offset, -offset, -offset, 0, -offset);
            
            // Rotation comes first, about the local origin where the first atom sits, and
            // translation second; in the other order the path would turn around the screen origin.
            tmpPath.transform(AffineTransform.getRotateInstance(theta));
            tmpPath.transform(AffineTransform.getTranslateInstance(p1.x, p1.y));
            // The 2-pixel white stroke shows as a 0.5-pixel rim on each side of the 1-pixel blue
            // line drawn over it.
            g.setColor(Color.white);
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.draw(tmpPath);
            g.setColor(Color.BLUE);
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.draw(tmpPath);
        } else {
            super.paint(obj, g, tr, common, highlight, defaultColor, selectColor, hilightcolor);
        }
    }
    
}
