/*
 * Exercises the command-line license installer in two ways. One runs it as a separate JVM with its
 * own BELDETIA_HOME through run; the other calls LicenseManagerTool.install directly after moving
 * the dot directory into a temporary home. Results are checked by parsing license.cxl back with
 * XMLReader and by comparing the bytes of licenses.dat.
 */
package beldetia.license;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static beldetia.license.LicenseTestSupport.exampleLicense;
import static beldetia.license.LicenseTestSupport.run;
import static beldetia.license.LicenseTestSupport.temporaryDotDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseManagerToolTest {

    /**
     * Fully qualified main class handed to run, which starts it in a new JVM.
     */
    private static final String TOOL = "beldetia.license.LicenseManagerTool";
    /**
     * Text the tool prints when a listing finds no valid license.
     */
    private static final String NOT_FOUND = "License is not found with the given condition.";

    /**
     * Parses a license XML file into one list element per entry, closing the stream even when
     * parsing throws.
     */
    private static ArrayList read(File licenseFile) throws Exception {
        FileInputStream in = new FileInputStream(licenseFile);
        try {
            return new XMLReader().readXML(in);
        } finally {
            in.close();
        }
    }

    @Test
    void unsignedLicenseFileInstallsButListsNoValidLicense(@TempDir File home) throws Exception {
        // Before anything is installed, help works and a listing on the empty home finds nothing.
        assertTrue(run(home, TOOL, "-h")[0].contains("Usage:"));
        assertTrue(run(home, TOOL, "-l", "all")[0].contains(NOT_FOUND));

        String[] install = run(home, TOOL, exampleLicense().getPath());
        // stderr is passed as the failure message, so a stack trace printed by the child shows in
        // the report.
        assertFalse(install[1].contains("Exception"), install[1]);
        // Both entries of the example file end up in license.cxl under the new home.
        assertEquals(2, read(new File(home, "license.cxl")).size());

        String[] list = run(home, TOOL, "-l", "all");
        // Each unsigned entry is reported as missing a signature, and the listing still finds no
        // valid license.
        assertTrue(list[0].contains("missing signature"), list[0]);
        assertTrue(list[0].contains(NOT_FOUND), list[0]);
    }

    @Test
    void urlInstallAppendsOnlyEntriesAllowedForServerUse() throws Exception {
        File dotDir = temporaryDotDir();
        // The first install uses a file path. The second names the same file by URI, so it is
        // handled as a URL install.
        LicenseManagerTool.install(exampleLicense().getPath());
        // the first entry has no "Server Use" restriction at all
        LicenseManagerTool.install(exampleLicense().toURI().toString());

        assertEquals(1, LicenseManagerTool.licenses.size());
        ArrayList installed = read(new File(dotDir, "license.cxl"));
        // Three entries after both installs means the URL install appended exactly one, and index
        // 2 shows it is the partitioning plugin group.
        assertEquals(3, installed.size());
        assertEquals(LicenseGlobals.PARTITIONING_PLUGIN_GROUP, ((License) installed.get(2)).getSoftware());
    }

    @Test
    void licensesDatIsAppendedByteForByte() throws Exception {
        File dotDir = temporaryDotDir();
        // The source sits in the temporary home, one level above the dot directory where installs
        // land, so source and target are different files.
        File dat = new File(dotDir.getParentFile(), "licenses.dat");
        Files.write(dat.toPath(), "abc\n".getBytes());

        LicenseManagerTool.install(dat.getPath());
        LicenseManagerTool.install(dat.getPath());

        // Two installs of the 4-byte file give 8 bytes, because each install appends the contents
        // unchanged instead of replacing the target.
        assertEquals("abc\nabc\n", new String(Files.readAllBytes(new File(dotDir, "licenses.dat").toPath())));
    }
}
