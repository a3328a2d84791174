/*
 * Wraps a molecule array in a MoleculeIterator that yields its elements from first to last and
 * does not support removal.
 */
package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.NoSuchElementException;

/**
 * Creates molecule iterators.
 */
public class MoleculeIteratorFactory {

    /**
     * No instances; only the static factory method is used.
     */
    private MoleculeIteratorFactory() {
    }

    /**
     * Returns an iterator over the molecules of the array, in their order.
     */
    public static MoleculeIterator createMoleculeIterator(final Molecule[] molecules) {
        // The iterator reads the given array itself, so an element changed before it is reached is
        // returned as changed.
        return new MoleculeIterator() {
            private int index = 0;

            public boolean hasNext() {
                return index < molecules.length;
            }

            public Molecule next() {
                if (index >= molecules.length) {
                    throw new NoSuchElementException();
                }
                // Post-increment returns the current element and moves to the next in one step.
                return molecules[index++];
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
