/*
 * Gives the rest of the program one shared access point to the Windows native helpers: registry
 * reading, OLE document and library info, and EMF export. The first getInstance call builds the
 * singleton, whose superclass constructor receives the DLL and jar name patterns and the dot-file
 * directory, and then fills four static fields through factory methods. Each factory checks the
 * shared native_code_usable flag and the new object's own isUsable result, and falls back to a
 * Null implementation when either fails. Callers therefore get a non-null helper from every getter
 * once getInstance has returned.
 */
package beldetia.marvin.modules.win;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.NativeLibrary;
import beldetia.marvin.modules.win.emf.EMFExporter;
import beldetia.marvin.modules.win.emf.NullEMFExporter;
import beldetia.marvin.modules.win.emf.WinEMFExporter;
import beldetia.marvin.modules.win.ole.NullOLEDocument;
import beldetia.marvin.modules.win.ole.NullOLELibInfo;
import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.marvin.modules.win.ole.WinOLEDocument;
import beldetia.marvin.modules.win.ole.WinOLELibInfo;
import beldetia.marvin.modules.win.registry.NullRegistryUtil;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.marvin.modules.win.registry.WinRegistryUtil;
import beldetia.util.DotfileUtil;

import java.io.File;

public
class Jacob extends NativeLibrary {
    private static final String JACOB_VERSION = "1.17";

    private static final File DLLDIR
            = DotfileUtil.getDotFile("lib/jacob-" + JACOB_VERSION);
    private static final String LIBNAME = "jacob-" + JACOB_VERSION + "-%arch%.dll";
    private static final String JARNAME = "jacob-native-%arch%-" + JACOB_VERSION + ".jar";

    /**
     * Starts true and is cleared only by initializationFailed; once it is false, every factory
     * below returns its Null implementation and isSupported reports false.
     */
    private static boolean native_code_usable = true;
    private static Jacob instance = null;

    private static  RegistryUtil    regutil     = null;
    private static OLEDocument      oledoc      = null;
    private static OLELibInfo       libinfo     = null;
    private static EMFExporter      emf      = null;

    /** Constructor.
     */
    private Jacob() {
        super(LIBNAME, JARNAME, DLLDIR);
        if (native_code_usable) {
            // The jacob.dll.path system property tells the Jacob library where its DLL is, so it
            // must be set before any factory below creates a Dispatch; dllPath comes from the
            // superclass.
            System.setProperty("jacob.dll.path", dllPath);
        }
    }

    /** Returns the singleton instance.
     * @return the singleton instance
     */
    public static synchronized Jacob getInstance() {
        if (instance == null) {
            instance  = new Jacob();
            // The factories run only after the constructor, so they see native_code_usable as
            // construction left it.
            regutil   = createRegistryUtil();
            oledoc    = createOLEDocument();
            // libinfo is created only when the OLE document is usable. Otherwise it is the Null
            // implementation.
            if (oledoc.isUsable()) {
               libinfo = createOLELibInfo();
            } else {
               libinfo = new NullOLELibInfo();
            }
            emf    = createEMFExporter();
        }
        return instance;
    }

    protected boolean isPreferredOS() {
        return BasicEnvironment.MSWINDOWS;
    }

    /**
     * Clearing the flag makes every factory call after this point pick a Null implementation.
     */
    protected void initializationFailed() {
        native_code_usable = false;
    }

    private static RegistryUtil createRegistryUtil() {
        if (!native_code_usable) {
            return new NullRegistryUtil();
        }
        //if class WinRegistryUtil will not be loaded regutil will be null:
        WinRegistryUtil regutil = null;
        try {
            regutil = new WinRegistryUtil();
        } catch (Exception e) {
            // nothing to do
        }
        // A null here means the constructor threw and the exception was caught above; that case
        // and an unusable instance both fall back to the Null registry helper.
        if ((regutil == null) || !regutil.isUsable()) {
           return new NullRegistryUtil();
        }
        return regutil;
    }

    private static OLEDocument createOLEDocument() {
        if (!native_code_usable) {
            return new NullOLEDocument();
        }
        WinOLEDocument   res = new WinOLEDocument();
        if (!res.isUsable()) {
            return new NullOLEDocument();
        }

        return res;
    }

    private static OLELibInfo createOLELibInfo() {
        if (!native_code_usable) {
            return new NullOLELibInfo();
        }
        WinOLELibInfo    res = new WinOLELibInfo();
        if (!res.isUsable()) {
            return new NullOLELibInfo();
        }

        return res;
    }

    private static EMFExporter createEMFExporter() {
        if (!native_code_usable) {
            return new NullEMFExporter();
        }
        WinEMFExporter    res = new WinEMFExporter();
        if (!res.isUsable()) {
            return new NullEMFExporter();
        }

        return res;
    }

    /** Returns a registry util.
     * @return a registry util
     */
    public RegistryUtil getRegistryUtil() {
        // The four static helpers are assigned only inside getInstance, so each getter returns the
        // object chosen there, and it never changes afterwards.
        return regutil;
    }

    /** Returns an OLE document.
     * @return an OLE document
     */
    public OLEDocument getOLEDocument() {
        return oledoc;
    }

    /** Returns an OLE library info.
     * @return an OLE library info
     */
    public OLELibInfo getOLELibInfo() {
        return libinfo;
    }

    /** Returns an EMF exporter.
     * @return an EMF exporter
     */
    public EMFExporter getEMFExporter() {
        return emf;
    }

    public boolean isSupported() {
        // Reports only the shared native flag, not whether the individual helpers turned out
        // usable.
        return native_code_usable;
    }

}
