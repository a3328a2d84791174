package beldetia.marvin.modules.win.emf;

/**
 * Exports a molecule, given as a string in a format, to an EMF picture.
 */
public interface EMFExporter {

    byte[] exportToEMFBinary();

    void exportToFile(String filename);

    boolean isUsable();

    void release();

    void setFormat(String format);

    void setMolecule(String molecule);

    void setParams(String params);
}
