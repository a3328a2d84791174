package beldetia.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * A reusable task: each input given by setInput is processed by the following call, which
 * returns its result.
 */
public interface WorkUnit extends Callable<Object> {

    void setInput(Object input) throws ExecutionException;
}
