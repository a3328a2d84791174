package beldetia.license;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beldetia.util.DotfileUtil;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Keeps the license tests away from the real home: in this JVM the dot directory is moved into a
 * temporary folder, and programs started by the tests get their own BELDETIA_HOME.
 */
class LicenseTestSupport {

    /** The unsigned example license file: two plugin group entries, the second not allowed for
     * server use. */
    static File exampleLicense() throws Exception {
        return new File(LicenseTestSupport.class.getResource("/beldetia/license/example-license.cxl").toURI());
    }

    /** Points user.home at a new temporary folder and returns the dot directory inside it. */
    static File temporaryDotDir() throws Exception {
        File home = Files.createTempDirectory("beldetia-home").toFile();
        System.setProperty("user.home", home.getPath());
        File dotDir = DotfileUtil.getDotDir();
        // BELDETIA_HOME or userprofile in the environment would take the dot directory elsewhere
        assumeTrue(dotDir.getPath().startsWith(home.getPath()), "dot directory outside " + home);
        return dotDir;
    }

    /** Output of a program run in a new JVM with BELDETIA_HOME set: [0] stdout, [1] stderr. */
    static String[] run(File beldetiaHome, String... mainAndArgs) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(classPath());
        command.addAll(Arrays.asList(mainAndArgs));
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().put("BELDETIA_HOME", beldetiaHome.getPath());
        pb.environment().remove("BELDETIA_LICENSE_URL");
        File err = File.createTempFile("stderr", ".txt");
        pb.redirectError(err);
        Process p = pb.start();
        p.getOutputStream().close();
        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes());
        p.waitFor();
        return new String[] {out, new String(Files.readAllBytes(err.toPath()))};
    }

    /** The class path of this JVM, with that of a launcher's class loader, if any. */
    private static String classPath() throws Exception {
        String path = System.getProperty("java.class.path");
        ClassLoader loader = LicenseTestSupport.class.getClassLoader();
        if (loader instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) loader).getURLs();
            for (int i = 0; i < urls.length; i++) {
                path += File.pathSeparator + new File(urls[i].toURI()).getPath();
            }
        }
        return path;
    }

    /** What the runnable prints to System.out. */
    static String stdout(ThrowingRunnable r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
