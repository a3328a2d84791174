package beldetia.license;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Default license manager object.
 * <br>
 *
 * This class holds license information, and manages the license handling.
 * The general patterns of use for this class are either with acquiring license data
 * for own tests or interface,
 * or with changing the license file name.
 * <br>
 * <br>For Example:
 * <br>LicenseManager.setLicenseFile("/home/user/beldetia/license.cxl");
 */
public class LicenseManager {

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String MARVIN_APPLETS = "Marvin Applets";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String MARVIN_BEANS = "Marvin Beans";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String INSTANT_JCHEM = "Instant JChem";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String JCHEM = "JChem Base";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String CARTRIDGE = "JChem Cartridge";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String STANDARDIZER = "Standardizer";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String SCREEN = "Screen";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String REACTOR = "Reactor";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String FRAGMENTER = "Fragmenter";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String JKLUSTOR = "JKlustor";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String METABOLIZER = "Metabolizer";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String IQSAR = "IQSAR";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String QSAR = "3D QSAR";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String MARKUSH_SEARCH = "Markush Search";

    /**
     * The plugin group's display name which is shown in license manager.
     */
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";

    /**
     * The plugin group's display name which is shown in license manager.
     */
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";

    /**
     * The plugin group's display name which is shown in license manager.
     */
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";

    /**
     * The plugin group's display name which is shown in license manager.
     */
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";

    /**
     * The plugin group's display name which is shown in license manager.
     */
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";

    /**
     * The plugin group's display name which is shown in license manager.
     */
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";

    /**
     * The plugin's display name which is shown in license manager.
     */
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";

    /**
     * The plugin's display name which is shown in license manager.
     */
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";

    /**
     * The plugin's display name which is shown in license manager.
     */
    public static final String HBDA_PLUGIN = "HBDA Plugin";

    /**
     * The plugin's display name which is shown in license manager.
     */
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";

    /**
     * The plugin's display name which is shown in license manager.
     */
    public static final String SOLUBILITY_PLUGIN = "Solubility Plugin";

    /**
     * The plugin's display name which is shown in license manager.
     */
    public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";


    /**
     * Returns a product list which holds the available information about the licensed products.
     *
     * @param all if set, all the available products with their licensing data will be listed, even if
     *            there is no valid license for them. If not set, only the licensed products will be listed.
     * @return array the complete product list
     *
     */
    public static ArrayList getProductList(boolean all) {
        // Only licensed products are listed when all is false. With true, unlicensed products are
        // listed too, with whatever license data is known for them.
        return LicenseHandler.getInstance().getProductList(all);
    }

    /**
     * Returns the list with the license-protected plugin groups (and plugins).
     *
     * @return array the plugins list
     *
     */
    public static ArrayList getPluginList() {
        // Delegates to LicenseHandler. The list holds the license-protected plugin groups and
        // plugins.
        return LicenseHandler.getInstance().getPluginList();
    }

    /**
     * Returns the license exception message.
     *
     * @return string
     *
     */
    public static String getLicenseExceptionMessage() {
        return LicenseHandler.getInstance().getLicenseExceptionMessage();
    }

    /**
     * Returns the license exception panel.
     *
     * @param message message to be displayed
     *
     * @return a JPanel
     *
     */
    public static JPanel getLicenseExceptionPanel(String message) {
        // Both overloads only build a panel through LicenseManagerGUI and do not change any
        // license state.
        return LicenseManagerGUI.getLicenseExceptionPanel(message);
    }

    /**
     * Returns the license exception panel.
     *
     * @param exception the LicenseException
     *
     * @return a JPanel
     *
     */
   public static JPanel getLicenseExceptionPanel(LicenseException exception) {
       return LicenseManagerGUI.getLicenseExceptionPanel(exception);
    }

    /**
     * Returns a license manager panel.
     * Gives you a ready license manager panel for downloading and installing licenses.
     *
     * @return a JPanel containing the whole
     * license handling interface
     *
     */
    public static JPanel createLicenseManagerPanel() {
        // The returned panel provides the whole download and install interface. Nothing is
        // installed until the user acts in it.
        return LicenseManagerGUI.createLicenseManagerPanel();
    }

    /**
     * Resets the license file name and forces loading the default file again.
     *
     * @param fname the new license file name
     *
     */
    public static void setLicenseFile(String fname) throws LicenseProcessingException {
        // Any LicenseProcessingException from LicenseHandler while switching files reaches the
        // caller unchanged.
        LicenseHandler.getInstance().setLicenseFile(fname);
    }

    /**
     * Loads the license from the passed string.
     *
     * @param licensedata string license data
     *
     */
    public static void setLicense(String licensedata) {
        // The handler is initialised before the string is passed to LicenseReader. Keep this order
        // so the string data is not set up ahead of the handler's initialisation.
        LicenseHandler.getInstance().init();
        LicenseReader.getInstance().setLicense(licensedata);
    }

    /**
     * Refreshes the Licenses stored until now, forces to query them again.
     */
    public static void refresh() {
        // Licenses read so far are queried again. Call this after installing or replacing license
        // data so the change is picked up.
        LicenseHandler.getInstance().refresh();
    }

    /**
     * Returns if the module is licensed.
     * This is determined by the product name.
     *
     * @param product the product name
     *
     * @return true, if the module given by product name is properly licensed
     */
    public static boolean isLicensed(String product) {
        // The lookup key is a plain display-name string. The constants above repeat the strings in
        // LicenseGlobals, so a name edited in only one of the two classes no longer matches the
        // other.
        return LicenseHandler.getInstance().isLicensed(product);
    }

}
