package beldetia.struc;

/**
 * Read-only view of a structure by atom and bond indices, for the graph
 * algorithms.
 */
public interface Smolecule extends Incomplecule {

    /** Gets the flags telling which data the structure holds. */
    int getArrayFlags();

    /** Gets the atomic number of an atom. */
    int getAtomType(int n);

    int getCharge(int n);

    int getRadical(int n);

    int getMassno(int n);

    int getHybridizationState(int n);

    /** Gets a query property of an atom as an integer. */
    int getQPropAsInt(int n, String querypropName);

    /** Tells whether an atomic number is in the atom list of an atom. */
    boolean inAtomList(int n, int atno);

    int getImplicitHcount(int n);

    /** Gets the number of implicit hydrogens of all atoms. */
    int getImplicitHcount();

    int getExplicitHcount(int n);

    int getHcount(int n);

    int getValence(int n);

    int getAtomMap(int n);

    int getRgroupId(int n);

    int getParity(int n);

    int getChirality(int n);

    int getAtomStereo(int n);

    /** Gets the number of neighbours of an atom. */
    int getNeighborCount(int n);

    /** Gets the index of the k-th neighbour of an atom. */
    int getNeighbor(int n, int k);

    boolean areNeighbors(int n, int n2);

    /** Gets the index of the first atom of a bond. */
    int getAtom1(int n);

    /** Gets the index of the second atom of a bond. */
    int getAtom2(int n);

    /** Gets the graph search helper. */
    Gearch gearch();

    /** Gets the index of the bond between two atoms, -1 if there is none. */
    int getBondIndex(int a1, int a2);

    int getBondType(int n);

    /** Gets the type of the bond between two atoms. */
    int getBondType(int a1, int a2);

    int getBondFlags(int n);
}
