package beldetia.core.builders;

import beldetia.core.structure.MarkushStructureForBuilder;

/**
 * Builds a Markush structure: a root structure with R-group definitions.
 *
 * @param <A> the type of the built atoms
 * @param <B> the type of the built bonds
 */
public interface MarkushStructureBuilder<A, B> {

    /**
     * Creates the builder of a member of an R-group; its construct adds it.
     *
     * @param rgroupId the R-group
     * @return the builder
     */
    MoleculeBuilder<A, B> createRgroupMemberBuilder(int rgroupId);

    /**
     * @param rgroupId the R-group
     * @param ifThen the R-group that must be present if this one is, 0 for none
     * @param restH true if the unused positions take hydrogens
     */
    void setRLogic(int rgroupId, int ifThen, boolean restH);

    /**
     * @param rgroupId the R-group
     * @param range the occurrence of the R-group, such as "&gt;0" or "1-3"
     */
    void setRLogicRange(int rgroupId, String range);

    void setName(String name);

    /**
     * Finishes the structure.
     *
     * @return the structure
     */
    MarkushStructureForBuilder construct();
}
