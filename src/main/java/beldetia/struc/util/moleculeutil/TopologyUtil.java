package beldetia.struc.util.moleculeutil;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Ring topology of atoms and bonds, from the smallest set of smallest rings,
 * as the stereo calculations need it.
 */
public final class TopologyUtil {

    private TopologyUtil() {
    }

    /**
     * Counts the SSSR rings of each atom.
     *
     * @return the number of rings by atom index
     */
    public static int[] calculateRingCountsForAtoms(MoleculeGraph mol) {
        int[] counts = new int[mol.getAtomCount()];
        for (int[] ring : mol.getSSSR()) {
            for (int a : ring) {
                counts[a]++;
            }
        }
        return counts;
    }

    /**
     * Tells for each bond whether it is in an SSSR ring.
     *
     * @return ring membership by bond index
     */
    public static boolean[] calculateRingMembershipsForBonds(MoleculeGraph mol) {
        boolean[] inRing = new boolean[mol.getBondCount()];
        BondTable btab = mol.getBondTable();
        for (int[] ring : mol.getSSSR()) {
            for (int i = 0; i < ring.length; i++) {
                int b = btab.getBondIndex(ring[i], ring[(i + 1) % ring.length]);
                if (b >= 0) {
                    inRing[b] = true;
                }
            }
        }
        return inRing;
    }

    /**
     * Gives the size of the smallest SSSR ring of each atom.
     *
     * @return the ring size by atom index, 0 for atoms in no ring
     */
    public static int[] calculateSmallestRingSizesForAtoms(MoleculeGraph mol) {
        int[] sizes = new int[mol.getAtomCount()];
        for (int[] ring : mol.getSSSR()) {
            for (int a : ring) {
                if (sizes[a] == 0 || ring.length < sizes[a]) {
                    sizes[a] = ring.length;
                }
            }
        }
        return sizes;
    }

    /**
     * Tells whether an atom is a bridgehead: it has at least three ring bonds.
     *
     * @param mol the molecule
     * @param atomIndex the atom index
     */
    public static boolean isBridgeHeadAtom(MoleculeGraph mol, int atomIndex) {
        boolean[] ringBond = calculateRingMembershipsForBonds(mol);
        int[] nei = mol.getCtab()[atomIndex];
        BondTable btab = mol.getBondTable();
        int n = 0;
        for (int j : nei) {
            int b = btab.getBondIndex(atomIndex, j);
            if (b >= 0 && ringBond[b]) {
                n++;
            }
        }
        return n >= 3;
    }

    /**
     * Tells whether the element of an atom can be a tetrahedral stereo centre: boron, carbon,
     * nitrogen, silicon, phosphorus, sulfur and their heavier group members.
     */
    public static boolean isParityConform(MolAtom atom) {
        switch (atom.getAtno()) {
        case 5: // B
        case 6: // C
        case 7: // N
        case 14: // Si
        case 15: // P
        case 16: // S
        case 32: // Ge
        case 33: // As
        case 34: // Se
        case 50: // Sn
        case 51: // Sb
        case 52: // Te
            return true;
        default:
            return false;
        }
    }

    /**
     * Tells whether a nitrogen cannot invert: it has three neighbours and no hydrogen, and it
     * is in a three-membered ring or is a bridgehead whose three bonds are all ring bonds.
     *
     * @param atom the nitrogen
     * @param ai its index
     * @param btab the bond table of the molecule
     * @param ctab the neighbour table of the molecule
     * @param ringCount ring count by atom
     * @param isRingBond ring membership by bond
     * @param atomInSmallestRing smallest ring size by atom
     */
    public static boolean isRigidN(MolAtom atom, int ai, BondTable btab, int[][] ctab, int[] ringCount,
            boolean[] isRingBond, int[] atomInSmallestRing) {
        if (atom.getAtno() != 7 || ctab[ai].length != 3 || atom.getImplicitHcount() != 0) {
            return false;
        }
        if (atomInSmallestRing[ai] == 3) {
            return true;
        }
        if (ringCount[ai] < 2) {
            return false;
        }
        for (int j : ctab[ai]) {
            int b = btab.getBondIndex(ai, j);
            if (b < 0 || !isRingBond[b]) {
                return false;
            }
        }
        return true;
    }
}
