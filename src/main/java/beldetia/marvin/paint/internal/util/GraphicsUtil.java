/*
 * Static Graphics2D helpers for rendering hints, arcs, filled polygons, lines and fog-tinted
 * colors. fillPolygon and drawLine draw between beginPureStrokeControl and endPureStrokeControl,
 * which switch stroke control to pure and then set the hint to the value begin returned. setColor
 * blends the foreground toward the background by a factor from calcFogFactor, applied by applyFog.
 */
package beldetia.marvin.paint.internal.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

public class GraphicsUtil {

    public static void setAntialias(Graphics2D g2, boolean antialiasing) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing ? RenderingHints.VALUE_ANTIALIAS_ON
                : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Returns the hint value to hand to endPureStrokeControl: the earlier value if the key was
     * present, otherwise the value read back after adding the pure hint.
     */
    public static Object beginPureStrokeControl(Graphics2D g2) {
        Object strokeControl;
        if (g2.getRenderingHints().containsKey(RenderingHints.KEY_STROKE_CONTROL)) {
            strokeControl = g2.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        } else {
            g2.addRenderingHints(new RenderingHints(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE));
            strokeControl = g2.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
        }
        return strokeControl;
    }

    public static void endPureStrokeControl(Graphics2D g2, Object strokeControl) {
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, strokeControl);
    }

    public static void drawArc(Graphics2D g2, DPoint3 p1, DPoint3 p2, double rad) {
        DPoint3 cp = MPolyline.getArcCenter(p1, p2, rad);
        double r = cp.distance2D(p1);
        // The start angle points from the center to p2 with the y difference negated, turning
        // screen coordinates into the counterclockwise angle Arc2D expects; rad is passed
        // unchanged as the extent in degrees.
        double b = Math.atan2(cp.y - p2.y, p2.x - cp.x);
        g2.draw(new Arc2D.Double(cp.x - r, cp.y - r, 2 * r, 2 * r, b * 180 / Math.PI, rad, Arc2D.OPEN));
    }

    public static void fillPolygon(Graphics2D g2, double[] x, double[] y) {
        // Mismatched lengths give n = 0, so only moveTo runs and the path gets no segments; x[0]
        // and y[0] must still exist or the arrays throw.
        int n = x.length == y.length ? x.length : 0;
        Object strokeControl = beginPureStrokeControl(g2);

        GeneralPath path = new GeneralPath();
        path.moveTo((float)x[0], (float)y[0]);
        for (int i = 1; i < n; i++) {
            path.lineTo((float)x[i], (float)y[i]);
        }
        g2.fill(path);

        endPureStrokeControl(g2, strokeControl);
    }

    public static void drawLine(Graphics2D g2, double x1, double y1, double x2, double y2) {
        Object nativeAaHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        Object strokeControl = beginPureStrokeControl(g2);

        // Either test suffices: (0.4, 0) to (0.6, 0) match by truncation, and (0.9, 0) to (1.1, 0)
        // match by rounding.
        boolean identicalPoints = ((int) x1 == (int) x2 && (int) y1 == (int) y2)
                || (Math.round(x1) == Math.round(x2) && Math.round(y1) == Math.round(y2));

        Stroke oldStroke = g2.getStroke();
        Stroke stroke = oldStroke;

        /* without antialiasing, a thin stroke for coinciding end points is
           replaced by one that is slightly wider than 1 */

        if (nativeAaHint == RenderingHints.VALUE_ANTIALIAS_OFF
                && identicalPoints
                && stroke != null
                && stroke instanceof BasicStroke) {

            BasicStroke s = (BasicStroke) stroke;
            if (s.getLineWidth() <= 1f) {
                stroke = new BasicStroke(
                        1f + 0.000001f, s.getEndCap(), s.getLineJoin(),
                        s.getMiterLimit(), s.getDashArray(), s.getDashPhase()
                );
                g2.setStroke(stroke);
            }
        }

        // The stroked outline is filled instead of drawn; a null stroke makes createStrokedShape
        // throw, which is caught and printed so the hints are still reset below.
        if (identicalPoints && BasicEnvironment.MACOS) {
            /* on macOS the stroked outline of the line is filled instead of drawing the line */
            try {
                g2.fill(stroke.createStrokedShape(new Line2D.Double(x1, y1, x2, y2)));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            g2.draw(new Line2D.Double(x1, y1, x2, y2));
        }

        // Only a replaced stroke is put back, so the caller's stroke object stays set otherwise.
        if (stroke != oldStroke) {
            g2.setStroke(oldStroke);
        }
        endPureStrokeControl(g2, strokeControl);
    }

    public static void setColor(Graphics2D g2, Color fg, Color bg, double depth, double minDepth, double maxDepth, double fog) {
        Color set = fg;
        // With fog 0 the foreground is used unchanged and no factor is computed.
        if (fog != 0) {
            double factor = calcFogFactor(depth, minDepth, maxDepth, fog);
            set = applyFog(fg, bg, factor);
        }
        g2.setColor(set);
    }

    /**
     * frac is 1 at minDepth and 0 at maxDepth; depth 2, min 0, max 10, fog 1 gives frac 0.8 and
     * factor 0.72. Equal min and max give 0, meaning no fog.
     */
    public static double calcFogFactor(double depth, double minDepth, double maxDepth, double fog) {
        double frac = maxDepth - minDepth != 0.0
                ? (maxDepth - depth) / (maxDepth - minDepth)
                : 0;
        return frac * fog * 0.9;
    }

    /**
     * Each channel is a linear blend, truncated to int: factor 0.5 between red 200 and 100 gives
     * 150. The result is opaque, since no alpha is passed.
     */
    public static Color applyFog(Color fg, Color bg, double factor) {
        return new Color(
                (int) ((1.0 - factor) * fg.getRed() + factor * bg.getRed()),
                (int) ((1.0 - factor) * fg.getGreen() + factor * bg.getGreen()),
                (int) ((1.0 - factor) * fg.getBlue() + factor * bg.getBlue()));
    }
}
