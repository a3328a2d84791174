package beldetia.util;

/**
 * Decides what happens with an error of one item of a longer job.
 */
public interface ErrorProcessor {

    /**
     * Handles the error.
     *
     * @return true to ignore the error and go on, false to stop
     */
    boolean processError(Throwable e);
}
