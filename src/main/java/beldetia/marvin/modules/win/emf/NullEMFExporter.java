package beldetia.marvin.modules.win.emf;

/**
 * EMF exporter used where the native exporter is not available. It is never usable and exports
 * nothing.
 */
public class NullEMFExporter implements EMFExporter {

    public byte[] exportToEMFBinary() {
        return new byte[0];
    }

    public void exportToFile(String filename) {
    }

    public boolean isUsable() {
        return false;
    }

    public void release() {
    }

    public void setFormat(String format) {
    }

    public void setMolecule(String molecule) {
    }

    public void setParams(String params) {
    }
}
