/*
 * Checks that transforming a molecule carries its S-group graphics and superatoms along with the
 * atoms, and that SgroupFactory builds each S-group type. A scale or a translation is built as a
 * CTransform3D and applied with Molecule.transform. The superatom test applies it once with the
 * group contracted and once with it expanded.
 */
package beldetia.struc;

import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S-groups that follow the molecule when it is transformed (as the import rescales it), and
 * S-groups made by type, as the importers make them.
 */
class SgroupTransformTest {

    @Test
    void scalingMovesBracketsAndDataPlacementWithTheAtoms() {
        Molecule mol = Chains.chain(0, 6, 6, 8); // C-C-O
        Sgroup sru = new RepeatingUnitSgroup(mol, Sgroup.ST_SRU);
        mol.setSgroupParent(mol.getAtom(1), sru, true);
        sru.addBracket(new MBracket(new MPoint(1, -0.5), new MPoint(1, 0.5)));
        DataSgroup data = new DataSgroup(mol);
        mol.setSgroupParent(mol.getAtom(2), data, true);
        data.setX(3);
        data.setY(1);

        // With the diagonal set to 2, the asserted results double every coordinate about the
        // origin. Atom 1 goes from 1.54 to 3.08, the bracket end from (1, -0.5) to (2, -1), and
        // the data placement from (3, 1) to (6, 2).
        CTransform3D t = new CTransform3D();
        t.m00 = 2;
        t.m11 = 2;
        t.m22 = 2;
        mol.transform(t);

        assertEquals(3.08, mol.getAtom(1).getX(), 1e-9);
        assertEquals(2, sru.getBrackets().get(0).getPoint(0).getLocation().x, 1e-9);
        assertEquals(-1, sru.getBrackets().get(0).getPoint(0).getLocation().y, 1e-9);
        assertEquals(6, data.getX(), 1e-9);
        assertEquals(2, data.getY(), 1e-9);
    }

    @Test
    void contractedSuperatomCarriesItsGroupOnceAndAnExpandedOneMovesItsSuperatom() {
        Molecule mol = Chains.chain(0, 6, 6, 8); // C-C-O
        MolAtom o = mol.getAtom(2);
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        mol.setSgroupParent(mol.getAtom(1), sg, true);
        mol.setSgroupParent(o, sg, true);
        sg.setSubscript("CH2OH");
        sg.calculateAttachmentPoints();
        CTransform3D t = new CTransform3D();
        t.setTranslation(10, 0, 0);

        // While the group is contracted, the translation still moves the hidden oxygen from 3.08
        // to 13.08, so the group's atoms keep step with the superatom.
        assertTrue(mol.contractSgroups());
        double superatomX = sg.getSuperAtom().getX();
        mol.transform(t);
        assertEquals(13.08, o.getX(), 1e-9);
        assertEquals(superatomX + 10, sg.getSuperAtom().getX(), 1e-9);

        mol.expandSgroups();
        double expandedX = o.getX();
        superatomX = sg.getSuperAtom().getX();
        mol.transform(t);
        assertEquals(expandedX + 10, o.getX(), 1e-9);
        assertEquals(superatomX + 10, sg.getSuperAtom().getX(), 1e-9);
    }

    @Test
    void factoryMakesEachTypeWithItsClass() {
        Molecule mol = new Molecule();
        // Every SgroupType value must yield a group that reports that type and has mol as its
        // parent. Some types are then checked for their class, and COPOLYMER_RAN and GRAFT both
        // give RepeatingUnitSgroup.
        for (SgroupType type : SgroupType.values()) {
            Sgroup sg = SgroupFactory.createSgroup(mol, type);
            assertEquals(type, sg.getSgroupType());
            assertEquals(mol, sg.getParentMolecule());
        }
        assertInstanceOf(AminoAcidSgroup.class, SgroupFactory.createSgroup(mol, SgroupType.AMINOACID));
        assertInstanceOf(RepeatingUnitSgroup.class, SgroupFactory.createSgroup(mol, SgroupType.COPOLYMER_RAN));
        assertInstanceOf(RepeatingUnitSgroup.class, SgroupFactory.createSgroup(mol, SgroupType.GRAFT));
    }
}
