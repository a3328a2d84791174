/*
 * Adapts a plain Executor to the ExecutorService interface. execute always goes to the wrapped
 * executor, and the submit and invoke methods inherited from AbstractExecutorService build on it.
 * The lifecycle methods forward only when the wrapped object is itself an ExecutorService, and
 * otherwise throw UnsupportedOperationException.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as a wrapper class for plain executors so that they
 * behave as an ExecutorService as well.
 */
class ExecutorWrapper extends AbstractExecutorService {

	private Executor executor;

	public ExecutorWrapper(Executor executor) {
		this.executor = executor;
	}

	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// A plain Executor has no termination state to wait on, so waiting is refused rather than
		// faked.
		if (executor instanceof ExecutorService) {
			return ((ExecutorService) executor).awaitTermination(timeout, unit);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public boolean isShutdown() {
		if (executor instanceof ExecutorService) {
			return ((ExecutorService) executor).isShutdown();
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public boolean isTerminated() {
		if (executor instanceof ExecutorService) {
			return ((ExecutorService) executor).isTerminated();
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public void shutdown() {
		if (executor instanceof ExecutorService) {
			((ExecutorService) executor).shutdown();
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public List shutdownNow() {
		if (executor instanceof ExecutorService) {
			return ((ExecutorService) executor).shutdownNow();
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public void execute(Runnable command) {
		// Every task passed to the inherited submit methods arrives here wrapped in a FutureTask.
		executor.execute(command);
	}

}
