package com.beldetia.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Additional atom and bond condition of a search, bound to one query and target pair. A pair
 * matches only if this matcher accepts it as well.
 */
public interface CustomMatcher {

    /**
     * @param queryAtom an atom of the query
     * @param targetAtom an atom of the target
     * @return true if the target atom may stand for the query atom
     */
    boolean match(MolAtom queryAtom, MolAtom targetAtom);

    /**
     * @param queryBond a bond of the query
     * @param targetBond a bond of the target
     * @return true if the target bond may stand for the query bond
     */
    boolean match(MolBond queryBond, MolBond targetBond);
}
