/*
 * Builds pentane-2,3,4-triol in 2D with wedged hydroxyls and checks that Rule4cComparator ranks
 * the digraph rooted at the chiral carbon before the one rooted at the pseudo-asymmetric carbon.
 */
package beldetia.calculations.cip;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Rule4cComparatorTest {

    @Test
    void aChiralCentreRanksBeforeAPseudoAsymmetricOneInEitherOrder() {
        // pentane-2,3,4-triol with all OH wedged up: C2 is R, C3 r, C4 S
        Molecule mol = new Molecule();
        MolAtom[] c = new MolAtom[5];
        for (int i = 0; i < 5; i++) {
            // A zigzag chain: odd carbons at y 0.77, even ones at y 0, spaced 1.33 apart in x.
            c[i] = new MolAtom(6, 1.33 * i, i % 2 == 1 ? 0.77 : 0, 0);
            mol.add(c[i]);
            if (i > 0) {
                mol.add(new MolBond(c[i - 1], c[i], 1));
            }
        }
        for (int i = 1; i < 4; i++) {
            // Each oxygen lies 1.54 from its carbon on the far side of the chain: above the raised
            // C2 and C4, and below C3.
            MolAtom o = new MolAtom(8, c[i].getX(), i % 2 == 1 ? 2.31 : -1.54, 0);
            mol.add(o);
            MolBond b = new MolBond(c[i], o, 1);
            b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
            mol.add(b);
        }
        mol.setDim(2);
        mol.valenceCheck();
        DigraphConstructor ctor = new CIPStereoCalculator(mol).constructor;
        Rule4cComparator rule = new Rule4cComparator(new CIPRules.CIPRulesCollection(ctor), ctor);
        // The carbons were added first, so atom index 1 is C2 and index 2 is C3.
        CIPObject chiral = ctor.createRoot(1);
        CIPObject pseudo = ctor.createRoot(2);

        // Checking both orders confirms that the sign flips when the arguments are swapped.
        assertEquals(-1, rule.compare(chiral, pseudo));
        assertEquals(1, rule.compare(pseudo, chiral));
    }
}
