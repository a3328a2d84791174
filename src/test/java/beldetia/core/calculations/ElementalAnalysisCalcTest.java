package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Formula in Hill order, molar mass and exact mass, with implicit and explicit hydrogens and
 * isotopes.
 */
class ElementalAnalysisCalcTest {

    private static MolAtom atom(Molecule mol, int atno, double x) {
        MolAtom a = new MolAtom(atno, x, 0, 0);
        mol.add(a);
        return a;
    }

    @Test
    void formulaMassAndExactMassOfEthanol() {
        Molecule ethanol = new Molecule();
        MolAtom c1 = atom(ethanol, 6, 0);
        MolAtom c2 = atom(ethanol, 6, 1.54);
        MolAtom o = atom(ethanol, 8, 3.08);
        ethanol.add(new MolBond(c1, c2, 1));
        ethanol.add(new MolBond(c2, o, 1));
        assertEquals("C2H6O", ethanol.getFormula());
        assertEquals(46.069, ethanol.getMass(), 0.005);
        assertEquals(46.04186, ethanol.getExactMass(), 0.0001);
    }

    @Test
    void hillOrderIsotopesAndAtomsThatAreNoElements() {
        // without carbon every element, hydrogen too, is in alphabetical order
        Molecule salt = new Molecule();
        MolAtom na = atom(salt, 11, 0);
        na.setImplicitHcount(0);
        MolAtom cl = atom(salt, 17, 2);
        cl.setImplicitHcount(0);
        atom(salt, 8, 4);
        assertEquals("ClH2NaO", salt.getFormula());

        // a deuterium counts as hydrogen in the formula, with its own mass; lone pairs count not
        Molecule methane = new Molecule();
        MolAtom c = atom(methane, 6, 0);
        MolAtom d = atom(methane, 1, 1.1);
        d.setMassno(2);
        methane.add(new MolBond(c, d, 1));
        atom(methane, 130, -1);
        assertEquals("CH4", methane.getFormula());
        assertEquals(12 + 3 * 1.00782503 + 2.01410178, methane.getExactMass(), 0.0001);
        assertEquals(12.0107 + 3 * 1.00794 + 2.01410178, methane.getMass(), 0.005);
    }
}
