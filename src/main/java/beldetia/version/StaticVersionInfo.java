/*
 * Loads version strings once, when the class is initialised, from a version.properties resource
 * resolved relative to this class, and exposes them as constants. Any failure while loading,
 * including a missing resource, leaves both values "unknown" rather than failing initialisation.
 * The main method prints one of them, chosen by its first argument.
 */
package beldetia.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StaticVersionInfo {
    public static final String MARVIN_VERSION;
    public static final String MARVIN_MAJOR_VERSION;
    private static final String versionFileName = "version.properties";
    
    
    static {
        // Locals gather the values so that each final field is assigned exactly once, after the
        // try block.
        String MARVIN_VERSION0 = null;
        String MARVIN_MAJOR_VERSION0 = null;
        InputStream is = null;
        try {
            is = StaticVersionInfo.class.getResourceAsStream(versionFileName);
            Properties prop = new Properties();
            prop.load(is);
            MARVIN_VERSION0 = prop.getProperty("VERSION");
            MARVIN_MAJOR_VERSION0 = prop.getProperty("MAJOR_VERSION");
        } catch(Throwable t) {
            // version information is optional; fall back to "unknown"
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ignored) {}
        }
        // A key absent from the file also yields null, so it falls back the same way as a load
        // failure.
        if(MARVIN_VERSION0 == null){
            MARVIN_VERSION0 = "unknown";
        }        
        if (MARVIN_MAJOR_VERSION0 == null){
            MARVIN_MAJOR_VERSION0 = "unknown";
        }        
        MARVIN_VERSION = MARVIN_VERSION0;        
        MARVIN_MAJOR_VERSION = MARVIN_MAJOR_VERSION0;
    }
    
    /**
     * Whether the running Java version and vendor are supported.
     */
    public static final boolean IS_SUPPORTED_JAVA =
            System.getProperty("java.version").compareTo("1.5") >= 0 &&
            (System.getProperty("java.vendor").equals("Sun Microsystems Inc.") ||
            (System.getProperty("os.name").equals("Mac OS X") &&
            System.getProperty("java.vendor").equals("Apple Computer, Inc.")));
    

    public static void main(String[] args) {
        // For example, "-version" prints only the bare value, while any other or no argument
        // prints the labelled line below.
        if(args.length >= 1) {
            if (args[0].equals("-major_version")) {
                System.out.println(MARVIN_MAJOR_VERSION);
                return;
            }
            if (args[0].equals("-version")) {
                System.out.println(MARVIN_VERSION);
                return;
            }
        }
        System.out.println("\nMarvin version: " + MARVIN_VERSION);
    }
}
