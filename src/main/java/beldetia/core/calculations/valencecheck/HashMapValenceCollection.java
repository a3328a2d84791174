package beldetia.core.calculations.valencecheck;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A valence collection on a hash map.
 */
class HashMapValenceCollection implements ValenceCollection {

	private final Map valences;

	/**
	 * @param initialCapacity initial capacity of the map
	 * @param loadFactor      load factor of the map
	 */
	public HashMapValenceCollection(int initialCapacity, float loadFactor) {
		valences = new LinkedHashMap(Math.max(initialCapacity, 1), loadFactor);
	}

	@Override
	public Collection getContainedAtoms() {
		return valences.keySet();
	}

	@Override
	public Valence getValence(Object atom) {
		return (Valence) valences.get(atom);
	}

	/**
	 * Sets the valence of the atom, replacing the earlier one.
	 */
	void setValence(Object atom, Valence valence) {
		valences.put(atom, valence);
	}
}
