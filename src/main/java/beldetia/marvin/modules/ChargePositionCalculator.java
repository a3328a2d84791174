package beldetia.marvin.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Places the charge sign of an atom. The sign goes to the upper right of the atom, or to the first
 * of upper left, lower right and lower left that is at least 30 degrees from every bond; if all
 * four are taken, into the middle of the widest gap between the bonds. Along that direction it is
 * moved out from the atom until it no longer overlaps the atom label.
 *
 * <p>All work is done in the coordinates of the context's transformation. "Up" is the screen's up:
 * a transformation that mirrors the xy plane (as screen transformations with a downward y axis do)
 * has up towards -y, any other towards +y.
 */
public class ChargePositionCalculator {

    /**
     * Preferred directions with y up: upper right, upper left, lower right, lower left.
     */
    private static final double[] PREFERRED = {
        Math.PI / 4, 3 * Math.PI / 4, -Math.PI / 4, -3 * Math.PI / 4
    };
    private static final double MIN_BOND_DISTANCE = Math.PI / 6;

    private final ChargeContext context;
    private final double up;
    private final DPoint3 center;
    private Double angle = null;

    public ChargePositionCalculator(ChargeContext context) {
        this.context = context;
        CTransform3D t = context.getTransform();
        this.up = (t != null && t.determinant2D() < 0) ? -1 : 1;
        this.center = transformed(context.getAtom());
    }

    private DPoint3 transformed(MolAtom atom) {
        DPoint3 p = atom.getLocation();
        if (context.getTransform() != null) {
            context.getTransform().transform(p);
        }
        return p;
    }

    /**
     * Returns the direction of the charge sign from the atom, as an angle of the transformed
     * coordinates, measured like {@link DPoint3#angle2D}.
     *
     * @return the angle in radians, between -pi and pi
     */
    public double getChargeAngle() {
        double a = getUpAngle();
        return Math.atan2(up * Math.sin(a), Math.cos(a));
    }

    /**
     * Returns the charge sign moved to its place next to the atom. The distance is found by
     * bisection to a tenth of a unit; the sign then keeps a gap of 15% of its height from the label.
     *
     * @return the positioned sign outline, a new area
     */
    public Area getPositionedChargeArea() {
        Area sign = context.getChargeSign() != null ? context.getChargeSign() : new Area();
        Area label = context.getLabelArea();
        Rectangle2D b = sign.getBounds2D();
        double a = getUpAngle();
        double dx = Math.cos(a);
        double dy = up * Math.sin(a);

        // The sign starts with its near edge at the atom centre, so it never covers an unlabelled
        // atom's bond ends.
        double lo = 0.5 * Math.max(b.getWidth(), b.getHeight());
        double hi = lo;
        if (label != null && !label.isEmpty() && overlaps(sign, label, dx, dy, lo)) {
            double step = Math.max(b.getWidth() + b.getHeight(), 1);
            Rectangle2D lb = label.getBounds2D();
            // Beyond this distance the sign is outside the label's bounds in any direction.
            double max = lo + Math.hypot(lb.getWidth(), lb.getHeight())
                    + Math.hypot(lb.getCenterX() - center.x, lb.getCenterY() - center.y) + step;
            hi = lo + step;
            while (hi < max && overlaps(sign, label, dx, dy, hi)) {
                lo = hi;
                hi += step;
            }
            while (hi - lo > 0.1) {
                double mid = (lo + hi) / 2;
                if (overlaps(sign, label, dx, dy, mid)) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            hi += 0.15 * b.getHeight();
        }
        Area result = new Area(sign);
        result.transform(AffineTransform.getTranslateInstance(center.x + dx * hi, center.y + dy * hi));
        return result;
    }

    private boolean overlaps(Area sign, Area label, double dx, double dy, double dist) {
        Area moved = new Area(sign);
        moved.transform(AffineTransform.getTranslateInstance(center.x + dx * dist, center.y + dy * dist));
        moved.intersect(label);
        return !moved.isEmpty();
    }

    /**
     * The direction of the sign with y up, computed once.
     */
    private double getUpAngle() {
        if (angle == null) {
            angle = calcUpAngle();
        }
        return angle.doubleValue();
    }

    private double calcUpAngle() {
        List<Double> ligandAngles = new ArrayList<Double>();
        for (MolAtom ligand : context.getAtom().getLigands()) {
            DPoint3 p = transformed(ligand);
            if (p.x != center.x || p.y != center.y) {
                ligandAngles.add(Math.atan2(up * (p.y - center.y), p.x - center.x));
            }
        }
        for (double a : PREFERRED) {
            boolean free = true;
            for (double l : ligandAngles) {
                if (angleDistance(a, l) < MIN_BOND_DISTANCE) {
                    free = false;
                    break;
                }
            }
            if (free) {
                return a;
            }
        }
        return middleOfWidestGap(ligandAngles);
    }

    private static double middleOfWidestGap(List<Double> angles) {
        List<Double> sorted = new ArrayList<Double>(angles);
        Collections.sort(sorted);
        double bestStart = 0;
        double bestGap = -1;
        for (int i = 0; i < sorted.size(); i++) {
            double a = sorted.get(i);
            double next = (i + 1 < sorted.size()) ? sorted.get(i + 1) : sorted.get(0) + 2 * Math.PI;
            if (next - a > bestGap) {
                bestGap = next - a;
                bestStart = a;
            }
        }
        return bestStart + bestGap / 2;
    }

    private static double angleDistance(double a, double b) {
        double d = Math.abs(a - b) % (2 * Math.PI);
        return d > Math.PI ? 2 * Math.PI - d : d;
    }
}
