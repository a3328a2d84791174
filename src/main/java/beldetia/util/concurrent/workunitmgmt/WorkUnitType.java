package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.Executor;

/**
 * A named kind of work unit with the number of threads that run it and the executor they run on.
 */
public interface WorkUnitType {

	String getName();

	/**
	 * @return the number of threads, or -1 for the number of processors
	 */
	int getConcurrencyDegree();

	Executor getExecutor();
}
