/*
 * Static helpers over molecule bonds. They map bonds to graph indexes, find the bonds between two
 * Sgroup atoms, strip type-10 bonds out of a molecule, judge double-bond cis/trans stereo and
 * compare bonds. getDoubleBondStereo checks four atom indexes and asks the graph for a stereo
 * value. When a cis/trans bit is set, it overrides that value using inSmallRing, which looks in
 * the SSSR for a ring of fewer than eight atoms holding the central bond. isDegenerateCTBond
 * chooses 2D geometric tests or a 3D comparison of calcStereo2 results by the graph's dimension.
 */
package beldetia.struc;

import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.MolAtomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MolBondUtil {
    /**
     * Equals 0x40 | 0x80, the two cis/trans bits that are cleared before exactly one of them is
     * set again in getDoubleBondStereo.
     */
    private static final int CISTRANS = 192;

    /**
     * Every member is static, and the private constructor blocks instantiation.
     */
    private MolBondUtil() {};

    /**
     * Gets the indexes of the given bonds in the given <code>Graph</code>
     * @param bonds bonds of the molecule
     * @param graph graph instance to use
     * @return array of indexes
     */
    static public int[] getBondIndexes(MolBond[] bonds, MoleculeGraph graph) {
        int[] indexes = new int[bonds.length];
        for (int i = 0; i < bonds.length; i++) {

            // The result is parallel to the input, so position i holds whatever graph.indexOf
            // returns for bonds[i].
            indexes[i] = graph.indexOf(bonds[i]);
        }
        return indexes;
    }
    
    /**
     * Matches bonds by identity of the far end, so the list holds one graph index for each
     * matching bond in atom's bond array, possibly several, and is empty when none match.
     */
    public static List<Integer> getBonds(MoleculeGraph graph, SgroupAtom atom, SgroupAtom otherAtom) {
        List<Integer> ret = new ArrayList<Integer>();
        for (MolBond bond : atom.getBondArray()) {
            if (otherAtom == bond.getOtherAtom(atom)) {
                ret.add(graph.indexOf(bond));
            }
        }
        return ret;
    }

    /**
     * Works in two passes: it collects first and removes afterwards, so the scan never walks a
     * bond list that is changing under it. The returned TreeMap records each removed bond under
     * the index it had before any removal, in ascending order.
     */
    public static Map<Integer, MolBond> removeHydrogenBonds(Molecule mol) {
        Map<Integer, MolBond> bonds = new TreeMap<Integer, MolBond>();
        for (int i = 0, m = mol.getBondCount(); i < m; i++) {
            MolBond bond = mol.getBond(i);
            // bond type 10: hydrogen bond
            if (bond.getType() == 10) {
                bonds.put(i, bond);
            }
        }
        // Removal follows ascending original index because the map is a TreeMap.
        for (MolBond bond : bonds.values()) {
            mol.removeBond(bond);
        }
        return bonds;
    }

    /*
     * It should be checked that bond.getStereo2 is correct. 
     * Possible checks:
     *       bond should be in a ring 
     *           and that ring is in the SSSR
     *           and no others smaller than it.
     *       neighbour atoms should be sp2
     *       methods between the neighbour atoms 
     *           all the ring members should bind the 
     *           ring members on the same sides
    */
    static public int getDoubleBondStereo(
            int atom1Index, int bond2Atom1Index, int bond2Atom2Index, 
            int atom2Index, MoleculeGraph mol, boolean correct) {
        // Each of the four indexes must resolve to an atom, and the two central atoms must be
        // bonded, otherwise IllegalArgumentException is thrown. atom1 and atom2 are the reference
        // ligands on either side of bond2.
        MolAtom atom1 = mol.getAtom(atom1Index);
        if (atom1 == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + atom1Index);
        }
        MolAtom bond2Atom1 = mol.getAtom(bond2Atom1Index);
        if (bond2Atom1 == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + bond2Atom1Index);
        }
        MolAtom bond2Atom2 = mol.getAtom(bond2Atom2Index);
        if (bond2Atom2 == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + bond2Atom2Index);
        }
        MolAtom atom2 = mol.getAtom(atom2Index);
        if (atom2 == null) {
            throw new IllegalArgumentException("Molecule has no atom index " + atom2Index);
        }
        MolBond bond2 = bond2Atom1.getBondTo(bond2Atom2);
        if (bond2 == null) {
            throw new IllegalArgumentException(bond2Atom1Index + " and " + bond2Atom2Index + " has no connection");
        }
        int stereo = mol.getStereo2(bond2, atom1, atom2, correct);
        // cis/trans bits together with the 0x100 flag
        if ((stereo & 0x1c0) != 0) {
            // Takes the 0x40, 0x80 and 0x100 bits from the bond's own flags, not from stereo.
            // Since & binds tighter than |, the results below keep only the old 0x100 bit plus one
            // new bit: old bits 0x180 become 0x100, then 0x140.
            int oldStereo = bond2.getFlags() & 0x1c0;
            boolean[] inRing = inSmallRing(atom1Index, bond2Atom1Index, bond2Atom2Index, atom2Index, mol);
            // Both middle flags are true only when inSmallRing found a small ring containing the
            // double bond.
            if (inRing[1] && inRing[2]) {
                // Exactly one reference atom inside that ring gives 0x40. Both inside or both
                // outside gives 0x80.
                if (inRing[0] ^ inRing[3]) {
                    int flags = oldStereo & ~CISTRANS | 0x40;
                    return flags;
                } else {
                    int flags = oldStereo & ~CISTRANS | 0x80;
                    return flags;
                }
            }
        }
        // Reached when no cis/trans bit is set or no small ring holds the bond, and returns the
        // graph's value unchanged.
        return stereo;
    }

    private static boolean[] inSmallRing(int atom1Index, int bond2Atom1Index, int bond2Atom2Index, int atom2Index, MoleculeGraph mol) {
        // The returned flags follow the order atom1, bond2Atom1, bond2Atom2, atom2. Rings of eight
        // or more atoms are skipped, and the first remaining ring that contains both central atoms
        // is used.
        int[][] rings = mol.getSSSR();
        int[] smallRing = null;
        for (int r = 0; r < rings.length; r++) {
            int[] ring = rings[r];
            if (ring.length >= 8) {
                continue;
            }
            boolean containsBond2Atom1 = false;
            boolean containsBond2Atom2 = false;
            for (int i = 0; i < ring.length; i++) {
                if (ring[i] == bond2Atom1Index) {
                    containsBond2Atom1 = true;
                } else if (ring[i] == bond2Atom2Index) {
                    containsBond2Atom2 = true;
                }
            }
            if (containsBond2Atom1 && containsBond2Atom2) {
                smallRing = ring;
                break;
            }
        }
        if (smallRing == null) {
            // With no qualifying ring, all four flags are false, so getDoubleBondStereo keeps the
            // graph's stereo.
            return new boolean[] {false, false, false, false};
        }
        boolean containsAtom1 = false;
        boolean containsAtom2 = false;
        for (int i = 0; i < smallRing.length; i++) {
            if (smallRing[i] == atom1Index) {
                containsAtom1 = true;
            }
            if (smallRing[i] == atom2Index) {
                containsAtom2 = true;
            }
        }
        // The middle two flags are true by construction, because the chosen ring contains both
        // central atoms.
        return new boolean[] {containsAtom1, true, true, containsAtom2};
    }

    /**
     * True when either end atom has a wiggly bond, as judged by MolAtomUtil.hasAtomWigglyBond.
     */
    static public boolean hasBondWigglyNeighbour(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        return MolAtomUtil.hasAtomWigglyBond(atom1) || MolAtomUtil.hasAtomWigglyBond(atom2); 
    }

    /**
     * In 2D, the bond is degenerate if a ligand on either end is collinear with it, or if the two
     * other ligands on a three-bonded end lie on the same side. In 3D, the cis/trans positions of
     * ligands are compared. Any other dimension returns false.
     */
    public static boolean isDegenerateCTBond(MolBond bond, MoleculeGraph graph) {
        int dim = graph.getDim();
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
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
     * Computes the stereo of the reference pair from getCTAtom1 and getCTAtom4. It then swaps in
     * another ligand on one end and recomputes. An equal value means two different ligands on that
     * end claim the same cis/trans position. atom2 is checked only when atom1 has at most two
     * bonds.
     */
    private static boolean hasLigandsInSameCisTransPosition(MolBond bond, MolAtom atom1, MolAtom atom2) {
        MolAtom ctAtom1 = bond.getCTAtom1();
        MolAtom ctAtom4 = bond.getCTAtom4();
        int ctStereo = bond.calcStereo2(ctAtom1, ctAtom4);
        int atom1Neighbours = atom1.getBondCount();
        int atom2Neighbours = atom2.getBondCount();
        if (atom1Neighbours > 2) {
            MolAtom ligandInCis = null;
            for (int i = 0; i < atom1Neighbours; i++) {
                MolAtom ligand = atom1.getLigand(i);
                if (ligand != ctAtom1 && ligand != atom2) {
                    ligandInCis = ligand;
                    break;
                }                
            }
            if (ctStereo == bond.calcStereo2(ligandInCis, ctAtom4)) {
                return true;          
            } else {
                return false;
            }
        } else if (atom2Neighbours > 2) {
            MolAtom ligandInCis = null;
            for (int i = 0; i < atom2Neighbours; i++) {
                MolAtom ligand = atom2.getLigand(i);
                if (ligand != ctAtom4 && ligand != atom1) {
                    ligandInCis = ligand;
                    break;
                }                
            }
            if (ctStereo == bond.calcStereo2(ctAtom1, ligandInCis)) {
                return true;          
            } else {
                return false;
            }
        } else {
            return false;
        }                
    }

    private static boolean hasLigandsOnSameSide(MolBond bond, MolAtom atom1, MolAtom atom2) {
        // For an end with exactly three bonds, it reads ligands 0 and 1 and replaces whichever one
        // is atom2 with ligand 2. For example, ligands [X, atom2, Y] become X and Y. The end is
        // reported degenerate when calcStereo2 of these two gives 128, the same 0x80 value that
        // getDoubleBondStereo sets.
        if (atom1.getBondCount() == 3) {
            MolAtom ligand1 = atom1.getLigand(0);
            MolAtom ligand2 = atom1.getLigand(1);
            if (ligand1 == atom2) {
                ligand1 = atom1.getLigand(2);
            } else if (ligand2 == atom2) {
                ligand2 = atom1.getLigand(2);                
            }
            if (bond.calcStereo2(ligand1, ligand2) == 128) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasCollinearLigand(MolBond bond, MolAtom atom1, MolAtom atom2) {
        // Skips atom2 itself and reports the first other ligand that bond.isCollinear accepts.
        for (int i = 0; i < atom1.getBondCount(); i++) {
            MolAtom ligand = atom1.getLigand(i);
            if (ligand != atom2 && bond.isCollinear(ligand)) {
                return true;
            }                
        }
        return false;
    }

    /**
     * Determines if two bonds are the same, preferably in Sgroup contexts.
     * @param bond1 The first bond.
     * @param bond2 The second bond.
     * @return true if the bonds are equal (with respect to Sgroups), false otherwise.
     */
    public static boolean equals(MolBond bond1, MolBond bond2) {
        // Endpoints are compared by identity in either orientation first. Only if they match are
        // Sgroup atoms replaced with their member atom for each bond, and the pair is compared
        // again. Bonds with different raw endpoints are therefore never equal, and two bonds to
        // the same superatom differ if the superatom resolves to different inner atoms.
        MolAtom a1 = bond1.getAtom1();
        MolAtom a2 = bond1.getAtom2();
        MolAtom a3 = bond2.getAtom1();
        MolAtom a4 = bond2.getAtom2();
        boolean cmp1 = (a1 == a3 && a2 == a4) || (a1 == a4 && a2 == a3);
        if (cmp1) {
            if (a1 instanceof SgroupAtom) {
                a1 = SuperatomSgroupUtil.getMolAtomInstanceInSgroupAtom((SgroupAtom)a1, bond1);
            }
            if (a2 instanceof SgroupAtom) {
                a2 = SuperatomSgroupUtil.getMolAtomInstanceInSgroupAtom((SgroupAtom)a2, bond1);
            }
            if (a3 instanceof SgroupAtom) {
                a3 = SuperatomSgroupUtil.getMolAtomInstanceInSgroupAtom((SgroupAtom)a3, bond2);
            }
            if (a4 instanceof SgroupAtom) {
                a4 = SuperatomSgroupUtil.getMolAtomInstanceInSgroupAtom((SgroupAtom)a4, bond2);
            }
        }
        return (a1 == a3 && a2 == a4) || (a1 == a4 && a2 == a3);
    }
}
