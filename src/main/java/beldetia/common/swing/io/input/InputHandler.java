package beldetia.common.swing.io.input;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Map;

/**
 * Passes the molecules loaded from a file to the content (open, append, ...).
 */
public interface InputHandler {

    /**
     * @param molecules the molecules read, keyed by their record index
     * @param structureOnly true when all records were read, false when some were chosen
     * @param file the file read
     * @param propertyContainer the global properties of the file, or null
     */
    void handleInput(FileContentAdaptor fileContentAdaptor, Map<Integer, Molecule> molecules,
            boolean structureOnly, File file, MPropertyContainer propertyContainer);
}
