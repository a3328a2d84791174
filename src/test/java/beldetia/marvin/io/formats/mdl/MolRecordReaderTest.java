package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolImporter;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        String sdf = mol + ">  <ID>\n1\n\n$$$$\n" + ">  <ID>\n2\n\n$$$$\n" + mol + ">  <ID>\n3\n\n$$$$\n";
        MolImporter mi = new MolImporter(new ByteArrayInputStream(sdf.getBytes(StandardCharsets.US_ASCII)));
        mi.skipRecord();
        mi.skipRecord();
        assertEquals("3", mi.read().getProperty("ID"));
        mi.close();
    }
}
