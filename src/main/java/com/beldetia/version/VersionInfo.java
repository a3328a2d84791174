package com.beldetia.version;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides version information.
 * Version number can be obtained by the {@link VersionInfo#getVersion()} method,
 * while more detailed information (including build timestamp) can be queried using various other methods.
 * <br>
 * Usage example:
 * <pre>
 * {
 *     {@code
 *     // Print off version information
 *     System.out.println("VersionInfo class " + VersionInfo.getVersion());
 *     }
 * }
 * </pre>
 */
public class VersionInfo {

    /** Placeholder value meaning that no build timestamp was filled in. */
    private static final String TIMESTAMP_TOKEN = "@build.timestamp@";
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    // Load and parse version properties from property file
    private static final String VERSION;
    /**
     * Each of these values comes from a required key in version.properties.
     */
    private static final String MAJOR_VERSION;
    private static final String INTERNAL_VERSION;
    private static final Date BUILD_TIMESTAMP;

    static {
        // A missing property makes trim() throw, and any failure here makes class initialisation
        // fail; there is no fallback version.
        Properties p = readPropertyFile("version.properties");
        VERSION = p.getProperty("version").trim();
        MAJOR_VERSION = p.getProperty("version.major").trim();
        INTERNAL_VERSION = p.getProperty("version.internal").trim();
        String buildTs = p.getProperty("build.timestamp").trim();
        BUILD_TIMESTAMP = parseBuildTimestamp(buildTs);
    }

    /**
     * The name resolves against this class's package. A missing file throws rather than returning
     * empty properties.
     */
    static Properties readPropertyFile(String fileName) {
        // Open version properties file
        InputStream propertyStream = VersionInfo.class.getResourceAsStream(fileName);
        if (propertyStream == null) {
            throw new RuntimeException("Failed to open file: '" + fileName + "'.");
        }

        // Load properties from file
        try {
            Properties p = new Properties();
            p.load(propertyStream);
            return p;
        } catch (IOException ioEx) {
            throw new RuntimeException("Error reading file: '" + fileName + "'.", ioEx);
        } finally {
            // A close failure is only logged, so it never hides the loaded result or the read
            // error.
            try {
                propertyStream.close();
            } catch (IOException ioEx) {
                Logger.getLogger(VersionInfo.class.getName()).log(Level.WARNING, "Error closing resource stream.", ioEx);
            }
        }
    }

    /** Returns the current date if the timestamp is still the placeholder token. */
    static Date parseBuildTimestamp(String buildTs) {
        // The placeholder means no timestamp was substituted, so the build time becomes the moment
        // this class was loaded.
        if (TIMESTAMP_TOKEN.equals(buildTs)) {
            return new Date();
        }

        try {
            // The pattern includes a zone ('z'), so the parsed instant does not depend on the
            // default time zone. SimpleDateFormat is not thread-safe, so a new instance is made
            // per call.
            DateFormat timestampFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
            return timestampFormat.parse(buildTs);
        } catch (ParseException ex) {
            throw new RuntimeException("Build timestamp cannot be parsed: '" + buildTs + "'.", ex);
        }
    }

    /**
     * Returns the version number.
     *
     * @return the version number
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Returns the major version number.
     *
     * @return the major version number
     */
    public static String getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * Returns the internal version id.
     *
     * @return the internal version id
     */
    public static String getInternalVersionId() {
        return INTERNAL_VERSION;
    }

    /**
     * Returns the build timestamp.
     *
     * @return the build timestamp
     */
    public static Date getBuildTimestamp() {
        // Returns a copy so callers cannot change the shared Date.
        return (Date)BUILD_TIMESTAMP.clone();
    }

    /**
     * Returns the build date.
     *
     * @return a string in the format yyyy-MM-dd.
     */
    public static String getBuildDate() {
        // Uses the default time zone, so it can differ from the UTC date in getBuildTimestampStr.
        DateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        return f.format(BUILD_TIMESTAMP);
    }

    /**
     * Returns the build time.
     *
     * @return a string in the format HH:mm:ss.
     */
    public static String getBuildTime() {
        DateFormat f = new SimpleDateFormat("HH:mm:ss");
        return f.format(BUILD_TIMESTAMP);
    }

    /**
     * Returns the build timestamp in string format (UTC).
     *
     * @return a string in the format yyyy-MM-dd HH:mm:ss z.
     */
    protected static String getBuildTimestampStr() {
        DateFormat f = new SimpleDateFormat(TIMESTAMP_FORMAT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(getBuildTimestamp());
    }

    /**
     * Returns the java version in string format.
     *
     * @return a string in the format: version (vm vendor vm version).
     */
    protected static String getJavaVersionStr() {
        // An unset system property appears as "null" in the result.
        return String.format("%s (%s %s)", System.getProperty("java.version"), System.getProperty("java.vm.vendor"), System.getProperty("java.vm.version"));
    }

    /**
     * Returns the operating system version in string format.
     *
     * @return a string in the format: name version (arch).
     */
    protected static String getOsVersionStr() {
        return String.format("%s %s (%s)", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
    }
}
