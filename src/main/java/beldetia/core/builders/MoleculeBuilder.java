package beldetia.core.builders;

import beldetia.struc.BondType;
import beldetia.struc.SgroupType;

/**
 * Builds a molecule: its atoms, bonds, S-groups and attached data.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface MoleculeBuilder<A, B> {

    /**
     * Creates the builder of a new atom.
     *
     * @return the builder
     */
    AtomBuilder<A> createAtomBuilder();

    /**
     * Creates the builder of a bond between two atoms.
     *
     * @param first the first atom
     * @param second the second atom
     * @return the builder
     */
    BondBuilder<B> createBondBuilder(A first, A second);

    /**
     * Creates the builder of a bond whose first atom is an abbreviation.
     *
     * @param first the abbreviation atom
     * @param second the second atom
     * @param firstEnd the attachment point order the bond takes on the abbreviation
     * @return the builder
     */
    BondBuilder<B> createBondBuilder(A first, A second, byte firstEnd);

    /**
     * Creates the builder of a bond between two abbreviations.
     *
     * @param first the first abbreviation atom
     * @param firstEnd the attachment point order the bond takes on the first
     * @param second the second abbreviation atom
     * @param secondEnd the attachment point order the bond takes on the second
     * @return the builder
     */
    BondBuilder<B> createBondBuilder(A first, byte firstEnd, A second, byte secondEnd);

    /**
     * Creates the builder of the atom that stands for a built abbreviation.
     *
     * @param abbreviation the abbreviation, as its builder constructed it
     * @return the builder
     */
    AbbreviationAtomBuilder<A> createAbbrevAtomBuilder(A abbreviation);

    /**
     * Creates the builder of an S-group.
     *
     * @param type the type of the S-group
     * @return the builder
     */
    SgroupBuilder<A, B> createSgroupBuilder(SgroupType type);

    /**
     * Creates the builder of an abbreviation shown expanded, made of atoms already built.
     *
     * @return the builder
     */
    ExpandedAbbreviationBuilder<A, B> createExpandedAbbreviationBuilder();

    /**
     * Creates the builder of an amino acid shown expanded, made of atoms already built.
     *
     * @return the builder
     */
    ExpandedAminoAcidBuilder<A, B> createExpandedAminoAcidBuilder();

    /**
     * Creates the builder of data attached to the molecule.
     *
     * @return the builder
     */
    AttachedDataBuilder<A> createAttachedDataBuilder();

    /**
     * Makes an atom an attachment point of the molecule as an R-group member.
     *
     * @param atom the atom
     * @param order the order of the attachment point
     * @param bondType the type of the bond the attachment takes
     */
    void addRgroupAttachmentPoint(A atom, int order, BondType bondType);

    /**
     * Sets which ligand of an R atom is bound to the attachment point of an order.
     *
     * @param atom the R atom
     * @param order the attachment point order
     * @param ligand the ligand
     */
    void setLigandOrder(A atom, int order, A ligand);

    /**
     * Sets the name of the molecule.
     *
     * @param name the name
     */
    void setName(String name);

    /**
     * Finishes the molecule. A molecule gives its structure, an abbreviation the atom that
     * stands for it.
     *
     * @param <T> the type the caller takes the result as
     * @return the built molecule
     */
    <T> T construct();
}
