package beldetia.util.concurrent.util;

/**
 * Producer side of a queue whose end is marked by close.
 */
public interface OutputQueue {

	void put(Object obj) throws InterruptedException;

	void close() throws InterruptedException;
}
