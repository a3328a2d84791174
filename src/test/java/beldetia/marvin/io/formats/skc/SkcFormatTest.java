/*
 * Round-trips molecules, a reaction and document objects through the skc format with MolExporter
 * and MolImporter, and compares what comes back with what was written. Most tests share the
 * molecule fixture, written through the export helper. Further tests run SkcDump on an exported
 * file and read its printed tree. Others drive SkcParserUtil's atom and bond lifting on a
 * hand-built node tree, and call the private scaling method of SkcImportModule through reflection.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.skc.skcimport.SkcParserUtil;
import beldetia.marvin.io.formats.skc.utils.SkcDump;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.Chains;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SkcFormatTest {

    /**
     * JUnit makes a fresh directory for each test. Only the dump test writes a file into it.
     */
    @TempDir
    File dir;

    /**
     * C-C(N+)-C(O-)-C, wedge on C-N, an SRU on the middle, and a text box.
     */
    private static Molecule molecule(String text) {
        Molecule mol = new Molecule();
        MolAtom[] c = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            // Carbons lie 1.54 apart along x. Being added first, they take indices 0 to 3.
            c[i] = new MolAtom(6, i * 1.54, 0, 0);
            mol.add(c[i]);
        }
        MolAtom n = new MolAtom(7, 1.54, 1.54, 0);
        MolAtom o = new MolAtom(8, 3.08, -1.54, 0);
        // N and O are added after the carbons, so they take indices 4 and 5. These are the indices
        // the SRU membership check later expects.
        mol.add(n);
        mol.add(o);
        n.setCharge(1);
        o.setCharge(-1);
        for (int i = 0; i < 3; i++) {
            mol.add(new MolBond(c[i], c[i + 1]));
        }
        MolBond wedge = new MolBond(c[1], n);
        // Only the bits under STEREO1_MASK are set, and the wedge starts at c[1]. The round-trip
        // test compares both these bits and which atom is atom 1.
        wedge.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        mol.add(wedge);
        mol.add(new MolBond(c[2], o));
        mol.setDim(2);
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(mol, Sgroup.ST_SRU);
        for (MolAtom atom : new MolAtom[] {c[1], c[2], n, o}) {
            mol.setSgroupParent(atom, sru, true);
        }
        sru.setSubscript("n");
        sru.setConnectivity(Sgroup.SCN_HEAD_TO_TAIL);
        // Bracket coordinates are generated after all members are set, so the brackets enclose
        // c[1], c[2], N and O.
        SgroupBracketGenerator.generateBracketCoords(sru, MBracket.T_SQUARE);
        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(0, 3), new MPoint(3, 2));
        box.setText(text);
        // Wrapping the molecule in a document gives the text box a place to travel with it. The
        // reader later finds the box through back.getDocument().
        new MDocument(mol).addObject(box);
        return mol;
    }

    private static byte[] export(Molecule mol) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(out, "skc");
        exporter.write(mol);
        exporter.close();
        // The buffer is read only after close, so anything the exporter writes on closing is
        // included.
        return out.toByteArray();
    }

    @Test
    void moleculeWithChargesWedgeSgroupAndTextBoxReadsBackEqual() throws IOException {
        Molecule mol = molecule("Hello\nworld");
        // No format is named on import, so getFormat returning "skc" shows that the format was
        // recognised from the bytes.
        MolImporter importer = new MolImporter(new ByteArrayInputStream(export(mol)));
        Molecule back = importer.read();
        assertEquals("skc", importer.getFormat());

        assertEquals(mol.getAtomCount(), back.getAtomCount());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            MolAtom b = back.getAtom(i);
            assertEquals(a.getSymbol(), b.getSymbol());
            assertEquals(a.getCharge(), b.getCharge());
            assertEquals(a.getX(), b.getX(), 1e-3);
            assertEquals(a.getY(), b.getY(), 1e-3);
        }
        assertEquals(mol.getBondCount(), back.getBondCount());
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond a = mol.getBond(i);
            // Bonds are matched by the indices of their end atoms, not by bond order, so the test
            // does not depend on the order in which bonds are read back.
            MolBond b = back.getAtom(mol.indexOf(a.getAtom1())).getBondTo(back.getAtom(mol.indexOf(a.getAtom2())));
            assertEquals(a.getType(), b.getType());
            assertEquals(a.getFlags() & MolBond.STEREO1_MASK, b.getFlags() & MolBond.STEREO1_MASK);
            // Equal atom-1 indices mean the wedge still starts at the same atom, so its direction
            // survives the round trip.
            assertEquals(mol.indexOf(a.getAtom1()), back.indexOf(b.getAtom1()));
        }

        Sgroup[] sgroups = back.getSgroupArray();
        assertEquals(1, sgroups.length);
        assertTrue(sgroups[0] instanceof RepeatingUnitSgroup);
        assertEquals("n", sgroups[0].getSubscript());
        assertEquals(Sgroup.SCN_HEAD_TO_TAIL, sgroups[0].getConnectivity());
        int[] members = new int[sgroups[0].getAtomCount()];
        for (int i = 0; i < members.length; i++) {
            members[i] = back.indexOf(sgroups[0].getAtom(i));
        }
        Arrays.sort(members);
        // Sorted indices of c[1], c[2], N and O, by the order in which they were added in the
        // fixture.
        assertEquals("[1, 2, 4, 5]", Arrays.toString(members));

        MDocument doc = back.getDocument();
        MTextBox box = null;
        // If several text boxes were present, the last one would be kept. If none is found, box
        // stays null and the test fails at getText.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            if (doc.getObject(i) instanceof MTextBox) {
                box = (MTextBox) doc.getObject(i);
            }
        }
        // The newline inside the text must survive the round trip.
        assertEquals("Hello\nworld", box.getText());
    }

    @Test
    void exportingAgainWritesTheSameBytes() throws IOException {
        Molecule mol = molecule("x");
        // Two exports of one unchanged molecule must give identical bytes, so the output depends
        // on nothing but the molecule.
        assertArrayEquals(export(mol), export(mol));
    }

    @Test
    void absoluteStereoReadsBackWithItsChirality() throws IOException {
        Molecule mol = MolImporter.importMol("C[C@H](N)C(=O)O");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(out, "skc");
        // Unlike the export helper, this export sets the clean option with 2 before writing.
        exporter.setClean(2, null);
        exporter.write(mol);
        exporter.close();

        Molecule back = new MolImporter(new ByteArrayInputStream(out.toByteArray())).read();

        // Counted from the SMILES, the heavy atoms are C, C, N, C, O and O. The bonds are C-C,
        // C-N, C-C, C=O and C-O. The hydrogen in the bracket is not an atom of its own.
        assertEquals(6, back.getAtomCount());
        assertEquals(5, back.getBondCount());
        // The first assertion fixes the chirality value of the bracketed carbon in the input, so
        // the second one tests only the round trip.
        assertEquals(16, mol.getChirality(1));
        assertEquals(16, back.getChirality(1));
    }

    @Test
    void reactionReadsBack() throws IOException {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(Chains.chain(0, 6, 8), RxnMolecule.REACTANTS);
        rxn.addComponent(Chains.chain(4, 6, 7), RxnMolecule.REACTANTS);
        rxn.addComponent(Chains.chain(12, 6, 6, 8), RxnMolecule.PRODUCTS);
        rxn.setDim(2);
        // The arrow runs along x from 7.5 to 10.5. Its ends are checked within 0.01 after reading
        // back.
        rxn.setReactionArrow(new DPoint3[] {new DPoint3(7.5, 0, 0), new DPoint3(10.5, 0, 0)});
        rxn.setReactionArrowType(3);

        // The cast holds only if the importer builds a reaction molecule from the skc data.
        RxnMolecule back = (RxnMolecule) new MolImporter(new ByteArrayInputStream(export(rxn))).read();

        assertEquals(2, back.getReactantCount());
        assertEquals(1, back.getProductCount());
        assertEquals(0, back.getAgentCount());
        assertEquals("O", back.getReactant(0).getAtom(1).getSymbol());
        assertEquals("N", back.getReactant(1).getAtom(1).getSymbol());
        assertEquals(3, back.getProduct(0).getAtomCount());
        assertEquals(3, back.getReactionArrowType());
        assertEquals(7.5, back.getReactionArrow()[0].x, 0.01);
        assertEquals(10.5, back.getReactionArrow()[1].x, 0.01);
    }

    /**
     * An 89 character text makes a record of 257 bytes, whose low size byte is below 2.
     */
    @Test
    void skcDumpPrintsTheRecordTree() throws Throwable {
        File file = new File(dir, "exported.skc");
        // new char[89] is 89 NUL characters, and replace turns them into 89 'x' characters.
        Files.write(file.toPath(), export(molecule(new String(new char[89]).replace('\0', 'x'))));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // SkcDump.main prints to System.out, so output is captured into a buffer. The finally
        // block puts the old stream back even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SkcDump.main(new String[] {file.getPath()});
        } finally {
            System.setOut(out);
        }
        // The buffer is decoded with the same UTF-8 charset that the PrintStream used to encode
        // it.
        String dump = printed.toString("UTF-8");
        // Leading tabs in the printed lines give the depth in the record tree. So these checks fix
        // both the content and the nesting.
        assertTrue(dump.contains("\tObject type: MOLECULE index: 0"), dump);
        assertTrue(dump.contains("\t\tObject type: SGROUP index: 11"), dump);
        assertTrue(dump.contains("\t\t\tCHARGE : [17]"), dump);
        assertTrue(dump.contains("SKC file version: 4"), dump);
        assertTrue(dump.contains("\t\tTYPE: ST_SRU"), dump);
        assertTrue(dump.contains("9 = TEXTBOX\tindex: 1"), dump);
    }

    @Test
    void liftingABondWithAnEndNotLiftedFails() {
        // A hand-built tree: one fragment node holding two nodes of type 0x21, one of which
        // carries property 9000, and a bond node of type 0x20 with property 39.
        SkcTreeNode parent = new SkcTreeNode(12);
        SkcTreeNode fragment = new SkcTreeNode(33);
        parent.addChild(fragment);
        fragment.addChild(new SkcTreeNode(0x21));
        SkcTreeNode kept = new SkcTreeNode(0x21);
        kept.addProperty(9000, null);
        fragment.addChild(kept);
        SkcTreeNode bond = new SkcTreeNode(0x20);
        bond.addProperty(39, new byte[] {0, 0, 1, 0});
        fragment.addChild(bond);
        // The map from liftAtoms is what liftBonds uses to resolve bond ends. Per the test's name,
        // one end of this bond is not among the lifted atoms, so MolFormatException is expected.
        Map<Integer, Integer> lifted = SkcParserUtil.liftAtoms(fragment);
        assertThrows(MolFormatException.class, () -> SkcParserUtil.liftBonds(fragment, lifted));
    }

    @Test
    void documentWithoutMainMoleculeIsNotScaled() throws Exception {
        MDocument doc = new MDocument(new Molecule());
        // Removing object 0 leaves the document without a main molecule.
        doc.removeObject(0);
        // The scaling method is private, so it is looked up by name and made accessible. For a
        // document with no main molecule it must return false.
        Method scale = SkcImportModule.class.getDeclaredMethod("scaleToStandardBondLength", MDocument.class);
        scale.setAccessible(true);
        assertFalse((Boolean) scale.invoke(new SkcImportModule(), doc));
    }
}
