/*
 * Runs FindAllRings on naphthalene under several limit settings, checking the number and sizes of
 * the rings found and that each ring is a closed walk of bonded atoms. It then checks that basic
 * aromatization turns an alternating six-ring aromatic but leaves cyclohexene's double bond as it
 * is.
 */
package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Ring search of the aromatization: every simple ring or the SSSR, with size and number limits.
 */
class FindAllRingsTest {

    private static int[] sizes(int[][] rings) {
        int[] s = new int[rings.length];
        for (int i = 0; i < rings.length; i++) {
            s[i] = rings[i].length;
        }
        return s;
    }

    /**
     * Consecutive atoms of each ring, and the last and the first, are bonded.
     */
    private static void assertWalks(MoleculeGraph mol, int[][] rings) {
        for (int[] r : rings) {
            for (int j = 0; j < r.length; j++) {
                MolAtom a = mol.getAtom(r[j]);
                // The modulo pairs the last index with the first, so the closing bond of each ring
                // is checked too.
                assertTrue(a.isBoundTo(mol.getAtom(r[(j + 1) % r.length])));
            }
        }
    }

    @Test
    void findsAllRingsOrOnlyTheSSSRWithinTheLimits() {
        Molecule naphthalene = DearomatizePlusTest.naphthalene();
        FindAllRings rings = new FindAllRings(naphthalene);
        rings.startRingSearch(-1, false, -1);
        assertEquals("[6, 6, 10]", java.util.Arrays.toString(sizes(rings.getRings())));
        assertWalks(naphthalene, rings.getRings());

        // The expectations read the first argument as a largest ring size (9 drops the 10-ring)
        // and the third as a largest ring count. A true second argument asks for the SSSR, and -1
        // leaves a limit off.
        rings.startRingSearch(9, false, -1);
        assertEquals("[6, 6]", java.util.Arrays.toString(sizes(rings.getRings())));

        rings.startRingSearch(-1, false, 1);
        assertEquals(1, rings.getRings().length);

        rings.startRingSearch(18, true, -1);
        assertEquals("[6, 6]", java.util.Arrays.toString(sizes(rings.getRings())));
        assertWalks(naphthalene, rings.getRings());
    }

    @Test
    void basicAromatizationUsesTheRings() {
        Molecule benzene = new Molecule();
        // Bond orders alternate 2 and 1 around the ring, a Kekulé benzene.
        DearomatizePlusTest.ring(benzene, DearomatizePlusTest.same(6, 6), new int[] {2, 1, 2, 1, 2, 1}, 0, 0);
        benzene.aromatize(MoleculeGraph.AROM_BASIC);
        for (int i = 0; i < 6; i++) {
            assertEquals(MolBond.AROMATIC, benzene.getBond(i).getType());
        }
        Molecule cyclohexene = new Molecule();
        DearomatizePlusTest.ring(cyclohexene, DearomatizePlusTest.same(6, 6), new int[] {2, 1, 1, 1, 1, 1}, 0, 0);
        cyclohexene.aromatize(MoleculeGraph.AROM_BASIC);
        assertEquals(2, cyclohexene.getBond(0).getType());
    }
}
