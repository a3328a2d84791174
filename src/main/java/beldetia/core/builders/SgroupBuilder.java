package beldetia.core.builders;

/**
 * Builds an S-group of atoms already built; the S-group is made by {@link #add()}.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface SgroupBuilder<A, B> {

    /**
     * The way repeating units connect.
     */
    enum Connectivity {
        HEAD_TO_TAIL, HEAD_TO_HEAD, UNKNOWN
    }

    void addAtom(A atom);

    /**
     * Sets the central atom of a multicenter S-group.
     *
     * @param atom the central atom, or null to have one made at the center of the members
     * @return the central atom
     */
    A setCentralAtom(A atom);

    void setLabel(String label);

    void setRepeatCount(int count);

    void setFlipped(boolean flipped);

    void setConnectivity(Connectivity connectivity);

    void setHeadCrossingBonds(B first, B second);

    void setTailCrossingBonds(B first, B second);

    /**
     * Creates the builder of data attached to the S-group.
     *
     * @return the builder
     */
    AttachedDataBuilder<A> createAttachedDataBuilder();

    /**
     * Adds the S-group to the molecule.
     */
    void add();
}
