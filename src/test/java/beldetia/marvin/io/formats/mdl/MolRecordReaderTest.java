/*
 * Checks how SD file text is split into records, both through MolImporter.skipRecord and directly
 * through MolRecordReader. The inputs are built in memory from a one-atom methane molfile, with
 * record separators and data fields around it.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Splitting an SD file into records.
 */
class MolRecordReaderTest {

    @Test
    void recordWithDataButNoStructureIsSkipped() throws IOException {
        String mol = "methane\n  Mrv14c1 01012000002D          \n\n"
                + "  1  0  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "M  END\n";
        // Three records: methane with ID 1, a record holding only the ID 2 data field, and methane
        // with ID 3.
        String sdf = mol + ">  <ID>\n1\n\n$$$$\n" + ">  <ID>\n2\n\n$$$$\n" + mol + ">  <ID>\n3\n\n$$$$\n";
        MolImporter mi = new MolImporter(new ByteArrayInputStream(sdf.getBytes(StandardCharsets.US_ASCII)));
        mi.skipRecord();
        mi.skipRecord();
        // Two skips land on the third record, so the record with data but no structure still
        // counts as one record when skipping.
        assertEquals("3", mi.read().getProperty("ID"));
        mi.close();
    }

    @Test
    void skippedRecordLeavesNoLineNumbersForTheNextOne() throws IOException, MRecordParseException {
        String mol = "methane\n  Mrv14c1 01012000002D          \n\n"
                + "  1  0  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "M  END\n$$$$\n";
        // a record cut off after a counts line that is no number
        String sdf = "cut\n  Mrv14c1 01012000002D          \n\n  x  0  0  0  0  0            999 V2000\n"
                + mol + mol;
        MolRecordReader reader = new MolRecordReader(
                new ByteArrayInputStream(sdf.getBytes(StandardCharsets.US_ASCII)), "sdf");
        // The first record fails to parse because its counts line is not a number, and the reader
        // must still be able to go on after the exception.
        assertThrows(MRecordParseException.class, reader::nextRecord);
        reader.skipRecord();
        MRecord rec = reader.nextRecord();
        // The cut record's 4 lines and the first methane's 7 lines, up to its $$$$, are passed
        // over. The record returned is therefore the last methane, with 11 lines before it. Entry
        // 1 of its line map is 12, counted on from that start and not carried over from the failed
        // record.
        assertEquals(11, rec.getStartLineCount());
        assertEquals(12, rec.getLineNumberMap()[1]);
        reader.close();
    }
}
