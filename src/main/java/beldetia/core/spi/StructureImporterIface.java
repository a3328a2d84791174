package beldetia.core.spi;

import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * Imports documents. The format module implements it and {@link MDocument} loads the
 * implementation by name.
 */
public interface StructureImporterIface {

    /**
     * Imports a document from MRV text.
     * @param mrv the MRV source
     * @return the document
     * @throws IOException if the source cannot be read
     */
    MDocument parseMRV(String mrv) throws IOException;
}
