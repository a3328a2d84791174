/*
 * Works out drawing geometry for the bonds and rings of a 2D molecule picture, using atom
 * coordinates indexed the same way as the graph's atoms. For double and aromatic bonds it decides
 * whether the second line is centred or which side it goes to, judged from ring centres, the
 * positions of neighbours and bonds of the same type, and calcLineEnd gives how far such a line is
 * cut back at an atom. For a ring, calculateRingCoords walks the ring atoms into the bonds and
 * ringPoints fields, sorts the polygon into regular, odd-sized or even-sized cases, and writes a
 * centre, two radius lengths and an angle into a six-slot array, shrinking or shifting them next
 * to bold or flagged bonds. Those fields are scratch state filled and emptied within one
 * calculateRingCoords call, and a map kept by the caller lets later calls skip a ring that has
 * already been handled.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds one picture's coordinates and graph plus the ring scratch state; every atom lookup goes
 * through graph.indexOf and then coords at that index, so coords must be ordered like the graph's
 * atoms.
 */
public class AromatiCalc {
    /**
     * Atom positions indexed by the graph's atom index; the side and ring tests read only x and y,
     * and z only enters when ring centres are averaged.
     */
    private transient DPoint3[] coords;
    private MoleculeGraph graph;
    /**
     * Ring bonds in walk order, filled by collectRingPath; bond i joins ringPoints i and i+1, and
     * the last bond closes the ring. It is emptied on every return of calculateRingCoords that
     * follows the walk.
     */
    private List<MolBond> bonds = null;
    /**
     * Ring size of the latest calculateRingCoords call; every ring helper reads it for index
     * wrapping and polygon formulas.
     */
    private int numAtoms = 0;
    /**
     * Ring vertex positions in walk order. The walk leaves the first point repeated at the end,
     * and calculateRingCoords removes that copy after the angle pass, so the geometry helpers see
     * exactly numAtoms points.
     */
    private List<DPoint3> ringPoints = null;

    /**
     * Only the references are stored, and both scratch lists start empty.
     */
    public AromatiCalc(DPoint3[] coords, MoleculeGraph graph) {
        this.coords = coords;
        this.graph = graph;
        this.ringPoints = new ArrayList<DPoint3>();
        this.bonds = new ArrayList<MolBond>();
    }

    /**
     * The bond and the bond end atom will be traversed with paralel lines.
     * The cut property of this line will be calculated by this method.
     *
     * @param lb
     *            bond to be traversed
     * @param start
     *            bond start point
     * @param side
     *            which side should be calculated
     * @return cut property
     */
    public double calcLineEnd(MolBond lb, MolAtom start, int side) {
        // The result comes from the neighbour of start, other than across lb and other than
        // hydrogen, that lies furthest toward the requested side. Its angle with the continuation
        // of lb gives tan(angle/2), capped at 1 from 90 degrees upward. In a regular hexagon the
        // interior angle is 120 degrees, so the continuation angle is 60 and the result is
        // tan(30°) ≈ 0.577. With no qualifying neighbour minval stays 1, acos gives 0, and the
        // result is 0.
        double dval, maxval = -1.0, minval = 1.0;
        DPoint3 start_point, end_point;
        int endid;
        int stpos;
        MolAtom end = lb.getOtherAtom(start);
        double vectAx, vectAy, vectBx, vectBy, vectLen;

        // Both ends are turned into graph indices because coords is indexed that way.
        endid = this.graph.indexOf(end);
        stpos = this.graph.indexOf(start);

        // -1 reports that a bond atom is missing from the graph, before any geometry is done.
        if ((endid == -1) || (stpos == -1)) {
            return -1;
        }

        end_point = this.coords[endid];
        start_point = this.coords[stpos];

        // Unit vector A points from the far atom toward start, that is, along the continuation of
        // lb past start.
        vectAx = start_point.x - end_point.x;
        vectAy = start_point.y - end_point.y;
        vectLen = Math.sqrt(vectAx * vectAx + vectAy * vectAy);
        // Coincident bond ends give no direction and are reported as -1, like a missing atom.
        if (vectLen == 0) {
            return -1;
        }
        vectAx = vectAx / vectLen;
        vectAy = vectAy / vectLen;

        // Every bond of start is visited, lb included; lb only costs an index lookup and is
        // skipped below.
        for (int i = 0; i < start.getBondCount(); i++) {
            MolBond bond = start.getBond(i);
            MolAtom a = bond.getOtherAtom(start);

            // stpos is reused for the neighbour's index. A neighbour outside the graph ends the
            // whole calculation with 0 instead of being skipped.
            stpos = this.graph.indexOf(a);
            if (stpos == -1) {
                return 0;
            }

            end_point = this.coords[stpos];

            if (bond != lb) {
                // The test is on the neighbour's atomic number, so bonds to explicit hydrogen
                // neighbours are skipped and do not cut the line end.
                if (a.getAtno() != 1) // explicit hydrogen should not cut
                {
                    // B is the unit vector from start toward this neighbour.
                    vectBx = end_point.x - start_point.x;
                    vectBy = end_point.y - start_point.y;
                    vectLen = Math.sqrt(vectBx * vectBx + vectBy * vectBy);
                    // A neighbour lying exactly on start also ends the call with 0.
                    if (vectLen == 0) {
                        return 0;
                    }
                    vectBx = vectBx / vectLen;
                    vectBy = vectBy / vectLen;
                    // The 2D cross product A×B is the sine of the angle from A to B, signed by the
                    // direction of turn. Multiplying by side, expected to be +1 or -1, makes the
                    // requested side positive.
                    dval = vectAx * vectBy - vectAy * vectBx;
                    dval = side * dval;
                    // Only the neighbour with the largest signed sine is kept, and its dot product
                    // (the cosine of the same angle) replaces minval. Because maxval starts at -1,
                    // a neighbour needs a signed sine above -1 to be chosen.
                    if (dval > maxval) {
                        maxval = dval;
                        minval = vectAx * vectBx + vectAy * vectBy;
                    }
                }
            }
        }

        // acos turns the stored cosine into the angle, in 0..π, between the continuation of lb and
        // the chosen neighbour.
        minval = Math.acos(minval);
        // Angles of 90 degrees or more give a fixed factor of 1. Smaller angles give tan(angle/2),
        // which rises from 0 toward 1 as the angle nears 90 degrees.
        if (minval < Math.PI / 2) {
            minval = Math.tan(minval / 2);
        } else {
            minval = 1;
        }
        return minval;
    }

    /**
     * Ring size from the latest calculateRingCoords call that got past its argument check; 0
     * before any such call.
     */
    public int getNumAtoms() {
        return this.numAtoms;
    }

    /**
     * Here atomRings maps an atom index to the indices of the rings holding that atom. The result
     * is the intersection of the two bond atoms' lists, in the order of atom1's list. Both atoms
     * must be in the graph, because their indices are used directly to index atomRings. Example:
     * atom1 in rings {0,2} and atom2 in {2,3} give [2].
     */
    public ArrayList<Integer> getRingsContainingBond(MolBond bond, int[][] atomRings) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        ArrayList<Integer> rings = new ArrayList<Integer>();

        int pos1 = this.graph.indexOf(atom1);
        int pos2 = this.graph.indexOf(atom2);

        // sz1 and sz2 are the numbers of rings each atom belongs to; an atom in no ring gives an
        // empty result.
        int sz1 = atomRings[pos1].length;
        int sz2 = atomRings[pos2].length;

        for (int j = 0; j < sz1; j++) {
            boolean found = false;

            // found stops the inner scan at the first match, so a ring listed once per atom is
            // added once.
            for (int k = 0; (k < sz2) && !found; k++) {
                if (atomRings[pos1][j] == atomRings[pos2][k]) {
                    rings.add(atomRings[pos1][j]);
                    found = true;
                }
            }
        }
        return rings;
    }

    /**
     * Here the second argument is indexed by ring index and holds that ring's atom indices. A ring
     * is kept only if every bond joining two of its atoms has type MolBond.AROMATIC; bonds that
     * leave the ring are ignored. Each kept ring is returned as its list of atom indices, and an
     * empty input gives an empty result.
     */
    public ArrayList<ArrayList<Integer>> getAromaticRings(ArrayList<Integer> rings, int[][] atomRings) {
        ArrayList<ArrayList<Integer>> validRings = new ArrayList<ArrayList<Integer>>();

        for (Integer ringIndex : rings) {
            Integer ringIdx = ringIndex;
            int atomCnt = atomRings[ringIdx.intValue()].length;

            ArrayList<Integer> ringAtoms = new ArrayList<Integer>();

            for (int i = 0; i < atomCnt; i++) {
                ringAtoms.add(Integer.valueOf(atomRings[ringIdx.intValue()][i]));
            }

            boolean aromaticRing = true;

            // The atom loop stops after the first atom with a non-aromatic in-ring bond, though
            // all bonds of that atom are still scanned.
            for (int j = 0; (j < atomCnt) && aromaticRing; j++) {
                MolAtom atom;

                // getAtom takes the graph index stored in the ring's atom list.
                atom = this.graph.getAtom((ringAtoms.get(j)).intValue());

                int cnt = atom.getBondCount();
                for (int i = 0; i < cnt; i++) {
                    MolBond bond = atom.getBond(i);
                    MolAtom atom2 = bond.getOtherAtom(atom);

                    // contains compares the boxed index by equals, so the match is by value.
                    boolean pos = ringAtoms.contains(this.graph.indexOf(atom2));
                    if (pos && bond.getType() != MolBond.AROMATIC) {
                        aromaticRing = false;
                    }
                }
            }

            if (aromaticRing == true) {
                validRings.add(ringAtoms);
            }

        }
        return validRings;
    }

    /**
     * Same as the full overload with both offsets set to 0, so only the degree and same-type rules
     * of isAmbiguousSide can centre the bond.
     */
    public int calcDoubleBondSidedness(
            MolBond bond,
            MolAtom atom1, MolAtom atom2,
            DPoint3 point1, DPoint3 point2,
            int[][] ringAtoms,
            int[][] atomRings) {
        return this.calcDoubleBondSidedness(bond, atom1, atom2, point1, point2, 0, 0, ringAtoms, atomRings);
    }

    /**
     * Returns 0 for a centred second line; otherwise the sign tells which side of the line from p1
     * to p2 gets the second line, in the sense used by DrawingUtil.getBondSideToPoint. Here
     * ringAtoms maps a ring index to atom indices and atomRings maps an atom index to ring
     * indices. Ring bonds point to a ring centre, and other bonds point to the side that holds
     * most of their neighbours.
     */
    public int calcDoubleBondSidedness(
            MolBond curr_bond,
            MolAtom real_start, MolAtom real_end,
            DPoint3 p1, DPoint3 p2,
            int offset1, int offset2,
            int[][] ringAtoms,
            int[][] atomRings) {

        // side is a fixed multiplier of +1 on every value returned.
        int side = 1;

        DPoint3 end_point = new DPoint3(p2);
        DPoint3 start_point = new DPoint3(p1);

        MolAtom start = real_start,
                end = real_end;
        int num_off1 = offset1,
                num_off2 = offset2;
        int sides;

        int num1 = start.getBondCount();
        int num2 = end.getBondCount();
        // The two flag bits selected by 0x30 take part in the plain-bond test; any nonzero value
        // there skips the centring check.
        int dir = (curr_bond.getFlags() & 0x30);
        if (!curr_bond.isBold()
                && !curr_bond.isHashed()
                && dir == 0) {
            // Only plain bonds reach this test, so bold, hashed or flagged bonds always get a
            // side.
            if (this.isAmbiguousSide(curr_bond, start, end,
                    start_point, end_point,
                    num_off1, num_off2, num1, num2)) {
                return 0;
            }
        }

        // rings only needs both atoms to share a ring, so it can be non-empty for a bond that is
        // not itself a ring bond; both conditions must hold before a ring centre is used.
        ArrayList<Integer> rings = this.getRingsContainingBond(curr_bond, atomRings);
        int ringpos = this.graph.indexOf(curr_bond);

        if (this.graph.isRingBond(ringpos) && (rings.size() != 0)) {
            // With one ring the second line goes toward that ring's atom centroid. With two or
            // more, calculcatesRingPairSidedness chooses between the first two listed.
            if (rings.size() == 1) {
                return side * DrawingUtil.getBondSideToPoint(start_point, end_point,
                                                             this.calcRingCentre(ringAtoms[rings.get(0).intValue()]));
            } else {
                return side * calculcatesRingPairSidedness(curr_bond,
                                                           start, end,
                                                           start_point, end_point, ringAtoms,
                                                           rings);
            }
        } else {
            // Non-ring bonds follow the majority of the neighbour atoms at both ends, clamped to
            // -1, 0 or 1.
            sides = this.calcNeighbourSideSum(curr_bond, start, end,
                                              num1, num2, start_point, end_point);
            //Break ties based on horizontal position
            if ((sides == 0) && (Math.abs(end_point.y - start_point.y) < 0.01)) {
                return (end_point.x < start_point.x) ? (side) : (-1 * side);
            } else if (sides == 0) {
                return side;
            } else {
                return (sides * side);
            }
        }
    }

    /**
     * Maps the sidedness to an alignment: 0 to centre, negative to right, positive to left.
     */
    public DoubleBondAlignment.Value calcDoubleBondAlignment(
            MolBond curr_bond,
            MolAtom real_start, MolAtom real_end,
            DPoint3 p1, DPoint3 p2,
            int offset1, int offset2,
            int[][] ringAtoms,
            int[][] atomRings) {

        int sides;

        sides = this.calcDoubleBondSidedness(curr_bond, real_start, real_end,
                                             p1, p2, offset1, offset2,
                                             ringAtoms, atomRings);
        return (sides == 0) ? (DoubleBondAlignment.Value.ALIGN_CENTER) : ((sides < 0) ? (DoubleBondAlignment.Value.ALIGN_RIGHT) : (DoubleBondAlignment.Value.ALIGN_LEFT));
    }

    /**
     * Same mapping as calcDoubleBondAlignment, but fed by calcAromaticBondSidedness, which has no
     * centring check of its own.
     */
    public DoubleBondAlignment.Value calcAromaticBondAlignment(
            MolBond curr_bond,
            MolAtom real_start, MolAtom real_end,
            DPoint3 p1, DPoint3 p2,
            int[][] ringAtoms,
            int[][] atomRings) {

        int sides;

        sides = this.calcAromaticBondSidedness(curr_bond, real_start, real_end,
                                               p1, p2, ringAtoms, atomRings);
        return (sides == 0) ? (DoubleBondAlignment.Value.ALIGN_CENTER) : ((sides < 0) ? (DoubleBondAlignment.Value.ALIGN_RIGHT) : (DoubleBondAlignment.Value.ALIGN_LEFT));
    }

    /**
     * Neighbours joined by bonds of the same type as curr_bond vote first, and the majority side
     * wins. On a tie, or when no such neighbours exist, ring bonds use the single ring's centre or
     * the two-ring rule, and more than two rings or none give +1. Non-ring bonds use the
     * horizontal tie-break.
     */
    public int calcAromaticBondSidedness(
            MolBond curr_bond,
            MolAtom real_start, MolAtom real_end,
            DPoint3 p1, DPoint3 p2,
            int[][] ringAtoms,
            int[][] atomRings) {

        int side = 1;

        DPoint3 end_point = new DPoint3(p2);
        DPoint3 start_point = new DPoint3(p1);
        MolAtom start = real_start,
                end = real_end;
        int sides;

        // The full bond counts of both ends are passed; bonds to atoms outside the graph are
        // skipped inside calcSameTypeSide.
        sides = this.calcSameTypeSide(curr_bond, start, end,
                                      start.getBondCount(), end.getBondCount(), start_point, end_point);
        if (sides == 0) {
            if (this.graph.isRingBond(this.graph.indexOf(curr_bond))) {
                ArrayList<Integer> rings = this.getRingsContainingBond(curr_bond, atomRings);
                if (rings.size() == 1) {
                    return side * DrawingUtil.getBondSideToPoint(start_point, end_point,
                                                                 this.calcRingCentre(ringAtoms[rings.get(0).intValue()]));
                } else if (rings.size() == 2) {
                    return side * calculcatesRingPairSidedness(curr_bond,
                                                               start, end,
                                                               start_point, end_point, ringAtoms,
                                                               rings);
                } else {
                    return side;
                }
            } else {
                // Same horizontal tie-break as calcDoubleBondSidedness: a near-level bond favours
                // the end on the left, and everything else gives +1.
                if (Math.abs(end_point.y - start_point.y) < 0.01) {
                    return (end_point.x < start_point.x) ? (side) : (-1 * side);
                }
                return side;
            }
        } else {
            return (sides * side);
        }
    }

    /**
     * Computes the inner circle of the ring made of atoms, reached through bond at atom, and
     * writes it into ringCoords: [0..2] centre, [3] and [4] two already scaled radius lengths, [5]
     * an orientation angle. ringCoords needs 6 slots with [0..2] zero on entry, because several
     * paths add into them, and params needs 4 slots for the flags from collectRingAngles. Returns
     * 1 once written, 0 when ringAtomList shows the ring was already handled, and -1 on bad input
     * or a non-convex ring.
     */
    public int calculateRingCoords(MolBond bond, MolAtom atom,
                                   ArrayList<Integer> atoms,
                                   double[] ringCoords,
                                   boolean[] params,
                                   Map<Integer, ArrayList<Integer>> ringAtomList,
                                   double avg_bond_len,
                                   double offset) {
        // Six slots are required: centre x, y and z, two radii and an angle.
        if ((ringCoords == null) || (ringCoords.length < 6)) {
            return -1;
        }

        // numAtoms is shared with every helper below, so it is set before the walk.
        this.numAtoms = atoms.size();
        // start is the bond's other atom; the two indices are looked up only to read the
        // coordinates of both bond ends.
        MolAtom start = bond.getOtherAtom(atom);

        Integer endid = this.graph.indexOf(start);
        int stpos = this.graph.indexOf(atom);

        if ((endid.intValue() == -1) || (stpos == -1)) {
            return -1;
        }

        DPoint3 end_point = this.coords[endid.intValue()];
        DPoint3 start_point = this.coords[stpos];

        // Orders the ends so that atom is the higher one, or on a level bond (y within 0.01) the
        // left one; start becomes the other end. Example: atom at (2,0) and the other end at (1,0)
        // are swapped, so the walk starts from (1,0). Apart from near-ties, passing either end of
        // the same bond gives the same walk.
        if ((start_point.y < (end_point.y - 0.01)) || ((Math.abs(start_point.y - end_point.y) <= 0.01) && (start_point.x > (end_point.x + 0.01)))) {
            MolAtom tmp = start;
            start = atom;
            atom = tmp;
        }

        boolean ring_flat_setting_found = false;
        MolBond ring_bond_pair = null;
        // Finds the first other bond at atom that leads to an atom of this ring; ringAtomList may
        // already list it as a neighbour of bond.
        for (int j = 0;
                ((j < atom.getBondCount())
                && !ring_flat_setting_found);
                j++) {
            MolBond b1 = atom.getBond(j);

            if (b1 != bond) {
                MolAtom o = b1.getOtherAtom(atom);

                // Integer.valueOf boxes the index so contains compares it by value against the
                // ring's atom list.
                if (atoms.contains(Integer.valueOf(this.graph.indexOf(o)))) {

                    ring_bond_pair = b1;

                    ring_flat_setting_found = true;
                }
            }
        }

        // ringAtomList maps a bond index to the ring-neighbour bond indices recorded by
        // registerRingNeighbours. If bond already lists ring_bond_pair, an earlier call processed
        // a ring through both bonds, so 0 is returned and nothing is written. A neighbouring fused
        // ring that shares only bond records other neighbours, so it does not trigger the skip.
        ArrayList<Integer> l = ringAtomList.get(Integer.valueOf(this.graph.indexOf(bond)));
        //Do not recalculate properties, if ring atoms has only one bond pair
        //with another ring atom
        if ((l != null)
                && (ring_bond_pair != null)
                && l.contains(Integer.valueOf(this.graph.indexOf(ring_bond_pair)))) {

            // Both scratch lists are cleared on every return from here on, so the next call starts
            // empty.
            this.bonds.clear();
            this.ringPoints.clear();
            return 0;
        }

        // Argument order matters: collectRingPath takes the bond, then its first point and walk
        // target, then the walk start. So start supplies ringPoints[0] and atom supplies
        // ringPoints[1].
        this.collectRingPath(bond, start, atom, atoms);

        // A ring whose corners do not all turn the same way in the drawing gets no circle.
        boolean valid_ring = this.hasConsistentTurns();
        if (!valid_ring) {
            this.bonds.clear();
            this.ringPoints.clear();
            return -1;
        }

        // Fills params, and fills angles with the n corner angles followed by their sum, which
        // isRegularRing consumes.
        ArrayList<Double> angles = new ArrayList<Double>();
        this.collectRingAngles(angles, params, atoms);
        boolean regularLooking = this.isRegularRing(angles);
        // Drops the repeated closing point: collectRingAngles needed it, while the coordinate
        // helpers wrap indices modulo numAtoms.
        this.ringPoints.remove(this.ringPoints.size() - 1);

        int retc = 1;
        // Rings that do not look regular split by parity: odd rings look for mirror axes running
        // from an edge midpoint to the opposite vertex, and even rings for central symmetry or
        // axes. A negative result from either falls back to the plain centroid.
        if (!regularLooking) {
            // (numAtoms & 1) == 1 selects odd ring sizes.
            if ((this.numAtoms & 1) == 1) {
                retc = this.calcRingCoordsFromEdges(ringCoords, offset);
            } else {
                retc = this.calcRingCoordsByShape(ringCoords, avg_bond_len, offset);
            }
            // Those helpers return -1 only when they found no mirror axis, before writing
            // anything; the centroid path then fills slots 0 to 4.
            if (retc < 0) {
                retc = this.calcRingCoordsByCentroid(ringCoords);
            }
        } else {
            // Slot [5] is not written on this path.
            retc = this.calcRegularRingCoords(ringCoords, offset);
        }
        // Records this ring's bond adjacency before the lists are cleared, since
        // registerRingNeighbours reads bonds.
        this.registerRingNeighbours(ringAtomList);

        this.bonds.clear();
        this.ringPoints.clear();
        return retc;
    }

    /**
     * Decides whether a plain double bond is drawn centred. It is true when one end is terminal
     * and the other has 3 or more bonds, when both ends are terminal, when a terminal end meets a
     * positive offset at the other end, or when both offsets are positive. Otherwise it is true
     * when another bond at either end has this bond's type, or when ends of degree 2 have their
     * other neighbour in line with the bond.
     */
    private boolean isAmbiguousSide(MolBond bond,
                                    MolAtom start_atom, MolAtom end_atom,
                                    DPoint3 start_point, DPoint3 end_point,
                                    int offset1, int offset2,
                                    int num1, int num2) {
        // num1 and num2 are the bond counts at start and end including this bond, so 1 means a
        // terminal atom.
        boolean side = false;
        //Handle bridghead atoms
        if (((num1 == 1) && (num2 > 2) ||
                ((num1 > 2) && (num2 == 1)))
                ||
                ((num1 == 1) && (num2 == 1))
                ||
                ((num1 == 1) && (offset2 > 0))
                ||
                ((num2 == 1) && (offset1 > 0))
                ||
                ((offset1 > 0) && (offset2 > 0))) {
            side = true;
        } else {
            //Test for proper bond neighbours
            int btype = bond.getType();
            // Any other bond at start with the same type as this bond forces centring, for example
            // at an atom between two double bonds.
            for (int i = 0; (i < num1) && !side; i++) {
                MolBond curr_bond = start_atom.getBond(i);
                int type = curr_bond.getType();
                if (curr_bond != bond) {
                    if (type == btype) {
                        side = true;
                    }
                }
            }
            for (int i = 0; (i < num2) && !side; i++) {
                MolBond curr_bond = end_atom.getBond(i);
                int type = curr_bond.getType();
                if (curr_bond != bond) {
                    if (type == btype) {
                        side = true;
                    }
                }
            }

            // newang is the direction from start to end as given by angle2D, compared below with
            // the directions from start to the neighbours.
            double newang = start_point.angle2D(end_point.x, end_point.y);

            // For degrees (2,1) the start's other neighbour must be in line. For (2,2) both ends'
            // other neighbours must be in line. For (1,2) side stays false, because the & below
            // starts from false.
            if (!side && ((((num1 == 2) && (num2 == 1)) ||
                          ((num1 == 1) && (num2 == 2))) ||
                          ((num1 == 2) && (num2 == 2)))) {
                if (num1 == 2) {
                    side = this.hasCollinearNeighbour(bond, start_atom,
                                                      num1, start_point, newang);
                }

                if (num2 == 2) {
                    side = (side & (this.hasCollinearNeighbour(bond, end_atom,
                                                               num2, start_point, newang)));
                }

            }
        }

        return side;
    }

    /**
     * True when some other neighbour of atom lies in line with the bond: the direction from point
     * to that neighbour equals ang or its opposite within 0.001 radians. Null bonds and neighbours
     * outside the graph are skipped. Example: ang = π/2 and a neighbour direction of -π/2 differ
     * by π, so they count as in line.
     */
    private boolean hasCollinearNeighbour(MolBond bond,
                                          MolAtom atom, int num, DPoint3 point, double ang) {
        for (int i = 0; i < num; i++) {
            MolBond neighb_bond = atom.getBond(i);
            if ((neighb_bond != null) && (neighb_bond != bond)) {
                MolAtom other = neighb_bond.getOtherAtom(atom);
                int pos = this.graph.indexOf(other);
                if (pos != -1) {
                    DPoint3 coord = this.coords[pos];
                    //Test if atoms are on the same line
                    double nang = point.angle2D(coord.x, coord.y);
                    // The first test catches opposite directions (difference π) and the second
                    // catches equal ones.
                    if ((Math.abs(Math.abs(ang - nang) - Math.PI) < 0.001) ||
                            (Math.abs(ang - nang) < 0.001)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Chooses the ring whose centre the second line of a bond shared by two rings points to; only
     * the first two entries of rings are used. A six-membered ring wins over any other size.
     * Otherwise the ring whose path from start to end has more bonds of this bond's type wins, and
     * a tie returns 1 without consulting either centre.
     */
    private int calculcatesRingPairSidedness(MolBond bond,
                                             MolAtom start, MolAtom end,
                                             DPoint3 coord1, DPoint3 coord2,
                                             int[][] ringAtoms,
                                             ArrayList<Integer> rings) {
        //a six-membered ring takes precedence
        int ring_size1 = ringAtoms[rings.get(0).intValue()].length;
        int ring_size2 = ringAtoms[rings.get(1).intValue()].length;

        // Exactly one six-membered ring decides alone; two six-rings, or none, fall through to the
        // bond count.
        if ((ring_size1 == 6) && (ring_size2 != 6)) {
            return DrawingUtil.getBondSideToPoint(coord1, coord2,
                                                  this.calcRingCentre(ringAtoms[rings.get(0).intValue()]));
        } else if ((ring_size2 == 6) && (ring_size1 != 6)) {
            return DrawingUtil.getBondSideToPoint(coord1, coord2,
                                                  this.calcRingCentre(ringAtoms[rings.get(1).intValue()]));
        } else {
            //Consider conjugation only if ring size does not decide
            ArrayList<Integer> ring_atoms = new ArrayList<Integer>();
            for (int j = 0; j < ringAtoms[rings.get(0).intValue()].length; j++) {
                ring_atoms.add(Integer.valueOf(ringAtoms[rings.get(0).intValue()][j]));
            }
            int sum_lower = this.countSameTypeBondsOnPath(bond,
                                                          start, end, ring_atoms);

            ring_atoms = new ArrayList<Integer>();
            for (int j = 0; j < ringAtoms[rings.get(1).intValue()].length; j++) {
                ring_atoms.add(Integer.valueOf(ringAtoms[rings.get(1).intValue()][j]));
            }
            int sum_upper = this.countSameTypeBondsOnPath(bond,
                                                          start, end, ring_atoms);

            // sum_lower counts along the first listed ring and sum_upper along the second; the
            // higher count gets the line.
            if (sum_lower < sum_upper) {
                return DrawingUtil.getBondSideToPoint(coord1, coord2,
                                                      this.calcRingCentre(ringAtoms[rings.get(1).intValue()]));
            } else if (sum_upper < sum_lower) {
                return DrawingUtil.getBondSideToPoint(coord1, coord2,
                                                      this.calcRingCentre(ringAtoms[rings.get(0).intValue()]));
            } else {
                return 1;
            }
        }
    }

    /**
     * Returns the mean x and y of the listed atoms, with z 0. An empty array divides 0 by 0 and
     * gives NaN. Example: atoms at (0,0), (2,0) and (1,3) give (1,1).
     */
    private DPoint3 calcRingCentre(int[] ringAtoms) {
        DPoint3 centre = new DPoint3(0, 0, 0);

        double xsum = 0;
        double ysum = 0;

        for (int pos : ringAtoms) {
            DPoint3 pt = this.coords[pos];
            xsum += pt.x;
            ysum += pt.y;
        }

        centre.x = xsum / ringAtoms.length;
        centre.y = ysum / ringAtoms.length;
        return centre;
    }

    //Walks the ring from start towards end and counts the bonds that have
    //the same type as the given bond
    private int countSameTypeBondsOnPath(MolBond bond,
                                         MolAtom start, MolAtom end,
                                         ArrayList<Integer> ringAtoms) {

        // The first step leaves start by a bond other than the given one, so the walk goes the
        // long way round to end. At each atom it takes the first bond, other than the one it
        // arrived by, that leads to a ring atom, and it counts only walked bonds. Example: in a
        // six-ring with alternating double bonds and a double bond given, the five other bonds
        // hold two doubles, so the result is 2.
        MolAtom tmpatom = start;
        int count = 0;
        MolBond currbond = bond;
        int len = ringAtoms.size();

        // The i bound stops the walk after len-1 steps even if end is never reached.
        for (int i = 0;
                ((tmpatom != end) && (i < (len - 1)));
                i++) {
            boolean nextfound = false;
            int num2 = tmpatom.getBondCount();
            // If no onward ring bond is found, tmpatom stays put and the remaining rounds repeat
            // the same search until the bound is reached.
            for (int j = 0; (j < num2) && (nextfound == false); j++) {
                MolBond tmpbond2;
                tmpbond2 = tmpatom.getBond(j);
                if (tmpbond2 == currbond) {
                    continue;
                }

                MolAtom currato2 = tmpbond2.getOtherAtom(tmpatom);

                if (ringAtoms.contains(Integer.valueOf(this.graph.indexOf(currato2)))) {
                    if (tmpbond2.getType() == bond.getType()) {
                        count++;
                    }
                    currbond = tmpbond2;
                    tmpatom = currato2;
                    nextfound = true;
                }
            }
        }
        return count;
    }

    /**
     * Sums DrawingUtil.getBondSideToPoint over every neighbour of both ends, except across
     * curr_bond itself, and keeps only the sign. Example: neighbours scoring +1, +1 and -1 sum to
     * 1 and give 1, while one on each side gives 0, the tie that callers break.
     */
    private int calcNeighbourSideSum(MolBond curr_bond,
                                     MolAtom start,
                                     MolAtom end,
                                     int num1, int num2,
                                     DPoint3 start_point, DPoint3 end_point
                                    ) {

        int sides = 0;
        for (int i = 0; i < num1; i++) {
            MolBond bond = start.getBond(i);
            if ((bond != null) && (bond != curr_bond)) {
                MolAtom curr_atom = bond.getOtherAtom(start);
                int pos = this.graph.indexOf(curr_atom);
                if (pos != -1) {
                    DPoint3 point = this.coords[pos];
                    sides += DrawingUtil.getBondSideToPoint(start_point, end_point, point);
                }
            }
        }
        for (int i = 0; i < num2; i++) {
            MolBond bond = end.getBond(i);
            if ((bond != null) && (bond != curr_bond)) {
                MolAtom curr_atom = bond.getOtherAtom(end);
                int pos = this.graph.indexOf(curr_atom);
                if (pos != -1) {
                    DPoint3 point = this.coords[pos];
                    sides += DrawingUtil.getBondSideToPoint(start_point, end_point, point);
                }
            }
        }
        // Clamping keeps only the majority side, not how many neighbours voted.
        if (sides < 0) {
            sides = -1;
        } else if (sides > 0) {
            sides = 1;
        } else {
            sides = 0;
        }
        return sides;
    }

    /**
     * Same signed vote as calcNeighbourSideSum, but only neighbours joined by a bond of
     * curr_bond's type vote, so within an aromatic ring the adjacent aromatic bonds decide.
     */
    private int calcSameTypeSide(MolBond curr_bond,
                                 MolAtom start, MolAtom end,
                                 int num1, int num2,
                                 DPoint3 start_point, DPoint3 end_point
                                ) {

        int sides = 0;
        for (int i = 0; i < num1; i++) {
            MolBond tmp_bond = start.getBond(i);
            if ((tmp_bond != null) && (tmp_bond != curr_bond)) {
                MolAtom tmp_atom = tmp_bond.getOtherAtom(start);
                int pos = this.graph.indexOf(tmp_atom);
                if (pos != -1) {
                    if (tmp_bond.getType() == curr_bond.getType()) {
                        DPoint3 pnt = this.coords[pos];
                        sides += DrawingUtil.getBondSideToPoint(start_point, end_point, pnt);
                    }
                }
            }
        }
        for (int i = 0; i < num2; i++) {
            MolBond tmp_bond = end.getBond(i);
            if ((tmp_bond != null) && (tmp_bond != curr_bond)) {
                MolAtom tmp_atom = tmp_bond.getOtherAtom(end);
                int pos = this.graph.indexOf(tmp_atom);
                if (pos != -1) {
                    if (tmp_bond.getType() == curr_bond.getType()) {
                        DPoint3 pnt = this.coords[pos];
                        sides += DrawingUtil.getBondSideToPoint(start_point, end_point, pnt);
                    }
                }
            }
        }
        if (sides < 0) {
            sides = -1;
        } else if (sides > 0) {
            sides = 1;
        } else {
            sides = 0;
        }
        return sides;
    }

    /**
     * Walks the ring into the scratch lists: ringPoints gets atom's point, then start's, then each
     * next ring atom until the walk returns to atom, and bonds gets bond, then every walked bond.
     * For a ring of n atoms this leaves n bonds and n+1 points, the last repeating the first, with
     * bond i joining points i and i+1. atoms must form a simple cycle, since each step takes the
     * first onward bond into atoms.
     */
    private void collectRingPath(MolBond bond, MolAtom atom, MolAtom start, ArrayList<Integer> atoms) {
        int num1;

        MolBond currbond;

        MolAtom tmpatom = start;

        // Points are looked up by graph index, so every ring atom must be in the graph.
        this.ringPoints.add(this.coords[this.graph.indexOf(atom)]);
        this.ringPoints.add(this.coords[this.graph.indexOf(start)]);
        currbond = bond;
        this.bonds.add(bond);
        // At most atoms.size() steps are taken, so a walk that cannot close still ends.
        for (int i = 0;
                ((tmpatom != atom) && (i < atoms.size()));
                i++) {
            boolean nextfound = false;
            num1 = tmpatom.getBondCount();
            for (int j = 0; (j < num1) && (nextfound == false); j++) {
                MolBond tmpbond2 = tmpatom.getBond(j);
                // Skipping the bond just used keeps the walk moving forward round the ring.
                if (tmpbond2 == currbond) {
                    continue;
                }
                MolAtom currato2 = tmpbond2.getOtherAtom(tmpatom);

                int pos = this.graph.indexOf(currato2);
                if (atoms.contains(Integer.valueOf(pos))) {
                    this.bonds.add(tmpbond2);
                    this.ringPoints.add(this.coords[pos]);

                    currbond = tmpbond2;
                    tmpatom = currato2;
                    nextfound = true;
                }
            }
        }
    }

    //Calculates the sidedness of each order three turn, and returns true if
    // they are the same.
    //The ring is considered to be convex, if these are the same.
    private boolean hasConsistentTurns() {
        // Needs at least three points. It checks each triple (i, i+1, i+2) up to i = numpoints-3,
        // then (numpoints-2, 0, 1), which with the repeated closing point covers every corner
        // once. Example: a hexagon has 7 points, so the triples are centred on points 1 to 5, plus
        // one centred on point 0.
        boolean turndir;
        boolean valid_ring = true;
        int numpoints = this.ringPoints.size();

        DPoint3 pnt1 = this.ringPoints.get(0);
        DPoint3 pnt2 = this.ringPoints.get(1);
        DPoint3 pnt3 = this.ringPoints.get(2);

        // The first corner's turn sense is the reference that every other corner must match.
        turndir = this.isConvexTurn(pnt1, pnt2, pnt3);

        for (int i = 1;
                (i < (numpoints - 2)) && valid_ring;
                i++) {
            boolean currturn;

            pnt1 = this.ringPoints.get(i);
            pnt2 = this.ringPoints.get(i + 1);
            pnt3 = this.ringPoints.get(i + 2);

            currturn = this.isConvexTurn(pnt1, pnt2, pnt3);
            if (turndir != currturn) {
                valid_ring = false;
            }
        }
        // numpoints-2 is the last distinct point, because the final entry repeats point 0.
        pnt1 = this.ringPoints.get(numpoints - 2);
        pnt2 = this.ringPoints.get(0);
        pnt3 = this.ringPoints.get(1);
        boolean tmpturndir = this.isConvexTurn(pnt1, pnt2, pnt3);
        if (turndir != tmpturndir) {
            valid_ring = false;
        }
        return valid_ring;
    }

    /**
     * Reports the sense of the turn at atom2, from the direction atom1→atom2 to the direction
     * atom2→atom3, both taken from angle2D. For a non-negative angle_prev it is true when
     * angle_next lies between angle_prev-π and angle_prev, shrunk by 0.01 at each end; the else
     * branch handles a negative angle_prev. Example: π/2 then 0 gives true, and π/2 then π gives
     * false. Callers use only whether the results agree across corners.
     */
    private boolean isConvexTurn(DPoint3 atom1,
                                 DPoint3 atom2,
                                 DPoint3 atom3) {
        double angle_prev = 0;
        double angle_next = 0;
        double tmpangle;
        double error = 0.01;
        //calculate turn direction between the two consecutive edges
        angle_prev = atom1.angle2D(atom2.x, atom2.y);
        angle_next = atom2.angle2D(atom3.x, atom3.y);
        if (angle_prev >= 0) {
            tmpangle = angle_prev - Math.PI;
            return ((tmpangle + error) < angle_next) && ((angle_next + error) <= angle_prev);
        } else {
            return !((angle_prev + error) <= angle_next) || !((angle_next + error) < (angle_prev + Math.PI));
        }
    }

    /**
     * Takes each corner's angle from DrawingUtil.calculateAngle2D, then appends the sum after the
     * n angles. It also sets params: [0] all ring atoms selected, [1] one shared atomic number,
     * [2] one shared atom set sequence, [3] one shared bond set sequence. The atoms list and bonds
     * may be in different orders, which does not matter for these all-equal tests. It reads
     * ringPoints[numAtoms], so the repeated closing point must still be present.
     */
    private void collectRingAngles(List<Double> angles, boolean[] params, ArrayList<Integer> atoms) {
        double angle = 0.0;
        double tmpangle = 0.0;
        boolean selected = true;
        boolean sameatno = true;
        boolean sameset = true;
        boolean samebondset = true;

        MolAtom atom = this.graph.getAtom((atoms.get(0)).intValue());
        MolBond bond = this.bonds.get(0);
        selected = atom.isSelected();
        int atno = atom.getAtno();
        int set = atom.getSetSeq();
        int bondset = bond.getSetSeq();

        // The first corner's previous point is the last distinct point, index numAtoms-1.
        DPoint3 lastPnt = this.ringPoints.get(this.numAtoms - 1);
        DPoint3 currPnt = this.ringPoints.get(0);
        DPoint3 nextPnt;
        for (int i = 0; i < this.numAtoms; i++) {
            //all atom and bond type of the ring is the same:
            atom = this.graph.getAtom((atoms.get(i)).intValue());
            bond = this.bonds.get(i);
            // Each &= keeps a flag true only if every ring atom or bond matches the first one.
            selected &= atom.isSelected();
            sameatno &= (atno == atom.getAtno());
            sameset &= (set == atom.getSetSeq());
            samebondset &= (bondset == bond.getSetSeq());

            nextPnt = this.ringPoints.get(i + 1);

            // The vertex is the third argument, so this is the angle at currPnt between lastPnt
            // and nextPnt.
            tmpangle = DrawingUtil.calculateAngle2D(lastPnt, nextPnt, currPnt);
            angles.add(Double.valueOf(tmpangle));

            angle += tmpangle;

            lastPnt = currPnt;
            currPnt = nextPnt;
        }
        angles.add(Double.valueOf(angle));
        params[0] = selected;
        params[1] = sameatno;
        params[2] = sameset;
        params[3] = samebondset;
    }

    /**
     * Removes the trailing sum from angles, then calls the ring regular when every corner is
     * within 0.1 of the mean corner angle. A four-ring must also have every side within 0.1 of its
     * closing side. Example: hexagon corners of 2.09, 2.09, 2.10, 2.09, 2.09 and 2.10 have a mean
     * of about 2.093, all within 0.1, so the ring is regular.
     */
    private boolean isRegularRing(List<Double> angles) {
        double sum = angles.remove(angles.size() - 1).doubleValue();

        //calculate if ring looks like regula ring
        boolean regularRing = true;
        double diff;

        if (angles.size() == this.numAtoms) {
            double alpha = sum / this.numAtoms;
            double delta = 0.1;

            for (int i = 0; (i < this.numAtoms) && regularRing; i++) {
                diff = Math.abs(angles.get(i).doubleValue() - alpha);
                if (diff > delta) {
                    regularRing = false;
                }
            }

            //A four-membered ring must also have equal sides
            if (regularRing && (this.numAtoms == 4)) {
                // dist0 is the closing side from point 3 back to point 0; sides 0–1, 1–2 and 2–3
                // must match it within 0.1.
                double dist0 = this.ringPoints.get(3).distance2D(this.ringPoints.get(0));
                for (int i = 0; (i < 3) && regularRing; i++) {
                    diff = Math.abs(this.ringPoints.get(i).distance2D(this.ringPoints.get(i + 1)) - dist0);
                    if (diff > delta) {
                        regularRing = false;
                    }
                }
            }
        }
        return regularRing;
    }

    /**
     * For each ring bond i, appends to ringAtomList under bond i's graph index the indices of ring
     * bonds i-1 and i+1, wrapping at both ends. Example: bonds b0..b5 of a six-ring give
     * b0→[b5,b1] and b5→[b4,b0]. A bond in two processed rings gathers four entries, and existing
     * lists are extended in place.
     */
    private void registerRingNeighbours(Map<Integer, ArrayList<Integer>> ringAtomList) {
        for (int i = 0; i < this.numAtoms; i++) {
            ArrayList<Integer> bondset = new ArrayList<Integer>();
            if (i == 0) {
                bondset.add(Integer.valueOf(this.graph.indexOf(this.bonds.get(this.numAtoms - 1))));
            } else {
                bondset.add(Integer.valueOf(this.graph.indexOf(this.bonds.get(i - 1))));
            }
            if (i == (this.numAtoms - 1)) {
                bondset.add(Integer.valueOf(this.graph.indexOf(this.bonds.get(0))));
            } else {
                bondset.add(Integer.valueOf(this.graph.indexOf(this.bonds.get(i + 1))));
            }
            Integer key = Integer.valueOf(this.graph.indexOf(this.bonds.get(i)));
            if (ringAtomList.containsKey(key)) {
                ArrayList<Integer> newEntry = ringAtomList.get(key);
                newEntry.addAll(bondset);
                ringAtomList.put(key, newEntry);
            } else {
                ringAtomList.put(key, bondset);
            }
        }
    }

    /**
     * For odd rings, tries each rotation of the ring as a window. It draws the line from the
     * midpoint of window edge 0–1 to vertex sideNum = n/2+1, the vertex opposite that edge (3 for
     * n=5), and keeps the line when isStraightChain finds the ring mirror-symmetric about it. With
     * more than n/2-1 accepted axes the centre is where two of them cross. With at least one,
     * calcCenterFromBisectors is used; with none the result is -1.
     */
    private int calcRingCoordsFromEdges(double[] ringCoords, double offset) {
        int lineNum = 0;
        double bestDist = 0;
        double dist;
        Line2D[] lines = new Line2D[this.numAtoms];
        int bestTentative = -1;
        DPoint3[] bestPoints = new DPoint3[this.numAtoms];

        lines[lineNum] = new Line2D.Double();
        int sideNum = this.numAtoms / 2 + 1;
        DPoint3 point = null;

        for (int i = 0; i < this.numAtoms; i++) {
            DPoint3[] currPoints = new DPoint3[this.numAtoms];
            for (int j = 0; j < this.numAtoms; j++) {
                // getIndexByN rotates the ring so that window point j is ring point i+j.
                currPoints[j] = this.ringPoints.get(getIndexByN(i + j, this.numAtoms));
            }

            DPoint3 pointN = new DPoint3((currPoints[0].x + currPoints[1].x) / 2, (currPoints[0].y + currPoints[1].y) / 2, 0);
            lines[lineNum].setLine(pointN.x, pointN.y, currPoints[sideNum].x, currPoints[sideNum].y);

            // The first accepted axis is always kept, and after that only a shorter one replaces
            // it, supplying bestPoints, bestTentative and point.
            if (this.isStraightChain(currPoints, lines, lineNum)) {
                dist = pointN.x - currPoints[sideNum].x;
                double vectY = pointN.y - currPoints[sideNum].y;
                dist = Math.sqrt(dist * dist + vectY * vectY);
                if ((lineNum == 0) || (dist < bestDist)) {
                    bestDist = dist;
                    System.arraycopy(currPoints, 0, bestPoints, 0,
                                     bestPoints.length);
                    bestTentative = lineNum;
                    point = pointN;
                }
                // The slot only advances on acceptance, so a rejected line object is reused for
                // the next rotation.
                lineNum++;
                if (lineNum < this.numAtoms) {
                    lines[lineNum] = new Line2D.Double();
                }
            }
        }

        // For n=5 this needs at least two axes, and for n=7 at least three.
        if (lineNum > ((this.numAtoms / 2) - 1)) {
            return this.calcCenterWithOffset(ringCoords, bestPoints, point,
                                             lines, lineNum, bestTentative, offset);
        } else if (lineNum >= 1) {
            return this.calcCenterFromBisectors(ringCoords, bestPoints, lines, point);
        } else {
            return -1;
        }
    }

    /**
     * The centre is where axis best_line crosses the next accepted axis, wrapping within lineNum.
     * [3] is 0.75·sqrt(s·h − s²/4), with s the base edge and h half the span between window points
     * 1 and n-1. Example: s = 1 and a span of 1.732 give sqrt(0.866 − 0.25) ≈ 0.785, so [3] ≈
     * 0.589. [4] is 0.75 of the distance r to edge 0–1, unless edge 1–2 or else edge 0–(n-1) is
     * nearer than r, and [5] follows the edge chosen.
     */
    private int calcCenterFromLinePair(double[] ringCoords,
                                       DPoint3[] points,
                                       Line2D[] lines, int lineNum, int best_line) {
        double bisector1 = 0;
        double bisector2 = 0;
        double dist1 = 0;
        double dist2 = 0;

        DPoint3 centre = DrawingUtil.calcIntersectPointOf2Lines(
                lines[best_line],
                lines[getIndexByN(best_line + 1, lineNum)]);
        Line2D line = new Line2D.Double(points[0].x, points[0].y,
                                        points[1].x, points[1].y);
        // Line2D.ptLineDist measures to the infinite line through the edge, not to the segment.
        double r = line.ptLineDist(centre.x, centre.y);

        dist1 = points[0].x - points[1].x;
        dist2 = points[0].y - points[1].y;
        double dist6 = Math.sqrt(dist1 * dist1 + dist2 * dist2);
        dist1 = points[1].x - points[this.numAtoms - 1].x;
        dist2 = points[1].y - points[this.numAtoms - 1].y;
        double dist7 = Math.sqrt(dist1 * dist1 + dist2 * dist2) / 2.0;
        dist2 = dist6 * dist7 - dist6 * dist6 / 4.0;
        dist1 = Math.sqrt(dist2);

        ringCoords[0] = centre.x;
        ringCoords[1] = centre.y;
        ringCoords[2] = centre.z;
        ringCoords[3] = (dist1 * 0.75);

        bisector1 = (new Line2D.Double(points[1].x, points[1].y,
                                       points[2].x, points[2].y)).ptLineDist(centre.x, centre.y);

        bisector2 = (new Line2D.Double(points[0].x, points[0].y,
                                       points[this.numAtoms - 1].x, points[this.numAtoms - 1].y)).ptLineDist(
                                               centre.x, centre.y);

        if (bisector1 < r) {
            ringCoords[4] = bisector1 * 0.75;
            ringCoords[5] = points[1].angle2D(points[2].x, points[2].y) + (Math.PI / 2.0);
        } else if (bisector2 < r) {
            ringCoords[4] = bisector2 * 0.75;
            ringCoords[5] = points[this.numAtoms - 1].angle2D(points[0].x,
                                                              points[0].y);
        } else {
            ringCoords[4] = r * 0.75;
            ringCoords[5] = points[0].angle2D(points[1].x, points[1].y);
        }
        return 1;
    }

    /**
     * For odd rings with enough axes, centre p3 is where the best axis crosses the next one. [3]
     * is 0.75 of the inradius of a regular n-gon with the base edge's length, s/2·tan((n−2)π/2n),
     * and [4] is 0.75 of p3's distance to the base edge's line. Example: n=5 and s=1 give
     * 0.5·tan(54°) ≈ 0.688, so [3] ≈ 0.516. Marked bonds then shrink both and may shift p3.
     */
    private int calcCenterWithOffset(double[] ringCoords,
                                     DPoint3[] points, DPoint3 centre, Line2D[] lines, int lineNum, int best_line, double offset) {
        double dist1 = 0;
        double dist2 = 0;

        DPoint3 p1, p2;

        DPoint3 p3 =
                DrawingUtil.calcIntersectPointOf2Lines(lines[best_line],
                                                       lines[getIndexByN(best_line + 1, lineNum)]);

        Line2D line = new Line2D.Double(points[0].x, points[0].y,
                                        points[1].x, points[1].y);
        double r = line.ptLineDist(p3.x, p3.y);

        dist1 = points[0].x - points[1].x;
        dist2 = points[0].y - points[1].y;
        double dist3 = Math.sqrt(dist1 * dist1 + dist2 * dist2) / 2.0;

        dist3 *= Math.tan(((this.numAtoms - 2) * Math.PI) / (2 * this.numAtoms));

        ringCoords[3] = (dist3 * 0.75);

        ringCoords[4] = (r * 0.75);

        int doubleBondNum = 0;

        // lastWasDouble starts from the last ring bond, so a run of marked bonds that wraps from
        // bond n-1 into bond 0 counts as one run.
        boolean lastWasDouble = ((!this.bonds.get(this.numAtoms - 1).isBold()) && ((this.bonds.get(this.numAtoms - 1).getFlags() &
                0x30) != 16)) ? (false) : (true);

        boolean wasDoubleNeighbor = false;
        int firstDBPos = -1,
                secondDBPos = -1,
                thirdDBPos = -1;

        // A bond is marked when it is bold or its 0x30 bits equal 16. firstDBPos records the start
        // of a run, secondDBPos its second bond and thirdDBPos its third or later bond, while
        // doubleBondNum counts every marked bond. Example: marked bonds 0 and 1 alone give
        // firstDBPos 0 and secondDBPos 1.
        for (int i = 0; i < this.numAtoms; i++) {
            MolBond bond = this.bonds.get(i);

            int dir = (bond.getFlags() & 0x30);
            boolean twoDouble = bond.isBold() || (dir == 16);
            if (!twoDouble) {
                lastWasDouble = false;
                wasDoubleNeighbor = false;
            } else {
                doubleBondNum++;
                if (wasDoubleNeighbor) {
                    thirdDBPos = i;
                } else if (lastWasDouble) {
                    wasDoubleNeighbor = true;
                    secondDBPos = i;
                } else {
                    lastWasDouble = true;
                    firstDBPos = i;
                }
            }
        }
        // Any marked bond narrows both radii by offset/2, whether or not the centre moves.
        if (doubleBondNum > 0) {
            ringCoords[3] -= (offset / 2);
            ringCoords[4] -= (offset / 2);

            // One marked bond, or a run of three (firstDBPos is then reset to the middle one),
            // moves the centre offset/4 from that bond's midpoint toward the vertex across from
            // it. A run of two moves it from the shared vertex toward the midpoint of the far
            // edge. Three separate marked bonds, or two separate ones, only shrink the radii.
            if ((doubleBondNum == 1)
                    || ((doubleBondNum == 3)
                    && (thirdDBPos > -1))) {
                if (doubleBondNum == 3) {
                    firstDBPos = thirdDBPos - 1;
                }
                // p1 is the vertex n/2+1 places past the marked bond's start, which in an odd ring
                // lies opposite the bond; p2 is the bond's midpoint.
                p1 = this.ringPoints.get(getIndexByN(firstDBPos + (this.numAtoms / 2) + 1, this.numAtoms));
                p2 = new DPoint3((this.ringPoints.get(firstDBPos).x + this.ringPoints.get(getIndexByN(firstDBPos + 1, this.numAtoms)).x) / 2,
                        (this.ringPoints.get(firstDBPos).y + this.ringPoints.get(getIndexByN(firstDBPos + 1, this.numAtoms)).y) / 2,
                        0);
                // movePointByVector changes p3 in place, and p3 is copied into ringCoords only
                // afterwards.
                this.movePointByVector(p3, p1, p2, offset, true, false);
            } else if ((doubleBondNum == 2) && (secondDBPos > -1)) {
                // p1 and p2 are the points n/2 and n/2+1 past the shared vertex, and their
                // midpoint is the centre of the far edge.
                p1 = this.ringPoints.get(getIndexByN(secondDBPos + (this.numAtoms / 2), this.numAtoms));
                p2 = this.ringPoints.get(getIndexByN(secondDBPos + (this.numAtoms / 2) + 1, this.numAtoms));
                p2 = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, 0);
                //Modify ring centre coordinates
                this.movePointByVector(p3, p2, this.ringPoints.get(secondDBPos), offset, true, false);
            }
        }

        ringCoords[0] = p3.x;
        ringCoords[1] = p3.y;
        ringCoords[2] = p3.z;

        // [5] is the direction from the best axis's edge midpoint to window point 0, along the
        // base edge; it is 0 only when no axis midpoint was passed.
        ringCoords[5] = ((centre != null) ? (centre.angle2D(points[0].x, points[0].y)) : (0));

        return 1;
    }

    /**
     * Handles even rings whose opposite-vertex midpoints coincide, taking their mean as the
     * centre. [4] is 0.75 of the centre's shortest distance to the lines of edges 0..n/2-1, since
     * the other half mirrors them. [3] is 0.75 of a regular inradius from the nearest edge;
     * six-rings use sqrt(s·d/2 − s²/4), with s that edge and d the diagonal across it, and a
     * regular hexagon of side 1 (d = 2) gives sqrt(0.75) ≈ 0.866. The rest sets [5] and moves the
     * centre away from marked bonds.
     */
    private void calcCentreFromParallelEdges(double[] ringCoords,
                                             DPoint3[] pnts,
                                             double avg_bond_len, double offset) {
        double xsum = 0.0;
        double ysum = 0.0;
        for (DPoint3 pnt : pnts) {
            xsum += pnt.x;
            ysum += pnt.y;
        }
        DPoint3 centre = new DPoint3(xsum / pnts.length, ysum / pnts.length, 0.0);
        int half = this.numAtoms / 2;
        boolean verticalFound = false;
        DPoint3 first = this.ringPoints.get(0);
        DPoint3 second = this.ringPoints.get(1);
        Line2D edge = new Line2D.Double(first.x, first.y, second.x, second.y);
        int verticalEdge = 0;
        //look for a nearly vertical edge
        if ((Math.abs(first.x - second.x) / avg_bond_len < 0.035)
                && (Math.abs(first.y - this.ringPoints.get(half + 1).y) / avg_bond_len < 0.35)) {
            verticalFound = true;
        }
        double r = edge.ptLineDist(centre.x, centre.y);
        int nearestEdge = 0;
        // Edges 1..half-1 get the same vertical test, and the last one found becomes verticalEdge.
        for (int i = 1; i < half; i++) {
            DPoint3 pnt1 = this.ringPoints.get(i);
            DPoint3 pnt2 = this.ringPoints.get(i + 1);
            if ((Math.abs(pnt1.x - pnt2.x) / avg_bond_len < 0.035)
                    && (Math.abs(pnt1.y - this.ringPoints.get(getIndexByN(half + i + 1, this.numAtoms)).y) / avg_bond_len < 0.35)) {
                verticalFound = true;
                verticalEdge = i;
            }
            edge.setLine(pnt1.x, pnt1.y, pnt2.x, pnt2.y);
            double r1 = edge.ptLineDist(centre.x, centre.y);
            if (r1 < r) {
                r = r1;
                nearestEdge = i;
            }
        }
        // edgeLen is the nearest edge's length, used as the side in the inradius formulas.
        double edgeLen = this.ringPoints.get(nearestEdge).distance2D(this.ringPoints.get(nearestEdge + 1));
        double innerR;
        if (this.numAtoms != 6) {
            innerR = edgeLen / 2.0 * Math.tan((this.numAtoms - 2) * Math.PI / (this.numAtoms * 2));
        } else {
            innerR = Math.sqrt(edgeLen * this.ringPoints.get(getIndexByN(nearestEdge - 1, this.numAtoms))
                    .distance2D(this.ringPoints.get(nearestEdge + 2)) / 2.0
                    - edgeLen * edgeLen / 4.0);
        }
        ringCoords[3] = innerR * 0.75;
        ringCoords[4] = r * 0.75;
        // When a vertical edge exists and is not the nearest edge, [5] points from the centre
        // toward that edge, at vertex verticalEdge's x and the edge's mean y. Marked bonds beside
        // the edge shrink [4] and push the centre toward the unmarked side. A bold vertical edge,
        // or a bold edge opposite it, shrinks [3] and pushes the centre away from it. Marks on
        // both sides leave the centre in place.
        if (verticalFound && verticalEdge != nearestEdge) {
            ringCoords[5] = centre.angle2D(this.ringPoints.get(verticalEdge).x,
                    (this.ringPoints.get(verticalEdge).y + this.ringPoints.get(verticalEdge + 1).y) / 2.0);
            MolBond bond1 = this.bonds.get(verticalEdge + 1);
            MolBond bond2 = this.bonds.get(verticalEdge + half - 1);
            MolBond bond3 = this.bonds.get(getIndexByN(verticalEdge - 1, this.numAtoms));
            MolBond bond4 = this.bonds.get(getIndexByN(verticalEdge + half + 1, this.numAtoms));
            int dir1 = bond1.getFlags() & 0x30;
            int dir2 = bond2.getFlags() & 0x30;
            int dir3 = bond3.getFlags() & 0x30;
            int dir4 = bond4.getFlags() & 0x30;
            // firstSide covers bonds verticalEdge+1 and verticalEdge+half-1, and secondSide covers
            // bonds verticalEdge-1 and verticalEdge+half+1.
            boolean firstSide = bond1.isBold() || bond2.isBold() || dir1 == 16 || dir2 == 16;
            boolean secondSide = bond3.isBold() || bond4.isBold() || dir3 == 16 || dir4 == 16;
            if (firstSide || secondSide) {
                ringCoords[4] -= offset / 2.0;
                this.movePointByVector(centre, this.ringPoints.get(getIndexByN(verticalEdge - 1, this.numAtoms)),
                        this.ringPoints.get(verticalEdge + 2), offset, firstSide, secondSide);
            }
            MolBond bond5 = this.bonds.get(verticalEdge);
            MolBond bond6 = this.bonds.get(verticalEdge + half);
            boolean bold1 = bond5.isBold();
            boolean bold2 = bond6.isBold();
            if (bold1 || bold2) {
                ringCoords[3] -= offset / 2.0;
                this.movePointByVector(centre, this.ringPoints.get(verticalEdge + half),
                        this.ringPoints.get(verticalEdge + 1), offset, bold1, bold2);
            }
        } else {
            // Otherwise [5] follows the line from vertex nearestEdge-(half-2) to vertex
            // nearestEdge+half-1, across the ring. For rings above four atoms, if the edge after
            // the nearest one and the edge ending at its opposite differ in length by more than
            // 3×offset, [5] points at the shorter edge's midpoint instead.
            int oppositeEdge = nearestEdge + half - 1;
            ringCoords[5] = this.ringPoints.get(getIndexByN(nearestEdge - (half - 2), this.numAtoms))
                    .angle2D(this.ringPoints.get(oppositeEdge).x, this.ringPoints.get(oppositeEdge).y);
            int shortEdge = -1;
            if (this.numAtoms > 4) {
                DPoint3 pnt1 = this.ringPoints.get(nearestEdge + 1);
                DPoint3 pnt2 = this.ringPoints.get(nearestEdge + 2);
                DPoint3 pnt3 = this.ringPoints.get(nearestEdge + half - 1);
                DPoint3 pnt4 = this.ringPoints.get(nearestEdge + half);
                double len1 = pnt1.distance2D(pnt2);
                double len2 = pnt3.distance2D(pnt4);
                // The 3×offset margin keeps small differences in length from changing the angle.
                if (Math.abs(len1 - len2) > 3.0 * offset && len1 < len2) {
                    ringCoords[5] = centre.angle2D((pnt1.x + pnt2.x) / 2.0, (pnt1.y + pnt2.y) / 2.0);
                    shortEdge = nearestEdge + 1;
                } else if (Math.abs(len1 - len2) > 3.0 * offset && len2 < len1) {
                    ringCoords[5] = centre.angle2D((pnt3.x + pnt4.x) / 2.0, (pnt3.y + pnt4.y) / 2.0);
                    shortEdge = nearestEdge + half - 1;
                }
            }
            // With no short edge, when neither the nearest edge nor its opposite is marked, [3]
            // still shrinks if any of the four flanking bonds is marked. When either is marked,
            // both radii shrink, and if exactly one is marked the centre moves offset/4 away from
            // it along the line joining the two edge midpoints.
            if (shortEdge < 0) {
                int opposite = getIndexByN(nearestEdge + half, this.numAtoms);
                MolBond bond1 = this.bonds.get(nearestEdge);
                MolBond bond2 = this.bonds.get(opposite);
                int dir1 = bond1.getFlags() & 0x30;
                int dir2 = bond2.getFlags() & 0x30;
                boolean firstSide = bond1.isBold() || dir1 == 16;
                boolean secondSide = bond2.isBold() || dir2 == 16;
                if (!firstSide && !secondSide) {
                    MolBond bond3 = this.bonds.get(getIndexByN(nearestEdge - 1, this.numAtoms));
                    MolBond bond4 = this.bonds.get(getIndexByN(nearestEdge - 2, this.numAtoms));
                    MolBond bond5 = this.bonds.get(oppositeEdge);
                    MolBond bond6 = this.bonds.get(oppositeEdge - 1);
                    if ((bond3.getFlags() & 0x30) == 16 || bond3.isBold() || (bond4.getFlags() & 0x30) == 16
                            || bond4.isBold() || (bond5.getFlags() & 0x30) == 16 || bond5.isBold()
                            || (bond6.getFlags() & 0x30) == 16 || bond6.isBold()) {
                        ringCoords[3] -= offset / 2.0;
                    }
                } else {
                    ringCoords[3] -= offset / 2.0;
                    ringCoords[4] -= offset / 2.0;
                    DPoint3 edgeMid = new DPoint3((this.ringPoints.get(nearestEdge).x + this.ringPoints.get(nearestEdge + 1).x) / 2.0,
                            (this.ringPoints.get(nearestEdge).y + this.ringPoints.get(nearestEdge + 1).y) / 2.0, 0.0);
                    int oppositeNext = getIndexByN(opposite + 1, this.numAtoms);
                    this.movePointByVector(centre,
                            new DPoint3((this.ringPoints.get(opposite).x + this.ringPoints.get(oppositeNext).x) / 2.0,
                            (this.ringPoints.get(opposite).y + this.ringPoints.get(oppositeNext).y) / 2.0, 0.0),
                            edgeMid, offset, firstSide, secondSide);
                }
            } else {
                // The short edge is treated like a vertical edge: its flanking bonds shift the
                // centre sideways, and a bold short edge or a bold edge opposite it shifts the
                // centre across.
                MolBond bond1 = this.bonds.get(shortEdge + 1);
                MolBond bond2 = this.bonds.get(getIndexByN(shortEdge + half - 1, this.numAtoms));
                MolBond bond3 = this.bonds.get(shortEdge - 1);
                MolBond bond4 = this.bonds.get(getIndexByN(shortEdge + half + 1, this.numAtoms));
                int dir1 = bond1.getFlags() & 0x30;
                int dir2 = bond2.getFlags() & 0x30;
                int dir3 = bond3.getFlags() & 0x30;
                int dir4 = bond4.getFlags() & 0x30;
                boolean firstSide = bond1.isBold() || bond2.isBold() || dir1 == 16 || dir2 == 16;
                boolean secondSide = bond3.isBold() || bond4.isBold() || dir3 == 16 || dir4 == 16;
                if (firstSide || secondSide) {
                    ringCoords[4] -= offset / 2.0;
                    this.movePointByVector(centre, this.ringPoints.get(shortEdge - 1),
                            this.ringPoints.get(getIndexByN(shortEdge + 2, this.numAtoms)), offset, firstSide, secondSide);
                }
                MolBond bond5 = this.bonds.get(shortEdge);
                MolBond bond6 = this.bonds.get(getIndexByN(shortEdge + half, this.numAtoms));
                boolean bold1 = bond5.isBold();
                boolean bold2 = bond6.isBold();
                if (bold1 || bold2) {
                    ringCoords[3] -= offset / 2.0;
                    this.movePointByVector(centre, this.ringPoints.get(getIndexByN(shortEdge + half, this.numAtoms)),
                            this.ringPoints.get(shortEdge + 1), offset, bold1, bold2);
                }
            }
        }
        ringCoords[0] = centre.x;
        ringCoords[1] = centre.y;
        ringCoords[2] = centre.z;
    }

    /**
     * Fallback for odd rings with few axes. For each edge it crosses the bisectors at both ends,
     * and the crossing nearest its own edge becomes centre and minDist. The centre is then slid
     * onto the first axis, lines[0], and the radius is corrected by the centre's distance to that
     * axis. Throws IllegalStateException when no candidate was found, for example when n/2-1 is
     * zero and the loops do not run.
     */
    private int calcCenterFromBisectors(double[] ringCoords,
                                        DPoint3[] points,
                                        Line2D[] lines,
                                        DPoint3 midPoint) {
        int sideNum = this.numAtoms / 2 + 1;
        double minDist = Double.MAX_VALUE;
        DPoint3 centre = null;
        double[] prevBisector = null;
        Line2D nearestEdge = null;
        Line2D neighbourEdge = null;
        // Half 0 covers the edges starting at window point 1 and half 1 those starting at point
        // sideNum+1, each taking n/2-1 edges. Each step reuses the previous step's far bisector as
        // its near bisector.
        for (int half = 0; half < 2; half++) {
            for (int j = 0; j < this.numAtoms / 2 - 1; j++) {
                double[] prevEdge = new double[4];
                double[] currEdge = new double[4];
                double[] nextEdge = new double[4];
                for (int k = 0; k < 2; k++) {
                    currEdge[2 * k] = points[getIndexByN(k + 1 + j + half * sideNum, this.numAtoms)].x;
                    currEdge[2 * k + 1] = points[getIndexByN(k + 1 + j + half * sideNum, this.numAtoms)].y;
                    nextEdge[2 * k] = points[getIndexByN(k + 2 + j + half * sideNum, this.numAtoms)].x;
                    nextEdge[2 * k + 1] = points[getIndexByN(k + 2 + j + half * sideNum, this.numAtoms)].y;
                }
                double[] bisector = new double[4];
                if (prevBisector == null) {
                    for (int k = 0; k < 2; k++) {
                        prevEdge[2 * k] = points[getIndexByN(k + j + half * sideNum, this.numAtoms)].x;
                        prevEdge[2 * k + 1] = points[getIndexByN(k + j + half * sideNum, this.numAtoms)].y;
                    }
                    bisector = DrawingUtil.calcAngleBisectingOf2Lines(prevEdge, currEdge);
                } else {
                    System.arraycopy(prevBisector, 0, bisector, 0, 4);
                }
                prevBisector = DrawingUtil.calcAngleBisectingOf2Lines(currEdge, nextEdge);
                // The crossing is the candidate centre for the current edge, and its distance to
                // that edge's line is compared over all edges.
                double[] cross = DrawingUtil.calcIntersectPointOf2Lines(bisector, prevBisector);
                DPoint3 candidate = new DPoint3(cross[0], cross[1], 0.0);
                Line2D edge = new Line2D.Double(currEdge[0], currEdge[1], currEdge[2], currEdge[3]);
                double dist = edge.ptLineDist(cross[0], cross[1]);
                if (dist < minDist) {
                    minDist = dist;
                    centre = candidate;
                    nearestEdge = edge;
                    if (half == 0) {
                        neighbourEdge = new Line2D.Double(nextEdge[0], nextEdge[1], nextEdge[2], nextEdge[3]);
                    } else {
                        neighbourEdge = new Line2D.Double(prevEdge[0], prevEdge[1], prevEdge[2], prevEdge[3]);
                    }
                }
            }
            // Resetting prevBisector makes the second half compute its first near bisector afresh.
            prevBisector = null;
        }
        DPoint3 projected = new DPoint3(0.0, 0.0, 0.0);
        if (centre == null) {
            throw new IllegalStateException("po should have been initialised by this time");
        }
        // The (int) casts treat coordinate differences smaller than 1 as zero. A slanted base edge
        // moves the centre along its own slope onto lines[0]. A level one keeps y and takes x from
        // the line midPoint→points[sideNum], and an upright one keeps x and takes y from that
        // line.
        if ((int) (points[0].x - points[1].x) != 0) {
            if ((int) (points[0].y - points[1].y) != 0) {
                double slope = (points[0].y - points[1].y) / (points[0].x - points[1].x);
                Line2D.Double line = new Line2D.Double(centre.x, centre.y, centre.x + 10.0, centre.y + 10.0 * slope);
                projected = DrawingUtil.calcIntersectPointOf2Lines(lines[0], line);
            } else {
                projected.y = centre.y;
                if (Math.abs(points[sideNum].x - midPoint.x) < 0.1) {
                    projected.x = midPoint.x;
                } else {
                    double slope = (points[sideNum].y - midPoint.y) / (points[sideNum].x - midPoint.x);
                    projected.x = (centre.y - midPoint.y) / slope + midPoint.x;
                }
            }
        } else {
            projected.x = centre.x;
            double slope = (points[sideNum].y - midPoint.y) / (points[sideNum].x - midPoint.x);
            projected.y = (centre.x - midPoint.x) * slope + midPoint.y;
        }
        double radius;
        // If moving onto the axis brought the centre closer to the nearest edge or its neighbour,
        // the centre's distance to the axis is subtracted from minDist; otherwise it is added.
        if (nearestEdge != null && neighbourEdge != null
                && (nearestEdge.ptLineDist(projected.x, projected.y) < nearestEdge.ptLineDist(centre.x, centre.y)
                || neighbourEdge.ptLineDist(projected.x, projected.y) < neighbourEdge.ptLineDist(centre.x, centre.y))) {
            radius = minDist - lines[0].ptLineDist(centre.x, centre.y);
        } else {
            radius = minDist + lines[0].ptLineDist(centre.x, centre.y);
        }
        double angle;
        // An axis more than twice as long as the base edge marks an elongated ring: [5] follows
        // the axis, turned by π/2 when the radius did not grow. Otherwise [5] follows the base
        // edge.
        if (2.0 * points[0].distance2D(points[1]) < midPoint.distance2D(points[sideNum])) {
            if (radius > minDist) {
                angle = midPoint.angle2D(points[sideNum].x, points[sideNum].y);
            } else {
                angle = midPoint.angle2D(points[sideNum].x, points[sideNum].y) + Math.PI / 2;
            }
        } else {
            angle = midPoint.angle2D(points[0].x, points[0].y);
        }
        // [2] is left as the caller passed it.
        ringCoords[0] = projected.x;
        ringCoords[1] = projected.y;
        ringCoords[3] = 0.75 * radius;
        ringCoords[4] = 0.75 * minDist;
        ringCoords[5] = angle;
        return 1;
    }

    /**
     * For even rings that do not look regular: if the opposite-vertex midpoints coincide,
     * calcCentreFromParallelEdges decides. Otherwise findBestEdgePair collects mirror axes. Two or
     * more give a centre from their crossing, via calcCenterFromLinePair when no vertex-to-vertex
     * axis was found or calcCenterFromEdgeWindows when one was. A single axis uses the pair
     * formulas, and no axis leaves -1.
     */
    private int calcRingCoordsByShape(double[] ringCoords,
                                      double avg_bond_len, double offset) {
        int retc = -1;

        // pnts receives the n/2 opposite-vertex midpoints from hasParallelEdges.
        DPoint3[] pnts = new DPoint3[this.numAtoms / 2];

        boolean regularEdge = this.hasParallelEdges(pnts, avg_bond_len);

        if (!regularEdge) {
            Line2D[] tmplines = new Line2D[this.numAtoms];

            // lineParams holds [0] the number of accepted axes, [1] the slot of the best axis and
            // [2] the slot whose base edge was shortest.
            int[] lineParams = new int[3];
            lineParams[0] = 0;
            lineParams[2] = -1;
            lineParams[1] = -1;

            DPoint3[] bestNeighbourhood = new DPoint3[this.numAtoms];
            DPoint3[] allWindows = new DPoint3[this.numAtoms];
            // bestNeighbourhoodWidth holds axis end points: [0] and [2] for the kept axis, which
            // are edge midpoints or vertices, and [1] and [3] for the shortest vertex-to-vertex
            // axis.
            DPoint3[] bestNeighbourhoodWidth = new DPoint3[4];

            boolean equalWidth = this.findBestEdgePair(tmplines, lineParams,
                                                       bestNeighbourhood, bestNeighbourhoodWidth, allWindows);

            if ((lineParams[0] > 1)
                    && (bestNeighbourhoodWidth[1] == null)) {
                retc = this.calcCenterFromLinePair(ringCoords,
                                                   bestNeighbourhood, tmplines, lineParams[0], lineParams[1]);
            } else if ((lineParams[0] > 1)
                    && (bestNeighbourhoodWidth[1] != null)) {
                retc = this.calcCenterFromEdgeWindows(ringCoords, bestNeighbourhood,
                                                      allWindows, tmplines, lineParams[0], lineParams[1],
                                                      bestNeighbourhoodWidth[1], bestNeighbourhoodWidth[3]);
            } else if (lineParams[0] == 1) {
                DPoint3 pnt1 = bestNeighbourhoodWidth[0];
                DPoint3 pnt2 = bestNeighbourhoodWidth[2];
                DPoint3 midpnt = new DPoint3((pnt1.x + pnt2.x) / 2,
                                             (pnt1.y + pnt2.y) / 2, 0);
                // equalWidth is true when an edge-midpoint axis was kept, so the single axis joins
                // two edge midpoints; otherwise it joins two vertices and the mirrored formula
                // applies.
                if (equalWidth) {
                    retc = this.calcRingCoordsFromPair(ringCoords,
                                                       bestNeighbourhood,
                                                       pnt1,
                                                       pnt2, midpnt);
                } else {
                    retc = this.calcRingCoordsFromPairMirrored(ringCoords,
                                                               bestNeighbourhood,
                                                               pnt1,
                                                               pnt2, midpnt);
                }
            }
        } else {
            this.calcCentreFromParallelEdges(ringCoords, pnts, avg_bond_len, offset);
            retc = 1;
        }
        return retc;
    }

    /**
     * True when the midpoints of all opposite vertex pairs (i, i+n/2) lie within 0.12 average bond
     * lengths of the first pair's midpoint, so the drawing is nearly centrally symmetric. The
     * midpoints are stored in pnts, which needs n/2 slots; after a failure the remaining slots
     * stay null. Example: a regular hexagon's three long diagonals cross at one point, so all the
     * midpoints coincide.
     */
    private boolean hasParallelEdges(DPoint3[] pnts,
                                     double avg_bond_len) {
        int size = this.numAtoms / 2;
        DPoint3 currpnts1;
        DPoint3 currpnts2;
        double dist1;

        boolean regularEdge = true;

        DPoint3 firstpnt = this.ringPoints.get(0);
        DPoint3 secpnt = this.ringPoints.get(size);

        pnts[0] = new DPoint3((firstpnt.x + secpnt.x) / 2,
                              (firstpnt.y + secpnt.y) / 2, 0.0);

        for (int i = 1;
                (i < size) && (regularEdge == true);
                i++) {
            currpnts1 = this.ringPoints.get(i);
            currpnts2 = this.ringPoints.get(i + size);
            DPoint3 pnt = new DPoint3((currpnts1.x + currpnts2.x) / 2,
                                      (currpnts1.y + currpnts2.y) / 2, 0.0);
            dist1 = pnts[0].distance2D(pnt);
            // Example: with a bond length of 1.5, a midpoint 0.2 away gives 0.133, over 0.12, so
            // the ring is not treated as centrally symmetric.
            if ((dist1 / avg_bond_len) > 0.12) {
                regularEdge = false;
            } else {
                pnts[i] = pnt;
            }
        }
        return regularEdge;
    }

    /**
     * Tries the first n/2 rotations of the ring as windows until two axes are accepted. A window
     * yields an edge-midpoint axis, from edge 0–1 to the opposite edge, when those edges are
     * within 0.4 radians of parallel and isStraightChain agrees. It yields a vertex axis from
     * point 0 to point n/2 when isUniformChain agrees. lines[0] counts accepted axes, lines[1]
     * holds the best slot and lines[2] the slot with the shortest base edge. Returns whether an
     * edge-midpoint axis was kept.
     */
    private boolean findBestEdgePair(Line2D[] tmplines,
                                     int[] lines,
                                     DPoint3[] bestConf,
                                     DPoint3[] bestWidth,
                                     DPoint3[] allWindows) {

        tmplines[lines[0]] = new Line2D.Double();
        double dist = Double.MAX_VALUE;
        double dist2 = Double.MAX_VALUE;
        double dist3 = Double.MAX_VALUE;
        double bisectdist = 0;
        double bisectdist2 = 0;
        boolean findBest = false;

        // bisectpos is n/2, the window point opposite point 0.
        int bisectpos = this.numAtoms / 2;

        for (int i = 0;
                (i < bisectpos)
                && (lines[0] < 2);
                i++) {
            DPoint3[] neighbourwindow = new DPoint3[this.numAtoms];

            for (int j = 0; j < this.numAtoms; j++) {
                neighbourwindow[j] =
                        this.ringPoints.get(getIndexByN(i + j, this.numAtoms));
            }
            //calculate if ring looks like an alternating style ring
            double angle1 = neighbourwindow[1].angle2D(neighbourwindow[0].x, neighbourwindow[0].y);
            double angle2 = neighbourwindow[bisectpos].angle2D(neighbourwindow[bisectpos + 1].x,
                                                               neighbourwindow[bisectpos + 1].y);

            //if opposite edge angles differ by less than 0.4 radians
            if ((Math.abs(angle1 - angle2) < 0.4)
                    || (((2 * Math.PI - Math.abs(angle1) - Math.abs(angle2)) < 0.4))) {
                DPoint3 firstpnt1 = new DPoint3((neighbourwindow[0].x + neighbourwindow[1].x) / 2,
                                                (neighbourwindow[0].y + neighbourwindow[1].y) / 2,
                                                0.0);
                DPoint3 firstpnt2 = new DPoint3((neighbourwindow[bisectpos].x + neighbourwindow[bisectpos + 1].x) / 2,
                                                (neighbourwindow[bisectpos].y + neighbourwindow[bisectpos + 1].y) / 2,
                                                0.0);
                tmplines[lines[0]].setLine(firstpnt1.x, firstpnt1.y,
                                           firstpnt2.x, firstpnt2.y);
                if (this.isStraightChain(neighbourwindow,
                                         tmplines, lines[0])) {
                    bisectdist = firstpnt1.x - firstpnt2.x;
                    bisectdist2 = firstpnt1.y - firstpnt2.y;
                    bisectdist = Math.sqrt((bisectdist * bisectdist) + (bisectdist2 * bisectdist2));
                    // The shortest edge-midpoint axis wins, and bestWidth[0] and [2] become its
                    // end points.
                    if (bisectdist < dist) {
                        dist = bisectdist;
                        System.arraycopy(neighbourwindow, 0, bestConf,
                                         0, bestConf.length);
                        bestWidth[0] = firstpnt1;
                        bestWidth[2] = firstpnt2;
                        lines[1] = lines[0];
                        findBest = true;
                    }

                    // The base edge length is tracked separately, so lines[2] names the axis with
                    // the shortest base edge.
                    bisectdist = neighbourwindow[0].x - neighbourwindow[1].x;
                    bisectdist2 = neighbourwindow[0].y - neighbourwindow[1].y;
                    bisectdist = Math.sqrt((bisectdist * bisectdist) + (bisectdist2 * bisectdist2));
                    if (bisectdist < dist2) {
                        dist2 = bisectdist;
                        lines[2] = lines[0];
                    }

                    lines[0]++;
                    // After a third accepted axis no new slot is made, and the vertex test for
                    // this window is skipped.
                    if (lines[0] > 2) {
                        continue;
                    }
                    tmplines[lines[0]] = new Line2D.Double();
                }
            }
            // The current slot, still unused when the edge test failed, is reused for the vertex
            // axis.
            tmplines[lines[0]].setLine(neighbourwindow[0].x,
                                       neighbourwindow[0].y, neighbourwindow[bisectpos].x, neighbourwindow[bisectpos].y);

            if (this.isUniformChain(neighbourwindow,
                                    tmplines, lines[0])) {
                bisectdist = neighbourwindow[0].x - neighbourwindow[bisectpos].x;
                bisectdist2 = neighbourwindow[0].y - neighbourwindow[bisectpos].y;

                bisectdist = Math.sqrt((bisectdist * bisectdist) + (bisectdist2
                                       * bisectdist2));

                // The shortest vertex axis fills bestWidth[1] and [3]; it replaces bestConf only
                // when no edge-midpoint axis has been kept.
                if (bisectdist < dist3) {
                    dist3 = bisectdist;
                    if (!findBest) {
                        System.arraycopy(neighbourwindow, 0, bestConf,
                                         0, bestConf.length);
                        bestWidth[0] =
                                bestWidth[1] = neighbourwindow[0];

                        bestWidth[2] =
                                bestWidth[3] = neighbourwindow[bisectpos];
                        lines[1] = lines[0];
                    } else {
                        bestWidth[1] = neighbourwindow[0];
                        bestWidth[3] = neighbourwindow[bisectpos];
                    }
                }
                // allWindows keeps the window of the last accepted vertex axis, not necessarily
                // the shortest one.
                System.arraycopy(neighbourwindow, 0, allWindows, 0,
                                 allWindows.length);
                lines[0]++;
                if (lines[0] < 3) {
                    tmplines[lines[0]] = new Line2D.Double();
                }
            }
        }
        return findBest;
    }

    /**
     * Checks that the window is mirror-symmetric about axis tmplines[cui], which crosses edge 0–1.
     * Each pair (i+2, n−1−i) for i < (n−3)/2 must lie within 0.2 radians of parallel to the
     * direction 1→0, and its midpoint must lie within a tenth of the pair's mean distance from the
     * axis. Example: for n=5 only points 2 and 4 are tested, and for n=6 only 2 and 5.
     */
    private boolean isStraightChain(DPoint3[] neighbourwindow,
                                    Line2D[] tmplines, int cui) {
        double angle1;
        double angle2;

        DPoint3 firstpnt;
        DPoint3 secpnt;
        boolean straightchain = true;
        int bisectpos = (this.numAtoms - 3) / 2;
        double dist1 = 0;
        double dist2 = 0;

        firstpnt = neighbourwindow[1];
        secpnt = neighbourwindow[0];
        angle1 = firstpnt.angle2D(secpnt.x, secpnt.y);
        for (int i = 0; i < bisectpos && straightchain; i++) {
            firstpnt = neighbourwindow[i + 2];
            int cui2 = this.numAtoms - 1 - i;
            secpnt = neighbourwindow[cui2];
            angle2 = firstpnt.angle2D(secpnt.x, secpnt.y);
            if ((Math.abs(angle1 - angle2) < 0.2) ||
                    (((2 * Math.PI - Math.abs(angle1) - Math.abs(angle2)) < 0.2))) {
                dist1 = tmplines[cui].ptLineDist((firstpnt.x + secpnt.x) / 2,
                                                 (firstpnt.y + secpnt.y) / 2);
                // dist2 is a tenth of the pair's mean distance from the axis; a symmetric pair's
                // midpoint lies on the axis, giving dist1 near 0.
                dist2 = (tmplines[cui].ptLineDist(secpnt.x, secpnt.y) +
                        tmplines[cui].ptLineDist(firstpnt.x, firstpnt.y)) / 2 / 10;

                if (dist1 > dist2) //at least one center atom is too far from
                // the centre line
                {
                    straightchain = false;
                }
            } else {
                straightchain = false;
            }
        }
        return straightchain;
    }

    /**
     * Same test for an axis through vertices 0 and n/2: pairs (i+1, n−1−i) for i < (n−2)/2 are
     * compared with the direction of the first pair. Example: for n=6 the pairs are (1,5) and
     * (2,4).
     */
    private boolean isUniformChain(DPoint3[] neighbourwindow,
                                   Line2D[] tmplines, int cui) {
        DPoint3 firstpnt;
        DPoint3 secpnt;
        boolean regularchain = true;
        int bisectpos = (this.numAtoms - 2) / 2;
        double dist1 = 0;
        double dist2 = 0;

        double[] angle =
                new double[bisectpos];
        for (int i = 0;
                (i < bisectpos)
                && (regularchain == true);
                i++) {
            firstpnt = neighbourwindow[i + 1];
            int cui2 = this.numAtoms - 1 - i;
            secpnt = neighbourwindow[cui2];
            angle[i] =
                    firstpnt.angle2D(secpnt.x, secpnt.y);
            if ((Math.abs(angle[i] - angle[0]) < 0.2) || ((2 * Math.PI - Math.abs(angle[i]) - Math.abs(angle[0])) <
                    0.2)) {
                dist1 = tmplines[cui].ptLineDist((firstpnt.x + secpnt.x) / 2,
                                                 (firstpnt.y + secpnt.y) / 2);
                dist2 = (tmplines[cui].ptLineDist(secpnt.x, secpnt.y) +
                        tmplines[cui].ptLineDist(firstpnt.x, firstpnt.y)) / 2 / 10;
                if (dist1 > dist2) //at least one center atom is too far from
                // the centre line
                {
                    regularchain = false;
                }
            } else {
                regularchain = false;
            }
        }
        return regularchain;
    }

    /**
     * Centre p3 is where two accepted axes cross, and [4] is 0.75 of its shortest distance to the
     * edges of bestConf2 other than edge 0–1. [3] is 0.75·sqrt(s·d/2 − s²/4), with s bestConf's
     * base edge and d the vertex axis length. A regular hexagon of side 1 (d = 2) gives sqrt(0.75)
     * ≈ 0.866. [5] follows the vertex axis unless some cross pair (i, n−i) is wider than d, in
     * which case it follows the narrowest cross pair.
     */
    private int calcCenterFromEdgeWindows(double[] ringCoords,
                                          DPoint3[] bestConf,
                                          DPoint3[] bestConf2,
                                          Line2D[] tmplines,
                                          int num, int cui,
                                          DPoint3 bestnum,
                                          DPoint3 bestnum2) {

        int bisectpos = this.numAtoms / 2;

        double dist1 = 0;
        double dist2 = 0;

        // cui is the best axis slot and num the number of accepted axes, used to wrap to the next
        // slot.
        DPoint3 p3 = DrawingUtil.calcIntersectPointOf2Lines(
                tmplines[cui],
                tmplines[getIndexByN(cui + 1, num)]);

        double r1 = this.minDistToEdges(bestConf2, p3, this.numAtoms - 1);

        dist1 = bestConf[0].x - bestConf[1].x;
        dist2 = bestConf[0].y - bestConf[1].y;
        double dist6 = Math.sqrt(dist1 * dist1 + dist2 * dist2);

        dist1 = bestnum.x - bestnum2.x;
        dist2 = bestnum.y - bestnum2.y;
        double dist7 = Math.sqrt(dist1 * dist1 + dist2 * dist2);
        dist2 = dist6 * dist7 / 2 - dist6 * dist6 / 4;
        dist1 = Math.sqrt(dist2);

        ringCoords[0] = p3.x;
        ringCoords[1] = p3.y;
        ringCoords[2] = p3.z;
        ringCoords[3] = (dist1 * 0.75);
        ringCoords[4] = (r1 * 0.75);

        double[] proportionErrors =
                new double[bisectpos - 1];
        boolean problematic = false;

        // Each cross pair (i, n−i) is mirrored across the vertex axis; one wider than the axis
        // itself marks the ring as stretched sideways.
        for (int i = 1; i < bisectpos; i++) {
            dist1 = bestConf2[i].distance2D(bestConf2[this.numAtoms - i]);
            proportionErrors[i - 1] = bestConf2[i].distance2D(bestConf2[this.numAtoms - i]);
            if (dist1 > dist7) {
                problematic = true;
            }
        }

        if (problematic) {
            int min_pos = 1;
            double min_p_error = proportionErrors[0];

            for (int i = 1; i < (bisectpos - 1); i++) {
                if (proportionErrors[i] < min_p_error) {
                    min_p_error = proportionErrors[i];
                    min_pos = i + 1;
                }
            }
            ringCoords[5] = bestConf2[(this.numAtoms
                    - min_pos)].angle2D(bestConf2[min_pos].x, bestConf2[min_pos].y);
        } else {
            ringCoords[5] = bestnum.angle2D(bestnum2.x, bestnum2.y);
        }
        return 1;
    }

    /**
     * Handles a single edge-midpoint axis from pnt1 to pnt2, whose midpoint pnt3 becomes the
     * centre. Bisectors of the angles between the axis and the neighbouring edges at both axis
     * ends are crossed. That crossing is dropped perpendicular onto the axis, and the foot is then
     * dropped perpendicular onto the line of edge 0–1. [3] is 0.75 of pnt3's distance to that
     * point, and [4] is 0.75 of pnt3's shortest distance to the edges the axis does not cut. [2]
     * is not written.
     */
    private int calcRingCoordsFromPair(double[] ringCoords,
                                       DPoint3[] bestConf,
                                       DPoint3 pnt1,
                                       DPoint3 pnt2,
                                       DPoint3 pnt3) {
        DPoint3 firstpnt;
        int bisectpos = this.numAtoms / 2;

        // calculateAngle2D takes the vertex last, so this is the angle at pnt1 between window
        // point 0 and pnt2.
        double angle = DrawingUtil.calculateAngle2D(bestConf[0], pnt2, pnt1);
        if ((Math.abs((Math.PI / 2) - angle) > 0.01) &&
                (angle < (Math.PI / 2))) {
            for (int i = 0; i < bisectpos; i++) {
                firstpnt = bestConf[i + 1];
                // The swapped pairs are (1,0), (2,n−1), (3,n−2) and so on, which reverses the
                // window's direction while the axis still cuts edge 0–1 and the opposite edge.
                int cui = (i == 0) ? (0) : (this.numAtoms - i);
                bestConf[i + 1] = bestConf[cui];
                bestConf[cui] = firstpnt;
            }
        }

        double[] edge1 = new double[4];
        double[] edge2 = new double[4];
        double[] edge3 = new double[4];
        double[] perpendicular = new double[4];

        edge1[0] = edge3[0] = pnt2.x;
        edge1[1] = edge3[1] = pnt2.y;
        edge1[2] = pnt1.x;
        edge1[3] = pnt1.y;
        edge3[2] = bestConf[bisectpos + 1].x;
        edge3[3] = bestConf[bisectpos + 1].y;

        double[] bsect1 = DrawingUtil.calcAngleBisectingOf2Lines(edge1, edge3);

        edge2[0] = pnt1.x;
        edge2[1] = pnt1.y;
        edge2[2] = bestConf[0].x;
        edge2[3] = bestConf[0].y;

        double[] point4 = DrawingUtil.calcIntersectPointOf2Lines(
                DrawingUtil.calcAngleBisectingOf2Lines(edge2, edge1), bsect1);
        perpendicular[0] = point4[0];
        perpendicular[1] = point4[1];
        // A line through point4 with direction (10, 10·(x1−x2)/(y2−y1)) is perpendicular to
        // pnt1→pnt2; when that segment is nearly level (y difference up to 0.001) a vertical step
        // is used instead.
        perpendicular[2] = (Math.abs(pnt2.y - pnt1.y) > 0.001) ? point4[0] + 10 : point4[0];

        perpendicular[3] = (Math.abs(pnt2.y - pnt1.y) > 0.001) ? point4[1] + 10
                * (pnt1.x - pnt2.x) / (pnt2.y - pnt1.y) : point4[1] + 10;

        point4 = DrawingUtil.calcIntersectPointOf2Lines(edge1, perpendicular);
        perpendicular[0] = point4[0];
        perpendicular[1] = point4[1];
        perpendicular[2] = (Math.abs(bestConf[0].y - bestConf[1].y) > 0.001) ? perpendicular[0] + 10 : perpendicular[0];

        perpendicular[3] = (Math.abs(bestConf[0].y - bestConf[1].y) > 0.001) ? perpendicular[1] + 10
                * (bestConf[1].x - bestConf[0].x) / (bestConf[0].y - bestConf[1].y) : perpendicular[0] + 10;

        point4 = DrawingUtil.calcIntersectPointOf2Lines(edge2, perpendicular);

        firstpnt = new DPoint3(point4[0], point4[1], 0);

        double dist3 = pnt3.distance2D(firstpnt);

        // Starting at edge 1–2 drops edge 0–1, and skipping index bisectpos-1 drops edge
        // n/2–(n/2+1), the two edges the axis cuts.
        double min_d2c = this.minDistExcluding(bestConf,
                                               pnt3, this.numAtoms - 1, bisectpos - 1);

        ringCoords[0] = pnt3.x;
        ringCoords[1] = pnt3.y;
        ringCoords[3] = (dist3 * 0.75);
        ringCoords[4] = (min_d2c * 0.75);

        double dist0 = bestConf[0].distance2D(bestConf[1]);

        double dist00 = bestConf[bisectpos].distance2D(bestConf[bisectpos + 1]);

        double dist01 = pnt1.distance2D(pnt2);

        // When the axis is shorter than both edges it cuts, [5] is perpendicular to whichever of
        // those edges is nearer the centre; otherwise [5] runs along the axis.
        if ((dist01 < dist0) && (dist01 < dist00)) {
            Line2D line1 = new Line2D.Double(bestConf[0].x, bestConf[0].y,
                                             bestConf[1].x, bestConf[1].y);

            Line2D line2 = new Line2D.Double(bestConf[bisectpos].x,
                                             bestConf[bisectpos].y, bestConf[bisectpos + 1].x, bestConf[bisectpos + 1].y);
            if (line1.ptLineDist(pnt3.x, pnt3.y) < line2.ptLineDist(pnt3.x,
                                                                    pnt3.y)) {
                ringCoords[5] = bestConf[0].angle2D(bestConf[1].x, bestConf[1].y) + (Math.PI / 2);
            } else {
                ringCoords[5] = bestConf[bisectpos].angle2D(bestConf[bisectpos + 1].x, bestConf[bisectpos + 1].y) + (Math.PI / 2);
            }
        } else {
            ringCoords[5] = pnt3.angle2D(pnt2.x, pnt2.y);
        }
        return 1;
    }

    /**
     * Handles a single vertex axis from pnt1 to pnt2, vertices 0 and n/2 of the window. The window
     * is reversed if vertex n−1 makes a smaller angle with the axis at pnt1 than vertex 1. It is
     * then turned half round, with the axis ends swapped, if vertex n/2+1 makes a larger angle at
     * pnt2. The radii are built as in calcRingCoordsFromPair, but scaled by 0.6.
     */
    private int calcRingCoordsFromPairMirrored(double[] ringCoords,
                                               DPoint3[] bestConf,
                                               DPoint3 pnt1,
                                               DPoint3 pnt2,
                                               DPoint3 pnt3) {

        DPoint3 firstpnt = new DPoint3(pnt1);
        DPoint3 secpnt = new DPoint3(pnt2);
        int bisectpos = this.numAtoms / 2;

        double angle1 = DrawingUtil.calculateAngle2D(bestConf[1], secpnt,
                                                     firstpnt);

        double angle2 = DrawingUtil.calculateAngle2D(bestConf[(this.numAtoms
                - 1)],
                                                     secpnt, firstpnt);

        double angle = angle1;
        if ((Math.abs(angle2 - angle1) > 0.01) &&
                (angle2 < angle1)) {
            angle = angle2;
            //Reorient points
            for (int i = 0; i < (bisectpos - 1); i++) {
                DPoint3 storpos = bestConf[i + 1];
                int piuoff = 1 + i;
                int nuoff = this.numAtoms - 1 - i;
                bestConf[piuoff] =
                        bestConf[nuoff];
                bestConf[nuoff] = storpos;
            }
        }

        angle2 =
                DrawingUtil.calculateAngle2D(bestConf[(bisectpos + 1)], firstpnt, secpnt);
        if ((Math.abs(angle2 - angle) > 0.01) &&
                (angle2 > angle)) {
            //Reorient points
            DPoint3 storpos = firstpnt;
            firstpnt = secpnt;
            secpnt = storpos;
            // Swapping point i with point n/2+i for every i < n/2 turns the window half round, so
            // the former point n/2 becomes point 0.
            for (int i = 0; i < bisectpos; i++) {
                DPoint3 tmppnt = bestConf[i];
                bestConf[i] =
                        bestConf[bisectpos + i];

                bestConf[bisectpos + i] = tmppnt;
            }
        }

        double[] edge1 = new double[4];
        double[] edge2 = new double[4];
        double[] perpendicular = new double[4];
        double[] edge3 = new double[4];

        edge1[0] = firstpnt.x;
        edge1[1] = firstpnt.y;
        edge1[2] = bestConf[1].x;
        edge1[3] = bestConf[1].y;

        edge2[0] = secpnt.x;
        edge2[1] = secpnt.y;
        edge2[2] = bestConf[(bisectpos + 1)].x;
        edge2[3] = bestConf[(bisectpos + 1)].y;

        double[] bsect1 = DrawingUtil.calcAngleBisectingOf2Lines(edge1,
                                                                 edge2);

        edge3[0] = secpnt.x;
        edge3[1] = secpnt.y;
        edge3[2] = firstpnt.x;
        edge3[3] = firstpnt.y;

        double[] point1 =
                DrawingUtil.calcIntersectPointOf2Lines(bsect1, DrawingUtil.calcAngleBisectingOf2Lines(edge3, edge2));
        perpendicular[0] = point1[0];
        perpendicular[1] = point1[1];
        perpendicular[2] =
                (Math.abs(secpnt.y - firstpnt.y) > 0.001) ? point1[0] + 10 : point1[0];

        perpendicular[3] = (Math.abs(secpnt.y - firstpnt.y) > 0.001) ? point1[1] + 10
                * (firstpnt.x - secpnt.x) / (secpnt.y - firstpnt.y) : point1[1] + 10;

        point1 = DrawingUtil.calcIntersectPointOf2Lines(edge3, perpendicular);
        perpendicular[0] = point1[0];
        perpendicular[1] = point1[1];
        perpendicular[2] = (Math.abs(firstpnt.y - bestConf[1].y) > 0.001) ? perpendicular[0] + 10 : perpendicular[0];

        perpendicular[3] = (Math.abs(firstpnt.y - bestConf[1].y) > 0.001) ? perpendicular[1] + 10
                * (bestConf[1].x - firstpnt.x) / (firstpnt.y - bestConf[1].y) : perpendicular[0] + 10;

        point1 = DrawingUtil.calcIntersectPointOf2Lines(edge1, perpendicular);

        double dist3 = pnt3.distance(new DPoint3(point1[0], point1[1], 0));
        double min_d2c = this.minDistExcluding(bestConf,
                                               pnt3, this.numAtoms
                - bisectpos - 1, this.numAtoms - bisectpos - 2);

        // The centroid is accumulated into ringCoords, so [0..2] must be zero on entry.
        for (DPoint3 coords : this.ringPoints) {
            ringCoords[0] += coords.x;
            ringCoords[1] += coords.y;
            ringCoords[2] += coords.z;
        }
        ringCoords[0] /= this.numAtoms;
        ringCoords[1] /= this.numAtoms;
        ringCoords[2] /= this.numAtoms;
        // The centre lies halfway between the ring's centroid and the axis midpoint pnt3, while z
        // stays the centroid's.
        ringCoords[0] = (ringCoords[0] + pnt3.x) / 2;
        ringCoords[1] = (ringCoords[1] + pnt3.y) / 2;
        ringCoords[3] = (dist3 * 0.6);
        ringCoords[4] = (min_d2c * 0.6);

        // [5] runs along the axis when the axis is longer than the cross distance between window
        // points 1 and n−1; otherwise it is perpendicular to that cross line.
        if (firstpnt.distance2D(secpnt) > bestConf[1].distance2D(bestConf[(this.numAtoms
                - 1)])) {
            ringCoords[5] = pnt3.angle2D(secpnt.x, secpnt.y);
        } else {
            ringCoords[5] = bestConf[1].angle2D(bestConf[(this.numAtoms - 1)].x,
                                                bestConf[(this.numAtoms - 1)].y) + (Math.PI / 2);
        }
        return 1;
    }

    /**
     * The centre is the mean of the ring points, and both radii are 0.75 of its smallest distance
     * to any edge line. It adds into ringCoords[0..2], so they must be zero on entry; [5] is not
     * written.
     */
    private int calcRingCoordsByCentroid(double[] ringCoords) {
        for (DPoint3 coords : this.ringPoints) {
            ringCoords[0] += coords.x;
            ringCoords[1] += coords.y;
            ringCoords[2] += coords.z;
        }
        ringCoords[0] /= this.numAtoms;
        ringCoords[1] /= this.numAtoms;
        ringCoords[2] /= this.numAtoms;
        double r = Double.MAX_VALUE;
        for (int i = 0; i < this.numAtoms; i++) {
            Line2D line = new Line2D.Double(this.ringPoints.get(i).x, this.ringPoints.get(i).y,
                                            this.ringPoints.get(getIndexByN(i + 1, this.numAtoms)).x,
                                            this.ringPoints.get(getIndexByN(i + 1, this.numAtoms)).y);
            double r1 = line.ptLineDist(ringCoords[0], ringCoords[1]);
            if (r1 < r) {
                r = r1;
            }
        }
        ringCoords[3] = r * 0.75;
        ringCoords[4] = r * 0.75;
        return 1;
    }

    /**
     * For regular-looking rings the centre is the mean of the points, and r is cos(π/n) times the
     * root mean square distance of the points from it. Example: a hexagon of side 1 has an RMS
     * distance of 1, so r = 0.866 before scaling and 0.65 after. Marked bonds shrink r by offset/2
     * and may move the centre, as in calcCenterWithOffset.
     */
    private int calcRegularRingCoords(double[] ringCoords, double offset) {
        double tmpx = 0.0,
                tmpy = 0.0;
        double tmpxx = 0.0,
                tmpyy = 0.0;

        int doubleBondNum = 0;
        // Same wrap-around run tracking as in calcCenterWithOffset, done alongside the sums.
        boolean lastWasDouble = ((!this.bonds.get(this.numAtoms - 1).isBold()) && ((this.bonds.get(this.numAtoms - 1).getFlags() &
                0x30) != 16)) ? (false) : (true);

        boolean wasDoubleNeighbor = false;
        int firstDBPos = -1,
                secondDBPos = -1,
                thirdDBPos = -1;

        for (int i = 0; i < this.numAtoms; i++) {
            ringCoords[0] += this.ringPoints.get(i).x;
            ringCoords[1] += this.ringPoints.get(i).y;
            ringCoords[2] += this.ringPoints.get(i).z;
            tmpx += this.ringPoints.get(i).x * this.ringPoints.get(i).x;
            tmpy += this.ringPoints.get(i).y * this.ringPoints.get(i).y;

            //Tracks runs of consecutive bold or up-flagged bonds
            MolBond bond = this.bonds.get(i);

            int dir = (bond.getFlags() & 0x30);
            boolean twoDouble = bond.isBold() || (dir == 16);

            if (!twoDouble) {
                lastWasDouble = false;
                wasDoubleNeighbor = false;
            } else {
                doubleBondNum++;
                if (wasDoubleNeighbor) {
                    thirdDBPos = i;
                } else if (lastWasDouble) {
                    wasDoubleNeighbor = true;
                    secondDBPos = i;
                } else {
                    lastWasDouble = true;
                    firstDBPos = i;
                }
            }
        }

        DPoint3 p3 = null;
        DPoint3 p1 = null,
                p2 = null;
        tmpx /= this.numAtoms;
        tmpy /= this.numAtoms;
        ringCoords[0] /= this.numAtoms;
        ringCoords[1] /= this.numAtoms;
        ringCoords[2] /= this.numAtoms;
        // tmpxx and tmpyy are the variances of x and y, the mean square minus the squared mean.
        tmpxx = tmpx - ringCoords[0] * ringCoords[0];
        tmpyy = tmpy - ringCoords[1] * ringCoords[1];
        // For a regular polygon the RMS distance is the circumradius, and cos(π/n) turns it into
        // the inradius.
        double r = Math.cos(Math.PI
                / this.numAtoms) * Math.sqrt(tmpxx + tmpyy);

        r *= 0.75;

        // Example: a six-ring drawn with three alternating marked bonds counts 3 but has no run of
        // three, so r shrinks by offset/2 and the centre stays put.
        if (doubleBondNum > 0) {

            //decreasing radius
            r -= (offset / 2);

            // Even rings use the single marked bond's start vertex rather than its midpoint. For
            // two marked bonds they use the vertex n/2 past the shared one rather than the far
            // edge's midpoint. Odd rings use the midpoints.
            if ((doubleBondNum == 1)
                    || ((doubleBondNum == 3)
                    && (thirdDBPos > -1))) {
                if (doubleBondNum == 3) {
                    firstDBPos = thirdDBPos - 1;
                }
                p3 = new DPoint3(ringCoords[0], ringCoords[1], 0);
                p1 = this.ringPoints.get(getIndexByN(firstDBPos + (this.numAtoms / 2) + 1, this.numAtoms));
                p2 = this.ringPoints.get(firstDBPos);
                if ((this.numAtoms & 1) == 1) {
                    p2 = new DPoint3((this.ringPoints.get(firstDBPos).x + this.ringPoints.get(getIndexByN(firstDBPos + 1, this.numAtoms)).x) / 2,
                            (this.ringPoints.get(firstDBPos).y + this.ringPoints.get(getIndexByN(firstDBPos + 1, this.numAtoms)).y) / 2,
                            0);
                }
                this.movePointByVector(p3, p1, p2, offset, true, false);
                ringCoords[0] = p3.x;
                ringCoords[1] = p3.y;
            } else if ((doubleBondNum == 2) && (secondDBPos > -1)) {
                p3 = new DPoint3(ringCoords[0], ringCoords[1], 0);
                p1 = this.ringPoints.get(getIndexByN(secondDBPos + (this.numAtoms / 2), this.numAtoms));
                if ((this.numAtoms & 1) == 1) {
                    p1 = this.ringPoints.get(getIndexByN(secondDBPos + (this.numAtoms / 2), this.numAtoms));
                    p2 = this.ringPoints.get(getIndexByN(secondDBPos + (this.numAtoms / 2) + 1, this.numAtoms));
                    p1 = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, 0);
                }
                //Modify ring centre coordinates
                this.movePointByVector(p3, p1, this.ringPoints.get(secondDBPos), offset, true, false);
                ringCoords[0] = p3.x;
                ringCoords[1] = p3.y;
            }
        }
        ringCoords[3] = r;
        ringCoords[4] = r;
        return 1;
    }

    /**
     * Moves point in place by d/4 along the direction from secondPoint to firstPoint when only
     * firstSide is set, by the same amount the other way when only secondSide is set, and not at
     * all otherwise. Example: first (0,4), second (0,0) and d = 0.2 shift the point by (0, 0.05).
     * The two points must differ, because a zero-length vector makes the scale infinite and the
     * shift NaN.
     */
    public void movePointByVector(DPoint3 point,
                                  DPoint3 firstPoint,
                                  DPoint3 secondPoint,
                                  double d,
                                  boolean firstSide,
                                  boolean secondSide) {
        double vectx = firstPoint.x - secondPoint.x;
        double vecty = firstPoint.y - secondPoint.y;
        // r is d/4 divided by the vector's length, so r times the vector is d/4 long.
        double r = d / (4 * Math.sqrt(vectx * vectx + vecty * vecty));
        if (firstSide && !secondSide) {
            point.x += r * vectx;
            point.y += r * vecty;
        } else if (secondSide && !firstSide) {
            point.x -= r * vectx;
            point.y -= r * vecty;
        }
    }

    /**
     * Returns the smallest distance from cpnt to the lines of window edges (1+i, 2+i) for i from 0
     * to size−1, with indices taken modulo size+1 and edge i = cui skipped. Example: n=6 with size
     * 5 covers edges 1–2 through 5–0, and cui = 2 also skips edge 3–4. If every edge is skipped,
     * Double.MAX_VALUE is returned.
     */
    private double minDistExcluding(DPoint3[] pnts, DPoint3 cpnt, int size, int cui) {
        double dist3 = Double.MAX_VALUE;

        for (int i = 0; i < size; i++) {
            if (i == cui) {
                continue;
            }
            Line2D line = new Line2D.Double(pnts[(1 + i)].x,
                                            pnts[(1 + i)].y, pnts[getIndexByN((2
                                                    + i), size + 1)].x, pnts[getIndexByN((2 + i),
                                                                             size + 1)].y);

            double r1 = line.ptLineDist(cpnt.x, cpnt.y);
            if (r1 < dist3) {
                dist3 = r1;
            }
        }
        return dist3;
    }

    /**
     * Same as minDistExcluding without a skipped edge: edges (1+i, 2+i) modulo size+1 for i below
     * size.
     */
    private double minDistToEdges(DPoint3[] bestConf,
                                  DPoint3 p3, int size) {
        double r1 = Double.MAX_VALUE;

        for (int i = 0; i < size; i++) {
            Line2D line = new Line2D.Double(bestConf[(1 + i)].x,
                                            bestConf[(1 + i)].y,
                                            bestConf[getIndexByN((2 + i), size + 1)].x,
                                            bestConf[getIndexByN((2 + i), size + 1)].y);

            double r2 = line.ptLineDist(p3.x, p3.y);
            if (r2 < r1) {
                r1 = r2;
            }
        }
        return r1;
    }

    /**
     * Wraps an index by one period into 0..n−1, which covers i from −n to 2n−1. Example: (7, 6)
     * gives 1 and (−1, 6) gives 5.
     */
    private static int getIndexByN(int i, int n) {
        if (i < n && i >= 0) {
            return i;
        }
        return i >= n ? i - n : i + n;
    }
}
