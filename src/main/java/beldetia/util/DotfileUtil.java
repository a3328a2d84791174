/*
 * Resolves and accesses files in a per-user settings directory. getDotDir picks that directory on
 * each call: a non-empty BELDETIA_HOME environment variable is used as is, otherwise the home
 * directory (the userprofile environment variable, else user.home) joined with the static
 * dotDirName, which setDotDirName can change for all later calls. getDotFile and
 * getDotFileWithEnsuredPath split the relative path on "/" via getFile, while create, open and
 * lastModified hand it to File whole. create and getDotFileWithEnsuredPath build missing parent
 * directories first through ensureParentExists.
 */
package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Helper class for dotfile file access.
 */
public class DotfileUtil {

    /**
     * Uses the hidden ".beldetia" name when the separator is "/", otherwise "beldetia". A missing
     * separator property also gives "beldetia".
     */
    private static String dotDirName = getDefaultDotDirName();

    private static String getDefaultDotDirName() {
        String sep = System.getProperty("file.separator");
        if (sep == null) { sep = ""; }
        return sep.equals("/") ? ".beldetia" : "beldetia";
    }

    public static File getDotDir() {
        final String userHome = 
            System.getenv("userprofile") != null ?
                System.getenv("userprofile") :
                System.getProperty("user.home");
        final String dotDirName = DotfileUtil.dotDirName;

        String BELDETIA_HOME = System.getenv().get("BELDETIA_HOME");
        // A non-empty BELDETIA_HOME is used as the directory itself, without appending dotDirName.
        // An empty value is ignored.
        if (null != BELDETIA_HOME && BELDETIA_HOME.length() > 0) {
            return new File(BELDETIA_HOME);
        } else {
            return getFile(new File(userHome), dotDirName);
        }
    }

    public static File getDotFile(String path) {
        final File dotDir = getDotDir();

        return getFile(dotDir, path);
    }

    public static File getDotFileWithEnsuredPath(String path) throws IOException {
        final File dotDir = getDotDir();

        final File f = getFile(dotDir, path);
        ensureParentExists(f);
        return f;
    }

    /**
     * Not threadsafe!
     */
    public static OutputStream create(String path) throws IOException {
        final File dotDir = getDotDir();

        // FileOutputStream truncates an existing file, so create replaces any earlier content.
        final File f = new File(dotDir, path);
        ensureParentExists(f);
        return new FileOutputStream(f);
    }

    public static InputStream open(String path) throws IOException {
        final File dotDir = getDotDir();
        final File f = new File(dotDir, path);

        return new FileInputStream(f);
    }

    public static long lastModified(String path) {
        final File dotDir = getDotDir();
        final File f = new File(dotDir, path);

        // File.lastModified returns 0 when the file does not exist or cannot be read.
        return f.lastModified();
    }

    public static String getDotDirName() {
        return dotDirName;
    }

    public static void setDotDirName(String dirName) {
        dotDirName = dirName;
    }
    
    
    //////////////////////////////
    // Utility methods
    //////////////////////////////
    
    /**
     * Returns the file given by f + '/' separated path
     */
    private static File getFile(File f, String path) {
        // Each non-empty segment adds one level, so "a//b" gives dotDir/a/b and an empty path
        // returns f itself; a leading "/" does not make the result absolute.
        StringTokenizer st = new StringTokenizer(path, "/");
        File ret = f;
        while (st.hasMoreTokens()) {
            ret = new File(ret, st.nextToken());
        }
        return ret;
    }

    /*
     * Thread unsafe!!!
     */
    private static void ensureParentExists(final File f) throws IOException {
        final String path = f.getParent();

        // getParent is null only when f has no parent component, such as a bare relative name.
        if (null == path) { throw new IOException("Cannot create parent directory"); }

        final File parent = new File(path);
        boolean succ = false;
        try {
            if (parent.isDirectory()) {
                return;
            } else if (parent.exists()) {
                throw new IOException("Parent is not a directory");
            } else {
                succ = parent.mkdir();
            }
        } catch (SecurityException ex) {
            // A SecurityException leaves succ false, so it falls through to the recursive attempt
            // below.
            ex.printStackTrace();
        }

        if (!succ) {
            // A failed mkdir usually means a missing ancestor: the grandparent chain is built
            // recursively, then the parent mkdir is retried once and a second failure throws.
            ensureParentExists(parent);

            if (!parent.mkdir()) {
                throw new IOException("Cannot create parent directory");
            }
        }
    }

    public static void main(String[] args) {
        System.out.println(getDotDir().getAbsolutePath());
    }
    

}
