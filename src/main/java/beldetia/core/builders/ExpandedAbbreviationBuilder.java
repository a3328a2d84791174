package beldetia.core.builders;

/**
 * Builds an abbreviation shown expanded, from atoms already built; it is made by
 * {@link #add()}.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface ExpandedAbbreviationBuilder<A, B> {

    /**
     * Puts an atom into the group.
     *
     * @param atom the atom
     * @return the atom as the group holds it
     */
    A addAtom(A atom);

    void setLabel(String label);

    /**
     * Makes an atom of the group an attachment point.
     *
     * @param atom the atom, as {@link #addAtom(Object)} gave it
     * @param order the order of the attachment point
     * @return the builder of the leaving group of the attachment point
     */
    LeavingGroupBuilder createAttachment(A atom, int order);

    /**
     * Creates the builder of data attached to the group.
     *
     * @return the builder
     */
    AttachedDataBuilder<A> createAttachedDataBuilder();

    /**
     * Adds the group to the molecule.
     */
    void add();
}
