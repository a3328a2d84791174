package beldetia.marvin.io;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.formats.MolImporter;
import beldetia.struc.MProp;

import java.io.IOException;

/**
 * The property handler that the property classes load by name.
 */
public class MPropHandlerUtil implements MPropHandlerIface {

    public String convertToString(MProp prop, String format) {
        return MPropHandler.convertToString(prop, format);
    }

    public String convertToString(MProp prop, String format, int mode) {
        return MPropHandler.convertToString(prop, format);
    }

    /**
     * Imports a molecule from text in any recognized format.
     *
     * @throws IllegalArgumentException if it cannot be imported
     */
    public Object parseMolecule(String s) {
        try {
            return MolImporter.importMol(s);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
