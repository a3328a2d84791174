package beldetia.core.builders;

/**
 * Builds a contracted abbreviation: the group is built as a molecule, and its
 * {@link #construct()} gives the atom that stands for it, to be placed by
 * {@link MoleculeBuilder#createAbbrevAtomBuilder(Object)}.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface AbbreviationBuilder<A, B> extends MoleculeBuilder<A, B> {

    void setLabel(String label);

    /**
     * Makes an atom of the group an attachment point.
     *
     * @param atom the atom
     * @param order the order of the attachment point
     * @return the builder of the leaving group of the attachment point
     */
    LeavingGroupBuilder createAttachment(A atom, int order);
}
