package beldetia.core.builders;

/**
 * Builds an amino acid shown expanded.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface ExpandedAminoAcidBuilder<A, B> extends ExpandedAbbreviationBuilder<A, B> {

    void setOneLetterName(String name);

    void setThreeLetterName(String name);
}
