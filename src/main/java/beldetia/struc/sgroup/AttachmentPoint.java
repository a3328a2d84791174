package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.Serializable;

/**
 * An attachment point of a superatom S-group: an atom of the group, the
 * order (label) of the point, and the crossing bond bound to it, if any. A
 * point may have a leaving group atom that stands in for the missing
 * neighbour while the point is free.
 */
public class AttachmentPoint implements Serializable {

    private static final long serialVersionUID = -4711215463082657651L;

    private MolAtom atom;
    private int order;
    private MolBond bond;
    private LeavingGroupAtom leavingGroupAtom = null;
    private String leavingGroupAlternativeName = null;

    /** Type of the crossing bond while there is no bond. */
    private int crossingBondType = BondType.SINGLE.ordinal();

    /**
     * @param atom the atom of the group
     * @param order the order of the point, 1 or more
     * @param bond the crossing bond, or null for a free point
     */
    public AttachmentPoint(MolAtom atom, int order, MolBond bond) {
        this.atom = atom;
        this.order = order;
        this.bond = bond;
    }

    public MolAtom getAtom() {
        return atom;
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
    }

    public int getOrder() {
        return order;
    }

    void setOrder(int order) {
        this.order = order;
    }

    /**
     * Gets the crossing bond.
     *
     * @return the bond, or null if the point is free
     */
    public MolBond getBond() {
        return bond;
    }

    /**
     * Binds a crossing bond to the point, or frees it with null.
     */
    public void setBond(MolBond bond) {
        this.bond = bond;
    }

    /**
     * Tells whether no crossing bond is bound to the point.
     */
    public boolean isFree() {
        return bond == null;
    }

    /**
     * Tells whether the point is free and has no leaving group.
     */
    public boolean isEmpty() {
        return bond == null && leavingGroupAtom == null;
    }

    public boolean hasLeavingGroup() {
        return leavingGroupAtom != null;
    }

    public LeavingGroupAtom getLeavingGroupAtom() {
        return leavingGroupAtom;
    }

    public String getLeavingGroupAlternativeName() {
        return leavingGroupAlternativeName;
    }

    public void setLeavingGroupAlternativeName(String name) {
        leavingGroupAlternativeName = name;
        if (leavingGroupAtom != null) {
            leavingGroupAtom.setAlternativeName(name);
        }
    }

    /**
     * Sets the leaving group of the point.
     *
     * @param atom the leaving group atom
     * @param alternativeName its alternative name, or null
     * @param crossingBondType the type of the bond to the leaving group
     */
    public void setLeavingGroup(LeavingGroupAtom atom, String alternativeName, int crossingBondType) {
        leavingGroupAtom = atom;
        leavingGroupAlternativeName = alternativeName;
        if (atom != null && alternativeName != null) {
            atom.setAlternativeName(alternativeName);
        }
        this.crossingBondType = crossingBondType;
    }

    /**
     * Removes the leaving group of the point.
     */
    public void removeLeavingGroup() {
        leavingGroupAtom = null;
        leavingGroupAlternativeName = null;
    }

    /**
     * Gets the type of the crossing bond: the type of the bound bond, else the stored type.
     */
    public int getCrossingBondType() {
        return bond != null ? bond.getType() : crossingBondType;
    }

    public void setCrossingBondType(BondType type) {
        crossingBondType = type.ordinal();
    }

    @Override
    public String toString() {
        return "AttachmentPoint[" + order + "," + atom + (bond != null ? ",bound" : ",free")
                + (leavingGroupAtom != null ? "," + leavingGroupAtom : "") + "]";
    }
}
