package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;

/**
 * Carries the error of a failed plugin run together with the plugin instance, so that the
 * instance can go back to its pool.
 */
public class PluginExecutionException extends Exception {

    private transient CalculatorPlugin plugin;

    public PluginExecutionException(CalculatorPlugin plugin, Throwable cause) {
        super(cause);
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }
}
