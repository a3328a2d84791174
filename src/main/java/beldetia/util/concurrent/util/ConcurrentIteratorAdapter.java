/*
 * Turns the elements a subclass yields from removeNext into a one-element look-ahead iterator.
 * hasNext pulls one element and caches it, getNext hands it out and clears the cache, and a POISON
 * object returned by removeNext ends the iteration for good.
 */
package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;

public abstract class ConcurrentIteratorAdapter implements ConcurrentIterator {
	private static final Object NOT_SET = new Object();
	protected static final Object POISON = new Object();

	private Object next = NOT_SET;

	protected abstract Object removeNext() throws InterruptedException, ExecutionException;


	@Override
	public boolean hasNext() throws InterruptedException, ExecutionException {
		// An interrupted thread sees the iteration as ended without calling removeNext.
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		if (next == POISON) {
			return false;
		}
		if (next == NOT_SET) {
			next = removeNext();
		}
		return next != POISON;
	}

	@Override
	public Object getNext() throws InterruptedException, ExecutionException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Object ret = next;
		next = NOT_SET;
		return ret;
	}

	/**
	 * Drops any cached element, so the next hasNext pulls a fresh one from removeNext.
	 */
	protected void close() {
		next = NOT_SET;
	}
	
	
	
}
