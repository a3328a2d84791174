/*
 * Presents a BitSet as a Set<Integer> in which each set bit is a member. Queries, add and remove
 * become single-bit reads and writes, and the bulk operations use one bitwise operation when the
 * other collection is also a SetWithBitSet, falling back to AbstractSet otherwise. The iterator
 * walks set bits upward with nextSetBit over the same backing BitSet, so removals through it
 * change the set. The BitSet given to the third constructor is stored as is, not copied, so caller
 * and set share its state.
 */
package beldetia.calculations.clean.fixers.util;

import java.util.AbstractSet;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * A {@code Set<Integer>} implementation which is backed by a {@code BitSet}, so the used memory is proportional to the
 * highest integer stored in the set.
 */
public class SetWithBitSet extends AbstractSet<Integer> {

    /**
     * Bit i is set exactly when i is a member of the set.
     */
    private BitSet set;

    public SetWithBitSet() {
        set = new BitSet();
    }

    public SetWithBitSet(final int size) {
        set = new BitSet(size);
    }

    public SetWithBitSet(final BitSet set) {
        this.set = set;
    }

    @Override
    public int size() {
        return set.cardinality();
    }

    @Override
    public boolean isEmpty() {
        return set.isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        return o instanceof Integer && set.get((Integer) o);
    }

    private class BitSetIterator implements Iterator<Integer> {

        /**
         * Index of the last returned element; it starts at -1 so the first search begins at bit 0.
         */
        private int counter = -1;

        @Override
        public boolean hasNext() {
            return set.nextSetBit(counter + 1) >= 0;
        }

        @Override
        public Integer next() {
            return counter = set.nextSetBit(counter + 1);
        }

        @Override
        public void remove() {
            // Clears the last returned bit; the next search still starts after counter, so the
            // following member is not skipped.
            set.set(counter, false);
        }

    }

    @Override
    public Iterator<Integer> iterator() {
        return new BitSetIterator();
    }

    @Override
    public Object[] toArray() {
        Integer[] array = new Integer[set.cardinality()];
        int index = 0;
        // Visits set bits in ascending order, so the array comes out sorted and exactly fills the
        // cardinality-sized array.
        for (int value = set.nextSetBit(0); value >= 0; value = set.nextSetBit(value + 1)) {
            array[index++] = value;
        }
        return array;
    }

    @Override
    public boolean add(final Integer value) {
        // Reports false for an existing member, as Set.add must tell whether the set changed.
        if (set.get(value)) {
            return false;
        }
        set.set(value);
        return true;
    }

    @Override
    public boolean remove(final Object o) {
        if (!(o instanceof Integer)) {
            return false;
        }

        int value = (Integer) o;
        if (set.get(value)) {
            set.set(value, false);
            return true;
        }

        return false;
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        // Copies the other set's bits, intersects the copy with ours and checks that no bit was
        // lost; e.g. ours {1,3} and other {1,2} intersect to {1}, whose cardinality 1 differs from
        // 2, so the result is false.
        if (collection instanceof SetWithBitSet) {
            BitSet containedSet = ((SetWithBitSet) collection).set;
            BitSet intersectionSet = (BitSet) containedSet.clone();
            intersectionSet.and(this.set);
            return intersectionSet.cardinality() == containedSet.cardinality();
        }
        return super.containsAll(collection);
    }

    @Override
    public boolean addAll(final Collection<? extends Integer> collection) {
        if (collection instanceof SetWithBitSet) {
            // Comparing cardinality before and after the bitwise step tells whether membership
            // changed, which addAll, retainAll and removeAll must report.
            int cardinality = set.cardinality();
            set.or(((SetWithBitSet) collection).set);
            return set.cardinality() != cardinality;
        }
        return super.addAll(collection);
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        if (collection instanceof SetWithBitSet) {
            int cardinality = set.cardinality();
            set.and(((SetWithBitSet) collection).set);
            return set.cardinality() != cardinality;
        }
        return super.retainAll(collection);
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        if (collection instanceof SetWithBitSet) {
            int cardinality = set.cardinality();
            set.andNot(((SetWithBitSet) collection).set);
            return set.cardinality() != cardinality;
        }
        return super.removeAll(collection);
    }

    @Override
    public void clear() {
        set.clear();
    }

    @Override
    public int hashCode() {
        // Uses AbstractSet's sum of element hashes; an Integer hashes to its value, so the result
        // is the sum of the members.
        return super.hashCode();
    }

    /**
     * True when every bit of subset is also set here; an empty subset gives true.
     */
    public boolean contains(final BitSet subset) {
        BitSet containedSet = (BitSet) this.set.clone();
        containedSet.and(subset);
        return containedSet.cardinality() == subset.cardinality();
    }

}
