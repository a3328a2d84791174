/*
 * Captures standard output while StaticVersionInfo.main runs and checks that the printed line is a
 * fixed prefix plus the version VersionInfo reports; System.out is restored in a finally.
 */
package beldetia.version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StaticVersionInfoTest {

	@Test
	void printsTheVersionOfItsPropertiesFile() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			StaticVersionInfo.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Marvin version: " + com.beldetia.version.VersionInfo.getVersion(), buf.toString().trim());
	}
}
