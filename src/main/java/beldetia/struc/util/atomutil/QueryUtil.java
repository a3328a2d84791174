package beldetia.struc.util.atomutil;

import beldetia.struc.MolAtom;

/**
 * Query property helpers.
 */
public class QueryUtil {

    /**
     * Tells whether the atom has the given query property.
     *
     * @param atom the atom
     * @param key  the key of the query property
     * @return true if the property is set
     */
    public static boolean hasQueryProp(MolAtom atom, String key) {
        return atom.getQProp(key) != null;
    }
}
