package beldetia.core.util;

import beldetia.struc.MolBond;

/**
 * Measures how far the atoms of two parts of a structure are from each other: the smallest
 * squared distance between unbonded atoms, and a badness sum that grows as atoms approach.
 */
public class AtomDistanceMeasure {

    /**
     * The smallest squared distance of unbonded atoms that counts as big enough: half of the
     * square of the C-C bond length, a distance of about 1.09.
     */
    private static final double MIN_DISTANCE2 = MolBond.CCLENGTH * MolBond.CCLENGTH / 2;

    private final double minimumDistance2;
    private final double sum;

    /**
     * @param minimumDistance2 the smallest squared distance of unbonded atoms
     * @param sum the badness sum, smaller is better
     */
    public AtomDistanceMeasure(double minimumDistance2, double sum) {
        this.minimumDistance2 = minimumDistance2;
        this.sum = sum;
    }

    /**
     * @return a measure that every other measure beats
     */
    public static AtomDistanceMeasure createWorstMeasure() {
        return new AtomDistanceMeasure(-1, Double.POSITIVE_INFINITY);
    }

    /**
     * @return true if no two unbonded atoms are too close
     */
    public boolean isDistanceBigEnough() {
        return minimumDistance2 >= MIN_DISTANCE2;
    }

    /**
     * Tells whether this arrangement is better than the other. If both keep the atoms far
     * enough, the smaller badness sum wins; otherwise the bigger smallest distance.
     *
     * @param other the other measure
     * @return true if this is better
     */
    public boolean isBiggerDistance(AtomDistanceMeasure other) {
        if (isDistanceBigEnough() && other.isDistanceBigEnough()) {
            return sum < other.sum;
        }
        if (minimumDistance2 != other.minimumDistance2) {
            return minimumDistance2 > other.minimumDistance2;
        }
        return sum < other.sum;
    }
}
