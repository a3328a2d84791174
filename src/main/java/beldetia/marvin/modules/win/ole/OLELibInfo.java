package beldetia.marvin.modules.win.ole;

/**
 * Information on the installed OLE library.
 */
public interface OLELibInfo {

    String getVersion();

    boolean isUsable();

    void release();
}
