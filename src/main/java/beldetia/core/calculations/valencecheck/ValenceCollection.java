package beldetia.core.calculations.valencecheck;

import java.util.Collection;

/**
 * Valences calculated for a set of atoms.
 */
public interface ValenceCollection {

	/**
	 * Returns the atoms that have a valence in this collection.
	 */
	Collection getContainedAtoms();

	/**
	 * Returns the valence of the atom, or <code>null</code> if the atom is not in the collection.
	 */
	Valence getValence(Object atom);
}
