package beldetia.marvin.util;

/**
 * Receives named requests: a message name and its argument.
 */
public interface CallbackIface {

    /**
     * Handles a request.
     * @param msg the name of the request
     * @param arg the argument, or null
     * @return the result of the request, or null
     */
    Object callback(String msg, Object arg);
}
