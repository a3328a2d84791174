package beldetia.common.swing.io.output;

import beldetia.marvin.view.MDocStorage.RecordUnavailableException;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;

/**
 * The documents a save writes: a selection of records of a larger store. Relative indices count
 * the selection, absolute indices the store.
 */
public interface StorageHandler {

    /**
     * Returns the number of selected documents.
     */
    int size();

    /**
     * Returns the absolute indices of the selected documents.
     */
    int[] getIndices();

    MDocument getRelativeDocument(int index) throws RecordUnavailableException, IOException;

    MDocument getAbsoulteDocument(int index) throws RecordUnavailableException, IOException;

    /**
     * Iterates over the molecules of the selection.
     */
    Iterator<Molecule> iterator();

    /**
     * Iterates over the molecules of the whole store.
     */
    Iterator<Molecule> absoluteIterator();
}
