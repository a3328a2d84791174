package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

/**
 * Creates the brackets of S-groups.
 */
public final class SgroupBracketGenerator {

    /** Distance of a bracket from the atoms, in angstroms. */
    private static final double MARGIN = 0.5;

    private SgroupBracketGenerator() {
    }

    /**
     * Adds a bracket to an S-group from the end points of its two sides.
     *
     * @param sg the S-group
     * @param points the ends of the first side (0, 1) and of the second side (2, 3)
     * @param shape the bracket type, as {@link MBracket#T_ROUND}
     */
    public static void createBracket(Sgroup sg, DPoint3[] points, int shape) {
        // The corners go round the rectangle: the first side is corners 0 and 3, the second
        // side corners 1 and 2, with corner 1 the end nearer to corner 0.
        DPoint3 c0 = points[0];
        DPoint3 c3 = points[1];
        DPoint3 c1 = points[2];
        DPoint3 c2 = points[3];
        if (c0.distance(c1) > c0.distance(c2)) {
            c1 = points[3];
            c2 = points[2];
        }
        MBracket bracket = new MBracket(new MPoint(c0), new MPoint(c2));
        bracket.getPoint(0).setLocation(c0);
        bracket.getPoint(1).setLocation(c1);
        bracket.getPoint(2).setLocation(c2);
        bracket.getPoint(3).setLocation(c3);
        bracket.setType(shape);
        sg.addBracket(bracket);
    }

    /**
     * Replaces the brackets of a repeating unit S-group. With two crossing bonds each
     * bracket side crosses one of them; otherwise the bracket encloses the atoms.
     *
     * @param sg the S-group
     * @param shape the bracket type, as {@link MBracket#T_SQUARE}
     */
    public static void generateBracketCoords(RepeatingUnitSgroup sg, int shape) {
        sg.initBrackets();
        MolBond[] xbonds = sg.findCrossingBonds();
        if (xbonds.length == 2) {
            DPoint3[] side1 = crossingSide(sg, xbonds[0]);
            DPoint3[] side2 = crossingSide(sg, xbonds[1]);
            createBracket(sg, new DPoint3[] {side1[0], side1[1], side2[0], side2[1]}, shape);
        } else if (sg.getAtomCount() > 0) {
            double xmin = Double.MAX_VALUE;
            double ymin = Double.MAX_VALUE;
            double xmax = -Double.MAX_VALUE;
            double ymax = -Double.MAX_VALUE;
            for (MolAtom a : sg.getAtomArray()) {
                xmin = Math.min(xmin, a.getX());
                ymin = Math.min(ymin, a.getY());
                xmax = Math.max(xmax, a.getX());
                ymax = Math.max(ymax, a.getY());
            }
            xmin -= MARGIN;
            ymin -= MARGIN;
            xmax += MARGIN;
            ymax += MARGIN;
            createBracket(sg, new DPoint3[] {new DPoint3(xmin, ymax, 0), new DPoint3(xmin, ymin, 0),
                    new DPoint3(xmax, ymax, 0), new DPoint3(xmax, ymin, 0)}, shape);
        }
    }

    /**
     * The side of a bracket crossing a bond at its middle, perpendicular to it, as long as the
     * bond.
     */
    private static DPoint3[] crossingSide(Sgroup sg, MolBond b) {
        DPoint3 p1 = b.getAtom1().getLocation();
        DPoint3 p2 = b.getAtom2().getLocation();
        double mx = (p1.x + p2.x) / 2;
        double my = (p1.y + p2.y) / 2;
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        if (dx == 0 && dy == 0) {
            return new DPoint3[] {new DPoint3(mx, my + MARGIN, 0), new DPoint3(mx, my - MARGIN, 0)};
        }
        // half the bond vector turned by 90 degrees
        double nx = -dy / 2;
        double ny = dx / 2;
        return new DPoint3[] {new DPoint3(mx + nx, my + ny, 0), new DPoint3(mx - nx, my - ny, 0)};
    }
}
