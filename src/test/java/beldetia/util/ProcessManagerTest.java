/*
 * Runs small sh scripts through ProcessManager to check the exit code and captured output, timeout
 * handling, and the periodic callback of runAndMonitor. The sh helper skips each test on Windows.
 */
package beldetia.util;

import org.apache.commons.exec.CommandLine;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ProcessManagerTest {

	private static CommandLine sh(String script) {
		assumeTrue(!System.getProperty("os.name").startsWith("Windows"));
		CommandLine cl = new CommandLine("sh");
		cl.addArgument("-c");
		// With quoting handling off, the script reaches sh -c as a single argument, as written.
		cl.addArgument(script, false);
		return cl;
	}

	@Test
	void waitForReturnsTheExitCodeAndTheOutputs() throws Exception {
		ProcessManager pm = new ProcessManager(sh("echo out; echo err >&2; exit 3"));
		// Exit status 3 comes back as an Integer, and stdout and stderr are captured separately.
		assertEquals(Integer.valueOf(3), pm.waitFor(0));
		assertEquals("out", pm.getStdout().trim());
		assertEquals("err", pm.getStderr().trim());
	}

	@Test
	void timeoutDestroysTheProcessAndPollsInBetween() throws Exception {
		long start = System.currentTimeMillis();
		// exec makes sleep the process itself, so destroying it ends the sleep; a null result
		// marks the 300 ms timeout, and the 10 s bound is far below the 30 s sleep.
		assertNull(new ProcessManager(sh("exec sleep 30")).waitFor(300));
		assertTrue(System.currentTimeMillis() - start < 10000);

		// A one-element array holds the count because the anonymous Runnable can capture only
		// effectively final locals.
		final int[] polls = new int[1];
		ProcessManager pm = new ProcessManager(sh("sleep 1; exit 0"));
		assertEquals(Integer.valueOf(0), pm.runAndMonitor(100, new Runnable() {
			public void run() {
				polls[0]++;
			}
		}));
		// At least one callback must have run during the one-second script.
		assertTrue(polls[0] > 0);
	}
}
