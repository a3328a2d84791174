/*
 * Tests suspend and resume of WorkerThreadBalancer using a worker thread that calls suspend and
 * must then be in the WAITING state. FillQueue reports a size only to the worker thread, so a
 * check of the queue size on the thread that calls resume sees 0 while the worker sees the value
 * the test set. The tests check that resume or an interrupt ends the wait, and that activeThreads
 * reads 1 while the worker is suspended and 2 after it returns. mainRuns runs the class's main
 * under a timeout and removes the logging setup it leaves behind.
 */
package beldetia.util.concurrent.util;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static java.time.Duration.ofSeconds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A worker suspended on a short output queue must wait on the balancer's condition, leaving the
 * lock to resume, and must come back when it is signalled or interrupted.
 */
class WorkerThreadBalancerTest {

	/**
	 * Output queue whose size the worker thread sees apart from everyone else, so that the fill
	 * level can change between resume's check and the worker's own.
	 */
	private static class FillQueue extends AbstractQueue<Object> {
		/**
		 * Set before the worker starts, so the worker's first call to size already gets
		 * workerSize.
		 */
		volatile Thread worker;
		volatile int workerSize;

		public int size() {
			// Every thread except the worker sees 0: with workerSize 200, the worker sees 200
			// while the test thread calling resume sees 0.
			return Thread.currentThread() == worker ? workerSize : 0;
		}

		public Iterator<Object> iterator() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Nothing is stored; the tests drive the balancer only through size.
		 */
		public boolean offer(Object o) {
			return false;
		}

		public Object poll() {
			return null;
		}

		public Object peek() {
			return null;
		}
	}

	private static Thread startSuspended(final WorkerThreadBalancer balancer, FillQueue queue,
			final AtomicReference<Throwable> outcome) throws InterruptedException {
		Thread worker = new Thread(() -> {
			try {
				balancer.suspend();
			} catch (Throwable t) {
				outcome.set(t);
			}
		});
		worker.setDaemon(true);
		queue.worker = worker;
		worker.start();
		// Polls every 10 ms, up to 500 times (about 5 s), for the WAITING state; a worker that
		// loops instead of waiting stays RUNNABLE and fails the assertion below.
		for (int i = 0; i < 500 && worker.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		assertEquals(Thread.State.WAITING, worker.getState(), "suspend must wait, not spin");
		return worker;
	}

	@Test
	void mainRuns() {
		Logger logger = Logger.getLogger("beldetia");
		Handler[] before = logger.getHandlers();
		try {
			assertTimeoutPreemptively(ofSeconds(10), () -> WorkerThreadBalancer.main(new String[0]));
		} finally {
			// main turns on FINE output for all beldetia loggers; the other tests don't want it
			logger.setLevel(null);
			// Handlers that were there before main ran are kept; only the ones added during the
			// run are removed.
			for (Handler h : logger.getHandlers()) {
				if (!Arrays.asList(before).contains(h)) {
					logger.removeHandler(h);
				}
			}
		}
	}

	@Test
	void resumeWakesASuspendedWorker() throws Exception {
		FillQueue queue = new FillQueue();
		WorkerThreadBalancer balancer = new WorkerThreadBalancer(100, 2, queue);
		AtomicReference<Throwable> outcome = new AtomicReference<Throwable>();
		Thread worker = startSuspended(balancer, queue, outcome);
		assertEquals(1, balancer.activeThreads.get());

		// Only the worker sees the new size, so any return from suspend has to come from the
		// worker rechecking after being signalled.
		queue.workerSize = 200;
		assertTimeoutPreemptively(ofSeconds(5), balancer::resume);
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertEquals(null, outcome.get());
		assertEquals(2, balancer.activeThreads.get());
	}

	@Test
	void resumeWakesASuspendedWorkerOnceTheQueueIsFull() throws Exception {
		// A real queue: both threads see the 200 elements added below, unlike with FillQueue.
		Queue<Object> queue = new ConcurrentLinkedQueue<Object>();
		WorkerThreadBalancer balancer = new WorkerThreadBalancer(100, 2, queue);
		Thread worker = new Thread(() -> {
			try {
				balancer.suspend();
			} catch (InterruptedException e) {
			}
		});
		worker.setDaemon(true);
		worker.start();
		// The same wait for the WAITING state as in startSuspended, but the state is not asserted.
		for (int i = 0; i < 500 && worker.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		for (int i = 0; i < 200; i++) {
			queue.add(i);
		}
		balancer.resume();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	void interruptEndsTheSuspension() throws Exception {
		FillQueue queue = new FillQueue();
		WorkerThreadBalancer balancer = new WorkerThreadBalancer(100, 2, queue);
		AtomicReference<Throwable> outcome = new AtomicReference<Throwable>();
		Thread worker = startSuspended(balancer, queue, outcome);

		worker.interrupt();
		worker.join(5000);
		assertFalse(worker.isAlive());
		// The interrupt leaves suspend as an InterruptedException, caught into outcome, and
		// activeThreads is back at 2, as after a resume.
		assertTrue(outcome.get() instanceof InterruptedException);
		assertEquals(2, balancer.activeThreads.get());
	}
}
