package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Serves as a wrapper class for plain workunittypes so that they always
 * get an ExecutorService which is used in our App.
 */
class WorkUnitTypeWrapper implements WorkUnitType {

	private WorkUnitType type;

	/**
	 * This field is only to avoid wrapping the call of executor.getService()
	 * when it is already an executorService.
	 */
	private ExecutorService executorService;

	/**
	 * A null executor is wrapped as well, because instanceof is false for null.
	 */
	public WorkUnitTypeWrapper(WorkUnitType type) {
		this.type = type;
		Executor executor = type.getExecutor();
		if (executor instanceof ExecutorService) {
			executorService = (ExecutorService) executor;
		} else {
			executorService = new ExecutorWrapper(executor);
		}
	}

	@Override
	public String getName() {
		return type.getName();
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	@Override
	public Executor getExecutor() {
		// Callers always get an ExecutorService here, even when the wrapped type holds a plain
		// Executor.
		return executorService;
	}

	@Override
	public int getConcurrencyDegree() {
		return type.getConcurrencyDegree();
	}
}
