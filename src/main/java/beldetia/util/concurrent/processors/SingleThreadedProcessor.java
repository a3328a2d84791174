/*
 * Runs inputs through one work unit on the calling thread: getNext pulls an input from the
 * producer, sets it on the work unit and returns the result of call, wrapping any exception in
 * ExecutionException. The factory must be set before the first getNext, because it creates the
 * single work unit at once and that unit is reused for every input. start, cleanup and
 * awaitTermination have nothing to do here.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

class SingleThreadedProcessor implements ConcurrentProcessor {

    /**
     * volatile so that a cancel issued from another thread is seen by isCanceled.
     */
    private volatile boolean canceled;

    private WorkUnit workUnit;

    private InputProducer inputProducer;

    /**
     * This implementation does nothing, because there is no thread in this
     * impementation.
     * @param timeout
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public void awaitTermination(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
         // nothing to do here.
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setWorkUnitFactory(WorkUnitFactory fact) {
        try {
            // Creation failures become unchecked because this setter declares no checked
            // exception.
            workUnit = fact.createWorkUnit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void setWorkUnitInputProducer(InputProducer inputProducer) {
        this.inputProducer = inputProducer;
    }

    /**
     * Do nothing.
     * @throws java.util.concurrent.ExecutionException
     */
    @Override
    public void start() throws ExecutionException {
//        no thread to start
    }

    @Override
    public Object getNext() throws InterruptedException, ExecutionException {
        // Checking first turns an exhausted producer into NoSuchElementException instead of
        // passing the producer's end value to the work unit.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        workUnit.setInput(inputProducer.getNext());
        try {
            return workUnit.call();
        } catch (Exception ex) {
            throw new ExecutionException(ex);
        }
    }

    @Override
    public boolean hasNext() throws InterruptedException, ExecutionException {
        return inputProducer.hasNext();
    }

    /**
     * NO OP.
     * @throws java.util.concurrent.TimeoutException
     */
    @Override
    public void cleanup(long timeoutInMillis) throws InterruptedException, ExecutionException, TimeoutException {
//        ignored
    }

    /**
     * NO OP.
     * @throws java.util.concurrent.TimeoutException
     */
    @Override
    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException {
//        ignored
    }

    /**
     * Not supported by this class
     * @param threadCount
     */
    @Override
    public void setWorkerThreadCount(int threadCount) {
        // Only the caller thread is ever used, so there is no worker count to change.
        throw new UnsupportedOperationException();
    }
}
