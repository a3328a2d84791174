package beldetia.util.concurrent.util;

import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is a wrapper for a BlockingQueue that makes possible to read
 * a BlockingQueue in "foreach" fashion assuming that its producer will also
 * enqueue a special end marker (see {@link #close()}),
 * when it won't send anything else further to the queue.
 */
public class BlockingQueueIterator implements ConcurrentIterator, OutputQueue {
	/**
	 * Objects identifying the initial and the extra-ending states of this iterator.
	 * They need private scope because they should not get mixed up with the individual
	 * objects of the end-user.
	 */
	private static final Object NOT_SET = new Object();
	/**
	 * Compared by identity only, so no object a producer enqueues can be mistaken for the end of
	 * the stream.
	 */
	private static final Object END = new Object();

	/** Keeps the BlockingQueue to read from. */
	private BlockingQueue queue;
	/**
	 * Keeps the most recently obtained object from this iterator.
	 * Initially it is set to NOT_SET. As the iterator is advanced,
	 * the next object is always fetched from the BlockingQueue,
	 * and it is obtained using {@link #getNext()}.
	 */
	private Object next = NOT_SET;

	/**
	 * Initializes the instance with the BlockingQueue to read from.
	 */
	public BlockingQueueIterator(BlockingQueue blockingQ) {
		this.queue = blockingQ;
	}

	/**
	 * Initializes the instance with a new BlockingQueue of the given capacity.
	 * @param capacity the size of the BlockingQueue
	 */
	public BlockingQueueIterator(int capacity) {
		// Bounded queue: put blocks while capacity elements are waiting. LinkedBlockingQueue
		// rejects a capacity of zero or less with IllegalArgumentException.
		queue = new LinkedBlockingQueue(capacity);
	}

	/**
	 * Enqueues the given object.
	 * @throws InterruptedException if the thread is interrupted while it is waiting
	 * for an enqueuing opportunity
	 */
	public void put(Object obj) throws InterruptedException {
		queue.put(obj);
	}
	
	/**
	 * Closes the iteration by enqueuing the END.
	 * @throws InterruptedException should never be thrown for our use-case
	 */
	public void close() throws InterruptedException {
		// Must be the producer's last put. A consumer sees false from hasNext once it reaches this
		// marker.
		queue.put(END);
	}

	/**
	 * Advances the iterator, storing the next object.
	 * @throws InterruptedException if interrupted while waiting.
	 */
	private void fetch() throws InterruptedException {
		// Takes from the queue only when no element is held, so repeated hasNext calls block at
		// most once and do not consume extra elements.
		if (next == NOT_SET) {
			//end-user has read the last object, fetch the next from queue
			next = queue.take();
		}
	}

	/**
	 * Tells whether there are more objects in the queue.
	 * @return true if there is more stuff to consume in the queue
	 * @throws InterruptedException if interrupted while waiting for queue
	 */
	public boolean hasNext() throws InterruptedException, ExecutionException {
		fetch();
		// After END has been taken it stays in next, so every later hasNext also returns false
		// without touching the queue.
		if (next == END) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the next object., blocking until it comes from the queue.
	 * @return the elem
	 * @throws InterruptedException if the thread is interrupted while waiting for
	 * elements
	 */
	public Object getNext() throws InterruptedException, ExecutionException {
		// Blocks like hasNext until an element or END arrives. It throws NoSuchElementException
		// once END has been read.
		if (hasNext()) {
			Object ret = next;
			next = NOT_SET;
			return ret;
		} else {
			throw new NoSuchElementException();
		}
	}

}
