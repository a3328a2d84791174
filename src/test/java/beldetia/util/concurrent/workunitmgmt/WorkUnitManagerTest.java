/*
 * Tests the pool that WorkUnitManager.submit runs work on and the thread count it gives each
 * class. The config test writes an XML file that declares a work unit type with threadCount 3 and
 * assigns two classes to it. It then points the beldetia.threadman.configfile property at the file
 * and calls initDefault: assigned classes get 3, other classes the number of available processors.
 * The finally clears the property and calls initDefault again so later tests see the default
 * setup.
 */
package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PoolingInpAcceptorWorkUnit;
import beldetia.util.concurrent.util.CallableToWorkUnitAdapter;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkUnitManagerTest {

	static class Configured implements Callable<Object> {
		public Object call() {
			// Returns the daemon flag of the thread the callable runs on; the submit checks expect
			// true.
			return Thread.currentThread().isDaemon();
		}
	}

	/**
	 * Has no assignment of its own and is expected to get the processor count, so the thread count
	 * is looked up by exact class, not inherited from Configured.
	 */
	static class Unconfigured extends Configured {
	}

	@Test
	void submitRunsOnTheDefaultDaemonPool() throws Exception {
		Future f = WorkUnitManager.submit(new Configured());
		assertEquals(Boolean.TRUE, f.get());
	}

	@Test
	void configFileSetsTheThreadCountOfAssignedClasses(@TempDir File dir) throws Exception {
		File config = new File(dir, "threads.xml");
		FileWriter w = new FileWriter(config);
		w.write("<threadconfig>\n"
				+ "  <workunittype name=\"small\" threadCount=\"3\"/>\n"
				+ "  <assignment class=\"" + Configured.class.getName() + "\" workunittype=\"small\"/>\n"
				+ "  <assignment class=\"" + CallableToWorkUnitAdapter.class.getName() + "\" workunittype=\"small\"/>\n"
				+ "</threadconfig>\n");
		w.close();
		System.setProperty("beldetia.threadman.configfile", config.getPath());
		try {
			WorkUnitManager.initDefault();
			assertEquals(3, WorkUnitManager.getConcurrDegree(new Configured()));
			assertEquals(Runtime.getRuntime().availableProcessors(),
					WorkUnitManager.getConcurrDegree(new Unconfigured()));
			assertEquals(Boolean.TRUE, WorkUnitManager.submit(new Configured()).get());
			// a pooling work unit counts as the class of the work units it runs
			assertEquals(3, WorkUnitManager.getConcurrDegree(new PoolingInpAcceptorWorkUnit(
					new PooledWorkUnitInputAdapter(null, CallableToWorkUnitAdapter::new))));
		} finally {
			System.clearProperty("beldetia.threadman.configfile");
			WorkUnitManager.initDefault();
		}
	}
}
