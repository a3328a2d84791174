package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.processors.ConcurrentProcessors;

/**
 * Pooled processor that hands out results as soon as they are finished.
 */
public final class UnorderedPooledWorkUnitProcessor extends PooledWorkUnitProcessorBase {

    public UnorderedPooledWorkUnitProcessor() {
        super(ConcurrentProcessors.UNORDERED);
    }
}
