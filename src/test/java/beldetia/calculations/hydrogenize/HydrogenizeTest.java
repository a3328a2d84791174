/*
 * Checks that explicit hydrogens and lone pairs get real coordinates on small hand-built
 * molecules, and that they can be folded back into implicit counts. ethanol() builds the C–C–O
 * skeleton that the first two tests share, and minDistance guards against atoms placed on top of
 * each other. Each test builds its own molecule, so no state carries over between tests.
 */
package beldetia.calculations.hydrogenize;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Explicit hydrogens and lone pairs, added with coordinates and removed again.
 */
class HydrogenizeTest {

    /**
     * Adds the atom before returning it, so the caller can bond it at once; the tests rely on
     * atoms getting indices in the order they are added.
     */
    private static MolAtom atom(Molecule mol, int atno, double x, double y, double z) {
        MolAtom a = new MolAtom(atno, x, y, z);
        mol.add(a);
        return a;
    }

    /**
     * A zigzag with 1.54 bonds: c2 sits at (1.334, 0.77), which is 1.54 from the origin, and o
     * sits at (2.667, 0), which is again 1.54 from c2. Indices are 0 C, 1 C, 2 O.
     */
    private static Molecule ethanol() {
        Molecule mol = new Molecule();
        MolAtom c1 = atom(mol, 6, 0, 0, 0);
        MolAtom c2 = atom(mol, 6, 1.54 * Math.cos(Math.PI / 6), 0.77, 0);
        MolAtom o = atom(mol, 8, 3.08 * Math.cos(Math.PI / 6), 0, 0);
        mol.add(new MolBond(c1, c2, 1));
        mol.add(new MolBond(c2, o, 1));
        return mol;
    }

    /**
     * Compares each pair once (j > i); with fewer than two atoms it returns Double.MAX_VALUE.
     */
    private static double minDistance(Molecule mol) {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            for (int j = i + 1; j < mol.getAtomCount(); j++) {
                min = Math.min(min, mol.getAtom(i).getLocation().distance(mol.getAtom(j).getLocation()));
            }
        }
        return min;
    }

    @Test
    void addsExplicitHydrogensWithCoordinatesAndRemovesThem() {
        Molecule mol = ethanol();
        assertTrue(mol.addExplicitHydrogens(0));
        // Three heavy atoms plus 3 + 2 + 1 hydrogens gives 9.
        assertEquals(9, mol.getAtomCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(0, mol.getAtom(i).getImplicitHcount());
        }
        // The new hydrogens are appended after the heavy atoms, at indices 3 to 8, each with its
        // heavy atom as its only ligand.
        for (int i = 3; i < 9; i++) {
            MolAtom h = mol.getAtom(i);
            assertEquals(1, h.getAtno());
            assertEquals(MolBond.CCLENGTH, h.getLocation().distance(h.getLigand(0).getLocation()), 1e-6);
        }
        assertTrue(minDistance(mol) > 1.0, "atoms overlap");
        assertEquals("C2H6O", mol.getFormula());

        // Removing them must restore exactly the counts 3, 2 and 1 that they replaced.
        mol.implicitizeHydrogens(33);
        assertEquals(3, mol.getAtomCount());
        assertEquals(3, mol.getAtom(0).getImplicitHcount());
        assertEquals(2, mol.getAtom(1).getImplicitHcount());
        assertEquals(1, mol.getAtom(2).getImplicitHcount());
    }

    @Test
    void onlyPlainHydrogensOfTheGivenAtomsAreRemoved() {
        Molecule mol = ethanol();
        mol.addExplicitHydrogens(0);
        // Ligand 0 of the oxygen is the carbon bonded in ethanol(), so ligand 1 is its added
        // hydrogen; mass number 2 makes it deuterium.
        MolAtom oxygenH = mol.getAtom(2).getLigand(1);
        oxygenH.setMassno(2);
        // Only atoms 1 and 2 are passed, so of the six hydrogens just the two on atom 1 go: 9 - 2
        // = 7.
        mol.implicitizeHydrogens(33, new MolAtom[] {mol.getAtom(1), mol.getAtom(2)});
        // the methyl keeps its hydrogens, the deuterium stays
        assertEquals(7, mol.getAtomCount());
        assertEquals(2, mol.getAtom(1).getImplicitHcount());
        assertEquals(0, mol.getAtom(2).getImplicitHcount());
        assertTrue(mol.getAtom(2).isBoundTo(oxygenH));
    }

    @Test
    void hydrogensOfASp3AtomIn3DAreTetrahedral() {
        Molecule mol = new Molecule();
        // In 3D the hydrogens are placed in space, so the angles can be checked against the
        // tetrahedral value.
        mol.setDim(3);
        MolAtom c = atom(mol, 6, 0, 0, 0);
        MolAtom cl = atom(mol, 17, 0.3, 0.5, 1.7);
        mol.add(new MolBond(c, cl, 1));
        mol.addExplicitHydrogens(0);
        assertEquals(5, mol.getAtomCount());
        DPoint3 center = c.getLocation();
        // All six pairs among the four ligands of the carbon, the chlorine included.
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                DPoint3 a = c.getLigand(i).getLocation();
                DPoint3 b = c.getLigand(j).getLocation();
                // Vectors from the carbon; the cosine is their dot product over the product of
                // their lengths, and acos(-1/3) is about 109.47 degrees.
                a.subtract(center);
                b.subtract(center);
                double cos = (a.x * b.x + a.y * b.y + a.z * b.z) / Math.sqrt(a.lengthSquare() * b.lengthSquare());
                assertEquals(109.47, Math.toDegrees(Math.acos(cos)), 0.01);
            }
        }
    }

    @Test
    void lonePairsAreCountedAddedAndRemoved() {
        Molecule mol = new Molecule();
        MolAtom o = atom(mol, 8, 0, 0, 0);
        MolAtom c = atom(mol, 6, 1.54, 0, 0);
        MolAtom n = atom(mol, 7, 3.08, 0, 0);
        mol.add(new MolBond(o, c, 1));
        mol.add(new MolBond(c, n, 3));
        // cyanic acid: oxygen 2, carbon 0, nitrogen 1
        assertEquals(2, mol.getLonePairCount(0));
        assertEquals(0, mol.getLonePairCount(1));
        assertEquals(1, mol.getLonePairCount(2));
        // 2 + 0 + 1 lone pairs become atoms, so 3 + 3 = 6.
        mol.addExplicitLonePairs();
        assertEquals(6, mol.getAtomCount());
        assertEquals(2, mol.getLonePairCount(mol.indexOf(o)));
        assertEquals(2, mol.getExplicitLonePairCount(mol.indexOf(o)));
        // Adding lone pairs leaves the oxygen's implicit hydrogen in place.
        assertEquals(1, o.getImplicitHcount());
        // The bound is looser than the 1.0 used for hydrogens.
        assertTrue(minDistance(mol) > 0.5, "atoms overlap");
        mol.removeExplicitLonePairs();
        assertEquals(3, mol.getAtomCount());
    }
}
