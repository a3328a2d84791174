/*
 * Collects reaction-level features by running a series of independent checks that each add to one
 * shared set. The arrow checks compare the arrow type against 0, 1, 2 and 3, so at most one arrow
 * feature is added. The dimension checks likewise add at most one coordinate feature.
 */
package beldetia.struc.features;

import beldetia.struc.RxnMolecule;

import java.util.EnumSet;

/**
 * {@link ReactionFeatureCollector} is responsible for collecting {@link ReactionFeature}s.
 * 
 */
class ReactionFeatureCollector {

    public static EnumSet<ReactionFeature> collectFeatures(RxnMolecule m) {
        EnumSet<ReactionFeature> retval = EnumSet.noneOf(ReactionFeature.class);
        checkName(m, retval);
        checkSingleArrow(m, retval);
        checkResonanceArrow(m, retval);
        checkEquilibriumArrow(m, retval);
        checkRetrosyntheticArrow(m, retval);
        checkArrow2DCoordinates(m, retval);
        checkArrow3DCoordinates(m, retval);
        checkAgents(m, retval);
        checkComponentGrouping(m, retval);
        return retval;
    }

    private static void checkComponentGrouping(RxnMolecule m, EnumSet<ReactionFeature> retval) {
        // Component counts are read for indexes 1, 0 and 2 as passed. COMPONENT_GROUPING is added
        // if any of them exceeds one, and the else-if chain only avoids adding it twice. Example:
        // counts of 1, 1 and 2 add it through the last branch.
        if (m.getComponentCount(1) > 1) {
            retval.add(ReactionFeature.COMPONENT_GROUPING);
        } else if (m.getComponentCount(0) > 1) {
            retval.add(ReactionFeature.COMPONENT_GROUPING);
        } else if (m.getComponentCount(2) > 1) {
            retval.add(ReactionFeature.COMPONENT_GROUPING);
        }

    }

    private static void checkAgents(RxnMolecule m, EnumSet<ReactionFeature> retval) {
        // AGENTS needs only one component at index 2, whereas grouping at that index needs two.
        if (m.getComponentCount(2) > 0) {
            retval.add(ReactionFeature.AGENTS);
        }
    }

    private static void checkArrow3DCoordinates(RxnMolecule m, EnumSet<ReactionFeature> retval) {
        // Dimension 0 adds neither coordinate feature.
        if (m.getDim() == 3) {
            retval.add(ReactionFeature.ARROW_3DCOORDINATES);
        }
    }

    private static void checkArrow2DCoordinates(RxnMolecule m, EnumSet<ReactionFeature> retval) {
        if (m.getDim() == 2) {
            retval.add(ReactionFeature.ARROW_2DCOORDINATES);
        }
    }

    private static void checkSingleArrow(RxnMolecule m, EnumSet<ReactionFeature> retval) {
        if (m.getReactionArrowType() == 0) {
            retval.add(ReactionFeature.ARROW_SINGLE);
        }
    }

    private static void checkResonanceArrow(RxnMolecule m, EnumSet<ReactionFeature> retval) {
        if (m.getReactionArrowType() == 1) {
            retval.add(ReactionFeature.ARROW_RESONANCE);
        }
    }

    private static void checkEquilibriumArrow(RxnMolecule m, EnumSet<ReactionFeature> retval) {
        if (m.getReactionArrowType() == 3) {
            retval.add(ReactionFeature.ARROW_EQUILIBRIUM);
        }
    }

    private static void checkRetrosyntheticArrow(RxnMolecule m, EnumSet<ReactionFeature> retval) {
        if (m.getReactionArrowType() == 2) {
            retval.add(ReactionFeature.ARROW_RETROSYNTHETIC);
        }
    }

    private static void checkName(RxnMolecule m, EnumSet<ReactionFeature> retval) {
        if (!m.getName().isEmpty()) {
            retval.add(ReactionFeature.NAME);
        }
    }

}
