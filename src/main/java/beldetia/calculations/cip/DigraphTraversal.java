/*
 * Compares two digraph branches under one CIP rule by exploring them breadth-first, level by
 * level, expanding nodes through the constructor as it goes. It returns at the first level where
 * the rule comparator, the child count or the hydrogen count differs. If the calculation limit is
 * reached first, it returns 0. calculationCount is an instance field and is passed to the rules
 * collection during the nested sorts, so the limit covers every compare call made on this
 * instance.
 */
package beldetia.calculations.cip;

import beldetia.calculations.cip.CIPRules.CIPRulesCollection;
import beldetia.calculations.cip.CIPRules.Rule;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;

final class DigraphTraversal implements Comparator<CIPObject> {

    private final DigraphConstructor constructor;
    private int calculationCount = 0;
    private final int calculationLimit;
    private CIPRulesCollection rulesCollection;
    private Comparator<CIPObject> ruleComparator;
    private Rule rule;

    public DigraphTraversal(final DigraphConstructor construct, final int calCount, final CIPRulesCollection rulesCollection, Rule rule) {
        constructor = construct;
        calculationLimit = calCount;
        this.rule = rule;
        this.ruleComparator = CIPRules.createRuleComparator(rule, constructor, rulesCollection);
        this.rulesCollection = rulesCollection;
    }

    @Override
    public int compare(final CIPObject o1, final CIPObject o2) {
        int val1 = 0;
        int val2 = 0;
        CIPObject[] children1 = new CIPObject[]{o1};
        CIPObject[] children2 = new CIPObject[]{o2};

        final Queue<CIPObject> kids1 = new LinkedList<>();
        final Queue<CIPObject> kids2 = new LinkedList<>();

        CIPObject p1 = null;
        CIPObject p2 = null;
        boolean done = false;
        int ret = 0;
        // The counter is never reset inside compare, so later comparisons on the same instance
        // have less budget left; running out ends the loop with ret still at 0.
        while (!done && (++calculationCount <= calculationLimit)) {
            final int i1 = children1.length;
            final int i2 = children2.length;
            for (int i = 0; i < Math.min(i1, i2); i++) {
                int r = ruleComparator.compare(children1[i], children2[i]);
                if (r != 0) {
                    return r;
                }
            }
            // A branch with more children at this level ranks first; for example, 3 children
            // against 2 gives -1.
            double num = i2 - i1;
            if (num != 0) {
                return (int) Math.signum(num);
            }
            // The hydrogen counts come from the previous expansion, so they are both 0 on the
            // first pass; for example, val1 = 2 and val2 = 1 give -1.
            num = (val2 - val1);
            if (num != 0) {
                return (int) Math.signum(num);
            }
            // The parents' children are re-sorted with this traversal itself only when both have
            // more than one child. On the first pass each side holds one element, so the null
            // parents are not sorted.
            if (Math.min(i1, i2) > 1) {
                CIPSorting.sortChildren(p1, this);
                CIPSorting.sortChildren(p2, this);
            }
            // Children are queued in pairs, so position k in both queues always belongs to the
            // same comparison step.
            for (int i = 0; i < Math.min(i1, i2); i++) {
                kids1.offer(children1[i]);
                kids2.offer(children2[i]);
            }

            p1 = kids1.poll();
            p2 = kids2.poll();

            // When a queue is empty the result is -1 if only the first is empty, 1 if only the
            // second is empty, and 0 if both are.
            if (p1 == null || p2 == null) {
                if (p1 == null && p2 != null) {
                    ret = -1;
                } else if (p1 != null) {
                    ret = 1;
                }
                done = true;
            } else {
                // Each node is expanded before its children and hydrogen count are read.
                constructor.next(p1);
                constructor.next(p2);
                val1 = p1.getHydrogenCount();
                val2 = p2.getHydrogenCount();
                children1 = p1.getChildren();
                children2 = p2.getChildren();
                // The collection's counter is set from this traversal before each sort and read
                // back after it, so comparisons inside the rule comparator count against the same
                // limit.
                rulesCollection.setCalculationCount(calculationCount);

                CIPSorting.sortChildren(p1, ruleComparator);
                calculationCount = rulesCollection.getCalculationCount();
                CIPSorting.sortChildren(p2, ruleComparator);
                calculationCount = rulesCollection.getCalculationCount();

            }
        }
        return ret;
    }



    public int getCalculationCount() {
        return calculationCount;
    }


    public Rule getRule() {
        return rule;
    }
}
