/*
 * Builds R-group molecules in code and checks that the bond length, import clearing, the atom
 * array with R-group members, the valence check and S-groups all work through the root structure.
 * The chain helper gives a 2D C-C-O with bonds of 0.825, the scale the bond-length test divides
 * back out.
 */
package beldetia.struc;

import beldetia.struc.sgroup.RepeatingUnitSgroup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * An R-group molecule as the MDL import fills it: the root holds the atoms, S-groups are made
 * for the R-group molecule itself, and the molecule is simplified and copied before export.
 */
class RgMoleculeTest {

    /** C-C-O along x with 2D bonds of 0.825, the way a molfile gives them. */
    private static RgMolecule chain() {
        RgMolecule rg = new RgMolecule();
        MolAtom prev = null;
        int[] atnos = {6, 6, 8};
        for (int i = 0; i < atnos.length; i++) {
            MolAtom a = new MolAtom(atnos[i], 0.825 * i, 0, 0);
            rg.add(a);
            if (prev != null) {
                rg.add(new MolBond(prev, a, 1));
            }
            prev = a;
        }
        rg.setDim(2);
        return rg;
    }

    @Test
    void bondLengthIsMeasuredOnTheRootAtoms() {
        RgMolecule rg = chain();

        // The expected value is the measured 0.825 times 1.54, divided by MolBond.desiredLength(6,
        // 6, 1, 2). The length is therefore read from the root's own bonds.
        assertEquals(0.825 * 1.54 / MolBond.desiredLength(6, 6, 1, 2), rg.bondlength(), 1e-9);
    }

    @Test
    void clearingForImportKeepsThePropertiesTheRecordSetFirst() {
        RgMolecule rg = chain();
        rg.setProperty("ID", "X1");

        rg.clearForImport("sdf");

        assertEquals("X1", rg.getProperty("ID"));
        assertEquals("sdf", rg.getInputFormat());
    }

    @Test
    void rgroupMemberAtomsAreInTheAtomArrayAndPassTheValenceCheck() {
        RgMolecule rg = new RgMolecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom r = new MolAtom(134, 1.54, 0, 0);
        // The second root atom carries R-group number 1, the same key that addRgroup uses below
        // for the member molecule.
        r.setRgroup(1);
        rg.add(c);
        rg.add(r);
        rg.add(new MolBond(c, r, 1));
        Molecule member = new Molecule();
        MolAtom o = new MolAtom(8, 0, 0, 0);
        member.add(o);
        rg.addRgroup(1, member);

        // The atom array lists the root atoms first and then the member's oxygen at index 2, with
        // no null slots. The valence check reaches that oxygen and gives it two implicit
        // hydrogens.
        MolAtom[] atoms = rg.getAtomArray();
        assertEquals(3, atoms.length);
        for (MolAtom a : atoms) {
            assertNotNull(a);
        }
        assertSame(o, atoms[2]);
        rg.valenceCheck();
        assertEquals(2, o.getImplicitHcount());
    }

    @Test
    void sgroupMadeForTheRgMoleculeIsCopiedWithTheSimplifiedMolecule() {
        RgMolecule rg = chain();
        Sgroup sru = new RepeatingUnitSgroup(rg, Sgroup.ST_SRU);
        rg.setSgroupParent(rg.getAtom(1), sru, true);

        Molecule copy = rg.getSimplifiedMolecule().cloneMolecule();

        assertEquals(1, copy.getSgroupCount());
        assertSame(copy.getAtom(1), copy.getSgroup(0).getAtom(0));
    }
}
