/*
 * Draws a point as a small white-filled circle with a coloured outline. The circle is centred on
 * the transformed location, and its half-size is 0.2 times the transform scale.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Graphics2D;

public class MPointPainter implements GraphicsPainter {
    @Override
    public void paint(MObject d, Graphics2D g, CTransform3D trf, MolPainterCommon common, boolean print, Color border_color, Color selected_color, Color hilite_color) {
        MPoint gr = (MPoint)d;
        final DPoint3 p = gr.getLocation(trf);
        final double S = 0.2*trf.getScale();
        int xp1 = (int)Math.round(p.x - S);
        int yp1 = (int)Math.round(p.y - S);
        int xp2 = (int)Math.round(p.x + S);
        int yp2 = (int)Math.round(p.y + S);

        // A negative scale swaps the corner order, so taking the minimum corner and the absolute
        // size keeps the oval valid. For example, p.x=10 and scale 10 give S=2 and a span from 8
        // to 12, width 4.
        int x = (xp1 < xp2) ? xp1 : xp2;
        int y = (yp1 < yp2) ? yp1 : yp2;
        int width = Math.abs(xp1-xp2);
        int height = Math.abs(yp1-yp2);

        final Color orig = g.getColor();

        // draw filled circle
        g.setColor(Color.white);
        g.fillOval(x, y, width, height);

        // Selection wins; otherwise border_color is used, and when that is null the colour already
        // set on g is used.
        Color paint = (gr.isSelected()) ? selected_color : ((border_color != null) ? border_color : orig);
        g.setColor(paint);
        g.drawOval(x, y, width, height);

        g.setColor(orig);
    }
}
