/*
 * Builds a shared registry of Marvin addons by collecting .jar files from up to three addon
 * directories, wrapping them in one URLClassLoader whose parent is this class's loader, and
 * loading each MarvinAddon provider found through it. The constructor must keep its order: the
 * directory fields are resolved first, createClassLoader reads them, and loadAddons then searches
 * the resulting loader. The shared instance is made lazily by getAddonRegistry and can be replaced
 * with setAddonRegistry. Jars registered later reach new service lookups but never change the
 * addon list, which is filled only during construction.
 */
package beldetia.marvin.spi.addon;

import beldetia.marvin.logger.MarvinLogger;
import beldetia.marvin.util.CxnJarUtil;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public class DefaultAddonRegistry implements AddonRegistry {

    private static AddonRegistry instance;

    private static final String ADDON_DIRECTORY_NAME = "addon";

    /**
     * Name of the environment variable read by getEnvironmentAddonDirectory; an unset or empty
     * value gives no directory from this source.
     */
    private static final String BELDETIA_ADDON_DIRECTORY_ENVIRONMENT_NAME = "chemaxonon_addon_dir";

    /**
     * In jar directory containing addon jars.
     */
    private final File jarAddonDirectory;
    /**
     * Addon folder under the user's dot directory, or null when it is not an existing directory.
     */
    private final File userAddonDirectory;
    /**
     * Directory named by the environment variable, or null when it is unset, empty, not a
     * directory, or unreadable.
     */
    private final File environmentAddonDirectory;

    /**
     * registerJarUrl replaces this field rather than changing the loader, and getServiceLoader
     * reads it on each call.
     */
    private URLClassLoader classLoader = null;

    /**
     * List of addons to be registered in this registry.
     */
    private final List<MarvinAddon> addons = new ArrayList<MarvinAddon>();

    private DefaultAddonRegistry() {
        jarAddonDirectory = getJarAddonDirectory();
        userAddonDirectory = getUserAddonDirectory();
        environmentAddonDirectory = getEnvironmentAddonDirectory();

        classLoader = createClassLoader();

        loadAddons();
    }

    private void loadAddons() {
        ServiceLoader<MarvinAddon> serviceLoader = getServiceLoader(MarvinAddon.class);
        serviceLoader.reload();

        Iterator<MarvinAddon> iterator = serviceLoader.iterator();
        while (iterator.hasNext()) {
            // A provider that fails to load is logged and skipped, so one broken addon does not
            // stop the rest from loading.
            try {
                this.addons.add(iterator.next());
            } catch (Exception | ServiceConfigurationError e) {
                MarvinLogger.getMarvinLogger().info("An Addon can not be loaded.");
                MarvinLogger.getMarvinLogger().throwing("DefaultAddonRegistry",
                        "loadAddons", e);
            }
        }
    }

    private URLClassLoader createClassLoader() {
        final List<URL> urls = new ArrayList<URL>();
        urls.addAll(collectJarUrls(jarAddonDirectory));
        urls.addAll(collectJarUrls(userAddonDirectory));
        urls.addAll(collectJarUrls(environmentAddonDirectory));

        // Jars are added in jar, user, environment directory order.
        return URLClassLoader.newInstance(urls.toArray(new URL[0]), getClass().getClassLoader());
    }

    private List<URL> collectJarUrls(File jarDirectory) {
        final List<URL> urls = new ArrayList<URL>();

        // A null directory means that source is absent and adds no URLs.
        if (jarDirectory != null) {
            for (String file : jarDirectory.list()) {
                // The match is case-sensitive, so a file named X.JAR is skipped.
                if (file.endsWith(".jar")) {
                    File f = new File(jarDirectory.getAbsolutePath() + "/" + file);
                    try {
                        urls.add(f.toURI().toURL());
                    } catch (MalformedURLException e) {
                        MarvinLogger.getMarvinLogger().
                                throwing(this.getClass().getSimpleName(),
                                "<init>", e);
                    }
                }
            }
        }

        return urls;
    }

    private File getEnvironmentAddonDirectory() {
        try {
            final Map<String, String> env = System.getenv();
            final String environmentAddonDirectoryPath = env.get(BELDETIA_ADDON_DIRECTORY_ENVIRONMENT_NAME);
            if (environmentAddonDirectoryPath != null
                    && !environmentAddonDirectoryPath.equals("")) {
                final File environmentAddonDirectory = new File(environmentAddonDirectoryPath);
                if (isExistingDirectory(environmentAddonDirectory)) {
                    return environmentAddonDirectory;
                }
            }
        } catch (SecurityException ex) {
            MarvinLogger.getMarvinLogger().
                    throwing("DefaultAddonRegistry",
                    "getEnvironmentAddonDirectory",
                    ex);
        }
        return null;
    }

    private File getUserAddonDirectory() {
        // For example, a dot directory of /home/u/.app gives /home/u/.app/addon/.
        final File userAddonDirectory = new File(DotfileUtil.getDotDir() + "/" + ADDON_DIRECTORY_NAME + "/");

        if (isExistingDirectory(userAddonDirectory)) {
            return userAddonDirectory;
        }
        return null;
    }

    private boolean isExistingDirectory(File file) {
        if (null != file && file.exists() && file.isDirectory()) {
            return true;
        }
        return false;
    }

    private File getJarAddonDirectory() {
        final String jarPath = CxnJarUtil.getJarPath(getClass().getName());
        if (jarPath != null) {
            // Caution! The addon directory should be in the directory containing
            // the module jars!
            final String addonDirectoryPath =
                    jarPath.substring(0, jarPath.lastIndexOf("/") + 1)
                    + ADDON_DIRECTORY_NAME + "/";
            final File jarDirectory = new File(addonDirectoryPath);
            if (isExistingDirectory(jarDirectory)) {
                return jarDirectory;
            }
        }
        return null;
    }

    /**
     * This returns the addon registry. If there isn't any registry yet, then it
     * creates one (and loads the addons into it).
     *
     * @return the addon registry
     */
    public static AddonRegistry getAddonRegistry() {
        // The first call also scans the directories and loads the addons; after
        // setAddonRegistry(null), the next call builds a fresh registry.
        if (instance == null) {
            instance = new DefaultAddonRegistry();
        }
        return instance;
    }

    /**
     * Set the addon registry.
     * @param registry new registry
     */
    public static void setAddonRegistry(AddonRegistry registry) {
        instance = registry;
    }

    @Override
    public <S> ServiceLoader<S> getServiceLoader(Class<S> type) {
        // A new ServiceLoader is made on each call, so jars registered after construction are
        // visible here.
        return ServiceLoader.load(type, classLoader);
    }

    /**
     * Register the urls of the jar files to the class loader.
     *
     * @param urls One or more URL's of the jar file.
     */
    @Override
    public void registerJarUrl(URL... urls) {
        if (urls.length == 0) {
            return;
        }
        // The new loader delegates to the previous one, so jars found earlier stay reachable.
        if (classLoader != null) {
            // Create a new class loader over the given jars, delegating to the previous one.
            classLoader = URLClassLoader.newInstance(urls, classLoader);
        } else {
            classLoader = URLClassLoader.newInstance(urls);
        }
    }

    /**
     * @return the addons
     */
    @Override
    public List<MarvinAddon> getAddons() {
        // Returns the internal list itself, so changes made by callers show up in later calls.
        return addons;
    }
}
