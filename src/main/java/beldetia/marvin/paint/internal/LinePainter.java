package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.DPoint3;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * Draws the lines, arcs and arrow heads of polylines and reaction arrows in screen coordinates.
 * <p>
 * An arrow head is described by two arrays of four numbers, filled by
 * {@link #calculateArrowHead}: the first holds the tip and the wing on the left side (as seen on
 * the screen, looking from the base to the tip), the second holds the base and the wing on the
 * right side. A half head has one wing only; the missing wing is the base. Arrays of an end
 * without a head stay all zeros.
 */
public class LinePainter {

    /** Arrow flag bit: half head keeping the left wing only. */
    private static final int HALF_LEFT = 2;
    /** Arrow flag bit: half head keeping the right wing only. */
    private static final int HALF_RIGHT = 4;
    /** Tail style bit of the head end's arrow flags: retrosynthetic arrow. */
    private static final int RETROSYNTHETIC = 0x08;
    /** Tail style bit of the head end's arrow flags: equilibrium arrow. */
    private static final int EQUILIBRIUM = 0x10;
    /** Reaction arrow types that have the tail styles above. */
    private static final int TYPE_RETROSYNTHETIC = 2;
    private static final int TYPE_EQUILIBRIUM = 3;

    /**
     * Computes an arrow head.
     *
     * @param base the middle of the head's back, on the line
     * @param tip the tip of the head
     * @param ratio half width of the head over its length
     * @param tipLeft output: tip x, y, left wing x, y
     * @param baseRight output: base x, y, right wing x, y
     * @param flags arrow flags: 2 alone gives a half head with the left wing, 4 alone one with
     * the right wing
     */
    public static void calculateArrowHead(DPoint3 base, DPoint3 tip, double ratio,
            double[] tipLeft, double[] baseRight, int flags) {
        final double dx = tip.x - base.x;
        final double dy = tip.y - base.y;
        // Left of the direction (dx, dy) on the screen, where y grows downward, is (dy, -dx);
        // it has the length of the head, so the wings are ratio times it away from the base.
        final double nx = dy * ratio;
        final double ny = -dx * ratio;
        final int half = flags & (HALF_LEFT | HALF_RIGHT);
        tipLeft[0] = tip.x;
        tipLeft[1] = tip.y;
        baseRight[0] = base.x;
        baseRight[1] = base.y;
        if (half == HALF_RIGHT) {
            tipLeft[2] = base.x;
            tipLeft[3] = base.y;
        } else {
            tipLeft[2] = base.x + nx;
            tipLeft[3] = base.y + ny;
        }
        if (half == HALF_LEFT) {
            baseRight[2] = base.x;
            baseRight[3] = base.y;
        } else {
            baseRight[2] = base.x - nx;
            baseRight[3] = base.y - ny;
        }
    }

    /**
     * Computes an arrow head like {@link #calculateArrowHead} and fills it with the current colour.
     */
    public static void drawArrowHead(Graphics2D g, DPoint3 base, DPoint3 tip, double ratio,
            double[] tipLeft, double[] baseRight, int flags) {
        calculateArrowHead(base, tip, ratio, tipLeft, baseRight, flags);
        fillHead(g, tipLeft, baseRight);
    }

    /**
     * Draws the line or arc between two points with the current stroke, and the tail style of the
     * arrow if it has one: a retrosynthetic arrow is a double line ending in the open head of the
     * last point, an equilibrium arrow is a pair of lines with half heads at opposite ends. The
     * heads of the tail styles are only computed by the callers; they are drawn here.
     *
     * @param g the graphics
     * @param p0 the start of the line
     * @param p1 the end of the line
     * @param arcdeg the arc angle in degrees: p0 rotated by it around the center of the arc, in
     * screen coordinates (x right, y down), gives p1; 0 for a straight line
     * @param tipLeft the heads of the two ends, see the class description
     * @param baseRight the heads of the two ends, see the class description
     * @param flags the arrow flags of the head end (0x08 retrosynthetic, 0x10 equilibrium) or
     * the reaction arrow type (2 retrosynthetic, 3 equilibrium; read so only when the first end
     * has no head)
     * @param scale the model to screen scale; the shapes drawn here are sized by the heads and
     * the line width
     * @param thick the line width in screen units, the least distance of double lines
     */
    public static void draw_ArrowTail_Line_Arc(Graphics2D g, DPoint3 p0, DPoint3 p1, double arcdeg,
            double[][] tipLeft, double[][] baseRight, int flags, double scale, double thick) {
        final boolean head0 = hasHead(tipLeft[0], baseRight[0]);
        final boolean head1 = hasHead(tipLeft[1], baseRight[1]);
        int style = flags & (RETROSYNTHETIC | EQUILIBRIUM);
        if (style == 0 && !head0) {
            style = (flags == TYPE_RETROSYNTHETIC) ? RETROSYNTHETIC
                    : (flags == TYPE_EQUILIBRIUM) ? EQUILIBRIUM : 0;
        }
        if (arcdeg != 0) {
            GraphicsUtil.drawArc(g, p0, p1, arcdeg);
            // Curved arrows keep a single line; their computed heads are drawn as they are.
            for (int k = 0; k < 2 && style != 0; k++) {
                if (hasHead(tipLeft[k], baseRight[k])) {
                    if (style == RETROSYNTHETIC) {
                        drawOpenHead(g, tipLeft[k], baseRight[k]);
                    } else {
                        fillHead(g, tipLeft[k], baseRight[k]);
                    }
                }
            }
        } else if (style == 0 || !head1) {
            GraphicsUtil.drawLine(g, p0.x, p0.y, p1.x, p1.y);
        } else {
            drawDoubleArrow(g, p0, head0 ? tipLeft[0] : null, head0 ? baseRight[0] : null,
                    tipLeft[1], baseRight[1], style, thick);
        }
    }

    /**
     * Draws the straight retrosynthetic or equilibrium arrow from the start to the tip of the
     * last head.
     */
    private static void drawDoubleArrow(Graphics2D g, DPoint3 p0, double[] tipLeft0,
            double[] baseRight0, double[] tipLeft, double[] baseRight, int style, double thick) {
        final double tx = tipLeft[0];
        final double ty = tipLeft[1];
        final double len = Math.hypot(tx - baseRight[0], ty - baseRight[1]);
        final double ux = (tx - baseRight[0]) / len;
        final double uy = (ty - baseRight[1]) / len;
        // unit vector to the left on the screen
        final double lx = uy;
        final double ly = -ux;
        final double h = Math.max(Math.hypot(tipLeft[2] - baseRight[0], tipLeft[3] - baseRight[1]),
                Math.hypot(baseRight[2] - baseRight[0], baseRight[3] - baseRight[1]));
        final double d = Math.max(h / 2, thick);
        // The start is the outer point of the first end's head if it has one.
        double sx = p0.x;
        double sy = p0.y;
        if (tipLeft0 != null) {
            final boolean tipOuter = Math.hypot(tipLeft0[0] - tx, tipLeft0[1] - ty)
                    > Math.hypot(baseRight0[0] - tx, baseRight0[1] - ty);
            sx = tipOuter ? tipLeft0[0] : baseRight0[0];
            sy = tipOuter ? tipLeft0[1] : baseRight0[1];
        }
        if (style == RETROSYNTHETIC) {
            // The lines end where they meet the sides of the open head.
            final double ex = tx - ux * len * d / h;
            final double ey = ty - uy * len * d / h;
            GraphicsUtil.drawLine(g, sx + d * lx, sy + d * ly, ex + d * lx, ey + d * ly);
            GraphicsUtil.drawLine(g, sx - d * lx, sy - d * ly, ex - d * lx, ey - d * ly);
            drawOpenHead(g, tipLeft, baseRight);
        } else {
            GraphicsUtil.drawLine(g, sx + d * lx, sy + d * ly, tx + d * lx, ty + d * ly);
            GraphicsUtil.drawLine(g, sx - d * lx, sy - d * ly, tx - d * lx, ty - d * ly);
            final double bx = tipLeft[0] - ux * len;
            final double by = tipLeft[1] - uy * len;
            // upper line: half head with the left wing at the end
            GraphicsUtil.fillPolygon(g, new double[] {tx + d * lx, bx + d * lx, bx + (d + h) * lx},
                    new double[] {ty + d * ly, by + d * ly, by + (d + h) * ly});
            // lower line: half head with the right wing, pointing back at the start
            final double cx = sx + ux * len;
            final double cy = sy + uy * len;
            GraphicsUtil.fillPolygon(g, new double[] {sx - d * lx, cx - d * lx, cx - (d + h) * lx},
                    new double[] {sy - d * ly, cy - d * ly, cy - (d + h) * ly});
        }
    }

    private static boolean hasHead(double[] tipLeft, double[] baseRight) {
        return tipLeft != null && baseRight != null
                && (tipLeft[0] != baseRight[0] || tipLeft[1] != baseRight[1]);
    }

    private static void fillHead(Graphics2D g, double[] tipLeft, double[] baseRight) {
        GraphicsUtil.fillPolygon(g, new double[] {tipLeft[0], tipLeft[2], baseRight[2]},
                new double[] {tipLeft[1], tipLeft[3], baseRight[3]});
    }

    /**
     * Draws the two sides of the head from the wings to the tip.
     */
    private static void drawOpenHead(Graphics2D g, double[] tipLeft, double[] baseRight) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(tipLeft[2], tipLeft[3]);
        p.lineTo(tipLeft[0], tipLeft[1]);
        p.lineTo(baseRight[2], baseRight[3]);
        g.draw(p);
    }
}
