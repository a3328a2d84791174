/*
 * Builds small molecules by hand or from SMILES and checks which atom, bond, S-group and molecule
 * features FeatureCollector.collectFeatures reports. The atom helper adds each atom as it is made.
 * The bond helper stores a wedge value through STEREO1_MASK, and 0 means no wedge. The hand-built
 * wedge tests set the molecule to 2D and run valenceCheck before collecting.
 */
package beldetia.struc.features;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeatureCollectorTest {

    private static MolAtom atom(Molecule mol, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno, x, y, 0);
        mol.add(a);
        return a;
    }

    private static void bond(Molecule mol, MolAtom a1, MolAtom a2, int type, int wedge) {
        MolBond b = new MolBond(a1, a2, type);
        // The wedge goes in through STEREO1_MASK, and in these tests a value of 0 gives an
        // unwedged bond.
        b.setFlags(wedge, MolBond.STEREO1_MASK);
        mol.add(b);
    }

    @Test
    void aDataSgroupAndAWedgedStereocentreAreListed() {
        Molecule mol = new Molecule();
        MolAtom c = atom(mol, 6, 0, 0);
        MolAtom f = atom(mol, 9, 0, 1.54);
        // The carbon carries F on an up wedge plus Cl and Br, so its tetrahedral parity comes from
        // that wedge.
        bond(mol, c, f, 1, MolBond.UP);
        bond(mol, c, atom(mol, 17, -1.33, -0.77), 1, 0);
        bond(mol, c, atom(mol, 35, 1.33, -0.77), 1, 0);
        mol.setDim(2);
        mol.valenceCheck();
        DataSgroup data = new DataSgroup(mol);
        data.setFieldName("note");
        mol.setSgroupParent(f, data, true);

        FeatureCollection features = FeatureCollector.collectFeatures(mol);

        assertTrue(features.getSgroupTypes().contains(SgroupType.DATA));
        assertTrue(features.getDataSgroupFeatures().contains(DataSgroupFeature.FIELD_NAME));
        assertTrue(features.getAtomFeatures().contains(AtomFeature.PARITY_TETRAHEDRAL));
        assertTrue(features.getAtomFeatures().contains(AtomFeature.PARITY_LOCAL));
        assertTrue(features.getBondFeatures().contains(BondFeature.WEDGE));
        // The molecule features may come back null, so the check accepts either null or a set
        // without HIGHER_ORDER_STEREO.
        assertTrue(features.getMoleculeFeatures() == null
                || !features.getMoleculeFeatures().contains(MoleculeFeature.HIGHER_ORDER_STEREO));
    }

    @Test
    void aWedgedAlleneIsHigherOrderStereo() {
        Molecule mol = new Molecule();
        MolAtom c2 = atom(mol, 6, 0, 0);
        MolAtom c3 = atom(mol, 6, 1.54, 0);
        MolAtom c4 = atom(mol, 6, 3.08, 0);
        // The chain C1-C2=C3=C4-C5 has both double bonds on C3. The only wedge is on the C4-C5
        // bond, and the collector reports allene parity rather than a tetrahedral centre.
        bond(mol, atom(mol, 6, -1.33, 0.77), c2, 1, 0);
        bond(mol, c2, c3, 2, 0);
        bond(mol, c3, c4, 2, 0);
        bond(mol, c4, atom(mol, 6, 4.41, 0.77), 1, MolBond.UP);
        mol.setDim(2);
        mol.valenceCheck();

        FeatureCollection features = FeatureCollector.collectFeatures(mol);

        assertTrue(features.getMoleculeFeatures().contains(MoleculeFeature.HIGHER_ORDER_STEREO));
        assertTrue(features.getAtomFeatures().contains(AtomFeature.PARITY_ALLENE));
        assertFalse(features.getAtomFeatures().contains(AtomFeature.PARITY_TETRAHEDRAL));
    }

    @Test
    void doubleBondStereoIsListedOnlyWhereTheMoleculeHasIt() throws IOException {
        for (double c4y : new double[] {-1.33, 1.33}) {
            // E and Z but-2-ene drawn in 2D
            Molecule mol = new Molecule();
            MolAtom c2 = atom(mol, 6, 0, 0);
            MolAtom c3 = atom(mol, 6, 1.54, 0);
            // C1 stays at y 1.33 while C4 goes below or above the axis, which gives the two
            // double-bond geometries with no wedges at all.
            bond(mol, atom(mol, 6, -0.77, 1.33), c2, 1, 0);
            bond(mol, c2, c3, 2, 0);
            bond(mol, c3, atom(mol, 6, 2.31, c4y), 1, 0);
            mol.setDim(2);
            assertTrue(FeatureCollector.collectFeatures(mol).getBondFeatures().contains(BondFeature.DOUBLE_BOND_STEREO));
        }
        // no stereo bond, and one left unspecified
        for (String smiles : new String[] {"CC(C)=C(C)C", "CC=CC"}) {
            // The SMILES is passed as the failure message, so a failing case names itself.
            assertFalse(FeatureCollector.collectFeatures(MolImporter.importMol(smiles)).getBondFeatures()
                    .contains(BondFeature.DOUBLE_BOND_STEREO), smiles);
        }
    }
}
