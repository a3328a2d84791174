/*
 * Builds a CmlImportStax importer by casting the stream to MolInputStream and passing its encoding
 * name, or null when it reports none. The encoding argument is not used.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.CMLFactory;
import beldetia.marvin.io.formats.MoleculeImporterIface;

import java.io.IOException;
import java.io.InputStream;

public class CMLImporterFactory implements CMLFactory {

    @Override
    public MoleculeImporterIface createImporter(InputStream stream, String encoding) throws IOException {
        return new CmlImportStax((MolInputStream)stream, ((MolInputStream)stream).getEncoding() == null ? null : ((MolInputStream)stream).getEncoding().name());
    }
}
