/*
 * Draws an ellipse fitted to the four control points of an MEllipse, after taking them through the
 * local transform from convertTransform. It centres the ellipse on the midpoint of diagonal 0–2
 * and picks one of three branches. One is for an axis-aligned quadrilateral, one for a corner
 * close to a right angle and one for a skewed shape. Each branch fills, then strokes, possibly
 * under a temporary rotation about the centre that is undone afterwards. Highlighting and the
 * caller's colour are handled last.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEllipse;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

public class MEllipsePainter extends MRectanglePainter {


    @Override
    public void paint(MObject d, Graphics2D g, CTransform3D trf, MolPainterCommon common, boolean print, Color border_color, Color selected_color, Color hilite_color) {
        MEllipse gr = (MEllipse)d;
        // All point locations below go through trf_local, and so do the stroke scale and the
        // highlight call.
        CTransform3D trf_local = convertTransform(gr, trf, true);
        Color fillcolor = gr.getBackground();

        Color orig = g.getColor();

        
        // Projects the four control points to screen space. The loop reuses dp, so afterwards dp
        // holds point 3's location, which the rotated branches measure angles from.
        final double x[] = new double[4];
        final double y[] = new double[4];
        final DPoint3 dp = new DPoint3(0,0,0);
        for(int k=0; k<4; k++){
            gr.getPoint(k).getLocation(dp, trf_local);
            x[k] = dp.x; y[k] = dp.y;
        }
        // The centre is the midpoint of diagonal 0–2 in every branch, e.g. points 0 (10,20) and 2
        // (50,60) give (30,40).
        final double cx=(x[0]+x[2])/2.0;
        final double cy=(y[0]+y[2])/2.0;

        // Only exact equality of the y values of points 0 and 1 selects the unrotated branch. The
        // radii are then half the extents of diagonal 0–2, e.g. 20 and 20 for the points above.
        if(y[0] == y[1]){ // ha a szegecsei vizszintesen/fuggolegesen helyezkednek el.
          // rotacio nelkul
            final double rx=Math.abs(x[2]-x[0])/2.0;
            final double ry=Math.abs(y[2]-y[0])/2.0;

            if(fillcolor != null && gr.hasFace() ){ // hatterszin
                g.setColor(fillcolor);
                g.fill(new Ellipse2D.Double(cx-rx, cy-ry, 2*rx, 2*ry));
            }
            if(gr.hasOutline()){ // keretszin
                // A selected ellipse uses selected_color, and if that is null, border_color is
                // used.
                Color paint = (gr.isSelected()) ? selected_color : gr.getLineColor();
                g.setColor((paint == null) ? border_color : paint);

                // Absolute scale keeps the width non-negative under a mirroring transform, since
                // BasicStroke rejects negative widths.
                final double thick = gr.getThickness() * Math.abs(trf_local.getScale());
                BasicStroke str = new BasicStroke((float)thick, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                // The previous stroke is restored so that later painting on the shared Graphics2D
                // is unaffected.
                final Stroke old_stroke = g.getStroke();
                g.setStroke(str);
                g.draw(new Ellipse2D.Double(cx-rx, cy-ry, 2*rx, 2*ry));
                g.setStroke(old_stroke);
            }
        } else {
            // Both angles come from dp.angle2D with dp still at point 3, so alfa compares the
            // directions from point 3 to points 0 and 2.
            final double alfa = dp.angle2D(x[0], y[0]) - dp.angle2D(x[2], y[2]);
            // The tolerance grows with line thickness, e.g. thickness 2 gives 0.2 radians around
            // ±π/2.
            final double beta = 0.1 * gr.getThickness(); 
            if((Math.PI/2 - beta <= alfa) && (alfa <= Math.PI/2 + beta) ||
               (-Math.PI/2 - beta <= alfa) && (alfa <= -Math.PI/2 + beta) ){ // ~ 90 degree
              // ekkor az l0-l1 es az l0-l3 szakaszok az ellipszis tengelyei lesznek.

                final double rx = Math.hypot(x[1]-x[0],y[1]-y[0])/2;
                final double ry = Math.hypot(x[0]-x[3],y[0]-y[3])/2;
                final double mx = x[3]+(x[0]-x[3])/2;
                final double my = y[3]+(y[0]-y[3])/2;
                final DPoint3 dpt = new DPoint3(mx, my,0);
                // The rotation angle is π plus the angle2D from that side midpoint to the centre.
                // It is applied about the centre, so the ellipse can be built unrotated.
                final double phi = Math.PI + dpt.angle2D(cx, cy);

                g.rotate(phi, cx, cy);

                if(fillcolor != null && gr.hasFace() ){ // hatterszin
                    g.setColor(fillcolor);
                    g.fill(new Ellipse2D.Double(cx-rx, cy-ry, 2*rx, 2*ry));
                }
                if(gr.hasOutline()){ // keretszin
                    Color paint = (gr.isSelected()) ? selected_color : gr.getLineColor();
                    g.setColor((paint == null) ? border_color : paint);

                    final double thick = gr.getThickness() * Math.abs(trf_local.getScale());
                    BasicStroke str = new BasicStroke((float)thick, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                    final Stroke old_stroke = g.getStroke();
                    g.setStroke(str);
                    g.draw(new Ellipse2D.Double(cx-rx, cy-ry, 2*rx, 2*ry));
                    g.setStroke(old_stroke);
                }
                // Rotating back by -phi about the same point returns the Graphics2D transform for
                // the later highlight.
                g.rotate(-phi, cx, cy);

            } else { // a tengelye(i) nem illeszkednek teljesen a negyszogre
                      // ~ +/-(90 +/- beta)

                double[] x_t = new double [4];
                double[] y_t = new double [4];
                // Finds the point with the smallest y. On a tie the lower index is kept.
                int k_t0 = 0;
                double min_y = y[0];
                for(int k = 1; k < 4; k++){
                    if(y[k] < min_y) {
                        min_y = y[k];
                        k_t0 = k;
                    }
                }
              // vegepontjai:
                x_t[0] = x[k_t0];
                y_t[0] = y[k_t0];
                // (k+2)&3 is k+2 modulo 4 for indices 0..3, giving the opposite corner, e.g.
                // k_t0=3 gives 1.
                x_t[2] = x[(k_t0 + 2)&3]; // paros!!!
                y_t[2] = y[(k_t0 + 2)&3]; // paros!!!

                double s1 = Math.hypot(x[k_t0] - x[(k_t0+1)&3], y[k_t0] - y[(k_t0+1)&3]);
                double s3 = Math.hypot(x[k_t0] - x[(k_t0+3)&3], y[k_t0] - y[(k_t0+3)&3]);

                // x_t[1] becomes the neighbour across the longer side from x_t[0]. When s1 equals
                // s3 the else branch is taken.
                if(s1 > s3) {
                    x_t[1] = x[(k_t0+1)&3];
                    y_t[1] = y[(k_t0+1)&3];
                    x_t[3] = x[(k_t0+3)&3];
                    y_t[3] = y[(k_t0+3)&3];
                } else {
                    x_t[1] = x[(k_t0+3)&3];
                    y_t[1] = y[(k_t0+3)&3];
                    x_t[3] = x[(k_t0+1)&3];
                    y_t[3] = y[(k_t0+1)&3];
                }

                dp.x = x_t[0]; dp.y = y_t[0];
                // theta is π minus the absolute angle difference between the two neighbours as
                // seen from the top corner held in dp.
                final double theta = Math.PI - Math.abs(dp.angle2D(x_t[3], y_t[3]) - dp.angle2D(x_t[1], y_t[1]));
                // b: half length along the longer side, a: half height over it
                
                final double b = Math.hypot(x_t[2] - x_t[3], y_t[2] - y_t[3]) / 2;
                final double l = Math.hypot(x_t[3] - x_t[0], y_t[3] - y_t[0]) / 2;
                // a is half the side 0–3 times sin(theta), e.g. l=10 and theta=π/3 give a≈8.66.
                // When sin is exactly zero, l*beta is used instead so the ellipse does not
                // collapse.
                final double a = Math.abs((Math.sin(theta) == 0) ? l * beta : l * Math.sin(theta));
                // Rotating by the direction toward x_t[1] lines axis b up with the longer side.
                final double angle = dp.angle2D(x_t[1], y_t[1]);


                g.rotate(angle, cx, cy);

                if(fillcolor != null && gr.hasFace() ){
                    g.setColor(fillcolor);
                    g.fill(new Ellipse2D.Double(cx-b, cy-a, 2 * b, 2 * a));
                }
                if(gr.hasOutline()){
                    Color paint = (gr.isSelected()) ? selected_color : gr.getLineColor();
                    g.setColor((paint == null) ? border_color : paint);

                    final double thick = gr.getThickness() * Math.abs(trf_local.getScale());
                    BasicStroke ps = new BasicStroke((float)thick, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
                    final Stroke old_stroke = g.getStroke();
                    g.setStroke(ps);
                    g.draw(new Ellipse2D.Double(cx-b, cy-a, 2 * b, 2 * a));
                    g.setStroke(old_stroke);
                }
                g.rotate(-angle, cx, cy);
            }
        }
        // The highlight is painted after every rotation has been undone, so it is drawn in the
        // unrotated frame.
        paintHilight(gr, g, trf_local, common, print, selected_color, hilite_color);
        g.setColor(orig);
    }


}
