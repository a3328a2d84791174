/*
 * Angular interval from start to end, in radians within [0, 2π], which wraps through 0 when end is
 * below start. Besides its size it holds a weighted size that counts the overlap with [π/2, 3π/2]
 * 1.2 times, so SectorHandler ranks sectors there higher. Sectors order by start, then by size,
 * with a small tolerance on the angles.
 */
package beldetia.calculations.clean.hydrogenclean;

final class Sector implements Comparable<Sector> {

    /**
     * Only the excess over 1, i.e. 0.2 of the preferred overlap, is added on top of the plain
     * size.
     */
    static final double PREFERRED_PART_WEIGHT = 1.2d;

    private static final double TWO_PI = 2.d * Math.PI;

    private final double start;

    private final double end;

    private final double size;

    private final double weighedSize;

    private static final double EPSILON = 0.0001;

    public Sector(double start, double end) {
        if (start < 0 || start > TWO_PI || end < 0 || end > TWO_PI) {
            throw new IllegalArgumentException("Angles should be defined between 0 and 2 * Pi");
        }
        this.start = start;
        this.end = end;
        // A wrapping sector, e.g. start 3π/2 and end π/2, gets size 2π - 3π/2 + π/2 = π.
        size = end < start ? TWO_PI - start + end : end - start;
        // E.g. start 0 and end π overlap [π/2, 3π/2] by π/2, giving weighed size π + 0.2·π/2 =
        // 1.1π.
        double prefereredPartStart = Math.max(start, Math.PI / 2);
        double prefereredPartSize = Math.min(end, 3 * Math.PI / 2) - prefereredPartStart;
        weighedSize = prefereredPartSize > 0
                ? size() + (PREFERRED_PART_WEIGHT - 1d) * prefereredPartSize
                : size();
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    public double size() {
        return size;
    }

    public double weighedSize() {
        return weighedSize;
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }

    @Override
    public int compareTo(Sector o) {
        // Equal starts tie only when the ends also match; otherwise the smaller sector sorts
        // first. The TreeSet in SectorHandler uses this order to sort and merge invalid sectors.
        if (Math.abs(start - o.start) < EPSILON) {
            if (Math.abs(end - o.end) < EPSILON) {
                return 0;
            } else {
                return size() > o.size() ? 1 : -1;
            }
        }
        return start > o.start ? 1 : -1;
    }

}
