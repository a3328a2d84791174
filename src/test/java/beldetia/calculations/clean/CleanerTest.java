/*
 * Tests Cleaner on molecules built without coordinates or imported from SMILES. A 2D clean must
 * give regular bonds without close contacts, keep parity and cis/trans stereo, and leave fixed
 * atoms in place. A 3D clean must keep the wedge chirality and give aromatic and C–F bonds their
 * own lengths.
 */
package beldetia.calculations.clean;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 2D and 3D clean of molecules built in code without coordinates.
 */
class CleanerTest {

    /** Carbons with the given bonds (pairs of atom indexes), all at the origin. */
    private static Molecule molecule(int atoms, int[][] bonds) {
        Molecule mol = new Molecule();
        MolAtom[] a = new MolAtom[atoms];
        for (int i = 0; i < atoms; i++) {
            a[i] = new MolAtom(6);
            mol.add(a[i]);
        }
        for (int[] b : bonds) {
            // Bonds get indexes in array order, which the tests rely on when they fetch a bond by
            // its index.
            mol.add(new MolBond(a[b[0]], a[b[1]], 1));
        }
        return mol;
    }

    private static Molecule naphthalene() {
        // Two six-rings that share the bond between atoms 4 and 5.
        return molecule(10, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0},
                {4, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 5}});
    }

    /** Bonds near 1.54 and no two atoms nearer than half a bond. */
    private static void assertGoodLayout(Molecule mol) {
        assertEquals(2, mol.getDim());
        for (int i = 0; i < mol.getBondCount(); i++) {
            // Every bond, including C–O and C–H bonds, is held to CCLENGTH within 0.05.
            assertEquals(MolBond.CCLENGTH, mol.getBond(i).getLength(), 0.05, "bond " + i);
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            for (int j = i + 1; j < mol.getAtomCount(); j++) {
                MolAtom a = mol.getAtom(i);
                MolAtom b = mol.getAtom(j);
                double d = Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
                // 0.77 is half of 1.54, so two atoms closer than half a bond fail.
                assertTrue(d > 0.77, "atoms " + i + " and " + j + " at " + d);
            }
        }
    }

    @Test
    void ringsChainsAndBranchesGetRegularBondsWithoutOverlaps() {
        Molecule naphthalene = naphthalene();
        assertTrue(Cleaner.clean(naphthalene, 2, null));
        assertGoodLayout(naphthalene);

        // gonane with the two angular methyls: rings A, B, C (6) and D (5)
        Molecule steroid = molecule(19, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 9}, {9, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 8}, {8, 9}, {8, 10}, {10, 11}, {11, 12}, {12, 13}, {13, 7},
                {13, 14}, {14, 15}, {15, 16}, {16, 12}, {12, 17}, {9, 18}});
        // Ring D is the five-ring 12-13-14-15-16, and atoms 17 and 18 are the methyls on atoms 12
        // and 9.
        assertTrue(Cleaner.clean(steroid, 2, null));
        assertGoodLayout(steroid);

        // a chain with a quaternary carbon, an ethyl, an isopropyl and a tert-butyl branch
        Molecule chain = molecule(20, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6},
                {6, 7}, {1, 8}, {1, 9}, {2, 10}, {10, 11}, {4, 12}, {12, 13}, {12, 14}, {5, 15},
                {15, 16}, {15, 17}, {15, 18}, {6, 19}});
        // Atom 1 is bonded to atoms 0, 2, 8 and 9, which makes it the quaternary carbon; atom 15
        // with atoms 16 to 18 is the tert-butyl.
        assertTrue(Cleaner.clean(chain, 2, null));
        assertGoodLayout(chain);

        // ethanol with explicit hydrogens, which go into the free sectors of their atoms
        Molecule ethanol = molecule(9, new int[][] {{0, 1}, {1, 2}, {0, 3}, {0, 4}, {0, 5}, {1, 6}, {1, 7}, {2, 8}});
        for (int i = 2; i < 9; i++) {
            // Atoms 0 and 1 stay carbon, atom 2 becomes the oxygen, and atoms 3 to 8 become
            // hydrogens.
            ethanol.getAtom(i).setAtno(i == 2 ? 8 : 1);
        }
        assertTrue(Cleaner.clean(ethanol, 2, null));
        assertGoodLayout(ethanol);
    }

    @Test
    void clean2DKeepsTheParityAndTheCisTransOfA0DMolecule() {
        for (int parity = 1; parity <= 2; parity++) {
            // 5-bromohept-2-ene: C1 C2=C3 C4 C5(Br) C6 C7
            Molecule mol = molecule(8, new int[][] {{0, 1}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {4, 7}});
            // Added after the six single bonds, this double bond gets index 6.
            mol.add(new MolBond(mol.getAtom(1), mol.getAtom(2), 2));
            mol.getAtom(7).setAtno(35);
            mol.setDim(0);
            mol.setLocalParity(new int[] {4}, new int[] {parity}, false);
            MolBond db = mol.getBond(6);
            // Each pass sets the other flag, 64 or 128, relative to atoms 0 and 3, so both
            // double-bond configurations are paired with both parities.
            db.setStereo2Flags(mol.getAtom(0), mol.getAtom(3), parity == 1 ? 64 : 128);
            int chirality = mol.getChirality(4);
            int cisTrans = mol.getStereo2(db, mol.getAtom(0), mol.getAtom(3));
            // Guards that the parity took effect, so the equality checked after the clean is not
            // trivially true.
            assertNotEquals(0, chirality);

            assertTrue(Cleaner.clean(mol, 2, null));
            assertGoodLayout(mol);
            assertEquals(chirality, mol.getChirality(4));
            assertEquals(cisTrans, mol.getStereo2(db, mol.getAtom(0), mol.getAtom(3)));
        }
    }

    @Test
    void clean2DKeepsTheCisOfACrowdedDoubleBond() throws IOException {
        // the two tert-butyls overlap; no move may mirror a branch across C4=C5 itself
        Molecule mol = MolImporter.importMol("CC(C)(C)/C=C\\C(C)(C)C");
        // In SMILES order, bonds 0 to 3 join atom 1 to its four neighbours, so bond 4 is the
        // double bond.
        MolBond db = mol.getBond(4);
        int cisTrans = mol.getStereo2(db);
        // Confirms the import gave cis before the clean; only the stereo is checked afterwards,
        // not the layout.
        assertEquals(128, cisTrans);

        assertTrue(Cleaner.clean(mol, 2, null));
        assertEquals(cisTrans, mol.getStereo2(db));
    }

    @Test
    void partialCleanKeepsTheFixedAtoms() {
        Molecule mol = naphthalene();
        // Gives the ring regular coordinates to start from; the result is not asserted here.
        Cleaner.clean(mol, 2, null);
        double[][] before = new double[10][];
        for (int i = 0; i < 10; i++) {
            MolAtom a = mol.getAtom(i);
            // turned and moved away from the clean's own placement
            double x = a.getX() * Math.cos(0.6) - a.getY() * Math.sin(0.6) + 3;
            double y = a.getX() * Math.sin(0.6) + a.getY() * Math.cos(0.6) - 2;
            a.setXYZ(x, y, 0);
            before[i] = new double[] {x, y};
        }
        MolAtom prev = mol.getAtom(2);
        for (int i = 0; i < 4; i++) {
            // Atoms 10 to 12 are carbons and atom 13 an oxygen, chained from ring atom 2 and left
            // without coordinates.
            MolAtom a = new MolAtom(i == 3 ? 8 : 6);
            mol.add(a);
            mol.add(new MolBond(prev, a, 1));
            prev = a;
        }
        assertTrue(Cleaner.partialClean(mol, 2, new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, null));
        for (int i = 0; i < 10; i++) {
            assertEquals(before[i][0], mol.getAtom(i).getX(), 1e-9);
            assertEquals(before[i][1], mol.getAtom(i).getY(), 1e-9);
        }
        // Also covers the new chain, including its C–O bond.
        assertGoodLayout(mol);
    }

    @Test
    void clean3DKeepsTheChiralityOfTheWedge() {
        for (int wedge : new int[] {MolBond.UP, MolBond.DOWN}) {
            Molecule mol = new Molecule();
            MolAtom c = new MolAtom(6, 0, 0, 0);
            MolAtom f = new MolAtom(9, 0, 1.54, 0);
            MolAtom cl = new MolAtom(17, 1.33, -0.77, 0);
            MolAtom br = new MolAtom(35, -1.33, -0.77, 0);
            mol.add(c);
            mol.add(f);
            mol.add(cl);
            mol.add(br);
            MolBond cf = new MolBond(c, f, 1);
            mol.add(cf);
            mol.add(new MolBond(c, cl, 1));
            mol.add(new MolBond(c, br, 1));
            // With dimension 2, the wedge then set on the C–F bond determines the chirality read
            // next.
            mol.setDim(2);
            cf.setFlags(wedge, MolBond.WEDGE_MASK);
            int chirality = mol.getChirality(0);
            assertNotEquals(0, chirality);

            assertTrue(Cleaner.clean(mol, 3, null));
            assertEquals(3, mol.getDim());
            // The summed z differences must exceed 0.1, so a result left flat in a plane fails.
            assertTrue(Math.abs(c.getZ() - f.getZ()) + Math.abs(cl.getZ() - br.getZ()) > 0.1);
            assertEquals(chirality, mol.getChirality(0));
            // The C–F bond is checked against 1.35 within 0.15, not against the C–C length.
            assertEquals(1.35, cf.getLength(), 0.15);
        }
    }

    @Test
    void clean3DGivesAromaticBondsTheirOwnLength() throws IOException {
        for (String smiles : new String[] {"c1ccccc1", "Cc1ccncc1"}) {
            Molecule mol = MolImporter.importMol(smiles);
            assertTrue(Cleaner.clean(mol, 3, null));
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                // Only aromatic bonds are checked, so the methyl bond of the second molecule is
                // skipped.
                if (b.getType() == MolBond.AROMATIC) {
                    assertEquals(1.39, b.getLength(), 0.04, smiles + " bond " + i);
                }
            }
        }
    }

    @Test
    void moleculeGraphCleanReachesTheCleaner() {
        Molecule mol = naphthalene();
        // Goes through the molecule's own clean method and holds the result to the same layout
        // check.
        assertTrue(mol.clean(2, null));
        assertGoodLayout(mol);
    }
}
