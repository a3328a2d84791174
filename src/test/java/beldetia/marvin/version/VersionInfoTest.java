/*
 * Runs the version tool with -version while capturing standard output, and expects exactly the
 * version stored in the bundled version.properties resource.
 */
package beldetia.marvin.version;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VersionInfoTest {

	@Test
	void versionOptionPrintsTheVersionOfTheBuild() throws Exception {
		Properties p = new Properties();
		InputStream is = VersionInfo.class.getResourceAsStream("/com/beldetia/version/version.properties");
		p.load(is);
		is.close();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			VersionInfo.main(new String[] {"-version"});
		} finally {
			// Restored in finally, so a failing main does not leave later output going into the
			// buffer.
			System.setOut(out);
		}
		assertEquals(p.getProperty("version").trim(), buf.toString().trim());
	}
}
