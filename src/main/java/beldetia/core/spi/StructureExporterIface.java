package beldetia.core.spi;

import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * Exports documents. The format module implements it and {@link MDocument} loads the
 * implementation by name.
 */
public interface StructureExporterIface {

    /**
     * Returns the document in a text format.
     * @param doc the document
     * @param format the format name
     * @param param format dependent options
     * @return the text
     * @throws IOException if the export fails
     */
    String convertToString(MDocument doc, String format, int param) throws IOException;

    /**
     * Returns the document in a text format.
     * @param doc the document
     * @param format the format name with options
     * @return the text
     * @throws IOException if the export fails
     */
    String exportToFormat(MDocument doc, String format) throws IOException;

    /**
     * Returns the document in a binary format.
     * @param doc the document
     * @param format the format name with options
     * @return the bytes
     * @throws IOException if the export fails
     */
    byte[] exportToBinFormat(MDocument doc, String format) throws IOException;

    /**
     * Returns the document as an object of the format, such as an image.
     * @param doc the document
     * @param format the format name with options
     * @return the exported object
     * @throws IOException if the export fails
     */
    Object exportToObject(MDocument doc, String format) throws IOException;
}
