package beldetia.core.builders;

import beldetia.core.structure.StructureForBuilder;

/**
 * Builds a reaction from its components.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface ReactionBuilder<A, B> {

    /**
     * The role of a component in a reaction.
     */
    enum ComponentType {
        REACTANT, PRODUCT, AGENT
    }

    /**
     * The kind of a reaction, as its arrow shows it.
     */
    enum ReactionType {
        DEFAULT, EQUILIBRIUM, RESONANCE, RETROSYNTHETIC
    }

    /**
     * Creates the builder of a component; its construct adds it.
     *
     * @param type the role of the component
     * @return the builder
     */
    MoleculeBuilder<A, B> createComponentBuilder(ComponentType type);

    void setReactionType(ReactionType type);

    /**
     * Finishes the reaction.
     *
     * @return the reaction
     */
    StructureForBuilder construct();
}
