/*
 * Wraps a molecule document storage so that a chosen subset of its records can be read either by
 * position in the subset or by raw record index. Each constructor settles on a sorted index array,
 * which `size`, `getIndices`, the relative lookup and the relative iterator all read. The two
 * inner iterators turn each record into its primary molecule and wrap checked storage exceptions
 * in `UnsupportedOperationException`, because `Iterator` methods cannot throw them. The absolute
 * lookup and absolute iterator ignore the selection and walk the whole storage.
 */
package beldetia.common.swing.io.output;

import beldetia.common.util.IntRange;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.MDocStorage.RecordUnavailableException;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Selectable implementation of Storage Handler.
 */
public class SelectableStorageHandler implements StorageHandler {

    /**
     * Source of every record; each lookup goes through `getDoc`.
     */
    private final MDocStorage storage;

    /**
     * Selected record indices in ascending order; relative positions index into this array.
     */
    private final int[] indices;


    /**
     * Selects every record by passing the last valid index, `getSize() - 1`, as the upper bound.
     */
    public SelectableStorageHandler(MDocStorage storage) {
        this(storage, new IntRange(0, storage.getSize() - 1));
    }


    public SelectableStorageHandler(MDocStorage storage, IntRange range) {
        this.storage = storage;
        this.indices = range.toArray();
        Arrays.sort(indices);
    }


    /**
     * Sorts the passed array in place and keeps that same array as the selection.
     */
    public SelectableStorageHandler(MDocStorage storage, int[] indices) {
        this.storage = storage;
        Arrays.sort(indices);
        this.indices = indices;
    }


    @Override
    public int size() {
        return indices.length;
    }


    @Override
    public int[] getIndices() {
        // Returns a copy, so callers cannot reorder or change the sorted selection.
        return Arrays.copyOf(indices, indices.length);
    }


    @Override
    public MDocument getRelativeDocument(int index)
            throws RecordUnavailableException, IOException {
        // Maps a position in the selection to a record index, e.g. with indices {2, 7, 9},
        // relative index 1 loads record 7.
        return storage.getDoc(indices[index], null);
    }


    @Override
    public MDocument getAbsoulteDocument(int index)
            throws RecordUnavailableException, IOException {
        return storage.getDoc(index, null);
    }


    @Override
    public Iterator<Molecule> iterator() {
        return new SelectableStorageHandlerRelativeIterator();
    }


    @Override
    public Iterator<Molecule> absoluteIterator() {
        return new SelectableStorageHandlerAbsoluteIterator();
    }



    /**
     * Yields the primary molecule of each selected record in ascending index order.
     */
    private class SelectableStorageHandlerRelativeIterator implements Iterator<Molecule> {

        int position = 0;

        @Override
        public boolean hasNext() {
            // A selected record that cannot be loaded fails here as in next(), instead of ending
            // the iteration early.
            return position < indices.length && isRecordAvailable();
        }


        /**
         * Loads the record at the current position without advancing, so each record is read once
         * here and again in `next`; it either returns true or throws.
         */
        private boolean isRecordAvailable() {

            try {
                storage.getDoc(indices[position], null).getPrimaryMolecule();
                return true;
            } catch (RecordUnavailableException e) {
                throw new UnsupportedOperationException("The Iterator tried to access an unavailable record.", e);
            }
        }


        @Override
        public Molecule next() {
            try {
                // The post-increment runs before `getDoc`, so a record that fails to load is still
                // passed over on the following call.
                return storage.getDoc(indices[position++], null).getPrimaryMolecule();
            } catch (RecordUnavailableException e) {
                throw new UnsupportedOperationException("The Iterator tried to access an unavailable record.", e);
            } catch (IOException e) {
                throw new UnsupportedOperationException("An IO Exception has happenned.", e);
            }
        }


        @Override
        public void remove() {
            throw new UnsupportedOperationException("You can not remove elements whit this iterator.");
        }
    }



    private class SelectableStorageHandlerAbsoluteIterator implements Iterator<Molecule> {

        private int position = 0;


        @Override
        public boolean hasNext() {
            // Reads the storage size on every call, so the walk covers records 0 to `getSize() -
            // 1` at that moment.
            return position < storage.getSize();
        }


        @Override
        public Molecule next() {
            try {
                return storage.getDoc(position++, null).getPrimaryMolecule();
            } catch (RecordUnavailableException e) {
                throw new UnsupportedOperationException("The Iterator tried to access an unavailable record.", e);
            } catch (IOException e) {
                throw new UnsupportedOperationException("An IO Exception has happenned.", e);
            }
        }


        @Override
        public void remove() {
            throw new UnsupportedOperationException("You can not remove elements whit this iterator.");
        }
    }

}
