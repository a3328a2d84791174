/*
 * Checks that FindCodeBase.getCodeBaseDir returns the canonical path of the folder its class was
 * loaded from, even when the folder name contains a plus sign.
 */
package beldetia.util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FindCodeBaseTest {

	@Test
	void codeBaseDirKeepsAPlusInTheFolderName(@TempDir File dir) throws Exception {
		File codeBase = new File(dir, "chem+tools");
		File classFile = new File(codeBase, "beldetia/util/FindCodeBase.class");
		classFile.getParentFile().mkdirs();
		try (InputStream in = FindCodeBase.class.getResourceAsStream("FindCodeBase.class")) {
			// The compiled class is copied into a package-shaped tree under the "chem+tools"
			// folder.
			Files.copy(in, classFile.toPath());
		}
		URL classes = FindCodeBase.class.getProtectionDomain().getCodeSource().getLocation();
		// FindCodeBase is loaded from the "+" folder, the classes it uses from the build
		try (URLClassLoader loader = new URLClassLoader(new URL[] {codeBase.toURI().toURL(), classes},
				ClassLoader.getPlatformClassLoader())) {
			// The parent is the platform loader, so the application class path cannot supply
			// FindCodeBase first, and the "+" folder is listed first, so its copy is the one
			// loaded.
			Class<?> cls = Class.forName(FindCodeBase.class.getName(), true, loader);
			// getCodeBaseDir is static, hence the null target for invoke.
			assertEquals(codeBase.getCanonicalPath(), cls.getMethod("getCodeBaseDir").invoke(null));
		}
	}
}
