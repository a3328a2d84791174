package beldetia.marvin.plugin;

/**
 * Anchor of the plugin resources: the plugin configuration (/xjars/calc.properties and the files
 * its rcfiles key names) is looked up through the class loader of this class.
 */
public class PluginManager {
}
