package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Iterates over molecules.
 */
public interface MoleculeIterator extends Iterator<Molecule> {
}
