/*
 * Holds shared string constants for clipboard copying: COPY_AS_* values pick how content is
 * copied, and FMT_* values name data formats.
 */
package beldetia.marvin.util;

public interface CopyOptConstants {
    // Copy options
    public static final String COPY_AS_TEXT = "text";
    public static final String COPY_AS_IMAGE_BITMAP = "bitmap";
    public static final String COPY_AS_OLE = "ole";
    /**
     * Shares the value "emf" with FMT_EMF, just as COPY_AS_OLE shares "ole" with FMT_OLE, so these
     * values can only be told apart by context.
     */
    public static final String COPY_AS_IMAGE_EMF = "emf";
    
    public static final String FMT_STRUCTURE = "structure";
    public static final String FMT_MRV = "mrv";
    public static final String FMT_MOL = "mol";
    public static final String FMT_RXN = "rxn";
    public static final String FMT_EMF = "emf";
    
    public static final String FMT_IMAGE = "image";
    public static final String FMT_PLAINTEXT = "PlainText";
    public static final String FMT_STRING = "String";
    public static final String FMT_SMILES = "smiles";
    public static final String FMT_OLE = "ole";
}
