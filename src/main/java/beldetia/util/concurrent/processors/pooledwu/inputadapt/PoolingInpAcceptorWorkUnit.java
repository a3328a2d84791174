package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.WorkUnit;

/**
 * Work unit of the pooled processors. Its input is a pooled work unit that already holds its own
 * input; it runs that work unit and gives it back to the adapter's pool, also when it fails.
 */
public class PoolingInpAcceptorWorkUnit implements WorkUnit {

    private PooledWorkUnitInputAdapter adapter;
    private WorkUnit workUnit;

    public PoolingInpAcceptorWorkUnit(PooledWorkUnitInputAdapter adapter) {
        this.adapter = adapter;
    }

    public void setInput(Object input) {
        workUnit = (WorkUnit) input;
    }

    public Object call() throws Exception {
        try {
            return workUnit.call();
        } finally {
            adapter.reuse(workUnit);
        }
    }

    /**
     * The class of the work units the adapter's factory makes, under which WorkUnitManager looks
     * up the thread count.
     */
    public Class getCoreWorkUnitClass() {
        return adapter.getCoreWorkUnitClass();
    }
}
