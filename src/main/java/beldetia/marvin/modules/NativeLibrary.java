package beldetia.marvin.modules;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.win.UnsupportedPlatformException;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Base class for native libraries.
 * Handles installation and initialization steps.
 */
public abstract class NativeLibrary {

    
    /**
     * Windows architecture.
     */
    private static final String arch;

    static {
        String s = System.getProperty("sun.arch.data.model");

        if (s != null && s.equalsIgnoreCase("unknown")) {
            s = null;
        }

        if (s == null) {
            final String sarch = System.getProperty("os.arch");
            if (sarch != null && sarch.contains("64")) {
                s = "64";
            }
        }
        
        if (s == null) {
            s = "32";
        }

        arch = s.equals("32") ? "x86" : "x64";
    }

    /**
     * Indicates wether the package initialization failed.
     */
    protected boolean isInitFailed = false;
    private File installDir;
    private String dllName;
    private String archiveName;
    protected String dllPath;


    /**
     * Initialization must performed on a listed operating system.
     * @return true if OS is one of the listed.
     */
    protected abstract boolean isPreferredOS();


    /**
     * Installs and loads the native library.
     */
    public NativeLibrary(String libName, String jarName, File installDir) {
        if (!isPreferredOS()) {
            initializationFailed();
            return;
        }
        dllName = libName.contains("%arch%") ? libName.replace("%arch%", arch) : libName;
        this.installDir = installDir;
        archiveName = jarName.contains("%arch%") ? jarName.replace("%arch%", arch) : jarName;
        try {
            install();
            init();
        } catch (IOException e) {
            initializationFailed();
        }
    }

    /**
     * Called when the initialization of the library fails.
     */
    protected abstract void initializationFailed();

    protected void init() throws IOException {
        if (isPreferredOS()) {
            try {
                System.load(dllPath);
            } catch (UnsatisfiedLinkError e) {
                throw new IOException("File " + dllPath + " cannot be loaded, file did not found.");
            } catch (SecurityException e) {
                throw new IOException("File " + dllPath + " cannot be loaded due to security problems.");
            } catch (NullPointerException e) {
                throw new IOException("Dll file name cannot be calculated for " + dllName + ".");
            }
        } else {
            throw new UnsupportedPlatformException(dllName + " are not supported in this platform.");
        }
    }

    /**
     * Installs native library.
     */
    protected void install() throws IOException {
        // 1. check directories
        if(!installDir.exists() && !installDir.mkdirs()) {
            throw new IOException("Cannot create " + installDir.getAbsolutePath());
        }
        // 2. extract dll if it doesn't exists yet
        File dll = new File(installDir, dllName);
        URL sourceUrl = BasicEnvironment.getCodeBase();
                String codeBaseDir = null;
                Object webstartDir = null;
                File origin = null;
                // If sourceUrl is not null,
                // then the marvinview is applet or
                // the codeBase is provided by the user.
                // Otherwise the frame is running locally.
        String myArchiveName = buildFileName(null, null);

        if (sourceUrl != null) {  // applet
            URL codeBaseUrl = new URL(sourceUrl, myArchiveName);
            origin = new File(installDir, myArchiveName);
            BasicEnvironment.downloadURL(codeBaseUrl, origin);
        } else {   //installed application
            codeBaseDir = FindCodeBase.getCodeBaseDir();
            if (BasicEnvironment.JAVAWEBSTART
                    && !FindCodeBase.isURL(codeBaseDir)) { // 1. ha jnlp est nem http
                myArchiveName = buildFileName("RM", null);
            }

            origin = new File(codeBaseDir, myArchiveName);
            if (!origin.exists()) {
                origin = new File(codeBaseDir + "/lib", myArchiveName);
            }
        }

        if (!dll.exists()) {
            InstallFromJar.extractFromJar(origin, dllName, installDir);
        }
        if (!dll.canRead()) {
            throw new IOException("Cannot find " + dll.getAbsolutePath());
        }
        dllPath = dll.getCanonicalPath();
    }

    /**
     * @return the Archive name; under Java Web Start the 2 params are
     * prepended and appended to it.
     */
    private String buildFileName(String prefix, String sufix) {
        if (BasicEnvironment.JAVAWEBSTART) {
            if (prefix != null) {
                archiveName = prefix + archiveName;
            }
            if (sufix != null) {
                archiveName = archiveName + sufix;
            }
        }
        return archiveName;
    }

}
