/*
 * Builds small molecules in code and checks how Molecule keeps atoms, bonds and S-groups in step
 * through fragment search, atom removal, cloning, serialization, import reuse and bond iteration.
 * The molecules come from the ring helper, the propanol helper or a SMILES import. S-groups are
 * attached with setSgroupParent before the operation under test. Each test builds its own
 * molecule, so no state passes between tests. Index lookups such as getAtom(2) are made after each
 * change, so they see the renumbering a removal causes.
 */
package beldetia.struc;

import beldetia.formats.MolImporter;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.iterator.IteratorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Molecules built in code: fragments and rings, and the S-groups the molecule keeps in step
 * with its atoms when atoms are removed, fragments are taken, or the molecule is copied.
 */
class MoleculeTest {

    /** Adds a ring of carbons with single bonds, centred at (x, 0). */
    private static MolAtom[] ring(Molecule mol, int n, double x) {
        // Atom i sits at angle 2πi/n on a circle of radius 1.5, so for n = 6 the atoms are 60
        // degrees apart, starting at (x + 1.5, 0). Two ring centres 6 apart leave a gap of 3
        // between the rings.
        MolAtom[] atoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            atoms[i] = new MolAtom(6, x + 1.5 * Math.cos(a), 1.5 * Math.sin(a), 0);
            mol.add(atoms[i]);
        }
        // The modulo closes the ring: for n = 5 the last pass bonds atom 4 to atom 0, giving n
        // bonds for n atoms.
        for (int i = 0; i < n; i++) {
            mol.add(new MolBond(atoms[i], atoms[(i + 1) % n], 1));
        }
        return atoms;
    }

    /** Propanol C-C-C-O along x. */
    private static Molecule propanol() {
        return Chains.chain(0, 6, 6, 6, 8);
    }

    @Test
    void twoRingFragmentsGiveTheirRingsAndFragments() {
        Molecule mol = new Molecule();
        ring(mol, 6, 0);
        ring(mol, 5, 6);

        int[][] sssr = mol.getSSSR();
        // getSSSR gives no order for its rings, so the two sizes are sorted before comparing.
        int[] sizes = {sssr[0].length, sssr[1].length};
        Arrays.sort(sizes);
        assertEquals(2, sssr.length);
        assertArrayEquals(new int[] {5, 6}, sizes);
        assertEquals(2, mol.getFragCount(MoleculeGraph.FRAG_BASIC));

        // The fragments come back in the order their rings were added. The last check shows that
        // an atom's parent becomes its fragment, so the atoms move into the fragments.
        Molecule[] frags = mol.findFrags(Molecule.class, MoleculeGraph.FRAG_BASIC);
        assertEquals(2, frags.length);
        assertEquals(6, frags[0].getAtomCount());
        assertEquals(6, frags[0].getBondCount());
        assertEquals(5, frags[1].getAtomCount());
        assertEquals(5, frags[1].getBondCount());
        assertEquals(1, frags[1].getSSSR().length);
        assertSame(frags[1], frags[1].getAtom(0).getParent());
    }

    @Test
    void removedAtomsLeaveTheirSgroupsAndAnEmptiedSgroupGoes() {
        Molecule mol = propanol();
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        mol.setSgroupParent(mol.getAtom(2), sg, true);
        mol.setSgroupParent(mol.getAtom(3), sg, true);
        DataSgroup data = new DataSgroup(mol);
        mol.setSgroupParent(mol.getAtom(0), data, true);

        // Propanol is C0, C1, C2, O3. The superatom group holds C2 and O3, and the data group
        // holds C0. Removing O3 leaves the superatom group with one atom, and both groups stay.
        MolAtom o = mol.getAtom(3);
        mol.removeAtom(o);
        assertEquals(1, sg.getAtomCount());
        assertEquals(2, mol.getSgroupCount());

        // After O3 goes, index 2 is still the last carbon. Removing it empties the superatom
        // group, which then leaves the molecule, so the data group moves to index 0.
        mol.removeAtom(mol.getAtom(2));
        assertEquals(1, mol.getSgroupCount());
        assertSame(data, mol.getSgroup(0));

        // a data S-group left without atoms stays, as it may belong to the whole molecule
        mol.removeAtom(mol.getAtom(0));
        assertEquals(1, mol.getSgroupCount());
    }

    @Test
    void fragmentsTakeTheSgroupsOfTheirAtoms() {
        Molecule mol = new Molecule();
        ring(mol, 6, 0);
        MolAtom[] five = ring(mol, 5, 6);
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        for (MolAtom a : five) {
            mol.setSgroupParent(a, sg, true);
        }

        // The S-group lies wholly on the five-membered ring, the second fragment. It moves there
        // with its atoms, takes that fragment as its parent and leaves the source with no
        // S-groups.
        Molecule[] frags = mol.findFrags(Molecule.class, MoleculeGraph.FRAG_BASIC);
        assertEquals(0, frags[0].getSgroupCount());
        assertEquals(1, frags[1].getSgroupCount());
        assertSame(frags[1], sg.getParentMolecule());
        assertEquals(0, mol.getSgroupCount());
    }

    @Test
    void aCloneHasItsOwnSgroupsOnItsOwnAtoms() {
        Molecule mol = propanol();
        mol.setName("propanol");
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        mol.setSgroupParent(mol.getAtom(2), sg, true);
        mol.setSgroupParent(mol.getAtom(3), sg, true);
        sg.setSubscript("CH2OH");

        // The copy's S-group must be a new object that points at the copy's atoms at the same
        // indices, and those atoms must name it as their attach parent.
        Molecule copy = mol.cloneMolecule();
        assertEquals("propanol", copy.getName());
        assertEquals(1, copy.getSgroupCount());
        Sgroup csg = copy.getSgroup(0);
        assertNotSame(sg, csg);
        assertSame(copy, csg.getParentMolecule());
        assertEquals("CH2OH", csg.getSubscript());
        assertSame(copy.getAtom(2), csg.getAtom(0));
        assertSame(copy.getAtom(3), csg.getAtom(1));
        assertSame(csg, copy.getAtom(2).getAttachParentSgroup());
        MoleculeUtil.checkConsistency(copy);
    }

    @Test
    void aCloneOfSomeAtomsTakesTheBicycloStereoOfItsOwnAtoms() throws Exception {
        // 1-methylnorbornan-7-ol: the methyl (0) on bridgehead 1, bridges 2-3, 6-5 and 7
        Molecule mol = MolImporter.importMol("CC12CCC(CC1)C2O");
        mol.getAtom(1).setBicycloStereo(new BicycloStereoDescriptor[] {new BicycloStereoDescriptor(mol.getAtom(0), 4,
                new MolAtom[] {mol.getAtom(2), mol.getAtom(3)}, new MolAtom[] {mol.getAtom(6), mol.getAtom(5)})});

        Molecule copy = new Molecule();
        // The index list leaves out atom 8, the oxygen. The copied atoms keep their positions, and
        // the descriptor on bridgehead 1 is remapped from atoms 0, 2 and 5 of mol to the same
        // indices in the copy.
        mol.clonecopy(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, copy);
        BicycloStereoDescriptor d = copy.getAtom(1).getBicycloStereo()[0];
        assertSame(copy.getAtom(0), d.getConnectionAtom());
        assertSame(copy.getAtom(2), d.getHighBridgeAtoms()[0]);
        assertSame(copy.getAtom(5), d.getLowBridgeAtoms()[1]);
    }

    @Test
    void bondOrderFollowsTheLengthOfA3DBond() {
        int[] orders = new int[4];
        double[][] bonds = {{6, 1.20}, {6, 1.34}, {6, 1.54}, {8, 1.21}};
        for (int i = 0; i < bonds.length; i++) {
            // Each pass builds a fresh two-atom molecule with one single bond along x, so only the
            // bond length and the second element change, and the molecule is set to 3D before the
            // order is read.
            Molecule mol = new Molecule();
            MolAtom c = new MolAtom(6, 0, 0, 0);
            MolAtom x = new MolAtom((int) bonds[i][0], bonds[i][1], 0, 0);
            mol.add(c);
            mol.add(x);
            mol.add(new MolBond(c, x, 1));
            mol.setDim(3);
            orders[i] = mol.getBond(0).calcOrderFromLength();
        }
        // ethyne, ethene and ethane carbons, and a carbonyl
        assertArrayEquals(new int[] {3, 2, 1, 2}, orders);
    }

    @Test
    void serializationKeepsNameCommentPropertiesAndSgroups() throws Exception {
        Molecule mol = propanol();
        mol.setName("propanol");
        mol.setComment("three carbons");
        mol.setProperty("CAS", "71-23-8");
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        mol.setSgroupParent(mol.getAtom(2), sg, true);
        mol.setSgroupParent(mol.getAtom(3), sg, true);
        // The reacting-centre values are set through REACTING_CENTER_MASK and read back through
        // the same mask, so other bits in the flags do not enter the comparison.
        mol.getBond(0).setFlags(MolBond.RC_NOT_CENTER, MolBond.REACTING_CENTER_MASK);
        mol.getBond(1).setFlags(MolBond.RC_MAKE_OR_BREAK, MolBond.REACTING_CENTER_MASK);

        // The round trip goes through Java serialization into a byte array and back, so the
        // molecule read back is a separate object graph from mol.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(mol);
        }
        Molecule back;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            back = (Molecule) in.readObject();
        }

        assertEquals("propanol", back.getName());
        assertEquals("three carbons", back.getComment());
        assertEquals("71-23-8", back.getProperty("CAS"));
        assertEquals(4, back.getAtomCount());
        assertEquals(1, back.getSgroupCount());
        Sgroup bsg = back.getSgroup(0);
        assertSame(back, bsg.getParentMolecule());
        assertSame(back.getAtom(3), bsg.getAtom(1));
        assertTrue(bsg.contains(back.getAtom(2)));
        assertEquals(MolBond.RC_NOT_CENTER, back.getBond(0).getFlags() & MolBond.REACTING_CENTER_MASK);
        assertEquals(MolBond.RC_MAKE_OR_BREAK, back.getBond(1).getFlags() & MolBond.REACTING_CENTER_MASK);
    }

    @Test
    void reusedAtomsOfANewImportReplaceTheOldOnesAndTheRestGo() {
        Molecule mol = propanol();
        mol.setName("old");
        // clearForImport drops the bonds and the name and records the input format, but the atoms
        // stay, so getAtom(0) below still finds the old first atom.
        mol.clearForImport("smiles");
        assertEquals(0, mol.getBondCount());
        assertEquals("", mol.getName());
        assertEquals("smiles", mol.getInputFormat());

        MolAtom old0 = mol.getAtom(0);
        // reuseAtom supplies the atom for an index with the given atomic number, and endReuse(2)
        // cuts the molecule to the two atoms set up. The old first atom ends with no parent, so
        // index 0 now holds a different object.
        MolAtom nitrogen = mol.reuseAtom(7, 0);
        MolAtom oxygen = mol.reuseAtom(8, 1);
        mol.endReuse(2);
        assertEquals(2, mol.getAtomCount());
        assertSame(nitrogen, mol.getAtom(0));
        assertSame(oxygen, mol.getAtom(1));
        assertEquals(7, nitrogen.getAtno());
        assertEquals(null, old0.getParent());
        assertEquals(1, mol.indexOf(oxygen));
    }

    @Test
    void bondIteratorStepsThroughAndDropsTheBondsThatStandForAMulticenterBond() {
        Molecule mol = new Molecule();
        MolAtom c1 = new MolAtom(6, 0, 0, 0);
        MolAtom c2 = new MolAtom(6, 1.4, 0, 0);
        MolAtom fe = new MolAtom(26, 0.7, 2, 0);
        mol.add(c1);
        mol.add(c2);
        mol.add(fe);
        mol.add(new MolBond(c1, c2, 1));
        MulticenterSgroup mcs = new MulticenterSgroup(mol);
        mol.setSgroupParent(c1, mcs, true);
        mol.setSgroupParent(c2, mcs, true);
        mcs.addCentralAtom();
        mol.add(new MolBond(mcs.getCentralAtom(), fe, 9));
        // With REPLACE_COORDINATE_BONDS, the bond from the central atom to the iron is not
        // returned. In its place the iterator gives one bond from the iron to each carbon of the
        // group, after the molecule's own C-C bond.
        IteratorFactory.BondIterator it = new IteratorFactory(mol, 0,
                IteratorFactory.REPLACE_COORDINATE_BONDS).createBondIterator();

        assertSame(mol.getBond(0), it.nextBond());
        MolBond toC1 = it.next();
        assertSame(c1, toC1.getOtherAtom(fe));
        // Removing the substitute bond to c1 leaves the molecule's two bonds in place, and
        // iteration goes on with the bond to c2.
        it.remove();
        assertEquals(2, mol.getBondCount());
        assertSame(c2, it.next().getOtherAtom(fe));
        assertFalse(it.hasNext());
    }
}
