/*
 * Declares a boolean query and a per-atom setter taking an AtomProperty.Radical value.
 */
package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.AtomProperty;

/**
 * Sets atom radicals.
 */
public interface RadicalSetter {

    boolean hasRadicals();

    void setRadical(int atomIndex, AtomProperty.Radical radical);
}
