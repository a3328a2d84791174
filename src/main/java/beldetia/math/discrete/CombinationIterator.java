package beldetia.math.discrete;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the k-element subsets of {0, ..., n-1} in lexicographic order. Each subset is
 * returned as a new ascending array of its elements.
 */
public class CombinationIterator implements Iterator<int[]> {

    private final int n;
    private final int[] current;
    private boolean hasNext;

    /**
     * @param n the size of the base set
     * @param k the size of the subsets
     */
    public CombinationIterator(int n, int k) {
        this.n = n;
        current = new int[k];
        for (int i = 0; i < k; i++) {
            current[i] = i;
        }
        hasNext = k >= 0 && k <= n;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public int[] next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int[] result = current.clone();
        // Step to the next subset: the rightmost element that can still grow is increased and
        // the elements after it follow it one by one.
        int k = current.length;
        int i = k - 1;
        while (i >= 0 && current[i] == n - k + i) {
            i--;
        }
        if (i < 0) {
            hasNext = false;
        } else {
            current[i]++;
            for (int j = i + 1; j < k; j++) {
                current[j] = current[j - 1] + 1;
            }
        }
        return result;
    }
}
