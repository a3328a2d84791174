package beldetia.core.builders.graphical;

import beldetia.core.builders.ReactionBuilder;

/**
 * A reaction builder that also builds the reaction arrow.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface GraphicalReactionBuilder<A, B> extends ReactionBuilder<A, B> {

    /**
     * Creates the builder of the reaction arrow; its points and reaction arrow type are used.
     *
     * @return the builder
     */
    GraphicalObjectBuilder createGraphicalBuilder();
}
