/*
 * Presents a fixed array of molecules as storage in which relative and absolute access are the
 * same: an index is the array position, and each document comes from its molecule.
 */
package beldetia.common.swing.io.output;

import beldetia.common.util.IntRange;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Iterator;

public class ArrayStorageHandler implements StorageHandler {
    
    private final Molecule[] molecules;
    
    public ArrayStorageHandler(Molecule... molecules) {
        // Keeps the caller's array itself rather than a copy, so later changes to it show through.
        this.molecules = molecules;
    }

    public int size() {
        return molecules.length;
    }

    public int[] getIndices() {
        return new IntRange(0, molecules.length-1).toArray();
    }

    public MDocument getRelativeDocument(int index) {
        // An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
        return molecules[index].getDocument();
    }

    public MDocument getAbsoulteDocument(int index) {
        return getRelativeDocument(index);
    }

    public Iterator<Molecule> iterator() {
        return Arrays.asList(molecules).iterator();
    }

    public Iterator<Molecule> absoluteIterator() {
        return iterator();
    }
    
}
