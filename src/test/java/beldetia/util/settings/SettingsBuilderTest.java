/*
 * Builds a Properties object from layers: a string source setting a to d to "first", a stream
 * source overriding b, and test.properties in a system folder and a user folder under a temporary
 * directory. The tests check that later layers win key by key, that buildDefaults leaves out the
 * user file, and that the defaults are built once and cached while the user file is read again on
 * every build.
 */
package beldetia.util.settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldetia.common.util.SystemInfo;
import beldetia.util.settings.loader.PropertiesLoader;
import beldetia.util.settings.merger.PropertiesMerger;
import beldetia.util.settings.source.StreamSettingsSource;
import beldetia.util.settings.source.StringSettingsSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class SettingsBuilderTest {

	@TempDir
	File dir;

	private SettingsBuilder<Properties> builder() {
		final File system = new File(dir, "system");
		final File user = new File(dir, "user");
		// Both folders are created here so that write can create test.properties in them without
		// making directories.
		system.mkdir();
		user.mkdir();
		return new SettingsBuilder<Properties>()
				.addSettingsResourceName("test.properties")
				.addSystemInfo(new SystemInfo() {
					public File getSystemSettingsDir() {
						return system;
					}

					public File getUserSettingsDir() {
						return user;
					}
				})
				.addSource(new StringSettingsSource("a=first\nb=first\nc=first\nd=first\n"))
				.addSource(new StreamSettingsSource(new ByteArrayInputStream("b=second\n".getBytes())))
				.withLoader(new PropertiesLoader())
				.withMerger(new PropertiesMerger());
	}

	private void write(String folder, String text) throws IOException {
		FileWriter w = new FileWriter(new File(new File(dir, folder), "test.properties"));
		w.write(text);
		w.close();
	}

	@Test
	void laterLayersOverrideEarlierOnes() throws IOException {
		SettingsBuilder<Properties> b = builder();
		write("system", "c=system\n");
		write("user", "d=user\n");
		Properties p = b.build();
		assertEquals("first", p.getProperty("a"));
		assertEquals("second", p.getProperty("b"));
		assertEquals("system", p.getProperty("c"));
		assertEquals("user", p.getProperty("d"));
		assertEquals("first", b.buildDefaults().getProperty("d"));
	}

	@Test
	void defaultsAreReadOnceAndTheUserFileOnEveryBuild() throws IOException {
		SettingsBuilder<Properties> b = builder();
		Properties defaults = b.buildDefaults();
		assertEquals("first", b.build().getProperty("d"));
		write("system", "c=system\n");
		write("user", "d=user\n");
		assertSame(defaults, b.buildDefaults());
		// The system file written after the first buildDefaults is not seen and c stays "first",
		// because the cached defaults already hold the system layer; the user file is still picked
		// up for d.
		assertEquals("first", b.build().getProperty("c"));
		assertEquals("user", b.build().getProperty("d"));
	}
}
