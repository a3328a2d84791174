/*
 * Holds the input, result or error of one processing step, using NOT_SET as a marker for fields
 * not yet filled and POISON as an input that tells consumers to stop. Input and result can each be
 * set once, and result and error exclude each other. getResult rethrows a stored error wrapped in
 * ExecutionException.
 */
package beldetia.util.concurrent.processors;

import java.util.concurrent.ExecutionException;

/**
 * Value object class used by the work unit processors to store
 * input(data), result or error.
 */
class WorkUnitData {
    /**
     * NOT_SET is a distinct instance compared by identity, so an unfilled field is told apart from
     * a real null input or result.
     */
    public static final WorkUnitData NOT_SET = new WorkUnitData(null);
    public static final Object POISON = new Object();//Poison pill

    protected Object input = NOT_SET;
    protected Object result = NOT_SET;
    protected Throwable error;

    public WorkUnitData(Object input) {
        this.input = input;
    }

    protected Object getInput() throws InterruptedException {
        return input;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isPoison() throws InterruptedException {
        return getInput() == POISON;
    }

    public void setError(Throwable error) {
        if (error == null) {
            throw new NullPointerException();
        }
        if (result != NOT_SET){
            throw new IllegalStateException("Result already set");
        }
        this.error = error;
    }

    /**
     * An error takes precedence over a result; asking before either is set throws
     * IllegalStateException instead of returning the marker.
     */
    public Object getResult() throws InterruptedException, ExecutionException {
        if (error != null) {
            throw new ExecutionException(error);
        }
        if (result == NOT_SET) {
            throw new IllegalStateException("Neither result, nor error");
        }
        return result;
    }

    public void setResult(Object result) {
        if (this.result != NOT_SET){
            throw new IllegalStateException("Result already set");
        }
        if (error != null){
            throw new IllegalStateException("Error already set to " + error);
        }
        this.result = result;
    }

    public void setInput(Object input) {
        if (this.input != NOT_SET){
            throw new IllegalStateException("Input already set");
        }
        this.input = input;
    }
}
