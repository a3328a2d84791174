package beldetia.marvin.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.win.ole.MarvinOleServer;
import beldetia.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * running environment (in addition to BasicEnvironment)
 */
public class Environment extends BasicEnvironment {

    /**
     * Three-state cache, so the class resource lookup runs at most once.
     */
    static private final int IN_JAR_NOT_INITIALIZED = -1;
    static private final int IN_JAR_FALSE = 0;
    static private final int IN_JAR_TRUE = 1;

    static private int isMarvinInJar = IN_JAR_NOT_INITIALIZED;

    static private boolean isSkinEnabled = false;

    static private boolean useDefaultDatatransferConfig = false;

    /**
     * check if the user has write access to the system directory
     * (on Windows the system32 directory found in <code>java.library.path</code>,
     * otherwise the <code>java.home</code> directory)
     */
    synchronized public static boolean isAdmin() {
        boolean isAdmin = false;
        File file = null;

        try {
            // admin has write acces to the system32 directory
            if (MSWINDOWS) {
                String s = java.lang.System.getProperty("java.library.path");
                StringTokenizer tokenizer = new StringTokenizer(s, java.lang.System.getProperty("path.separator"));
                String token;

                while (tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                    String tmp = StringUtil.toLowerCase(token);

                    // Matching is case-insensitive, with or without a trailing backslash, and the
                    // first match wins. With no match, java.home is tested instead.
                    if (tmp.endsWith("\\system32") || tmp.endsWith("\\system32\\")) {
                        file = new File(token);
                        break;
                    }

                }
            }

            if (file == null) {
                file = new File(java.lang.System.getProperty("java.home"));
            }

            if (file.exists() && file.isDirectory()) {
                File tempFile = new File(file, ".app-writecheck.tmp");
                FileOutputStream fos = new FileOutputStream(tempFile);
                fos.write(0);
                fos.close();
                tempFile.delete();
                isAdmin = true;
            }
        } catch (IOException e) {
            // no need to do anything
        } catch (SecurityException e) {
            // we definitely do not have admin rights
        }

        return isAdmin;
    }

    /**
     * Sets the {@link #isSkinEnabled} flag.
     */
    public static synchronized void setSkinEnabled(boolean skinEnabled) {
        isSkinEnabled = skinEnabled;
    }

    public static boolean isSkinEnabled() {
        return isSkinEnabled;
    }

    /**
     * The JGoodies classes are loaded by name. If any is absent or any step fails, false is
     * returned. Look and feels already installed at that point stay installed.
     */
    public static boolean installPlasticLookAndFeel(boolean setLookAndFeel) {
        try {
            // Set the desired theme as default
            Class lafClass = Class.forName("com.jgoodies.looks.plastic.PlasticLookAndFeel");
            Class pcClass = Class.forName("com.jgoodies.looks.plastic.PlasticTheme");
            Method setTheme = lafClass.getMethod("setPlasticTheme", new Class[] { pcClass });
            Object theme = Class.forName("com.jgoodies.looks.plastic.theme.SkyBluer").getConstructor().newInstance();
            setTheme.invoke(null, new Object[] {theme});
            // Install Look and Feels
            UIManager.installLookAndFeel("JGoodies Plastic XP", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel");
            UIManager.installLookAndFeel("JGoodies Plastic", "com.jgoodies.looks.plastic.PlasticLookAndFeel");
            if (setLookAndFeel) {
                UIManager.setLookAndFeel((LookAndFeel)Class.forName("com.jgoodies.looks.plastic.PlasticXPLookAndFeel").getConstructor().newInstance());
            }
            return true;
        } catch (Exception e) {
            // no need to do anything
        }
        return false;
    }

    // The way we detect if we're running standalone in MSpace environment.
    public static boolean isMSpaceEnabled() {
        int bit = 0;
        boolean flag = true;
        // With a code base present, true is returned without looking for MSpaceInstaller.
        if (getCodeBase() == null) {
            try {
                // check if MSpaceInstaller exist
                Class.forName("beldetia.marvin.space.MSpaceInstaller");
            } catch(Exception e) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Returns an input stream for reading the specified resource.
     * @param loader the class from whose class loader resources are to be read from
     * @param name
     * @return <code>InputStream</code> for reading the specified resource or null if
     * the loader failed to find the file.
     */
    public static InputStream getResourceAsStream(Class<?> loader, String name) {
        return BasicEnvironment.getResourceAsStream(loader, name);
    }

    /**
     * Returns an input stream for reading the specified resource.
     * @param loader the class from whose class loader resources are to be read from
     * @param name
     * @param fromFileToo whether to allow loading from file in the classpath
     * @return <code>InputStream</code> for reading the specified resource or null if
     * the loader failed to find the file.
     */
    public static InputStream getResourceAsStream(
            Class<?> loader,
            String name,
            boolean fromFileToo) {
        return BasicEnvironment.getResourceAsStream(loader, name, fromFileToo);
    }

    synchronized public static void printMem() {
        long total = java.lang.Runtime.getRuntime().totalMemory();
        long free = java.lang.Runtime.getRuntime().freeMemory();
        StringBuilder sb = new StringBuilder().append("Memory: ");
        DecimalFormat df = new DecimalFormat("0.0");
        // Printed in MiB with one decimal to standard error, e.g. 134217728 bytes prints "128.0MB
        // total".
        sb.append(df.format(total / (1024. * 1024.))).append(
                "MB total\t");
        sb.append(df.format((total - free) / (1024. * 1024.))).append(
                "MB used");
        System.err.println(sb.toString());
    }

    /**
     * Checks if the platform supports native clipboard copy format.
     */
    public static boolean isOLECopyPlatform() {
        return MSWINDOWS ? true : false;
    }

    public static boolean isOLESupported() {
        // Needs both a Windows platform and a document CLSID from MarvinOleServer.
        return isOLECopyPlatform() && MarvinOleServer.getMarvinDocClsid() != null;
    }

    public static boolean isOLEServerPlatform() {
        // Requires Windows, not running as an applet, and classes loaded from a jar.
        return MSWINDOWS && !APPLET && isMarvinInJar();
    }

    public static boolean isMarvinInJar() {
        if (isMarvinInJar == IN_JAR_NOT_INITIALIZED) {
            URL url = Environment.class.getResource("/beldetia/marvin/util/Environment.class");
            // Any protocol other than "jar", such as "file" when running from class directories,
            // counts as not in a jar.
            if (url != null && url.getProtocol().equals("jar")) {
                isMarvinInJar = IN_JAR_TRUE;
            } else {
                isMarvinInJar = IN_JAR_FALSE;
            }
        }
        return isMarvinInJar == IN_JAR_TRUE;
    }

    /**
     * Returns the number of available processors
     * @deprecated
     */
    @Deprecated
    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns true if there are multiple processors in the system
     * @deprecated
     */
    @Deprecated
    public static boolean hasMultipleProcessors() {
        return getProcessorCount() > 1;
    }

    public static void setSafariOnMac(boolean flag) {
        safariOnMac = flag;
    }

    /**
     * Set the useDefaultDatatransferConfig parameter. Has effect only when running as an applet.
     * @param useDefaultDatatransferConfig
     */
    public static void setUseDefaultDatatransferConfig(boolean useDefaultDatatransferConfig){
        // Outside an applet the value is ignored, and the getter returns false regardless.
        if (!APPLET) {
            return;
        }
        Environment.useDefaultDatatransferConfig = useDefaultDatatransferConfig;
    }

    /**
     * Return the last set value of the useDefaultDatatransferConfig parameter
     * @return the last set value, or false when not running as an applet
     */
    public static boolean isUseDefaultDatatransferConfig(){
        if (!APPLET) {
            return false;
        }
        return useDefaultDatatransferConfig;
    }
}
