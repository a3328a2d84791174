package beldetia.core.builders;

/**
 * Builds a contracted amino acid.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface AminoAcidBuilder<A, B> extends AbbreviationBuilder<A, B> {

    void setOneLetterName(String name);

    void setThreeLetterName(String name);
}
