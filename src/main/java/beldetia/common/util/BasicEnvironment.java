/*
 * Answers questions about the running platform from system properties and environment variables,
 * locates and downloads resources, and supplies the settings directories SystemInfo requires.
 * Resource lookups try the class loader first and fall back to a base URL kept in static state set
 * by setCodeBase. The deprecated flags capture the platform checks once, at class load.
 */
package beldetia.common.util;

import beldetia.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class BasicEnvironment implements SystemInfo {

    /**
     * These checks run during class initialization; they can use the OS name constants declared
     * below because static final String fields with literal values are constant variables,
     * initialized before any other static initializer.
     */
    @Deprecated
    public static final boolean LINUX = isLinux();
    @Deprecated
    public static final boolean MACOS = isMacOs();
    @Deprecated    
    public static final boolean MSWINDOWS = isWindows();
    @Deprecated
    public static final boolean UNTRUSTED = false;
    @Deprecated
    public static final boolean APPLET = isApplet();
    @Deprecated
    public static final boolean LIKELY_COMMAND_LINE = checkCommandLine();
    @Deprecated
    public static final boolean JAVAWEBSTART = isWebstart();
    @Deprecated
    public static final boolean JAVA14_COMPATIBLE = true;
    @Deprecated
    public static final boolean JAVA142_COMPATIBLE = true;
    @Deprecated
    public static final boolean JAVA15_COMPATIBLE = true;
    @Deprecated
    public static final boolean JAVA16_COMPATIBLE = true;
    @Deprecated
    public static final boolean IMAGECOPY_ENABLED = true;
    /** Base URL used as a fallback when a resource cannot be found by the class loader. */
    protected static URL codeBase = null;
    protected static boolean safariOnMac = false;
    private static final String LINUX_OS_NAME = "Linux";
    private static final String WINDOWS_OS_NAME = "Windows";
    private static final String WINDOWS8_OS_NAME = "Microsoft Windows";
    private static final String MAC_OS_NAME = "Mac OS";
    private static final String OS_IDENTIFIER_PROPERTY = "os.name";
    private static final String APPLET_IDENTIFIER_PROPERTY = "os.name.applet";
    private static final String WEBSTART_IDENTIFIER_PROPERTY = "deployment.javaws.version";
    private static final String WEBSTART_IDENTIFIER_PROPERTY2 = "javawebstart.version";
    private static final String ALLUSERSPROFILEENVIRONMENTVARIABLE = "ALLUSERSPROFILE";
    
    
    public static boolean isLinux() {
        return System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(LINUX_OS_NAME);
    }
    public static boolean isMacOs() {
        return System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(MAC_OS_NAME);
    }
    public static boolean isWindows() {
        // Values starting with either "Windows" or "Microsoft Windows" count as Windows.
        return System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(WINDOWS_OS_NAME)
                  || System.getProperty(OS_IDENTIFIER_PROPERTY).startsWith(WINDOWS8_OS_NAME);
    }
    /**
     * Only the exact value "true" counts; an unset property or any other text gives false.
     */
    public static boolean isApplet() {
        String prop = System.getProperty(APPLET_IDENTIFIER_PROPERTY);
        return (prop != null && prop.equals("true"));
    }
    public static boolean isWebstart() {
        return System.getProperty(WEBSTART_IDENTIFIER_PROPERTY) != null 
                  || System.getProperty(WEBSTART_IDENTIFIER_PROPERTY2) != null;
    }
    public static String getSystemSettingsPath() {
        if (isLinux()) {
            return "/etc/beldetia";
        } else if (isMacOs()) {
            return "/Library/BeldeTia";
        } else {
            // Any platform that is neither Linux nor macOS is treated as Windows and uses the
            // all-users profile directory.
            return System.getenv(ALLUSERSPROFILEENVIRONMENTVARIABLE) + "\\BeldeTia";
        }
    }
    public static InputStream getResourceAsStream(Class<?> c, String name, boolean noCaching) {
        InputStream ret = c.getResourceAsStream(name);
        // fall back to loading the resource relative to the codeBase
        if (ret == null && codeBase != null) {
            try {
                URL u;
                // A leading slash is dropped so the name resolves below codeBase; kept, new URL
                // would resolve it against the root of codeBase's host.
                if (name.charAt(0) != '/') {
                    u = new URL(codeBase, name);
                } else {
                    u = new URL(codeBase, name.substring(1));
                }
                URLConnection conn = u.openConnection();
                // With noCaching true the connection is told not to use cached copies.
                conn.setUseCaches(!noCaching);
                ret = conn.getInputStream();
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
        }
        // Malformed URLs and I/O failures are swallowed, so null means the resource was found
        // neither by the class loader nor under codeBase.
        return ret;
    }
    public static InputStream getResourceAsStream(Class<?> c, String name) {
        return getResourceAsStream(c, name, false);
    }
    /**
     * Guesses whether the process was started from a terminal: false when the home and working
     * directories are missing or equal, when SHELL is unset or "/bin/sh", on macOS when TERM is
     * unset, and when any check throws.
     */
    public static boolean checkCommandLine() {
        try {
            String userHomeDir = System.getProperty("user.home");
            String userDir = System.getProperty("user.dir");
            if (userHomeDir == null || userDir == null || userHomeDir.equals(userDir)) {
                return false;
            }
            String sh = System.getenv("SHELL");
            if (sh == null) {
                return false;
            } else if (sh.equals("/bin/sh")) {
                return false;
            } else if (isMacOs()) {
                if (!isMacOs() || System.getenv("TERM") == null) {
                    return false;
                }
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }
    public static boolean isSafariOnMac() {
        return BasicEnvironment.isMacOs() && isApplet() && safariOnMac;
    }
    /** 
     * Gets codeBase.
     * 
     * @return codeBase.
     */
    public static URL getCodeBase() {
        return codeBase;
    }
    /** 
     * Sets codeBase.
     * 
     * @param codeBase.
     */
    public synchronized static void setCodeBase(URL codeBase) {
        // The value is also published as the system property beldetia.marvin.util.codeBase; a
        // SecurityException from setting it is ignored, leaving only the field updated.
        BasicEnvironment.codeBase = codeBase;
        try {
            System.setProperty("beldetia.marvin.util.codeBase", codeBase.toString());
        } catch (SecurityException e) {}
    }
    public static URL getLocalURL(Class<?> c, String path) {
        URL ret = null;
        try {
            ret = getResource(c, path);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    public static URL getResource(Class<?> c, String resname) {
        URL u = c.getResource(resname);
        // Under Web Start a jar URL from the class loader is rebuilt from the class's code source
        // location; for a class in package a.b and "img.png" the result is
        // jar:<location>!/a/b/img.png.
        if (BasicEnvironment.isWebstart()
                      && u != null && "jar".equals(u.getProtocol())) {
            String path;
            if (resname.startsWith("/")) {
                path = resname;
            } else {
                Package p = c.getPackage();
                String pname = p.getName();
                path = "/" + pname.replace('.', '/') + "/" + resname;
            }
            URL locationOfMarvinLib = c.getProtectionDomain().getCodeSource().getLocation();
            String webstartURL = "jar:" + locationOfMarvinLib.toExternalForm() + "!" + path;
            try {
                u = new URL(webstartURL);
            } catch (MalformedURLException e) {
                // If the rebuilt URL is malformed, the stack trace is printed and null is returned
                // instead of the class loader's URL.
                e.printStackTrace();
                u = null;
            }
        }
        return u;
    }
    
    public static void downloadURL(URL url, File out) throws IOException {
        // Downloading file to local FS
        int BUFFER = 1000;
        // The input opens before the try, so if opening fails there is nothing to close yet.
        BufferedInputStream input = new BufferedInputStream(url.openStream());
        BufferedOutputStream output = null;
        try {
            File outParentDir = out.getParentFile();
            if (outParentDir != null && !outParentDir.exists()) {
                outParentDir.mkdirs();
            }
            
            output = new BufferedOutputStream(new FileOutputStream(out));
            byte[] b = new byte[BUFFER];
            int count;
            
            // Copies in chunks of up to 1000 bytes, writing only the count actually read on each
            // pass.
            while((count = input.read(b, 0, BUFFER)) != -1) {
                output.write(b, 0, count);
            }
            output.flush();
        } finally {
            // The nested finally closes the output even when closing the input throws.
            try {
                input.close();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        }
    }
    
    @Override
    public File getSystemSettingsDir() {
        return new File(getSystemSettingsPath());
    }
    @Override
    public File getUserSettingsDir() {
        return DotfileUtil.getDotDir();
    }
}
