package beldetia.marvin.plugin;

import beldetia.license.CalculatorPluginLicenseNameConverter;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Base class of the calculation plugins. A plugin is created from its class name and the location
 * of the jar holding it, gets its parameters once, and then for each molecule checkMolecule,
 * setMolecule and run. Its results are then read by result type; an output class formats them.
 */
public abstract class CalculatorPlugin {

    /**
     * The manifest attribute naming the plugin class of a jar given without a class name.
     */
    private static final String PLUGIN_CLASS_ATTRIBUTE = "Plugin-Class";

    /** One class loader per jar location, shared by all instances created from it. */
    private static final Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

    /**
     * Creates a plugin. A null location loads the class through the class path; otherwise the
     * class comes from the jar at the location (a file path or an http(s) URL), and a null class
     * name is read from the jar's Plugin-Class manifest attribute. Plugins sold under a license
     * need it; an unlicensed one throws LicenseException.
     */
    public static CalculatorPlugin create(String className, String classLocation) throws PluginException {
        try {
            ClassLoader loader = CalculatorPlugin.class.getClassLoader();
            if (classLocation != null) {
                URL url = FindCodeBase.isURL(classLocation) ? new URL(classLocation)
                        : new File(classLocation).toURI().toURL();
                loader = getLoader(classLocation, url);
                if (className == null) {
                    className = readPluginClassName(url);
                }
            }
            String licenseName = CalculatorPluginLicenseNameConverter.getLicenseName(className);
            if (!licenseName.equals("-")) {
                LicenseHandler.getInstance().checkLicense(licenseName);
            }
            Class<?> pluginClass = Class.forName(className, true, loader);
            return (CalculatorPlugin) pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new PluginException(e);
        } catch (IOException e) {
            throw new PluginException(e);
        } catch (ClassCastException e) {
            throw new PluginException(className + " is not a calculator plugin");
        }
    }

    private static synchronized ClassLoader getLoader(String classLocation, URL url) {
        ClassLoader loader = loaders.get(classLocation);
        if (loader == null) {
            loader = new URLClassLoader(new URL[] { url }, CalculatorPlugin.class.getClassLoader());
            loaders.put(classLocation, loader);
        }
        return loader;
    }

    private static String readPluginClassName(URL jarURL) throws IOException, PluginException {
        JarURLConnection connection = (JarURLConnection) new URL("jar:" + jarURL + "!/").openConnection();
        Manifest manifest = connection.getManifest();
        String className = (manifest == null) ? null
                : manifest.getMainAttributes().getValue(new Attributes.Name(PLUGIN_CLASS_ATTRIBUTE));
        if (className == null) {
            throw new PluginException("No " + PLUGIN_CLASS_ATTRIBUTE + " in the manifest of " + jarURL);
        }
        return className;
    }

    /**
     * Loads a class through the loader of this plugin, as its output class "&lt;plugin
     * class&gt;Output" is loaded.
     * @return the class, or null if there is no such class
     */
    public Class loadClass(String name) {
        try {
            return Class.forName(name, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Whether the results can be read out right after a run, so that one instance runs molecule
     * after molecule. Otherwise each run gets an instance of a pool that is handed back when its
     * results have been written.
     */
    public boolean canRepeat() {
        return false;
    }

    /**
     * False when instances of the plugin must not run at the same time.
     */
    public boolean isMultiThreadedRunEnabled() {
        return true;
    }

    /**
     * Sets the parameters, given by their long names as the plugin configuration declares them.
     */
    public void setParameters(Properties params) throws PluginException {
    }

    /**
     * Throws if the plugin cannot calculate with the molecule.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
    }

    public abstract void setMolecule(Molecule mol) throws PluginException;

    /**
     * Runs the calculation on the molecule set last.
     * @return false if it failed; getResultMessage tells why
     */
    public abstract boolean run() throws PluginException;

    /**
     * The result types, in output order.
     */
    public abstract Object[] getResultTypes();

    /**
     * The name of a result type as a column header.
     */
    public String getTypeString(Object type) {
        return String.valueOf(type);
    }

    public abstract Object getResult(Object type) throws PluginException;

    public String getResultAsString(Object type, Object result) throws PluginException {
        return String.valueOf(result);
    }

    /**
     * The molecule the run produced, or null if it produces none.
     */
    public Molecule getResultMolecule() throws PluginException {
        return null;
    }

    /**
     * Why the last run failed, or a message about its result; null if there is none.
     */
    public String getResultMessage() {
        return null;
    }

    /**
     * A remark about the result of the last run, or null.
     */
    public String getRemark() {
        return null;
    }
}
