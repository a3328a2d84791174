package beldetia.marvin.modules.win.ole;

/**
 * OLE library info used where the OLE library is not available: no version, never usable.
 */
public class NullOLELibInfo implements OLELibInfo {

    public String getVersion() {
        return null;
    }

    public boolean isUsable() {
        return false;
    }

    public void release() {
    }
}
