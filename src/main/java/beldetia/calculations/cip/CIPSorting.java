package beldetia.calculations.cip;

import beldetia.calculations.cip.CIPRules.CIPRulesCollection;
import beldetia.calculations.cip.CIPRules.Rule;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts the children of a digraph node, highest ranked first.
 */
final class CIPSorting {

    private CIPSorting() {
    }

    /**
     * Sorts the children in place. The order is unstable when two neighbours in it are told apart
     * by rule 5 only: they are mirror images of each other, and the mirror image of the molecule
     * ranks them the other way round.
     *
     * @return true if the order is unstable
     */
    static boolean sortChildren(final CIPObject parent, final Comparator<CIPObject> comparator) {
        final CIPObject[] children = parent.getChildren();
        Arrays.sort(children, comparator);
        if (!(comparator instanceof CIPRulesCollection)) {
            return false;
        }
        final CIPRulesCollection rules = (CIPRulesCollection) comparator;
        for (int i = 1; i < children.length; i++) {
            if (rules.getDecidingRule(children[i - 1], children[i]) == Rule.RULE_5) {
                return true;
            }
        }
        return false;
    }
}
