/*
 * Static geometry helpers for molecule drawings: distances and angles between segments, scores of
 * how closely two sets of atoms crowd each other, automatic layout of fragments, reactions and
 * R-group members, placement of data S-group labels and S-group brackets, and placement of a new
 * ligand in the widest free direction. The entry point arrangeComponents chooses a layout path by
 * molecule kind (R-group, reaction or plain) and, on request, then repositions data labels and
 * brackets from the atoms' new coordinates. arrangeMolecules first centers each graph and measures
 * its bounding box with XYminmax, then moves whole graphs with a shared CTransform3D, so a box is
 * measured after centering and before any later move. Bracket geometry is built from crossing
 * bonds through calcSimplePolymerBracket and calcBracketEndPoints, or from atom boxes when no bond
 * crosses. Apart from constants no state is kept between calls; the layout methods move the atoms
 * of the molecules they are handed.
 */
package beldetia.core.util;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.GeomCalc;
import beldetia.common.util.VectorOperations;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.util.atomutil.AtomLabelDirection;
import beldetia.struc.util.atomutil.AtomSymbol;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds only static members. The constants below set its scale: CCLENGTH (1.54) is the unit for
 * every gap the layout methods leave, EPS (0.1) is the tolerance for segment closeness and, in
 * radians, for right angles in isRectangle, and the caret pattern serves removeCaret.
 */
public class GeomUtil {

    /**
     * Default C-C bond length.
     */
    private static final double CCLENGTH = 1.54;

    /**
     * caret to subscript pattern
     */
    private static final Pattern CARET_TO_REMOVE_PATTERN = Pattern.compile("\\\\{0,1}\\^{1}(\\p{Alnum}{1})");

    /**
     * number that we use for the equality comparing
     */
    public static final double EPS = 0.1;
    /**
     * Threshold below which getClosestDistance treats the determinant or a numerator as zero; the
     * literal 10e-9f equals 1e-8 as a float.
     */
    public static final float SMALL_NUM = 10e-9f;

    /**
     * Returns the bonds that cross the segment between the two given points.
     */
    public static MolBond[] getCrossingBonds(MolBond[] bonds,
                                             DPoint3 fromAtom, DPoint3 toAtom, boolean check3D) {
        // Matches are collected while the bonds are scanned from last to first, so the returned
        // array lists the crossing bonds in reverse input order.
        List crossingBonds = new ArrayList();
        for (int i = bonds.length - 1; i >= 0; --i) {
            // The endpoint points come from getLocation and, when check3D is false, have their z
            // set to zero below; fromAtom and toAtom are used with whatever z they already carry.
            DPoint3 a = bonds[i].getAtom1().getLocation();
            DPoint3 b = bonds[i].getAtom2().getLocation();

            if (!check3D) {
                a.z = 0.0;
                b.z = 0.0;
            }

            // A bond counts as crossing when its closest approach to the segment is under EPS
            // (0.1), so bonds that only pass within 0.1 of it, or share an endpoint with it, are
            // returned as well.
            if (GeomUtil.dist3DSegmentToSegment(a, b,
                    fromAtom, toAtom) < EPS) {
                crossingBonds.add(bonds[i]);
            }
        }
        MolBond[] outBonds = new MolBond[crossingBonds.size()];
        crossingBonds.toArray(outBonds);
        return outBonds;
    }

    /**
     * Shortest distance between two 3D segments
     */
    public static double dist3DSegmentToSegment(DPoint3 fromA, DPoint3 toA,
                                                DPoint3 fromB, DPoint3 toB) {
        // Builds the two direction vectors and the start-to-start vector w = fromA - fromB as new
        // arrays, because getClosestDistance scales the first two in place. Example:
        // (0,0,0)-(1,0,0) against (0,1,0)-(1,1,0) gives u = v = (1,0,0), w = (0,-1,0) and a
        // distance of 1.
        return getClosestDistance(
                new double[]{toA.x - fromA.x,
                        toA.y - fromA.y,
                        toA.z - fromA.z},
                new double[]{toB.x - fromB.x,
                        toB.y - fromB.y,
                        toB.z - fromB.z},
                new double[]{fromA.x - fromB.x,
                        fromA.y - fromB.y,
                        fromA.z - fromB.z}
        );
    }

    /**
     * Shortest distance between two 2D segments
     */
    public static double dist2DSegmentToSegment(Point2D fromA, Point2D toA,
                                                Point2D fromB, Point2D toB) {
        // Same reduction in two dimensions; getClosestDistance works on arrays of any equal
        // length, so the 2D case only drops the z components.
        return getClosestDistance(
                new double[]{toA.getX() - fromA.getX(),
                        toA.getY() - fromA.getY()},
                new double[]{toB.getX() - fromB.getX(),
                        toB.getY() - fromB.getY()},
                new double[]{fromA.getX() - fromB.getX(),
                        fromA.getY() - fromB.getY()}
        );
    }

    /**
     * Closest distance of two segments given by their direction vectors and the
     * vector between their start points.
     */
    private static double getClosestDistance(double[] u, double[] v, double[] w) {
        // Segment S1 is fromA + s*u and S2 is fromB + t*v with s and t in [0,1]; minimizing |w +
        // s*u - t*v| over the infinite lines gives s = (b*e - c*d)/D and t = (a*e - b*d)/D, which
        // the numerators below hold before clamping.
        double a = VectorOperations.dot(u); // always >= 0
        double b = VectorOperations.dot(u, v);
        double c = VectorOperations.dot(v); // always >= 0
        double d = VectorOperations.dot(u, w);
        double e = VectorOperations.dot(v, w);
        // D = |u|²|v|² - (u·v)² is zero exactly when the directions are parallel or a segment has
        // zero length.
        double D = a * c - b * b;            // always >= 0
        double sc, sN, sD = D;         // sc = sN / sD, default sD = D >= 0
        double tc, tN, tD = D;         // tc = tN / tD, default tD = D >= 0

        // compute the line parameters of the two closest points
        if (D < SMALL_NUM) { // the lines are almost parallel
            // For parallel lines every s gives the same distance, so s is pinned to 0 and t
            // becomes the projection e/c of S1's start onto S2; with a zero-length S2, c is 0 but
            // so is e, and the final SMALL_NUM test then yields 0 without dividing.
            sN = 0.0;        // force using point P0 on segment S1
            sD = 1.0;        // to prevent possible division by 0.0 later
            tN = e;
            tD = c;
        } else {                // get the closest points on the infinite lines
            // Example: u = (2,0,0) from the origin and v = (0,2,0) from (1,-1,1) give w =
            // (-1,1,-1), a = 4, b = 0, c = 4, d = -2, e = 2, D = 16, sN = tN = 8, so s = t = 0.5,
            // closest points (1,0,0) and (1,0,1), distance 1.
            sN = (b * e - c * d);
            tN = (a * e - b * d);
            // Clamping s to an end of S1 changes the best t, so t is recomputed for that edge: e/c
            // at s = 0 and (e + b)/c at s = 1.
            if (sN < 0.0) {       // sc < 0 => the s=0 edge is visible
                sN = 0.0;
                tN = e;
                tD = c;
            } else if (sN > sD) {  // sc > 1  => the s=1 edge is visible
                sN = sD;
                tN = e + b;
                tD = c;
            }
        }

        // When t falls outside [0,1] it is clamped and s is recomputed as the projection of the
        // chosen S2 end onto S1, -d/a at t = 0 or (b - d)/a at t = 1, clamped to [0,1] by the
        // nested tests.
        if (tN < 0.0) {            // tc < 0 => the t=0 edge is visible
            tN = 0.0;
            // recompute sc for this edge
            if (-d < 0.0) {
                sN = 0.0;
            } else if (-d > a) {
                sN = sD;
            } else {
                sN = -d;
                sD = a;
            }
        } else if (tN > tD) {      // tc > 1  => the t=1 edge is visible
            tN = tD;
            // recompute sc for this edge
            if ((-d + b) < 0.0) {
                sN = 0;
            } else if ((-d + b) > a) {
                sN = sD;
            } else {
                sN = (-d + b);
                sD = a;
            }
        }
        // finally do the division to get sc and tc
        sc = (float) (Math.abs(sN) < SMALL_NUM ? 0.0 : sN / sD);
        // As with sc on the line above, the parameter passes through float and a numerator below
        // SMALL_NUM in size gives 0 without dividing, which covers a zero denominator from a
        // degenerate segment.
        tc = (float) (Math.abs(tN) < SMALL_NUM ? 0.0 : tN / tD);
        // get the difference of the two closest points
        VectorOperations.scale(u, sc, u);
        // u and v are overwritten with sc*u and tc*v, so callers must pass arrays they no longer
        // need; dP = sc*u - tc*v + w is the vector between the two closest points.
        VectorOperations.scale(v, tc, v);
        double[] dP = VectorOperations.minus(u, v);
        VectorOperations.plusWriteBackToa(dP, w);

        // return the closest distance
        return VectorOperations.vectLen(dP);
    }

    /**
     * Returns the angle at bendPoint between the rays to from and to, in radians from 0 to π, as
     * the acos of the normalized dot product; a ray of zero length gives 0. Example: from (1,0,0),
     * to (0,1,0) and bend at the origin give r = 0 and π/2.
     */
    public static double calculateAngle(DPoint3 from, DPoint3 to, DPoint3 bendPoint) {
        double distFromTo = from.distance(bendPoint);
        double distToTo = to.distance(bendPoint);

        if (distFromTo == 0 || distToTo == 0) {
            return 0;
        }

        double r = (from.x - bendPoint.x) * (to.x - bendPoint.x)
                + (from.y - bendPoint.y) * (to.y - bendPoint.y) +
                (from.z - bendPoint.z) * (to.z - bendPoint.z);
        r /= distFromTo * distToTo;

        // Rounding can push the cosine slightly past ±1, where acos would return NaN, so it is
        // clamped first.
        if (r > 1.0) {
            r = 1.0;
        }

        if (r < -1.0) {
            r = -1.0;
        }

        return Math.acos(r);
    }

    /**
     * Takes every ligand's 2D direction angle around the atom and returns {start angle of the
     * widest gap between neighbouring ligands, width of that gap}. An atom without bonds yields
     * {0, 0}.
     */
    public static double[] getLargestBondAngle2D(MolAtom atom) {
        int nbonds = atom.getBondCount();
        int[] index = new int[nbonds];

        for (int i = 0; i < nbonds; i++) {
            index[i] = i;
        }

        double[] angles = GeomUtil.bondAngles(atom, index);

        return GeomUtil.getLargestBondAngle2D(index, angles);
    }

    /**
     * List variant: both lists are sorted in place with each ligand index kept beside its angle,
     * and a gap replaces the running maximum only when it is wider by more than 1e-10, so among
     * equal gaps the earliest in sorted order wins.
     */
    public static double[] getLargestBondAngle2D(ArrayList<Integer> idx, ArrayList<Double> angles) {
        int nbonds = angles.size();
        double max_angle = 0,
                max_angle_begin = 0;

        GeomUtil.sortAngles(angles, idx);

        // calcAngleDiffs sorts again; on lists that are already sorted its sort swaps nothing.
        double[] diffs = GeomUtil.calcAngleDiffs(angles, idx);
        for (int i = 0; i < nbonds; i++) {
            if ((Math.abs(diffs[i]) - Math.abs(max_angle)) > 1.0e-10) {
                max_angle_begin = ((Double) angles.get(i)).doubleValue();
                max_angle = diffs[i];
            }
        }
        return new double[]{max_angle_begin, max_angle};
    }

    /**
     * Returns, for the angles in ascending order, the gap from each angle to the next, the last
     * entry wrapping round to the first through 2π; both lists are sorted in place on the way.
     * Example: 0.5, 2.0, 4.0 give 1.5, 2.0 and 0.5 - 4.0 + 2π ≈ 2.783.
     */
    public static double[] calcAngleDiffs(ArrayList<Double> angles, ArrayList<Integer> idx) {
        int nbonds = angles.size();

        GeomUtil.sortAngles(angles, idx);

        double[] diffs = new double[nbonds];
        for (int i = 0; i < nbonds - 1; i++) {
            diffs[i] = ((Double) angles.get(i + 1)).doubleValue() - ((Double) angles.get(i)).doubleValue();
        }
        // the last difference wraps around through 2*PI
        if (nbonds > 0) {
            diffs[nbonds - 1] = ((Double) angles.get(0)).doubleValue() -
                    ((Double) angles.get(nbonds - 1)).doubleValue() + 2 * Math.PI;
        }
        return diffs;
    }

    /**
     * Ascending exchange sort, O(n²), that moves each ligand index together with its angle, so
     * idx.get(k) still names the ligand whose angle is angles.get(k).
     */
    public static void sortAngles(ArrayList<Double> angles, ArrayList<Integer> idx) {
        double tmpDouble;
        int tmpInt;
        int nbonds = angles.size();

        for (int i = 0; i < nbonds; i++) {
            for (int j = i + 1; j < nbonds; j++) {
                if (((Double) angles.get(i)).doubleValue() > ((Double) angles.get(j)).doubleValue()) {
                    tmpDouble = ((Double) angles.get(i)).doubleValue();
                    angles.set(i, angles.get(j));
                    angles.set(j, Double.valueOf(tmpDouble));
                    tmpInt = ((Integer) idx.get(i)).intValue();
                    idx.set(i, idx.get(j));
                    idx.set(j, Integer.valueOf(tmpInt));
                }
            }
        }
    }


    /**
     * Array variant: after sorting, diffs[i] is the gap starting at angles[i], so the pair
     * returned is {angles[i], diffs[i]} for the widest gap, and the strict comparison keeps the
     * earliest of equal gaps. Example: angles 0.5, 2.0, 4.0 give {4.0, ≈2.783}, the wrap-around
     * gap.
     */
    public static double[] getLargestBondAngle2D(int[] index, double[] angles) {
        int nbonds = angles.length;
        double max_angle = 0,
                max_angle_begin = 0;

        double[] diffs = GeomUtil.calcAngleDiffs(angles, index, null);
        for (int i = 0; i < nbonds; i++) {
            if (Math.abs(diffs[i]) > max_angle) {
                max_angle_begin = angles[i];
                max_angle = diffs[i];
            }
        }
        return new double[]{max_angle_begin, max_angle};
    }

    /**
     * angles[i] is the 2D direction, as DPoint3.angle2D computes it, from the atom to its ligand
     * number idx[i]; z plays no part.
     */
    public static double[] bondAngles(MolAtom atom, int[] idx) {
        double[] angles = new double[idx.length];
        DPoint3 p = atom.getLocation();

        for (int i = 0; i < idx.length; i++) {
            MolAtom a = atom.getLigand(idx[i]);
            angles[i] = p.angle2D(a.getX(), a.getY());
        }
        return angles;
    }

    /**
     * Same exchange sort for arrays; indx0 is an optional third array that is kept aligned with
     * the other two when it is not null.
     */
    public static void sortAngles(double[] angles, int[] idx, int[] indx0) {
        double tmpDouble;
        int tmpInt;
        int nbonds = angles.length;

        for (int i = 0; i < nbonds; i++) {
            for (int j = i + 1; j < nbonds; j++) {
                if (angles[i] > angles[j]) {
                    tmpDouble = angles[i];
                    angles[i] = angles[j];
                    angles[j] = tmpDouble;

                    tmpInt = idx[i];
                    idx[i] = idx[j];
                    idx[j] = tmpInt;

                    if (indx0 != null) {
                        tmpInt = indx0[i];
                        indx0[i] = indx0[j];
                        indx0[j] = tmpInt;
                    }
                }
            }
        }
    }

    /**
     * The three arrays are sorted in place first, so diffs[i] is the gap from angles[i] to the
     * next larger angle; the wrap entry is positive only when the angles span less than a full
     * turn.
     */
    public static double[] calcAngleDiffs(double[] angles, int[] idx, int[] indx0) {
        int nbonds = angles.length;
        GeomUtil.sortAngles(angles, idx, indx0);
        double[] diffs = new double[nbonds];

        for (int i = 0; i < nbonds - 1; i++) {
            diffs[i] = angles[i + 1] - angles[i];
        }

        // the last difference wraps around through 2*PI
        if (nbonds > 0) {
            diffs[nbonds - 1] = angles[0] - angles[nbonds - 1] + 2 * Math.PI;
        }

        return diffs;
    }

    /**
     * Scores how badly the atoms of mol1, plus atom when given, sit against the remaining atoms of
     * mol0; every pair adds a term, so lower is better. A bonded pair, found among the mol0 atom's
     * bonds or in addBonds, adds 0 at its desired length and approaches 1 as it stretches or
     * shrinks. An unbonded pair adds bl/dist² beyond CCLENGTH and 2 - dist²/bl within it; atoms
     * 1.0 apart add 2 - 1/2.3716 ≈ 1.58.
     */
    public static double calcBadness(MoleculeGraph mol0, MoleculeGraph mol1, MolAtom atom,
                                     MolBond[] addBonds) {
        DPoint3 atom_point = new DPoint3();
        DPoint3 ligand_point = new DPoint3();
        double badness = 0;

        MolAtom[] a0 = mol0.getAtomArray();
        MolAtom[] a1 = mol1.getAtomArray();

        List atoms0 = new ArrayList(a0.length);
        for (int i = 0; i < a0.length; i++) {
            atoms0.add(a0[i]);
        }
        List atoms1 = new ArrayList(a1.length);
        for (int i = 0; i < a1.length; i++) {
            atoms1.add(a1[i]);
        }
        // Removing mol1's atoms leaves in atoms0 only the mol0 atoms outside mol1, so pairs inside
        // mol1 are never scored.
        for (int i = 0; i < atoms1.size(); i++) {
            atoms0.remove(atoms1.get(i));
        }
        // atom joins mol1's side at most once.
        if (atom != null && !atoms1.contains(atom)) {
            atoms1.add(atom);
        }
        for (int i = 0; i < atoms0.size(); i++) {
            MolAtom aa = (MolAtom) atoms0.get(i);
            aa.getLocation(atom_point);
            for (int j = 0; j < atoms1.size(); j++) {
                MolAtom l = (MolAtom) atoms1.get(j);
                l.getLocation(ligand_point);
                double dx = ligand_point.x - atom_point.x;
                double dy = ligand_point.y - atom_point.y;
                double dz = ligand_point.z - atom_point.z;
                double dist2 = dx * dx + dy * dy + dz * dz;
                MolBond b = null;
                // Both bond searches stop at the first match, since the loop conditions test b ==
                // null.
                for (int k = 0; k < aa.getBondCount() && b == null; k++) {
                    MolBond b0 = aa.getBond(k);
                    if (b0.getAtom1() == l || b0.getAtom2() == l) {
                        b = b0;
                    }
                }
                if (addBonds != null) {
                    for (int k = 0; k < addBonds.length && b == null; k++) {
                        MolBond b0 = addBonds[k];
                        MolAtom a0_ = b0.getAtom1();
                        MolAtom a1_ = b0.getAtom2();
                        if (a0_ == aa && a1_ == l ||
                                a0_ == l && a1_ == aa) {
                            b = b0;
                        }
                    }
                }
                if (b != null) {
                    // bonds --> reasonable distance
                    double bl = MolBond.desiredLength(b.getAtom1().getAtno(),
                            b.getAtom2().getAtno(),
                            b.getType(),
                            mol0.getDim());
                    // bl is the desired length for this bond's atoms and type in mol0's dimension,
                    // squared so it can be compared with dist2 without square roots; both branches
                    // give 1 - smaller/larger, which is 0 only at the ideal length.
                    bl = bl * bl;
                    if (dist2 < bl) {
                        badness += 1 - dist2 / bl;
                    } else {
                        badness += 1 - bl / dist2;
                    }
                } else {
                    // no bond --> atoms shouldn't approach too much
                    double bl = CCLENGTH * CCLENGTH;
                    // Unbonded pairs use the C-C length as reference: the term is 1 at exactly
                    // 1.54, rises toward 2 as the atoms close in and falls as bl/dist² beyond it.
                    if (dist2 < bl) {
                        badness += 2 - dist2 / bl;
                    } else {
                        badness += bl / dist2;
                    }
                }
            }
        }

        return badness;
    }

    /**
     * Returns true as soon as any bond of mol0 comes within EPS*EPS (0.01) of any bond of mol1 in
     * 3D; bonds that share an atom are at distance 0 and count as well.
     */
    private static boolean isBondsIntersect(MoleculeGraph mol0, MoleculeGraph mol1) {
        MolBond[] b0 = mol0.getBondArray();
        MolBond[] b1 = mol1.getBondArray();
        for (int i = 0; i < b0.length; i++) {
            for (int k = 0; k < b1.length; k++) {
                if (GeomUtil.dist3DSegmentToSegment(b0[i].getAtom1().getLocation(),
                        b0[i].getAtom2().getLocation(),
                        b1[k].getAtom1().getLocation(),
                        b1[k].getAtom2().getLocation()) < EPS * EPS) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scores like calcBadness without the extra atom, but first returns the worst measure when
     * bonds of the two graphs come within 0.01, and adds a third tier for unbonded pairs closer
     * than CCLENGTH/√2 (dist² under half of 2.3716). The result holds the sum and the smallest
     * squared distance of any unbonded pair, which stays Double.MAX_VALUE when no such pair
     * exists.
     */
    public static AtomDistanceMeasure calcAtomDistanceMeasure(MoleculeGraph mol0, MoleculeGraph mol1,
                                                              MolBond[] addBonds) {
        DPoint3 atom_point = new DPoint3();
        DPoint3 ligand_point = new DPoint3();

        if (isBondsIntersect(mol0, mol1)) {
            return AtomDistanceMeasure.createWorstMeasure();
        }

        MolAtom[] a0 = mol0.getAtomArray();
        MolAtom[] a1 = mol1.getAtomArray();

        List atoms0 = new ArrayList(a0.length);
        for (int i = 0; i < a0.length; i++) {
            atoms0.add(a0[i]);
        }
        List atoms1 = new ArrayList(a1.length);
        for (int i = 0; i < a1.length; i++) {
            atoms1.add(a1[i]);
        }
        for (int i = 0; i < atoms1.size(); i++) {
            atoms0.remove(atoms1.get(i));
        }

        double sum = 0.0;
        double minimumDist2 = Double.MAX_VALUE;

        for (int i = 0; i < atoms0.size(); i++) {
            MolAtom aa = (MolAtom) atoms0.get(i);
            aa.getLocation(atom_point);
            for (int j = 0; j < atoms1.size(); j++) {
                MolAtom l = (MolAtom) atoms1.get(j);
                l.getLocation(ligand_point);
                double dx = ligand_point.x - atom_point.x;
                double dy = ligand_point.y - atom_point.y;
                double dz = ligand_point.z - atom_point.z;
                double dist2 = dx * dx + dy * dy + dz * dz;
                MolBond b = null;
                for (int k = 0; k < aa.getBondCount() && b == null; k++) {
                    MolBond b0 = aa.getBond(k);
                    if (b0.getAtom1() == l || b0.getAtom2() == l) {
                        b = b0;
                    }
                }
                if (addBonds != null) {
                    for (int k = 0; k < addBonds.length && b == null; k++) {
                        MolBond b0 = addBonds[k];
                        MolAtom a0_ = b0.getAtom1();
                        MolAtom a1_ = b0.getAtom2();
                        if (a0_ == aa && a1_ == l ||
                                a0_ == l && a1_ == aa) {
                            b = b0;
                        }
                    }
                }
                if (b != null) {
                    // bonds --> reasonable distance
                    double bl = MolBond.desiredLength(b.getAtom1().getAtno(),
                            b.getAtom2().getAtno(),
                            b.getType(),
                            mol0.getDim());
                    bl = bl * bl;
                    if (dist2 < bl) {
                        sum += 1 - dist2 / bl;
                    } else {
                        sum += 1 - bl / dist2;
                    }
                } else {
                    // no bond --> atoms shouldn't approach too much
                    double bl = CCLENGTH * CCLENGTH;
                    // Only unbonded pairs feed the minimum, so a short bond never lowers it.
                    minimumDist2 = Math.min(minimumDist2, dist2);
                    // Below half of bl the term is larger by a constant 1 than the next tier (2.5
                    // against 1.5 at the border), so very close contacts dominate the sum; at
                    // dist² = bl both outer tiers give 1.
                    if (dist2 < bl / 2) {
                        sum += 3 - dist2 / bl;
                    } else if (dist2 < bl) {
                        sum += 2 - dist2 / bl;
                    } else {
                        sum += bl / dist2;
                    }
                }
            }
        }

        return new AtomDistanceMeasure(minimumDist2, sum);
    }

    /**
     * Buffer for saveCoords: three doubles per atom, sized from the current atom count.
     */
    public static double[] createSavedCoordsArray(MoleculeGraph mol) {
        return new double[mol.getAtomCount() * 3];
    }

    /**
     * Writes x, y, z for each atom in atom index order; coords must hold at least three times the
     * atom count.
     */
    public static void saveCoords(MoleculeGraph mol, double[] coords) {
        for (int i = 0, idx = 0, n = mol.getAtomCount(); i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            coords[idx++] = a.getX();
            coords[idx++] = a.getY();
            coords[idx++] = a.getZ();
        }
    }

    /**
     * Reads back in the same order, so the molecule must still have the same atoms in the same
     * order as when saved; atom i gets entries 3i to 3i+2.
     */
    public static void restoreCoords(MoleculeGraph mol, double[] coords) {
        int idx = 0;
        for (int i = 0, n = mol.getAtomCount(); i < n; ++i) {
            double x = coords[idx++];
            double y = coords[idx++];
            double z = coords[idx++];
            mol.getAtom(i).setXYZ(x, y, z);
        }
    }

    /**
     * Arranges the components of a multi-component molecule, well spaced.
     */
    public static boolean arrangeComponents(MoleculeGraph mol) {
        // Default form: S-group labels and brackets are rearranged, while the fragments of a plain
        // molecule are not spread apart.
        return arrangeComponents(mol, true);
    }

    /**
     * Arranges the components of a multi-component molecule, well spaced.
     */
    public static boolean arrangeComponents(MoleculeGraph mol, boolean sgroup) {
        // individual false leaves the fragments of a plain molecule where they are; reactions and
        // R-group molecules are laid out all the same.
        return arrangeComponents(mol, sgroup, false);
    }

    /**
     * Arranges the components of a multi-component molecule, well spaced.
     */
    public static boolean arrangeComponents(MoleculeGraph mol, boolean sgroup, boolean individual) {
        // Returns whether the component layout moved anything; the S-group steps run after it
        // whatever it returned, as they place labels and brackets from the atoms' final
        // coordinates.
        boolean ret = arrangeComponentMolecules(mol, individual);
        if (sgroup) {
            arrangeDataSgroupData(mol);
            arrangeSgBrackets(mol);
        }
        return ret;
    }

    /**
     * Arranges the components; if the molecule has S-groups but none of them is contracted,
     * they are contracted meanwhile.
     **/
    private static boolean arrangeComponentMolecules(MoleculeGraph mol, boolean individual) {
        // When the molecule has S-groups and none is contracted, the GUI-contracted state is
        // switched on for the duration of the layout and switched off again afterwards.
        boolean toExpand = mol instanceof Molecule && ((Molecule) mol).getSgroupCount() != 0 &&
                !((Molecule) mol).hasContractedSgroup();
        if (toExpand) {
            ((Molecule) mol).setGUIContracted(true);
        }

        boolean ret = arrangeComponentMolecules0(mol, individual);
        if (toExpand) {
            ((Molecule) mol).setGUIContracted(false);
        }
        return ret;
    }

    /**
     * Chooses the layout by kind: an RgMolecule's root is laid out as a reaction, as a grid of
     * fragments or not at all, and its R-group members are then placed beside it; a bare reaction
     * goes to arrangeReaction; a plain molecule is split into fragments only when individual is
     * set. Returns false when nothing moved, including the case of a single fragment.
     */
    private static boolean arrangeComponentMolecules0(MoleculeGraph mol, boolean individual) {
        // Gap between fragments in multiples of CCLENGTH: 2 × 1.54 = 3.08.
        int first_component_dist = 2;
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            MoleculeGraph libMol = rg.getRoot();
            // Without R-group definitions there are no members to place, so only the root is
            // handled.
            if (rg.getRgroupCount() == 0) {
                if (libMol instanceof RxnMolecule) {
                    arrangeReaction((RxnMolecule) libMol);
                    return true;
                } else if (individual) {
                    MoleculeGraph[] fragments = libMol.findFrags(SelectionMolecule.class, 1);
                    // A single fragment needs no arranging, so the method reports that nothing
                    // moved.
                    if (fragments.length == 1) {
                        return false;
                    }
                    arrangeMolecules(fragments, first_component_dist, -1);
                    return true;
                }
                return false;
            }
            // With R-groups the root's bounding box decides where the members go: for a reaction
            // root the box of its products is used, or failing those its reactants, or failing
            // those its agents.
            double[] minMaxXY = null;
            if (libMol instanceof RxnMolecule) {
                RxnMolecule rx = (RxnMolecule) libMol;
                arrangeReaction(rx);
                Molecule[] components = null;
                if (rx.getProductCount() > 0) {
                    components = new Molecule[rx.getProductCount()];
                    for (int i = 0; i < components.length; i++) {
                        components[i] = rx.getProduct(i);
                    }
                } else if (rx.getReactantCount() > 0) {
                    components = new Molecule[rx.getReactantCount()];
                    for (int i = 0; i < components.length; i++) {
                        components[i] = rx.getReactant(i);
                    }
                } else if (rx.getAgentCount() > 0) {
                    components = new Molecule[rx.getAgentCount()];
                    for (int i = 0; i < components.length; i++) {
                        components[i] = rx.getAgent(i);
                    }
                }
                minMaxXY = GeomUtil.XYminmax(components);
            } else {
                arrangeMolecules(libMol.findFrags(SelectionMolecule.class, 1), 2, -1);
                minMaxXY = GeomUtil.XYminmax(libMol);
            }
            GeomUtil.arrangeRgroups(rg, minMaxXY);
            return true;
        } else if (mol instanceof RxnMolecule) {
            arrangeReaction((RxnMolecule) mol);
            return true;
        }

        if (individual) {
            MoleculeGraph[] fragments = mol.findFrags(SelectionMolecule.class, 1);
            if (fragments.length == 1) {
                return false;
            }
            arrangeMolecules(fragments, first_component_dist, -1);
            return true;
        }
        return false;
    }

    /**
     * Lays out the R-group members beside the root's current bounding box without moving the root
     * itself.
     */
    public static void arrangeRgoups(RgMolecule mol) {
        GeomUtil.arrangeRgroups(mol, GeomUtil.XYminmax(mol.getRoot()));
    }

    /**
     * rightside is the root's largest x and mintopbot starts at the root's vertical middle; each
     * R-group is placed to the right of the root and below the previous one, the bottom edge
     * returned for one group feeding the call for the next.
     */
    private static void arrangeRgroups(RgMolecule rg, double[] minMaxXY) {
        double rightside = minMaxXY[1];
        double mintopbot = (minMaxXY[2] + minMaxXY[3]) / 2;

        for (int i = 0; i < rg.getRgroupCount(); i++) {
            Molecule[] molecules = collectRgMembers(rg, i);
            mintopbot = arrangeRgMoleculeParts(molecules, rightside, mintopbot);
        }
    }

    /**
     * Collects the members of R-group i in member order.
     */
    private static Molecule[] collectRgMembers(RgMolecule rg, int i) {
        Molecule[] molecules = null;
        int mcount = rg.getRgroupMemberCount(i);
        molecules = new Molecule[mcount];

        for (int k = 0; k < mcount; k++) {
            molecules[k] = rg.getRgroupMember(i, k);
        }
        return molecules;
    }

    /**
     * Arranges the members in a grid, then moves them as one block so its left edge lies 3 ×
     * CCLENGTH right of rightside and its top 3 × CCLENGTH below mintopbot; returns the block's
     * new bottom edge. Example: mintopbot 0 and a block from y = -1 to 2 give mtb = -2 - 4.62 =
     * -6.62, a block from -7.62 to -4.62 and a result of -7.62.
     */
    private static double arrangeRgMoleculeParts(Molecule[] molecules, double rightside, double mintopbot) {
        double[] xyminmax;

        arrangeMolecules(molecules, 2, -1);

        xyminmax = XYminmax(molecules);

        double mtb = mintopbot - xyminmax[3] - 3 * CCLENGTH;
        CTransform3D transform = new CTransform3D();
        transform.setTranslation(rightside - xyminmax[0] + 3 * CCLENGTH,
                mtb, 0);

        // move the R-group members
        for (Molecule m : molecules) {
            m.transform(transform, false);
        }
        return mtb + xyminmax[2];
    }

    /**
     * Lays a reaction out along the x axis: agents in one row above the arrow, the arrow on y = 0
     * spanning the agents' width plus 10% at each end, reactants to its left and products to its
     * right, each group in one row centered on y = 0. The arrow end points are set before the
     * molecules move, and the gaps derive from the arrow's length.
     */
    public static void arrangeReaction(RxnMolecule rx) {
        double[] minmaxxy = null;
        double topminus = 0, minplus = 0, spacePlus = 0, widthPrct = 0.10;
        MoleculeGraph[] chems = null;
        int actInd = 0;
        int acount = rx.getAgentCount();
        // Agents are arranged first because their width sets the arrow; topminus and minplus
        // become the agents' smallest and largest x.
        if (acount > 0) {
            chems = new MoleculeGraph[acount];
            for (int i = 0; i < acount; i++) {
                chems[actInd++] = rx.getAgent(i);
            }
            arrangeMolecules(chems, 2, chems.length);
            minmaxxy = GeomUtil.XYminmax(chems);

            topminus = minmaxxy[0];
            minplus = minmaxxy[1];
            spacePlus = minplus - topminus;
        }

        // reaction arrow
        DPoint3[] dpoints = new DPoint3[2];
        // Without agents topminus, minplus and spacePlus are all 0, so a zero end is replaced by
        // CCLENGTH, giving an arrow from 0 to 1.54. Example with agents spanning x = -2 to 2:
        // spacePlus 4 and an arrow from -2.4 to 2.4.
        dpoints[0] = new DPoint3(topminus - spacePlus * widthPrct, 0, 0);
        double arr_length = minplus + spacePlus * widthPrct;
        if (arr_length == 0) {
            arr_length = CCLENGTH;
        }
        dpoints[1] = new DPoint3(arr_length, 0, 0);

        rx.setReactionArrowEndPoints(dpoints);

        double ywhite;
        arr_length = dpoints[1].x - dpoints[0].x;
        // ywhite is one third of the arrow length but at least 2 × CCLENGTH (3.08); it serves as
        // the vertical gap above the arrow and as the horizontal gap to reactants and products.
        // For the 4.8 long arrow above it is max(3.08, 1.6) = 3.08.
        ywhite = (double) arr_length / 3 < 2 * CCLENGTH ? 2 * CCLENGTH : arr_length / 3;
        CTransform3D transform = new CTransform3D();

        if (acount > 0) {
            transform.setIdentity();
            // Shifts the agents so the middle of their x range meets the arrow's middle and their
            // lowest point sits ywhite/2 above the arrow, whose y difference is 0.
            transform.setTranslation(new DPoint3(
                    dpoints[0].x + (dpoints[1].x - dpoints[0].x) / 2 -
                            (topminus + (spacePlus) / 2),
                    (dpoints[1].y - dpoints[0].y) / 2 - minmaxxy[2] + ywhite / 2,
                    0));
            for (MoleculeGraph mgraph : chems) {
                mgraph.transform(transform, false);
            }
        }

        int rcount = rx.getReactantCount();
        if (rcount > 0) {
            chems = new MoleculeGraph[rcount];
            actInd = 0;
            for (int i = 0; i < rcount; i++) {
                chems[actInd++] = rx.getReactant(i);
            }
            arrangeMolecules(chems, 2, chems.length);
            minmaxxy = XYminmax(chems);

            double xmax = minmaxxy[1];
            double centerY = (minmaxxy[3] + minmaxxy[2]) / 2;
            // Moves the reactants so their right edge ends ywhite before the arrow's start and
            // their vertical middle lands on the arrow's y.
            DPoint3 reartrans = new DPoint3(dpoints[0].x - xmax - ywhite, dpoints[0].y - centerY, 0);
            transform.setIdentity();
            transform.setTranslation(reartrans);

            for (MoleculeGraph mgraph : chems) {
                mgraph.transform(transform, false);
            }
        }

        int pcount = rx.getProductCount();
        if (pcount > 0) {
            chems = new MoleculeGraph[pcount];
            actInd = 0;
            for (int i = 0; i < pcount; i++) {
                chems[actInd++] = rx.getProduct(i);
            }
            arrangeMolecules(chems, 2, chems.length);
            minmaxxy = XYminmax(chems);

            double xmin = minmaxxy[0];
            double centerY = (minmaxxy[3] + minmaxxy[2]) / 2;
            // Mirror of the reactant step: the products' left edge begins ywhite after the arrow's
            // end.
            DPoint3 reartrans = new DPoint3(dpoints[1].x - xmin + ywhite, dpoints[1].y - centerY, 0);
            transform.setIdentity();
            transform.setTranslation(reartrans);

            for (MoleculeGraph mgraph : chems) {
                mgraph.transform(transform, false);
            }
        }
        // An arrow that still has zero length in 2D is left to the reaction's own recalculation,
        // which runs after all molecules have moved.
        if (dpoints[0].distance2D(dpoints[1]) == 0) {
            rx.recalcReactionArrow();
        }
    }

    /**
     * Places the graphs in a grid row by row, colNumAsked per row or ceil(√n) when negative, so 5
     * graphs give 3 columns and 2 rows. Each graph is first centered on the origin in x and y so
     * its box, measured once, can be moved by plain offsets; x then runs from 0 across each row
     * while y steps down. Gaps are space × CCLENGTH, or 0.77 between two neighbouring small ions.
     */
    public static void arrangeMolecules(MoleculeGraph[] moleculeGraphs, int space, int colNumAsked) {
        CTransform3D transform = new CTransform3D();
        double x = 0;
        double y = 0;
        int colNum = colNumAsked;
        int molIndex = 0;
        double[] widthFactor = new double[moleculeGraphs.length];
        double[] minXFactor = new double[moleculeGraphs.length];
        double[] heightFactor = new double[moleculeGraphs.length];
        double[] minYFactor = new double[moleculeGraphs.length];

        if (colNum < 0) {
            // Math.round only turns the already whole ceiling into a long before the int cast.
            colNum = (int) Math.round(Math.ceil(Math.sqrt(moleculeGraphs.length)));
        }
        // Kiszamoljuk a widthfactor-t es a heightfactor-t
        for (int i = 0; i < moleculeGraphs.length; i++) {
            MoleculeGraph mol = moleculeGraphs[i];
            DPoint3 center = mol.calcCenter();
            transform.setIdentity();
            transform.setTranslation(-center.x, -center.y, 0);
            mol.transform(transform, false);

            // Measured after centering, so these are offsets from the origin that stay valid while
            // the graph is only translated; widthFactor holds the largest x and heightFactor the
            // largest y, not sizes.
            double[] minmaxxy = XYminmax(mol);

            minXFactor[i] = minmaxxy[0];
            widthFactor[i] = minmaxxy[1];
            minYFactor[i] = minmaxxy[2];
            heightFactor[i] = minmaxxy[3];
        }
        while (molIndex < moleculeGraphs.length) {
            double minminy = Double.MAX_VALUE;
            boolean elors = false;
            // The first graph of a row goes to x = 0 whatever its min x; each next one starts one
            // gap after the previous graph's right edge, since x is advanced by that graph's max x
            // once it is placed. Example with space 2: a box from -1 to 1 followed by one from -2
            // to 2 puts the second at x = 1 + 2 + 3.08 = 6.08.
            for (int alsosor = 0; alsosor < colNum; alsosor++) {
                if (molIndex < moleculeGraphs.length) {
                    MoleculeGraph mol = moleculeGraphs[molIndex];
                    transform.setIdentity();
                    boolean currit = isSmallIon(mol);
                    if (alsosor > 0) {
                        if (elors && currit) {
                            // Two single-atom charged graphs next to each other are set 0.77 apart
                            // instead of the full gap.
                            x = x - minXFactor[molIndex] + 0.77;
                        } else {
                            x = x - minXFactor[molIndex] + space * CCLENGTH;
                        }
                    }
                    transform.setTranslation(x, y, 0);
                    mol.transform(transform, false);

                    minminy = minminy > minYFactor[molIndex] ? minYFactor[molIndex] : minminy;
                    x = x + widthFactor[molIndex];
                    elors = currit;

                    molIndex++;
                }
            }
            x = 0;
            // The row's lowest y, y plus its smallest min y, minus the gap gives the line the next
            // row must stay under.
            double rowBottom = y + minminy - space * CCLENGTH;
            // the next row is placed below this one by its highest point
            int nextIndex = molIndex;
            double maxmaxy = -Double.MAX_VALUE;
            for (int alsosor = 0; alsosor < colNum; alsosor++) {
                if (nextIndex < moleculeGraphs.length) {
                    maxmaxy = maxmaxy < heightFactor[nextIndex] ? heightFactor[nextIndex] : maxmaxy;
                    nextIndex++;
                }
            }
            // Example: a row at y = 0 whose lowest point is -1, with gap 3.08 and a next row whose
            // highest point is 2, gives rowBottom -4.08 and y = -6.08.
            y = rowBottom - maxmaxy;
        }
    }

    /**
     * True only for a graph of exactly one atom whose charge is not zero; arrangeMolecules uses it
     * to pack such graphs closer.
     */
    public static boolean isSmallIon(MoleculeGraph mol) {
        if (mol.getAtomCount() != 1) {
            return false;
        }
        MolAtom a = mol.getAtom(0);

        if (a.getCharge() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns {minX, maxX, minY, maxY} of the visible atom coordinates, with the left edge pushed
     * out by 0.22 per character of each atom's generated symbol while the right edge is not
     * widened. An atomless graph gets a 1.54 by 0.77 box centered on its location. Example: an
     * atom at x = 1 whose symbol has two characters lowers minX to at most 0.56.
     */
    private static double[] XYminmax(MoleculeGraph mol) {
        int atomcount = mol.getAtomCount();

        if (atomcount == 0) {
            return new double[]{mol.getLocation().x - 0.77, mol.getLocation().x + 0.77,
                    mol.getLocation().y - 0.77 / 2, mol.getLocation().y + 0.77 / 2};
        }

        double[] aPt;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE,
                minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double stringunitX = 0.22;

        for (int i = 0; i < atomcount; i++) {
            aPt = mol.getVisibleCoords(mol.getAtom(i));
            double currentStringLength = AtomSymbol.generate(mol.getAtom(i), 2, -1, null, null).length() * stringunitX;
            if (aPt[0] - currentStringLength < minX) {
                minX = (aPt[0] - currentStringLength);
            }
            if (aPt[0] > maxX) {
                maxX = aPt[0];
            }
            if (aPt[1] < minY) {
                minY = aPt[1];
            }
            if (aPt[1] > maxY) {
                maxY = aPt[1];
            }
        }
        return new double[]{minX, maxX, minY, maxY};
    }

    /**
     * Union of the boxes of all graphs; an empty array leaves the MAX_VALUE starting values in the
     * result.
     */
    private static double[] XYminmax(MoleculeGraph[] mols) {
        double[] molfactors,
                allfactors = new double[4];
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE,
                minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        for (MoleculeGraph m : mols) {
            molfactors = XYminmax(m);

            minX = minX > molfactors[0] ? molfactors[0] : minX;
            maxX = maxX < molfactors[1] ? molfactors[1] : maxX;
            minY = minY > molfactors[2] ? molfactors[2] : minY;
            maxY = maxY < molfactors[3] ? molfactors[3] : maxY;
        }
        allfactors[0] = minX;
        allfactors[1] = maxX;
        allfactors[2] = minY;
        allfactors[3] = maxY;

        return allfactors;
    }

    /**
     * Rendezi az adatblokkokat ott, ahol vannak.
     */
    public static void arrangeDataSgroupData(MoleculeGraph mol) {
        // Only a Molecule carries S-groups, so other graphs are left as they are.
        if (!(mol instanceof Molecule)) {
            return;
        }
        Molecule m = (Molecule) mol;
        int sgnum = m.getSgroupCount();
        // posStack maps the set of atom indices of a data group to how many earlier data groups
        // had the same set, so groups on identical atoms get yAmpli 0, 1, 2 and are stacked 0.77
        // (CCLENGTH / 2) apart. Groups with an atom outside mol get a null key and share one
        // counter, which HashMap allows.
        HashMap posStack = new HashMap();
        for (int i = 0; i < sgnum; ++i) {
            Sgroup s = m.getSgroup(i);
            if (!(s instanceof DataSgroup)) {
                continue;
            }
            DataSgroup ds = (DataSgroup) s;
            // Only detached data that has a value is placed; attached data and groups without data
            // are skipped.
            if (!ds.isDataDetached() || ds.getData() == null) {
                continue;
            }
            BitSet atomGroup = getAtomArrayBitSet(ds, mol);
            int yAmpli = 0;
            if (posStack.containsKey(atomGroup)) {
                yAmpli = (Integer) posStack.get(atomGroup);
                yAmpli++;
                posStack.put(atomGroup, yAmpli);
            } else {
                posStack.put(atomGroup, 0);
            }
            // When an ancestor superatom group is contracted, the data is placed from the
            // superatom's position: levels then holds only its x at index 1 and its y at index 2,
            // the other entries being 0.
            SuperatomSgroup topLevelSup = getLastClosedSgroup(ds);
            double[] levels = null;
            if (topLevelSup == null) {
                levels = XYminmax(ds.getSgroupGraph());
            } else {
                SgroupAtom att = topLevelSup.getSuperAtom();
                levels = new double[4];
                levels[1] = att.getX();
                levels[2] = att.getY();
            }
            // Absolute placement gives x = levels[1] + 0.77 and y = levels[2] - 0.77 + yAmpli ×
            // 0.77, so each further group on the same atoms moves one step up; yAmpli 2 gives y =
            // levels[2] + 0.77.
            if (ds.isAbsolutePlacement()) {
                levels[1] += 0.77;
                levels[2] -= 0.77 - (double) yAmpli * CCLENGTH / 2;
                ds.setX(levels[1]);
                ds.setY(levels[2]);
            } else {
                // Otherwise the values are built from half the box width and height: x = half
                // width + 0.77 and y = -(half height) - 0.77 - yAmpli × 0.77, so each further
                // group moves one step down.
                ds.setX((levels[1] - levels[0]) / 2 + 0.77);
                ds.setY(-(levels[3] - levels[2]) / 2 - 0.77 - (double) yAmpli * CCLENGTH / 2);
            }
        }
    }

    /**
     * Places the detached data of absolutely placed data S-groups; relatively placed ones keep
     * their absolute position.
     */
    public static void arrangeRelativeDataSgroupData(MoleculeGraph mol) {
        // Uses the same atom-set key and stacking counter as arrangeDataSgroupData, so absolutely
        // placed groups end up where that method would put them.
        if (!(mol instanceof Molecule)) {
            return;
        }
        Molecule m = (Molecule) mol;
        int sgnum = m.getSgroupCount();
        HashMap posStack = new HashMap();
        for (int i = 0; i < sgnum; ++i) {
            Sgroup s = m.getSgroup(i);
            if (!(s instanceof DataSgroup)) {
                continue;
            }
            DataSgroup ds = (DataSgroup) s;
            if (!ds.isDataDetached() || ds.getData() == null) {
                continue;
            }
            BitSet atomGroup = getAtomArrayBitSet(ds, mol);
            int yAmpli = 0;
            if (posStack.containsKey(atomGroup)) {
                yAmpli = (Integer) posStack.get(atomGroup);
                yAmpli++;
                posStack.put(atomGroup, yAmpli);
            } else {
                posStack.put(atomGroup, 0);
            }
            SuperatomSgroup topLevelSup = getLastClosedSgroup(ds);
            double[] levels = null;
            if (topLevelSup == null) {
                levels = GeomUtil.XYminmax(ds.getSgroupGraph());
            } else {
                SgroupAtom att = topLevelSup.getSuperAtom();
                levels = new double[4];
                levels[1] = att.getX();
                levels[2] = att.getY();
            }
            if (ds.isAbsolutePlacement()) {
                levels[1] += 0.77;
                levels[2] -= 0.77 - (double) yAmpli * CCLENGTH / 2;
                ds.setX(levels[1]);
                ds.setY(levels[2]);
            } else {
                ds.setAbsoluteXY(ds.getAbsoluteXY());
            }
        }
    }

    /**
     * Bit i is set for each group atom at index i in mol, duplicates setting the same bit; one
     * atom missing from mol makes the whole result null.
     */
    private static BitSet getAtomArrayBitSet(Sgroup s, MoleculeGraph mol) {
        BitSet r = new BitSet();
        for (int i = 0; i < s.getAtomCount(); ++i) {
            MolAtom a = s.getAtom(i);
            int ai = mol.indexOf(a);
            if (ai < 0) {
                return null;
            }
            r.set(ai);
        }
        return r;
    }

    /**
     * Walks up the parent chain recursively and returns the outermost contracted superatom
     * ancestor, because a match higher up overrides any nearer one; s itself is never checked.
     * Example: s inside contracted A inside contracted B yields B; with only A contracted it
     * yields A.
     */
    private static SuperatomSgroup getLastClosedSgroup(Sgroup s) {
        Sgroup p = s.getParentSgroup();
        SuperatomSgroup topLevel = null;
        if (p != null) {
            topLevel = getLastClosedSgroup(p);
        }
        if (topLevel == null && p instanceof SuperatomSgroup) {
            SuperatomSgroup sup = (SuperatomSgroup) p;
            if (sup.isContracted()) {
                return sup;
            }
        }
        return topLevel;
    }

    /**
     * Bracket for crossing bond i: a0 is the bond atom inside the group, and the bracket crosses
     * the bond at the point dividing a0–a1 in ratio pos : 1, so 0.7 puts it 0.7/1.7 ≈ 41% of the
     * way from a0. pos 0.1 (≈9%) applies to an SRU whose parent copolymer group has crossing
     * bonds, and 0.9 (≈47%) to a copolymer group itself.
     */
    public static DPoint3[] generateSimplePolymerBracketPoints(RepeatingUnitSgroup RepeatingUnitSgroup,
                                                               MolBond[] crossBonds, int i) {
        MolBond b = crossBonds[i];
        MolAtom a0 = RepeatingUnitSgroup.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
        MolAtom a1 = b.getOtherAtom(a0);
        double pos = 0.7;
        Sgroup parent = RepeatingUnitSgroup.getParentSgroup();
        if (RepeatingUnitSgroup.getSgroupType() == SgroupType.SRU &&
                parent != null && parent.getSgroupType() == SgroupType.COPOLYMER &&
                parent.findCrossingBonds().length > 0) {
            pos = 0.1;
        }

        if (RepeatingUnitSgroup.getSgroupType() == SgroupType.COPOLYMER) {
            pos = 0.9;
        }

        return calcSimplePolymerBracket(a0.getLocation(), a1.getLocation(), pos);
    }

    /*
    *  Rendezi az Sgroup-ok MBracket-jeit a az atomjaik korul
    * */
    public static void arrangeSgBrackets(MoleculeGraph mol) {
        // Only a Molecule carries S-groups with brackets.
        if (!(mol instanceof Molecule)) {
            return;
        }

        Molecule coreM = (Molecule) mol;
        int sgNum = coreM.getSgroupCount();
        MBracket b;
        double margin, xMax, xMin, yMax, yMin, x, y;
        // Each group with brackets gets the bounding box of its atoms' own coordinates, widened by
        // margin; apart from the repeating-unit case only the first one or two brackets are moved.
        for (int i = 0; i < sgNum; i++) {
            Sgroup sgroup = coreM.getSgroup(i);
            if (sgroup.getBracketCount() > 0) {
                xMax = -Double.MAX_VALUE;
                xMin = Double.MAX_VALUE;
                yMax = -Double.MAX_VALUE;
                yMin = Double.MAX_VALUE;

                for (int j = 0; j < sgroup.getAtomCount(); j++) {
                    x = sgroup.getAtom(j).getX();
                    if (x > xMax) {
                        xMax = x;
                    }
                    if (x < xMin) {
                        xMin = x;
                    }
                    y = sgroup.getAtom(j).getY();
                    if (y > yMax) {
                        yMax = y;
                    }
                    if (y < yMin) {
                        yMin = y;
                    }
                }
                List l = sgroup.getBrackets();
                MBracket b0 = (MBracket) l.get(0);

                // margin is 0.77 times the nesting depth, so an outer group's brackets clear those
                // of nested groups; depth 2 gives 1.54.
                margin = 0.77 * getDeepness(sgroup);

                int orientation = b0.getBracketOrientation();
                double subOffset = 0;
                // Orientation values 4 and 5 pick the two layouts handled here; any other value
                // leaves the brackets unchanged.
                if (orientation == 4) {
                    if (l.size() > 1) {
                        // A repeating unit with exactly one bracket per crossing bond gets
                        // brackets across those bonds; otherwise a left and a right bracket 0.385
                        // wide are set at the sides of the widened box.
                        if (sgroup instanceof RepeatingUnitSgroup &&
                                sgroup.getBrackets().size() == sgroup.findCrossingBonds().length) {
                            arrangeSruBracketCoords((RepeatingUnitSgroup) sgroup);
                        } else {
                            b0.setCorners(new MPoint(xMin - margin, yMax + margin, 0),
                                    new MPoint(xMin - margin + 0.385, yMin - margin, 0));
                            b = (MBracket) l.get(1);
                            b.setCorners(
                                    new MPoint(xMax + margin, yMin - margin, 0),
                                    new MPoint(xMax + margin - 0.385, yMax + margin, 0));
                        }
                    } else {
                        b0.setCorners(new MPoint(xMin - margin, yMax + margin, 0),
                                new MPoint(xMin - margin + 0.385, yMin - margin, 0));
                    }
                } else if (orientation == 5) {
                    // A result above -1 shifts the bracket sideways by that amount and widens it
                    // by 0.308; any lower value means no edge label needs room, and the offset is
                    // reset to 0.
                    subOffset = bracketOffsetCalculate(sgroup, xMin, xMax);
                    if (subOffset > -1) {
                        margin += 0.308;
                    } else {
                        subOffset = 0;
                    }
                    // The single bracket spans the whole widened box, moved by the offset.
                    b0.setCorners(new MPoint(xMin - margin + subOffset, yMax + margin),
                            new MPoint(xMax + margin + subOffset, yMin - margin));
                }

            }
        }
    }

    /**
     * Computes the sideways shift of a single bracket so it clears implicit-H labels at the
     * group's edges: an atom within 0.2 of xMin whose label direction is 1 shifts it left, an atom
     * within 0.2 of xMax whose direction is 0 shifts it right, each side counted once. Atoms all
     * in one column test the first atom in both directions; an atomless group gives 0.0.
     */
    public static double bracketOffsetCalculate(Sgroup sgroup, double xMin, double xMax) {
        if (sgroup.getAtomCount() == 0) {
            return 0.0;
        }
        boolean has_subscript = false;
        double offset = 0.0;
        double diff = 0.20533333333333334;
        if (xMin != xMax) {
            for (MolAtom atom : sgroup.getAtomArray()) {
                if (atom.getX() - xMin < 0.2 && atom.getImplicitHcount() > 0) {
                    if (AtomLabelDirection.calculate(atom, new CTransform3D(),
                            atom.getImplicitHcount()) == 1) {
                        // signum(h - 1)/2 is 0 for one H and 0.5 for more, so the step is diff or
                        // 1.5 × diff; with two hydrogens that is 0.308, and a left and a right
                        // step of the same size cancel.
                        offset -= diff * (1 + Math.signum(atom.getImplicitHcount() - 1) / 2);
                        has_subscript = true;
                        break;
                    }
                }
            }
            for (MolAtom atom : sgroup.getAtomArray()) {
                if (xMax - atom.getX() < 0.2 && atom.getImplicitHcount() > 0) {
                    if (AtomLabelDirection.calculate(atom, new CTransform3D(),
                            atom.getImplicitHcount()) == 0) {
                        offset += diff * (1 + Math.signum(atom.getImplicitHcount() - 1) / 2);
                        has_subscript = true;
                        break;
                    }
                }
            }
        } else {
            if (sgroup.getAtom(0).getImplicitHcount() > 0) {
                if (AtomLabelDirection.calculate(sgroup.getAtom(0), new CTransform3D(),
                        sgroup.getAtom(0).getImplicitHcount()) == 1) {
                    offset -= diff * (1 + Math.signum(sgroup.getAtom(0).getImplicitHcount() - 1) / 2);
                    has_subscript = true;
                }
                if (AtomLabelDirection.calculate(sgroup.getAtom(0), new CTransform3D(),
                        sgroup.getAtom(0).getImplicitHcount()) == 0) {
                    offset += diff * (1 + Math.signum(sgroup.getAtom(0).getImplicitHcount() - 1) / 2);
                    has_subscript = true;
                }
            }
        }
        // The value returned when no label was found lies below -1, which arrangeSgBrackets reads
        // as no shift.
        return (has_subscript) ? offset : -1.9861006;
    }

    /**
     * Depth is 1 plus the deepest child that has no crossing bonds; children with crossing bonds
     * are ignored together with their subtrees. Example: a group with one such child, which has
     * none of its own, returns 2.
     */
    public static int getDeepness(Sgroup sgroup) {
        int bestLength = 0;
        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            if (sgroup.getChildSgroup(i).findCrossingBonds().length == 0) {
                bestLength = Math.max(getDeepness(sgroup.getChildSgroup(i)), bestLength);
            }
        }
        return bestLength + 1;
    }

    /**
     * Rotation by orientation radians about the z axis, centered on point.
     */
    public static CTransform3D getRotation(double orientation, DPoint3 point) {
        CTransform3D t = new CTransform3D();
        t.setIdentity();
        t.setRotation(0, 0, 1, orientation);
        t.setRotationCenter(point);
        return t;
    }

    /**
     * Chains, through the two mul calls, a rotation by -orientation, a mirror that negates y (m11
     * = -1) and a rotation by orientation, then centers the result on point.
     */
    public static CTransform3D getMirrorRotation(double orientation, DPoint3 point) {
        CTransform3D look = new CTransform3D();
        CTransform3D tMirror = new CTransform3D();

        look.setIdentity();
        look.setRotation(0, 0, 1, -orientation);
        tMirror.setIdentity();
        tMirror.m11 = -1.0;
        tMirror.mul(look);
        look.setRotation(0, 0, 1, orientation);
        look.mul(tMirror);
        look.setRotationCenter(point);
        return look;
    }

    /**
     * Tests [x1, x2] against [x3, x4], each given low end first; touching ends count, so [0, 1]
     * and [1, 2] overlap. When x1 ≤ x3 the first interval must reach x3, otherwise the second must
     * reach x1.
     */
    public static boolean overlap(double x1, double x2, double x3, double x4) {
        if (x1 <= x3) {
            if (x2 >= x3) {
                return true;
            }
        } else {
            // x3 < x1
            if (x1 <= x4) {
                return true;
            }
        }
        return false;
    }

    /**
     * 2D crossing test of two bonds: it rejects when their x or y ranges do not overlap, then
     * compares slopes and intersects the lines. Example: (0,0)-(2,2) against (0,2)-(2,0) gives
     * slopes 1 and -1 and intersection x = (0 - 0 + 2 - 0)/2 = 1, inside both ranges, so true.
     */
    public static boolean crossing(MolBond bond0, MolBond bond1) {
        MolAtom a10, a11, a20, a21;
        double x1, x2, y1, y2, x3, y3, x4, y4;
        double eps = 0.01;
        double sor;

        a10 = bond0.getAtom1();
        a11 = bond0.getAtom2();
        a20 = bond1.getAtom1();
        a21 = bond1.getAtom2();

        x1 = a10.getX();
        x2 = a11.getX();
        y1 = a10.getY();
        y2 = a11.getY();
        x3 = a20.getX();
        x4 = a21.getX();
        y3 = a20.getY();
        y4 = a21.getY();

        // x koordinatak overlapjei
        double minX0 = x1;
        double maxX0 = x2;
        if (x2 < x1) {
            minX0 = x2;
            maxX0 = x1;
        }
        double minX1 = x3;
        double maxX1 = x4;
        if (x4 < x3) {
            minX1 = x4;
            maxX1 = x3;
        }
        if (!overlap(minX0, maxX0, minX1, maxX1)) {
            return false;
        }

        // y koordinatak overlapjei
        double minY0 = y1;
        double maxY0 = y2;
        if (y2 < y1) {
            minY0 = y2;
            maxY0 = y1;
        }
        double minY1 = y3;
        double maxY1 = y4;
        if (y4 < y3) {
            minY1 = y4;
            maxY1 = y3;
        }
        if (!overlap(minY0, maxY0, minY1, maxY1)) {
            return false;
        }

        // szakaszok kereszmetszese

        double dx0 = x2 - x1,
                dx1 = x4 - x3,
                dy0 = y2 - y1,
                dy1 = y4 - y3,
                b0 = dy0 / dx0,
                b1 = dy1 / dx1;

        // Equal slopes with overlapping ranges are reported as crossing; a vertical bond's slope
        // is ±Infinity from dividing by zero, so two vertical bonds whose dy have the same sign
        // also land here.
        if (b0 == b1) {
            return true;
        }

        // a metszespont x koordinataja
        if (dx0 != 0 && dx1 != 0) {
            // From y1 + b0(x - x1) = y3 + b1(x - x3) follows x = (b0·x1 - b1·x3 + y3 - y1)/(b0 -
            // b1); when one bond is vertical its own x is the intersection.
            sor = (double) (b0 * x1 - b1 * x3 + y3 - y1) / (b0 - b1);
        } else {
            sor = 0;
            if (dx0 == 0) {
                sor = x2;
            }
            if (dx1 == 0) {
                sor = x3;
            }
        }

        // Only x is checked against both ranges, each widened by 0.01, so intersections at or just
        // past a bond end are accepted.
        if (sor >= minX0 - eps && sor <= maxX0 + eps && sor >= minX1 - eps && sor <= maxX1 + eps) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Atoms are compared by reference, so only the same atom object counts as shared.
     */
    public static boolean hasCommonAtom(MolBond bond0, MolBond bond1) {
        MolAtom a10, a11, a20, a21;

        a10 = bond0.getAtom1();
        a11 = bond0.getAtom2();
        a20 = bond1.getAtom1();
        a21 = bond1.getAtom2();
        if (a10 == a20 || a10 == a21 || a11 == a20 || a11 == a21) {
            return true;
        }
        return false;
    }

    /**
     * Places the ligand in the best free direction around the atom.
     * A bond length of -1 means the desired bond length of the two atoms.
     */
    public static void setBestLigandPosition(MolAtom a,
                                             MolAtom ligand,
                                             double bondlength) {


        // With exactly two bonds the ligand is placed from the other neighbour: that neighbour's
        // direction, rescaled to the bond length, is passed to getNextDirection with factor 1 and
        // direction -1 and an angle of π when the first bond is triple, else 2π/3. The ligand gets
        // z = 0 in this branch.
        if (a.getBondCount() == 2) {
            MolAtom aligand = getRotatableAtom(a, ligand);
            double stepAngle = a.getBond(0).getType() == MolBond.TRIPLE ? Math.PI : Math.PI * 2 / 3;
            DPoint3 aligandPos = setBondLength(a, ligand, bondlength, aligand);
            float[] point = GeomUtil.getNextDirection(a.getLocation(), aligandPos, 1, -1, stepAngle);
            ligand.setXYZ(point[0], point[1], 0);
        } else {
            // Otherwise the angles of all bonds but the last are sorted, their gaps sorted in
            // ascending order with the angles kept aligned, and the new angle is the middle of the
            // widest gap, which ends up last.
            int[][] idx = bondIndices1(a);
            double[] angles = bondAngles(a, idx[1]);

            double[] diffAngleValues = calcAngleDiffs(angles, idx[1], (idx[0].length > 0 ? idx[0] : null));
            sortDiffs(diffAngleValues, angles, idx[1], (idx[0].length > 0 ? idx[0] : null));

            // Example: other ligands at 0 and 2π/3 give gaps 2π/3 and 4π/3; the widest starts at
            // 2π/3, so the new angle is 2π/3 + 2π/3 = 4π/3.
            double nextAngle = calcNextAngle(angles, diffAngleValues, idx[1].length - 1);

            // -1 asks for the desired length of the two elements with bond type 1 and dimension 2.
            bondlength = bondlength == -1 ?
                    MolBond.desiredLength(a.getAtno(), ligand.getAtno(), 1, 2) :
                    bondlength;

            // The ligand keeps a's z in this branch.
            ligand.setXYZ(a.getX() + bondlength * Math.cos(nextAngle),
                    a.getY() + bondlength * Math.sin(nextAngle), a.getZ());
        }
    }

    /**
     * Returns the point on the ray from atom toward aligand at bondlength from atom, without
     * moving aligand; -1 again means the desired length. Example: aligand 2.0 away with bondlength
     * 1.54 gives a factor of 0.77.
     */
    private static DPoint3 setBondLength(MolAtom atom,
                                         MolAtom nextLigand,
                                         double bondlength, MolAtom aligand) {
        double bondLength = atom.getLocation().distance(aligand.getLocation());

        bondlength = bondlength == -1 ?
                MolBond.desiredLength(atom.getAtno(), nextLigand.getAtno(), 1, 2) :
                bondlength;

        DPoint3 src = atom.getLocation();
        DPoint3 dst = aligand.getLocation();

        double a = bondlength / bondLength;
        return new DPoint3(src.x + a * (dst.x - src.x),
                src.y + a * (dst.y - src.y),
                src.z + a * (dst.z - src.z));
    }

    /**
     * Returns a's neighbour through bond 1 unless that is the ligand itself, then the neighbour
     * through bond 0; with two bonds this is the neighbour that is not the ligand.
     */
    private static MolAtom getRotatableAtom(MolAtom a, MolAtom ligand) {
        MolAtom aligand = a.getBond(1).getOtherAtom(a);
        MolAtom a1 = a.getBond(0).getOtherAtom(a);

        if (ligand == aligand) {
            aligand = a1;
        }
        return aligand;
    }

    /**
     * i0 is the index of the last, widest gap: -1 when there are no other ligands, which gives π
     * (negative x), and 0 with one, which gives the fixed π/3; otherwise the middle of gap i0.
     */
    private static double calcNextAngle(double[] angles, double[] diffAngleValues, int i0) {
        double nextAngle = 0;
        switch (i0) {
            case -1:
                nextAngle = Math.PI;
                break;
            case 0:
                nextAngle = Math.PI / 3;
                break;
            default:
                nextAngle = diffAngleValues[i0] / 2 + angles[i0];
        }
        return nextAngle;
    }

    /**
     * ret[1] lists the bond indices 0 to n-2, leaving out the last bond; ret[0] has the same
     * length only when at least one ligand, the last included, has more than one bond, and then
     * flags each listed ligand +1 if it has further bonds and -1 if it is terminal; otherwise
     * ret[0] is empty.
     */
    public static int[][] bondIndices1(MolAtom atom) {
        int[][] ret = new int[2][];
        int pnum = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getLigand(i).getBondCount() > 1) {
                pnum++;
                break;
            }
        }
        ret[0] = new int[pnum * (atom.getBondCount() - 1)];
        ret[1] = new int[atom.getBondCount() - 1];

        for (int i = 0; i < atom.getBondCount() - 1; i++) {
            if (atom.getLigand(i).getBondCount() > 1) {
                if (pnum > 0) {
                    ret[0][i] = 1;
                }
                ret[1][i] = i;
            } else {
                if (pnum > 0) {
                    ret[0][i] = -1;
                }
                ret[1][i] = i;
            }
        }
        return ret;
    }

    /**
     * Ascending exchange sort on the gaps that swaps angles, ligand indices and, when given, the
     * flags along with them, so angles[i] stays the start of gap diffs[i].
     */
    public static void sortDiffs(double[] diffAngleValues, double[] angles,
                                 int[] ligandIdx, int[] atomIdx) {
        int atoms_count = diffAngleValues.length;
        double TmpDiffAngleValues;
        double TmpAngles;
        int TmpAtomIdx, TmpLigandIdx;
        for (int i = 0; i < atoms_count; i++) {
            for (int j = i + 1; j < atoms_count; j++) {
                if (diffAngleValues[i] > diffAngleValues[j]) {
                    // angle differences
                    TmpDiffAngleValues = diffAngleValues[i];
                    diffAngleValues[i] = diffAngleValues[j];
                    diffAngleValues[j] = TmpDiffAngleValues;

                    // angles
                    TmpAngles = angles[i];
                    angles[i] = angles[j];
                    angles[j] = TmpAngles;

                    // LigandIdx
                    TmpAtomIdx = ligandIdx[i];
                    ligandIdx[i] = ligandIdx[j];
                    ligandIdx[j] = TmpAtomIdx;

                    if (atomIdx != null) {
                        TmpLigandIdx = atomIdx[i];
                        atomIdx[i] = atomIdx[j];
                        atomIdx[j] = TmpLigandIdx;
                    }
                }
            }
        }
    }

    /**
     * Returns the direction point rotated around origin by factor * idirection * angle radians.
     *
     * @param origin     center of the rotation
     * @param direction  point to rotate
     * @param factor     multiplier of the angle
     * @param idirection sign of the rotation
     * @param angle      rotation angle in radians
     */
    public static float[] getNextDirection(DPoint3 origin, DPoint3 direction,
                                           int factor, int idirection, double angle) {
        // Works in float and in the xy plane only: the offset from origin is rotated and origin
        // added back, the z of both points being ignored.
        float[] newDirection = new float[2];
        newDirection[0] = (float) (direction.x - origin.x);
        newDirection[1] = (float) (direction.y - origin.y);

        GeomCalc.rotateZ(newDirection, (float) Math.sin(factor * idirection * angle),
                (float) Math.cos(factor * idirection * angle));

        newDirection[0] = (float) (newDirection[0] + origin.x);
        newDirection[1] = (float) (newDirection[1] + origin.y);

        return newDirection;
    }

    /**
     * Checks if the given points form a rectangle
     *
     * @param p0
     * @param p1
     * @param p2
     * @param p3
     * @return boolean, true if conditions meet, else false
     */
    public static boolean isRectangle(DPoint3 p0, DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        // Angles are tested at p1, p0 and p3, which fixes the corner order p0, p1, p3, p2, and the
        // last term compares the opposite sides p0-p1 and p2-p3; the non-short-circuit & evaluates
        // every term. EPS allows 0.1 rad (about 5.7°) and 0.1 in length.
        return Math.abs(calculateAngle(p0, p3, p1) - Math.PI / 2) <
                EPS & Math.abs(calculateAngle(p1, p2, p0) - Math.PI / 2) <
                EPS & Math.abs(calculateAngle(p2, p1, p3) - Math.PI / 2) <
                EPS & Math.abs(calculateAngle(p3, p0, p1) - Math.PI / 2) <
                EPS & Math.abs((p0.distance(p1) - p2.distance(p3))) < EPS;
    }

    /**
     * Returns with the point which stands in top left position
     *
     * @param points
     * @return DPoint3
     */
    public static DPoint3 findTopLeft(DPoint3[] points) {
        // Keeps the last point that is at least as far left and at least as high as the current
        // pick; when no point beats the first in both, the first is returned, e.g. (0,0) for (0,0)
        // and (1,1). An empty array throws ArrayIndexOutOfBoundsException.
        int topLeftInd = 0;
        for (int i = 0; i < points.length; i++) {
            if (points[i].x <= points[topLeftInd].x &
                    points[i].y >= points[topLeftInd].y) {
                topLeftInd = i;
            }
        }
        return points[topLeftInd];
    }

    /**
     * Returns with the point which stands in bottom right position.
     *
     * @param points
     * @return DPoint3
     */
    public static DPoint3 findBottomRight(DPoint3[] points) {
        // Same rule with at least as far right and at least as low.
        int bottomRightInd = 0;
        for (int i = 0; i < points.length; i++) {
            if (points[i].x >= points[bottomRightInd].x &
                    points[i].y <= points[bottomRightInd].y) {
                bottomRightInd = i;
            }
        }
        return points[bottomRightInd];
    }

    /**
     * Calculates simple bracket coordinates from the crossing bonds of the repeating unit,
     * or from the atom coordinates if it has no crossing bonds.
     *
     * @return double[][]
     */
    public static double[][] getSimpleBracketCoords(RepeatingUnitSgroup super_) {
        // For each crossing bond a row of nine values: first end point x, y, z, second end point
        // x, y, z and three zeros; without crossing bonds the box form built from the atoms and
        // child groups is returned instead.
        MolBond[] bs = super_.findCrossingBonds();
        if (bs.length == 0) {
            return getBracketCoordsfromChildren(super_);
        }

        double[][] ret = new double[bs.length][9];
        for (int i = 0; i < bs.length; i++) {
            MolAtom a0 = super_.contains(bs[i].getAtom1()) ? bs[i].getAtom1() : bs[i].getAtom2();
            DPoint3[] points = GeomUtil.calcSimplePolymerBracket(
                    a0.getLocation(),
                    bs[i].getOtherAtom(a0).getLocation(), 0.7);

            // points[2] is the tick end of points[0], shifted toward the inner atom; when it lies
            // to the right the lower end is put first, otherwise the upper end.
            if (points[0].x < points[2].x) {
                if (points[0].y > points[1].y) {
                    DPoint3 tmpDPoint3 = points[0];
                    points[0] = points[1];
                    points[1] = tmpDPoint3;
                }
            } else {
                if (points[0].y < points[1].y) {
                    DPoint3 tmpDPoint3 = points[0];
                    points[0] = points[1];
                    points[1] = tmpDPoint3;
                }
            }

            ret[i][0] = points[0].x;
            ret[i][1] = points[0].y;
            ret[i][2] = points[0].z;
            ret[i][3] = points[1].x;
            ret[i][4] = points[1].y;
            ret[i][5] = points[1].z;
            ret[i][6] = 0.0;
            ret[i][7] = 0.0;
            ret[i][8] = 0.0;
        }
        return ret;
    }


    /**
     * Calculates the bracket coordinates around the atoms of the S-group.
     *
     * @param s
     * @return double[][];
     */
    public static double[][] getBracketCoords(Sgroup s) {
        // Row 1 is the left bracket from bottom to top and row 0 the right bracket from top to
        // bottom, at a margin of 0.784 around the group's atom box; z and the last three entries
        // stay 0. Example: atoms spanning x 0 to 2 and y 0 to 1 put the left bracket at x = -0.784
        // from y -0.784 to 1.784.
        double[][] ret = new double[2][9];
        double max_x = -Double.MAX_VALUE;
        double min_x = Double.MAX_VALUE;
        double max_y = -Double.MAX_VALUE;
        double min_y = Double.MAX_VALUE;
        double x, y;

        MolAtom[] tempAtoms = s.getAtomArray();
        for (MolAtom a : tempAtoms) {
            x = a.getX();
            if (x > max_x) {
                max_x = x;
            }
            if (x < min_x) {
                min_x = x;
            }
            y = a.getY();
            if (y > max_y) {
                max_y = y;
            }
            if (y < min_y) {
                min_y = y;
            }
        }

        double bracketMargin = 0.7840000000000001;

        ret[1][0] = min_x - bracketMargin;
        ret[1][1] = min_y - bracketMargin;
        ret[1][2] = 0.0;
        ret[1][3] = min_x - bracketMargin;
        ret[1][4] = max_y + bracketMargin;
        ret[1][5] = 0.0;

        ret[0][0] = max_x + bracketMargin;
        ret[0][1] = max_y + bracketMargin;
        ret[0][2] = 0.0;
        ret[0][3] = max_x + bracketMargin;
        ret[0][4] = min_y - bracketMargin;
        ret[0][5] = 0.0;

        return ret;
    }

    /**
     * Calculates the bracket coordinates based on the S-group's atom coordinates and its child S-groups.
     *
     * @param s0
     * @return double[][]
     */
    public static double[][] getBracketCoordsfromChildren(Sgroup s0) {
        // Recursively merges each child's box, widened by sdiff on the left, bottom and top and by
        // longestFieldVar on the right, into the group's own box by keeping the smaller left and
        // bottom values and the larger right and top ones.
        double[][] b0 = getBracketCoords(s0);
        Sgroup s1;
        double[][] b1;
        double sdiff = 0.5133333333333333;
        for (int i = 0; i < s0.getChildSgroupCount(); i++) {
            s1 = s0.getChildSgroup(i);
            b1 = getBracketCoordsfromChildren(s1);
            // The widths come from this group's subscript, with carets removed, and superscript,
            // not from the child's; longestFieldVar = sdiff × the longer length + 2.0, so a
            // one-character subscript gives about 2.513.
            int superNum = (s0.getSubscript() == null ? 0 : removeCaret(s0.getSubscript()).length());
            int subNum = (s0.getSuperscript() == null ? 0 : s0.getSuperscript().length());
            double longestFieldVar = sdiff * Math.max(superNum, subNum) + 2.0;

            // balalso az x-re allo
            b1[1][1] -= sdiff;
            b1[0][4] -= sdiff;
            // baloldali x-re allo
            b1[1][0] -= sdiff;
            b1[1][3] -= sdiff;
            // jobaloldali y-re allo
            b1[1][4] += sdiff;
            // jobboldali y-re allo
            b1[0][1] += sdiff;
            b1[0][3] += longestFieldVar;
            b1[0][0] += longestFieldVar;
            if (b0 == null) {
                b0 = b1;
            } else {
                // b0 be beletenni a rekurziv hivasbol kapott
                // kisebb bal felso es nagyobb jobb also
                b0[1][0] = Math.min(b0[1][0], b1[1][0]);
                b0[1][1] = Math.min(b0[1][1], b1[1][1]);
                b0[1][3] = Math.min(b0[1][3], b1[1][3]);
                b0[0][4] = Math.min(b0[0][4], b1[0][4]);
                b0[1][4] = Math.max(b0[1][4], b1[1][4]);
                b0[0][1] = Math.max(b0[0][1], b1[0][1]);
                b0[0][3] = Math.max(b0[0][3], b1[0][3]);
                b0[0][0] = Math.max(b0[0][0], b1[0][0]);
            }
        }
        return b0;
    }

    /**
     * Replaces an optional backslash, a caret and the single letter or digit after it by that
     * character, so "a^2" becomes "a2"; a caret not followed by a letter or digit stays.
     */
    public static String removeCaret(String s0) {
        return CARET_TO_REMOVE_PATTERN.matcher(s0).replaceAll("$1");
    }

    /**
     * Point dividing p0–p1 so its distances to p0 and p1 are in ratio m0 : 1 for positive m0; m0 =
     * 1 gives the midpoint and m0 = 0 gives p0.
     */
    public static DPoint3 calcDividingPoint(DPoint3 p0,
                                            DPoint3 p1, double m0) {
        DPoint3 p = new DPoint3();
        p.x = (p0.x + m0 * p1.x) / (1 + m0);
        p.y = (p0.y + m0 * p1.y) / (1 + m0);
        p.z = (p0.z + m0 * p1.z) / (1 + m0);
        return p;
    }

    public static DPoint3[] calcSimplePolymerBracket(DPoint3 p0, DPoint3 p1, double pos) {
        DPoint3 p2;
        DPoint3[] points = new DPoint3[4];
        double dd = p0.distance(p1);
        double segment = 1.2 * 0.77;
        double nx = (p0.x - p1.x) / dd;
        double ny = (p0.y - p1.y) / dd;
        double dx, dy;

        p2 = calcDividingPoint(p0, p1, pos);

        // (-ny, nx) is the unit vector (nx, ny), which points from p1 to p0, turned by 90°.
        dx = -ny;
        dy = nx;

        dx *= segment;
        dy *= segment;

        double bl = p2.x - dx;
        double bb = p2.y - dy;
        double br = p2.x + dx;
        double bt = p2.y + dy;

        points[0] = new DPoint3(bl, bb, p2.z);
        points[1] = new DPoint3(br, bt, p2.z);

        DPoint3[] chpoints = calcBracketEndPoints(
                points, p0, 0.5 * 0.77);
        points[2] = chpoints[0];
        points[3] = chpoints[1];

        return points;
    }

    /**
     * Finds the foot pp of the perpendicular from p0 onto the line through the two ends by the law
     * of cosines, m0 being its distance from points[0] and m1 the ratio for the dividing formula,
     * then shifts both ends by sha along the unit vector from pp to p0. In the symmetric example
     * above m0 = a/2, m1 = 1 and pp is the midpoint.
     */
    public static DPoint3[] calcBracketEndPoints(
            DPoint3[] points, DPoint3 p0, double sha) {
        DPoint3[] retp = new DPoint3[2];
        double a = points[0].distance(points[1]);
        double a0 = points[0].distance(p0);
        double a1 = points[1].distance(p0);
        double m0 = (a0 * a0 - a1 * a1 + a * a) / (2 * a);
        double m1 = m0 / (a - m0);
        DPoint3 pp = new DPoint3((points[0].x + m1 * points[1].x) / (1 + m1),
                (points[0].y + m1 * points[1].y) / (1 + m1),
                (points[0].z + m1 * points[1].z) / (1 + m1));

        double pd = p0.distance(pp);
        double nx = (p0.x - pp.x) / pd;
        double ny = (p0.y - pp.y) / pd;
        double nz = (p0.z - pp.z) / pd;

        retp[0] = new DPoint3(points[0].x + sha * nx, points[0].y + sha * ny, points[0].z + sha * nz);
        retp[1] = new DPoint3(points[1].x + sha * nx, points[1].y + sha * ny, points[1].z + sha * nz);

        return retp;
    }

    /**
     * Brackets and point sets are paired by index up to the shorter list; each bracket gets the
     * first end, its tick, the other tick and the other end, in that order.
     */
    public static void arrangeSruBracketCoords(RepeatingUnitSgroup ru) {
        List brackets = ru.getBrackets();
        List points = getSruBracketsPoints(ru);
        for (int i = 0; i < brackets.size() && i < points.size(); i++) {
            MBracket bracket = (MBracket) brackets.get(i);
            MPoint[] mpoints = new MPoint[4];
            mpoints[0] = new MPoint(((DPoint3[]) points.get(i))[0]);
            mpoints[1] = new MPoint(((DPoint3[]) points.get(i))[2]);
            mpoints[2] = new MPoint(((DPoint3[]) points.get(i))[3]);
            mpoints[3] = new MPoint(((DPoint3[]) points.get(i))[1]);
            bracket.setPoints(mpoints);
        }
    }

    /**
     * Crossing bonds are visited from last to first, so the point sets come in reverse order of
     * findCrossingBonds.
     */
    public static List<DPoint3[]> getSruBracketsPoints(RepeatingUnitSgroup ru) {
        MolBond[] cbs = ru.findCrossingBonds();
        List ret = new ArrayList();
        for (int i = cbs.length - 1; i >= 0; --i) {
            ret.add(generateSimplePolymerBracketPoints(ru, cbs, i));
        }
        return ret;
    }

    /**
     * u is the parameter of each atom's projection on the line from fromCoords to toCoords,
     * dividing by the squared length so u is 0 at from and 1 at to. Example: from (0,0,0) to
     * (2,0,0) gives v = (0.5,0,0), and an atom at (3,1,0) gets u = 1.5. An empty molecule adds two
     * values for its location shifted ±CCLENGTH in x; a zero-length line or no molecules gives the
     * single value 0.
     */
    private static DoubleVector calcUValuesFor(DPoint3 fromCoords, DPoint3 toCoords, List<Molecule> molecules) {

        DoubleVector uValues = new DoubleVector();

        double vx = toCoords.x - fromCoords.x;
        double vy = toCoords.y - fromCoords.y;
        double vz = toCoords.z - fromCoords.z;

        double lz = vx * vx + vy * vy + vz * vz;

        if (lz == 0 || molecules.size() == 0) {
            uValues.add(0.0);
            return uValues;
        }
        vx /= lz;
        vy /= lz;
        vz /= lz;

        for (int j = molecules.size() - 1; j >= 0; --j) {
            Molecule mol = molecules.get(j);
            if (mol.isEmpty()) {
                DPoint3 pos = mol.getLocation();
                uValues.add(vx * (pos.x - fromCoords.x + GeomUtil.CCLENGTH) + vy * (pos.y - fromCoords.y) + vz * (pos.z - fromCoords.z));
                uValues.add(vx * (pos.x - fromCoords.x - GeomUtil.CCLENGTH) + vy * (pos.y - fromCoords.y) + vz * (pos.z - fromCoords.z));
            } else {
                for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
                    DPoint3 pos = mol.getAtom(i).getLocation();
                    uValues.add(vx * (pos.x - fromCoords.x) + vy * (pos.y - fromCoords.y) + vz * (pos.z - fromCoords.z));
                }
            }
        }
        return uValues;
    }

    /**
     * Largest u after sorting; a value above 1 means atoms reach past toCoords along the line.
     */
    public static double getMaxUFor(DPoint3 fromCoords, DPoint3 toCoords, List<Molecule> molecules) {
        DoubleVector uValues = calcUValuesFor(fromCoords, toCoords, molecules);
        uValues.sort();
        return uValues.lastElement();
    }

    /**
     * Smallest u after sorting; a negative value means atoms lie behind fromCoords along the line.
     */
    public static double getMinUFor(DPoint3 fromCoords, DPoint3 toCoords, List<Molecule> molecules) {
        DoubleVector uValues = calcUValuesFor(fromCoords, toCoords, molecules);
        uValues.sort();
        return uValues.firstElement();
    }

}
