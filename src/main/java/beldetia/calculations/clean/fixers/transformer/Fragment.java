/*
 * Holds one connected piece of a molecule as its bond indexes plus the ring bond lists lying fully
 * inside it, and orders such pieces so the one best suited as a reference compares greatest.
 * Pieces are assembled through the nested Builder and keep whatever collection and rings it held
 * when build was called.
 */
package beldetia.calculations.clean.fixers.transformer;

import beldetia.calculations.clean.fixers.util.SetWithBitSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Fragment implements Comparable<Fragment> {

    /**
     * Bond counts must differ by more than this factor before they outweigh ring counts; e.g. 10
     * bonds beat 7 because 10 > 7 * 1.3 = 9.1.
     */
    private static final double BOND_VS_RING_COUNT_SCALE = 1.3;

    private final Collection<Integer> bondReferences;

    private final int[][] rings;

    private Fragment(Fragment.Builder builder) {
        bondReferences = builder.bondReferences;
        rings = new int[builder.rings.size()][];
        builder.rings.toArray(rings);
    }

    public Collection<Integer> getBondReferences() {
        return bondReferences;
    }

    /**
     * @return The SSSR rings completely contained in the fragment as int[][].
     */
    public int[][] getRings() {
        return rings;
    }

    public static Fragment.Builder builder() {
        return new Fragment.Builder();
    }

    /**
     * Any ringed fragment ranks above any ringless one, and ringless ones compare by bond count.
     * Between ringed ones, 8 vs 7 bonds stays inside the 1.3 band (8 < 9.1 and 7 < 10.4), so ring
     * count decides first and bond count only breaks a ring tie.
     */
    @Override
    public int compareTo(Fragment o) {
        int bondCount = bondReferences.size();
        int otherBondCount = o.bondReferences.size();
        int ringCount = rings.length;
        int otherRingCount = o.rings.length;
        if (otherRingCount == 0) {
            if (ringCount == 0) {
                return bondCount - otherBondCount;
            }
            return 1;
        }
        if (ringCount == 0) {
            return -1;
        }

        if (bondCount > BOND_VS_RING_COUNT_SCALE * otherBondCount) {
            return 1;
        }

        if (otherBondCount > BOND_VS_RING_COUNT_SCALE * bondCount) {
            return -1;
        }

        if (ringCount > otherRingCount) {
            return 1;
        }
        if (otherRingCount > ringCount) {
            return -1;
        }
        return bondCount - otherBondCount;
    }

    static class Builder {

        private Collection<Integer> bondReferences = new SetWithBitSet();

        private List<int[]> rings = new ArrayList<>();

        void setOKBonds(Collection<Integer> bondReferences) {
            this.bondReferences = bondReferences;
        }

        void addContainedRing(int[] ring) {
            this.rings.add(ring);
        }

        Fragment build() {
            return new Fragment(this);
        }
    }

}
