package beldetia.core.builders;

import beldetia.core.structure.StructureForBuilder;

/**
 * Creates the builders of a structure.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface StructureBuilderFactory<A, B> {

    /**
     * Creates a builder of a molecule.
     *
     * @return the builder
     */
    MoleculeBuilder<A, B> createMoleculeBuilder();

    /**
     * Creates a builder of a reaction.
     *
     * @return the builder
     */
    ReactionBuilder<A, B> createReactionBuilder();

    /**
     * Creates a builder of a Markush structure around its built root structure.
     *
     * @param root the root molecule or reaction
     * @return the builder
     */
    MarkushStructureBuilder<A, B> createMarkushStructureBuilder(StructureForBuilder root);

    /**
     * Creates a builder of a contracted abbreviation.
     *
     * @return the builder
     */
    AbbreviationBuilder<A, B> createAbbreviationBuilder();

    /**
     * Creates a builder of a contracted amino acid.
     *
     * @return the builder
     */
    AminoAcidBuilder<A, B> createAminoAcidBuilder();
}
