/*
 * Builds a sketch and passes it to ReactionConverter.convertToReaction, then reads the result back
 * with RxnMolecule.getReaction. The sketch holds atoms on the x axis, plus an arrow and a "+" text
 * box in the molecule's document. The tests check four things: the reactant and product counts,
 * that the "+" box is removed, that a "+" box aligned with ALIGN_START is refused, and how atom
 * pairs at equal spacing are grouped. In these sketches the atoms left of the arrow become
 * reactants and the one to its right the product.
 */
package beldetia.marvin.modules.reaction;

import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ReactionConverterTest {

    /**
     * C and O close together, a "+" sign, N; an arrow; S. The "+" leaves two reactants: C and O
     * are fused as the nearest pair, N stays apart.
     */
    private static Molecule sketch(int plusAlignment) {
        Molecule mol = new Molecule();
        mol.add(new MolAtom(6, 0, 0, 0));
        mol.add(new MolAtom(8, 1.5, 0, 0));
        mol.add(new MolAtom(7, 6, 0, 0));
        mol.add(new MolAtom(16, 15, 0, 0));
        // The document wraps the molecule, and the method returns the molecule rather than the
        // document, so the arrow and text box are reached later through getDocument().
        MDocument doc = new MDocument(mol);
        doc.addObject(new MRArrow(new MPoint(9, 0), new MPoint(12, 0)));
        MTextBox plus = new MTextBox();
        plus.setText("+");
        plus.setHorizontalAlignment(plusAlignment);
        plus.setVerticalAlignment(plusAlignment);
        // The box spans x 3.25 to 4.25, so its centre 3.75 lies in the gap between O at 1.5 and N
        // at 6.
        plus.setCorners(new MPoint(3.25, 0.5), new MPoint(4.25, -0.5));
        doc.addObject(plus);
        return mol;
    }

    @Test
    void arrowAndPlusSignMakeAReaction() {
        // Alignment 1 is the accepted case here; the refusal test passes ALIGN_START instead.
        Molecule result = ReactionConverter.convertToReaction(sketch(1));
        RxnMolecule rxn = RxnMolecule.getReaction(result);
        assertNotNull(rxn);
        assertEquals(2, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        // C, O and N lie left of the arrow (x 9 to 12) and S at 15 lies right of it, so the two
        // reactants hold 3 atoms between them.
        assertEquals(3, rxn.getReactant(0).getAtomCount() + rxn.getReactant(1).getAtomCount());
        // the "+" text box is gone
        for (int i = 0; i < result.getDocument().getObjectCount(); i++) {
            assertFalse(result.getDocument().getObject(i) instanceof MTextBox);
        }
    }

    @Test
    void plusSignNotCentredIsRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> ReactionConverter.convertToReaction(sketch(MTextBox.ALIGN_START)));
    }

    /** C-O + N-Cl -> S, both reactant pairs equally far apart, so both pairs are fused. */
    @Test
    void pairsAtEqualDistanceAreAllMerged() {
        Molecule mol = sketch(1);
        // N moves to 5.25 and Cl is added at 6.75, so the N-Cl gap is 1.5, the same as C-O, and
        // the "+" still sits between O and N.
        mol.getAtom(2).setX(5.25);
        mol.add(new MolAtom(17, 6.75, 0, 0));
        RxnMolecule rxn = RxnMolecule.getReaction(ReactionConverter.convertToReaction(mol));
        assertEquals(2, rxn.getReactantCount());
        // Each reactant is then a fused pair, so reactant 0 holds 2 atoms.
        assertEquals(2, rxn.getReactant(0).getAtomCount());
    }
}
