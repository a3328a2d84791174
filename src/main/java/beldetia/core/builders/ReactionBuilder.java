package beldetia.core.builders;

/**
 * Builds a reaction from its components.
 *
 * @param <A> the type of the built reaction
 * @param <B> the type of a built component
 */
public interface ReactionBuilder<A, B> {

    /**
     * The role of a component in a reaction.
     */
    enum ComponentType {
        REACTANT, PRODUCT, AGENT
    }
}
