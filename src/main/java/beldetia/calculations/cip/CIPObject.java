package beldetia.calculations.cip;

import beldetia.calculations.cip.CIPRules.CIPRulesCollection;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.MoleculeGraph;

/**
 * A node of the hierarchical digraph: an atom, a duplicate atom or a phantom atom. The children
 * are created by the digraph constructor one sphere at a time.
 */
final class CIPObject {

    private static final CIPObject[] NO_CHILDREN = new CIPObject[0];

    private final int index;
    private CIPObject parent;
    private CIPObject[] children;
    private double weight;
    private int massNo;
    private int hydrogenCount;
    private boolean phantom;
    private boolean symmetricRingObject;
    private CIPStereoDescriptorIface descriptor;
    private DigraphConstructor constructor;

    public CIPObject(final int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public CIPObject getParent() {
        return parent;
    }

    void setParent(final CIPObject parent) {
        this.parent = parent;
    }

    /**
     * Returns the children array itself, so sorting it reorders this node's children. A node not
     * yet expanded has none.
     */
    public CIPObject[] getChildren() {
        return children == null ? NO_CHILDREN : children;
    }

    boolean isExpanded() {
        return children != null;
    }

    void setChildren(final CIPObject[] children) {
        this.children = children;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(final double weight) {
        this.weight = weight;
    }

    public int getMassNo() {
        return massNo;
    }

    public void setMassNo(final int massNo) {
        this.massNo = massNo;
    }

    public int getHydrogenCount() {
        return hydrogenCount;
    }

    public void setHydrogenCount(final int hydrogenCount) {
        this.hydrogenCount = hydrogenCount;
    }

    public boolean isPhantom() {
        return phantom;
    }

    public void setPhantom(final boolean phantom) {
        this.phantom = phantom;
    }

    /**
     * True for an atom that shares a ring with the root atom: its descriptor as seen from the
     * root depends on the branch, so the auxiliary value is used for it.
     */
    public boolean isSymmtericRingObject() {
        return symmetricRingObject;
    }

    void setSymmetricRingObject(final boolean symmetricRingObject) {
        this.symmetricRingObject = symmetricRingObject;
    }

    /**
     * The parity based descriptor of the stereo element this atom belongs to, or null.
     */
    public CIPStereoDescriptorIface getDescriptor() {
        return descriptor;
    }

    void setDescriptor(final CIPStereoDescriptorIface descriptor) {
        this.descriptor = descriptor;
    }

    void setConstructor(final DigraphConstructor constructor) {
        this.constructor = constructor;
    }

    /**
     * The CIP descriptor of this atom's stereo centre, ranked from the atom itself.
     */
    public CIPStereoDescriptorIface calculateTHDescriptor(final MoleculeGraph mol, final DigraphConstructor ctor) {
        return ctor.getCalculator().calculateTetrahedral(index);
    }

    public CIPStereoDescriptorIface calculateCTDescriptor(final MoleculeGraph mol, final DigraphConstructor ctor) {
        return ctor.getCalculator().calculateCisTrans(index);
    }

    public CIPStereoDescriptorIface calculateAXDescriptor(final MoleculeGraph mol, final DigraphConstructor ctor) {
        return ctor.getCalculator().calculateAxial(index);
    }

    public CIPValue.TetrahedralStereoIUPACValue getAuxTH(final CIPRulesCollection coll, final DigraphConstructor ctor) {
        return AuxiliaryStereoCalculator.getAuxiliaryTetrahedral(this, descriptor, coll, ctor);
    }

    public CIPValue.CisTransStereoIUPACValue getAuxCT(final CIPRulesCollection coll) {
        expandTwoSpheres();
        return AuxiliaryStereoCalculator.getAuxiliaryCisTrans(this, descriptor, coll);
    }

    public CIPValue.AxialStereoIUPACValue getAuxAX(final CIPRulesCollection coll) {
        expandTwoSpheres();
        return AuxiliaryStereoCalculator.getAuxiliaryAxial(this, descriptor, coll);
    }

    /**
     * Expands this node, its children and grandchildren, so that the other end of a double bond
     * or of an allene, and the ligands there, are in the digraph.
     */
    private void expandTwoSpheres() {
        constructor.next(this);
        for (final CIPObject child : getChildren()) {
            constructor.next(child);
            for (final CIPObject grandChild : child.getChildren()) {
                constructor.next(grandChild);
            }
        }
    }
}
