/*
 * Checks LoggingUtil: main reports the user logging file under the .beldetia folder and whether it
 * exists, and readConfiguration applies a package level to a logger created before it. Both tests
 * reset the global LogManager in finally, so later tests see the default configuration again.
 */
package beldetia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class LoggingUtilTest {

	/** Points user.home at a temporary folder; skipped where BELDETIA_HOME or userprofile would win. */
	@Test
	void mainPrintsTheUserLoggingFile(@TempDir File home) throws Exception {
		// The assumption runs before user.home is changed, so a skipped test leaves the property
		// alone.
		assumeTrue(System.getenv("BELDETIA_HOME") == null && System.getenv("userprofile") == null);
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			File props = DotfileUtil.getDotFileWithEnsuredPath("logging.properties");
			// The file is created in the temporary home before main runs, so main reports "Exists:
			// true".
			assertTrue(props.createNewFile());
			System.setOut(new PrintStream(buf, true));
			LoggingUtil.main(new String[0]);
		} finally {
			System.setOut(out);
			// user.home is restored before the LogManager is reset, so the reset does not read
			// from the temporary folder.
			System.setProperty("user.home", userHome);
			LogManager.getLogManager().readConfiguration();
		}
		String expected = "Default logging file: " + new File(home, ".beldetia/logging.properties").getAbsolutePath()
				+ System.lineSeparator() + "Exists: true";
		assertEquals(expected, buf.toString().trim());
	}

	@Test
	void readConfigurationAppliesPackageLevelsToExistingLoggers() throws Exception {
		// The logger exists before the configuration is read, so the FINE level set on the parent
		// "beldetia.loggingtest" must reach an already existing child logger.
		Logger logger = LoggingUtil.getLogger("beldetia.loggingtest.pkg.Cls");
		try {
			LoggingUtil.readConfiguration(new ByteArrayInputStream("beldetia.loggingtest.level=FINE\n".getBytes()));
			assertTrue(logger.isLoggable(Level.FINE));
		} finally {
			LogManager.getLogManager().readConfiguration();
		}
	}
}
