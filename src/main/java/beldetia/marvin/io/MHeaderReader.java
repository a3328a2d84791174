package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * Record reader of a file format whose files have a header with global
 * properties, such as MRV.
 */
public interface MHeaderReader {

    /**
     * Returns the properties stored in the file header, or null.
     */
    MPropertyContainer getMarvinProperties();

    /**
     * Returns the XML declaration of the file, or null.
     */
    String getXmlDeclarationHeader();

    /**
     * Returns the name of the root element of the file, or null.
     */
    String getRootElement();
}
