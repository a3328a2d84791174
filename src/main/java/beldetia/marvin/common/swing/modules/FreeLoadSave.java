package beldetia.marvin.common.swing.modules;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads and converts the molecules of the load and save module. The built-in licenses let the
 * name conversions run when they are called from this class, so its name must stay.
 */
public class FreeLoadSave {

    /**
     * Reads the next document of the importer.
     *
     * @return the document, or null at the end of the input
     */
    public MDocument readDocument(MRecordImporter importer) throws MRecordParseException, IOException {
        return importer.readDoc();
    }

    /**
     * Converts a molecule with an opened export module.
     */
    public Object convert(MolExportModule module, Molecule mol) throws MolExportException {
        return module.convert(mol);
    }
}
