package beldetia.util.concurrent.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tries to minimize the number of worker threads that work in parallel and the number of
 * not yet consumed WUOutputs.
 * To achieve this the worker threads must be able to suspend and resume their work
 * as they finish working on a WorkUnitOutput. 
 */
public class WorkerThreadBalancer {
	
	private static Logger logger = Logger.getLogger(WorkerThreadBalancer.class.getName());
	
	/**
	 * Keeps track of the number of active threads.
	 * This number may increase by only the main thread runs,
	 * but may decrease by any worker thread.
	 * Must only be read/modified in a thread-safe way.
	 */
	protected AtomicInteger activeThreads = new AtomicInteger();
	/** Stores the estimated size of the WorkUnit queue. */
	private int unitSize;
	/** Stores how many threads are given to the worker unit generator. */
	private int threadCount;
	/** Synchronized queue that stores the outputs, has size() method. */
	private Queue outputQueue;

    /** Lock out race conditions. */
    private final Lock lock = new ReentrantLock();
    /** Blocks the worker main thread based on global status. */
    private final Condition condition = lock.newCondition();
	
	/**
	 * Creates a new instance.
	 * @param unitSize the average size of one work unit 
	 * 	(used in final calculations of threads)
	 * @param threadCount the number of threads assigned to WU generator.
	 * @param outputQueue the monitored outputQueue
	 */
	public WorkerThreadBalancer(int unitSize, int threadCount, 
			Queue outputQueue) {
		// All threadCount threads count as active from the start.
		activeThreads.set(threadCount);
		this.unitSize = unitSize;
		this.threadCount = threadCount;
		this.outputQueue = outputQueue;
	}
	
	/**
	 * Suspends the executing worker thread.
	 * There will always remain at least one active worker thread in the process
	 * that will never be suspended, that is the main thread.
	 * @throws InterruptedException when interrupted
	 */
	protected void suspend() throws InterruptedException {
		lock.lock();
		try {
			// This thread no longer counts while it is suspended. The finally block below adds it
			// back on every exit path, including exceptions.
			int activeCount = activeThreads.decrementAndGet();		
			try {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("activeCount=" + activeCount + ", " +
							"outputQueue.size()=" + outputQueue.size() + ": " + 
							"suspending");
				}

				//until too many output objects are waiting in the outputQueue
				while (activeCount*unitSize/2 >
						outputQueue.size()-threadCount*unitSize/2) {

					if (logger.isLoggable(Level.FINE)) {
						logger.fine("activeCount=" + activeCount + ", " +
								"outputQueue.size()=" + outputQueue.size() + ": " + 
								"suspending");
					}
					condition.await();
					//check activeCount again to see if it changed
					activeCount = activeThreads.get();
				}

			} finally {
				activeThreads.getAndIncrement();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Resumes the suspended worker threads.
	 * After the suspended threads have resumed, the activeThreads counter is not
	 * modified (calls same: activeThreads.get())
	 * because these threads will set it when they finished or suspended (again)
	 * @throws InterruptedException when interrupted
	 */
	protected void resume() throws InterruptedException {
		lock.lock();
		try {
			int activeCount = activeThreads.get();

			// The woken thread checks the queue size again in its own loop in suspend, so the
			// signal is sent whatever the size is now.
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("activeCount=" + activeCount + ", " +
						"outputQueue.size()=" + outputQueue.size() + ": " + 
						"signaling");
			}
			// Wakes at most one thread waiting on condition.
			condition.signal();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Tests this class.
	 * @param args not used
	 */
	public static void main(String[] args) throws Exception {
		// Sends FINE messages from the "beldetia" logger hierarchy to the console so the suspend
		// and signal decisions can be seen.
		Logger logger = Logger.getLogger("beldetia");
		logger.setLevel(Level.FINE);
		Handler handler = new ConsoleHandler();
		handler.setLevel(Level.FINE);
		logger.addHandler(handler);
		
		TestQ queue = new TestQ();
		WorkerThreadBalancer instance = new WorkerThreadBalancer(100, 2, queue);
		
		queue.setSize(160);
		instance.suspend();
		
		for (int i = 160; i < 200; i++) {
			queue.setSize(i);
			instance.resume();
		}
	}
	
	/**
	 * Queue whose only working member is size, settable through setSize. Every other method is a
	 * no-op.
	 */
	private static class TestQ implements Queue {
	
		private int size;
	
		public boolean add(Object o) {
			return false;
		}
	
		public Object element() {
			return null;
		}
	
		public boolean offer(Object o) {
			return false;
		}
	
		public Object peek() {
			return null;
		}
	
		public Object poll() {
			return null;
		}
	
		public Object remove() {
			return null;
		}
	
		public boolean addAll(Collection c) {
			return false;
		}
	
		public void clear() {
		}
	
		public boolean contains(Object o) {
			return false;
		}
	
		public boolean containsAll(Collection c) {
			return false;
		}
	
		public boolean isEmpty() {
			return false;
		}
	
		public Iterator iterator() {
			return null;
		}
	
		public boolean remove(Object o) {
			return false;
		}
	
		public boolean removeAll(Collection c) {
			return false;
		}
	
		public boolean retainAll(Collection c) {
			return false;
		}
		
		public void setSize(int size) {
			this.size = size;
		}
	
		public int size() {
			return size;
		}
	
		public Object[] toArray() {
			return null;
		}
	
		public Object[] toArray(Object[] a) {
			return null;
		}
	
	}
}
