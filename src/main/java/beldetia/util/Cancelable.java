package beldetia.util;

/**
 * A task or processor that can be asked to stop its work.
 */
public interface Cancelable {

    /**
     * Asks the running work to stop as soon as possible.
     */
    void cancel();

    /**
     * @return true once cancel has been called
     */
    boolean isCanceled();
}
