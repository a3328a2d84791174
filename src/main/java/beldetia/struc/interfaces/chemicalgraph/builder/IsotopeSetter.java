package beldetia.struc.interfaces.chemicalgraph.builder;

/**
 * Sets atom mass numbers.
 */
public interface IsotopeSetter {

    boolean hasIsotopes();

    void setIsotope(int atomIndex, int isotope);
}
