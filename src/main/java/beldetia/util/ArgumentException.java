package beldetia.util;

/**
 * Thrown by {@link CLQ} when a command line argument is missing or has no value.
 */
public class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}
