package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.processors.ConcurrentProcessors;

/**
 * Pooled processor that hands out results in the order of the inputs.
 */
public final class InputOrderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase {

    public InputOrderedPooledWorkUnitProcessor() {
        super(ConcurrentProcessors.IN_INPUT_ORDER);
    }
}
