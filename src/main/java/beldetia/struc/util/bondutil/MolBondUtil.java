package beldetia.struc.util.bondutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.MolAtomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers for bond indices, hydrogen bond removal and cis/trans stereo checks.
 */
public class MolBondUtil {

    /**
     * 192 is 0x40 | 0x80, the two cis/trans bits that are cleared before one of them is set.
     */
    private static final int CISTRANS = 192;

    /**
     * Utility class, no instances!
     */
    private MolBondUtil() {
    }

    /**
     * Returns the indices of each element of <code>bonds</code> in
     * <code>graph</code>.
     *
     * <code>bonds</code> and <code>graph</code> may be not the same molecule,
     * but their bonds must match.
     *
     * The returned <code>int[]</code> array length is always
     * the same as <code>bonds.length</code>. The position of each
     * element <code>e</code> in the array indicates the position of
     * the correspond element in <code>bonds</code>, while the value
     * <code>e</code> indicates the bond index of <code>graph</code>.
     *
     * Example: <code>bonds</code> consists of three bonds: <code>new MolBond[]
     * {b1, b2, b3}</code>
     * <ul>
     * <li><code>int[] indices = getBondIndexes(bonds, graph)</code></li>
     * <li><code>indices.length == bonds.length</code></li>
     * <li><code>graph.getBond(indices[0]) == b1</code></li>
     * <li><code>graph.getBond(indices[1]) == b2</code></li>
     * <li><code>graph.getBond(indices[2]) == b3</code></li>
     * </ul>
     *
     * @param bonds the bonds whose indices are returned
     * @param graph the molecule graph the bonds refer the index in
     * @return the indices of each element of <code>bonds</code>
     * @throws NullPointerException     if <code>bonds</code> or <code>graph</code> is null
     */
    public static int[] getBondIndexes(final MolBond[] bonds, final MoleculeGraph graph) {
        final int[] indexes = new int[bonds.length];
        for (int i = 0; i < bonds.length; i++) {
            indexes[i] = graph.indexOf(bonds[i]);
        }
        return indexes;
    }

    /**
     * Returns all indeces of the bond or bonds between the given <code>atom1</code>
     * and <code>atom2</code> in <code>graph</code> as a list. <code>graph</code>
     * can be a Molecule, or any other <code>MoleculeGraph</code> implementations.
     *
     * This method can be useful when there is no guarantee that there is only
     * one bond between the two atoms (e.g. the molecule graph is something
     * different from a Molecule).
     *
     * Please note that it does not throw an IllegalArgumentException if the
     * atoms are not in the molecule graph, it simply returns no indices.
     *
     * @param graph
     * @param atom1
     * @param atom2
     * @return the list of the indices of the bond(s) between <code>atom1</code>
     * and <code>atom2</code> in <code>graph</code>
     */
    public static List<Integer> getBonds(final MoleculeGraph graph, final SgroupAtom atom1, final SgroupAtom atom2) {
        final List<Integer> indices = new ArrayList<Integer>();
        // Every bond of atom1 whose other end is atom2 is collected, so parallel bonds give
        // several indices.
        for (final MolBond b : atom1.getBondArray()) {
            if (atom2 == b.getOtherAtom(atom1)) {
                indices.add(graph.indexOf(b));
            }
        }
        return indices;
    }

    /**
     * Removes the hydrogen bonds from the molecule.
     *
     * @param mol
     * @return the map of the removed hydrogen bond indices and bonds
     */
    public static Map<Integer, MolBond> removeHydrogenBonds(final Molecule mol) {
        // Indices are collected first and bonds are removed in a second loop. The returned keys
        // are therefore the positions before removal, sorted ascending by the TreeMap.
        final Map<Integer, MolBond> hbonds = new TreeMap<Integer, MolBond>();
        for (int i = 0; i < mol.getBondCount(); i++) {
            final MolBond b = mol.getBond(i);
            // bond type 10: hydrogen bond
            if (b.getType() == 10) {
                hbonds.put(Integer.valueOf(i), b);
            }
        }
        for (final MolBond b : hbonds.values()) {
            mol.removeBond(b);
        }
        return hbonds;
    }

    /**
     * Returns stereo information for a bond between x1 and x2 atoms.
     * Additionally the neighbours of the atoms are given.
     * Usually a bond between x1 and x2 with numbered neighbours.
     * Plain representation: <code>y1-x1=x2-y2</code>
     * <code>y1, y2</code> - neighbours
     * x1, x2 - double bond atoms
     * <code>y2</code> can be equal to <code>y1</code> (both neighbour are the same!)
     * <br>
     * y1   y2, or y1-y2, or y1-x1=x2-y2
     * \ / \ /
     * x1=x2
     *
     * If both ends of the double bond are in a small ring, the cis/trans
     * value is recalculated from which of y1 and y2 are members of that ring.
     *
     * @param y1                atom index
     * @param x1                atom index of x1
     * @param x2                atom index of x2
     * @param y2                atom index
     * @param graph             molgraph containing the atoms
     * @param openSmallRingOnly passed on to the stereo calculation of the graph
     * @return stereo information for a bond between x1 and x2 atoms. stereo information is
     * calculated for y1, x1, x2, y2 order.
     */
    public static int getDoubleBondStereo(final int y1, final int x1, final int x2, final int y2, final MoleculeGraph graph, final boolean openSmallRingOnly) {
        // Each of the four indices is checked, and a missing atom throws IllegalArgumentException
        // before any stereo work starts.
        final MolAtom y1Atom = graph.getAtom(y1);
        if (y1Atom == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + y1);
        }
        final MolAtom x1Atom = graph.getAtom(x1);
        if (x1Atom == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + x1);
        }
        final MolAtom x2Atom = graph.getAtom(x2);
        if (x2Atom == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + x2);
        }
        final MolAtom y2Atom = graph.getAtom(y2);
        if (y2Atom == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + y2);
        }
        final MolBond bond = x1Atom.getBondTo(x2Atom);
        if (bond == null) {
            throw new IllegalArgumentException(x1 + " and " + x2 + " has no connection");
        }
        // The small-ring override applies only when the computed stereo has a cis/trans or
        // unspecified bit set.
        int stereo = graph.getStereo2(bond, y1Atom, y2Atom, openSmallRingOnly);
        // 0x1c0: cis/trans bits together with the unspecified bit
        if ((stereo & 0x1c0) != 0) {
            // The result starts from the bond's own flags within 0x1c0, not from stereo, so the
            // unspecified bit is taken from the bond.
            final int keep = bond.getFlags() & 0x1c0;
            final boolean[] b = inSmallRing(y1, x1, x2, y2, graph);
            // Only when both double-bond atoms share a ring of fewer than 8 atoms. Exactly one of
            // y1 and y2 in that ring gives 0x40; both or neither gives 0x80.
            if (b[1] && b[2]) {
                if (b[0] ^ b[3]) {
                    return ((keep & ~CISTRANS) | 0x40);
                } else {
                    return ((keep & ~CISTRANS) | 0x80);
                }
            }
        }
        return stereo;
    }

    /**
     * Returns {y1 in ring, x1 in ring, x2 in ring, y2 in ring} for the first SSSR ring with fewer
     * than 8 atoms that holds both x1 and x2. All four are false when no such ring exists.
     */
    private static boolean[] inSmallRing(final int y1, final int x1, final int x2, final int y2, final MoleculeGraph graph) {
        final int[][] rings = graph.getSSSR();
        boolean[] b;
        int[] inSmallRing = null;
        for (int i = 0; i < rings.length; ++i) {
            final int[] ring = rings[i];
            // Rings of 8 or more atoms never count as small.
            if (ring.length >= 8) {
                continue;
            }
            boolean x1inRing = false;
            boolean x2inRing = false;
            for (int j = 0; j < ring.length; ++j) {
                if (ring[j] == x1) {
                    x1inRing = true;
                } else if (ring[j] == x2) {
                    x2inRing = true;
                }
            }
            if (x1inRing && x2inRing) {
                inSmallRing = ring;
                break;
            }
        }
        if (inSmallRing == null) {
            b = new boolean[]{false, false, false, false};
        } else {
            boolean y1inRing = false;
            boolean y2inRing = false;
            for (int k = 0; k < inSmallRing.length; ++k) {
                if (inSmallRing[k] == y1) {
                    y1inRing = true;
                }
                if (inSmallRing[k] == y2) {
                    y2inRing = true;
                }
            }
            b = new boolean[]{y1inRing, true, true, y2inRing};
        }
        return b;
    }

    /**
     * True if either end atom has a wiggly bond.
     */
    public static boolean hasBondWigglyNeighbour(final MolBond bond) {
        final MolAtom atom1 = bond.getAtom1();
        final MolAtom atom2 = bond.getAtom2();
        return (MolAtomUtil.hasAtomWigglyBond(atom1)) || MolAtomUtil.hasAtomWigglyBond(atom2);
    }

    /**
     * In 2D, a collinear ligand or a same-side test on either end counts as degenerate. In 3D,
     * only the ligand substitution test is used, and any other dimension gives false.
     */
    public static boolean isDegenerateCTBond(final MolBond bond, final MoleculeGraph ctGraph) {
        final int dim = ctGraph.getDim();
        final MolAtom atom1 = bond.getAtom1();
        final MolAtom atom2 = bond.getAtom2();
        if (dim == 2) {
            return hasCollinearLigand(bond, atom1, atom2)
                    || hasCollinearLigand(bond, atom2, atom1)
                    || hasLigandsOnSameSide(bond, atom1, atom2)
                    || hasLigandsOnSameSide(bond, atom2, atom1);
        } else if (dim == 3) {
            return hasLigandsInSameCisTransPosition(bond, atom1, atom2);
        } else {
            return false;
        }
    }

    /**
     * Recomputes stereo with the first ligand of atom1 other than y1 and atom2 in place of y1. An
     * unchanged value means the end cannot tell its ligands apart. atom2 is tested only when atom1
     * has two bonds or fewer.
     */
    private static boolean hasLigandsInSameCisTransPosition(final MolBond bond, final MolAtom atom1, final MolAtom atom2) {
        final MolAtom y1 = bond.getCTAtom1();
        final MolAtom y2 = bond.getCTAtom4();
        final int stereo = bond.calcStereo2(y1, y2);
        final int atom1Degree = atom1.getBondCount();
        final int atom2Degree = atom2.getBondCount();
        if (atom1Degree > 2) {
            MolAtom l3 = null;
            for (int i3 = 0; i3 < atom1Degree; ++i3) {
                final MolAtom a = atom1.getLigand(i3);
                if (a != y1 && a != atom2) {
                    l3 = a;
                    break;
                }
            }
            if (stereo == bond.calcStereo2(l3, y2)) {
                return true;
            }

        } else if (atom2Degree > 2) {
            MolAtom l3 = null;
            for (int i3 = 0; i3 < atom2Degree; ++i3) {
                final MolAtom a = atom2.getLigand(i3);
                if (a != y2 && a != atom1) {
                    l3 = a;
                    break;
                }
            }
            if (stereo == bond.calcStereo2(y1, l3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only to an atom with exactly three bonds. l1 and l2 end up as its two ligands other
     * than atom2, and a calcStereo2 result of 128 counts as the same side.
     */
    private static boolean hasLigandsOnSameSide(final MolBond bond, final MolAtom atom1, final MolAtom atom2) {
        if (atom1.getBondCount() == 3) {
            MolAtom l1 = atom1.getLigand(0);
            MolAtom l2 = atom1.getLigand(1);
            if (l1 == atom2) {
                l1 = atom1.getLigand(2);
            } else if (l2 == atom2) {
                l2 = atom1.getLigand(2);
            }
            // 128: trans
            if (bond.calcStereo2(l1, l2) == 128) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasCollinearLigand(final MolBond bond, final MolAtom atom1, final MolAtom atom2) {
        // Any ligand except atom2 that is collinear with the bond makes the geometry degenerate.
        for (int i = 0; i < atom1.getBondCount(); ++i) {
            final MolAtom l = atom1.getLigand(i);
            if (l != atom2 && bond.isCollinear(l)) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks the two bond's endpoints in a SgroupAtom.
     * <ul>
     *   <li>If both bonds connect with the same attached atom then gives back TRUE, otherwise FALSE.</li>
     *   <li>If any of the two bonds does not connect with any Sgroup's attach point then it give back FALSE.</li>
     * </ul>
     *
     * @param sgroupAtom
     * @param bond1
     * @param bond2
     * @return TRUE if both bonds are crossing bonds of the Sgroup and their
     * attachment points belong to the same atom, otherwise FALSE.
     */
    public static boolean checkBondEndPointsInSgroupAtom(final SgroupAtom sgroupAtom, final MolBond bond1, final MolBond bond2) {
        final AttachmentPoint ap1 = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroupAtom.getSgroup(), bond1);
        final AttachmentPoint ap2 = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroupAtom.getSgroup(), bond2);
        // A bond that is not a crossing bond of the sgroup has no attachment point and yields
        // false.
        if (ap1 == null || ap2 == null) {
            return false;
        }
        return ap1.getAtom() == ap2.getAtom();
    }


}
