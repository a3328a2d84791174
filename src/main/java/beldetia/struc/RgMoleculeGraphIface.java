package beldetia.struc;

/**
 * A structure with a root and R-groups: {@link RgMolecule} and its
 * selections.
 */
public interface RgMoleculeGraphIface {

    /** Gets the root structure. */
    MoleculeGraph getRootG();

    /** Gets the number of R-groups. */
    int getRgroupCount();

    /** Gets the number of members of an R-group. */
    int getRgroupMemberCount(int rgindex);

    /** Gets a member of an R-group. */
    MoleculeGraph getRgroupMemberG(int rgindex, int rgmember);

    /** Gets the identifier of the R-group with the given index. */
    int getRgroupId(int rgindex);

    /** Gets the identifier of the R-group of a bridge, -1 if there is none. */
    int getRgroupId(RgroupBridgeId id);

    /** Finds the index of an R-group by identifier, -1 if there is none. */
    int findRgroupIndex(int id);

    /** Gets the R-logic word of an R-group. */
    int getRlogic(int rgindex);

    /** Gets the occurrence range of an R-group. */
    String getRlogicRange(int rgindex);

    /** Gets the identifier of the R-group of a member atom, -1 if none. */
    int rgroupIdOf(MolAtom atom);

    /** Gets the index of the R-group of a member atom, -1 if none. */
    int rgroupIndexOf(MolAtom atom);

    /** Gets the unique identifier of the member holding an atom, -1 if none. */
    long getRgroupMemberID(MolAtom atom);

    /** Gets the R-group index of a member identifier. */
    int getRgroupIndex(long id);

    /** Gets the member index of a member identifier. */
    int getRgroupMemberIndex(long id);

    /** Cleans up after an R-group member was removed. */
    void cleanupRemovedRgroupMember(MoleculeGraph rmg, int flags);

    /** Gets the label of an R-group, as "R1". */
    String getRgroupDisplayLabel(int rgindex);
}
