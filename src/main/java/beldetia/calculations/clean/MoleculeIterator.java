package beldetia.calculations.clean;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Gives template molecules one after another.
 */
public interface MoleculeIterator {

    /**
     * @return the next molecule, null at the end
     */
    Molecule next() throws MolFormatException, IOException;

    /**
     * Skips the next molecule.
     *
     * @return false at the end
     */
    boolean skip() throws MolFormatException, IOException;
}
