package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Source of the inputs a ConcurrentProcessor hands to its work units. The processors read it
 * under a lock, so implementations need not be thread-safe.
 */
public interface InputProducer<T> {

    /**
     * May block until it is known whether another input follows.
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    T getNext() throws InterruptedException, ExecutionException;

    /**
     * Releases the resources of the producer. Producers without any keep this no-op.
     */
    default void close() throws ExecutionException {
    }
}
