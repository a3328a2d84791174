package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

/**
 * Runs several work units one after the other on the same thread. Its input and its result are
 * arrays with one element for each unit, in unit order.
 */
public class CompositeWorkUnit implements WorkUnit {

    protected WorkUnit[] workUnits = null;

    public CompositeWorkUnit(WorkUnit[] workUnits) {
        this.workUnits = workUnits;
    }

    /**
     * The input must be an Object[] holding one input for each unit.
     */
    @Override
    public void setInput(Object input) throws ExecutionException {
        Object[] inputs = (Object[]) input;
        for (int i = 0; i < workUnits.length; i++) {
            workUnits[i].setInput(inputs[i]);
        }
    }

    /**
     * An exception from any unit ends the call, and the results of the others are lost.
     */
    @Override
    public Object call() throws Exception {
        Object[] results = new Object[workUnits.length];
        for (int i = 0; i < workUnits.length; i++) {
            results[i] = workUnits[i].call();
        }
        return results;
    }
}
