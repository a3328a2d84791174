package beldetia.marvin.plugin;

/**
 * Thrown when a calculation plugin cannot be created, configured or run.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }
}
