package beldetia.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Hashmap that maps objects to integer values. <br />
 * The number of mappings for a key can be queried using the <code>getCount()</code>-like functions.
 * </p>
 * 
 */
public class IntMap< K > extends HashMap< K, Integer > {

	private static final long serialVersionUID = 4318465509620546463L;

	/**
	 * Gets the number of occurrences associated with the given key.
	 * 
	 * @param key the key
	 * @return number of occurrences associated with the given key
	 */
	public int getCount(K key) {
		Integer count = get(key);
		// An absent key and a key mapped to null both read as 0, so callers never need a null
		// check.
		return count == null ? 0 : count.intValue();
	}

	/**
	 * Adds the given value (<code>value</code>) to the current score associated with the given key (<code>key</code>).
	 * 
	 * @param key   the key to serve an index to the score
	 * @param value the value to be added to the current number of mapping values
	 * @return the total value of mappings associated with the given key
	 */
	public int add(K key, int value) {
		// The new total is stored back, so a missing key starts from 0. For example, add("a", 3)
		// on an empty map and then add("a", 2) returns 5. A negative value lowers the count.
		value += getCount(key);
		put(key, value);
		return value;
	}

	public int inc(K key) {
		return add(key, 1);
	}

	/**
	 * Gets the entries in a sorted list.
	 * <p>
	 * Entries are sorted by their int value in descending order; ties are ordered by key.
	 * </p>
	 * 
	 * @return sorted list of the entries
	 */
	@SuppressWarnings("unchecked")
	public List< Entry< K, Integer > > getSortedEntriesDescending() {
		// get entries
		Set< Entry< K, Integer > > set = entrySet();
		// The entries are copied into a list so that sorting does not touch the map's own
		// iteration order.
		List< Entry< K, Integer > > entries = new ArrayList< Entry< K, Integer > >(set);
		// sort entries
		Collections.sort(entries, new Comparator< Entry< K, Integer > >() {
			@Override
			public int compare(Entry< K, Integer > e1, Entry< K, Integer > e2) {
				// Larger values come first. On equal values, null keys go last and Comparable keys
				// use natural order.
				int res = (e2.getValue() == null ? 0 : e2.getValue()) - (e1.getValue() == null ? 0 : e1.getValue());
				if(res != 0) return res;
				Object o1 = e1.getKey();
				Object o2 = e2.getKey();
				if(o1 == null) return 1;
				else if(o2 == null) return -1;
				else if(o1 instanceof Comparable) //possible comparison of different types
					return ((Comparable< Object >)o1).compareTo(o2);
				else return 0;
			}
		});
		return entries;
	}

}
