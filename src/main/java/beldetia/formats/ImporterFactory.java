/*
 * Static helpers that create a MolImporter from a stream or file, passing the options object's
 * toString result as the options argument.
 */
package beldetia.formats;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * extra convenience methods;
 * the current implementation is just an alias for {@link MolImporter}'s constructors
 */
public class ImporterFactory {

    public static MolImporter createImporter(InputStream is, ImportOptions options) throws IOException {
        return new MolImporter(is, options.toString());
    }

    public static MolImporter createImporter(File f, ImportOptions options) throws IOException {
        return new MolImporter(f, options.toString());
    }

    /**
     * Passes null as the third MolImporter argument and forwards fileFormat as the fourth.
     */
    public static MolImporter createImporter(InputStream is, ImportOptions options, String fileFormat) throws IOException {
        return new MolImporter(is, options.toString(), null, fileFormat);
    }


}
