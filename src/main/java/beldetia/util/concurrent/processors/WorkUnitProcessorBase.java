/*
 * Runs one kind of work unit on several pooled threads and feeds each finished input into a
 * bounded output queue that the inherited iterator drains. start builds a sample work unit, may
 * pull the first input early to learn the thread count, then submits one Worker per thread. Each
 * Worker loops, pulling inputs through getNextInput0 and passing every outcome to the subclass's
 * postProcessData. The workers share the output queue, the canceled flag, the runningMates counter
 * and the first-error reference, and the last Worker to finish puts a POISON marker on the queue
 * to end the output. Callers set the factory, the producer and optionally the thread count before
 * start, read results through the iterator, and finish with cleanup, which cancels the workers and
 * waits for them.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.util.CallableToWorkUnitAdapter;
import beldetia.util.concurrent.util.LogUtil;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses decide how inputs are fetched (getNextInput) and where each finished WorkUnitData
 * goes (postProcessData); this class owns thread startup, cancellation and shutdown.
 */
abstract class WorkUnitProcessorBase extends WorkUnitDataIterator implements ConcurrentProcessor {

    // logging
    private static final Logger LOGGER = LogUtil.getLogger(WorkUnitProcessorBase.class);

    private WorkUnitFactory workUnitFactory;
    private InputProducer inputProducer;

    /**
     * Bounded to outputQueueCapacity; removeNext takes from it, and POISON entries mark the end of
     * the output.
     */
    protected LinkedBlockingQueue outputQueue;
    private int outputQueueCapacity;
    private int workerThreadCount;

    /**
     * Futures of the submitted workers, used by cancel and awaitWorkers; start and cancel lock on
     * the list itself while touching it.
     */
    private ArrayList futures = new ArrayList();

    // counts the other running workers; the last one to terminate puts the END marker on the queue
    protected AtomicInteger runningMates;
    // first error raised by a worker
    private AtomicReference producerError = new AtomicReference();

    /**
     * Volatile so that workers on pool threads see a cancel() at the top of their next loop pass.
     */
    private volatile boolean canceled;
    /**
     * Monitor for a producer that waits for room in the output queue; removeNext notifies it once
     * the queue drops below 80% of capacity.
     */
    protected Object inputProducerLock = new Object();
    protected boolean workerWaitsForRoomInOutputQueue = true;
    public DebugStat debugStat = new DebugStat();


    public WorkUnitProcessorBase() {
        // Capacity grows with the CPU count: 8 processors give 800 slots.
        outputQueueCapacity = Runtime.getRuntime().availableProcessors() * 100;
        outputQueue = new LinkedBlockingQueue(outputQueueCapacity);
    }


    public void setWorkUnitFactory(WorkUnitFactory factory) {
        this.workUnitFactory = factory;
    }

    public void setWorkUnitInputProducer(InputProducer producer) {
        this.inputProducer = producer;
    }

    public void setWorkerThreadCount(int count) {
        workerThreadCount = count;
    }


    /*
     * The start-method creates the WorkUnit, and a single WorkUnitData from the pre-processor.
     * It then determines the number of threads that will run the WorkUnit ensamble, and creates
     * the further instances by calling WorkUnitFactory.createWorkUnit.
     */
    public void start() throws ExecutionException {

        WorkUnit sampleWorkUnit;
        // create a single work unit
        try {
            // Failure to build even one work unit is logged and rethrown unchecked before any
            // thread is submitted.
            sampleWorkUnit = workUnitFactory.createWorkUnit();
        } catch (Exception e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.severe(LogUtil.stackTrace(e));
            }
            throw new RuntimeException(e);
        }

        // Get the first input value. It is not started, because the concurrent degree is not known yet.
        // (if the given work unit is not CallableToWorkUnitAdapter, we don't get data)
        Object sampleInput = WorkUnitData.NOT_SET;
        Callable<?> sampleCallable = sampleWorkUnit;
        try {
            // Only an adapter wraps a per-input Callable, so its first input is read now and
            // WorkUnitManager can size the pool from the real callable rather than the adapter.
            if (sampleWorkUnit instanceof CallableToWorkUnitAdapter) {
                WorkUnitData sampleInputWrapper = getNextInput0();
                if (sampleInputWrapper.getError() == null && !sampleInputWrapper.isPoison()) {
                    // For an error or poison wrapper, sampleCallable stays the sample work unit
                    // itself.
                    sampleCallable = (Callable<?>) sampleInputWrapper.getInput();
                }
                // The whole wrapper, even an error or poison one, is kept for the first worker so
                // the fetched input is not dropped.
                sampleInput = sampleInputWrapper;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interruption while fetching the sample input ends start before any worker is
            // submitted.
            return;
        }

        int concurrDegree = workerThreadCount;
        // Zero means no thread count was set, so WorkUnitManager chooses one from the sample
        // callable.
        if (concurrDegree == 0) { // then it is unknown, we should ask it from the pool
            concurrDegree = WorkUnitManager.getConcurrDegree(sampleCallable);
        }
        // Starts at degree minus one so that getAndDecrement in a Worker returns 0 for exactly one
        // of them; with 4 workers the returned values are 3, 2, 1 and 0.
        runningMates = new AtomicInteger(concurrDegree - 1); // use this as latch to terminate

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(concurrDegree + " thread(s) will be started for work unit " + sampleCallable.getClass().getName());
        }
        // With a degree of zero no worker is submitted.
        if (concurrDegree == 0) {
            return;
        }

        // start workers
        try {
            // create first worker explicitly - it would not make sense to create a redundant work unit instance
            Worker firstWorker;
            // NOT_SET means no adapter input was read; otherwise the pre-fetched wrapper is handed
            // to this first worker.
            if (sampleInput == WorkUnitData.NOT_SET) {
                firstWorker = new Worker(sampleWorkUnit);
            } else {
                firstWorker = new Worker(sampleWorkUnit, (WorkUnitData) sampleInput);
            }

            Future<?> future = WorkUnitManager.submit(firstWorker);
            synchronized (futures) {
                futures.add(future);
            }

            // start next mates
            for (int i = 1; i < concurrDegree; i++) {
                // Each further worker gets its own work unit from the factory and fetches all of
                // its inputs itself.
                WorkUnit anotherWorkUnit = workUnitFactory.createWorkUnit();
                Worker worker = new Worker(anotherWorkUnit);
                synchronized (futures) {
                    futures.add(WorkUnitManager.submit(worker));
                }
            }
        } catch (Throwable e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.severe("An error occurred during start: " + LogUtil.stackTrace(e));
            }
            // put END signal on the queue
            if (futures.size() == 0) {
                // if there weren't any threads started, then put an END signal on the queue, to mark it as "OPEN"
                while (true) {
                    try {
                        // With no worker running, nothing else would put the END marker, so it
                        // goes in here, retrying on interruption, so that a reader blocked in
                        // removeNext is released.
                        outputQueue.put(new WorkUnitData(WorkUnitData.POISON));
                        break;
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            } else {
                // cancel the workers already started; this also puts an END signal on the queue
                cancel();
            }
            // An ExecutionException passes through unchanged; any other throwable is wrapped in a
            // RuntimeException.
            if (e instanceof ExecutionException) {
                throw (ExecutionException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * @param inputProducer the producer of the input objects
     * @return the next input object that will be processed by a work unit.
     */
    protected abstract WorkUnitData getNextInput(InputProducer inputProducer) throws InterruptedException, ExecutionException;

    /**
     * Turns an interruption into an error wrapper holding a CancellationException, with the
     * interrupt flag restored, and any other throwable into an error wrapper, so a source failure
     * reaches the worker as a data item rather than as an exception.
     */
    protected WorkUnitData getNextInput0() throws InterruptedException, ExecutionException {
        try {
            return getNextInput(inputProducer);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            WorkUnitData sourceErrorWrapper = new WorkUnitData((Object) null);
            sourceErrorWrapper.setError(new CancellationException());
            return sourceErrorWrapper;
        } catch (Throwable sourceError) {
            WorkUnitData sourceErrorWrapper = new WorkUnitData((Object) null);
            sourceErrorWrapper.setError(sourceError);
            return sourceErrorWrapper;
        }
    }

    protected abstract void postProcessData(WorkUnitData outWrapper) throws InterruptedException;

    /**
     * Stores the result or the error on the same wrapper it was given; the finally block hands
     * that wrapper to postProcessData whether call succeeded or threw.
     */
    protected void process(WorkUnit workUnit, WorkUnitData inWrapper) throws Exception {
        try {
            workUnit.setInput(inWrapper.getInput());
            Object outObj = workUnit.call();

            inWrapper.setResult(outObj);
        } catch (InterruptedException e) { // handle "sleep", "join" and "java.nio" interruptions
            // Interruptions inside call become a CancellationException on the item, and the
            // interrupt flag is restored for the worker loop to see.
            inWrapper.setError(new CancellationException());
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine(LogUtil.stackTrace(t));
            }
            inWrapper.setError(t);
        } finally {
            postProcessData(inWrapper);
        }
    }


    @Override
    protected WorkUnitData removeNext() throws InterruptedException, ExecutionException {
        // Blocks until either a result or a POISON marker arrives.
        WorkUnitData next = (WorkUnitData) outputQueue.take();
        // Integer arithmetic: with capacity 800 the producer is notified once fewer than 640
        // entries remain (800 * 4 / 5).
        if (workerWaitsForRoomInOutputQueue && outputQueue.size() < outputQueueCapacity * 4 / 5) {
            // there is room in the output queue again: wake up a waiting producer
            synchronized (inputProducerLock) {
                inputProducerLock.notify();
            }
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            // Queue-size statistics are gathered only while FINE logging is enabled.
            debugStat.record();
        }

        return next;
    }


    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException {
        // Long.MAX_VALUE gives no practical deadline.
        cleanup(Long.MAX_VALUE);
    }

    public void cleanup(long timeoutMillis) throws InterruptedException, ExecutionException, TimeoutException {
        Timeout timeout = new Timeout(timeoutMillis);

        Throwable resumeError = null;
        // Cancelling first stops the workers and queues a POISON marker, so the draining loop
        // below reaches its end.
        cancel();

        // unblocking the result wrappers
        while (hasNext()) {
            try {
                getNext();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (CancellationException e) {
                // ok
                // this is not really interesting - entries that have been processed during cancellation
            } catch (ExecutionException e) {
                // Cancellation causes are expected during shutdown and ignored; for other errors a
                // later one replaces an earlier one, so only the last is kept.
                if (!(e.getCause() instanceof CancellationException)) {
                    resumeError = e;
                }
            } catch (Throwable t) {
                resumeError = t;
            }
            if (resumeError != null && LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("Error while \"unblocking\" results: " + LogUtil.stackTrace(resumeError));
            }
        }

        // waiting for the workers
        if (producerError.get() == null) {
            // Workers are awaited only when none of them recorded an error; otherwise that first
            // recorded error is reported and the wait is skipped.
            Throwable workerError = awaitWorkers(timeout);
            if (workerError != null) {
                resumeError = workerError;
            }
        } else {
            resumeError = (Throwable) producerError.get();
        }
        if (resumeError != null) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.severe(LogUtil.stackTrace(resumeError));
            }
            // The error is rethrown under its own checked type where it has one, and any other
            // throwable is wrapped in an ExecutionException.
            if (resumeError instanceof InterruptedException) {
                throw (InterruptedException) resumeError;
            } else if (resumeError instanceof ExecutionException) {
                throw (ExecutionException) resumeError;
            } else if (resumeError instanceof TimeoutException) {
                throw (TimeoutException) resumeError;
            } else {
                throw new ExecutionException(resumeError);
            }
        }
    }


    public void cancel() {
        // Set before anything else so that workers checking the flag stop fetching new inputs.
        canceled = true;
        int cancelledCount = 0;
        // The END marker is put from a new thread, so cancel itself does not block when the output
        // queue is full.
        wakeOutputQueueWaiter();

        synchronized (futures) {
            for (Iterator iter = futures.iterator(); iter.hasNext();) {
                try {
                    // cancel(true) interrupts running workers; the count includes only futures
                    // that accepted the cancellation.
                    if (((Future<?>) iter.next()).cancel(true)) {
                        cancelledCount++;
                    }
                } catch (Throwable e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.severe("Error while canceling long running work units" + LogUtil.stackTrace(e));
                    }
                }
            }
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("cancelWorkers: " + cancelledCount + " worker(s) cancelled");
        }
    }


    private void wakeOutputQueueWaiter() {
        Runnable shutdownNotifierThread = new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // Retries on interruption until the marker is actually in the queue.
                        outputQueue.put(new WorkUnitData(WorkUnitData.POISON));
                        break;
                    } catch (InterruptedException e) {
                        // we must make sure that it is put into the queue
                        if (LOGGER.isLoggable(Level.INFO))
                            LOGGER.log(Level.INFO, "interrupted", e);
                    }
                }
            }
        };
        new Thread(shutdownNotifierThread).start();
    }

    public boolean isCanceled() {
        return canceled;
    }


    private Throwable awaitWorkers(Timeout timeout) {
        Throwable resumeError = null;
        // Each future is waited on with the value taken from timeout; cancellation and timeout are
        // ignored, and for any other failure the last one seen is returned.
        for (Iterator iter = futures.iterator(); iter.hasNext();) {
            try {
                ((Future<?>) iter.next()).get(timeout.getTimeout(), TimeUnit.MILLISECONDS);
            } catch (CancellationException e) {
            } catch (TimeoutException e) {
            } catch (Throwable t) {
                resumeError = t;
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.severe("Error in worker: " + LogUtil.stackTrace(t));
                }
            }
        }
        return resumeError;
    }


    /**
     * Wraps one real work unit in the fetch-process loop and is itself a WorkUnit so that
     * WorkUnitManager can submit it.
     */
    private class Worker implements WorkUnit {

        private WorkUnit workUnit;
        /**
         * NOT_SET marks a worker that has no pre-fetched input.
         */
        private WorkUnitData firstInput = WorkUnitData.NOT_SET;
        private int processedCount;


        private Worker(WorkUnit workUnit) throws Exception {
            this.workUnit = workUnit;
        }

        /**
         * NOT_SET is the "no first input" sentinel, so it cannot be passed as a real input.
         */
        private Worker(WorkUnit workUnit, WorkUnitData firstInput) throws Exception {
            this.workUnit = workUnit;
            if (firstInput == WorkUnitData.NOT_SET) {
                throw new IllegalArgumentException("firstInput should not be NOT_SET");
            }
            this.firstInput = firstInput;
        }

        public void setInput(Object o) {
            // Inputs come from the producer inside call, so setting one from outside is not
            // supported.
            throw new UnsupportedOperationException();
        }

        public Object call() throws Exception {

            try {
                // A pre-fetched input gets the same treatment as an item taken in the loop below.
                if (firstInput != WorkUnitData.NOT_SET) {
                    // A POISON first input means the producer had nothing, so the worker returns
                    // at once; the finally block still decrements runningMates.
                    if (firstInput.isPoison()) { // no data to process
                        return null;
                    }
                    if (firstInput.getError() == null) {
                        process(workUnit, firstInput);
                        processedCount++;
                    } else {
                        postProcessData(firstInput);
                    }
                }
                while (true) {
                    // Checked before each fetch, so a cancellation takes effect between items
                    // rather than during one.
                    if (Thread.currentThread().isInterrupted() || canceled) { // algorithm was cancelled
                        break;
                    }
                    WorkUnitData inWrap = getNextInput0();
                    if (inWrap.isPoison()) { // no more data to process
                        break;
                    }
                    // Inputs that carry the producer's error are not passed to process; they go to
                    // postProcessData as failed items, as a failed work unit does.
                    if (inWrap.getError() == null) {
                        process(workUnit, inWrap);
                        processedCount++;
                    } else {
                        postProcessData(inWrap);
                    }
                }
            } catch (InterruptedException e) { // sleep, join, java.nio
                Thread.currentThread().interrupt(); // restore the interrupted status
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Cancelled -- no action: " + LogUtil.stackTrace(e));
                }
            } catch (Throwable t) {
                // Only the first error from any worker is kept, and cancel then stops the rest.
                producerError.compareAndSet(null, t);
                if (LOGGER.isLoggable(Level.SEVERE)) {
                    LOGGER.severe("Error while processing callable producer: " + LogUtil.stackTrace(t));
                }
                cancel();
            } finally {
                // Runs on every exit path, so the countdown reaches zero even when a worker fails
                // or is interrupted.
                int runningMateCount = runningMates.getAndDecrement();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("WorkUnitProcessor worker terminating: interrupt status: " + Thread.currentThread().isInterrupted()
                            + ", processedCount=" + processedCount + ", running mates: " + runningMateCount);
                }

                // Only the worker that reads 0 puts the end marker on the queue.
                if (runningMateCount == 0) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("Last WorkUnitProcessor worker terminating: ouput queue size=" + outputQueue.size());
                    }
                    // the last worker marks the end of the output
                    WorkUnitData openMarker = new WorkUnitData(WorkUnitData.POISON);
                    while (true) {
                        try {
                            // Retries on interruption, because the reader relies on this marker to
                            // stop.
                            outputQueue.put(openMarker);
                            break;
                        } catch (InterruptedException e2) {
                            // ok we must make sure that it is put into the queue
                        }
                    }
                }
            }
            return null;
        }
    }


    /**
     * Records the output queue size on each removeNext call to track its minimum, maximum and
     * average.
     */
    private class DebugStat {

        private int count = 0;
        private int min = Integer.MAX_VALUE;
        private int max = 0;
        private int sum = 0;


        public void record() {
            count++;
            int oqSize = outputQueue.size();
            min = Math.min(min, oqSize);
            max = Math.max(max, oqSize);
            sum += oqSize;

            // Every 10000 records it prints the figures and resets them; a sum of 5,000,000 over
            // 10000 records prints an average of 500.
            if (count % 10000 == 0) {
                System.out.println("oqSizeMin=" + min + ", oqSizeMax=" + max + ", oqSizeAvg=" + (sum / count));
                count = 0;
                min = Integer.MAX_VALUE;
                max = 0;
                count = 0;
                sum = 0;
            }
        }
    }
}
