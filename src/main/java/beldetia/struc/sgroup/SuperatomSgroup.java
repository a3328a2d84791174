package beldetia.struc.sgroup;

import beldetia.core.calculations.SuperatomSgroupCoords;
import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.struc.BondType;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.util.atomutil.LeavingAtomUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A SuperatomSgroup may consist of more than one attachment points.
 *
 * <P>
 * Attachment point is processed as a triplet of:
 * <P>
 * <UL>
 * <LI>oclAttach (1-based), corresponds to molfile AP property;
 * <LI>attach yourself to this atom;
 * <LI>bond you should use to attach yourself to attachAtom.
 * </UL>
 * When processing optional substituents you should add appropriate hydrogen
 * count to the OCLAttach'd atom.
 */

public class SuperatomSgroup extends Sgroup implements AbbreviationForBuilder<Integer>, Expandable {

    private static final long serialVersionUID = 2968529752634209305L;

    /**
     * Per-axis tolerance used to decide that a member atom sits exactly on the superatom. x, y and
     * z must each differ by less than 1e-5.
     */
    private static final double COORD_TOLERANCE = 1e-5;

    /**
     * Stands for the whole group while contracted; its sgroup field always points back to this
     * group. Written explicitly by writeObject.
     */
    transient SgroupAtom superAtom = new SgroupAtom(this);
    /**
     * isContracted() is always its negation. Written explicitly by writeObject.
     */
    private transient boolean expandedState = false;
    /**
     * Stores the indices of the group's atoms in the parent molecule
     * before contraction
     */
    private transient int[] savedAtomIndices = null;

    /**
     * Attachment points keyed by order. Orders are 1-based and unique within the group.
     */
    AttachmentPointContainer apContainer = new AttachmentPointContainer();

    /**
     * Creates an expanded SuperatomSgroup.
     *
     * @param molecule Parent Molecule of the group.
     */
    public SuperatomSgroup(Molecule molecule) {
        this(molecule, true);
    }

    /**
     * Creates a SuperatomSgroup.
     *
     * @param molecule Parent Molecule of the group.
     * @param expandedState the expandedState
     */
    public SuperatomSgroup(Molecule molecule, boolean expandedState) {
        super(molecule, SgroupType.SUPERATOM, expandedState ? 1 : 2);
        this.expandedState = expandedState;
    }

    /**
     * Superatom lookup order: the copy of the parent S-group, then the target molecule, then a
     * fresh clone. If both lookups find an atom and they differ, an IllegalStateException is
     * thrown.
     */
    protected SuperatomSgroup(SuperatomSgroup another, Molecule molecule, Sgroup parent, int[] indexes) {
        super(another, molecule, parent, indexes);
        // Atoms already owned by a nested superatom group keep that owner; only unowned atoms are
        // claimed.
        for (MolAtom a: sgroupGraph.getAtomArray()) {
            if (a.getAttachParentSgroup() == null)
                a.setAttachParentSgroup(this);
        }

        superAtom = null;
        if (parent != null) {
            int pi = another.getParentSgroup().indexOf(another.superAtom);
            if (pi >= 0) {
                superAtom = (SgroupAtom)parent.getAtom(pi);
            }
        }
        expandedState = another.expandedState;

        // search for the super atom in the molecule
        if (molecule != null) {
            MoleculeGraph com = another.getParentMolecule();
            // indexes[i] holds the source index of new atom i, so a linear search maps back.
            // Example: indexes {4,7,9} and source index 7 give new index 1. Null indexes means the
            // same indexing.
            int cati = com != null ? com.indexOf(another.superAtom) : -1;
            int ati = -1;
            if (cati >= 0) {
                if (indexes != null) {
                    for (int i=0; i < indexes.length; i++) {
                        if (indexes[i] == cati) {
                            ati = i;
                            break;
                        }
                    }
                } else {
                    ati = cati;
                }
            }
            if (ati >= 0) {
                SgroupAtom a = (SgroupAtom)molecule.getAtom(ati);
                a.sgroup = this;
                if (superAtom != null && superAtom != a)
                    throw new IllegalStateException("superatom in parent S-group is different than superatom in parent molecule");
                superAtom = a;
            }
        }

        // no suitable super atom found, make a clone
        if (superAtom == null) {
            superAtom = another.superAtom.cloneFromSgroupCopy();
        }

        superAtom.sgroup = this;
        // These run after superAtom is resolved, because the contracted branch of
        // cloneAttachmentPoints reads this.superAtom's bonds.
        copySavedAtomIndices(another);
        cloneAttachmentPoints(another);
    }

    private void copySavedAtomIndices(SuperatomSgroup another) {
        if (another.savedAtomIndices != null) {
            savedAtomIndices = Arrays.copyOf(another.savedAtomIndices, another.savedAtomIndices.length);
        }
    }

    /**
     * Atoms are matched by index, so this group must list its atoms in the source's order. Leaving
     * groups are not copied here; clone() adds them.
     */
    private void cloneAttachmentPoints(SuperatomSgroup another) {
        for (int i = 0; i < another.getAttachmentPointCount(); i++) {
            AttachmentPoint anotherAP = another.apContainer.get(i);
            MolAtom anotherAtom = anotherAP.getAtom();
            MolAtom thisAtom = this.getAtom(another.indexOf(anotherAtom));
            MolBond anotherBond = anotherAP.getBond();
            MolBond thisBond = null;
            if (anotherBond != null) {
                if (this.isExpanded()) {
                    // Expanded: the bond is found by its position in the atom's bond list. If it
                    // is not found, the point is added free.
                    int ii = anotherAtom.indexOf(anotherBond);
                    if (ii != -1)
                        thisBond = thisAtom.getBond(ii);
                    this.addAttachmentPoint(thisAtom, anotherAP.getOrder(), thisBond);
                } else {
                    this.addAttachmentPoint(thisAtom, anotherAP.getOrder());
                    int ii = another.superAtom.indexOf(anotherBond);
                    // Contracted: the bond is found by its position in the superatom's bond list,
                    // and only if the new superatom has that many bonds.
                    if (ii != -1 && this.superAtom.getBondCount() > ii) {
                        thisBond = this.superAtom.getBond(ii);
                        this.apContainer.get(this.getAttachmentPointCount() - 1).setBond(thisBond);
                        SuperatomSgroupUtil.findCrossingBond(anotherBond, thisBond, another, this);
                    }
                }
            } else {
                // Added straight to the container, skipping the membership, attach parent and
                // leaving atom checks of addAttachmentPoint.
                this.apContainer.addAttachmentPoint(thisAtom, anotherAP.getOrder());
            }
        }
    }

    /**
     * Returns the superatom that represents the group in contracted state.
     *
     * @return the super atom.
     */
    public final SgroupAtom getSuperAtom() {
        return superAtom;
    }

    /**
     * Use getBoundAttachAtoms() instead.
     *
     * @return return empty array for expanded Superatom group
     */
    @Deprecated
    public final MolAtom[] getAttachAtoms() {
        return getBoundAttachAtoms();
    }

    /**
     * Returns the atoms of form the SuperatomSgroup that has attached atoms.
     * The array can contain duplicates.
     *
     * @return Array of atoms from the superatom sgroup that has attached atoms.
     *         Returns empty array if SuperatomSgroup is expanded.
     */
    public final MolAtom[] getBoundAttachAtoms() {
        // Always empty while expanded. An atom appears once per bound point.
        List<MolAtom> validAtoms = new ArrayList<>();
        if (isContracted()) {
            for (AttachmentPoint ap : this.getAttachmentPoints()) {
                if (!ap.isFree()) {
                    validAtoms.add(ap.getAtom());
                }
            }
        }
        return validAtoms.toArray(new MolAtom[validAtoms.size()]);
    }

    /**
     * Use getFreeAttachAtoms() instead.
     *
     * @return Array of atoms, that inside the Superatom sgroup, can be bonded
     *         (at least through the LeavingAtoms).
     */
    @Deprecated
    public final MolAtom[] getFreeLegalAttachAtoms() {
        return getFreeAttachAtoms();
    }

    /**
     * Returns the atoms of form the SuperatomSgroup that are currently not bound
     * to attached atoms ({@link AttachmentPoint#isFree()} equals true). The array can
     * contain duplicates.
     *
     * @return Array of atoms from the superatom sgroup that is not bound to attached atoms.
     *
     * @see AttachmentPoint#isFree()
     */
    public final MolAtom[] getFreeAttachAtoms() {
        List<MolAtom> freeAttachAtoms = apContainer.getFreeAttachAtoms();
        MolAtom[] atomArray = new MolAtom[freeAttachAtoms.size()];
        freeAttachAtoms.toArray(atomArray);
        return atomArray;
    }

    /**
     * Use isFreeAttachAtom(a) instead.
     */
    @Deprecated
    public final boolean isFreeLegalAttachAtom(MolAtom a) {
        return isFreeAttachAtom(a);
    }

    /**
     * Returns <code>true</code> if the atom takes part in a crossing bond of the
     * superatom sgroup and if this crossing bond is free (this crossing bond is not bound
     * by atom attachment).
     *
     * @param a
     *            the atom to check for
     * @return <code>true</code> if the atom is an attachment atom of the superatom
     *         sgroup, and this crossing bond is not bound; <code>false</code>
     *         otherwise.
     *
     * @see AttachmentPoint#isFree()
     */
    public final boolean isFreeAttachAtom(MolAtom a) {
        return apContainer.isFreeAttachAtom(a);
    }

    /**
     * Use getAllAttachAtoms() instead.
     *
     * @return Array of atoms from the sgroup that participate in crossing bonds.
     */
    @Deprecated
    public final MolAtom[] getLegalAttachAtoms() {
        return getAllAttachAtoms();
    }

    /**
     * Returns an array of atoms that participate in crossing bonds.
     * 
     * @return Array of atoms from the sgroup that participate in crossing bonds.
     */
    public final MolAtom[] getAllAttachAtoms() {
        return apContainer.getAllAttachAtoms();
    }

    /**
     * Use isAttachmentAtom(a) instead.
     */
    @Deprecated
    public final boolean isLegalAttachment(MolAtom a) {
        return isAttachmentAtom(a);
    }

    /**
     * Returns a <b>true</b> if <b>a</b> is an attachment atom of the superatom
     * Sgroup, <b>false</b> otherwise.
     *
     * @param a Atom to check
     * @return Boolean
     */
    public final boolean isAttachmentAtom(MolAtom a) {
        return apContainer.isAttachmentAtom(a);
    }

    /**
     * Calculates the AttachmentPoints from the representation in the molfile
     * and the crossing bonds. It should be called when the <code>Molecule</code>
     * of this group is non-null and contains this group.
     *
     * @throws NoFreeAttachmentPointException when there are less free attachment points than crossing bonds
     * @deprecated use {@link SuperatomSgroup#calculateAttachmentPoints()} instead
     */
    @Deprecated
    public void updateAttachmentPoints() {

        // Only contracted groups are updated. Throws before binding anything if there are fewer
        // free points than unassigned superatom bonds.
        if (isExpanded()) {
            return; // do nothing
        }

        int superAtomBondCount = superAtom.getBondCount();
        MolAtom[] attachAtom = getBoundAttachAtoms();
        if (attachAtom.length == 0 && superAtomBondCount == 0) {
            return;
        }

        // gather bonds, that are not yet added to the container of the S-group
        ArrayList<MolBond> newBonds = new ArrayList<>();
        for (int i = 0; i < superAtom.getBondCount(); i++) {
            MolBond b = superAtom.getBond(i);
            if (apContainer.getAttachmentPointOrder(b) == -1) {
                newBonds.add(b);
            }
        }

        // add crossing bonds to attachment point list (if any)
        if (newBonds.size() > 0) {
            if (getFreeAttachmentPointCount() < newBonds.size()) {
                throw new NoFreeAttachmentPointException("There are not enough free attachment point.");
            }
            // Unassigned bonds take free orders in increasing order. Example: new bonds b1, b2 and
            // free orders [2,3,5] give b1→2 and b2→3.
            List freeAPOrders = getFreeAttachmentPointOrders();
            for (int i = 0; i < newBonds.size(); i++) {
                SuperatomSgroupUtil.setCrossingBond(this, (Integer) freeAPOrders.get(i), newBonds.get(i));
            }
        }
    }

    /**
     * @return sgrup's own MoleculeGraph of atoms and bonds.
     */
    @Override
    public SelectionMolecule getSgroupGraph() {
        // Bound attachment atoms are moved to the front of the graph in attachment point order, at
        // most as many as the graph has atoms. Throws if such an atom is not in the graph.
        SelectionMolecule result = super.getSgroupGraph();

        // use bound attachatoms in sorted order
        int n = Math.min(getBoundAttachAtoms().length, result.getAtomCount());
        for (int i = 0; i < n; i++) {
            MolAtom a = getBoundAttachAtoms()[i];
            int idx = result.indexOf(a);
            if (idx < 0) {
                throw new IllegalStateException("invalid SuperatomSgroup: attachment atom is not in the graph");
            }
            // Only moves an atom forward. An atom listed twice (two bound points) is already at an
            // earlier slot when seen again, so idx < i and it stays.
            if (i < idx) {
                result.swapAtoms(i, idx);
            }
        }

        return result;
    }

    /**
     * @return covering graph in parent Molecule
     * @deprecated use getSgroupGraph() instead
     */
    @Deprecated
    public SelectionMolecule getParentSgroupGraph() {
        return sgroupGraph;
    }

    /**
     * Sets the graph of the group and restores or recalculates its
     * attachment points.
     */
    @Override
    public void setSgroupGraph(SelectionMolecule other) {
        // Points are cleared before the new graph is set, because everything below rebuilds them
        // from that graph.
        apContainer.removeAllAttachmentPoints();
        super.setSgroupGraph(other);

        // set parent sgroup for all atoms
        for (int i = 0; i < other.getAtomCount(); i++) {
            MolAtom a = other.getAtom(i);
            SuperatomSgroup parent = this;
            MoleculeGraph g = a.getParent();
            if (g instanceof Molecule) {
                // Each atom's attach parent becomes the smallest enclosing superatom group in its
                // own molecule. Atoms outside a Molecule, or with no such group, get this group.
                Sgroup smallestParentSgroup = MoleculeUtil.getSmallestParentSuperatomSgroupOfAtom((Molecule) g, a);
                parent = (smallestParentSgroup instanceof SuperatomSgroup) ? (SuperatomSgroup) smallestParentSgroup
                        : null;
            }
            other.getAtom(i).setAttachParentSgroup(parent != null ? parent : this);
        }

        // Contracted groups rebuild their points from the atoms' attach marks and the superatom's
        // bonds. Expanded groups derive them from the crossing bonds.
        if (isContracted()) {
            // restore all contracted attachment points
            int superAtomBondCount = superAtom.getBondCount();
            MolAtom attachAtom = null;
            List<AttachmentPoint> attachPoints = new ArrayList<>();
            for (int i = 0; i < other.getAtomCount(); i++) {
                MolAtom a1 = other.getAtom(i);
                int attach = a1.getAttach();
                if (attach == 3) {
                    attachAtom = a1;
                } else if (attach == 1 || attach == 2) {
                    attachPoints.add(apContainer.getAttachmentPoint(attach));
                }
            }

            // The attachment atom is ambiguous without attach property marks.
            // Try to determine it in the following easy case.
            // If there is one atom that has the same coordinates as the
            // superatom, then use it.
            if (attachAtom == null && attachPoints.size() != superAtomBondCount && 2 == superAtomBondCount) {
                if (other.getAtomCount() == 1) {
                    attachAtom = other.getAtom(0);
                } else {
                    int count = 0;
                    MolAtom firstFound = null;
                    for (int i = 0; i < other.getAtomCount(); i++) {
                        MolAtom a = other.getAtom(i);
                        if (Math.abs(a.getX() - superAtom.getX()) < COORD_TOLERANCE
                                && Math.abs(a.getY() - superAtom.getY()) < COORD_TOLERANCE
                                && Math.abs(a.getZ() - superAtom.getZ()) < COORD_TOLERANCE) {
                            count += 1;
                            firstFound = a;
                        }
                    }
                    if (count == 1) {
                        attachAtom = firstFound;
                    } else {
                        // unknown
                        attachAtom = null;
                    }
                }
            }

            setSgroupBondsToAttachmentPoints(other, superAtomBondCount, attachAtom, attachPoints);
        } else {
            calculateAttachmentPoints();
        }
    }

    /**
     * Helper function of {@link SuperatomSgroup#setSgroupGraph(SelectionMolecule)}, descripted in it.
     * 
     * @param other Molecule holding information about crossing bond.
     * @param superAtomBondCount How many bonds does superAtom have.
     * @param attachAtom Atom of type 3 ('attach'), member of {@code other}.
     * @param attachPoints List of attachment points.
     */
    private void setSgroupBondsToAttachmentPoints(SelectionMolecule other, int superAtomBondCount, MolAtom attachAtom,
            List<AttachmentPoint> attachPoints) {
        // Cases, checked in order. Marks cover every bond: bond i goes to the i-th marked point,
        // in graph atom order. An attach atom is known: its points are rebuilt and bond i goes to
        // order i + 1. More bonds than atoms: every point goes on the first atom. Otherwise atom i
        // takes bond i.
        if (attachPoints.size() != 0 && attachPoints.size() == superAtomBondCount) {
            for (int i = 0; i < superAtomBondCount; i++) {
                AttachmentPoint ap = attachPoints.get(i);
                ap.setBond(superAtom.getBond(i));
            }
        } else if (attachAtom != null) {
            // Existing points on the atom are dropped first so the orders can be added again
            // without clashing.
            removeAttachmentPoints(attachAtom);
            // assume unique AP-s
            for (int i = 0; i < 2; i++) {
                addAttachmentPoint(attachAtom, i + 1);
            }
            for (int i = 2; i < superAtomBondCount; i++) {
                addAttachmentPoint(attachAtom, i + 1);
            }
            for (int i = 0; i < superAtomBondCount; i++) {
                apContainer.getAttachmentPoint(i + 1).setBond(superAtom.getBond(i));
            }
        } else if (superAtomBondCount > other.getAtomCount()) {
            // unknown attachments with more super atom bonds than atoms: not
            // invalid but could be a problem in following processing
            MolAtom a = other.getAtom(0);
            // Example: 3 bonds and 2 atoms give orders 1..3 on the first atom, bound to bonds
            // 0..2.
            removeAttachmentPoints(a);
            for (int i = 0; i < superAtomBondCount; i++) {
                apContainer.addAttachmentPoint(a, i + 1, superAtom.getBond(i));
            }
        } else {
            // there are enough atoms to attach by order
            for (int i = 0; i < superAtomBondCount; i++) {
                MolAtom a = other.getAtom(i);
                List<Integer> orders = getAttachmentPointOrders(a);
                if (orders.size() > 0) {
                    // Reuses the atom's first listed order. An atom without points gets the first
                    // unused order.
                    apContainer.getAttachmentPoint(orders.get(0)).setBond(superAtom.getBond(i));
                } else {
                    addAttachmentPoint(a, apContainer.getFirstUnusedAttachmentPointOrder(), superAtom.getBond(i));
                }
            }
        }
    }

    /**
     * @return copy of this sgroup created for the new molecule using provided
     *         parent sgroup
     */
    @Override
    protected Sgroup cloneSgroup(Molecule parent, Sgroup parentSgroup, int[] indices) {
        return new SuperatomSgroup(this, parent, parentSgroup, indices);
    }

    /**
     * Replaces old atom with new atom. Also returns the attach point to the new
     * atom reflecting that we have contracted the superatom, so we have just
     * one attach point.
     *
     * @param idx The index of the old atom.
     * @param a   The new atom
     */
    @Override
    public final void setAtom(int idx, MolAtom a) {
        // The old atom is read before super.setAtom replaces it. Every point on it (matched by
        // equals) moves to the new atom.
        MolAtom oldatom = sgroupGraph.getAtom(idx);
        super.setAtom(idx, a);
        for (int i = 0; i < getAttachmentPointCount(); i++) {
            if (oldatom.equals(apContainer.get(i).getAtom())) {
                apContainer.get(i).setAtom(a);
            }
        }
    }

    /**
     * Removes the atom with the specified index. Before the removal of the atom
     * we remove the 'attach' mark from the existing atom, if any.
     *
     * @param a  Atom to remove.
     * @param ai Index of <b>a</b>.
     */
    @Override
    protected final void removeAtom(MolAtom a, int ai) {
        // Done before super.removeAtom: removeAttachmentPoints throws once hasAtom is false. Bound
        // points are removed too.
        removeAttachmentPoints(a, true);
        if (a.getAttachParentSgroup() == this) {
            // Ownership passes to the nearest enclosing superatom group, or null if there is none.
            a.setAttachParentSgroup(findNextParentSuperatomSgroup());
        }
        super.removeAtom(a, ai);
    }

    private SuperatomSgroup findNextParentSuperatomSgroup() {
        Sgroup currentParentSgroup = parentSgroup;
        // Non-superatom groups in between are skipped.
        while (currentParentSgroup != null && !(currentParentSgroup instanceof SuperatomSgroup)) {
            currentParentSgroup = currentParentSgroup.getParentSgroup();
        }
        return currentParentSgroup == null ? null : (SuperatomSgroup) currentParentSgroup;
    }

    /**
     * Removes Bond with the specifies index. Also tries to remove the bond
     * among the free bonds.
     *
     * @param b The superatom's bond.
     */
    @Override
    public final void removeBond(MolBond b) {
        // The bond is also dropped from the superatom, so its bond list stays in step with the
        // crossing bonds.
        super.removeBond(b);
        int idx = superAtom.indexOf(b);
        if (idx >= 0) {
            superAtom.removeConnection(idx);
        }
    }

    @Override
    public MolBond[] findCrossingBonds() {
        MolBond[] result;
        if (isExpanded()) {
            result = super.findCrossingBonds();
        } else {
            // Contracted: the crossing bonds are the superatom's bonds, in its own bond order.
            result = new MolBond[superAtom.getBondCount()];
            for (int i = 0; i < result.length; i++) {
                final MolBond b = superAtom.getBond(i);
                result[i] = b;
            }
        }
        return result;
    }

    @Override
    public MolAtom[] getCrossingAtoms(MolBond[] bonds) {
        MolAtom[] result;
        if (isExpanded()) {
            result = super.getCrossingAtoms(bonds);
        } else {
            result = new MolAtom[bonds.length];
            for (int i = 0; i < result.length; i++) {
                // Contracted: every crossing bond ends on the superatom.
                result[i] = superAtom;
            }
        }
        return result;
    }

    /**
     * Provides easy access to the first attachAtom to speed up drawing and dip
     * tracking.
     *
     * @return MolAtom
     */
    public MolAtom findAttachAtom() {
        List<AttachmentPoint> attachPoints = getAttachmentPoints();
        // First point in container order; null when there are none.
        return attachPoints.isEmpty() ? null : attachPoints.get(0).getAtom();
    }

    /**
     * In this case it transforms the molecule we belong to, so molecule position
     * in 3D group list could be stale if its view rotates.
     *
     * @param tr Transformation specification (do not destroy).
     * @param pseudo <b>true</b> if pseudo transformation.
     */
    @Override
    protected void transformByParent(CTransform3D tr, boolean pseudo) {
        if (isExpanded()) {
            // do not transform attachment atoms twice!
            superAtom.transformAtomOnly(tr, pseudo);
        } else {
            // While contracted the members are not in the molecule, so they are moved here to stay
            // in step with the superatom.
            sgroupGraph.transform(tr, pseudo);
        }
    }

    /**
     * Overrides default implementation.
     *
     * @return <b>true</b> if the group is expanded.
     */
    @Override
    public boolean hasBrackets() {
        return expandedState;
    }

    /**
     * Checks the given atom's groupedAtoms plus allows the SgroupAtom's associated
     * sgroup in the check.
     *
     * @param a the given MolAtom
     * @return boolean
     */
    @Override
    public boolean hasAtom(MolAtom a) {
        // The group's own superatom counts as a member even though it is not in the graph. The
        // attachment point methods rely on this.
        if (super.hasAtom(a)) {
            return true;
        }
        if (a instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) a;
            return sa.getSgroup() == this;
        }
        return false;
    }

    /**
     * Expands this <code>SuperatomSgroup</code>. Also
     * <code>a.expand(i)</code> expands subgroups <code>a</code> in this
     * group.
     *
     * @param i integer specifying whether the root part, all parts or every part
     *          should be expanded in a hierachical molecule, (based on
     *          EXPANSIONTYPE_ROOT, EXPANSIONTYPE_INNERMOST,
     *          EXPANSIONTYPE_ALL, EXPANSIONTYPE_HIERACHICAL)
     * @return TRUE if expansion happened, FALSE otherwise
     * @throws IllegalArgumentException if this group is not visible
     */
    @Override
    public final boolean expand(int i) throws IllegalArgumentException {
        boolean expanded = false;
        if (isContracted()) {

            List<AttachmentPoint> apOnBoundAtoms = new ArrayList<>();
            // Bound points are gathered at every nesting depth before the superatom is unbound,
            // because the unbind call consumes this list.
            SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(this, Arrays.asList(findCrossingBonds()),
                apOnBoundAtoms);

            // Thrown before any change, so an invisible group is left untouched.
            if (!isVisible()) {
                // if the group is invisible it cannot be expanded
                throw new IllegalArgumentException("cannot expand invisible group");
            }

            // steps
            Molecule mol = getParentMolecule();   // molecule to append atoms of the sgroup
            int idx = mol.indexOf(superAtom);     // index of the superatom in the molecule

            // LinkerBonds (potential bonds): the bond and the atom
            MolBond[] orderedCrossingBonds = apContainer.getOrderedCrossingBonds();

            //remember coordinates of the bonded atoms outside SuperatomSgroup
            List<Double> xbondLength = getXBondLength(orderedCrossingBonds);

            // 1. unbind link bonds and sgroup atom
            superAtom.unbind(apOnBoundAtoms); // unbinds the sgroup atom from all bonds
            // From here on isExpanded() reports true, so calls made in the following steps take
            // the expanded branch.
            expandedState = true;

            // indexes of link bonds (bond indexes in the molecule)
            int[] bondIdxs = MolBondUtil.getBondIndexes(orderedCrossingBonds, mol);

            // 2. remove sgroup's atoms from mol and sgroup hierarchy.
            removeGroupedAtom(mol, superAtom, null, 128);
            for (Sgroup s = getParentSgroup(); s != null; s = s.getParentSgroup()) {
                removeAtom(s, superAtom, 1);
            }

            // 3. insert sgroups atoms again, try to reproduce original order
            boolean preserveOrder = false;
            // The saved indices were recorded while the members were removed one at a time, each
            // against the molecule as it stood after the earlier removals, so only a reverse-order
            // reinsertion lands each atom back on its old index. This loop replays that
            // reinsertion without changing anything. It gives up if an index falls outside
            // 0..current atom count. It also moves imin up for every index that lands below it,
            // then requires the first saved index to equal the shifted imin. Example: superatom at
            // 2, 5 atoms left, saved {2,6,3}: 3, 6 and 2 fit counts 5, 6 and 7, none is below 2,
            // and saved[0] == 2, so the order is kept.
            if (savedAtomIndices != null) {
                int imin = idx;
                int matoms = mol.getAtomCount();
                preserveOrder = true;
                // Any failed check falls back to inserting the first member at the superatom's old
                // index and appending the rest.
                for (int si = savedAtomIndices.length - 1; si >= 0; si--) {
                    int ai = savedAtomIndices[si];
                    if (ai < 0 || ai > matoms) {
                        preserveOrder = false;
                        break;
                    }
                    if (ai < imin) {
                        imin++;
                    }
                    matoms++;
                }
                // An empty saved array never keeps the order.
                preserveOrder &= savedAtomIndices.length != 0 && savedAtomIndices[0] == imin;
            }

            if (preserveOrder) {
                for (int si = savedAtomIndices.length - 1; si >= 0; si--) {
                    int ai = savedAtomIndices[si];
                    // Only the atoms go in here; the group's inner bonds and the crossing bonds
                    // are added in steps 4 and 5.
                    MoleculeUtil.insertAtomWithoutBonds(mol, ai, getAtom(si));
                }
            } else {
                if (getAtomCount() != 0) {
                    mol.insertAtom(idx, getAtom(0));
                }
                for (int j = 1; j < getAtomCount(); j++) {
                    mol.add(getAtom(j));
                }
            }

            for (Sgroup s = getParentSgroup(); s != null; s = s.getParentSgroup()) {
                for (int j = 0; j < getAtomCount(); j++) {
                    s.add(getAtom(j));
                }
            }

            // 4. insert the sgroup SgroupGraph bonds to the molecule
            MoleculeGraph sgr = sgroupGraph;
            boolean hasCoord = mol.getDim() != 0;
            boolean retainCoord = (i & 2) == 0;
            // Layout is only computed when the molecule has coordinates and option bit 2 is clear.
            // It runs before the inner bonds are added back.
            if (mol.getDim() != 0 && (i & 2) == 0) {
                calculateCoordinates(mol, orderedCrossingBonds, sgr, i, false, null, xbondLength);
            }
            for (int j = 0; j < sgr.getBondCount(); j++) {
                mol.add(sgr.getBond(j));
            }

            // 5. re-insert the crossing bonds at their old places,
            // crossing bonds already have their atoms set
            orderBonds(orderedCrossingBonds, bondIdxs);
            for (int j = 0; j < bondIdxs.length; j++) {
                mol.insertBond(bondIdxs[j], orderedCrossingBonds[j]);
            }

            // 6. discover the actual valences of he link atoms
            for (int j = 0; j < apOnBoundAtoms.size(); j++) {
                // Valences are checked only after the crossing bonds are back, so each link atom
                // sees its final neighbours.
                apOnBoundAtoms.get(j).getAtom().valenceCheck();
            }

            // remove atom attachments
            removeSgroupAtomAttachmentPoints();

            expandedState = true;

            // next all subgroups get expanded
            expanded = super.expand(i);

            if (mol.getDim() != 0 && (i & 2) == 0) {
                // Leaving atoms are placed after the subgroups have been expanded, so their
                // positions follow the final layout.
                LeavingAtomUtil.setLeavingAtomCoordinates(this);
            }
        }

        // expand all subgroups
        if ((i & 4) == 0) {
            for (int j = 0; j < getChildSgroupCount(); j++) {

                Sgroup s = getChildSgroup(j);
                if (s instanceof Expandable) {
                    expanded = ((Expandable) s).expand(i) || expanded;
                }
            }
        }
        return expanded;
    }

    /**
     * Collect the lengths of crossing bonds
     */
    private List<Double> getXBondLength(MolBond[] b) {
        List<Double> ret = new ArrayList<>();
        for (int bi = 0; bi < b.length; bi++) {
            ret.add(b[bi].getLength());
        }
        return ret;
    }

    /**
     * Orders crossing bonds the same way as they were connected to sgroup links.
     */
    private void orderBonds(MolBond[] bonds, int[] bondIdxs) {
        for (int i = 0; i < bondIdxs.length; i++) {
            for (int j = i; j < bondIdxs.length; j++) {
                if (bondIdxs[j] < bondIdxs[i]) {
                    // sort by eacn others
                    int ti = bondIdxs[i];
                    bondIdxs[i] = bondIdxs[j];
                    bondIdxs[j] = ti;
                    swap(bonds, i, j);
                }
            }
        }
    }

    /**
     * The sgroup atom's attachment points should be removed from the parent attachment container.
     */
    private void removeSgroupAtomAttachmentPoints() {
        // Only the superatom's owning superatom group is cleaned; points on other atoms stay.
        Sgroup parent = superAtom.getAttachParentSgroup();
        if (parent instanceof SuperatomSgroup) {
            Iterator<AttachmentPoint> i = ((SuperatomSgroup) parent).getAttachmentPoints().iterator();
            while (i.hasNext()) {
                AttachmentPoint ap = i.next();
                if (ap.getAtom() == superAtom) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Expands two <code>SuperatomSgroup</code>s into a bond if possible.
     * Also <code>a.expand(i, mol2)</code> expands subgroups <code>a</code>
     * into a bond with the subgroups of <code>mol2</code>.
     *
     * @param i integer specifying whether the root part, all parts or every part
     *          should be expanded in a hierachical molecule, (based on
     *          EXPANSIONTYPE_ROOT, EXPANSIONTYPE_INNERMOST,
     *          EXPANSIONTYPE_ALL, EXPANSIONTYPE_HIERACHICAL)
     * @param mol2 second molecule containing S-group to be expanded, the first
     *          one is that which this S-group is contained in.
     * @return TRUE if expansion happened, FALSE otherwise
     * @throws IllegalArgumentException if this group is not visible
     * @deprecated this method is incomplete and could produce invalid results,
     *         please do not use!
     */
    @Deprecated
    public final boolean expandOther(int i, Molecule mol2) throws IllegalArgumentException {
        boolean expanded = false;
        SuperatomSgroup other2 = (SuperatomSgroup) mol2.getSgroup(0);
        // Both groups must be contracted, otherwise nothing changes and false is returned.
        if (isContracted() && other2 != null && other2.isContracted()) {
            // 0. steps
            // the bound attachment points
            List<AttachmentPoint> apOnBoundAtoms = new ArrayList<>();
            SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(this, Arrays.asList(findCrossingBonds()),
                apOnBoundAtoms);

            List<AttachmentPoint> otherApOnBoundAtoms = other2.apContainer.getBoundAttachmentPoints();

            if (!isVisible() && !other2.isVisible()) {
                // if the group is invisible it cannot be expanded
                throw new IllegalArgumentException("cannot expand invisible group");
            }
            // molecules to append atoms of the sgroup to
            Molecule mol1 = getParentMolecule();
            mol2 = other2.getParentMolecule();

            // indexes of the superatom in the molecule
            int idx = mol1.indexOf(superAtom);
            int idx2 = mol2.indexOf(other2.superAtom);

            // 1. unbind link bonds and sgroup atom

            // the potential bonds and atoms
            MolBond[] bonds1 = superAtom.unbind(apOnBoundAtoms);
            MolBond[] bonds2 = other2.superAtom.unbind(otherApOnBoundAtoms);

            // indexes of link bonds (bond indexes in the molecule)
            int[] bondIdxs = MolBondUtil.getBondIndexes(bonds1, mol1);
            int[] bondIdxs2 = MolBondUtil.getBondIndexes(bonds2, mol2);

            // 2. remove sgroup's atoms from mol and sgroup hierarchy.
            removeGroupedAtom(mol1, superAtom, null, 128);
            removeGroupedAtom(mol2, other2.superAtom, null, 128);
            for (Sgroup s = getParentSgroup(); s != null; s = s.getParentSgroup()) {
                removeAtom(s, superAtom, 1);
            }

            // 3. insert sgroups atoms again, try to reproduce original order
            boolean preserveOrder = false;
            if (savedAtomIndices != null) {
                int imin = idx;
                int matoms = mol1.getAtomCount();
                preserveOrder = true;
                for (int si = savedAtomIndices.length - 1; si >= 0; si--) {
                    int ai = savedAtomIndices[si];
                    if (ai < 0 || ai > matoms) {
                        preserveOrder = false;
                        break;
                    }
                    if (ai < imin) {
                        imin++;
                    }
                    matoms++;
                }
                preserveOrder &= savedAtomIndices[0] == imin;
            }

            if (preserveOrder) {
                for (int si = savedAtomIndices.length - 1; si >= 0; si--) {
                    int ai = savedAtomIndices[si];
                    mol1.insertAtom(ai, getAtom(si));
                }
            } else {
                mol1.insertAtom(idx, getAtom(0));
                for (int j = 1; j < getAtomCount(); j++) {
                    mol1.add(getAtom(j));
                }

                mol2.insertAtom(idx2, other2.getAtom(0));
                for (int j = 1; j < other2.getAtomCount(); j++) {
                    mol2.add(other2.getAtom(j));
                }
            }

            for (Sgroup s = getParentSgroup(); s != null; s = s.getParentSgroup()) {
                for (int j = 0; j < getAtomCount(); j++) {
                    s.add(getAtom(j));
                }
            }

            // 4. insert the sgroups quasi-SgroupGraph bonds to the molecule
            MoleculeGraph sgr = sgroupGraph;
            if (mol1.getDim() != 0 && (i & 2) == 0) {
                calculateCoordinates(mol1, bonds1, sgr, i, false, other2.getSgroupGraph(), null);
            }
            for (int j = 0; j < sgr.getBondCount(); j++) {
                mol1.add(sgr.getBond(j));
            }
            for (int j = 0; j < other2.getSgroupGraph().getBondCount(); j++) {
                mol2.add(other2.getSgroupGraph().getBond(j));
            }

            // 5. re-insert the crossing bonds at their old places
            orderBonds(bonds1, bondIdxs);
            orderBonds(bonds2, bondIdxs2);
            for (int j = 0; j < bondIdxs.length; j++) {
                mol1.insertBond(bondIdxs[j], bonds1[j]);
            }
            for (int j = 0; j < bondIdxs2.length; j++) {
                mol2.insertBond(bondIdxs2[j], bonds2[j]);
            }

            // 6. discover the actual valences of the link atoms
            for (int j = 0; j < apOnBoundAtoms.size(); j++) {
                apOnBoundAtoms.get(j).getAtom().valenceCheck();
            }
            for (int j = 0; j < otherApOnBoundAtoms.size(); j++) {
                otherApOnBoundAtoms.get(j).getAtom().valenceCheck();
            }

            expandedState = true;

            // remove atom attachments
            removeSgroupAtomAttachmentPoints();

            // next all subgroups get expanded
            expanded = super.expand(i);
            other2.expandedState = true;
        } // no else here, if both are expanded we are done

        return expanded;
    }

    /**
     * Determines whether this <code>SuperatomSgroup</code> is already
     * expanded.
     *
     * @return TRUE if expanded, FALSE otherwise
     */
    @Override
    public final boolean isExpanded() {
        return expandedState;
    }

    /**
     * Contracts this <code>SuperatomSgroup</code>. Also
     * <code>a.contract(i)</code> contracts subgroups <code>a</code> in this
     * group. This will also try to reproduce the original order of atoms and bonds.
     *
     * @param i integer specifying whether the root part, all parts or every part  * should be expanded in a hierarchical molecule, (based on
     *          EXPANSIONTYPE_ROOT, EXPANSIONTYPE_INNERMOST,
     *          EXPANSIONTYPE_ALL, EXPANSIONTYPE_HIERACHICAL)
     * @return TRUE if contraction happened, FALSE otherwise
     * @throws IllegalArgumentException if this group is not visible
     */
    @Override
    public final boolean contract(int i) throws IllegalArgumentException {
        // Checked before any child is touched, so the exception leaves the whole hierarchy
        // unchanged.
        if (!isVisible()) {
            // if the group is invisible it cannot be contracted
            throw new IllegalArgumentException("cannot contract invisible group");
        }
        boolean contracted = false;
        // first all subgroups not being contracted get contracted
        if ((i & 4) == 0) {
            // Children are contracted first, and only the visible Expandable ones. This group is
            // contracted only if it is still expanded.
            for (int j = 0; j < getChildSgroupCount(); j++) {
                Sgroup s = getChildSgroup(j);
                if (s instanceof Expandable && s.isVisible()) {
                    contracted = ((Expandable) s).contract(i) || contracted;
                }
            }
        }

        if (isExpanded()) {
            Molecule mol = getParentMolecule();

            // Nested contracted superatoms get attachment points for their outward bonds before
            // the crossing bonds are read. Otherwise those bonds would have no order to be sorted
            // by.
            addSgroupAtomAttachmentPoints();

            // the potential bonds
            MolBond[] bonds = apContainer.getOrderedCrossingBonds();
            List<Double> xbondLength = getXBondLength(bonds);

            // 1. Bind up link bonds and build up superatom
            expandedState = false;

            List<AttachmentPoint> boundAtoms = new ArrayList<>();
            SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(this, Arrays.asList(bonds), boundAtoms);
            superAtom.bind(boundAtoms, bonds);

            // 2. remove all sgroup's atoms from molecule and the atom set
            int idx = mol.getAtomCount();
            // The array is reused only when its length still matches the member count.
            // removeAtomsFromMolecule fills every slot.
            if (savedAtomIndices == null || savedAtomIndices.length != getAtomCount()) {
                savedAtomIndices = new int[getAtomCount()];
            }
            // Snapshot of the bond order before members are removed. It is used to put the
            // crossing bonds back in their old relative order and to sort the inner bonds the same
            // way.
            MolBond[] bo = mol.getBondArray();
            idx = removeAtomsFromMolecule(mol, bonds, idx);

            // Layout runs while the superatom is not yet in the molecule and the members are
            // already gone.
            if (mol.getDim() != 0 && (i & 2) == 0) {
                calculateCoordinates(mol, bonds, null, 0, true, null, xbondLength);
            }

            // 3. insert the hosting atom for the children
            mol.insertAtom(idx, superAtom);

            // 4. add in sgroup hierarchy
            addSgroupAtomToSgroupHierarchy();

            // 5. re-insert all bonds at their old places in the order of outer
            for (int j = 0; j < bonds.length; j++) {
                mol.insertBondInOrder(bonds[j], bo);
            }

            // 6. adjust sgroup graph bonds at all levels
            sgroupGraph.regenBonds();
            sgroupGraph.sortBondsAccordingTo(bo);

            expandedState = false;

            contracted = super.contract(i);
            if (mol.getDim() != 0 && (i & 2) == 0) {
                LeavingAtomUtil.setLeavingAtomCoordinates(this);
            }
        }

        return contracted;
    }

    /**
     * Collects the atoms in the SgroupGraph that have crossing bonds
     */
    private void addSgroupAtomAttachmentPoints() {
        // For each nested superatom member, bonds to atoms outside this group whose point
        // currently names another atom get a new point on the member. calculateAttachmentPoints
        // then reconciles the rest.
        for (MolAtom a
                : sgroupGraph.getAtomArray()) {
            List<MolBond> b = new ArrayList<>();
            if (a instanceof SgroupAtom) {
                for (MolBond bnd
                        : a.getBondArray()) {
                    if (!sgroupGraph.contains(bnd.getOtherAtom(a))) {
                        b.add(bnd);
                    }
                }

                for (MolBond bnd
                        : b) {
                    if (apContainer.getAttachmentAtom(bnd) != null
                            && apContainer.getAttachmentAtom(bnd) != a) {
                        addAttachmentPoint(a, apContainer.getFirstUnusedAttachmentPointOrder(), bnd);
                    }
                }
            }
        }

        calculateAttachmentPoints();
    }

    /**
     * Calculates correct layout for the atoms of a just expanded or just
     * contracted superatom S-group depending on option.
     *
     * @param mol Molecule the group is in.
     * @param bonds The crossing bond (see {@link #findCrossingBonds()})
     * @param sgr Covering SgroupGraph when expanding (see {@link #getSgroupGraph()})
     * @param options Expansion options_
     * @param contraction TRUE if contraction, FALSE otherwise
     * @param osgr The other group for expandOther, use <b>null</b> if none as usual.
     */
    protected void calculateCoordinates(Molecule mol, MolBond[] bonds, MoleculeGraph sgr, int options,
            boolean contraction, SelectionMolecule osgr, List<Double> xbondLength) {
        SuperatomSgroupCoords sc = new SuperatomSgroupCoords();
        sc.setMolecule(mol);
        sc.setSgroupBonds(bonds);
        // Contraction lays out from this group's graph. Expansion uses the given graph, the
        // options and the other group.
        if (contraction) {
            sc.setSgroupGraph(sgroupGraph);
            sc.contract(this);
        } else {
            sc.setSgroupGraph(sgr);
            sc.setOptions(options);
            sc.setOtherSgroup(osgr);
            sc.expand(getSuperAtom());
        }
    }

    private void addSgroupAtomToSgroupHierarchy() {
        Sgroup s = getParentSgroup();
        while (s != null) {
            // The superatom joins every ancestor group, mirroring the member removal in
            // contraction.
            s.add(superAtom);
            s = s.getParentSgroup();
        }
    }

    /**
     * Removes all atoms of sgroup (from superatom Sgroup to Molecule). Leaving group atom
     * attachment points should be saved here.
     *
     * @param mol The molecule to remove the atoms from.
     * @param bonds The link bonds
     * @param idx Toget the smallest index preserve order.
     * @return Index
     */
    private int removeAtomsFromMolecule(Molecule mol, MolBond[] bonds, int idx) {
        // Each index is taken right before that atom is removed, so it is relative to the molecule
        // after the earlier removals. A member missing from the molecule stores -1, and expand
        // then falls back to appending.
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            int ai = mol.indexOf(a);
            if (ai >= 0 && ai < idx) {
                idx = ai;
            }
            removeGroupedAtom(mol, a, bonds, 128);
            savedAtomIndices[i] = ai;
            // In ancestor groups the superatom takes the member's place. Option 2 makes a
            // SuperatomSgroup ancestor keep its attachment points on the inner atom (see
            // replaceAtom).
            removeAtomFromSgroupHierarchy(a);
        }
        return idx;
    }

    private void removeAtomFromSgroupHierarchy(MolAtom a) {
        Sgroup s = getParentSgroup();
        while (s != null) {
            s.replaceAtom(a, superAtom, 2);
            s = s.getParentSgroup();
        }
    }

    /**
     * Determines the state of the group; if the state is contracted, true is
     * returned; false, otherwise
     *
     * @return expansion state of the group
     */
    public final boolean isContracted() {
        return !expandedState;
    }

    /**
     * Overrides default implementation.
     *
     * @return always false.
     */
    @Override
    public boolean isBracketVisible() {
        return false;
    }

    /**
     * Superatom group.
     *
     * @param selection
     * @return <b>true</b> if the whole group is selected.
     */
    @Override
    public boolean isTotalSelected(MoleculeGraph selection) {
        // Null selection or an empty group is never totally selected. Contracted groups check only
        // the superatom; expanded groups need every member.
        if (selection == null || getAtomCount() == 0) {
            return false;
        }
        if (isContracted()) {
            return selection.indexOf(superAtom) != -1;
        } else {
            int n = getAtomCount();
            int i = 0;
            for (; i < n; i++) {
                if (selection.indexOf(getAtom(i)) == -1) {
                    return false;
                }
            }
            return i == n;
        }
    }

    @Override
    public boolean areChildSgroupsVisible() {
        // Child groups are visible only while this group is expanded.
        return isExpanded() && super.areChildSgroupsVisible();
    }

    /**
     * Sort the crossingBonds array based on the sequence
     * given by the AtachmentPointContainer.
     */
    @Deprecated
    public void sortXBonds() {

        MolBond[] bonds = findCrossingBonds();

        // Expanded: bonds are sorted by attachment point order, with unassigned bonds last.
        // Contracted: bonds are moved to the front in point order.
        if (isExpanded()) {
            sortBonds(super.getCrossingAtoms(bonds), bonds);
        } else {
            List<AttachmentPoint> aps = getAttachmentPoints();
            int count = 0;
            for (int i = 0; i < aps.size(); i++) {
                AttachmentPoint ap = aps.get(i);
                for (int j = count; j < bonds.length; j++) {
                    if (ap.getBond() != bonds[j]) {
                        continue;
                    }
                    swap(bonds, count, j);
                    count++;
                }
            }
        }
        // Then the molecule slots holding these bonds are refilled in the new order; other bonds
        // keep their slots.
        sortBondsInMol(getParentMolecule(), bonds);
    }

    private static void sortBondsInMol(MoleculeGraph mg, MolBond[] bonds) {
        int n = mg.getBondCount();
        for (int i = 0, currentbond = 0; i < n && currentbond < bonds.length; i++) {
            MolBond b = mg.getBond(i);
            int j = 0;
            for (; j < bonds.length; j++) {
                if (bonds[j] == b) break;
            }
            if (j < bonds.length) {
                mg.setBond(i, bonds[currentbond++]);
            }
        }
    }

    /**
     * Sorts the bonds by the order of their attachment points; bonds without
     * an attachment point are moved to the end.
     */
    private void sortBonds(MolAtom[] atoms, MolBond[] bonds) {
        // Selection sort by point order. Pairs with no point are nulled, collected, and appended
        // after the sorted ones in their original order.
        List<MolAtom> linkAtoms = new ArrayList<>(atoms.length);
        List<MolBond> linkBonds = new ArrayList<>(bonds.length);
        List<MolAtom> freelinkatoms = new ArrayList<>();
        List<MolBond> freebonds = new ArrayList<>();

        if (bonds != null) {
            for (int i = 0; i < atoms.length; i++) {
                MolAtom atom = atoms[i];
                MolBond bond = bonds[i];
                //Handling linked and link-free bonds separately
                int order = apContainer.getAttachmentPointOrder(atom, bond);
                if (order == -1) {
                    freelinkatoms.add(atom);
                    freebonds.add(bond);
                    atoms[i] = null;
                    bonds[i] = null;
                } else {
                    // sorting linked bonds by unique order numbers
                    for (int j = i + 1; j < atoms.length; j++) {
                        MolAtom aj = atoms[j];
                        MolBond bj = bonds[j];
                        int oj = apContainer.getAttachmentPointOrder(aj, bj);
                        if (oj != -1 && order > oj) {
                            swap(atoms, i, j);
                            swap(bonds, i, j);
                            order = oj;
                        }
                    }
                }
            }
            for (int i = 0; i < atoms.length; i++) {
                if (atoms[i] != null) {
                    linkAtoms.add(atoms[i]);
                    linkBonds.add(bonds[i]);
                }
            }
            linkAtoms.addAll(freelinkatoms);
            linkBonds.addAll(freebonds);
            linkAtoms.toArray(atoms);
            linkBonds.toArray(bonds);
        }
    }

    private static <T> void swap(T[] array, int i, int j) {
        T item = array[i];
        array[i] = array[j];
        array[j] = item;
    }

    /**
     * Returns the number of bonds that bind the given atom with outer
     * parts of the superatom group.
     * @param a The opposite atom.
     * @return Crossing bond number.
     */
    public int getExternalConnections(MolAtom a) {
        // Counts each bond from a to an atom outside the group; a itself need not be a member.
        int crossings = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            if (!contains(a.getLigand(i))) {
                crossings++;
            }
        }
        return crossings;
    }

    /**
     * Returns the unflattened subsection of the parent molecule which
     * belongs to the Superatom S-group. The kept Sgroups are preserved when the
     * Superatom S-group is expanded and partially cleared when it is contracted.
     *
     * @return new Molecule, that the Sgroup belongs to.
     */
    @Override
    public Molecule createMolecule() {
        SuperatomSgroup sgroup;
        Molecule mol = new Molecule();

        // Expanded groups are copied with the molecule. Contracted ones are copied alone, which
        // clones the superatom.
        if (isExpanded()) {
            sgroup = (SuperatomSgroup) super.createMolecule(mol);
        } else {
            sgroup = createGroup();
        }

        for (MolAtom a : sgroup.sgroupGraph.getAtomArray()) {
            a.setAttachParentSgroup(sgroup);
        }

        for (AttachmentPoint oldAP : apContainer.getAttachmentPoints()) {
            if (oldAP.hasLeavingGroup()) {
                LeavingGroupAtom oldLa = oldAP.getLeavingGroupAtom();
                // Leaving atoms are recreated from the atomic number, not shared with this group.
                LeavingGroupAtom la = new LeavingGroupAtom(oldLa.getAtno());
                AttachmentPoint ap = sgroup.getAttachmentPoint(oldAP.getOrder());
                ap.setLeavingGroup(la, oldAP.getLeavingGroupAlternativeName(), oldAP.getCrossingBondType());
            }
        }

        if (isContracted()) {
            //only the superatom with its leaving atoms should be left
            mol.add(sgroup.getSuperAtom());

            //remove leaving group atoms and add their parent sgroup(s) to the superatom
            SuperatomSgroupUtil.removeLeavingGroupsFromMolecule(mol);
        }

        return mol;
    }

    /**
     * Tasks of subclasses:
     *
     * <p>Clones the link atoms, linker bonds and the backlinks list.</p>
     *
     * <p>Recreates the atom list of the inner sgroup graph from the created atoms.
     * Crossing bonds are automatically attached to the created atoms
     * via the SgroupAtom.cloneFromSgroupCopy method.</p>
     *
     * @return SuperatomSgroup
     */
    protected SuperatomSgroup createGroup() {
        // With no molecule or parent, the superatom lookup finds nothing and a clone is made.
        return new SuperatomSgroup(this, null, null, null);
    }

    /**
     * Overridden to make sure shared atom is set in new molecule.
     *
     * @param oldatom oldatom
     * @param newatom newatom
     * @param opt int
     */
    @Override
    public final void replaceAtom(MolAtom oldatom, MolAtom newatom, int opt) {
        super.replaceAtom(oldatom, newatom, opt);
        // With bit 2 set the container is not retargeted. That is how contraction swaps members
        // for the superatom in ancestors while their attachment points keep naming the inner
        // atoms.
        if (apContainer != null && ((opt & 2) == 0)) {
            apContainer.replaceAtom(oldatom, newatom);
        }
    }

    @Override
    public String toString(int options) {
        String str = super.toString(0);
        if (0 != (options & 1)) {
            str += "[" + getSubscript() + (isExpanded() ? ",X:" : ",C:") + ":" +
                    getAtomSymbolListAsString(sgroupGraph.getAtomArray()) + "]";
        } else {
            str += "[" + getSubscript() + (isExpanded() ? ",X]" : ",C]");
        }

        return str;
    }

    /**
     * Overridden to retrieve removed sgroup atom. This is needed by GUI interactions as Undo/Redo.
     */
    @Override
    public final boolean setGUIStateRecursively(boolean selected) throws IllegalArgumentException {
        boolean modified = super.setGUIStateRecursively(selected);
        Sgroup s = getParentSgroup();
        // Re-adds the superatom to every ancestor that lacks it, only when selected and
        // contracted.
        if (selected && isContracted() && s != null) {
            while (s != null) {
                if (!s.contains(superAtom)) {
                    s.add(superAtom);
                }
                s = s.getParentSgroup();
            }
        }
        return modified;
    }

    /**
     * Calculates the AttachmentPoints from the representation in the molfile and
     * the crossing bonds.
     */
    public void calculateAttachmentPoints() {
        // Order matters: existing points are reconciled first, pairs owned by nested groups are
        // dropped, and only the remaining bonds get new points. Example: b1 on A already bound to
        // order 1 and b2 on B new, so b2 gets the first unused order, e.g. 2.
        MolBond[] bonds = findCrossingBonds();
        MolAtom[] atoms = getCrossingAtoms(bonds);

        List<MolAtom> orderedAtoms = new ArrayList<>(Arrays.asList(atoms));
        List<MolBond> orderedBonds = new ArrayList<>(Arrays.asList(bonds));

        removeInvalidCrossingBonds(orderedAtoms, orderedBonds);

        removeUnimportantAtoms(orderedAtoms, orderedBonds);

        apContainer.setCrossingBonds(orderedAtoms, orderedBonds);

        createNewAttachmentPoints(orderedAtoms, orderedBonds);
    }

    /**
     * Removes all crossing atom/bond pairs whose atom does not have this group
     * as its attach parent S-group.
     *
     * @param orderedAtoms List of crossing {@link MolAtom}s to be filtered
     * @param orderedBonds List of crossing {@link MolBond}s to be filtered
     */
    private void removeUnimportantAtoms(List<MolAtom> orderedAtoms, List<MolBond> orderedBonds) {
        // Indices are collected in ascending order and removed from the end, so earlier indices
        // stay valid. index is an int, so List.remove(int) removes by position; an Integer would
        // call remove(Object).
        List<Integer> unimportantIndices = new ArrayList<>();
        for (int i = 0; i < orderedAtoms.size(); i++) {
            // Crossing atoms whose attach parent is a nested superatom group get their points
            // there, not here.
            if (orderedAtoms.get(i).getAttachParentSgroup() != this) {
                unimportantIndices.add(i);
            }
        }
        Collections.sort(unimportantIndices);

        for (int i = unimportantIndices.size(); i > 0; i--) {
            int index = unimportantIndices.get(i - 1);
            orderedAtoms.remove(index);
            orderedBonds.remove(index);
        }
    }

    private void createNewAttachmentPoints(List<MolAtom> atoms, List<MolBond> bonds) {
        for (int atomIndex = 0; atomIndex < atoms.size(); atomIndex++) {
            int newOrder = apContainer.getFirstUnusedAttachmentPointOrder();
            addAttachmentPoint(atoms.get(atomIndex), newOrder, bonds.get(atomIndex));
        }
    }

    /**
     * Points whose bond still crosses keep it, and that pair is dropped from the lists so no
     * second point is made for it. Points whose bond no longer crosses are deleted. Free points
     * (null bond) are left alone.
     */
    private void removeInvalidCrossingBonds(List<MolAtom> orderedAtoms, List<MolBond> orderedBonds) {
        for (Iterator<AttachmentPoint> iterator = apContainer.iterator(); iterator.hasNext();) {
            AttachmentPoint ap = iterator.next();
            MolBond apBond = ap.getBond();
            if (apBond != null) {
                int index = orderedBonds.indexOf(apBond);
                // if the bond doesn't belong to this SuperAtomSgroup => delete
                if (index == -1) {
                    iterator.remove();
                } else {
                    // the bond is already added
                    orderedAtoms.remove(index);
                    orderedBonds.remove(index);
                }
            }
        }
    }

    /**
     * Layout: version byte 2, attachment point count and points, superatom, expanded flag, saved
     * index count (0 when null) and the indices. readObject must read the same sequence.
     * apContainer is not written by default here; readObject rebuilds it.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(2);
        out.writeInt(getAttachmentPointCount());
        for (AttachmentPoint ap : apContainer.getAttachmentPoints()) {
            out.writeObject(ap);
        }
        out.writeObject(superAtom);
        out.writeBoolean(expandedState);
        int i = 0;
        i = savedAtomIndices != null ? savedAtomIndices.length : 0;
        out.writeInt(i);
        for (int k = 0; k < i; k++) {
            out.writeInt(savedAtomIndices[k]);
        }
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Version byte: above 2 is rejected. 2 holds whole attachment points. 1 holds atoms whose
        // orders come from their attach marks. 0 has no attachment point section and no saved
        // indices.
        byte b = in.readByte();
        apContainer = new AttachmentPointContainer();
        // The container is created before the version check, so a rejected stream still leaves a
        // non-null, empty container.
        if (b > 2) {
            throw new IOException("Cannot deserialize superatom Sgroup with future version (" + b + ")");
        }
        if (b == 1) {
            int m = in.readInt();
            for (int i = 0; i < m; i++) {
                MolAtom a = (MolAtom) in.readObject();
                int k = getAttach(a);
                apContainer.addAttachmentPoint(a, k);
            }
            // in old versions no backlinks were stored and sgroupGraph contains all atoms
            // therefore we should not search directly crossing atoms,
            // cause in that case we could get more than required number of crossing atoms
            // so first try to find sgroups with attach marks

            for (MolAtom a : sgroupGraph.getAtomArray()) {
                int attach = getAttach(a);
                if (attach == 0) {
                    continue;
                }
                boolean foundAtomInBacklink = true;
                for (AttachmentPoint ap : apContainer.getAttachmentPoints()) {
                    if (ap.getAtom() == a) {
                        foundAtomInBacklink = false;
                        break;
                    }
                }
                // Legacy streams may lack points for marked atoms; those get them from the mark.
                // Mark 3 yields orders 1 and 2, marks 1 and 2 yield that order, and any other mark
                // is skipped.
                if (foundAtomInBacklink) {
                    if (attach == 3) {
                        apContainer.addAttachmentPoint(a, 1);
                        apContainer.addAttachmentPoint(a, 2);
                    } else if (attach == 1 || attach == 2) {
                        apContainer.addAttachmentPoint(a, attach);
                    }
                }
            }
        } else if (b == 2) {
            int m = in.readInt();
            for (int i = 0; i < m; i++) {
                AttachmentPoint ap = (AttachmentPoint) in.readObject();
                apContainer.addAttachmentPoint(ap);
            }
        }

        superAtom = (SgroupAtom) in.readObject();
        expandedState = in.readBoolean();
        if (b > 0) {
            int i = in.readInt();
            // A count of 0 leaves savedAtomIndices null, so an empty array written out comes back
            // as null.
            if (i > 0) {
                savedAtomIndices = new int[i];
                for (int k = 0; k < i; k++) {
                    savedAtomIndices[k] = in.readInt();
                }
            }
        }
    }

    /**
     * Removes all attachment points to the given atom. Leaving group atoms attached
     * to the free attachment points on the given atom (if any) are also removed from
     * the Superatom S-group.
     *
     * @param atom
     *          The atom the Superatom S-group should disconnect from.
     * @throws IllegalArgumentException
     *             If the given atom is not part of the Superatom S-group.
     */
    public void removeAttachmentPoints(MolAtom atom) {
        removeAttachmentPoints(atom, false);
    }

    /*
     * Removes all attachment points from the Superatom S-group connected to the given atom.
     * Leaving group atoms attached to the free attachment points on the given atom (if any)
     * are also removed from the Superatom S-group.
     *
     * @param atom
     *          The atom the Superatom S-group should disconnect from.
     * @param removeLeavingGroup
     *          If bound attachment points may also be removed.
     * @throws IllegalArgumentException
     *             If the given atom is not part of the Superatom S-group.
     */
    void removeAttachmentPoints(MolAtom atom, boolean removeLeavingGroup) {
        // Throws for non-members. Every point on the atom is removed, bound ones only when the
        // flag is set.
        if (!hasAtom(atom)) {
            throw new IllegalArgumentException("The given atom is not part of the superatom S-group.");
        }

        for (Integer apOrder : apContainer.getAttachmentPointOrders(atom)) {
            removeAttachmentPoint(apOrder, removeLeavingGroup);
        }
    }

    /**
     * Sets the labeling of the current attached atom(s).
     *
     * @param atom The atom for which the order with oldNumber should be set to newNumber.
     * @param oldNumber The current number of the attached atom.
     * @param newNumber The new number of the attached atom.
     * @throws IllegalArgumentException If the given atom is not part of the Superatom S-group.
     */
    public void setAttachmentPointOrder(MolAtom atom, int oldNumber, int newNumber) {
        if (!hasAtom(atom)) {
            throw new IllegalArgumentException("The given atom is not part of the superatom S-group.");
        }

        // Orders are 1-based; equal old and new numbers change nothing.
        if (newNumber < 1) {
            throw new IllegalArgumentException("The given new order must be a positive number.");
        }

        if (oldNumber != newNumber) {
            apContainer.setAttachmentPointOrder(atom, oldNumber, newNumber);
        }
    }

    /**
     * Return all attachment point orders of attachment points on the given
     * atom.
     *
     * @param atom the given atom
     * @return list of the attachment point orders on the given atom
     */
    public List<Integer> getAttachmentPointOrders(MolAtom atom) {
        return apContainer.getAttachmentPointOrders(atom);
    }

    /**
     * Returns the free attachments on the given atom.
     *
     * @param atom
     *            The selected atom.
     * @return A list of the label numbers on the selected atom which are not connected to anywhere.
     */
    public List<Integer> getFreeAttachmentPointOrders(MolAtom atom) {
        return apContainer.getFreeAttachmentPointOrders(atom);
    }

    /**
     * Adds the atom to the group. The attach mark of an atom without attach
     * parent S-group is converted to attachment points.
     */
    @Override
    public void add(MolAtom a) {
        // Adding a member twice does nothing.
        if (contains(a)) {
            return;
        }
        // add the atom to the molecule clearing the attach mark
        Sgroup attachParentSgroup = a.getAttachParentSgroup();
        int attach = 0;
        // Attach marks turn into points only for unowned atoms: the mark is cleared, 1 or 2 give
        // that order, 3 gives orders 1 and 2, other values are dropped.
        if (attachParentSgroup == null) {
            attach = a.getAttach();
            a.setAttach(0, null);
            a.setAttachParentSgroup(this);
        }
        else if (attachParentSgroup instanceof SuperatomSgroup && !attachParentSgroup.isDescendantOf(this)) {
            ((SuperatomSgroup) attachParentSgroup).removeAttachmentPoints(a, true);
            a.setAttachParentSgroup(this);
        }
        // Added to the graph before the points, because addAttachmentPoint requires membership and
        // this group as attach parent.
        super.add(a);
        if (attach > 0 && attach < 3) {
            addAttachmentPoint(a, attach);
        } else if (attach == 3) {
            addAttachmentPoint(a, 1);
            addAttachmentPoint(a, 2);
        }
    }

    @Override
    public int getAttachmentPointCount() {
        return apContainer.getAttachmentPointCount();
    }

    /**
     * Overriden version of the original just adds the bond to
     * then inner graph instead of the molecule graph. This is logical
     * step as the sgroups contain bonds dedicated to themselves.
     * If the added bond has an attachment point, that attachment point
     * is removed.
     *
     * @param atom
     *            a SgroupAtom.
     */
    @Override
    protected void checkBonds(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            // A bond with both ends inside becomes internal, so any point bound to it is dropped.
            if (sgroupGraph.contains(b.getOtherAtom(atom)) && sgroupGraph.indexOf(b) == -1) {
                sgroupGraph.add(b);
                int order = apContainer.getAttachmentPointOrder(b);
                if (order != -1) {
                    apContainer.removeAttachmentPoint(order);
                }
            }
        }
    }

    /**
     * Returns the list of all {@link AttachmentPoint}s of the attached atoms.
     *
     * @return returns the list of the super atom attached {@link AttachmentPoint}s
     */
    public List<AttachmentPoint> getAttachmentPoints() {
        if (apContainer == null) {
            return null;
        }
        return apContainer.getAttachmentPoints();
    }

    /**
     * Sets the bond to attach a specific label on a contracted superatom dealing with its valence. Throws
     * {@link IllegalArgumentException} when the given bond is not NEW crossing bond of the superatom.
     * An attachment point attaches to exactly one bond.
     * If the bond is previously attached to another attachment point it will be detached.
     * When an atom leaves a molecule it may cause problems when several attachments of the
     * superatom are connected to the leaving atom.
     *
     * @param ap the order of the attachment point
     * @param bond the MolBond
     *
     * @see AttachmentPoint#setBond(MolBond)
     */
    public void setCrossingBond(int ap, MolBond bond) {
        // x is the bond's current order. -1 means it does not cross. If ap already equals x
        // nothing happens.
        int x = apContainer.getAttachmentPointOrder(bond);
        if (ap != x || ap == -1) {
            if (x == -1) {
                throw new IllegalArgumentException("The given bond is not a crossing bond.");
            } else if (bond.getAtom1() instanceof LeavingGroupAtom
                    || bond.getAtom2() instanceof LeavingGroupAtom) {
                throw new IllegalStateException("Cannot set crossing bond with a leaving atom.");
            } else {
                // While expanded, a bond may only move between points on the same atom.
                if (isExpanded()
                        && !apContainer.getAttachmentPoint(ap).getAtom().equals(apContainer.getAttachmentPoint(x).getAtom())) {
                    throw new IllegalArgumentException("Cannot set crossing bond to an other atom in expanded state.");
                }
                SuperatomSgroupUtil.setCrossingBond(this, ap, bond);
                AttachmentPoint apX = getAttachmentPoint(x);
                Molecule parent = getParentMolecule();
                // The point that lost the bond gets its leaving atom back, bonded to the
                // superatom, if the group is in its parent molecule.
                if (apX.hasLeavingGroup() && parent != null && parent.indexOf(this) != -1) {
                    if (!parent.contains(apX.getLeavingGroupAtom())) {
                        parent.add(apX.getLeavingGroupAtom());
                        MolBond b = new MolBond(superAtom, apX.getLeavingGroupAtom());
                        parent.add(b);
                        SuperatomSgroupUtil.setCrossingBond(this, x, b);
                    }
                }
            }
        }
    }

    /**
     * Adds a new free attachment point to the given atom. Throws {@link IllegalArgumentException} if the given atom
     * is not part of the {@link SuperatomSgroup#sgroupGraph}.
     *
     * @param atom the given atom
     * @return the order/label of the newly inserted free attachment point
     *
     * @see AttachmentPoint#isFree()
     * @see AttachmentPointContainer#addAttachmentPoint(MolAtom)
     */
    public int addAttachmentPoint(MolAtom atom) {
        return addAttachmentPoint(atom, apContainer.getFirstUnusedAttachmentPointOrder(), null);
    }


    /**
     * Adds a new free attachment point to the given atom with a user specified order.
     * Throws {@link IllegalArgumentException} if the given atom is not part of the
     * {@link SuperatomSgroup#sgroupGraph}.
     *
     * @param atom the given atom
     * @return the order/label of the newly inserted free attachment point
     *
     * @see AttachmentPointContainer#addAttachmentPoint(MolAtom, int)
     */
    public int addAttachmentPoint(MolAtom atom, int order) {
        return addAttachmentPoint(atom, order, null);
    }


    /**
     * Adds a new free attachment point to the given atom with a user specified order and bond.
     * Throws {@link IllegalArgumentException} if the given atom is not part of the
     * {@link SuperatomSgroup#sgroupGraph}.
     *
     * @param atom the given atom
     * @return the order/label of the newly inserted free attachment point
     *
     * @see AttachmentPointContainer#addAttachmentPoint(MolAtom, int, MolBond)
     */
    public int addAttachmentPoint(MolAtom atom, int order, MolBond bond) {
        // Rules: the atom must be a member (the superatom counts), owned by this group, and not a
        // leaving atom.
        if (!hasAtom(atom)) {
            throw new IllegalArgumentException("The given atom is not part of the Superatom S-group.");
        }
        if (atom.getAttachParentSgroup() != this) {
            throw new IllegalArgumentException(
                    "Adding attachment point to an atom is only possible in the "
                        + "smallest containing Superatom S-group.");
        }
        if (atom instanceof LeavingGroupAtom) {
            throw new IllegalArgumentException("Leaving group atom cannot have attachment points.");
        }
        return apContainer.addAttachmentPoint(atom, order, bond);
    }

    /**
     *
     * Sets the bond and atom at the order position. Note, that it also sets the crossing order. The type of the
     * leaving bond is SINGLE. For more information {@link #setLeavingGroup(int, int, String, BondType)}.
     * @param cross
     * @param leavingAtomNumber
     * @deprecated
     */
    @Deprecated
    public void setLeavingGroup(int cross, int leavingAtomNumber) {
        setLeavingGroup(cross, leavingAtomNumber, null, BondType.SINGLE);
    }

    /**
     * Sets the bond and atom at the order position. Note, that it also sets the crossing order. The type of the
     * leaving bond is SINGLE. For more information {@link #setLeavingGroup(int, int, String, BondType)}.
     * @param cross
     * @param leavingAtomNumber
     * @param altName
     * @deprecated see {@link #setLeavingGroupAtAttachment(int, int, String, BondType)}
     */
    @Deprecated
    public void setLeavingGroup(int cross, int leavingAtomNumber, String altName) {
        setLeavingGroup(cross, leavingAtomNumber, altName, BondType.SINGLE);
    }

    /**
     * Sets the leaving atom at the order position. If is a pair leaving atom and this group is associated with a
     * parent molecule, then the <code>leavingAtomNumber</code> is inserted into the parent <code>Molecule</code>.
     *
     * @param order the order position
     * @param leavingAtomNumber the atomic number of the first leaving atom
     * @param alternativeName the alternative name of this leaving atom
     * @param crossingBondType the type of the crossing bond
     * @deprecated see {@link #setLeavingGroupAtAttachment(int, int, String, BondType)}
     */
    @Deprecated
    public void setLeavingGroup(int order, int leavingAtomNumber, String alternativeName, BondType crossingBondType) {
        LeavingGroupAtom leavingAtom = setLeavingGroupAtAttachment(order, leavingAtomNumber, alternativeName, crossingBondType);

        Molecule mol = getParentMolecule();
        MolAtom sourceAtom = apContainer.getAttachmentPoint(order).getAtom();
        if (isContracted()) {
            sourceAtom = superAtom;
        }

        int bt = crossingBondType.ordinal();
        AttachmentPoint ap = apContainer.getAttachmentPoint(order);
        // The leaving atom and its bond are added only when the group is in its molecule and the
        // point is free. Contracted: the bond starts at the superatom and is bound to the point.
        if (mol != null && mol.indexOf(this) != -1 && ap.isFree()) {
            MolBond bond = new MolBond(sourceAtom, leavingAtom, bt);
            mol.add(leavingAtom);
            mol.add(bond);

            if (isContracted()) {
                apContainer.setAttachmentBond(order, bond);
            }
        }
    }

    /**
     * Sets the leaving atom and alternative name to the attachment on the order position. The type
     * of the attached bond is <code>crossingBondType</code>. Note that when there is crossing bond
     * defined on the specified position, then the type of the leaving bond has to be equal.
     *
     * @param order
     *            the order of the attachment point (should be unique inside
     *            the Superatom S-group)
     * @param leavingAtomNumber
     *            the atomic number of the first leaving atom
     * @param alternativeName
     *            the alternative name of this leaving atom
     * @param crossingBondType
     *            the type of the crossing bond
     * @return the newly created <code>LeavingGroupAtom</code>
     */
    LeavingGroupAtom setLeavingGroupAtAttachment(int order, int leavingAtomNumber, String alternativeName,
            BondType crossingBondType) {
        Molecule mol = getParentMolecule();
        // Only single, double or triple. A bound point also needs the same bond type as its
        // crossing bond.
        if (!crossingBondType.isNonAromaticCovalentBond()) {
            throw new IllegalArgumentException("The type of the given bond is not single, double or triple.");
        }

        AttachmentPoint ap = apContainer.getAttachmentPoint(order);
        if (!ap.isFree() && crossingBondType.ordinal() != ap.getBond().getType()) {
            throw new IllegalArgumentException("The type of the given leaving group bond is not the same as the"
                    + " type of the current crossing bond.");
        }

        // remove the old leaving atom from the molecule and the from the
        // SuperatomSgroup
        if (apContainer.hasLeavingGroup(order)) {
            LeavingGroupAtom oldLeavingAtom = ap.getLeavingGroupAtom();
            if (mol != null && mol.indexOf(this) != -1) {
                if (mol.indexOf(oldLeavingAtom) >= 0) {
                    MoleculeUtil.removeAtom(mol, oldLeavingAtom, -161);
                }
            }
        }
        LeavingGroupAtom newLeavingAtom = new LeavingGroupAtom(leavingAtomNumber);
        ap.setLeavingGroup(newLeavingAtom, alternativeName, crossingBondType.ordinal());
        return newLeavingAtom;
    }

    /**
     * Sets the alternative name at the order position.
     *
     * @param order the order position
     * @param alternativeName the alternative name of this leaving atom
     * @deprecated
     */
    @Deprecated
    public void setLeavingGroupAlternativeName(int order, String alternativeName) {
        if (apContainer.isExistingOrder(order) && apContainer.hasLeavingGroup(order)) {
            AttachmentPoint ap = apContainer.getAttachmentPoint(order);
            ap.setLeavingGroupAlternativeName(alternativeName);
        } else {
            throw new IllegalArgumentException(
                    "Attachment point with given order either does not exist or it does not have leaving group.");
        }
    }

    /**
     * Remove the leaving group (atom, its bond, alternative name) at the order position.
     * @param order
     */
    @Deprecated
    public void removeLeavingGroup(int order) {
        AttachmentPoint ap = apContainer.getAttachmentPoint(order);
        if (ap.hasLeavingGroup()) {
            Molecule mol = getParentMolecule();
            // The atom leaves the molecule only if the group is registered there; the point loses
            // its leaving group either way.
            if (mol != null && mol.indexOf(this) != -1) {
                LeavingGroupAtom la = ap.getLeavingGroupAtom();
                if (getParentMolecule().indexOf(la) >= 0) {
                    MoleculeUtil.removeAtom(getParentMolecule(), la, -161);
                }
            }

            ap.removeLeavingGroup();
        }
    }

    /**
     * Remove all attachment points. If the attached Molecule is not null and exists,
     * free attached leaving atoms will be also removed.
     */
    public void removeAllAttachmentPoints() {
        Iterator<AttachmentPoint> it = apContainer.iterator();
        Molecule parent = getParentMolecule();
        // Only leaving atoms on free points are removed from the molecule; bound ones stay.
        if (parent != null && parent.indexOf(this) != -1) {
            while (it.hasNext()) {
                AttachmentPoint next = it.next();
                if (next.hasLeavingGroup() && next.isFree()) {
                    parent.removeAtom(next.getLeavingGroupAtom());
                }
            }
        }

        apContainer.removeAllAttachmentPoints();
    }

    /**
     * Removes the {@link AttachmentPoint} and will its leaving group atom with order <code>ato</code>
     * from this <code>SuperatomSgroup</code>.
     *
     * @param ato the order of the attachment point
     * @throws IllegalArgumentException only the free attachment point order could be removed
     */
    public void removeAttachmentPoint(int ato) {
        removeAttachmentPoint(ato, false);
    }


    /*
     * Removes the attachment point on the given position from the Superatom S-group.
     * When the attached Molecule is not null and exists, and if there is a leaving atom attached to the
     * free attachment points, always remove that also. If the attachment point attached (contains crossing bonds),
     * the association can be removed if the removeIfBound is true.
     *
     * @param ato the order of the attachment point
     * @param removeIfBound a bound attached leaving atom can be removed
     * @throws IllegalArgumentException only the free attachment point order could be removed
     *
     */
    void removeAttachmentPoint(int apOrder, boolean removeIfBound) {

        AttachmentPoint ap = apContainer.getAttachmentPoint(apOrder);

        // This and the bound check below exclude each other, so a call that throws has changed
        // nothing.
        if (ap.hasLeavingGroup() && ap.isFree()) {
            if (getParentMolecule() != null) {
                getParentMolecule().removeAtom(ap.getLeavingGroupAtom());
            }
        }

        if (!ap.isFree() && !removeIfBound) {
            throw new IllegalArgumentException("Cannot remove bound attachment point with order: " + apOrder);
        }

        apContainer.removeAttachmentPoint(apOrder);
    }

    /**
     * Returns all unbound attachment point orders in increasing order.
     *
     * @return the list of free attachment points orders
     */
    public List<Integer> getFreeAttachmentPointOrders() {
        return apContainer.getFreeAttachmentPointOrders();
    }


    MolAtom getCrossingAtomOf(MolBond bond) {
        MolAtom atom = null;
        // Within this group the last matching point wins. Otherwise nested superatom groups are
        // searched depth first and the first hit is returned; null if none matches.
        for (AttachmentPoint ap : getAttachmentPoints()) {
            if (ap.getBond() == bond) {
                atom = ap.getAtom();
            }
        }
        if (atom == null) {
            for (int s = 0; s < getChildSgroupCount(); s++) {
                Sgroup child = getChildSgroup(s);
                if (child instanceof SuperatomSgroup) {
                    atom = ((SuperatomSgroup) child).getCrossingAtomOf(bond);
                    if (atom != null) {
                        return atom;
                    }
                }
            }
        }
        return atom;
    }

    /**
     * Returns the attachment point with the given order.
     *
     * @param atno the order of the attachment point
     * @return returns the attachment point with the given order
     *
     */
    public AttachmentPoint getAttachmentPoint(int atno) {
        return apContainer.getAttachmentPoint(atno);
    }

    /**
     * Sets the crossing bond type in the attachment point.
     *
     * @param atno the order of the attachment point
     * @param bt the new crossing bond type
     * @deprecated see {@link AttachmentPoint#setCrossingBondType(BondType)}
     * @see AttachmentPoint#setCrossingBondType(BondType)
     */
    @Deprecated
    public void setCrossingBondType(int atno, BondType bt) {
        AttachmentPoint ap = getAttachmentPoint(atno);
        ap.setCrossingBondType(bt);
    }

    /**
     * Returns the free (which not associated with a crossing bond) attachment point count.
     *
     * @return the free attachment point count
     */
    public int getFreeAttachmentPointCount() {
        return apContainer.getFreeAttachmentPointCount();
    }

    @Override
    public SuperatomSgroup clone() {
        SuperatomSgroup sg = new SuperatomSgroup(this, null, null, null);
        // The copy constructor copies only atom, order and bond, so leaving groups are cloned
        // here.
        cloneLeavingGroups(sg);
        return sg;
    }

    @Deprecated
    protected void cloneLeavingGroups(SuperatomSgroup sg) {
        for (AttachmentPoint oldAP : apContainer.getAttachmentPoints()) {
            if (oldAP.hasLeavingGroup()) {
                LeavingGroupAtom la = oldAP.getLeavingGroupAtom().clone();
                AttachmentPoint ap = sg.getAttachmentPoint(oldAP.getOrder());
                ap.setLeavingGroup(la, la.getAlternativeName(), oldAP.getCrossingBondType());
            }
        }
    }

    /**
     * Returns the labeling of the current {@link AttachmentPoint}s in increasing order.
     *
     * @return the orders of the crossing bond.
     *
     * @see #getAttachmentPoint(int)
     */
    public List<Integer> getAttachmentPointOrders() {
        return apContainer.getAttachmentPointOrders();
    }

    /**
     * Since we have copies of attached sgroups, and we may remove atoms from
     * crossing bonds of superatoms, default implementation will not work in
     * case of superatom, because in superatom the sgroup is contracted and thus
     * has its "virtual" atoms at the attachment points, but we must check also
     * the attached sgroup copy
     */
    @Override
    protected boolean checkSgroupGraphConsistency(Sgroup sg) {
        if (isExpanded()) {
            return super.checkSgroupGraphConsistency(sg);
        } else {
            // Contracted: the group is consistent if sg still holds the superatom.
            return sg.contains(superAtom);
        }
    }

}
