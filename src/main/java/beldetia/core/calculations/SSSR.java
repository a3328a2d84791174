package beldetia.core.calculations;

import beldetia.struc.Smolecule;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * This structure is responsible to harbor the information about the Small
 * Set of Smallest Rings and the Complete Set of Smallest Rings of a
 * {@link Smolecule} and to give access to the following data:
 *
 * <ul>
 * <li><i>SSSR atoms</i>: list of lists, the inner lists contain the atom
 * indices that build up the ring</li>
 * <li><i>SSSR bonds</i>: list of lists, the inner lists contain the bond
 * indices that build up the ring</li>
 * <li>{@link #getSmallestRingSizeForAtoms()}: for each atoms of a {@link Smolecule}
 * the method gives (according to the SSSR heuristic) the smallest ring size in
 * which they can be found (determining if two atoms stood in the same ring and
 * determining the ring size is trivial after this)</li>
 * </ul>
 * <p>
 * The structure is lazily filled, each piece of data is calculated
 * only if needed.
 *
 * It is possible to export/import this object to a cache.
 *
 */
public final class SSSR implements java.lang.Cloneable {

    /**
     * Each ring in sssrRings and cssrExtraRings is a packed bond set with 64 bond indices per
     * long. The other fields are derived from them on first use and stay null until then.
     */
    private Smolecule molecule;
    private int[][] sssrAtoms;
    private int[][] cssrExtraAtoms;
    private long[][] sssrRings;
    private long[][] cssrExtraRings;
    private BitSet bondBitSet;
    private BitSet[] sssrBondsAsBitSet;
    private transient int[] smallestRingSizeForAtoms = null;
    private transient int[][] sssrForAtoms = null;

    @Deprecated
    public SSSR() {
    }

    public SSSR(Smolecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Get the list of lists, the inner lists contain the atoms that
     * build up a ring of the SSSR. These atom lists do not contain the same
     * atom twice.
     * Calls setSSSRRingAtoms.
     *
     * @return list of lists of ring atoms
     */
    public int[][] getSSSR() {
        // The cached array itself is returned, so changes made by the caller alter later results.
        setSSSRRingAtoms();
        return sssrAtoms;
    }


    /**
     * Get the list of lists, the inner lists contain the atoms that
     * build up a ring of the CSSR: the SSSR rings followed by the
     * extra rings of the CSSR.
     *
     * @return int[][] ring atoms of the CSSR
     */
    public int[][] getCSSR() {
        setSSSRRingAtoms();
        setCSSRRingAtoms();
        // Only the outer array is new; the inner rows are the cached arrays. For example, 3 SSSR
        // rings plus 2 extra rings give 5 rows with the SSSR rings first.
        return concat(sssrAtoms, cssrExtraAtoms);
    }


    /**
     * Get the list of lists, the inner lists contain the bonds that
     * build up a ring of the SSSR. These bond lists do not contain the same
     * bond twice.
     * Calls setSSSRBondsAsBitSet.
     *
     * @return list of lists of ring bonds
     */
    public int[][] getSSSRBonds() {
        setSSSRBondsAsBitSet();
        return convertToIntArray(sssrBondsAsBitSet);
    }

    /**
     * Each row lists the set bit indices in ascending order. Its length equals the set's
     * cardinality.
     */
    private int[][] convertToIntArray(BitSet[] sets) {
        int[][] of = new int[sets.length][];

        int i = 0;
        for (BitSet set : sets) {
            of[i] = new int[set.cardinality()];
            int j = 0,
                    nextBit = set.nextSetBit(0);
            while (nextBit >= 0) {
                of[i][j++] = nextBit;
                nextBit = set.nextSetBit(nextBit + 1);
            }
            i++;
        }
        return of;
    }

    /**
     * Get the list of BitSet s, the BitSet s represent the bonds that
     * build up the rings of the SSSR. The BitSet s represent
     * the bond indices, the bit corresponding to the bond index is set if it
     * is in the ring.
     *
     * Calls setSSSRBondsAsBitSet.
     *
     * @return list of BitSet (representing bonds) in the SSSR
     */
    public BitSet[] getSSSRBondsAsBitSet() {
        setSSSRBondsAsBitSet();
        return sssrBondsAsBitSet;
    }

    /**
     * Builds one BitSet per ring, with bit y set when bond y lies in ring x. The cost is rings
     * times bond count.
     */
    private void setSSSRBondsAsBitSet() {
        if (sssrBondsAsBitSet == null) {
            setSSSRRings();
            sssrBondsAsBitSet = new BitSet[sssrRings.length];
            for (int x = 0; x < sssrRings.length; x++) {
                sssrBondsAsBitSet[x] = new BitSet(molecule.getBondCount());
                for (int y = 0; y < molecule.getBondCount(); y++) {
                    if (SSSRCalculator.get(y, sssrRings[x])) {
                        sssrBondsAsBitSet[x].set(y);
                    }
                }
            }
        }
    }

    /**
     * Constructs SSSR for the given molecule, copying the data of the other
     * SSSR if its rings are already calculated.
     */
    public SSSR(Smolecule origin, SSSR originSSSR) {
        this.molecule = origin;
        // Nothing is copied unless the source rings were already calculated. Otherwise the new
        // instance computes everything lazily for its own molecule. The copied data assume that
        // origin has the same atom and bond indexing as the source molecule.
        if (originSSSR.sssrRings != null) {
            sssrAtoms = copyMatrix(originSSSR.sssrAtoms);
            cssrExtraAtoms = copyMatrix(originSSSR.cssrExtraAtoms);

            // The copies are deep, so the two instances never share mutable arrays or bit sets.
            sssrBondsAsBitSet = copyBitSetArray(originSSSR.sssrBondsAsBitSet);

            sssrRings = copyMatrix(originSSSR.sssrRings);
            cssrExtraRings = copyMatrix(originSSSR.cssrExtraRings);

            if (originSSSR.bondBitSet != null) {
                bondBitSet = new BitSet();
                bondBitSet.or(originSSSR.bondBitSet);
            }

            if (originSSSR.smallestRingSizeForAtoms != null) {
                smallestRingSizeForAtoms = Arrays.copyOf(originSSSR.smallestRingSizeForAtoms, originSSSR.smallestRingSizeForAtoms.length);
            }

            sssrForAtoms = copyMatrix(originSSSR.sssrForAtoms);
        }
    }

    private BitSet[] copyBitSetArray(BitSet[] array) {
        BitSet[] copy = null;
        if (array != null) {
            copy = new BitSet[array.length];
            for (int i = 0; i < array.length; i++) {
                copy[i] = (BitSet) array[i].clone();
            }
        }
        return copy;
    }

    private int[][] copyMatrix(int[][] array) {
        int[][] copy = null;
        if (array != null) {
            copy = new int[array.length][];
            for (int i = 0; i < array.length; i++) {
                copy[i] = new int[array[i].length];
                System.arraycopy(array[i], 0, copy[i], 0, array[i].length);
            }
        }
        return copy;
    }

    private long[][] copyMatrix(long[][] array) {
        long[][] copy = null;
        if (array != null) {
            copy = new long[array.length][];
            for (int i = 0; i < array.length; i++) {
                copy[i] = new long[array[i].length];
                System.arraycopy(array[i], 0, copy[i], 0, array[i].length);
            }
        }
        return copy;
    }

    /**
     * Adds exactly eight entries, including nulls for parts not yet computed. restoreCache must
     * read them in this same order.
     */
    public void saveCache(List<Object> cache) {
        cache.add(sssrAtoms);
        cache.add(cssrExtraAtoms);
        cache.add(sssrBondsAsBitSet);
        cache.add(sssrRings);
        cache.add(cssrExtraRings);
        cache.add(bondBitSet);
        cache.add(smallestRingSizeForAtoms);
        cache.add(sssrForAtoms);
    }

    /**
     * Consumes exactly eight entries in saveCache order. A cache written in any other order fails
     * with a ClassCastException or leaves fields swapped.
     */
    public void restoreCache(Iterator<Object> cache) {
        sssrAtoms = (int[][]) cache.next();
        cssrExtraAtoms = (int[][]) cache.next();
        sssrBondsAsBitSet = (BitSet[]) cache.next();
        sssrRings = (long[][]) cache.next();
        cssrExtraRings = (long[][]) cache.next();
        bondBitSet = (BitSet) cache.next();
        smallestRingSizeForAtoms = (int[]) cache.next();
        sssrForAtoms = (int[][]) cache.next();
    }

    private void setCSSRRingAtoms() {
        if (cssrExtraAtoms == null) {
            setCSSRRings();
            cssrExtraAtoms = SSSRCalculator.fillRingAtoms(molecule, cssrExtraRings);
        }
    }

    /**
     * setSSSRRings is a no-op once the rings exist, so calling it before the null check only costs
     * a test.
     */
    private void setSSSRRingAtoms() {
        setSSSRRings();
        if (sssrAtoms == null) {
            sssrAtoms = SSSRCalculator.fillRingAtoms(molecule, sssrRings);
        }
    }

    /**
     * The outer arrays are joined in argument order, and the row arrays are shared rather than
     * copied.
     */
    private static int[][] concat(int[][]... sssr) {
        int rows = 0;
        for (int[][] sub : sssr) {
            rows += sub.length;
        }

        int[][] updated = new int[rows][];
        int current = 0;

        for (int[][] sub : sssr) {
            System.arraycopy(sub, 0, updated, current, sub.length);
            current += sub.length;
        }
        return updated;
    }

    /**
     * get the number of ring in SSSR
     *
     * @return number of ring in SSSR
     */
    public final int getSSSRCount() {
        setSSSRRings();
        return sssrRings.length;
    }

    /**
     * get the number of ring in CSSR
     *
     * @return number of ring in CSSR
     */
    public final int getCSSRCount() {
        setCSSRRings();
        // The CSSR count is the SSSR rings plus the extra rings. It is 0 extra rings when there
        // are fewer than two SSSR rings.
        return sssrRings.length + cssrExtraRings.length;
    }

    /**
     * 'logical' or of all rings in SSSR.
     * Calls setSSSRRings
     *
     * @return uniq set of bonds in bitset form as union of the rings.
     * @deprecated use getBondBitSet() instead
     */
    @Deprecated
    public final long[] getBondSet() {
        setSSSRRings();
        return getUnionOfRings();
    }

    private long[] getUnionOfRings() {
        // One long covers 64 bonds, plus one more long. For example, 64 bonds need 2 longs and 130
        // bonds need 3. Every ring row must hold at least this many longs.
        long unionBonds[] = new long[molecule.getBondCount() / 64 + 1];
        final int ringSkal = unionBonds.length;
        for (long[] sssrRing : sssrRings) {
            for (int x = 0; x < ringSkal; x++) {
                unionBonds[x] |= sssrRing[x];
            }
        }
        return unionBonds;
    }

    /**
     * 'logical' or of all rings in SSSR.
     * Calls setBondBitSet
     *
     * @return uniq set of bonds in bitset form as union of the rings.
     */
    public final BitSet getBondBitSet() {
        setBondBitSet();
        return bondBitSet;
    }

    private void setBondBitSet() {
        if (bondBitSet == null) {
            bondBitSet = new BitSet(molecule.getBondCount());
            // The per-ring bit sets are reused when already built. Otherwise the union is taken
            // from the packed rings.
            if (sssrBondsAsBitSet != null) {
                for (BitSet sssrB : sssrBondsAsBitSet) {
                    bondBitSet.or(sssrB);
                }
            } else {
                setSSSRRings();
                long[] unionBonds = getUnionOfRings();
                for (int i = 0; i < molecule.getBondCount(); i++) {
                    if (SSSRCalculator.get(i, unionBonds)) {
                        bondBitSet.set(i);
                    }
                }

            }
        }
    }

    private void setSSSRRings() {
        if (sssrRings == null) {
            sssrRings = new SSSRCalculator(molecule).getSSSRRings();
        }
    }

    private void setCSSRRings() {
        if (cssrExtraRings == null) {
            setSSSRRings();
            // A single ring or no ring cannot yield extra smallest rings, so the calculator is
            // skipped. An empty array keeps the length sums valid.
            cssrExtraRings = sssrRings.length > 1 ?
                    new SSSRCalculator(molecule).generateCSSRfromSSSR(sssrRings) : new long[0][0];
        }
    }

    /**
     * A two-dimensional array is returned. Its first index is the index of
     * the atoms. Its second index is the index within
     * the set of SSSR members related to that atom.
     * For example,
     * if the result is x, then x[i][j]==k means that the j-th SSSR ring
     * related to the i-th atom is the k-th member of the SSSR set.
     * Only those atoms are indexed that are members of at least one ring.
     * Zero-length sub-arrays are returned for all other atoms.
     * <p>
     * Calls setSSSRForAtoms
     * </p>
     *
     * @return two-dimensional array describing the atoms to rings relation
     */
    public int[][] getSSSRForAtoms() {
        setSSSRForAtoms();
        return sssrForAtoms;
    }

    /**
     * Works in two passes, counting first and then filling, so each row is allocated at its exact
     * size. Ring indices come out ascending. For example, an atom in rings 0 and 2 gets [0, 2].
     */
    private void setSSSRForAtoms() {
        if (sssrForAtoms == null) {
            setSSSRRingAtoms();

            int countRing = sssrAtoms.length;
            int countAtom = molecule.getAtomCount();

            sssrForAtoms = new int[countAtom][];

            int[] atomRingCount = new int[countAtom];
            for (int ringIndex = 0; ringIndex < countRing; ringIndex++) { // for each ring
                int[] ringAtoms = sssrAtoms[ringIndex];
                int atomInRingCount = ringAtoms.length;
                for (int atomInRingIndex = 0; atomInRingIndex < atomInRingCount; atomInRingIndex++)
                    atomRingCount[ringAtoms[atomInRingIndex]]++;
            }

            // now the array atomRingCount contains for every atom the number of rings it is part of
            // init structure to be filled
            for (int i = 0; i < countAtom; i++) {
                sssrForAtoms[i] = new int[atomRingCount[i]];
                // The count array is reused as the fill cursor for the second pass.
                atomRingCount[i] = 0; // used to count remaining number to fill
            }

            for (int ringIndex = 0; ringIndex < countRing; ringIndex++) { // for each ring
                for (int atomIndex : sssrAtoms[ringIndex]) {
                    sssrForAtoms[atomIndex][atomRingCount[atomIndex]] = ringIndex;
                    atomRingCount[atomIndex]++;
                }
            }
        }
    }

    /**
     * For each atom this is the smallest ring size it belongs to.
     * This is calculated based on SSSR and may lead to misleading values but
     * it is faster than using the <i>complete</i> set of small rings
     * (CSSR). Atom which belongs to no ring has value 0.
     *
     * @return Value of an element in the array is the number of atoms in the smallest
     * SSSR ring with the atom, the index of which is the same as position in the array
     */
    public int[] getSmallestRingSizeForAtoms() {
        setSmallestRingSizeForAtoms();
        return smallestRingSizeForAtoms;
    }

    /**
     * Fills the smallest SSSR ring size for each atom, calls setSSSRRingAtoms
     */
    private void setSmallestRingSizeForAtoms() {
        if (smallestRingSizeForAtoms == null) {
            setSSSRRingAtoms();
            smallestRingSizeForAtoms = new int[molecule.getAtomCount()];

            int countRing = sssrAtoms.length;

            // Keeps the minimum over all rings, with 0 meaning no ring seen yet. An atom in a
            // 6-ring and a 5-ring ends with 5, and a non-ring atom stays 0.
            for (int ringIndex = 0; ringIndex < countRing; ringIndex++) { // for each ring
                int[] ringAtoms = sssrAtoms[ringIndex];

                final int ringAtomsLength = ringAtoms.length;
                for (int atomInRingIndex = 0; atomInRingIndex < ringAtomsLength; atomInRingIndex++)
                    smallestRingSizeForAtoms[ringAtoms[atomInRingIndex]] =
                            (smallestRingSizeForAtoms[ringAtoms[atomInRingIndex]] == 0 ||
                                    smallestRingSizeForAtoms[ringAtoms[atomInRingIndex]] > ringAtomsLength) ? ringAtomsLength : smallestRingSizeForAtoms[ringAtoms[atomInRingIndex]];
            }
        }
    }
}
