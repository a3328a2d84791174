/*
 * Checks TopologyUtil's per-atom ring counts, smallest ring sizes, ring-bond flags, bridgehead
 * test and nitrogen rigidity rule on small carbon and nitrogen graphs. The graph helper builds a
 * molecule from atomic numbers and index pairs, so each test states its structure directly. The
 * last test compares the molecule's SSSR with its CSSR on a cage.
 */
package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Ring topology of atoms and bonds as the stereo calculations read it.
 */
class TopologyUtilTest {

    private static Molecule graph(int[] atnos, int[][] bonds) {
        Molecule mol = new Molecule();
        for (int i = 0; i < atnos.length; i++) {
            // x = i keeps every atom at a distinct position; only the connectivity matters to
            // these checks.
            mol.add(new MolAtom(atnos[i], i, i % 3, 0));
        }
        for (int[] b : bonds) {
            mol.add(new MolBond(mol.getAtom(b[0]), mol.getAtom(b[1]), 1));
        }
        return mol;
    }

    @Test
    void fusedRingsGiveRingCountsSizesBondsAndBridgeheads() {
        // decalin with a methyl on atom 2: atoms 0 and 5 are shared by both rings
        Molecule mol = graph(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
                new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0},
                        {5, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 0}, {2, 10}});

        int[] counts = TopologyUtil.calculateRingCountsForAtoms(mol);
        // Arrays are indexed by atom: the shared atoms 0 and 5 count 2 rings, and the methyl atom
        // 10 counts none.
        assertArrayEquals(new int[] {2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 0}, counts);
        // An atom in no ring gets smallest ring size 0.
        assertArrayEquals(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 0},
                TopologyUtil.calculateSmallestRingSizesForAtoms(mol));
        boolean[] ringBonds = TopologyUtil.calculateRingMembershipsForBonds(mol);
        // Bond flags follow the order the bonds were added: index 5 is the shared 5-0 bond, index
        // 11 the methyl bond 2-10.
        assertTrue(ringBonds[5]);
        assertFalse(ringBonds[11]);
        assertTrue(TopologyUtil.isBridgeHeadAtom(mol, 0));
        assertFalse(TopologyUtil.isBridgeHeadAtom(mol, 2));
    }

    @Test
    void nitrogenIsRigidInAThreeRingOrAsABridgehead() {
        // N-methylaziridine: N 0, ring carbons 1 and 2, methyl 3
        Molecule aziridine = graph(new int[] {7, 6, 6, 6}, new int[][] {{0, 1}, {1, 2}, {2, 0}, {0, 3}});
        // The nitrogen of a three-membered ring counts as rigid, while the open amine below does
        // not.
        assertTrue(isRigidN(aziridine, 0));
        // triethylamine-like open N is not rigid
        Molecule amine = graph(new int[] {7, 6, 6, 6}, new int[][] {{0, 1}, {0, 2}, {0, 3}});
        assertFalse(isRigidN(amine, 0));
        // A carbon passes isParityConform and a bare oxygen atom does not.
        assertTrue(TopologyUtil.isParityConform(amine.getAtom(1)));
        assertFalse(TopologyUtil.isParityConform(new MolAtom(8)));
    }

    private static boolean isRigidN(Molecule mol, int i) {
        // isRigidN takes precomputed ring arrays, all three built from the same molecule so they
        // are indexed consistently with i.
        return TopologyUtil.isRigidN(mol.getAtom(i), i, mol.getBondTable(), mol.getCtab(),
                TopologyUtil.calculateRingCountsForAtoms(mol),
                TopologyUtil.calculateRingMembershipsForBonds(mol),
                TopologyUtil.calculateSmallestRingSizesForAtoms(mol));
    }

    @Test
    void cageRingsComeFromTheRingGraph() {
        // bicyclo[2.2.2]octane: bridgeheads 0 and 1 joined by three two-carbon bridges
        Molecule mol = graph(new int[] {6, 6, 6, 6, 6, 6, 6, 6},
                new int[][] {{0, 2}, {2, 3}, {3, 1}, {0, 4}, {4, 5}, {5, 1}, {0, 6}, {6, 7}, {7, 1}});
        // 9 bonds - 8 atoms + 1 gives 2 rings in the SSSR, while the CSSR keeps all 3 six-membered
        // rings formed by pairs of bridges.
        assertEquals(2, mol.getSSSR().length);
        assertEquals(3, mol.getCSSR().length);
    }
}
