/*
 * Stores a small structure in parallel growable arrays: per atom an atomic number and a map, per
 * bond two atom indices and a type. Builders add and remove atoms and bonds through the WSmolecule
 * methods. Each change drops the cached neighbour lists and graph search helper, so they are
 * rebuilt from the arrays on the next query. Charge, hydrogens, stereo and the other atom
 * properties are not stored and read as fixed values, and bond lookups scan the bond arrays
 * linearly.
 */
package beldetia.struc;

import beldetia.struc.gearch.SmoleculeGearch;

import java.util.Arrays;

/**
 * Simple array based structure for the graph algorithms: atoms with an
 * atomic number and an atom map, bonds with a type.
 */
public class StaticMolecule implements WSmolecule {

    /** Flag of {@link #getArrayFlags()}: the structure holds atom maps. */
    private static final int FLAG_ATOM_MAPS = 256;

    /**
     * Returned unchanged by getArrayFlags; the no-argument constructor passes FLAG_ATOM_MAPS.
     */
    private final int flags;

    /**
     * Number of atoms in use; slots at and past it in atomTypes and atomMaps are spare capacity.
     */
    private int atomCount = 0;
    private int[] atomTypes;
    private int[] atomMaps;

    /**
     * Number of bonds in use; index b names one bond across bondAtom1, bondAtom2 and bondTypes, so
     * all three arrays are grown and shifted together.
     */
    private int bondCount = 0;
    private int[] bondAtom1;
    private int[] bondAtom2;
    private int[] bondTypes;

    /** Neighbour lists, rebuilt after a change. */
    private int[][] neighbors = null;

    /**
     * Created lazily by gearch() and dropped by changed(), so a helper is never reused after an
     * add or remove.
     */
    private SmoleculeGearch gearch = null;

    private final MPropertyContainer properties = new MPropertyContainer();

    /**
     * Creates an empty structure.
     */
    public StaticMolecule() {
        this(8, 8, FLAG_ATOM_MAPS);
    }

    /**
     * Creates an empty structure.
     *
     * @param atomCapacity initial atom capacity
     * @param bondCapacity initial bond capacity
     * @param flags the array flags
     */
    public StaticMolecule(int atomCapacity, int bondCapacity, int flags) {
        this.flags = flags;
        // Capacities are raised to at least 1 so that doubling in addAtom and addBond always grows
        // the arrays; a capacity of 0 would double to 0.
        atomTypes = new int[Math.max(atomCapacity, 1)];
        atomMaps = new int[atomTypes.length];
        bondAtom1 = new int[Math.max(bondCapacity, 1)];
        bondAtom2 = new int[bondAtom1.length];
        bondTypes = new int[bondAtom1.length];
    }

    @Override
    public WSmolecule newInstance(int atomCapacity, int bondCapacity, int flags) {
        return new StaticMolecule(atomCapacity, bondCapacity, flags);
    }

    /**
     * Called by every add and remove, so the neighbour lists and search helper are rebuilt from
     * the current arrays the next time they are needed.
     */
    private void changed() {
        neighbors = null;
        gearch = null;
    }

    /**
     * Adds an atom.
     *
     * @param atno the atomic number
     * @return the index of the atom
     */
    public int addAtom(int atno) {
        // When full, both atom arrays double together, e.g. capacity 1 grows to 2, then 4, so
        // appends stay cheap on average.
        if (atomCount == atomTypes.length) {
            atomTypes = Arrays.copyOf(atomTypes, 2 * atomCount);
            atomMaps = Arrays.copyOf(atomMaps, 2 * atomCount);
        }
        atomTypes[atomCount] = atno;
        // Clears the map slot, which can still hold a value shifted out by removeAtom.
        atomMaps[atomCount] = 0;
        changed();
        // Post-increment returns the new atom's index and then counts it.
        return atomCount++;
    }

    @Override
    public int addAtom(Smolecule mol, int n) {
        int i = addAtom(mol.getAtomType(n));
        // The map is copied after addAtom(int), which has just set it to 0.
        atomMaps[i] = mol.getAtomMap(n);
        return i;
    }

    @Override
    public int addBond(int a1, int a2, int type) {
        if (bondCount == bondTypes.length) {
            bondAtom1 = Arrays.copyOf(bondAtom1, 2 * bondCount);
            bondAtom2 = Arrays.copyOf(bondAtom2, 2 * bondCount);
            bondTypes = Arrays.copyOf(bondTypes, 2 * bondCount);
        }
        bondAtom1[bondCount] = a1;
        bondAtom2[bondCount] = a2;
        bondTypes[bondCount] = type;
        changed();
        return bondCount++;
    }

    @Override
    public void removeBond(int n) {
        // The count drops first, so bondCount - n is the number of later bonds to move down; e.g.
        // with 5 bonds, removing bond 1 leaves 4 and moves bonds 2 to 4 into slots 1 to 3, so
        // every higher bond index drops by one.
        bondCount--;
        System.arraycopy(bondAtom1, n + 1, bondAtom1, n, bondCount - n);
        System.arraycopy(bondAtom2, n + 1, bondAtom2, n, bondCount - n);
        System.arraycopy(bondTypes, n + 1, bondTypes, n, bondCount - n);
        changed();
    }

    /**
     * Removes an atom with its bonds; the higher atom indices drop by one.
     */
    @Override
    public void removeAtom(int n) {
        // Scans from the last bond so that removing bond b only shifts bonds that were already
        // checked.
        for (int b = bondCount - 1; b >= 0; b--) {
            if (bondAtom1[b] == n || bondAtom2[b] == n) {
                removeBond(b);
            }
        }
        // Renumbers the remaining bond ends to match the atom arrays shifted below; e.g. removing
        // atom 2 turns a 1-3 bond into a 1-2 bond.
        for (int b = 0; b < bondCount; b++) {
            if (bondAtom1[b] > n) {
                bondAtom1[b]--;
            }
            if (bondAtom2[b] > n) {
                bondAtom2[b]--;
            }
        }
        atomCount--;
        System.arraycopy(atomTypes, n + 1, atomTypes, n, atomCount - n);
        System.arraycopy(atomMaps, n + 1, atomMaps, n, atomCount - n);
        changed();
    }

    public void setAtomMap(int n, int map) {
        atomMaps[n] = map;
    }

    private int[][] neighbors() {
        if (neighbors == null) {
            // Builds the lists in three passes: count each atom's bonds, allocate arrays of
            // exactly that length, then fill them, reusing count as the write cursor. Each bond
            // puts each of its atoms into the other's list, in bond order.
            int[] count = new int[atomCount];
            for (int b = 0; b < bondCount; b++) {
                count[bondAtom1[b]]++;
                count[bondAtom2[b]]++;
            }
            int[][] nb = new int[atomCount][];
            for (int i = 0; i < atomCount; i++) {
                nb[i] = new int[count[i]];
                count[i] = 0;
            }
            for (int b = 0; b < bondCount; b++) {
                int a1 = bondAtom1[b];
                int a2 = bondAtom2[b];
                nb[a1][count[a1]++] = a2;
                nb[a2][count[a2]++] = a1;
            }
            neighbors = nb;
        }
        return neighbors;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public int getAtomCount() {
        return atomCount;
    }

    @Override
    public int getBondCount() {
        return bondCount;
    }

    @Override
    public MPropertyContainer properties() {
        return properties;
    }

    @Override
    public int getArrayFlags() {
        return flags;
    }

    @Override
    public int getAtomType(int n) {
        return atomTypes[n];
    }

    /**
     * Only atomic numbers and maps are stored, so this and the other unstored per-atom getters
     * return a fixed 0.
     */
    @Override
    public int getCharge(int n) {
        return 0;
    }

    @Override
    public int getRadical(int n) {
        return 0;
    }

    @Override
    public int getMassno(int n) {
        return 0;
    }

    @Override
    public int getHybridizationState(int n) {
        return 0;
    }

    @Override
    public int getQPropAsInt(int n, String querypropName) {
        // Returns -1 for any query property name, since none are stored.
        return -1;
    }

    @Override
    public boolean inAtomList(int n, int atno) {
        // No atom lists are stored, so no atomic number is ever found in one.
        return false;
    }

    @Override
    public int getImplicitHcount(int n) {
        return 0;
    }

    @Override
    public int getImplicitHcount() {
        return 0;
    }

    @Override
    public int getExplicitHcount(int n) {
        return 0;
    }

    @Override
    public int getHcount(int n) {
        return 0;
    }

    /**
     * Gets the sum of the types of the bonds of an atom.
     */
    @Override
    public int getValence(int n) {
        // Adds up the type of each bond touching the atom, e.g. bonds of type 1 and 2 give 3; the
        // cost is linear in the bond count.
        int v = 0;
        for (int b = 0; b < bondCount; b++) {
            if (bondAtom1[b] == n || bondAtom2[b] == n) {
                v += bondTypes[b];
            }
        }
        return v;
    }

    @Override
    public int getAtomMap(int n) {
        return atomMaps[n];
    }

    @Override
    public int getRgroupId(int n) {
        return 0;
    }

    @Override
    public int getParity(int n) {
        return 0;
    }

    @Override
    public int getChirality(int n) {
        return 0;
    }

    @Override
    public int getAtomStereo(int n) {
        return 0;
    }

    @Override
    public int getNeighborCount(int n) {
        // Both neighbour getters read the cached lists, which neighbors() rebuilds first if a
        // change has dropped them.
        return neighbors()[n].length;
    }

    @Override
    public int getNeighbor(int n, int k) {
        return neighbors()[n][k];
    }

    @Override
    public boolean areNeighbors(int n, int n2) {
        // Uses the linear bond scan, not the neighbour lists.
        return getBondIndex(n, n2) >= 0;
    }

    @Override
    public int getAtom1(int n) {
        return bondAtom1[n];
    }

    @Override
    public int getAtom2(int n) {
        return bondAtom2[n];
    }

    @Override
    public Gearch gearch() {
        // Built on this structure and reused until the next change clears it.
        if (gearch == null) {
            gearch = new SmoleculeGearch(this);
        }
        return gearch;
    }

    @Override
    public int getBondIndex(int a1, int a2) {
        // Returns the first bond joining the two atoms in either order, scanning in index order,
        // or -1 if there is none.
        for (int b = 0; b < bondCount; b++) {
            if ((bondAtom1[b] == a1 && bondAtom2[b] == a2) || (bondAtom1[b] == a2 && bondAtom2[b] == a1)) {
                return b;
            }
        }
        return -1;
    }

    @Override
    public int getBondType(int n) {
        return bondTypes[n];
    }

    @Override
    public int getBondType(int a1, int a2) {
        int b = getBondIndex(a1, a2);
        // Unlike getBondIndex, a missing bond is an error here rather than -1.
        if (b < 0) {
            throw new IllegalArgumentException("no " + a1 + "-" + a2 + " bond exists");
        }
        return bondTypes[b];
    }

    @Override
    public int getBondFlags(int n) {
        return bondTypes[n];
    }
}
