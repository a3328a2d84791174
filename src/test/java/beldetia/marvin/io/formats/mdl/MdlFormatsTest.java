/*
 * Reads MDL texts through MolImporter without naming the format, and writes them back through
 * MolExporter. The formats are V2000 and V3000 molfiles, SD, RXN (V2000 and V3000), RD and compact
 * SD files. Texts are compared only after dateless blanks the lines that carry the program and the
 * date. molfile builds two-atom records, importer opens ASCII bytes, and readAll drains and closes
 * an importer. Further tests cover attachment points, a zero-hydrogen query, dropping enhanced
 * stereo under cc, written residue layout and energy formatting.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MDL files read without naming their format and written back, as a user of MolImporter and
 * MolExporter does. A file is written back equivalently when its text comes out the same, but for
 * the program and date lines.
 */
class MdlFormatsTest {

    /**
     * The program line starts with "  Mrv", so dateless blanks it. The empty comment line follows
     * it.
     */
    private static final String HEADER = "  Mrv14c1 01012000002D          \n\n";

    /** Alanine zwitterion: a 13C methyl, charges on N and O, a wedge at the stereo centre. */
    private static final String ALANINE_CTAB = "  6  5  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  2  0  0  0  0  0  0  0  0  0\n"
            + "   -0.7145   -0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7145   -0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4289    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7145   -1.2375    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    0.8250    0.0000 N   0  3  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  1  3  1  0  0  0  0\n"
            + "  3  4  2  0  0  0  0\n"
            + "  3  5  1  0  0  0  0\n"
            + "  1  6  1  1  0  0  0\n"
            + "M  CHG  2   5  -1   6   1\n"
            + "M  ISO  1   2  13\n"
            + "M  END\n";

    private static final String ALANINE = "alanine\n" + HEADER + ALANINE_CTAB;

    /**
     * Name, header, counts line, then a C and the given element 0.825 apart, joined by a single
     * bond. A one-letter symbol keeps the columns aligned with the carbon line.
     */
    private static String molfile(String name, String element) {
        return name + "\n" + HEADER + "  2  1  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.8250    0.0000    0.0000 " + element
                + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n"
                + "M  END\n";
    }

    private static MolImporter importer(String text) throws IOException {
        // MDL text is plain ASCII, so US_ASCII is used for the bytes.
        return new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
    }

    private static List<Molecule> readAll(MolImporter mi) throws IOException {
        List<Molecule> mols = new ArrayList<Molecule>();
        // Reads until read returns null, then closes the importer.
        for (Molecule m = mi.read(); m != null; m = mi.read()) {
            mols.add(m);
        }
        mi.close();
        return mols;
    }

    /** The text without the lines that carry the program, the date and the time. */
    private static String dateless(String text) {
        // Multiline mode blanks each whole line that starts with "  Mrv", "  Marvin " or "$DATM".
        // The line breaks stay, so line positions still match.
        return text.replaceAll("(?m)^(  Mrv|  Marvin |\\$DATM).*$", "");
    }

    @Test
    void v2000WithChargesIsotopeAndWedge() throws IOException {
        MolImporter mi = importer(ALANINE);
        Molecule mol = mi.read();
        assertEquals("mol", mi.getFormat());
        assertEquals(-1, mol.getAtom(4).getCharge());
        assertEquals(1, mol.getAtom(5).getCharge());
        // File atom 2 is index 1, since indexes start at 0.
        assertEquals(13, mol.getAtom(1).getMassno());
        // Bond index 4 is the fifth bond line, from atom 1 to atom 6, with stereo 1.
        assertEquals(MolBond.UP, mol.getBond(4).getFlags() & MolBond.STEREO1_MASK);
        // imported at the C-C length of 1.54, written at that of the file
        assertEquals(1.54, mol.getAtom(5).getY(), 1e-4);
        assertEquals(dateless(ALANINE), dateless(MolExporter.exportToFormat(mol, "mol")));
    }

    @Test
    void v3000() throws IOException {
        // These coordinates are already at length 1.54. Written as V2000 they scale back: 1.3337
        // times 0.825/1.54 gives the 0.7145 of ALANINE.
        String v3 = "alanine\n" + HEADER + "  0  0  0     0  0            999 V3000\n"
                + "M  V30 BEGIN CTAB\n"
                + "M  V30 COUNTS 6 5 0 0 0\n"
                + "M  V30 BEGIN ATOM\n"
                + "M  V30 1 C 0 0 0 0 CFG=2\n"
                + "M  V30 2 C -1.3337 -0.77 0 0 MASS=13\n"
                + "M  V30 3 C 1.3337 -0.77 0 0\n"
                + "M  V30 4 O 2.6673 0 0 0\n"
                + "M  V30 5 O 1.3337 -2.31 0 0 CHG=-1\n"
                + "M  V30 6 N 0 1.54 0 0 CHG=1\n"
                + "M  V30 END ATOM\n"
                + "M  V30 BEGIN BOND\n"
                + "M  V30 1 1 1 2\n"
                + "M  V30 2 1 1 3\n"
                + "M  V30 3 2 3 4\n"
                + "M  V30 4 1 3 5\n"
                + "M  V30 5 1 1 6 CFG=1\n"
                + "M  V30 END BOND\n"
                + "M  V30 END CTAB\n"
                + "M  END\n";
        MolImporter mi = importer(v3);
        Molecule mol = mi.read();
        // The importer reports V3000 as "mol:V3", and the same name selects V3000 on export.
        assertEquals("mol:V3", mi.getFormat());
        assertEquals(dateless(v3), dateless(MolExporter.exportToFormat(mol, "mol:V3")));
        // the same molecule as the V2000 file
        assertEquals(dateless(ALANINE), dateless(MolExporter.exportToFormat(mol, "mol")));
    }

    @Test
    void sdFileKeepsItsDataFields() throws IOException {
        // Three records. Each data field is a ">  <NAME>" line, its value and a blank line, and
        // "$$$$" ends each record.
        String sdf = molfile("methanol", "O") + ">  <ID>\n1\n\n>  <NAME>\nmethanol\n\n$$$$\n"
                + molfile("methylamine", "N") + ">  <ID>\n2\n\n$$$$\n"
                + molfile("methanethiol", "S") + ">  <ID>\n3\n\n$$$$\n";
        MolImporter mi = importer(sdf);
        List<Molecule> mols = readAll(mi);
        assertEquals("sdf", mi.getFormat());
        assertEquals(3, mols.size());
        assertEquals("methanol", mols.get(0).getProperty("NAME"));
        assertEquals("3", mols.get(2).getProperty("ID"));
        StringBuilder out = new StringBuilder();
        for (Molecule m : mols) {
            // Each molecule is exported on its own as sdf. Joined together, the output must equal
            // the input file.
            out.append(MolExporter.exportToFormat(m, "sdf"));
        }
        assertEquals(dateless(sdf), dateless(out.toString()));
    }

    @Test
    void rxnFile() throws IOException {
        // "$RXN", an empty name, a "  Marvin" program line that dateless blanks, an empty comment,
        // then counts of 1 reactant and 1 product.
        String rxn = "$RXN\n\n  Marvin       010120000000\n\n  1  1\n$MOL\n" + molfile("methanol", "O")
                + "$MOL\n" + molfile("methylamine", "N");
        MolImporter mi = importer(rxn);
        RxnMolecule r = (RxnMolecule) mi.read();
        assertEquals("rxn", mi.getFormat());
        assertEquals(1, r.getReactantCount());
        // The second atom of each side is O (8) in the reactant and N (7) in the product.
        assertEquals(8, r.getReactant(0).getAtom(1).getAtno());
        assertEquals(7, r.getProduct(0).getAtom(1).getAtno());
        // the components are laid out on both sides of the arrow: written again, they stay
        String out = MolExporter.exportToFormat(r, "rxn");
        RxnMolecule again = (RxnMolecule) importer(out).read();
        assertEquals(dateless(out), dateless(MolExporter.exportToFormat(again, "rxn")));
        // The same reaction written as V3000 must read back as "rxn:V3" and write out the same
        // text again.
        String v3 = MolExporter.exportToFormat(r, "rxn:V3");
        mi = importer(v3);
        RxnMolecule fromV3 = (RxnMolecule) mi.read();
        assertEquals("rxn:V3", mi.getFormat());
        assertEquals(dateless(v3), dateless(MolExporter.exportToFormat(fromV3, "rxn:V3")));
    }

    @Test
    void rdFile() throws IOException {
        // "$RDFILE 1", a "$DATM" line that dateless blanks, then two records, each "$MFMT", a
        // molfile, and an ID given by "$DTYPE" and "$DATUM".
        String rdf = "$RDFILE 1\n$DATM    01/01/20 00:00\n"
                + "$MFMT\n" + molfile("methanol", "O") + "$DTYPE ID\n$DATUM 7\n"
                + "$MFMT\n" + molfile("methylamine", "N") + "$DTYPE ID\n$DATUM 8\n";
        MolImporter mi = importer(rdf);
        List<Molecule> mols = readAll(mi);
        assertEquals("rdf", mi.getFormat());
        assertEquals(2, mols.size());
        assertEquals("8", mols.get(1).getProperty("ID"));
        String out = MolExporter.exportToFormat(mols.get(0), "rdf");
        // Each rdf export carries its own file header, so the second one is cut at its first
        // "$MFMT" before joining.
        assertTrue(out.startsWith("$RDFILE 1\n$DATM"), out);
        String second = MolExporter.exportToFormat(mols.get(1), "rdf");
        assertEquals(dateless(rdf), dateless(out + second.substring(second.indexOf("$MFMT"))));
    }

    /** HCOUNT=-1 asks for an atom without hydrogens. */
    @Test
    void v3000ZeroHydrogenQueryReadsBack() throws IOException {
        String v3 = "methanol\n" + HEADER + "  0  0  0     0  0            999 V3000\n"
                + "M  V30 BEGIN CTAB\n"
                + "M  V30 COUNTS 2 1 0 0 0\n"
                + "M  V30 BEGIN ATOM\n"
                + "M  V30 1 C 0 0 0 0\n"
                + "M  V30 2 O 1.54 0 0 0 HCOUNT=-1\n"
                + "M  V30 END ATOM\n"
                + "M  V30 BEGIN BOND\n"
                + "M  V30 1 1 1 2\n"
                + "M  V30 END BOND\n"
                + "M  V30 END CTAB\n"
                + "M  END\n";
        Molecule mol = importer(v3).read();
        // The -1 reads back as a query property h of 0, and writing V3000 restores "HCOUNT=-1".
        assertEquals(0, mol.getAtom(1).getQPropAsInt("h"));
        assertEquals(dateless(v3), dateless(MolExporter.exportToFormat(mol, "mol:V3")));
    }

    /** With cc the enhanced stereo is dropped, so nothing asks for V3000 any more. */
    @Test
    void enhancedStereoDroppedByCcIsWrittenAsV2000() throws IOException {
        Molecule mol = importer(ALANINE).read();
        mol.getAtom(0).setStereoGroupType(3);
        mol.getAtom(0).setStereoGroupNumber(1);
        String out = MolExporter.exportToFormat(mol, "mol:cc");
        assertTrue(out.split("\n")[3].endsWith("V2000"), out);
        // Read again, atom 0 has stereo group type 0, so no enhanced stereo is left.
        assertEquals(0, importer(out).read().getAtom(0).getStereoGroupType());
    }

    @Test
    void compactSdFile() throws IOException {
        String cssdf = MolExporter.exportToFormat(importer(ALANINE).read(), "cssdf");
        // packed atom lines: ten characters each
        assertTrue(cssdf.contains("\n000W000W64\n"), cssdf);
        MolImporter mi = importer(cssdf);
        Molecule mol = mi.read();
        assertEquals("cssdf", mi.getFormat());
        // The compact record must give back the same V2000 text as the original.
        assertEquals(dateless(ALANINE), dateless(MolExporter.exportToFormat(mol, "mol")));
    }

    @Test
    void attachmentPointsBecomeAtomsAndBack() throws IOException {
        // APO value 3 on atom 1 asks for both the first and the second attachment point.
        String mol = molfile("methanol", "O").replace("M  END\n", "M  APO  1   1   3\n" + "M  END\n");
        Molecule m = importer(mol).read();
        // two attachment point atoms, orders 1 and 2, bound to the carbon
        assertEquals(4, m.getAtomCount());
        assertEquals(138, m.getAtom(3).getAtno());
        assertEquals(2, m.getAtom(3).getRgroupAttachmentPointOrder());
        // The only ligand of the added atom is the carbon at index 0.
        assertEquals(m.getAtom(0), m.getAtom(3).getLigand(0));
        assertEquals(dateless(mol), dateless(MolExporter.exportToFormat(m, "mol")));
        String v3 = MolExporter.exportToFormat(m, "mol:V3");
        // V3000 writes the attachment back onto the carbon, and reading it again still gives four
        // atoms.
        assertTrue(v3.contains("M  V30 1 C 0 0 0 0 ATTCHPT=-1\n"), v3);
        assertEquals(4, importer(v3).read().getAtomCount());
        // older files, without a program line, give the attachment to the atom; it is converted
        Molecule old = importer(mol.replace(HEADER, "\n\n")).read();
        assertEquals(4, old.getAtomCount());
        // The header is replaced by two empty lines. The export must still equal the original file
        // once dateless blanks its program line.
        assertEquals(dateless(mol), dateless(MolExporter.exportToFormat(old, "mol")));
    }

    /** Gly-Ala-Ser drawn upwards, its residues amino acid S-groups (the C-terminal O is not). */
    private static final String GLY_ALA_SER = "Gly-Ala-Ser\n" + HEADER
            + " 16 15  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 N   0  0\n"
            + "    0.4125    0.7146    0.0000 C   0  0\n"
            + "    0.0000    1.4287    0.0000 C   0  0\n"
            + "   -0.8250    1.4287    0.0000 O   0  0\n"
            + "    0.4125    2.1434    0.0000 N   0  0\n"
            + "    0.0000    2.8580    0.0000 C   0  0\n"
            + "    0.4125    3.5721    0.0000 C   0  0\n"
            + "    1.2375    3.5721    0.0000 O   0  0\n"
            + "   -0.8250    2.8580    0.0000 C   0  0\n"
            + "    0.0000    4.2868    0.0000 N   0  0\n"
            + "    0.4125    5.0014    0.0000 C   0  0\n"
            + "    0.0000    5.7155    0.0000 C   0  0\n"
            + "   -0.8250    5.7155    0.0000 O   0  0\n"
            + "    1.2375    5.0014    0.0000 C   0  0\n"
            + "    1.6500    5.7155    0.0000 O   0  0\n"
            + "    0.4125    6.4302    0.0000 O   0  0\n"
            + "  1  2  1  0\n  2  3  1  0\n  3  4  2  0\n  3  5  1  0\n  5  6  1  0\n"
            + "  6  7  1  0\n  7  8  2  0\n  6  9  1  0\n  7 10  1  0\n 10 11  1  0\n"
            + " 11 12  1  0\n 12 13  2  0\n 11 14  1  0\n 14 15  1  0\n 12 16  1  0\n"
            + "M  STY  3   1 SUP   2 SUP   3 SUP\n"
            + "M  SAL   1  4   1   2   3   4\nM  SBL   1  1   4\nM  SMT   1 Gly\nM  SCL   1 AA\n"
            + "M  SAP   1  2   1   0 Al   3   5 Br\n"
            + "M  SAL   2  5   5   6   7   8   9\nM  SBL   2  2   4   9\nM  SMT   2 Ala\nM  SCL   2 AA\n"
            + "M  SAP   2  2   5   3 Al   7  10 Br\n"
            + "M  SAL   3  6  10  11  12  13  14  15\nM  SBL   3  2   9  15\nM  SMT   3 Ser\n"
            + "M  SCL   3 AA\nM  SAP   3  2  10   7 Al  12  16 Br\n"
            + "M  END\n";

    /**
     * Cleaned in 2D, the residues are written laid out around the cleaned atoms, so that every bond
     * reads back about as long as the clean made it, not stretched towards the places as read.
     */
    @Test
    void residuesAreWrittenAsCleaned() throws IOException {
        Molecule mol = importer(GLY_ALA_SER).read();
        // The second argument 2 asks for a 2D clean.
        Cleaner.clean(mol, 2, null);
        Molecule back = importer(MolExporter.exportToFormat(mol, "mol")).read();
        assertEquals(mol.getBondCount(), back.getBondCount());
        for (MolBond b : back.getBondArray()) {
            // The window of 1.3 to 1.6 holds the C-C length of 1.54 but rules out bonds stretched
            // by the layout as read.
            assertTrue(b.getLength() > 1.3 && b.getLength() < 1.6, "bond of " + b.getLength());
        }
    }

    @Test
    void smallEnergyIsWrittenWithoutExponent() throws IOException {
        Molecule m = importer(molfile("methanol", "O")).read();
        // The value is given as text.
        m.setProperty("Energy", "0.0001");
        String out = MolExporter.exportToFormat(m, "mol");
        assertTrue(out.split("\n")[1].endsWith("     0.00010"), out);
        assertEquals(1e-4, Double.parseDouble(importer(out).read().getProperty("Energy")), 1e-12);
    }
}
