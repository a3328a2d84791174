package beldetia.util.concurrent;

import beldetia.util.Cancelable;
import beldetia.util.concurrent.util.ConcurrentIterator;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Processor that reads inputs from an InputProducer, runs them through work units from a
 * WorkUnitFactory, and hands out results through the iterator methods. Cancel support comes from
 * Cancelable.
 */
public interface ConcurrentProcessor extends Cancelable, ConcurrentIterator {

    void setWorkUnitFactory(WorkUnitFactory factory);

    void setWorkUnitInputProducer(InputProducer inputProducer);

    /**
     * Implementations without worker threads may do nothing here, as SingleThreadedProcessor does.
     */
    void start() throws ExecutionException;

    /**
     * Attempt to cleanup resources until <code>timeoutInMillis</code>
     * milliseconds after the calling thread is interrupted, or forever if
     * <code>timeoutInMillis</code> is negative. This method does not block if
     * <code>timeoutInMillis</code> is 0, and it will return immediately after
     * calling <code>interrupt()</code> on its threads. Work units should
     * terminate as soon as possible.
     *
     * @param timeoutInMillis the time to wait after processor is interrupted
     *
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    void cleanup(long timeoutInMillis) throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * Indefinitely attempt to cleanup resources. Work units should terminate
     * as soon as possible.
     *
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    void cleanup() throws InterruptedException, ExecutionException, TimeoutException;

    /**
     * Set the number of threads <code>ConcurrentProcessor</code> will use for
     * parallel execution. If number of parallel threads is equal to 1 the object
     * will use only caller thread for execution.
     *
     * @param num number of worker threads.
     */
    void setWorkerThreadCount(int num);
}
