package beldetia.license;

/**
 * This class contains the names of the products, plugin groups and plugins.
 */
public class LicenseGlobals {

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
     * The product's display name which is shown in license manager.
     */    
    public static final String MOLECULAR_DESCRIPTORS =  "Molecular Descriptors";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final java.lang.String PHARMACOPHORE_RECOGNITION = "Pharmacophore Recognition";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String SYNTHESIZER = "Synthesizer";
    
    /**
     * The product's display name which is shown in license manager.
     */
    public static final String RGROUP_DECOMPOSITION = "R-Group Decomposition";

    /**
     * The product's display name which is shown in license manager.
     */
    public static final String OPTIMIZE_METRICS = "Optimize Metrics";
    
    /**
     * The product's display name which is shown in license manager.
     */
    public static final String LIBRARY_MCS = "Library MCS";
    

    
}
