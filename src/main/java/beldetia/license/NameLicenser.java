package beldetia.license;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

/**
 * Static methods for licensing the usage of Name generation
 * features.
 */
public class NameLicenser {

    /**
     * The module is created only once, from the first format seen. A later, different format
     * reopens this same module instead of creating a new one.
     */
    private static MolExportModule exportModule;
    private static String exportFormat = null;

    /**
     * Generates a structure name.
     *
     * @param mol the molecule object
     * @param format the export format
     * @param lic the namer lic environment:pro, std, unl
     *
     * @return the name of the molecule
     *
     */
    public static String getName(Molecule mol, String format, String lic)
            throws MolExportException {

        if (exportModule == null) {
            exportModule = MFileFormatUtil.createExportModule(format);
            if (exportModule == null) {
                throw new MolExportException("Cannot export in unknown format \"" + format + "\"");
            }
        }

        if (!format.equals(exportFormat)) {
            exportFormat = format;
            exportModule.open(format);
        }

        // The license environment is set again on every call, so each call uses its own lic value.
        if (exportModule instanceof Licensable) {
            ((Licensable) exportModule).setLicenseEnvironment(lic);
        }

        // The export result is expected to be a String, and surrounding whitespace is trimmed.
        return ((String) exportModule.convert(mol)).trim();
    }
}
