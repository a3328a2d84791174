package beldetia.util.concurrent.processors;

import java.util.concurrent.ExecutionException;

/**
 * WorkUnitData implementation that is used when preserving input order of WorkUnits is needed.
 * These instance will be  placed in the outputQueue prior to processing, therefore all
 * synchronized method will block until an input is available or an error occurs.
 */
class ScheduledWorkUnitData extends WorkUnitData {

    /**
     * Input starts as NOT_SET, and getInput blocks until setInput is called.
     */
    public ScheduledWorkUnitData() {
        super(NOT_SET);
    }

    public ScheduledWorkUnitData(Object input) {
        super(input);
    }

    public synchronized Object getInput() throws InterruptedException {
        while (input == NOT_SET) { wait(); }
        return input;
    }

    public synchronized void setInput(Object input) {
        super.setInput(input);
        // Each setter notifies so that a thread blocked in getInput or getResult rechecks its
        // condition.
        this.notify();
    }

    public synchronized void setResult(Object result) {
        super.setResult(result);
        this.notify();
    }

    public synchronized void setError(Throwable error) {
        super.setError(error);
        this.notify();
    }

    public synchronized Object getResult() throws InterruptedException, ExecutionException {
        // Returns once either a result or an error is set. For an error, the superclass then
        // throws ExecutionException.
        while (result == NOT_SET && error == null) { wait(); }
        return super.getResult();
    }
}
