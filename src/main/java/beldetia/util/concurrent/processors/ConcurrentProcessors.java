package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.pooledwu.InputOrderedPooledWorkUnitProcessor;
import beldetia.util.concurrent.processors.pooledwu.UnorderedPooledWorkUnitProcessor;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;
import beldetia.util.concurrent.util.CallableToWorkUnitAdapter;

/**
 * ConcurrentProcessor factory class.
 *
 */
public final class ConcurrentProcessors {

    /**
     * Process WorkUnit as soon as they are finished.
     * Work Units can complete out of order, therefore the objects in the output
     * colletion may have different ordering than the input collection.
     */
    public static final int UNORDERED = 0;

    /**
     * Processed work units result results in order of input work unit data.
     */
    public static final int IN_INPUT_ORDER = 1;

    /**
     * Process data in single thread. Execution order is also preserved.
     */
    public static final int SINGLE_THREADED = 2;

    /**
     * Static factory only. It cannot be instantiated.
     */
    private ConcurrentProcessors() {
    }

    /**
     * Each work unit the factory creates is a new CallableToWorkUnitAdapter.
     */
    public static final ConcurrentProcessor create(int order, InputProducer inputProducer) {
        return create(order, inputProducer, new WorkUnitFactory() {

            public WorkUnit createWorkUnit() throws Exception {
                return new CallableToWorkUnitAdapter();
            }
        });
    }

    /**
     * order must be UNORDERED, IN_INPUT_ORDER or SINGLE_THREADED. Any other value throws
     * IllegalArgumentException. SingleThreadedProcessor creates its only work unit as soon as the
     * factory is set, and wraps factory exceptions in RuntimeException.
     */
    public static final ConcurrentProcessor create(int order, InputProducer inputProducer, WorkUnitFactory factory) {

        ConcurrentProcessor p = null;

        switch (order) {
            case UNORDERED:
                p = new UnorderedWorkUnitProcessor();
                break;
            case IN_INPUT_ORDER:
                p = new InputOrderedWorkUnitProcessor();
                break;
            case SINGLE_THREADED:
                p = new SingleThreadedProcessor();
                break;
            default:
                throw new IllegalArgumentException("Unknown processor type: " + order);
        }
        p.setWorkUnitInputProducer(inputProducer);
        p.setWorkUnitFactory(factory);

        return p;
    }

    /**
     * Attempt to create specialized processor that reuses WorkUnits created
     * by the given factory.
     *
     * @param order
     * @param inputProducer
     * @param wuFactory
     * @return
     */
    public static final ConcurrentProcessor createPooledWu(int order, InputProducer inputProducer, WorkUnitFactory wuFactory) throws Exception {

        PooledWorkUnitInputAdapter p = null;

        // The adapter holds both the producer and the work unit factory. The processor receives
        // only the adapter as its input producer, and no factory is set on it.
        p = new PooledWorkUnitInputAdapter(inputProducer, wuFactory);

        ConcurrentProcessor ret = null;

        // SINGLE_THREADED is not accepted here and throws IllegalArgumentException, but only after
        // the adapter has been created.
        switch (order) {
            case UNORDERED:
                ret = new UnorderedPooledWorkUnitProcessor();
                break;
            case IN_INPUT_ORDER:
                ret = new InputOrderedPooledWorkUnitProcessor();
                break;
            default:
                throw new IllegalArgumentException("Unknown result order:" + order);
        }
        ret.setWorkUnitInputProducer(p);
        return ret;
    }
}
