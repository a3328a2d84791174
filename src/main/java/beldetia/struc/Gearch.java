package beldetia.struc;

/**
 * Graph search helper of a structure: connected components (fragments),
 * graph invariants and the smallest set of smallest rings.
 */
public interface Gearch {

    /**
     * Gets the number of fragments.
     *
     * @param comp the component type, 0 to 2
     */
    int fragCount(int comp);

    /**
     * Gets the fragment id of an atom.
     *
     * @param comp the component type
     * @param atomIdx the atom index
     */
    int fragId(int comp, int atomIdx);

    /**
     * Gets the number of atoms of a fragment.
     *
     * @param comp the component type
     * @param frag the fragment id
     */
    int fragSize(int comp, int frag);

    /**
     * Gets the fragment id of each atom.
     *
     * @param comp the component type
     */
    int[] getFragIds(int comp);

    /**
     * Creates one structure per fragment.
     *
     * @param comp the component type
     * @param factory makes the new structures
     * @param flag bit 1 copies the bonds too
     */
    Smolecule[] findFrags(int comp, WSmolecule factory, int flag);

    /**
     * Calculates the graph invariants.
     *
     * @param grinvs the array to fill, or null
     * @param grinvOptions the options
     * @return the number of different invariants
     */
    int getGrinv(int[] grinvs, int grinvOptions);

    /**
     * Gets the number of rings in the SSSR.
     */
    int getSSSRCount();

    /**
     * Gets the number of atoms of an SSSR ring.
     */
    int getSSSRAtomCount(int sssrNo);

    /**
     * Gets an atom index of an SSSR ring.
     */
    int getSSSRAtom(int sssrNo, int atomNo);
}
