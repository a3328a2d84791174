package beldetia.struc;

/**
 * A {@link Smolecule} that can be built and edited.
 */
public interface WSmolecule extends Smolecule {

    /**
     * Creates a new empty structure of this kind.
     *
     * @param atomCapacity initial atom capacity
     * @param bondCapacity initial bond capacity
     * @param flags the array flags
     */
    WSmolecule newInstance(int atomCapacity, int bondCapacity, int flags);

    /**
     * Adds a copy of an atom of another structure.
     *
     * @param mol the other structure
     * @param n the atom index there
     * @return the index of the new atom
     */
    int addAtom(Smolecule mol, int n);

    /**
     * Adds a bond.
     *
     * @return the index of the new bond
     */
    int addBond(int a1, int a2, int type);

    /** Removes an atom and its bonds. */
    void removeAtom(int n);

    /** Removes a bond. */
    void removeBond(int n);
}
