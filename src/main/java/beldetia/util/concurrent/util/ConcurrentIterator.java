package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;

/**
 * Iterator whose methods may block and may fail with the error of the element they read.
 */
public interface ConcurrentIterator {

	boolean hasNext() throws InterruptedException, ExecutionException;

	Object getNext() throws InterruptedException, ExecutionException;
}
