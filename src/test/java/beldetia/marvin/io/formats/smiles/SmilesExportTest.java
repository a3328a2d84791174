/*
 * Checks SMILES, SMARTS and CXSMILES output by importing text with MolImporter and writing it back
 * with MolExporter, then comparing the strings. Two helpers carry the round trips. roundTrip lets
 * the importer detect the input format and exports in the format named. unique parses as SMILES
 * and writes the 'smiles:u' form, so strings from different atom orders or sources can be compared
 * as equals. Each test builds its own molecules, so no state passes between tests.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Writing SMILES, SMARTS and CXSMILES, read back through the importer.
 */
class SmilesExportTest {

    /**
     * Six-atom V2000 molfile whose only stereo mark is the bond from atom 1 to the nitrogen, atom
     * 6, with stereo field 6 (a down wedge in that format); the test reading it expects the same
     * centre as C[C@H](N)C(=O)O.
     */
    private static final String L_ALANINE_MOLFILE = "L-alanine\n  test\n\n"
            + "  6  5  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "   -0.7145   -0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7145   -0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4289    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7145   -1.2375    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    0.8250    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  1  3  1  0  0  0  0\n"
            + "  3  4  2  0  0  0  0\n"
            + "  3  5  1  0  0  0  0\n"
            + "  1  6  1  6  0  0  0\n"
            + "M  END\n";

    /**
     * The input format is whatever importMol detects from the text, so a caller must pass text
     * that is recognisable on its own.
     */
    private static String roundTrip(String text, String format) throws IOException {
        return MolExporter.exportToFormat(MolImporter.importMol(text), format);
    }

    private static String unique(String smiles) throws IOException {
        // Parsing explicitly as SMILES and writing with option u gives a canonical key: two inputs
        // compare equal only if they yield the same unique string.
        return MolExporter.exportToFormat(MolImporter.importMol(smiles, "smiles"), "smiles:u");
    }

    @Test
    void smilesComeBackAsTheyWereWritten() throws IOException {
        String[] smiles = {"CCO", "c1ccccc1", "C[C@H](N)C(=O)O", "C[C@@H](N)C(=O)O", "F/C=C/F", "F/C=C\\F",
            "C/C=C/C=C\\C", "[NH4+].[Cl-]", "[13CH4]", "CC=O>>CCO", "[CH3:1][OH:2]>>[CH2:1]=[O:2]",
            "c1cc[nH]c1", "c1ccccc1-c1ccccc1", "[CH2]C"};
        // Each string must come back character for character, so the writer has to keep atom
        // order, ring digits, bracket atoms, bond directions, charges, isotopes, atom maps and
        // reaction arrows as written.
        for (String s : smiles) {
            assertEquals(s, roundTrip(s, "smiles"));
        }
    }

    @Test
    void smartsQueryComesBack() throws IOException {
        assertEquals("[#6;R]~[#7,#8]", roundTrip("[#6;R]~[#7,#8]", "smarts"));
        // an aromatic list, a single bond between atoms that also match aromatic ones, and ring
        // and chain bonds keep their meaning
        assertEquals("[c,n]1ccccc1", roundTrip("[c,n]1ccccc1", "smarts"));
        assertEquals("[#6]-[#6]", roundTrip("[#6]-[#6]", "smarts"));
        // the import leaves carbons with little room open to aromatic ones, so they keep the
        // number, as an element symbol would make them aliphatic; so do atoms given by number
        assertEquals("[#6]@=[#6]!@C", roundTrip("C@=C!@C", "smarts"));
        // Two atoms written side by side with no bond symbol come back with '-,:', single or
        // aromatic, which is what SMARTS gives an unwritten bond.
        assertEquals("[#6]-,:[#8]", roundTrip("[#6][#8]", "smarts"));
        // A ';' conjunction with one primitive after the atom is written in the shorter form
        // without it.
        assertEquals("[#8+]", roundTrip("[#8;+]", "smarts"));
        assertEquals("[#7;R]-,:[#16]", roundTrip("[#7;R][#16]", "smarts"));
    }

    @Test
    void cxsmilesKeepsCoordinatesLabelsAndRadicals() throws IOException {
        // The z fields are left empty, so the molecule reads as 2D; plain 'smiles' output then
        // drops the whole |...| extension.
        String cx = "CCO |(0,0,;1.5,0,;2.25,1.3,)|";
        Molecule mol = MolImporter.importMol(cx);
        assertEquals(2, mol.getDim());
        assertEquals(cx, MolExporter.exportToFormat(mol, "cxsmiles"));
        assertEquals("CCO", MolExporter.exportToFormat(mol, "smiles"));
        // The label field marks only the first atom; the '*' and its label must both be written
        // again.
        assertEquals("*CC |$_R1;;$|", roundTrip("*CC |$_R1;;$|", "cxsmiles"));
        // ^1:0 puts radical 1 on atom 0, and the export must write the same field back.
        assertEquals("[CH2]C |^1:0|", roundTrip("[CH2]C |^1:0|", "cxsmiles"));
    }

    @Test
    void moleculeFromMolfileKeepsItsStereo() throws IOException {
        Molecule mol = MolImporter.importMol(L_ALANINE_MOLFILE);
        String smiles = MolExporter.exportToFormat(mol, "smiles");
        // The molfile's SMILES need not match any one written string, so both sides go through
        // unique; the next line checks that option u on the exporter gives that same key directly.
        assertEquals(unique("C[C@H](N)C(=O)O"), unique(smiles));
        assertEquals(unique("C[C@H](N)C(=O)O"), MolExporter.exportToFormat(mol, "smiles:u"));
    }

    @Test
    void uniqueSmilesDoesNotDependOnAtomOrder() throws IOException {
        // Each pair differs in atom order and, where written from the other end, in @ versus @@,
        // yet must give one key.
        assertEquals(unique("C[C@H](N)C(=O)O"), unique("OC(=O)[C@@H](N)C"));
        assertEquals(unique("Oc1ccccc1"), unique("c1cc(O)ccc1"));
        assertEquals(unique("C(/C=C/C)(/C=C\\C)CC"), unique("CCC(/C=C\\C)/C=C/C"));
        // a molecule with stereo centers and a mirror plane: either choice of the symmetric ring
        // atoms must give the same string
        assertEquals(unique("N[C@H]1CC[C@@H](O)CC1"), unique("O[C@H]1CC[C@@H](N)CC1"));
        assertEquals(unique("N[C@H]1CC[C@@H](O)CC1"), unique("O[C@@H]1CC[C@H](N)CC1"));
    }

    @Test
    void ringNumbersAboveNineArePercentSigned() throws IOException {
        // a center bonded to every atom of a chain closes ten rings at once
        Molecule mol = new Molecule();
        MolAtom center = new MolAtom(6);
        mol.add(center);
        MolAtom previous = null;
        // Eleven chain atoms plus the centre make 12 atoms; each chain atom adds a bond to the
        // centre (11), and all but the first add a chain bond (10), giving the 21 bonds checked
        // after re-import.
        for (int i = 0; i < 11; i++) {
            MolAtom a = new MolAtom(6);
            mol.add(a);
            mol.add(new MolBond(center, a));
            if (previous != null) {
                mol.add(new MolBond(previous, a));
            }
            previous = a;
        }
        String smiles = MolExporter.exportToFormat(mol, "smiles");
        // Ten or more ring-closure numbers in use force the two-digit %10 form; the string itself
        // is the failure message.
        assertTrue(smiles.contains("%10"), smiles);
        Molecule back = MolImporter.importMol(smiles, "smiles");
        assertEquals(12, back.getAtomCount());
        assertEquals(21, back.getBondCount());
    }

    @Test
    void exporterOptionsReachTheModule() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Format 'smiles:a' with field name 'id': the expected text is a '#SMILES' header listing
        // the field, then the aromatic form of the Kekulé input and the property value, tab
        // separated.
        MolExporter exporter = new MolExporter(out, "smiles:a", false, new String[] {"id"});
        Molecule mol = MolImporter.importMol("C1=CC=CC=C1");
        mol.properties().set("id", new MStringProp("7"));
        exporter.write(mol);
        exporter.close();
        String text = out.toString("UTF-8");
        assertEquals("#SMILES\tid\nc1ccccc1\t7\n", text);
        // Reading the text back, the header line supplies the field name, so the value returns
        // under 'id'.
        MolImporter importer = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                "smiles");
        Molecule back = importer.read();
        assertEquals("7", back.getProperty("id"));
    }
}
