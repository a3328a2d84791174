package beldetia.common.util;

import java.util.Arrays;

/**
 * Utilities for primitive type arrays.
 */
public final class ArrayTools {

    /**
     * Returns a new array filled with the specified value.
     *
     * @param length the length of the new array
     * @param value  the value of each array element
     * @return new array filled with the specified value
     */
    public static int[] createArray(int length, int value) {
        int[] array = new int[length];
        Arrays.fill(array, value);
        return array;
    }

    public static boolean[] createArray(int length, boolean val) {
        boolean[] array = new boolean[length];
        Arrays.fill(array, val);
        return array;
    }

    /**
     * Rows are cloned, so changes to the copy do not reach src. A null row throws
     * NullPointerException.
     */
    public static int[][] deepCopyOf(int[][] src) {
        int[][] copy = new int[src.length][];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = src[i].clone();
        }
        return copy;
    }

    public static boolean contains(int[] array, int value) {
        return indexOf(array, value, 0, array.length) != -1;
    }

    public static int indexOf(int[] array, int value) {
        return indexOf(array, value, 0, array.length);
    }

    /**
     * Searches the half-open range [from, to) and returns -1 when the value is absent.
     */
    public static int indexOf(int[] array, int value, int from, int to) {
        for (int i = from; i < to; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static <T> boolean contains(T[] array, T value) {
        return indexOf(array, value, 0, array.length) != -1;
    }

    public static <T> int indexOf(T[] array, T value) {
        return indexOf(array, value, 0, array.length);
    }

    /**
     * Calls equals on each element, so a null element in the range throws NullPointerException.
     * The value itself may be null.
     */
    public static <T> int indexOf(T[] array, T value, int from, int to) {
        for (int i = from; i < to; i++) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks for non-decreasing order, so equal neighbours pass. Arrays of length 0 or 1 count as
     * sorted.
     */
    public static boolean isSorted(int[] a) {
        for (int i = 0; i < a.length - 1; i++) {
            if (a[i] > a[i + 1]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isSorted(byte[] a) {
        for (int i = 0; i < a.length - 1; i++) {
            if (a[i] > a[i + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param a ordered int array
     * @param b ordered int array
     * @return ordered intersection of a and b
     */
    public static int[] getSortedIntersection(int[] a, int[] b) {
        // Both inputs must be sorted ascending. Each match consumes one element from each side:
        // {1,2,2,5} and {2,2,3,5} give {2,2,5}. The buffer is trimmed to k.
        int[] result = new int[Math.min(a.length, b.length)];
        int i = 0;
        int j = 0;
        int k = 0;
        while (i < a.length && j < b.length) {
            if (a[i] < b[j]) {
                ++i;
            } else if (a[i] > b[j]) {
                ++j;
            } else {
                result[k++] = a[i];
                ++i;
                ++j;
            }
        }
        return Arrays.copyOf(result, k);
    }

    /**
     * @param a ordered int array
     * @param b ordered int array
     * @return ordered union of a and b
     */
    public static int[] getSortedUnion(int[] a, int[] b) {
        // A value present in both inputs is kept once per match: {1,2,2} and {2,3} give {1,2,2,3}.
        // The leftover tail of either input is appended afterwards.
        int[] result = new int[a.length + b.length];
        int i = 0;
        int j = 0;
        int k = 0;
        while (i < a.length && j < b.length) {
            if (a[i] < b[j]) {
                result[k++] = a[i];
                ++i;
            } else if (a[i] > b[j]) {
                result[k++] = b[j];
                ++j;
            } else {
                result[k++] = a[i];
                ++i;
                ++j;
            }
        }
        while (i < a.length) {
            result[k++] = a[i];
            ++i;
        }
        while (j < b.length) {
            result[k++] = b[j];
            ++j;
        }
        return Arrays.copyOf(result, k);
    }

    /**
     * Sorts both arguments in place, so callers see their arrays reordered. The check compares
     * contents as multisets.
     */
    public static boolean compareArrays(int[] a, int[] b) {
        if (a.length != b.length) {
            return false;
        }
        Arrays.sort(a);
        Arrays.sort(b);
        return Arrays.equals(a, b);
    }

    /**
     * In place insertion sorting.
     *
     * @param a int array
     */
    public static void sortDescending(int[] a) {
        int n = a.length;
        int temp;
        for (int i = 1; i < n; i++) {
            temp = a[i];
            int j;
            // The strict < stops at equal keys, so equal elements keep their relative order.
            for (j = i - 1; j >= 0 && a[j] < temp; j--) {
                a[j + 1] = a[j];
            }
            a[j + 1] = temp;
        }
    }

    /**
     * In place insertion sorting. The elements of 'data' are moved
     * together with the elements of 'a'.
     *
     * @param a    int array
     * @param data 'a' element positions holds 'data' elements.
     */
    public static void sortDescending(int[] a, int[] data) {
        // data must be at least as long as a. Only its first a.length entries are moved.
        int len = a.length;
        int value;
        int valueData;
        for (int i = 1; i < len; i++) {
            value = a[i];
            valueData = data[i];
            int j;
            for (j = i - 1; j >= 0 && a[j] < value; j--) {
                a[j + 1] = a[j];
                data[j + 1] = data[j];
            }
            a[j + 1] = value;
            data[j + 1] = valueData;
        }
    }

    /**
     * In place insertion sorting. The elements of 'data' are moved
     * together with the elements of 'a'.
     *
     * @param a    int array
     * @param data 'a' element positions holds 'data' elements.
     */
    public static void sortDescending(int[] a, Object[] data) {
        int len = a.length;
        int value;
        Object valueData;
        for (int i = 1; i < len; i++) {
            value = a[i];
            valueData = data[i];
            int j;
            for (j = i - 1; j >= 0 && a[j] < value; j--) {
                a[j + 1] = a[j];
                data[j + 1] = data[j];
            }
            a[j + 1] = value;
            data[j + 1] = valueData;
        }
    }

    /**
     * In place insertion sorting. The elements of 'b' and 'data' are moved
     * together with the elements of 'a'.
     *
     * @param a    int array
     * @param b    int array
     * @param data 'a' element positions holds 'data' elements.
     */
    public static void sortDescending(int[] a, int[] b, Object[] data) {
        int len = a.length;
        int value;
        int valueb;
        Object valueData;
        for (int i = 1; i < len; i++) {
            value = a[i];
            valueb = b[i];
            valueData = data[i];
            int j;
            for (j = i - 1; j >= 0 && a[j] < value; j--) {
                a[j + 1] = a[j];
                b[j + 1] = b[j];
                data[j + 1] = data[j];
            }
            a[j + 1] = value;
            b[j + 1] = valueb;
            data[j + 1] = valueData;
        }
    }

    /**
     * In place insertion sorting. The elements of 'data' and 'data1' are moved
     * together with the elements of 'a'.
     *
     * @param a     int array
     * @param data  'a' element positions holds 'data' elements.
     * @param data1 'a' element positions holds 'data1' elements.
     */
    public static void sortDescending(int[] a, Object[] data, Object[] data1) {
        int len = a.length;
        int value;
        Object valueData;
        Object valueData1;
        for (int i = 1; i < len; i++) {
            value = a[i];
            valueData = data[i];
            valueData1 = data1[i];
            int j;
            for (j = i - 1; j >= 0 && a[j] < value; j--) {
                a[j + 1] = a[j];
                data[j + 1] = data[j];
                data1[j + 1] = data1[j];
            }
            a[j + 1] = value;
            data[j + 1] = valueData;
            data1[j + 1] = valueData1;
        }
    }

    /**
     * Sorts x ascending and applies the same permutation to data. data may be null. Arrays of
     * length 0 or 1 are left alone.
     */
    public static void sort(long x[], int[] data) {
        int n = x.length;
        if (n > 1) {
            sort1(x, 0, n, data);
        }
    }

    public static void sort(long x[], int[] data, int off, int len) {
        int xlen = x.length;
        // off + len must not exceed x.length, otherwise IllegalArgumentException.
        if (off + len <= xlen) {
            sort1(x, off, len, data);
        } else {
            throw new IllegalArgumentException(
                    "Sorting called with invalid arguments: array length " + xlen + " is smaller than offset (" + off + ") + len(" + len + ") " + (off + len));
        }
    }

    /**
     * Sorts the specified sub-array of longs into ascending order.
     */
    private static void sort1(long x[], int off, int len, int[] data) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            // Below 7 elements, insertion sort is cheaper than partitioning.
            for (int i = off; i < len + off; i++)
                for (int j = i; j > off && x[j - 1] > x[j]; j--)
                    swap(x, j, j - 1, data);
            return;
        }

        // Choose a partition element, v
        int m = off + (len >> 1);       // Small arrays, middle element
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len / 8;
                l = med3(x, l, l + s, l + 2 * s);
                m = med3(x, m - s, m, m + s);
                n = med3(x, n - 2 * s, n - s, n);
            }
            m = med3(x, l, m, n); // Mid-size, med of 3
        }
        // The pivot is the middle element for len 7, a median of three up to 40, and a median of
        // nine-element medians above that.
        long v = x[m];

        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while (true) {
            while (b <= c && x[b] <= v) {
                if (x[b] == v)
                    swap(x, a++, b, data);
                b++;
            }
            while (c >= b && x[c] >= v) {
                if (x[c] == v)
                    swap(x, c, d--, data);
                c--;
            }
            if (b > c)
                break;
            swap(x, b++, c--, data);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        // Moves both runs of pivot-equal keys into the middle, between the smaller and the larger
        // keys.
        s = Math.min(a - off, b - a);
        vecswap(x, off, b - s, s, data);
        s = Math.min(d - c, n - d - 1);
        vecswap(x, b, n - s, s, data);

        // Recursively sort non-partition-elements
        if ((s = b - a) > 1)
            sort1(x, off, s, data);
        if ((s = d - c) > 1)
            sort1(x, n - s, s, data);
    }

    /**
     * Swaps x[a] with x[b].
     */
    private static void swap(long x[], int a, int b, int[] data) {
        long t = x[a];
        x[a] = x[b];
        x[b] = t;
        // A null data array means only x is swapped.
        if (data != null) {
            int tdata = data[a];
            data[a] = data[b];
            data[b] = tdata;
        }
    }

    /**
     * Swaps x[a .. (a+n-1)] with x[b .. (b+n-1)].
     */
    private static void vecswap(long x[], int a, int b, int n, int[] data) {
        for (int i = 0; i < n; i++, a++, b++)
            swap(x, a, b, data);
    }

    /**
     * Returns the index of the median of the three indexed longs.
     */
    private static int med3(long x[], int a, int b, int c) {
        return (x[a] < x[b] ?
                (x[b] < x[c] ? b : x[a] < x[c] ? c : a) :
                (x[b] > x[c] ? b : x[a] > x[c] ? c : a));
    }
}
