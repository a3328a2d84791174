/*
 * Ranks two phantom objects by how far up its parent chain each one finds the atom it duplicates;
 * every other pair ties.
 */
package beldetia.calculations.cip;

import java.util.Comparator;

final class Rule1bComparator implements Comparator<CIPObject> {

    /**
     * Climbs parents until it reaches an ancestor with the same index and returns the number of
     * steps taken, or 0 if the root is reached without a match.
     */
    private int findLevelOfOriginal(final CIPObject obj) {
        CIPObject orig = obj;
        int level = 0;
        while (orig.getParent() != null && (orig == obj || orig.getIndex() != obj.getIndex())) {
            orig = orig.getParent();
            level++;
        }
        if (orig.getIndex() != obj.getIndex()) {
            return 0;
        }
        return level;
    }

    @Override
    public int compare(final CIPObject o1, final CIPObject o2) {
        if (o2.isPhantom() && o1.isPhantom()) {
            final int l1 = findLevelOfOriginal(o1);
            final int l2 = findLevelOfOriginal(o2);
            // For example, levels 1 and 3 give 3 - 1 = 2, which places o2 first.
            return l2 - l1;
        }
        return 0;
    }
}
