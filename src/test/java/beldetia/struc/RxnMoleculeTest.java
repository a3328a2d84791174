/*
 * Builds reactions from molecules and checks component roles, the combined atom numbering, cloning
 * and the sorting of fragments by the arrow. Components are either added by role with addComponent
 * or cut from one molecule by createReaction. rebuildStructures sorts existing components again,
 * and a bond across two components merges them. The arrow helper gives a horizontal arrow between
 * two x values.
 */
package beldetia.struc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reactions built in code: components by role, their atoms as the atoms of the reaction, and
 * the sorting of structures by the arrow.
 */
class RxnMoleculeTest {

    private static DPoint3[] arrow(double x1, double x2) {
        return new DPoint3[] {new DPoint3(x1, 0, 0), new DPoint3(x2, 0, 0)};
    }

    @Test
    void reactionWithAReactantAndAProduct() {
        RxnMolecule rxn = new RxnMolecule();
        Molecule ethanol = Chains.chain(0, 6, 6, 8);
        Molecule ethanal = Chains.chain(8, 6, 6, 8);
        // Bond 1 of the second chain, the C-O bond, becomes a double bond, which the clone check
        // reads later.
        ethanal.getBond(1).setType(2);
        rxn.addComponent(ethanol, RxnMolecule.REACTANTS);
        rxn.addComponent(ethanal, RxnMolecule.PRODUCTS);

        assertTrue(rxn.isReaction());
        assertFalse(rxn.isIncompleteReaction());
        assertEquals(1, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        assertEquals(0, rxn.getAgentCount());
        assertSame(rxn, ethanol.getParent());
        // the atoms of the reaction are those of the reactants, then of the products
        assertEquals(6, rxn.getAtomCount());
        // Each three-atom chain has two bonds, so there are four in all. Reaction index 3 is the
        // product's first atom, because the product atoms follow the three reactant atoms.
        assertEquals(4, rxn.getBondCount());
        assertSame(ethanol.getAtom(2), rxn.getAtom(2));
        assertSame(ethanal.getAtom(0), rxn.getAtom(3));
        assertEquals(4, rxn.indexOf(ethanal.getAtom(1)));
        assertEquals(2, rxn.getFragCount(MoleculeGraph.FRAG_BASIC));

        long id = rxn.getComponentID(ethanal);
        assertEquals(RxnMolecule.PRODUCTS, rxn.getComponentType(id));
        assertEquals(0, rxn.getComponentIndex(id));

        // The clone holds new component objects whose parent is the clone, and the double bond is
        // kept.
        RxnMolecule copy = rxn.clone();
        assertEquals(1, copy.getReactantCount());
        assertEquals(1, copy.getProductCount());
        assertNotSame(ethanal, copy.getProduct(0));
        assertEquals(2, copy.getProduct(0).getBond(1).getType());
        assertSame(copy, copy.getProduct(0).getParent());
        assertSame(rxn, RxnMolecule.getReaction(rxn));
    }

    @Test
    void theArrowSortsFragmentsIntoReactantsAgentsAndProducts() {
        Molecule mol = Chains.chain(-6, 6, 8);
        mol.fuse(Chains.chain(1, 7), false);
        mol.fuse(Chains.chain(7, 6, 6), false);

        // The arrow runs from x -1 to 4. The fragment before it becomes the reactant, the lone
        // nitrogen within its span becomes the agent, and the two-carbon fragment beyond it
        // becomes the product.
        RxnMolecule rxn = RxnMolecule.createReaction(mol, arrow(-1, 4));
        assertEquals(1, rxn.getReactantCount());
        assertEquals(1, rxn.getAgentCount());
        assertEquals(1, rxn.getProductCount());
        assertEquals(8, rxn.getReactant(0).getAtom(1).getAtno());
        assertEquals(7, rxn.getAgent(0).getAtom(0).getAtno());
        assertEquals(2, rxn.getProduct(0).getAtomCount());

        // The point (0, 3) lies three units off the arrow's axis but inside its x span, and it
        // still counts as an agent.
        assertEquals(RxnMolecule.REACTANTS, rxn.determineType(-1.5, 3, 0));
        assertEquals(RxnMolecule.AGENTS, rxn.determineType(0, 3, 0));
        assertEquals(RxnMolecule.PRODUCTS, rxn.determineType(4.5, -3, 0));
    }

    @Test
    void rebuildingKeepsComponentsAndPlacesAnEmptyOneByItsLocation() {
        RxnMolecule rxn = RxnMolecule.createReaction(Chains.chain(-6, 6, 6), arrow(-1, 1));
        Molecule product = Chains.chain(5, 8);
        rxn.addComponent(product, RxnMolecule.AGENTS);
        Molecule empty = new Molecule();
        empty.setLocation(new DPoint3(-8, 0, 0));
        rxn.addComponent(empty, RxnMolecule.PRODUCTS);

        // Rebuilding sorts the components by position. The oxygen molecule added as an agent lies
        // past the arrow and becomes a product. The empty molecule has no atoms, so it is placed
        // by its location at x -8, among the reactants.
        rxn.rebuildStructures();
        assertEquals(2, rxn.getReactantCount());
        assertSame(empty, rxn.getReactant(1));
        assertEquals(1, rxn.getProductCount());
        assertSame(product, rxn.getProduct(0));
        assertEquals(0, rxn.getAgentCount());
        rxn.removeEmptyComponents();
        assertEquals(1, rxn.getReactantCount());
    }

    @Test
    void aBondBetweenTwoComponentsMergesThem() {
        RxnMolecule rxn = new RxnMolecule();
        rxn.setReactionArrow(arrow(10, 12));
        Molecule m1 = Chains.chain(0, 6);
        Molecule m2 = Chains.chain(2, 8);
        rxn.addComponent(m1, RxnMolecule.REACTANTS);
        rxn.addComponent(m2, RxnMolecule.REACTANTS);

        // The new bond joins atoms of two reactants, so they merge into one component. m1 stays as
        // that component and takes m2's atom.
        rxn.add(new MolBond(m1.getAtom(0), m2.getAtom(0), 1));
        assertEquals(1, rxn.getReactantCount());
        assertEquals(2, rxn.getReactant(0).getAtomCount());
        assertEquals(1, rxn.getBondCount());
        assertSame(m1, rxn.getReactant(0).getAtom(1).getParent());
    }
}
