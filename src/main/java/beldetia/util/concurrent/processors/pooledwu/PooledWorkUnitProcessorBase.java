/*
 * Runs pooled work units through an inner processor while callers see the usual
 * ConcurrentProcessor interface. setWorkUnitInputProducer casts the producer to
 * PooledWorkUnitInputAdapter. It then builds the inner processor with ConcurrentProcessors.create,
 * using the stored order and a factory whose PoolingInpAcceptorWorkUnits are bound to that same
 * adapter. Each inner work unit therefore gets a pooled work unit as its input, runs it and gives
 * it back to the adapter's pool. Every method except setWorkUnitFactory forwards to the inner
 * processor, so the producer has to be set before any of them is called.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PoolingInpAcceptorWorkUnit;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Runs the pooled work units of a PooledWorkUnitInputAdapter on a work unit processor of the
 * given order, whose own work units are PoolingInpAcceptorWorkUnits.
 */
abstract class PooledWorkUnitProcessorBase implements ConcurrentProcessor {

    /**
     * The order constant from ConcurrentProcessors, fixed by the subclass constructor and passed
     * on to create.
     */
    private int order;
    /**
     * Null until setWorkUnitInputProducer runs; setting a producer again replaces it with a new
     * processor.
     */
    private ConcurrentProcessor processor;

    PooledWorkUnitProcessorBase(int order) {
        this.order = order;
    }

    /**
     * The producer must be a PooledWorkUnitInputAdapter.
     */
    public void setWorkUnitInputProducer(InputProducer inputProducer) {
        // A producer of any other type fails here with ClassCastException.
        final PooledWorkUnitInputAdapter adapter = (PooledWorkUnitInputAdapter) inputProducer;
        processor = ConcurrentProcessors.create(order, adapter, new WorkUnitFactory() {

            public WorkUnit createWorkUnit() {
                return new PoolingInpAcceptorWorkUnit(adapter);
            }
        });
    }

    /**
     * The work units come from the factory of the adapter.
     */
    public void setWorkUnitFactory(WorkUnitFactory factory) {
        // Always throws, because the inner factory is fixed when the producer is set.
        throw new UnsupportedOperationException();
    }

    public void setWorkerThreadCount(int num) {
        processor.setWorkerThreadCount(num);
    }

    public void start() throws ExecutionException {
        processor.start();
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        return processor.hasNext();
    }

    public Object getNext() throws InterruptedException, ExecutionException {
        return processor.getNext();
    }

    public void cleanup(long timeoutInMillis) throws InterruptedException, ExecutionException, TimeoutException {
        processor.cleanup(timeoutInMillis);
    }

    public void cleanup() throws InterruptedException, ExecutionException, TimeoutException {
        processor.cleanup();
    }

    public void cancel() {
        processor.cancel();
    }

    public boolean isCanceled() {
        return processor.isCanceled();
    }
}
