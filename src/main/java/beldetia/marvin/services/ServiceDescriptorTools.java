package beldetia.marvin.services;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.plugin.PluginManager;
import beldetia.marvin.util.ExternalFileLoader;

import java.io.InputStream;

/**
 * Finds the service configuration: /xjars/services.xml on the class path, or else
 * plugins/services.xml beside the program, as the plugin configuration is found.
 */
public class ServiceDescriptorTools {

    private static final String CONFIG_FILE = "services.xml";

    public static ServiceDescriptorReader getDefaultServiceDescriptorReader() {
        return new ServiceDescriptorReader();
    }

    /**
     * @return the configuration, or null if there is none
     */
    public static InputStream getServiceDescriptorConfigurationAsStream() {
        InputStream is = BasicEnvironment.getResourceAsStream(PluginManager.class, "/xjars/" + CONFIG_FILE);
        if (is == null) {
            is = new ExternalFileLoader("plugins/" + CONFIG_FILE).openFileOutJar();
        }
        return is;
    }
}
