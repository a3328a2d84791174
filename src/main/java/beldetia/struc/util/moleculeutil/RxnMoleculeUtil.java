package beldetia.struc.util.moleculeutil;

import beldetia.core.builders.ReactionBuilder;
import beldetia.struc.DPoint3;

/**
 * Helpers for reactions.
 */
public final class RxnMoleculeUtil {

    private RxnMoleculeUtil() {
    }

    /**
     * Tells the role of a point of a reaction by its projection onto the arrow: before the
     * tail it is a reactant, after the head a product, between them an agent.
     *
     * @param point the point, as the centre of a component
     * @param arrowPoints tail and head of the arrow
     * @return the component type
     */
    public static ReactionBuilder.ComponentType determineType(DPoint3 point, DPoint3[] arrowPoints) {
        DPoint3 tail = arrowPoints[0];
        DPoint3 head = arrowPoints[1];
        double dx = head.x - tail.x;
        double dy = head.y - tail.y;
        double len2 = dx * dx + dy * dy;
        double t = len2 > 0 ? ((point.x - tail.x) * dx + (point.y - tail.y) * dy) / len2 : point.x - tail.x;
        if (t < 0) {
            return ReactionBuilder.ComponentType.REACTANT;
        }
        return t > 1 ? ReactionBuilder.ComponentType.PRODUCT : ReactionBuilder.ComponentType.AGENT;
    }
}
