package beldetia.formats;

import beldetia.core.spi.StructureImporterIface;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The document importer that {@link MDocument} loads by name.
 */
public class StructureImporterUtil implements StructureImporterIface {

    /**
     * Imports the first document of an MRV string.
     *
     * @throws MolFormatException if it holds no document that can be read
     */
    public MDocument parseMRV(String mrv) throws IOException {
        MolInputStream mis = new MolInputStream(
                new ByteArrayInputStream(mrv.getBytes(StandardCharsets.UTF_8)), "mrv", "UTF-8", null);
        MRecordImporter importer = new MRecordImporter(mis, null);
        try {
            MDocument doc = importer.readDoc();
            if (doc == null) {
                throw new MolFormatException("No document in the MRV input");
            }
            return doc;
        } catch (MRecordParseException e) {
            throw new MolFormatException(e.getMessage(), e);
        } finally {
            importer.close();
        }
    }
}
