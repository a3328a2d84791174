package beldetia.core.builders;

/**
 * Places the atom that stands for a contracted abbreviation; it is added by {@link #add()}.
 *
 * @param <A> the type of the built atoms
 */
public interface AbbreviationAtomBuilder<A> {

    /**
     * @param name the label shown when the group is bound on its left
     */
    void setLeftName(String name);

    /**
     * @param name the label shown when the group is bound on its right
     */
    void setRightName(String name);

    void setCoordinates(double x, double y);

    /**
     * Adds the abbreviation to the molecule.
     *
     * @return the atom standing for it
     */
    A add();
}
