package beldetia.util.concurrent.util;

import java.util.concurrent.TimeoutException;

/**
 * Tracks how much time is left until the timeout occurs.
 */
public class Timeout {
	/** Stores the starting time. */
	private long startTime;
	/** Stores the total rest time. */
	private long timeout;

	/**
	 * Initializes the Timeout with the given time left (i.e. timeout)
	 * and the start time is assumed to be the time when this instance is
	 * created.
	 * @param timeout the time left until timeout occurs (in millisecs)
	 */
	public Timeout(long timeout) {
		// Wall-clock time, so changes to the system clock shift the remaining time.
		this.startTime = System.currentTimeMillis();
		this.timeout = timeout;
	}
	
	/**
	 * Returns the given total timeout.
	 * @see java.util.concurrent.ExecutorService#invokeAll(java.util.Collection, long, java.util.concurrent.TimeUnit)
	 * @return the timeout in millisecs
	 */
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * Returns how much time is left to reach the timeout.
	 * @see java.util.concurrent.ExecutorService#invokeAll(java.util.Collection, long, java.util.concurrent.TimeUnit)
	 * @return the rest timeout in millisecs
	 * @throws TimeoutException if the total timeout ran out already
	 */
	public long getRestTimeout() throws TimeoutException {
		long now = System.currentTimeMillis();
		// For example, timeout 1000 with 1200 ms elapsed gives -200, which throws. Exactly 0 left
		// is still returned.
		long restTimeout = timeout - (now - startTime);
		if (restTimeout < 0) {
			throw new TimeoutException();
		}
		return restTimeout;
	}
}
