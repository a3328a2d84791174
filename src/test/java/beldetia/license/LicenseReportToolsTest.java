/*
 * Runs the main methods of the license reporting tools and checks what they print. LicenseHandler
 * and XMLVerifier run in a new JVM on the example license. The plugin-to-license-name converter
 * runs in this JVM with System.out captured.
 */
package beldetia.license;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static beldetia.license.LicenseTestSupport.exampleLicense;
import static beldetia.license.LicenseTestSupport.run;
import static beldetia.license.LicenseTestSupport.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseReportToolsTest {

    @Test
    void handlerMainReadsTheLicenseFileAndReports(@TempDir File home) throws Exception {
        // The verbose property goes to the child JVM as a -D option, and the trace it enables is
        // expected on stderr.
        String[] out = run(home, "-Dbeldetia.license.install.verbose", "beldetia.license.LicenseHandler",
                exampleLicense().getPath());
        assertTrue(out[1].contains("Setting license file: " + exampleLicense().getPath()), out[1]);
        assertTrue(out[1].contains("----------"), out[1]);
        assertFalse(out[1].contains("Exception"), out[1]);
    }

    @Test
    void verifierMainDropsEveryUnsignedLicense(@TempDir File home) throws Exception {
        String[] out = run(home, "beldetia.license.XMLVerifier", exampleLicense().getPath());
        // One line per unsigned entry on stdout. Carriage returns are dropped so the comparison
        // also holds with CRLF line endings.
        assertEquals("missing signature\nmissing signature\n", out[0].replace("\r", ""));
        assertFalse(out[1].contains("Exception"), out[1]);
    }

    @Test
    void converterMainNamesTheLicenseOfListedPluginsOnly() throws Exception {
        // A plugin class in the converter's list maps to its license group name, and any other
        // class prints a dash.
        String listed = stdout(() -> CalculatorPluginLicenseNameConverter.main(
                new String[] {"beldetia.marvin.calculations.logDPlugin"}));
        String unlisted = stdout(() -> CalculatorPluginLicenseNameConverter.main(new String[] {"foo.BarPlugin"}));
        assertEquals(LicenseGlobals.PARTITIONING_PLUGIN_GROUP, listed.trim());
        assertEquals("-", unlisted.trim());
    }
}
