/*
 * Exercises superatom and multiple S-groups on small hand-built molecules. Contracting replaces a
 * group's atoms with one superatom, or hides a multiple group's copies, and expanding brings back
 * the same atom and bond objects. Each test builds its own molecule, so no state is shared between
 * tests. Copies made by cloneMolecule must expand independently of their source. The last two
 * tests drive AttachmentPointContainer alone, without a molecule, to pin down order numbering and
 * crossing-bond assignment.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.util.atomutil.LeavingAtomUtil;
import beldetia.struc.util.moleculeutil.MergeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S-groups that change the molecule: a superatom contracted into one atom and expanded back,
 * a multiple group hiding its copies, and the attachment point rules they rest on.
 */
class SuperatomSgroupTest {

    /** Ethanol C-C-O with a CH2OH superatom group on C1 and O2, bound to C0. */
    private static Molecule ethanolWithGroup() {
        Molecule mol = new Molecule();
        MolAtom c0 = new MolAtom(6, 0, 0, 0);
        MolAtom c1 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o2 = new MolAtom(8, 2.31, 1.33, 0);
        mol.add(c0);
        mol.add(c1);
        mol.add(o2);
        mol.add(new MolBond(c0, c1, 1));
        mol.add(new MolBond(c1, o2, 1));
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        // Only C1 and O2 join the group, so C0-C1 is the single bond that crosses the group
        // boundary.
        mol.setSgroupParent(c1, sg, true);
        mol.setSgroupParent(o2, sg, true);
        sg.setSubscript("CH2OH");
        // Attachment points are derived from the current membership, so this call must follow both
        // setSgroupParent calls; the one crossing bond yields one point, on C1.
        sg.calculateAttachmentPoints();
        return mol;
    }

    @Test
    void superatomContractsIntoOneAtomAndExpandsBack() {
        Molecule mol = ethanolWithGroup();
        MolAtom c0 = mol.getAtom(0);
        MolAtom c1 = mol.getAtom(1);
        MolAtom o2 = mol.getAtom(2);
        SuperatomSgroup sg = (SuperatomSgroup) mol.getSgroup(0);
        assertEquals(1, sg.getAttachmentPointCount());
        assertSame(c1, sg.getAttachmentPoint(1).getAtom());

        // Contraction replaces C1 and O2 with one superatom: 3 atoms become 2, and 2 bonds become
        // 1, the C0-superatom bond.
        assertTrue(mol.contractSgroups());
        assertFalse(sg.isExpanded());
        assertTrue(mol.hasContractedSgroup());
        assertEquals(2, mol.getAtomCount());
        assertEquals(1, mol.getBondCount());
        // The superatom takes index 1, the slot C1 held.
        MolAtom superAtom = mol.getAtom(1);
        assertSame(sg.getSuperAtom(), superAtom);
        assertEquals("CH2OH", superAtom.getSymbol());
        assertTrue(c0.isBoundTo(superAtom));
        assertFalse(c0.isBoundTo(c1));

        // Expansion puts back the original atom objects in their original order, not new ones, and
        // rebinds C0 to C1 instead of the superatom.
        assertTrue(mol.expandSgroups());
        assertTrue(sg.isExpanded());
        assertFalse(mol.hasContractedSgroup());
        assertEquals(Arrays.asList(c0, c1, o2), Arrays.asList(mol.getAtomArray()));
        assertEquals(2, mol.getBondCount());
        assertTrue(c0.isBoundTo(c1));
        assertTrue(c1.isBoundTo(o2));
        assertFalse(c0.isBoundTo(superAtom));
        MoleculeUtil.checkConsistency(mol);
    }

    @Test
    void aContractedCopyExpandsOnItsOwn() {
        Molecule mol = ethanolWithGroup();
        mol.contractSgroups();

        // The clone's group must point at the clone's own superatom and bond 0; if it pointed at
        // the source's, expanding the copy would change mol.
        Molecule copy = mol.cloneMolecule();
        SuperatomSgroup csg = (SuperatomSgroup) copy.getSgroup(0);
        assertSame(csg.getSuperAtom(), copy.getAtom(1));
        assertSame(copy.getBond(0), csg.getAttachmentPoint(1).getBond());

        assertTrue(copy.expandSgroups());
        assertEquals(3, copy.getAtomCount());
        assertTrue(copy.getAtom(0).isBoundTo(copy.getAtom(1)));
        // The source stays contracted with 2 atoms after the copy is expanded, and its group is a
        // different object.
        assertEquals(2, mol.getAtomCount());
        assertFalse(mol.getSgroup(0) == csg);
        MoleculeUtil.checkConsistency(copy);
    }

    @Test
    void guiContractionFollowsTheDisplayState() {
        Molecule mol = ethanolWithGroup();
        SuperatomSgroup sg = (SuperatomSgroup) mol.getSgroup(0);
        sg.contract(0);

        // With the display flag off, the group contracted by contract(0) is expanded (3 atoms);
        // turning it back on contracts it again (2 atoms).
        mol.setGUIContracted(false);
        assertTrue(sg.isExpanded());
        assertEquals(3, mol.getAtomCount());

        mol.setGUIContracted(true);
        assertFalse(sg.isExpanded());
        assertEquals(2, mol.getAtomCount());
    }

    @Test
    void ungroupingAContractedGroupKeepsItsAtoms() {
        Molecule mol = ethanolWithGroup();
        SuperatomSgroup sg = (SuperatomSgroup) mol.getSgroup(0);
        sg.contract(0);

        // Ungrouping a contracted group leaves the molecule in expanded form: all 3 atoms and 2
        // bonds are present, and former member C1 no longer has an attach parent.
        mol.ungroupSgroup(sg);
        assertEquals(0, mol.getSgroupCount());
        assertEquals(3, mol.getAtomCount());
        assertEquals(2, mol.getBondCount());
        assertNull(mol.getAtom(1).getAttachParentSgroup());
    }

    @Test
    void multipleGroupHidesItsCopiesAndBringsThemBack() {
        // O2 lies outside the group and is bound to C0; with C0 as the repeating unit and
        // multiplier 2, C1 plays the part of the copy.
        Molecule mol = new Molecule();
        MolAtom c0 = new MolAtom(6, 0, 0, 0);
        MolAtom c1 = new MolAtom(6, 1.54, 0, 0);
        MolAtom o2 = new MolAtom(8, -1.54, 0, 0);
        mol.add(c0);
        mol.add(c1);
        mol.add(o2);
        MolBond chain = new MolBond(c0, c1, 1);
        mol.add(chain);
        mol.add(new MolBond(o2, c0, 1));
        MultipleSgroup mul = new MultipleSgroup(mol);
        mol.setSgroupParent(c0, mul, true);
        mol.setSgroupParent(c1, mul, true);
        mul.setRepeatingUnitAtom(c0, true);
        mul.setMultiplier(2);
        assertEquals("2", mul.getSubscript());

        // Contracting hides the copy C1 and its bond: 3 atoms become 2 and only O2-C0 remains, yet
        // the group still lists both of its atoms.
        assertTrue(mul.contract(0));
        assertEquals(2, mol.getAtomCount());
        assertEquals(1, mol.getBondCount());
        assertEquals(1, c0.getBondCount());
        assertEquals(2, mul.getAtomCount());

        assertTrue(mul.expand(0));
        assertEquals(3, mol.getAtomCount());
        assertEquals(2, mol.getBondCount());
        // Expansion restores the very bond object that was hidden, not a new bond.
        assertSame(chain, c0.getBondTo(c1));
        MoleculeUtil.checkConsistency(mol);
    }

    @Test
    void aContractedMultipleGroupCopyExpandsWithTheBondsOfItsCopies() {
        // O-C-C-O, the two carbons a multiple group whose copy is bound to the last oxygen
        Molecule mol = new Molecule();
        for (int i = 0; i < 4; i++) {
            // Atoms 0 and 3 are oxygen (atomic number 8), atoms 1 and 2 carbon, spaced 1.54 apart
            // along x.
            mol.add(new MolAtom(i == 0 || i == 3 ? 8 : 6, 1.54 * i, 0, 0));
        }
        for (int i = 0; i < 3; i++) {
            // Bonds run 0-1, 1-2 and 2-3, so the copy atom 2 is the group member bound to the last
            // oxygen.
            mol.add(new MolBond(mol.getAtom(i), mol.getAtom(i + 1), 1));
        }
        MultipleSgroup mul = new MultipleSgroup(mol);
        mol.setSgroupParent(mol.getAtom(1), mul, true);
        mol.setSgroupParent(mol.getAtom(2), mul, true);
        mul.setRepeatingUnitAtom(mol.getAtom(1), true);
        mul.setMultiplier(2);
        mol.contractSgroups();

        Molecule copy = mol.cloneMolecule();
        assertTrue(copy.expandSgroups());
        assertEquals(4, copy.getAtomCount());
        // The restored carbon is appended last, so index 2 is now the end oxygen and index 3 the
        // copy; the oxygen's single bond and atom 1's bond both go to index 3, giving 3 bonds in
        // all.
        MolAtom end = copy.getAtom(2);
        assertEquals(1, end.getBondCount());
        assertTrue(end.isBoundTo(copy.getAtom(3)));
        assertTrue(copy.getAtom(1).isBoundTo(copy.getAtom(3)));
        assertEquals(3, copy.getBondCount());
        MoleculeUtil.checkConsistency(copy);
        // Expanding the clone added no bond to the source: its atom 1 still has one bond.
        assertEquals(1, mol.getAtom(1).getBondCount());
    }

    @Test
    void aNewLeavingAtomGoesBesideTwoOpposedLigandsNotOntoOne() {
        Molecule mol = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom up = new MolAtom(6, 1.54, 1.54, 0);
        MolAtom down = new MolAtom(6, -1.54, -1.54, 0);
        mol.add(c);
        mol.add(up);
        mol.add(down);
        mol.add(new MolBond(c, up, 1));
        // The two ligands sit at (1.54, 1.54) and (-1.54, -1.54), exactly opposed through c.
        mol.add(new MolBond(c, down, 1));
        mol.setDim(2);
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        mol.setSgroupParent(c, sg, true);
        mol.setSgroupParent(up, sg, true);
        mol.setSgroupParent(down, sg, true);
        sg.setSubscript("X");
        sg.addAttachmentPoint(c, 3);
        // as the molfile import adds a dictionary leaving atom to an expanded group
        sg.setLeavingGroup(3, 1);
        // The leaving atom must avoid both ligand directions, which lie on one line, so it is
        // placed perpendicular to that line.
        LeavingAtomUtil.setLeavingAtomCoordinates(sg, 3);

        // a quarter turn from (1, 1), not the same direction again
        MolAtom h = sg.getAttachmentPoint(3).getLeavingGroupAtom();
        // The direction (-1, 1)/√2 scaled by 1.54 gives about (-1.089, 1.089), 1.54 from c.
        assertEquals(-1.54 / Math.sqrt(2), h.getX(), 1e-9);
        assertEquals(1.54 / Math.sqrt(2), h.getY(), 1e-9);
    }

    @Test
    void aGroupAtomMergedOntoAnAtomOfTheSameNeighbourKeepsOneBondToIt() {
        Molecule mol = ethanolWithGroup();
        mol.contractSgroups();
        MolAtom c0 = mol.getAtom(0);
        SuperatomSgroup sg = (SuperatomSgroup) mol.getSgroup(0);
        MolAtom n = new MolAtom(7, 0, 1.54, 0);
        mol.add(n);
        mol.add(new MolBond(c0, n, 1));

        // N and the superatom are both bound to C0, so merging them leaves one bond to C0 rather
        // than two; that bond becomes the attachment point's bond.
        MergeUtil.mergeAtoms(n, sg.getSuperAtom(), false);
        assertEquals(2, mol.getAtomCount());
        assertEquals(1, mol.getBondCount());
        assertSame(mol.getBond(0), sg.getAttachmentPoint(1).getBond());

        // Expansion rebuilds C0-C1 and C1-O2 from the merged bond without a duplicate bond to C0.
        assertTrue(mol.expandSgroups());
        assertEquals(2, mol.getBondCount());
        assertTrue(c0.isBoundTo(mol.getAtom(1)));
        MoleculeUtil.checkConsistency(mol);
    }

    @Test
    void attachmentPointOrdersAreUniqueAndKeptSorted() {
        AttachmentPointContainer c = new AttachmentPointContainer();
        MolAtom a = new MolAtom(6);
        MolAtom b = new MolAtom(7);
        c.addAttachmentPoint(a, 3);
        c.addAttachmentPoint(b, 1);
        // Orders come back sorted whatever the insertion order: 3 then 1 gives [1, 3].
        assertEquals(Arrays.asList(1, 3), c.getAttachmentPointOrders());
        // The first unused order is the lowest gap, here 2 between 1 and 3.
        assertEquals(2, c.getFirstUnusedAttachmentPointOrder());
        // A duplicate order and order 0 are both rejected.
        assertThrows(IllegalArgumentException.class, () -> c.addAttachmentPoint(a, 3));
        assertThrows(IllegalArgumentException.class, () -> c.addAttachmentPoint(a, 0));

        // a new order already taken swaps the two points
        c.setAttachmentPointOrder(a, 3, 1);
        assertSame(a, c.getAttachmentPoint(1).getAtom());
        assertSame(b, c.getAttachmentPoint(3).getAtom());
        // After the swap a holds order 1, so it comes first in the container's list.
        assertSame(a, c.get(0).getAtom());
    }

    @Test
    void crossingBondsGoToTheFreePointsOfTheirAtomsFirst() {
        AttachmentPointContainer c = new AttachmentPointContainer();
        MolAtom a = new MolAtom(6);
        MolAtom b = new MolAtom(6);
        MolAtom out1 = new MolAtom(6);
        MolAtom out2 = new MolAtom(6);
        MolBond ba = new MolBond(a, out1, 1);
        MolBond bb = new MolBond(b, out2, 1);
        c.addAttachmentPoint(a, 2);
        // Wrapped in ArrayList because setCrossingBonds removes matched entries, which a
        // fixed-size Arrays.asList list would not allow.
        List<MolAtom> atoms = new ArrayList<MolAtom>(Arrays.asList(a, b));
        List<MolBond> bonds = new ArrayList<MolBond>(Arrays.asList(ba, bb));

        // ba goes to a's free point 2 and a and ba leave the lists; b has no point, so bb stays
        // behind with order -1, and no free point remains.
        c.setCrossingBonds(atoms, bonds);
        assertSame(ba, c.getAttachmentPoint(2).getBond());
        assertEquals(Arrays.asList(b), atoms);
        assertEquals(Arrays.asList(bb), bonds);
        assertEquals(2, c.getAttachmentPointOrder(ba));
        assertEquals(-1, c.getAttachmentPointOrder(bb));
        assertEquals(0, c.getFreeAttachmentPointCount());
        assertEquals(1, c.getOrderedCrossingBonds().length);
    }
}
