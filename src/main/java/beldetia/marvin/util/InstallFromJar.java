package beldetia.marvin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Extracts files (native libraries) from jar archives.
 */
public class InstallFromJar {

    /**
     * Extracts an entry of a jar into a directory, under the entry's name.
     * @param jar the jar archive
     * @param name the name of the entry in the jar
     * @param dir the target directory
     * @throws IOException if the jar cannot be read, holds no such entry, or the file cannot be
     * written
     */
    public static void extractFromJar(File jar, String name, File dir) throws IOException {
        try (JarFile jf = new JarFile(jar)) {
            JarEntry entry = jf.getJarEntry(name);
            if (entry == null) {
                throw new IOException("Cannot find " + name + " in " + jar.getAbsolutePath());
            }
            try (InputStream in = jf.getInputStream(entry);
                    OutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        }
    }
}
