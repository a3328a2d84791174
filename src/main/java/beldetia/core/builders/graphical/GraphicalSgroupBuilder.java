package beldetia.core.builders.graphical;

import beldetia.core.builders.SgroupBuilder;

/**
 * An S-group builder that also builds the brackets of the group.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface GraphicalSgroupBuilder<A, B> extends SgroupBuilder<A, B> {

    /**
     * Creates the builder of the brackets; its add gives them to the S-group.
     *
     * @return the builder
     */
    GraphicalObjectBuilder createSgroupBracketBuilder();
}
