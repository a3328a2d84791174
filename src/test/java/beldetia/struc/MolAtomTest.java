/*
 * Builds small flat molecules atom by atom and checks what the molecule derives from them. Two
 * helpers add each new atom or bond to the molecule as it is made. Stereo is read from 2D
 * coordinates and a wedge. Each bond is listed on both its atoms, and implicit hydrogen counts
 * follow bonds, charges, radicals and removals. The last test sets valence check options and runs
 * the check explicitly for a ring of aromatic bonds.
 */
package beldetia.struc;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.struc.stereo.EZConfiguration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Atoms in molecules built in code: stereo read from the drawing, the bond lists of the atoms
 * and the implicit hydrogens the valence check gives them.
 */
class MolAtomTest {

    /**
     * Atoms sit at z = 0, so every molecule here is two-dimensional.
     */
    private static MolAtom atom(Molecule mol, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno, x, y, 0);
        mol.add(a);
        return a;
    }

    private static MolBond bond(Molecule mol, MolAtom a1, MolAtom a2, int type) {
        MolBond b = new MolBond(a1, a2, type);
        mol.add(b);
        return b;
    }

    @Test
    void wedgedStereocentreGivesParityAndChirality() {
        // CHFClBr: F up (wedge towards the viewer), Cl lower right, Br lower left, H implicit.
        // Seen with H behind, Br -> Cl -> F runs anticlockwise: S. F, Cl, Br in index order run
        // clockwise: odd parity.
        Molecule mol = new Molecule();
        MolAtom c = atom(mol, 6, 0, 0);
        MolAtom f = atom(mol, 9, 0, 1.54);
        MolAtom cl = atom(mol, 17, 1.334, -0.77);
        MolAtom br = atom(mol, 35, -1.334, -0.77);
        // UP is written under WEDGE_MASK on the C-F bond, whose first atom is the stereocentre.
        MolBond wedge = bond(mol, c, f, 1);
        wedge.setFlags(MolBond.UP, MolBond.WEDGE_MASK);
        bond(mol, c, cl, 1);
        bond(mol, c, br, 1);

        assertEquals(1, c.getImplicitHcount());
        // Index 0 is the centre carbon, the first atom added.
        assertEquals(1, mol.getParity(0));
        assertEquals(16, mol.getChirality(0));
    }

    @Test
    void drawnButeneGivesEAndZ() {
        // The fourth carbon's y decides the shape. At -1.33 it lies opposite c1 (y = 1.33) across
        // the C2=C3 bond, giving E; at +1.33 it is on the same side, giving Z. Bond 1 is the
        // double bond.
        Molecule trans = butene(-1.33);
        assertEquals(EZConfiguration.E, trans.getEZStereo(trans.getBond(1)));
        Molecule cis = butene(1.33);
        assertEquals(EZConfiguration.Z, cis.getEZStereo(cis.getBond(1)));
    }

    private static Molecule butene(double y4) {
        Molecule mol = new Molecule();
        MolAtom c1 = atom(mol, 6, -0.77, 1.33);
        MolAtom c2 = atom(mol, 6, 0, 0);
        MolAtom c3 = atom(mol, 6, 1.54, 0);
        MolAtom c4 = atom(mol, 6, 2.31, y4);
        bond(mol, c1, c2, 1);
        bond(mol, c2, c3, 2);
        bond(mol, c3, c4, 1);
        return mol;
    }

    @Test
    void bondsAreKeptOnBothEndsAndDroppedWithTheirHydrogensBack() {
        Molecule mol = new Molecule();
        MolAtom c1 = atom(mol, 6, 0, 0);
        MolAtom c2 = atom(mol, 6, 1.54, 0);
        MolAtom o = atom(mol, 8, 2.31, 1.33);
        MolBond cc = bond(mol, c1, c2, 1);
        MolBond co = bond(mol, c2, o, 1);

        assertEquals(1, c1.getBondCount());
        assertEquals(2, c2.getBondCount());
        assertSame(c1, c2.getLigand(0));
        assertSame(o, c2.getLigand(1));
        assertSame(co, c2.getBondTo(o));
        assertTrue(o.isBoundTo(c2));
        // the same bond object is not taken twice
        assertFalse(c1.add(cc));
        assertEquals(1, c1.getBondCount());
        // With one bond to carbon and one to oxygen, c2 keeps 2 implicit hydrogens.
        assertEquals(2, c2.getImplicitHcount());

        // Removing the C-C bond takes it off both atoms and moves the oxygen to ligand 0 of c2.
        // Each carbon gets hydrogens back: c1 ends with 4, c2 with 3.
        mol.removeBond(cc);
        assertEquals(0, c1.getBondCount());
        assertEquals(1, c2.getBondCount());
        assertSame(o, c2.getLigand(0));
        assertNull(c2.getBondTo(c1));
        assertEquals(4, c1.getImplicitHcount());
        assertEquals(3, c2.getImplicitHcount());

        // Removing the oxygen also removes its bond, leaving c2 with no bonds and 4 hydrogens.
        mol.removeAtom(o);
        assertEquals(0, c2.getBondCount());
        assertEquals(4, c2.getImplicitHcount());
        assertEquals(2, mol.getAtomCount());
        assertEquals(0, mol.getBondCount());
    }

    @Test
    void aNewChargeOrRadicalChecksTheValenceAgain() {
        Molecule mol = new Molecule();
        MolAtom c = atom(mol, 6, 0, 0);
        MolAtom n = atom(mol, 7, 1.54, 0);
        bond(mol, c, n, 1);
        // Neutral N with one bond gets 2 H. With charge +1 it gets 3 and no valence error, and a
        // monovalent radical lowers the carbon's count from 3 to 2.
        assertEquals(2, n.getImplicitHcount());

        // CH3-NH3+
        n.setCharge(1);
        assertEquals(3, n.getImplicitHcount());
        assertFalse(n.hasValenceError());
        // a methylene radical: CH2(.)-NH3+
        c.setRadical(AtomProperty.Radical.MONOVALENT.getIntValue());
        assertEquals(2, c.getImplicitHcount());
    }

    @Test
    void fullValenceCheckGivesAromaticCarbonsTheirHydrogens() {
        // Benzene drawn with aromatic bonds; the full check uses the rule based ValenceCheck
        // for atoms with aromatic bonds.
        Molecule mol = new Molecule();
        mol.setValenceCheckOptions(new ValenceCheckOptions(false, true));
        MolAtom[] ring = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            // Six carbons at 60-degree steps on a circle of radius 1.54 form a regular hexagon
            // whose sides are also 1.54.
            double phi = Math.PI * i / 3;
            ring[i] = atom(mol, 6, 1.54 * Math.cos(phi), 1.54 * Math.sin(phi));
        }
        for (int i = 0; i < 6; i++) {
            bond(mol, ring[i], ring[(i + 1) % 6], MolBond.AROMATIC);
        }
        // The check runs after the ring is complete; each carbon, with two aromatic ring bonds, is
        // expected to get one hydrogen.
        mol.valenceCheck();
        for (int i = 0; i < 6; i++) {
            assertEquals(1, ring[i].getImplicitHcount());
            assertFalse(ring[i].hasValenceError());
        }
    }
}
