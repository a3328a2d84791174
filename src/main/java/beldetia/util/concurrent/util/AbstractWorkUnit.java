package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Default abstract implementation of {@link WorkUnit} that reduces implementation effort
 * of chemically useful work units and enforces the use of only the {@link #setInput(Object)}
 * and {@link #process(Object)} method pair.
 */
public abstract class AbstractWorkUnit implements WorkUnit {
	/** Keeps the object to work on. */
	private Object input;

	/**
	 * Final, so subclasses cannot change how the input is stored; they only implement process.
	 */
	@Override
	public final void setInput(Object input) throws ExecutionException {
		this.input = input;
	}

	@Override
	public final Object call() throws Exception {
		// Passes whatever setInput stored last; this is null if setInput was never called.
		return process(input);
	}

	/**
	 * Executes the actual chemically useful work. See details at
	 * {@link WorkUnit#setInput(Object)}.
	 * @see WorkUnit#setInput(Object) 
	 */
	public abstract Object process(Object input) throws Exception;
}
