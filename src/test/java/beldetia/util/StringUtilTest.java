package beldetia.util;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void loadsOnAnEarlyAccessJvm() throws Exception {
		String version = System.getProperty("java.version");
		URL classes = StringUtil.class.getProtectionDomain().getCodeSource().getLocation();
		System.setProperty("java.version", "21-ea");
		// a loader of its own runs the static initializer again, now with the early-access version
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
			Class.forName(StringUtil.class.getName(), true, loader);
		} finally {
			System.setProperty("java.version", version);
		}
	}
}
