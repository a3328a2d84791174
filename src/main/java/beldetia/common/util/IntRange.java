package beldetia.common.util;

import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class implements an integer range.
 */
public class IntRange implements Cloneable {

    /**
     * Separates subranges in the string form, as in "1-3,5".
     */
    public static final String SUBRANGE_SEPARATOR = ",";
    /**
     * Separates interval ends in the string form; an empty side means 1 or Integer.MAX_VALUE.
     */
    public static final String INTERVAL_SEPARATOR = "-";
    private int[][] intervals = (int[][]) null;

    /**
     * Iteration state: a currentValue or nextValue of -1 means "none". This works only because
     * every stored value is non-negative.
     */
    private int intervalIndex = 0;
    private int currentValue = -1;
    private int nextValue = -1;
    private int returnedCount = 0;
    private int maxCount = Integer.MAX_VALUE;

    /**
     * compares int[]s where each int[] is considered as a
     * pair of integers defining an integer interval (their higher end is inclusive).
     */
    private static final Comparator<int[]> intervalComparator = new Comparator<int[]>() {
        @Override
        public int compare(int[] o1, int[] o2) {
            return o1[0] - o2[0];
        }
    };

    /**
     * Checks the consistency of <code>List<code> of <code>int[]<code>s where every
     * each <code>int[]<code> is considered as pair of integers defining an integer interval.
     *
     * @param intervalArrays non-null list
     */
    private static void testConsistency(List<int[]> intervalArrays) {
        // Rejects negative starts because -1 is the iteration sentinel and the comparator
        // subtracts starts.
        for (int[] intervalArray : intervalArrays) {
            if (intervalArray.length != 2) {
                throw new IllegalArgumentException("Not an interval: " + StringUtil.arrayToString(intervalArray, INTERVAL_SEPARATOR));
            }
            if (intervalArray[0] < 0) {
                throw new IllegalArgumentException("Negative value: " + intervalArray[0] + " found in IntRange.");
            }
            if (intervalArray[0] > intervalArray[1]) {
                throw new IllegalArgumentException("Illegal range format (start > end): "
                        + intervalArray[0] + " - " + intervalArray[1]);
            }
        }
    }

    /**
     * The method is given <code>intervalArrays</code> of <code>int[]<code>s where
     * every <code>int[]<code> is considered as pair of integers defining an integer interval.
     *
     * @param intervalArrays non-null list of interval pairs, may be empty
     */
    public IntRange(List<int[]> intervalArrays) {
        // The caller's list is sorted, cleared and refilled in place, and its int[] ends may be
        // widened during merging.
        testConsistency(intervalArrays);
        intervals = unionOfIntervalList(intervalArrays);
    }

    /**
     * The method is given <code>intervalArrays</code> of <code>int[]<code>s where
     * every <code>int[]<code> is considered as pair of integers defining an integer interval.
     *
     * @param intervalArrays non-null array of interval pairs, may be empty
     */
    public IntRange(int[][] intervalArrays) {
        // The arrays are copied because merging widens the int[] ends in place. The copy keeps the
        // caller's arrays unchanged.
        intervalArrays = deepCopyIntInt(intervalArrays);
        // A growable list is needed because unionOfIntervalList clears and refills it. A
        // fixed-size Arrays.asList list cannot do that.
        ArrayList<int[]> arrayList = new ArrayList(intervalArrays.length);
        arrayList.addAll(Arrays.asList(intervalArrays));
        testConsistency(arrayList);
        intervals = unionOfIntervalList(arrayList);
    }

    /**
     * The range represents the closed interval [<code>start</code>, <code>end</code>] between
     * the given parameters.
     *
     * @param start interval start (inclusive)
     * @param end   interval end (inclusive)
     */
    public IntRange(int start, int end) {
        this(new int[][]{new int[]{start, end}});
    }

    /**
     * <p>The range will be a list of closed interval such defined by the given
     * <code>range</code> string. The parameter should be a comma separated list of the following
     * types of elements (and an optional empty element):
     * <ul>
     * <li>(single positive integer)
     * <li>(single positive integer) - (single positive integer)
     * <li>(single positive integer) -
     * <li>- (single positive integer)
     * </ul>
     * Special case examples: "0-", "1-0" </p>
     * <p>Using this constructor adjacent and/or overlapping intervals
     * are unified. Note that the original specification (that gets back as the
     * result of the {@link #toString()} method) with the overlapping ranges, etc. gets lost!</p>
     * @param range a comma separated list of non-negative integer intervals
     * @throws IllegalArgumentException if <code>range</code> is not in the proper format
     */
    public IntRange(String range) throws IllegalArgumentException {
        // Unified, so for example "1-3,2-5" is kept as the single interval [1,5].
        int[][] parsed = parseRange(range, true);
        this.intervals = parsed == null ? new int[0][2] : parsed;
    }

    /**
     * True only if the string parses to at least one interval. An empty string or one made only of
     * commas gives false.
     */
    public static boolean isValidRangeString(String s) {
        try {
            int j[][] = parseRange(s, false);
            if (j == null) return false;
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Sets an arbitrary maximum iteration length for this instance.
     * Note that calling a setter method after using the iterating methods
     * <code> hasNext()</code> and/or <code>next()<code> returns other values.
     * To avoid that call {@link #reset()} before using any of the <code>
     * iterating</code> methods if you used a setter method before.
     *
     * @param maxCount a positive integer limiting the number iterated for this instance
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * resets internal counters for iteration
     */
    public void reset() {
        intervalIndex = 0;
        currentValue = -1;
        nextValue = -1;
        returnedCount = 0;
    }

    /**
     * Parses the string <code>range</code> and creates and array list of <code>int[2]</code>
     * arrays representing the intervals. If you do not need all intervals separately call
     * the method with <code>unify</code> set to true.
     *
     * @param range       string to parse
     * @param unify       if locally overlapping intervals and/or adjacent integers
     *                    are contained in the returned array, they will be unified.
     *                    in the array of arrays.
     * @return an int array of int pairs, representing integer interval pairs,
     *         that for the complete string separated by {@link #SUBRANGE_SEPARATOR}.
     *         A null return value has to be handled similarly to an empty output
     * @throws IllegalArgumentException if the parameter is invalid
     *                                  (see {@link #IntRange(java.lang.String)})
     */
    private static int[][] parseRange(String range, boolean unify) throws IllegalArgumentException {
        ArrayList<int[]> intervalArrays = new ArrayList<int[]>();
        // StringTokenizer skips empty tokens, so ",,3," yields only "3".
        StringTokenizer tokenizer = new StringTokenizer(range, SUBRANGE_SEPARATOR);
        int start;
        int end;
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken().trim();
            start = -1;
            end = -1;
            int n = s.indexOf(INTERVAL_SEPARATOR);
            try {
                if (n == -1) { // single int
                    // Integer.decode also accepts hex and octal forms, such as "0x10" or "010".
                    start = Integer.decode(s);
                    end = start;
                } else { // check format
                    String s1 = s.substring(0, n).trim();
                    if (s1.length() == 0) {
                        // A leading "-" is read as an open start, not a sign: "-5" means [1,5].
                        start = 1;
                    } else {
                        start = Integer.decode(s1);
                    }
                    String s2 = s.substring(n + 1).trim();
                    if (s2.length() == 0) {
                        // An open end is stored as Integer.MAX_VALUE, which the rest of the class
                        // treats as infinity.
                        end = Integer.MAX_VALUE;
                    } else {
                        end = Integer.decode(s2);
                    }
                }
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Illegal range format (number format error): "
                        + range, ex);
            }
            intervalArrays.add(new int[]{start, end});
        }

        testConsistency(intervalArrays);
        // A single interval needs no merging, so it is returned as parsed.
        if (unify && intervalArrays.size() >= 2) {
            return unionOfIntervalList(intervalArrays);
        }
        // No intervals yields null, not an empty array.
        return intervalArrays.size() > 0 ? intervalArrays.toArray(new int[intervalArrays.size()][2]) : (int[][]) null;
    }

    /**
     * Every int[] pair in the <code>intervalArrays</code> is considered to
     * contain a start (first element) and an endpoint (second element) pair
     * of a closed interval.
     *
     * @param intervalArrays       list of int interval pairs, {@link #intervalComparator}
     *                             is used as a comparator when ordering
     * @return
     *         the union of the given intervals in the form of a 2 dimensional int array
     *         where each element is a 2 element int array -> int pair representing an
     *         interval. The result is unified, therefore a single integer cannot occur
     *         in different intervals. The method can handle unordered input arrays.
     */
    private static int[][] unionOfIntervalList(List<int[]> intervalArrays) {
        // Sorting by start lets one forward pass merge everything. Overlapping or adjacent
        // intervals are joined, so [1,3],[4,6],[8,9] becomes [1,6],[8,9].
        Collections.sort(intervalArrays, intervalComparator);
        int[][] input = new int[intervalArrays.size()][2];
        input = intervalArrays.toArray(input);
        intervalArrays.clear();
        int s = input.length;
        for (int i = 0; i < input.length; ) {
            intervalArrays.add(input[i]);
            int k = i + 1;
            // The "end + 1" adjacency test is guarded so that an end of Integer.MAX_VALUE does not
            // overflow.
            while (k < input.length && input[k][0] <= (input[i][1] == Integer.MAX_VALUE
                    ? Integer.MAX_VALUE : input[i][1] + 1)) {
                // This widens the kept int[] in place; callers copy arrays they do not own.
                input[i][1] = Math.max(input[i][1], input[k][1]);
                k++;
            }
            i = k;
        }
        // This shrinks the array only when merging removed intervals; otherwise the sorted input
        // is returned.
        if (intervalArrays.size() < input.length) {
            input = new int[intervalArrays.size()][2];
            input = intervalArrays.toArray(input);
        }
        for (int[] ints : input) {
            for (int anInt : ints) {
                if (anInt < 0) throw new UnsupportedOperationException("[BUG] unionOfIntervalList resulted in negative integer");
            }
        }
        return input;
    }

    /**
     * Calculates the number of integers in a non-empty range if iterated.
     * If the number of integers equal or greater than {@link Integer#MAX_VALUE}
     * then {@link Integer#MAX_VALUE} is returned.
     * If {@link #setMaxCount(int) maximum count} is set for this instance,
     * then the returned value will not be greater than the given value.
     *
     * @return a non-negative integer
     */
    public int size() {
        int ret = 0;
        for (int[] interval : intervals) {
            // Each interval counts end - start + 1 values, saturating at Integer.MAX_VALUE. For
            // example, "1-3,5" gives 3 + 1 = 4.
            ret = add(ret, add(interval[1] - interval[0], 1));
        }
        return Math.min(ret, maxCount);
    }

    /**
     * Returns an <code>int[]</code> representation for this instance.
     *
     * @return an integer array containing all elements of this IntRange.
     */
    public int[] toArray() {
        // Resets first so the array always starts from the lowest value. size() already applies
        // maxCount, so next() cannot run out.
        reset();
        int[] ret = new int[this.size()];
        for (int i = 0; i < ret.length; i++) ret[i] = next();
        return ret;
    }

    /**
     * @return <tt>true</tt> if there is an element available for
     *         iteration, <tt>false</tt> otherwise.
     */
    public boolean hasNext() {
        // A value fetched by hasNext() is cached in nextValue, so the following next() does not
        // advance again.
        if (nextValue != -1) {
            return true;
        } else {
            advance();
            nextValue = currentValue;
            return nextValue != -1;
        }
    }

    /**
     * @return the next element in the iteration.
     * @throws NoSuchElementException iteration has no more elements.
     */
    public int next() throws NoSuchElementException {
        // next() advances only when hasNext() has not already done so. Clearing nextValue
        // afterwards forces a fresh advance next time.
        if (nextValue == -1) {
            advance();
        }
        nextValue = -1;
        if (currentValue == -1) {
            throw new NoSuchElementException();
        } else {
            ++returnedCount;
            return currentValue;
        }
    }

    private void advance() {
        // Iteration stops when the intervals are used up or when maxCount values have been
        // returned.
        if (intervalIndex < intervals.length && returnedCount < maxCount) {
            int[] interval = intervals[intervalIndex];
            // -1 means the interval has not been entered yet, so iteration starts at its first
            // value.
            if (currentValue == -1) {
                currentValue = interval[0];
            } else {
                ++currentValue;
                if (currentValue > interval[1]) {
                    //end of one range
                    ++intervalIndex;
                    currentValue = -1;
                    // Moves on to the start of the next interval, so the recursion is at most one
                    // level deep.
                    advance();
                }
            }
        } else {
            currentValue = -1;
        }
    }

    /**
     * @param n an integer
     * @return true, if and only if <code>n</code> is contained in this instance
     */
    public boolean contains(int n) {
        // Linear scan over the intervals, which are sorted and disjoint.
        for (int[] interval : intervals) {
            if (interval[0] <= n && interval[1] >= n) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Returns the intervals kept in this instance.
     * </p>
     * @return the intervals kept in this instance.
     */
    public int[][] getIntervals() {
        // Returns the internal array itself, so changes made by the caller alter this range.
        return intervals;
    }

    /**
     * Unifies this IntRange with the given one. The given IntRange is not affected.
     *
     * @param range
     */
    public void unionWith(IntRange range) {
        ArrayList<int[]> al = new ArrayList<int[]>();
        // Own intervals are added without copying since this instance owns them. The argument's
        // intervals are cloned so merging leaves it untouched.
        for (int[] interval : intervals) {
            al.add(interval);
        }
        for (int[] interval : range.intervals) {
            al.add(interval.clone());
        }
        intervals = unionOfIntervalList(al);
    }

    /**
     * @return a+b or Integer.MAX_VALUE in case at least one of them or the sum were MAX_VALUE
     */
    public static int add(int a, int b) {
        // Integer.MAX_VALUE acts as infinity: add(Integer.MAX_VALUE, 1) gives Integer.MAX_VALUE.
        if (a == Integer.MAX_VALUE || b == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        long sum = (long) a + b;
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    /**
     * sets this IntRange to the sum of itself with <code>range</code>.
     * {@link Integer#MAX_VALUE} is handled as infinity

     * This IntRange =
     * {x = x1+x2 | x1 in this, x2 in range, x1>=0, x2>=0 }
     * example: {0-1}.sumWith({0-1}) = {0-2}
     * example: {0-1}.sumWith({2})   = {2-3}
     * example: {0-}.sumWith({2})    = {2-}
     * @param range
     */
    public void sumWith(IntRange range) {
        int intervalsCopy[][] = intervals;
        int argIntervals[][] = range.intervals;
        ArrayList<int[]> al = new ArrayList<int[]>();
        // Sums every pair of intervals, start with start and end with end, then merges. For
        // example, {0-1} plus {2,5-6} gives [2,3] and [5,7].
        for (int argK = 0; argK < argIntervals.length; argK++) {
            for (int intervalK = 0; intervalK < intervalsCopy.length; intervalK++) {
                int sumInterval[] = new int[2];
                sumInterval[0] = add(intervalsCopy[intervalK][0], argIntervals[argK][0]);
                sumInterval[1] = add(intervalsCopy[intervalK][1], argIntervals[argK][1]);
                al.add(sumInterval);
            }
        }
        intervals = unionOfIntervalList(al);
    }

    /**
     * <p>This IntRange is modified to represent one single interval:
     * [this.min(), this.max()]. </p>
     *
     */
    public void simplifyThisToASingleRange() {
        // Any gaps between intervals are filled in, for example "1-2,5" becomes [1,5].
        if (intervals.length == 0) return;
        int minInt = min();
        int maxInt = max();
        intervals = new int[][]{new int[]{minInt, maxInt}};
    }

    /**
     * @return a human readable string which can be passed to the {@link IntRange} constructor
     *         as the parameter
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intervals.length; i++) {
            int[] interval = intervals[i];
            sb.append(interval[0]);
            // A single value is printed alone and an open end is left blank. For example,
            // [1,3],[5,MAX] prints "1-3,5-", which parses back to the same range.
            if (interval[0] != interval[1]) {
                sb.append(INTERVAL_SEPARATOR);
                if (interval[1] != Integer.MAX_VALUE) {
                    sb.append(interval[1]);
                }
            }
            if (i < intervals.length - 1) {
                sb.append(SUBRANGE_SEPARATOR);
            }
        }
        return sb.toString();
    }

    /**
     * intersects this IntRange with the given argument, such that this
     * instance will represent an integer range which contains those
     * integers which occur in both ranges (argument and this instance)
     *
     * @param range other instance to intersect with
     */
    public void intersectionWith(IntRange range) {
        // current[0] indexes this range's intervals and current[1] the argument's. Both lists are
        // sorted and disjoint, so one merge-style walk suffices.
        int[] current = new int[]{0, 0};
        int[][] intervalsCopy = this.intervals;
        int[][] argIntervals = range.intervals;

        ArrayList<int[]> al = new ArrayList<int[]>();
        while (current[0] < intervalsCopy.length && current[1] < argIntervals.length) {
            intersectStep(range, current, al);
        }
        // Pieces come out sorted and disjoint, so no union pass is needed.
        this.intervals = al.toArray(new int[al.size()][2]);
    }

    /**
     * @param range   other instance to intersect with
     * @param idx
     * @param results
     */
    private void intersectStep(IntRange range, int[] idx, List<int[]> results) {
        int[] i1 = intervals[idx[0]];
        int[] i2 = range.intervals[idx[1]];
        // Whichever interval lies entirely before the other is skipped; it cannot meet any later
        // interval of the other list.
        if (i1[0] > i2[1]) {
            ++idx[1];
            return;
        }
        if (i2[0] > i1[1]) {
            ++idx[0];
            return;
        }
        //they intersect
        int[] sol = new int[2];
        sol[0] = Math.max(i1[0], i2[0]);
        sol[1] = Math.min(i1[1], i2[1]);
        results.add(sol);
        // The interval ending first is used up; the other may still meet the next one. For
        // example, [1,5] and [3,8] give [3,5], then this range advances.
        if (i1[1] < i2[1]) {
            ++idx[0];
            return;
        }
        if (i2[1] < i1[1]) {
            ++idx[1];
            return;
        }
        //they have the same endpoint ([0-1]intersect[..-1] -> [..-1]
        ++idx[0];
        ++idx[1];
        return;
    }

    /**
     * Returns a deep copy of the given array.
     *
     * @param input
     * @return
     */
    private static int[][] deepCopyIntInt(int[][] input) {
        // Rows that are null stay null in the copy.
        final int[][] result = new int[input.length][];
        for (int i = 0; i < input.length; i++) {
            if (input[i] != null) {
                result[i] = new int[input[i].length];
                System.arraycopy(input[i], 0, result[i], 0, input[i].length);
            }
        }
        return result;
    }

    @Override
    public IntRange clone() {
        // Only the intervals are copied. maxCount and iteration state start from their defaults.
        return new IntRange(deepCopyIntInt(intervals));
    }

    /**
     * @return the largest integer in this range or -1 if this range contains no elements.
     */
    public int max() {
        // For an empty range, -1 is returned, matching the iteration sentinel.
        if (intervals.length == 0) return -1;
        return intervals[intervals.length - 1][1];
    }

    /**
     * @return the smallest integer in this range or -1 if this range contains no elements.
     */
    public int min() {
        if (intervals.length == 0) return -1;
        return intervals[0][0];
    }
}
