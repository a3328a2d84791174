package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

/**
 * Input producer that hands out work units instead of inputs: each is taken from a pool, or made
 * by the factory when the pool is empty, and is given the next input of the wrapped producer.
 * Finished work units come back to the pool through PoolingInpAcceptorWorkUnit.
 */
public class PooledWorkUnitInputAdapter implements InputProducer {

    private InputProducer inputProducer;
    private WorkUnitFactory wuFactory;
    private ConcurrentLinkedQueue pool = new ConcurrentLinkedQueue();
    private Class coreWorkUnitClass;

    /**
     * The first work unit is made here, so the class of the pooled work units is known before
     * any input is read.
     */
    public PooledWorkUnitInputAdapter(InputProducer inputProducer, WorkUnitFactory wuFactory) throws Exception {
        this.inputProducer = inputProducer;
        this.wuFactory = wuFactory;
        WorkUnit first = wuFactory.createWorkUnit();
        coreWorkUnitClass = first.getClass();
        pool.add(first);
    }

    public boolean hasNext() throws InterruptedException, ExecutionException {
        return inputProducer.hasNext();
    }

    /**
     * A factory failure is thrown wrapped in ExecutionException, and the input read is lost.
     */
    public Object getNext() throws InterruptedException, ExecutionException {
        Object input = inputProducer.getNext();
        WorkUnit workUnit = (WorkUnit) pool.poll();
        if (workUnit == null) {
            try {
                workUnit = wuFactory.createWorkUnit();
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }
        workUnit.setInput(input);
        return workUnit;
    }

    void reuse(WorkUnit workUnit) {
        pool.add(workUnit);
    }

    Class getCoreWorkUnitClass() {
        return coreWorkUnitClass;
    }
}
