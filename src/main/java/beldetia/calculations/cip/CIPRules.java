package beldetia.calculations.cip;

import java.util.Comparator;

/**
 * The CIP sequence rules and their comparators.
 */
final class CIPRules {

    /**
     * The number of digraph steps a rule may take in one ranking before it reports a tie.
     */
    static final int CALCULATION_LIMIT = 10000;

    /**
     * The rules in the order they are applied. Rule 1 compares atomic numbers only; rule 2, after
     * 1b, compares atomic numbers and then mass numbers, so mass counts only where the atomic
     * numbers tie in all spheres.
     */
    enum Rule {
        RULE_1, RULE_1B, RULE_2, RULE_3, RULE_4B, RULE_4C, RULE_5
    }

    private CIPRules() {
    }

    /**
     * The comparator that applies one rule to two digraph nodes.
     */
    static Comparator<CIPObject> createRuleComparator(final Rule rule, final DigraphConstructor ctor,
                                                      final CIPRulesCollection coll) {
        switch (rule) {
            case RULE_1:
                return (o1, o2) -> Double.compare(o2.getWeight(), o1.getWeight());
            case RULE_1B:
                return new Rule1bComparator();
            case RULE_2:
                return new Rule1Comparator();
            case RULE_3:
                return new Rule3Comparator(coll, ctor);
            case RULE_4B:
                return new Rule4bComparator(coll, ctor);
            case RULE_4C:
                return new Rule4cComparator(coll, ctor);
            default:
                return new Rule5Comparator(coll, ctor);
        }
    }

    /**
     * All rules in a row, each exploring the digraph sphere by sphere. One collection serves the
     * ranking of one stereo element; its calculation count is shared by the rules.
     */
    static final class CIPRulesCollection implements Comparator<CIPObject> {

        private final DigraphTraversal[] traversals;
        private int calculationCount = 0;

        CIPRulesCollection(final DigraphConstructor ctor) {
            final Rule[] rules = Rule.values();
            traversals = new DigraphTraversal[rules.length];
            for (int i = 0; i < rules.length; i++) {
                traversals[i] = new DigraphTraversal(ctor, CALCULATION_LIMIT, this, rules[i]);
            }
        }

        public Comparator<CIPObject> getComparators() {
            return this;
        }

        @Override
        public int compare(final CIPObject o1, final CIPObject o2) {
            for (final DigraphTraversal traversal : traversals) {
                final int r = traversal.compare(o1, o2);
                if (r != 0) {
                    return r;
                }
            }
            return 0;
        }

        /**
         * The first rule that tells the two apart, or null if none does.
         */
        Rule getDecidingRule(final CIPObject o1, final CIPObject o2) {
            for (final DigraphTraversal traversal : traversals) {
                if (traversal.compare(o1, o2) != 0) {
                    return traversal.getRule();
                }
            }
            return null;
        }

        public int getCalculationCount() {
            return calculationCount;
        }

        public void setCalculationCount(final int calculationCount) {
            this.calculationCount = calculationCount;
        }
    }
}
