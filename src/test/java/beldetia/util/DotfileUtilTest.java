/*
 * Checks DotfileUtil's handling of the .beldetia folder under user.home: main prints its path,
 * create makes missing parent folders, open reads a file back, and getDotFileWithEnsuredPath
 * normalises a relative path. setHome points user.home at a JUnit temporary folder before each
 * test, and restoreHome puts the old value back afterwards, so the files land in the temporary
 * folder.
 */
package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Points user.home at a temporary folder; skipped where BELDETIA_HOME or userprofile would win.
 */
class DotfileUtilTest {

	@TempDir
	File home;
	private String userHome;

	@BeforeEach
	void setHome() {
		// assumeTrue skips rather than fails, and it runs before user.home is saved, so a skipped
		// test leaves userHome null.
		assumeTrue(System.getenv("BELDETIA_HOME") == null && System.getenv("userprofile") == null);
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
	}

	@AfterEach
	void restoreHome() {
		// userHome is null when the assumption skipped setHome, and then there is nothing to
		// restore.
		if (userHome != null) {
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	void mainPrintsTheDotDirectoryInTheHome() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes the printed line reach the buffer before it is read; System.out is
		// restored in finally even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			DotfileUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals(new File(home, ".beldetia").getAbsolutePath(), buf.toString().trim());
	}

	@Test
	void createMakesTheMissingDirectoriesAndOpenReadsBack() throws IOException {
		OutputStream os = DotfileUtil.create("a/b/c.txt");
		os.write('x');
		os.close();
		assertTrue(new File(home, ".beldetia/a/b/c.txt").isFile());
		InputStream is = DotfileUtil.open("a/b/c.txt");
		assertEquals('x', is.read());
		is.close();
		// The doubled slash collapses, so "a//b/d.txt" maps to .beldetia/a/b/d.txt.
		assertEquals(new File(home, ".beldetia/a/b/d.txt"), DotfileUtil.getDotFileWithEnsuredPath("a//b/d.txt"));
	}

	@Test
	void aFileInThePathIsNotTakenForADirectory() throws IOException {
		DotfileUtil.create("f").close();
		// "f" already exists as a plain file, so it cannot serve as the parent folder of g.txt,
		// and create throws IOException.
		assertThrows(IOException.class, () -> DotfileUtil.create("f/g.txt"));
	}
}
