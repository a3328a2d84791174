package beldetia.marvin.services;

/**
 * Thrown when a service cannot be called or its call fails.
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
