/*
 * Maps fully qualified calculation plugin class names to the license names they are checked under,
 * using a static table filled once when the class loads. Several classes share one group name, so
 * the mapping is many-to-one. getLicenseName returns "-" for any class not in the table, and main
 * prints one lookup from the command line.
 */
package beldetia.license;

import java.util.HashMap;

/**
 * translates java plugin class names to human readable plugin names 
 */
public class CalculatorPluginLicenseNameConverter {
	
	/**
	 * Raw map from class-name String to license-name String, so values need a cast to String when
	 * read. Most values, such as the group names, are the same strings as entries of
	 * LicenseConverter.pluginNames.
	 */
	private static HashMap pluginLicenseNames = new HashMap();
    static {
        pluginLicenseNames.put("beldetia.marvin.calculations.IUPACNamingPlugin", "IUPAC Naming Plugin");

        pluginLicenseNames.put("beldetia.marvin.calculations.pKaPlugin", "Protonation Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.MajorMicrospeciesPlugin", "Protonation Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.IsoelectricPointPlugin", "Protonation Plugin Group");

        // Both partitioning classes resolve to one license key, so a single group grant covers
        // both.
        pluginLicenseNames.put("beldetia.marvin.calculations.logPPlugin", "Partitioning Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.logDPlugin", "Partitioning Plugin Group");

        pluginLicenseNames.put("beldetia.marvin.calculations.ChargePlugin", "Charge Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.IonChargePlugin", "Charge Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.PolarizabilityPlugin", "Charge Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.OrbitalElectronegativityPlugin", "Charge Plugin Group");

        pluginLicenseNames.put("beldetia.marvin.calculations.TautomerizationPlugin", "Isomers Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.StereoisomerPlugin", "Isomers Plugin Group");

        pluginLicenseNames.put("beldetia.marvin.calculations.ConformerPlugin", "Conformation Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.MolecularDynamicsPlugin", "Conformation Plugin Group");
        
        pluginLicenseNames.put("beldetia.marvin.calculations.AlignmentPlugin", "3D Alignment");

        pluginLicenseNames.put("beldetia.marvin.calculations.TopologyAnalyserPlugin", "Geometry Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.GeometryPlugin", "Geometry Plugin Group");
        pluginLicenseNames.put("beldetia.marvin.calculations.MSAPlugin", "Geometry Plugin Group");
        
        pluginLicenseNames.put("beldetia.marvin.calculations.MarkushEnumerationPlugin", "Markush Enumeration Plugin");

        pluginLicenseNames.put("beldetia.marvin.calculations.HBDAPlugin", "HBDA Plugin");
        pluginLicenseNames.put("beldetia.marvin.calculations.HuckelAnalysisPlugin", "Huckel Analysis Plugin");
        pluginLicenseNames.put("beldetia.marvin.calculations.RefractivityPlugin", "Refractivity Plugin");
        pluginLicenseNames.put("beldetia.marvin.calculations.StructuralFrameworksPlugin", "Structural Frameworks Plugin");
        pluginLicenseNames.put("beldetia.marvin.calculations.SolubilityPlugin", "Solubility Plugin");
        pluginLicenseNames.put("beldetia.marvin.calculations.PredictorPlugin", "Predictor Plugin");
    }

    public static String getLicenseName(String className) {
        // A missing key gives "-" rather than null, so callers always get a non-null String; a
        // null argument also gives "-", since no null key is stored. Example:
        // "beldetia.marvin.calculations.logDPlugin" returns "Partitioning Plugin Group", while any
        // unlisted name returns "-".
        return (pluginLicenseNames.get(className) != null)?(String)pluginLicenseNames.get(className):"-";
    }

    public static void main(String args[]) {
        // Reads the class name from the first argument only; with no arguments, args[0] throws
        // ArrayIndexOutOfBoundsException.
        System.out.println(getLicenseName(args[0]));
    }
}
