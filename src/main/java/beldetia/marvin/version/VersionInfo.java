/*
 * Exposes version and build information through constants, deprecated helpers and a command-line
 * entry point, all delegating to getters inherited from the base version class. The constants are
 * computed once, when the class is first initialized. The supported-JRE flag combines a
 * minimal-version string comparison with checks on the vendor and operating-system properties.
 * main prints a single value when the first argument is a recognized flag, and a full multi-line
 * report otherwise.
 */
package beldetia.marvin.version;

public class VersionInfo extends com.beldetia.version.VersionInfo {

    /**
     * Evaluated once, when the class is initialized, by calling the inherited getter.
     */
    @Deprecated
    public static final String MARVIN_VERSION = getVersion();
    @Deprecated
    public static final String MARVIN_MAJOR_VERSION = getMajorVersion();
    @Deprecated
    public static final String MARVIN_REVISION_NUMBER = "unspecified";

    /** Minimal Java version.*/
    private static final String JAVA_VERSION = "1.6";

    /** Indicating if the current JRE is a supported one. */
    @Deprecated
    public static final boolean IS_SUPPORTED_JAVA = (JAVA_VERSION.compareTo(System.getProperty("java.version")) <= 0)
            && ("Sun Microsystems Inc.".equals(System.getProperty("java.vendor"))
            || "Oracle Corporation".equals(System.getProperty("java.vendor"))
            || (System.getProperty("os.name").contains("OS X")
                && System.getProperty("java.vendor").startsWith("Apple")));

    @Deprecated
    public static String buildDate() {
        return getBuildDate();
    }

    /**
     * Joins date and time with a single space, the same format that the -datetime flag prints.
     */
    @Deprecated
    public static String buildDateTime() { return getBuildDate() + " " + getBuildTime(); }

    /**
     * Only the first argument is examined and any further ones are ignored; no arguments or an
     * unrecognized flag fall through to the full report.
     */
    public static void main(String[] args) {
        if (args.length >= 1) {
            if ("-version".equals(args[0])) {
                System.out.println(VersionInfo.getVersion());
                return;
            }
            if ("-id".equals(args[0])) {
                System.out.println(VersionInfo.getInternalVersionId());
                return;
            }
            if ("-date".equals(args[0])) {
                System.out.println(getBuildDate());
                return;
            }
            if ("-datetime".equals(args[0])) {
                System.out.println(VersionInfo.getBuildDate() + " " + VersionInfo.getBuildTime());
                return;
            }
            // Prints the same internal id as -id; the fixed revision constant is not used here.
            if ("-rev".equals(args[0])) {
                System.out.println(VersionInfo.getInternalVersionId());
                return;
            }
        }
        // Blank lines separate the product block from the runtime block in the report.
        System.out.println();
        System.out.println("Marvin version:     " + VersionInfo.getVersion());
        System.out.println("Internal version:   " + VersionInfo.getInternalVersionId());
        System.out.println("Build time:         " + VersionInfo.getBuildTimestampStr());
        System.out.println();
        System.out.println("Java version:       " + VersionInfo.getJavaVersionStr());
        System.out.println("Operating system:   " + VersionInfo.getOsVersionStr());
        System.out.println();
    }
}
