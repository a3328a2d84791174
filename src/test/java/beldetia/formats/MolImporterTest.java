/*
 * Reads SD records from in-memory streams and a temporary file, each record built from one
 * methanol molfile tagged with an ID data field. It checks that import options reach the reader,
 * and that a bad record reports its line without stopping the next read. It also checks record
 * counting, skipping and seeking by offset, and the MFileFormatUtil helpers that split formats,
 * options, encodings and file names.
 */
package beldetia.formats;

import beldetia.marvin.io.formats.mdl.MolImportOptions;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading molecule files record by record, as the file loaders and the calculator do.
 */
class MolImporterTest {

    /** Methanol with its C-O bond 1.54 long. */
    private static final String MOLFILE = "methanol\n  test    01011200002D\n\n"
            + "  2  1  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5400    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "M  END\n";

    private static String record(int id) {
        return MOLFILE + ">  <ID>\n" + id + "\n\n$$$$\n";
    }

    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void importerFactoryPassesMolImportOptions() throws IOException {
        MolImportOptions options = MolImportOptions.builder().bondLength(0.77).build();
        assertEquals("mol:b0.77", options.toString());
        MolImporter mi = ImporterFactory.createImporter(stream(MOLFILE), options);
        Molecule mol = mi.read();
        mi.close();
        // coordinates in units of a 0.77 long bond are scaled by 1.54/0.77
        assertEquals(3.08, mol.getAtom(1).getX(), 1e-6);
    }

    @Test
    void unreadableRecordGivesItsLineNumber() throws IOException {
        // Only the y coordinate of the O atom in record 2 is made unreadable; records 1 and 3 stay
        // valid.
        String bad = record(2).replace("    1.5400    0.0000    0.0000 O", "    1.5400    abc       0.0000 O");
        MolImporter mi = new MolImporter(stream(record(1) + bad + record(3)));
        assertEquals("1", mi.read().getProperty("ID"));
        MolFormatException e = assertThrows(MolFormatException.class, mi::read);
        // the O atom line of the second record, whose lines start at 13
        assertTrue(e.getMessage().contains("(line 18)"), e.getMessage());
        // After the failing record the reader goes on to record 3, then returns null at the end.
        assertEquals("3", mi.read().getProperty("ID"));
        assertNull(mi.read());
        mi.close();
    }

    @Test
    void recordsAreCountedSkippedAndSoughtInAFile() throws IOException {
        File f = File.createTempFile("records", ".sdf");
        f.deleteOnExit();
        Files.write(f.toPath(), (record(1) + record(2) + record(3)).getBytes(StandardCharsets.US_ASCII));
        MolImporter mi = new MolImporter(f.getPath());
        assertEquals("sdf", mi.getFormat());
        long[] offsets = new long[4];
        int n = 0;
        // tell() is taken before each skip. The loop is expected to run four times, with the
        // fourth offset equal to the file length, which is why the array holds 4.
        while (!mi.isEndReached()) {
            offsets[n++] = mi.tell();
            mi.skipRecord();
        }
        assertEquals(4, n);
        assertEquals(f.length(), offsets[3]);
        // Record indexes start at 0, so 1 seeks to the record with ID 2.
        mi.seekRecord(1, null);
        assertEquals("2", mi.read().getProperty("ID"));
        mi.seekRecord(0, null);
        assertEquals("1", mi.read().getProperty("ID"));
        mi.close();
    }

    @Test
    void formatOptionsAndEncodingAreSplit() {
        // The test expects mol:V3 to stay whole with null options, sdf:Xsg to split at the colon,
        // and an empty format to come back null.
        assertArrayEquals(new String[] {"mol:V3", null}, MFileFormatUtil.splitFormatAndOptions("mol:V3"));
        assertArrayEquals(new String[] {"sdf", "Xsg"}, MFileFormatUtil.splitFormatAndOptions("sdf:Xsg"));
        assertArrayEquals(new String[] {null, "b0"}, MFileFormatUtil.splitFormatAndOptions(":b0"));
        assertArrayEquals(new String[] {"UTF-8", "mol:Xsg"}, MFileFormatUtil.getEncodingFromOptions("mol:enc{utf8},Xsg"));
        assertArrayEquals(new String[] {"a.mol", "mol:b0"}, MFileFormatUtil.splitFileAndOptions("a.mol{mol:b0}"));
        String[] fo = {"sdf", "MULTISET,noLF"};
        assertEquals(3, MFileFormatUtil.preprocessFormatAndOptions(fo));
        assertNull(fo[1]);
        assertTrue(MFileFormatUtil.isURLOrFileName("mols.sdf"));
        // A dotted SMILES such as CC.O is not taken for a file name.
        assertTrue(!MFileFormatUtil.isURLOrFileName("CC.O"));
    }
}
