package beldetia.struc;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.core.structure.MarkushStructureForBuilder;
import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.RgMoleculeGearch;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.iterator.IteratorFactory;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structure of query molecules where some part of the structure is variable.
 * Each case is referred to as a variant of the query
 * (<code>RgMolecule</code> represents a compound family).
 *
 * This structure contains the 'root' structure and R-groups.
 *
 */
public class RgMolecule extends Molecule implements MarkushStructureForBuilder, MObjectContainer, RgMoleculeGraphIface {

    private static final long serialVersionUID = -939153732283455787L;

    // identifiers
    /**
     * Mask of a bitfield containing the rgroup identifier related to an atom.
     *
     */
    public final static int RG_ID_MASK = 0x00007fff;
    /**
     * Flag of a bitfield containing the rgroup identifier related to an atom.
     *
     */
    public final static int RG_ID2_FLAG = 0x00008000;
    /**
     * Bit offset of the secondary rgroup identifier related to an atom.
     *
     */
    public final static int RG_ID2_OFF = 16;
    /**
     * Mask of the secondary rgroup identifier related to an atom.
     *
     */
    public final static int RG_ID2_MASK = RG_ID_MASK << RG_ID2_OFF;

    /**
     * Representation of &quot;Rest H.&ldquo; in the R-group logic.
     * @see #setRestH(int)
     * @see #isRestH(int)
     * @see #removeRestH(int)
     */
    public final static int RG_RESTH = 0x80000000;

    private final static int REACTION_COMPLETE = 0x01;
    private final static int SETROOT_CALLED = 0x02;

    // serialized by writeObject/readObject
    private transient Molecule root;

    /**
     * Created on first use; null means no R-groups, and every accessor checks for that.
     */
    transient RgroupContainer rgroupContainer = null;
    /**
     * Holds the REACTION_COMPLETE and SETROOT_CALLED bits.
     */
    private transient int rgFlags = 0;

    /**
     * The default text of the R-group logic range.
     *
     */
    public static final String DEFAULT_RLOGIC_RANGE = "";

    /**
     * Creates an RgMolecule.
     *
     */
    public RgMolecule() {
        // The default root starts with capacity for 32 atoms and 32 bonds and shares this
        // molecule's location.
        root = new Molecule(this, 32, 32);
        root.setLocation(getLocation());
    }

    /**
     * Creates an RgMolecule with the specified <code>Molecule</code> as the
     * root structure.
     * @param target an atom fragment
     */
    public RgMolecule(Molecule target) {
        setRoot(target);
    }

    /**
     * Sets the root structure in this <code>RgMolecule</code>.
     *
     */
    public void setRoot(Molecule aRoot) {
        resetCtab();
        setRootWithoutReset(aRoot);
    }

    @Override
    public int getStereo2(MolBond aBond, MolAtom aCenter, MolAtom aRef, boolean aHook) {
        return getGraphUnion().getStereo2(aBond, aCenter, aRef, aHook);
    }

    /**
     * Returns the root of this molecule.
     * @return root
     */
    public Molecule getRoot() {
        // The root's input format is refreshed from this molecule on every call.
        root.setInputFormat(getInputFormat());
        return root;
    }

    @Override
    public final MoleculeGraph getRootG() {
        return getRoot();
    }

    /**
     * Returns the number of R-groups in this <code>RgMolecule</code>.
     *
     */
    @Override
    public int getRgroupCount() {
        RgroupContainer cont = rgroupContainer;
        return cont != null ? cont.getRgroupCount() : 0;
    }

    /**
     * Returns the number of R-group members in a given R-group.
     *
     */
    @Override
    public int getRgroupMemberCount(int rgindex) {
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            return cont.getRgroupMemberCount(rgindex);
        }

        // Without a container no index is valid, so this getter throws rather than returning a
        // default.
        throw new ArrayIndexOutOfBoundsException(
                "No R-groups in RgMolecule, cannot get R-group member count" +
                " for " + rgindex);
    }

    /**
     * Returns an R-group member structure.
     *
     */
    public Molecule getRgroupMember(int rgindex, int rgmember) {
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            return (Molecule)cont.getRgroupMember(rgindex, rgmember);
        }

        throw new ArrayIndexOutOfBoundsException(
                "No R-groups in RgMolecule, cannot get R-group member " +
                rgindex + ", " + rgmember);
    }

    @Override
    public final MoleculeGraph getRgroupMemberG(int rgindex, int rgmember) {
        return getRgroupMember(rgindex, rgmember);
    }

    /**
     * Returns the <code>i</code>th R-group identifier.
     * @param i R-group index.
     * @return identifier
     */
    @Override
    public int getRgroupId(int i) {
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            return cont.getRgroupId(i);
        }
        throw new ArrayIndexOutOfBoundsException(
                "No R-groups in RgMolecule, cannot get R# ID for " + i);
    }

    /**
     * Searches for an R-group by identifier.
     * @param id
     * @return the R-group index or -1 if no R-group with the given identifier
     *    is found
     */
    @Override
    public int findRgroupIndex(int id) {
        RgroupContainer cont = rgroupContainer;
        return cont != null ? cont.findRgroupIndex(id) : -1;
    }

    @Override
    public void addSgroup(Sgroup sgroup, boolean rm) {
        final Molecule frag;
        // An S-group without atoms cannot be placed by its atoms. A data S-group whose parent has
        // atoms follows the parent, and anything else goes to the root.
        if (sgroup.getAtomCount() == 0) {
            // it might be a DataSgroup
            if (sgroup instanceof DataSgroup && sgroup.getParentSgroup() != null && sgroup.getParentSgroup().getAtomCount() != 0) {
                frag = checkParentMolecule(sgroup.getParentSgroup());
            } else {
                frag = getRoot();
            }
        } else {
            frag = checkParentMolecule(sgroup);
        }

        // checkParentMolecule yields null when the first atom lies in no structure.
        if (frag == null) {
            throw new IllegalArgumentException("It can not be determined whether to the root or to which R-group the S-group should belong.");
        }
        frag.addSgroup(sgroup, rm);
    }

    private Molecule checkParentMolecule(Sgroup sgroup) {
        // Every atom must lie in the structure that holds the first one.
        final Molecule frag = whichStructureContains(sgroup.getAtom(0));
        for (int i=1; i<sgroup.getAtomCount(); i++) {
            if (!frag.contains(sgroup.getAtom(i))) {
                throw new IllegalArgumentException("S-group can not belong to several structures.");
            }
        }
        return frag;
    }

    /**
     * Adds an R-group defined with the given Molecule to the RgMolecule
     *
     */
    public int addRgroup(int id, Molecule rgmember) {
        // The member is linked to this molecule's supergraph and parent before it is stored, and
        // its S-groups are registered in this molecule's list afterwards. The container is created
        // on first use.
        rgmember.setSupergraph(superGraph);
        rgmember.parentGraph = this;
        rgmember.setLocation(getLocation());

        RgroupContainer cont = rgroupContainer;
        int rgindex;

        if (cont != null) {
            rgindex = cont.addRgroupMember(id, rgmember);
        } else {
            cont = new RgroupContainer();
            rgindex = cont.addRgroupMember(id, rgmember);
            rgroupContainer = cont;
        }
        addSgroupsOf(rgmember);
        incGrinvCCOnly();
        fixDocument(rgmember);
        return rgindex;
    }

    public int getRgroupIndex(RgroupBridgeId id) {
        return rgroupContainer != null ? rgroupContainer.getRgroupIndex(id) : -1;
    }

    @Override
    public int getRgroupId(RgroupBridgeId id) {
        return rgroupContainer != null ? rgroupContainer.getRgroupId(id) : -1;
    }

    public RgroupBridgeId findRgroupBridgeId(int rgroupId) {
        return rgroupContainer != null ? rgroupContainer.findRgroupBridgeId(rgroupId) : null;
    }

    public int getRgroupBridgeCount() {
        return rgroupContainer != null ? rgroupContainer.getRgroupBridgeCount() : 0;
    }

    public List<RgroupBridgeId> getRgroupBridgeIds() {
        return rgroupContainer != null ? rgroupContainer.getRgroupBridgeIds() : Collections.<RgroupBridgeId>emptyList();
    }

    public int getRgroupBridgeMemberCount(RgroupBridgeId id) {
        checkNotNull(id);
        return rgroupContainer != null ? rgroupContainer.getRgroupBridgeMembers(id).size() : 0;
    }

    private void checkNotNull(RgroupBridgeId id) {
        Preconditions.checkNotNull(id, "R-group bridge ID must not be null.");
    }

    public Molecule getRgroupBridgeMember(RgroupBridgeId id, int member) {
        checkNotNull(id);
        if (rgroupContainer != null) {
            return (Molecule) rgroupContainer.getRgroupBridgeMembers(id).get(member);
        } else {
            throw new IllegalArgumentException("R-group bridge not found in the structure (" + id + ").");
        }
    }

    public void addRgroupBridgeMember(RgroupBridgeId id, Molecule rgmember) {
        checkNotNull(id);
        Preconditions.checkNotNull(rgmember, "R-group definition member must not be null.");
        if (rgroupContainer == null) {
            rgroupContainer = new RgroupContainer();
        }
        int rgroupId = rgroupContainer.getRgroupId(id);
        if (rgroupId != -1) {
            addRgroup(rgroupId, rgmember);
        } else {
            // Bridge R-groups get synthetic IDs from 30001 upward. With two bridges already
            // present the first candidate is 30003, and it is raised until no R-group uses it.
            int newRgId = 30000 + getRgroupBridgeCount() + 1;
            // Ensure that we have no Rgroup with the same ID
            while (rgroupContainer.findRgroupIndex(newRgId) != -1) {
                newRgId++;
            }
            int rgindex = addRgroup(newRgId, rgmember);
            // The bridge is mapped to the index of the new R-group. A bridge that already has an
            // ID only gains a member.
            rgroupContainer.rgroupBridgeMap.put(id, rgindex);
        }
    }

    /**
     * Removes an R-group member from the specified R-group.
     *
     */
    public void removeRgroupMember(int rgindex, int rgmember) {
        final MoleculeGraph g = rgroupContainer.getRgroupMember(rgindex, rgmember);
        // S-groups are removed while the member is still registered. The member is then detached
        // and becomes its own supergraph.
        removeRgMembersSgroups(g);
        rgroupContainer.removeRgroupMember(rgindex, rgmember);
        g.parentGraph = null;
        g.setSupergraph(g);
    }

    public void removeRgroupBridgeMember(RgroupBridgeId id, int rgmember) {
        checkNotNull(id);
        removeRgroupMember(rgroupContainer.getRgroupIndex(id), rgmember);
    }

    public void removeRgroupMembers(int rgindex, int[] rgmembers) {
        // Sorting and removing from the highest index down keeps lower indices valid while members
        // disappear. The caller's array is sorted in place.
        Arrays.sort(rgmembers);
        for (int i = rgmembers.length-1; i >= 0; --i) {
            removeRgMembersSgroups(rgroupContainer.getRgroupMember(rgindex, rgmembers[i]));
            rgroupContainer.removeRgroupMember(rgindex, rgmembers[i]);
        }
    }

    /**
     * Removes an R-group and all of its R-group members from this RgMolecule.
     *
     */
    public void removeRgroup(int rgindex) {
        removeRgroupsSgroups(rgroupContainer.getRgroupMembers(rgindex));
        rgroupContainer.removeRgroup(rgindex);
    }

    public void removeRgroupBridge(RgroupBridgeId id) {
        Preconditions.checkNotNull(id, "R-group bridge ID must not be null.");
        removeRgroup(rgroupContainer.getRgroupIndex(id));
    }

    private void removeRgroupsSgroups(List<? extends MoleculeGraph> rgs) {
        for (final MoleculeGraph g: rgs) {
            removeRgMembersSgroups(g);
        }
    }

    private void removeRgMembersSgroups(MoleculeGraph g) {
        if (g instanceof Molecule) {
            removeSgroupsOf((Molecule) g);
        }
    }


    public boolean hasRgroupContainedBy(Set<?> as) {
        return rgroupContainer != null && rgroupContainer.hasRgroupContainedBy(as);
    }

    public int unRgroupAtoms(Set<?> as) {
        final RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            // Each R-group consisting only of atoms from the set is fused back into the root, and
            // its atoms are taken out of the caller's set. Returns the number of R-groups
            // dissolved.
            final Iterator<?> it = cont.removeRgroupsConsistingOf(as);
            int i = 0;
            while (it.hasNext()) {
                MoleculeGraph rg = (MoleculeGraph) it.next();
                for (int j=0; j<rg.getAtomCount(); j++) {
                    as.remove(rg.getAtom(j));
                }
                root.fuse(rg);
                i++;
            }
            return i;
        } else {
            return 0;
        }
    }

    public void replaceAtomsWithNewRgroup(SelectionMolecule r, int rgid) {
        // rg.getAtom(i) must correspond to r.getAtom(i), since moveSgroupsTo and the graphics
        // update below pair atoms by position.
        final Molecule rg = new Molecule();
        rg.fuse(r);
        // S-groups are moved while the selected atoms still belong to this molecule.
        moveSgroupsTo(rg, r);
        for(int i=r.getAtomCount()-1; i>=0; i--) {
            removeAtom0(r.getAtom(i),0);
        }
        MDocument doc = getDocument();
        if (doc != null) {
            for(int i=r.getAtomCount()-1; i>=0; i--) {
                // NOTE: coordinates were already fused, no need to trace back correspondance
                doc.replaceAtomInGraphicsObjects(r.getAtom(i),rg.getAtom(i));
            }
        }
        rg.setAbsStereo(r.isAbsStereo());
        // The selection is emptied and refilled with the new members, so afterwards the caller's
        // selection refers to the new atoms.
        r.removeAll();

        // Each connected fragment becomes a separate member of the same R-group.
        MoleculeGraph[] frags = rg.findFrags(Molecule.class, 1);
        for(int i=0; i<frags.length; i++) {
            addRgroup(rgid, (Molecule) frags[i]);
            r.fuse(frags[i]);
        }
    }

    private void moveSgroupsTo(Molecule target, SelectionMolecule r) {
        Sgroup sg;
        // The loops run backward because S-groups are removed from the lists being walked. An
        // S-group selected by r moves, whether it sits in the top-level list or in a member.
        for(int i=getSgroupCount()-1; i>=0; i--) {
            sg = getSgroup(i);
            if ( sg.isSelected(r)) {
                target.addSgroup(sg, true);
                removeSgroupFromList(sg);
                root.removeSgroupFromList(sg);
            }
        }
        for(int i=getRgroupCount()-1; i>=0; i--) {
            for(int j=getRgroupMemberCount(i)-1; j>=0; j--) {
                final MoleculeGraph g = getRgroupMemberG(i,j);
                if (g instanceof Molecule) {
                    final Molecule mol = (Molecule) g;
                    for(int k=mol.getSgroupCount()-1; k>=0; k--) {
                        sg = mol.getSgroup(k);
                        if ( sg.isSelected(r)) {
                            target.addSgroup(sg, true);
                            mol.removeSgroupFromList(sg);
                        }
                    }
                }
            }
        }
        // Atom references in the moved S-groups are rewritten by position, using the index
        // correspondence between r and target.
        for(int i=r.getAtomCount()-1; i>=0; i--) {
            for(int j=target.getSgroupCount()-1; j>=0; j--) {
                sg = target.getSgroup(j);
                sg.replaceAtom(r.getAtom(i), target.getAtom(i));
                if (sg instanceof MulticenterSgroup) {
                    ((MulticenterSgroup)sg).replaceMulticenterAtom(r.getAtom(i), target.getAtom(i));
                }
            }
        }
    }


    /**
     * Returns the R-group logic of the specified R-group.
     *
     */
    @Override
    public int getRlogic(int rgindex) {
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            return cont.getRlogic(rgindex);
        }
        throw new ArrayIndexOutOfBoundsException(
                "No R-groups in RgMolecule, cannot get R-logic " + rgindex);
    }

    /**
     * Sets the R-group logic of the specified R-group.
     *
     */
    public void setRlogic(int rgindex, int rlogic) {
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.setRlogic(rgindex, rlogic);
        } else {
            // The container is created on first use and receives the value even before any member
            // exists.
            RgroupContainer rgcont = new RgroupContainer();
            rgcont.setRlogic(rgindex, rlogic);
            rgroupContainer = rgcont;
        }
    }

    /**
     * Retrieves R-group logic range related to an R-group.
     * @param rgindex the index of R-group in the RgMolecule
     * @return logic range text
     * @throws ArrayIndexOutOfBoundsException
     * @see #setRlogicRange(int, String)
     */
    @Override
    public String getRlogicRange(int rgindex) {
        final RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            return cont.getRlogicRange(rgindex);
        }
        throw new ArrayIndexOutOfBoundsException(
                "No R-groups in RgMolecule, cannot get R-logic range " + rgindex);
    }

    /**
     * Sets R-group logic range related to an R-group.
     * @param rgindex the index of R-group in the RgMolecule
     * @param rlogicRange the range definition string
     * @throws IllegalArgumentException if the string cannot be
     *     parsed
     * @see #getRlogicRange(int)
     */
    public void setRlogicRange(int rgindex, String rlogicRange) throws IllegalArgumentException {
        final RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.setRlogicRange(rgindex, rlogicRange);
        } else {
            final RgroupContainer rgcont = new RgroupContainer();
            rgcont.setRlogicRange(rgindex, rlogicRange);
            rgroupContainer = rgcont;
        }
    }

    /**
     * Checks a string for being valid range definition.
     * @param rlogicRange the range definition string
     * @return <code>rlogicrange</code> or the default range definition string
     * @throws IllegalArgumentException if the string cannot be
     *     parsed
     */
    public String checkRlogicRange(int rgindex, String rlogicRange) throws IllegalArgumentException {
        // rgindex is not used; only the string is checked.
        return RgroupContainer.checkRlogicRange(rlogicRange);
    }

    /**
     * Removes all atoms and bonds from the root and the R-groups and
     * resets the R-group flags.
     *
     * @param inputFormat the input format passed on to the root
     */
    @Override
    public void clearForImport(String inputFormat) {
        super.clearForImport(inputFormat);
        // A root installed by setRoot is replaced with a fresh plain Molecule; a root made by the
        // constructor is reused. Resetting rgFlags at the end also clears SETROOT_CALLED.
        if ((rgFlags & SETROOT_CALLED) != 0) {
            root = new Molecule(this, 32, 32);
        }
        root.clearForImport(inputFormat);
        root.removeAll();
        if (rgroupContainer != null) {
            rgroupContainer.clear();
        }
        rgFlags = 0;
    }

    @Override
    public void setName(String name) {
        root.setName(name);
    }

    @Override
    public String getName() {
        return root.getName();
    }

    @Override
    public void setComment(String comment) {
        root.setComment(comment);
    }

    @Override
    public String getComment() {
        return root.getComment();
    }

    @Override
    public MPropertyContainer properties() {
        return root.properties();
    }

    @Override
    public void revalidateCoordDependentProps() {
        root.revalidateCoordDependentProps();
        int rgindex;
        int rgmember;
        for (rgindex = 0; rgindex < getRgroupCount(); rgindex++) {
            int count = getRgroupMemberCount(rgindex);
            for (rgmember = 0; rgmember < count; rgmember++) {
                getRgroupMember(rgindex, rgmember).revalidateCoordDependentProps();
            }
        }
    }

    @Override
    public void setInputFormat(String inputFormat) {
        super.setInputFormat(inputFormat);
        root.setInputFormat(inputFormat);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MolAtom reuseAtom(int atno, int size) {
        return root.reuseAtom(atno, size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endReuse(int size) {
        root.endReuse(size);
    }

    /**
     * Returns sparse representation of the connecting table.
     *
     * @see Molecule#getCtab()
     */
    @Override
    public int[][] getCtab() {
        return root.getCtab();
    }

    @Override public BondTable getBondTable() {
        return root.getBondTable();
    }

    /**
     * Returns the R-group ID related to a member structure's atom.
     *
     */
    @Override
    public int rgroupIdOf(MolAtom atom) {
        RgroupContainer cont = rgroupContainer;
        return cont != null ? cont.rgroupIdOf(atom) : -1;
    }

    /**
     * Returns the R-group index related to a member structure's atom.
     *
     */
    @Override
    public int rgroupIndexOf(MolAtom atom) {
        RgroupContainer cont = rgroupContainer;
        return cont != null ? cont.rgroupIndexOf(atom) : -1;
    }

    /**
     * Gets a unique ID of an atom's R-group member structure.
     *
     */
    @Override
    public long getRgroupMemberID(MolAtom atom) {
        RgroupContainer cont = rgroupContainer;
        return cont != null ? cont.getRgroupMemberID(atom) : -1L;
    }

    /**
     * Returns the R-group index related to an unique ID.
     *
     */
    @Override
    public int getRgroupIndex(long id) {
        return RgroupContainer.getRgroupIndex(id);
    }

    /**
     * Returns the R-group member index related to an unique ID.
     *
     */
    @Override
    public int getRgroupMemberIndex(long id) {
        return RgroupContainer.getRgroupMemberIndex(id);
    }

    /**
     * Sets dimension of coordinates for all structures in this
     * <code>RgMolecule</code>.
     * @param dim 2 or 3
     */
    @Override
    public void setDim(int dim) {
        root.setDim(dim);
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.setDim(dim);
        }
        // the lowest two flag bits hold the dimension
        setFlags((getFlags() & ~3) | (dim & 3));
    }

    /**
     * All flag bits live on the root.
     */
    @Override
    public int getFlags() {
        return root.getFlags();
    }

    @Override
    protected void setFlags(int bits) {
        root.setFlags(bits);
    }

    @Override
    protected void setFlags(int flags, int bits) {
        root.setFlags(flags, bits);
    }

    /**
     * Sets the absolute stereochemistry of this <code>RgMolecule</code>.
     * @param abs <code>true</code> to set the absolute stereochemistry
     */
    @Override
    public void setAbsStereo(boolean abs) {
        super.setAbsStereo(abs);
        root.setAbsStereo(abs);
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.setAbsStereo(abs);
        }
    }

    @Override
    public int getAtomCount() {
        // Only root atoms are counted; member atoms are reached through getGraphUnion or the index
        // walks.
        return root.getAtomCount();
    }

    @Override
    public int getAtomCount(int atno) {
        return root.getAtomCount(atno);
    }

    /**
     * Returns the atom at the given index. Indices below the root's atom
     * count address root atoms, higher ones are looked up in the union
     * of all structures.
     *
     */
    @Override
    public MolAtom getAtom(int idx) {
        // Global atom indices run through the root first, then through every member of R-group 0,
        // 1, ... in member order. setAtom, indexOf, getLonePairCount and the parity methods walk
        // the same order.
        return idx < root.atomCount ? root.getAtom(idx) : getGraphUnion().getAtom(idx);
    }

    /**
     * Sets a (new) atom at the given index.
     *
     * @param idx index of atom
     * @param atom new atom
     */
    @Override
    @Deprecated
    public void setAtom(int idx, MolAtom atom) {
        if (idx < root.getAtomCount()) {
            root.setAtom(idx,atom);
            return;
        }
        // Example: with 5 root atoms and members of 3 and 4 atoms, index 9 leaves rest 4. The
        // 3-atom member is skipped with rest 1, which lands on atom 1 of the second member.
        int rest = idx - root.getAtomCount();

        int rgcount = getRgroupCount();
        for (int j = 0; j < rgcount; j++) {
            int rgsize = getRgroupMemberCount(j);
            for (int i=0; i<rgsize; i++) {
                Molecule rg = getRgroupMember(j,i);
                if (rest < rg.getAtomCount()) {
                    rg.setAtom(rest,atom);
                    return;
                }
                rest -= rg.getAtomCount();
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index "+idx);
    }

    @Override
    public RgMolecule clone() {
        RgMolecule result = new RgMolecule();
        clonecopy(result);
        return result;
    }

    /**
     * Clones the RgMolecule together with its document.
     * @return clone of this RgMolecule
     * @see #clone()
     */
    @Override
    public RgMolecule cloneMoleculeWithDocument() {
        return (RgMolecule) super.cloneMoleculeWithDocument();
    }

    @Override
    public void add(MolAtom atom) {
        root.add(atom);
    }

    @Override
    protected void addAtomToFragment(MolAtom atom) {
        root.addAtomToFragment(atom);
    }

    @Override
    protected void insertNullAtoms(int idx, int size) {
        root.insertNullAtoms(idx,size);
    }

    @Override
    protected void insertNullBonds(int idx, int size) {
        root.insertNullBonds(idx,size);
    }

    @Override
    public int getBondCount() {
        return root.getBondCount();
    }

    @Override
    public MolBond getBond(int idx) {
        return idx < root.getBondCount() ? root.getBond(idx) : getGraphUnion().getBond(idx);
    }

    /**
     * Sets a (new) bond at the given index.
     *
     * @param idx index of bond
     * @param bond new bond
     */
    @Override
    @Deprecated
    public void setBond(int idx, MolBond bond) {
        if (idx < root.getBondCount()) {
            root.setBond(idx, bond);
            return;
        }
        int rest = idx - root.getBondCount();

        int rgcount = getRgroupCount();
        for (int j = 0; j < rgcount; j++) {
            int rgsize = getRgroupMemberCount(j);
            for (int i=0; i<rgsize; i++) {
                Molecule rg = getRgroupMember(j,i);
                if (rest < rg.getBondCount()) {
                    rg.setBond(rest,bond);
                    return;
                }
                rest -= rg.getBondCount();
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index "+idx);
    }

    /**
     * Replaces {@code oldBond} with {@code newBond} in the corresponding structures.
      */
    @Override
    @Deprecated
    public void replaceBond(MolBond oldBond, MolBond newBond) {
        root.replaceBond(oldBond, newBond);
        if (rgroupContainer != null) {
            rgroupContainer.replaceBond(oldBond, newBond);
        }
    }

    @Override
    public void add(MolBond bond) {
        final MolAtom a1 = bond.theAtom1;
        final MolAtom a2 = bond.theAtom2;
        final Molecule g1 = (Molecule) a1.parentGraph;
        final Molecule g2 = (Molecule) a2.parentGraph;
        // Atoms in the same structure take the bond directly. Otherwise the two structures are
        // merged, depending on which side is the root or an R-group member.
        if (g1 == g2) {
            g1.add(bond);
            return;
        } else {
            final Molecule sg1 = (Molecule) g1.superGraph;
            final Molecule sg2 = (Molecule) g2.superGraph;

            final RgroupContainer cont;
            // The container is created even when the bond ends up in the root, so the ID lookups
            // below never see null.
            if (rgroupContainer == null) {
                rgroupContainer = new RgroupContainer();
            }
            cont = rgroupContainer;

            int id1 = cont.getRgroupId(g1);
            int id2 = cont.getRgroupId(g2);
            // Root to member: the member is merged into the root and removed from its R-group. An
            // ID of -1 means the other side is no member, and the bond goes to the root.
            if (g1 == root) {
                if (id2 != -1) {
                    fuseMemberToRoot(bond, g1, g2);
                } else {
                    root.add(bond);
                }
            } else if (g2 == root) {
                if (id1 != -1) {
                    fuseRootToMember(bond, g1, g2);
                } else {
                    root.add(bond);
                }
            } else {
                // Two members: the second is merged into the first and removed from its R-group.
                if (id1 != -1 && id2 != -1) {
                    fuseMemberToRoot(bond, g1, g2);
                } else if (sg1 == this && id2 != -1) {
                    fuseMemberToRxnComponent(bond, g1, g2);
                } else if (sg2 == this && id1 != -1) {
                    fuserxnComponentToMember(bond, g1, g2);
                } else {
                    root.add(bond);
                }
            }
        }

    }

    private void fuserxnComponentToMember(MolBond bond, Molecule g1, Molecule g2) {
        MoleculeUtil.fuse(g1, g2);
        // Assumes the root is an RxnMolecule. g2 is taken out of the reaction's components and its
        // S-groups are added to this molecule's list before the bond is added.
        RxnMolecule rootRxn = (RxnMolecule) root;
        long g2id = rootRxn.getComponentID(g2);
        rootRxn.removeComponent(rootRxn.getComponentFlags(g2id), rootRxn.getComponentIndex(g2id));
        if (g2.getSgroupCount() > 0) {
            Collections.addAll(sgroupVector, g2.getSgroupArray());
        }
        g1.add(bond);
    }

    private void fuseMemberToRxnComponent(MolBond bond, Molecule g1, Molecule g2) {
        MoleculeUtil.fuse(g1, g2);
        if (g2.getSgroupCount() > 0) {
            Collections.addAll(root.sgroupVector, g2.getSgroupArray());
        }
        rgroupContainer.removeRgroupMember(g2);
        g1.add(bond);
    }

    private void fuseRootToMember(MolBond bond, Molecule g1, Molecule g2) {
        MoleculeUtil.fuse(g1, g2);
        // g2 here is the root, so after its atoms are merged into member g1 the root is emptied.
        root.clear();
        g1.add(bond);
    }

    private void fuseMemberToRoot(MolBond bond, Molecule g1, Molecule g2) {
        MoleculeUtil.fuse(g1, g2);
        rgroupContainer.removeRgroupMember(g2);
        g1.add(bond);
    }

    @Override
    public int indexOf(MolAtom atom) {
        int idx = root.indexOf(atom);
        if (idx>=0) {
            return idx;
        }
        idx = root.getAtomCount();
        final MoleculeGraph mol = atom.getParent();
        for (int j = 0; j < getRgroupCount(); j++) {
            int rgsize = getRgroupMemberCount(j);
            for (int k = 0; k < rgsize; k++) {
                Molecule rg = getRgroupMember(j, k);
                if (mol==rg) {
                    int ridx = rg.indexOf(atom);
                    // Once the atom's parent member is reached the search stops, returning -1 if
                    // the atom is not found in it.
                    return ridx>=0 ? idx+ridx : -1;
                }
                idx += rg.getAtomCount();
            }
        }
        return -1;
    }

    /**
     * Returns the index of the bond in this <code>RgMolecule</code>.
     * @return index of the bond, or -1 if the bond is not found
     */
    @Override
    public int indexOf(MolBond bond) {
        int idx = root.indexOf(bond);
        if (idx>=0) {
            return idx;
        }
        idx = root.getBondCount();
        final MoleculeGraph mol = bond.getParent();
        for (int j = 0; j < getRgroupCount(); j++) {
            int rgsize = getRgroupMemberCount(j);
            for (int k = 0; k < rgsize; k++) {
                Molecule rg = getRgroupMember(j, k);
                if (mol==rg) {
                    int ridx = rg.indexOf(bond);
                    return ridx>=0 ? idx+ridx : -1;
                }
                idx += rg.getBondCount();
            }
        }
        return -1;
    }

    @Override
    public boolean contains(MolAtom atom) {
        if (root.contains(atom)) {
            return true;
        }

        RgroupContainer cont = rgroupContainer;
        return cont != null && cont.contains(atom);
    }

    @Override
    public boolean contains(MolBond bond) {
        if (root.contains(bond)) {
            return true;
        }

        RgroupContainer cont = rgroupContainer;
        return cont != null && cont.contains(bond);
    }



    /**
     *
     * Empty molecule means: empty root and no R-group.
     */
    @Override
    public boolean isEmpty() {
        return root.isEmpty() && getRgroupCount() == 0;
    }

    @Override
    public boolean isQuery() {
        // Any R-group makes this a query.
        return getRgroupCount() > 0 || root.isQuery();
    }

    @Override
    @Deprecated
    public boolean isAtom() {
        return getRgroupCount() == 0 && root.isAtom();
    }

    @Override
    @Deprecated
    public boolean isBond() {
        return getRgroupCount() == 0 && root.isBond();
    }

    @Override
    public boolean isReaction() {
        return root.isReaction();
    }

    /**
     * {@inheritDoc}
     * <code>RgMolecule</code> instances cannot be nested into other
     * structures.
     */
    @Override
    public boolean canBeReactionComponent() {
        return false;
    }

    /**
     * Returns whether set of atoms exist in any of the structures in the
     * <code>RgMolecule</code>.
     * @return <code>true</code> if set of atoms exist in the structure
     */
    @Override
    public boolean hasAtomSet() {
        if (root.hasAtomSet()) {
            return true;
        } else {
            RgroupContainer cont = rgroupContainer;
            return cont != null && cont.hasAtomSet();
        }
    }

    /**
     * Returns whether set of bonds exist in any of the structures in the
     * <code>RgMolecule</code>.
     * @return <code>true</code> if set of bonds exist in the structure
     */
    @Override
    public boolean hasBondSet() {
        if (root.hasBondSet()) {
            return true;
        } else {
            RgroupContainer cont = rgroupContainer;
            return cont != null && cont.hasBondSet();
        }
    }

    /**
     * Returns the detached root if there are no R-groups, otherwise this
     * molecule.
     *
     */
    @Override
    protected Molecule getMostSimplifiedMolecule() {
        // Without R-groups the root itself is returned, detached from this molecule: it becomes
        // its own supergraph and takes over the document and name. A gearch is cloned onto it when
        // it has none.
        if (getRgroupCount() == 0) {
            Molecule simpm = getRoot();
            simpm.parentGraph = null;
            simpm.setSupergraph(simpm);
            simpm.fixDocument(this);
            simpm.setName(getName());
            if (gearch != null && simpm.gearch == null) {
                simpm.gearch = gearch.cloneMoleculeGraphGearch(simpm, false);
            }
            return simpm;
        } else {
            return this;
        }
    }

    /**
     * Returns an <code>RgMolecule</code> containing R-groups according to
     * the <code>RgMolecule</code>.
     *
     */
    public RgMolecule addRgroupsTo(Molecule frag) {
        // A fragment that already simplifies to an RgMolecule is returned as it is.
        Molecule simplified = frag.getSimplifiedMolecule();
        if (simplified instanceof RgMolecule) {
            return (RgMolecule) simplified;
        }

        RgMolecule that = (RgMolecule) newInstance();
        that.setRoot(simplified);

        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            RgroupContainer ncont = new RgroupContainer();
            // The ArrayList copies are shallow, so the inner member lists and the members are
            // shared with this molecule. The bridge map is not copied.
            ncont.rgroups = new ArrayList(cont.rgroups);
            ncont.rlogic = new ArrayList(cont.rlogic);
            ncont.rranges = new ArrayList<String>(cont.rranges);
            that.rgroupContainer = ncont;
        }
        return that;
    }

    /**
     * Removes a single atom. Leaving group atoms are removed as leaving
     * atoms.
     *
     * This method accepts
     * a flag to specify more options,
     * (see {@linkplain beldetia.struc.MoleculeFlags MoleculeFlags}).
     *
     */
    @Override
    public void removeAtom(MolAtom atom, int flags) {
        if (atom instanceof LeavingGroupAtom) {
            removeLeavingAtom( (LeavingGroupAtom) atom, flags);
            return;
        }

        removeAtom0(atom, flags);
    }

    /**
     * Removes an atom from the root if it is there and from the
     * R-group members.
     * @param atom Molecule atom
     * @param flags removal options
     */
    @Override
    void removeAtom0(MolAtom atom, int flags) {
        // The root is tried only if it holds the atom, but the container is always asked, since
        // the atom may belong to a member.
        if (root.indexOf(atom)>=0) {
            root.removeAtom0(atom, flags);
        }
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.removeAtom(atom, flags, this);
        }
    }

    /**
     * Removes atoms from the root by index.
     *
     */
    @Override
    public void removeAtom(int idx, int size) {
        // Removal by index affects the root only.
        root.removeAtom(idx,size);
    }

    @Override
    public void cleanupRemovedRgroupMember(MoleculeGraph rmg, int flags) {
        // Member S-groups are removed only when a flag bit in 0x18 is set.
        if ((flags & 0x18) != 0) {
            removeSgroupsOf((Molecule)rmg);
        }
    }

    @Override
    protected void removeBond(MolBond bond, int flags) {
        root.removeBond(bond, flags);
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.removeBond(bond, flags);
        }
    }

    @Override
    protected void removeBond(int index, int size) {
        root.removeBond(index, size);
    }

    @Override
    public void removeAllBonds() {
        root.removeAllBonds();
        root.resetCtab();
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.removeAllBonds();
        }
    }

    @Override
    public void removeAll() {
        super.removeAll();
        root.removeAll();
        root.resetCtab();
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.removeAll();
            // The container is dropped, so getRgroupCount then returns 0 and the index-based
            // R-group getters throw.
            rgroupContainer = null;
        }
    }

    /**
     * Tell whether one must register itself as the parentGraph.
     *
     * Returns <code>false</code>: atoms belong to the root or to the
     * R-group members.
     */
    @Override
    protected boolean isRealAtomParent() {
        return false;
    }

    /**
     * Regenerates the bonds of the root and of all R-group members.
     */
    @Override
    public void regenBonds() {
        root.regenBonds();
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.regenBonds();
        }
    }

    @Override
    public void sortBondsAccordingTo(MolBond[] bonds) {
        root.sortBondsAccordingTo(bonds);
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.sortBondsAccordingTo(bonds);
        }
    }

    @Override
    public void setLocation(DPoint3 location) {
        super.setLocation(location);
        // root can still be null before it has been assigned.
        if (root != null) {
            root.setLocation(location);
        }
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.setLocation(location);
        }
    }

    /**
     * When the fragment is another R-group structure, its root is fused with fuse0. Each of its
     * members either joins a matching existing member or becomes a new member under the same ID.
     */
    @Override
    public void fuse(MoleculeGraph fragment, boolean atomOnly) {
        // Empty fragments are ignored.
        if (fragment.isEmpty()) {
            return;
        }
        if (fragment instanceof RgMoleculeGraphIface) {
            RgroupContainer cont = rgroupContainer;
            final RgMoleculeGraphIface sg = (RgMoleculeGraphIface) fragment;
            fuse0(sg.getRootG(), atomOnly);
            for (int i = 0; i < sg.getRgroupCount(); ++i) {
                int rgid = sg.getRgroupId(i);
                for (int j = 0; j < sg.getRgroupMemberCount(i); ++j) {
                    MoleculeGraph g = sg.getRgroupMemberG(i, j);
                    MoleculeGraph mbr = null;
                    if (cont != null) {
                        mbr =  cont.findRgroupMemberFor(g, rgid);
                    }

                    if (mbr != null) {
                        mbr.fuse0(g, atomOnly);
                    } else {
                        // addRgroup takes a Molecule and reparents it, so a selection is first
                        // copied into a fresh Molecule. fixRgroup then pulls the connected atoms
                        // into that member.
                        if (g instanceof SelectionMolecule) {
                            Molecule nm = new Molecule();
                            nm.fuse(g, atomOnly);
                            g = nm;
                        }
                        addRgroup(rgid, (Molecule)g);
                        fixRgroup(g.getAtom(0), rgid);
                    }
                }
            }
        } else {
            super.fuse(fragment, atomOnly);
        }
    }

    @Override
    @Deprecated
    public void checkConsistency() {
        MoleculeUtil.checkConsistency(this);
    }

    @Override
    protected void fuse0(MoleculeGraph fragment, boolean atomOnly) {
        if (fragment!=null) {
            updateDim(fragment);
        }

        // The fragment is split into connected pieces. Each piece goes to the non-root structure
        // that holds or borders one of its atoms, otherwise to the root.
        MoleculeGraph grf[] = fragment.findFrags(SelectionMolecule.class, 2);
        for(int i=0; i<grf.length; i++) {
            boolean hasOtherAtom = true; // assume true
            Molecule frag = whichStructureShouldContain(grf[i]);


            if (frag == null) {
                frag = root;
                hasOtherAtom = false;
            }

            // A piece that is already the whole of that structure is skipped.
            if (frag.contains(grf[i]) && frag.getAtomCount() == grf[i].getAtomCount()) {
                // the fragment is already fully contained in that structure
                continue;
            }
            frag.fuse0(grf[i], atomOnly);
            if (hasOtherAtom) {
                root.removeSgroupsOf(frag, 3);
            }
            resetCtab();
            // After fusing into the root, the first root-union atom found inside an R-group member
            // triggers fixRgroup, moving its connected fragment into that R-group. Only one such
            // atom is handled per piece.
            if ( ! hasOtherAtom || frag == root) {
                MoleculeGraph rootUnion = root.getGraphUnion();
                // check R-group identifiers
                for (int j = 0; j < rootUnion.getAtomCount(); ++j) {
                    MolAtom a = rootUnion.getAtom(j);
                    RgroupContainer cont = rgroupContainer;
                    Molecule rg = cont != null ? (Molecule)cont.whichRgroupContains(a) : null;
                    if (rg != null) {
                        fixRgroup(a, cont.getRgroupId(rg));
                        break;
                    }
                }
                continue;
            }

            RgroupContainer cont = rgroupContainer;
            int rid = cont != null ? cont.getRgroupId(frag) : -1;
            int rindex = findRgroupIndex(rid);
            int rlogic = i >= 0 ? getRlogic(rindex) : rid;

            // check R-group identifiers of the R-group that has been fused
            fixRgroup(frag.getAtom(0), rlogic);

            // remove all related S-groups (should be already removed)
            for (int j=0; j<getRgroupMemberCount(rindex); j++) {
                if (cont.getRgroupMember(rindex, j) instanceof Molecule) {
                    root.removeSgroupsOf( (Molecule) cont.getRgroupMember(rindex, j), 3);
                }
            }
        }


        // a fused reaction turns the root into a reaction as well
        RxnMolecule rxn = RxnMolecule.getReaction(fragment);
        // setRoot resets the ctab and re-registers the S-groups of the new reaction root.
        if (rxn != null && ! (root instanceof RxnMolecule)) {
            setRoot(RxnMolecule.createReaction(root, rxn.getReactionArrow(), rxn.getReactionArrowType()));
        }

        resetCtab();
    }


    /**
     * Merges atoms in the RgMolecule. If the second atom belongs to another
     * R-group than the first one, the merged fragment is moved to the R-group
     * of the second atom.
     */
    @Override
    @Deprecated
    public void mergeAtoms(MolAtom atom1, MolAtom atom2) {
        // The target structure is the one holding atom1, else the one holding atom2. Failing both,
        // it is a structure holding a ligand of atom1, and lastly the root.
        final Molecule f1 = whichStructureContains(atom1);
        final Molecule f2 = whichStructureContains(atom2);
        final Molecule f;
        if (f1 != null) {
            f = f1;
        } else if (f2 != null) {
            f = f2;
        } else {
            Molecule f0 = whichStructureShouldContain(atom1);
            f = f0 != null ? f0 : root;
        }
        int rgid = -1;
        // When atom2 lies in another non-root structure, the merged fragment is moved to that
        // R-group afterwards.
        if (f2 != f && f2 != null && f2 != root) {
            RgroupContainer cont = rgroupContainer;
            rgid = cont != null ? cont.getRgroupId(f2) : -1;
            if (rgid >= 0) {
                int rgindex = findRgroupIndex(rgid);
                rgid = rgindex >= 0 ? getRlogic(rgindex) : rgid;
            }
        }
        f.mergeAtoms(atom1, atom2);
        // Merging an atom with itself must not remove it.
        if (atom1 != atom2) {
            removeAtom(atom2);
        }
        if (rgid >= 0) {
            fixRgroup(atom1, rgid);
        }
    }

    /**
     * Sets the S-group parent of an atom in the structure containing the
     * atom, and removes the S-groups dropped there from this molecule's list.
     *
     * @param atom the atom
     * @param sg the S-group
     * @param include passed on to the containing structure
     */
    @Override
    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean include) {
        final Molecule frag = whichStructureContains(atom);
        if (frag == null) {
            throw new IllegalArgumentException("Neither root, nor any R-group contains atom " + atom);
        }
        // S-groups that setSgroupParent drops from the structure are found by comparing the arrays
        // by identity, and are also removed from this molecule's list.
        Sgroup old[] = frag.getSgroupArray();
        frag.setSgroupParent(atom, sg, include);
        Sgroup nw[] = frag.getSgroupArray();

        Sgroup t;
        boolean found;
        for(int i=0; i<old.length; i++) {
            t = old[i];
            found = false;
            for(int j=0; j<nw.length && !found; j++) {
                if (t == nw[j]) {
                    found = true;
                }
            }

            if (!found) {
                removeSgroupFromList(t);
            }
        }
    }

    @Override
    public void clonecopy(MoleculeGraph t) {
        if (t instanceof RgMolecule) {
            RgMolecule that = (RgMolecule) t;
            // The target's S-groups are removed first. They are cloned per structure with
            // addSgroupClones so that each S-group points at atoms of its own copied structure.
            that.removeAllSgroups();
            super.clonecopyWithoutSgroups(that);
            // A reaction root needs a reaction root in the target; setRootWithoutReset leaves the
            // target's ctab alone.
            if (this.root instanceof RxnMolecule && !(that.root instanceof RxnMolecule)) {
                that.setRootWithoutReset(new RxnMolecule());
            }
            root.clonecopy(that.root);
            that.addSgroupClones(this, root, that.root);

            // clone R-groups
            RgroupContainer cont;
            RgMolecule tthis = this;
            // The target gets a container when this one has R-groups or bridges; otherwise its
            // container is set to null.
            if (rgroupContainer != null && (rgroupContainer.getRgroupCount() > 0 || rgroupContainer.getRgroupBridgeCount() > 0)) {
                cont = that.rgroupContainer;
                if (cont != null) {
                    cont.clear();
                } else {
                    cont = new RgroupContainer();
                    that.rgroupContainer = cont;
                }

                for (int i = 0; i < rgroupContainer.getRgroupCount(); i++) {
                    List rgroup = rgroupContainer.rgroups.get(i);
                    List nrgroup = new ArrayList();
                    cont.rgroups.add(nrgroup);
                    cont.rlogic.add(rgroupContainer.rlogic.get(i));
                    cont.rranges.add(rgroupContainer.getRlogicRange(i));
                    for (int j = 0; j < rgroup.size(); j++) {
                        Molecule mbr = (Molecule) rgroup.get(j);
                        Molecule nmbr = mbr.cloneMolecule();
                        nmbr.setSupergraph(that.superGraph);
                        nmbr.parentGraph = that;
                        nrgroup.add(nmbr);
                        that.addSgroupClones(tthis, mbr, nmbr);
                    }
                }

                // Bridge map values are R-group indices, which stay valid because the R-groups are
                // copied in the same order.
                cont.rgroupBridgeMap = new HashMap(rgroupContainer.rgroupBridgeMap);
            } else {
                that.rgroupContainer = null;
            }
        } else if (t instanceof RgMoleculeGraphIface) {
            throw new RuntimeException(
                    "RgMolecule.clonecopy to " + t.getClass() + " not implemented");
        } else {
            // we suppose this is a Molecule
            root.clonecopy(t);
        }
    }

    private void setRootWithoutReset(Molecule aRoot) {
        aRoot.setSupergraph(superGraph);
        aRoot.parentGraph = this;

        // The old root's S-groups leave this molecule's list before the new root's are added, so
        // the list holds only S-groups of current structures.
        if (root != null) {
            removeSgroupsOf(root, 7);
        }
        addSgroupsOf(aRoot);
        root = aRoot;
        // Recorded so that clearForImport replaces this root instead of clearing it.
        rgFlags |= SETROOT_CALLED;
        fixDocument(aRoot);
    }

    @Override
    public void clonecopy(int[] idxMap, MoleculeGraph t) {
        t.removeAll();
        if (t instanceof RgMolecule) {
            RgMolecule that = (RgMolecule) t;
            // Only the root is copied, through idxMap; removeAll has already dropped the target's
            // R-groups.
            super.clonecopyMoleculeGraphWithoutSgroups(null, new MolBond[0], 0, that);
            root.clonecopy(idxMap, that.root);
        } else {
            throw new IllegalArgumentException("Cannot clonecopy RgMolecule into "+t.getClass());
        }
    }

    @Override
    public boolean isSelfReference(MProp prop) {
        // A property whose value is the root also counts as a self reference.
        return super.isSelfReference(prop) ||
                prop.getPropValue() == root;
    }

    @Override
    protected boolean fixSelfReferringProperty(MProp prop) {
        if (super.fixSelfReferringProperty(prop)) {
            return true;
        }

        MMoleculeProp p = new MMoleculeProp(root);
        // A self-referring property the superclass did not fix is replaced with a new
        // MMoleculeProp of the root.
        this.propertyContainer.replace(prop, p);
        return true;
    }

    @Override
    @Deprecated
    public void clonelesscopy(MoleculeGraph t) {
        super.clonelesscopy(t);
        if (t instanceof RgMolecule) {
            RgMolecule that = (RgMolecule) t;
            if (this.root instanceof RxnMolecule && !(that.root instanceof RxnMolecule)) {
                that.setRoot(new RxnMolecule());
            }
            root.clonelesscopy(that.root);
            that.root.parentGraph = that;

            // clone R-groups
            RgroupContainer cont;
            if (rgroupContainer != null && rgroupContainer.getRgroupCount() != 0) {
                cont = that.rgroupContainer;
                if (cont != null) {
                    cont.clear();
                } else {
                    cont = new RgroupContainer();
                    that.rgroupContainer = cont;
                }

                for (int i = 0; i < rgroupContainer.getRgroupCount(); i++) {
                    List rgroup = rgroupContainer.rgroups.get(i);
                    List nrgroup = new ArrayList();
                    cont.rgroups.add(nrgroup);
                    cont.rlogic.add(rgroupContainer.rlogic.get(i));
                    cont.rranges.add(rgroupContainer.getRlogicRange(i));
                    for (int j = 0; j < rgroup.size(); j++) {
                        MoleculeGraph mbr = (MoleculeGraph) rgroup.get(j);
                        MoleculeGraph nmbr = mbr.newInstance();
                        mbr.clonelesscopy(nmbr);
                        nmbr.setSupergraph(that.superGraph);
                        nmbr.parentGraph = that;
                        nrgroup.add(nmbr);
                    }
                }
                cont.rgroupBridgeMap = new HashMap(rgroupContainer.rgroupBridgeMap);
            } else {
                that.rgroupContainer = null;
            }
        } else {
            // we suppose this is an Molecule
            root.clonelesscopy(t);
        }
    }

    @Override
    public String getFormula() {
        return root.getFormula();
    }

    @Override
    public double getMass() {
        // With R-groups the mass is reported as 0.0.
        return getRgroupCount() == 0
                ? root.getMass()
                : 0.0;
    }

    @Override
    public MoleculeGraph newInstance() {
        RgMolecule that = new RgMolecule();
        makeItSimilar(that);
        return that;
    }

    @Override
    public SelectionMolecule newSelectionMolecule() {
        return getRgroupCount() != 0
                ? new SelectionRgMolecule()
                : new SelectionMolecule();
    }

    @Override
    protected void makeItSimilar(MoleculeGraph g) {
        super.makeItSimilar(g);
        if (g instanceof RgMolecule) {
            RgMolecule that = (RgMolecule) g;
            root.makeItSimilar(that.getRoot());
        }
    }


    /**
     * Checks if atoms in an R-group should belong to the R-group,
     * and then move these atoms to the given R-group (and if such an R-group does not exists, then it is created.).
     *
     * @param atom a new atom that previously belongs to the root structure, but now is connected by a bond to
     * atoms in an R-group
     */
    private void fixRgroup(MolAtom atom, int rid) {
        // Collects the connected fragment of the atom from the union graph into a new Molecule,
        // with initial capacities capped at 32. That fragment is removed from wherever its atoms
        // live and re-added as a member of rid.
        MoleculeGraph g = getGraphUnion();

        int a_id = g.indexOf(atom);
        if (a_id >= 0) {
            Molecule rg = new Molecule(this, Math.min(g.getAtomCount(), 32), Math.min(g.getBondCount(), 32));
            rg.setDim(getDim());
            g.findFrag(a_id, 2, rg);
            int remRgroupId = -1;
            String remRgrouprange = null;
            // The new member takes its absolute stereo flag from the member the atom came from, or
            // from the root.
            long i = getRgroupMemberID(atom);
            if (i >= 0) {
                remRgroupId = getRgroupIndex(i);
                Molecule remRgmol = getRgroupMember(remRgroupId, getRgroupMemberIndex(i));
                remRgrouprange = getRlogicRange(remRgroupId);
                rg.setAbsStereo(remRgmol.isAbsStereo());
            } else {
                rg.setAbsStereo(getRoot().isAbsStereo());
            }

            // Leaving group atoms go through MoleculeUtil.removeAtom, since removeAtom here would
            // route them to removeLeavingAtom. Atoms and bonds are removed from the end backward.
            for(int k = rg.getAtomCount()-1; k>=0; k--) {
                if (rg.getAtom(k) instanceof LeavingGroupAtom) {
                    MoleculeUtil.removeAtom(this, rg.getAtom(k), 0);
                } else {
                    removeAtom(rg.getAtom(k), 0);
                }
            }
            for(int k = rg.getBondCount()-1; k>=0; k--) {
                removeBond(rg.getBond(k), 0);
            }
            reparentSgroups(rg);
            addRgroup(rid, rg);
            // The R-logic range of the R-group the atom came from is written back after addRgroup.
            if (remRgrouprange != null && remRgroupId >= 0) {
                setRlogicRange(remRgroupId, remRgrouprange);
            }
        }
    }

    private Molecule whichStructureContains(MolAtom a0) {
        if (a0 == null) {
            return null;
        }

        if (root.contains(a0)) {
            return root;
        } else {
            RgroupContainer cont = rgroupContainer;
            return cont != null
                    ? (Molecule)cont.whichRgroupContains(a0)
                    : null;
        }
    }

    /**
     * Returns the structure which should contain the given atom.
     *
     * @param a0 an atom
     * @return the structure containing the atom or one of its ligands, or <code>null</code>
     */
    private Molecule whichStructureShouldContain(MolAtom a0) {
        Molecule result = whichStructureContains(a0);
        if (result != null) {
            return result;
        }

        Molecule frag = null;
        for (int i=a0.getBondCount()-1; i>=0; i--) {
            if ((frag = whichStructureContains(a0.getLigand(i))) != null) {
                return frag;
            }
        }
        return null;
    }

    /**
     * Returns the structure which should contain the given graph.
     *
     * @param g a fragment
     * @return the first structure other than the root that should contain one of the atoms,
     * or <code>null</code>
     */
    private Molecule whichStructureShouldContain(MoleculeGraph g) {
        Molecule frag;
        for (int i=0; i<g.getAtomCount(); i++) {
            frag = whichStructureShouldContain(g.getAtom(i));
            if (frag != root) {
                return frag;
            }
        }
        return null;
    }

    /**
     * Returns whether the root is an incomplete reaction, and updates the
     * reaction-complete flag accordingly.
     */
    public boolean isIncompleteReaction() {
        boolean result = false;
        // This local root shadows the field. A non-reaction root leaves rgFlags untouched and
        // returns false.
        Molecule root = getRoot();
        if (root instanceof RxnMolecule) {
            result = ((RxnMolecule)root).isIncompleteReaction();
            if (result) {
                rgFlags &= ~REACTION_COMPLETE;
            } else {
                rgFlags |= REACTION_COMPLETE;
            }
        }
        return result;
    }

    /**
     * Simply transforms each structure in the
     * <code>RgMolecule</code>.
     *
     */
    @Override
    public void transform(CTransform3D trf, boolean d2) {
        super.transform(trf, d2);
        root.transform(trf,d2);
        RgroupContainer cont = rgroupContainer;
        if (cont != null) {
            cont.transform(trf,d2);
        }
    }

    /**
     * Returns the union graph of all structures in the
     * <code>RgMolecule</code>.
     *
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        // With R-groups a selection union of all structures is built; otherwise the root's own
        // union is used.
        return getRgroupCount() != 0
                ? getGraphUnionAsSelection()
                : root.getGraphUnion();
    }

    @Override
    final protected int getSubGraphCount() {
        int result = root.getSubGraphCount();
        int rgroupCount = getRgroupCount();

        for (int i = 0; i < rgroupCount; ++i) {
            int rgroupMemberCount = getRgroupMemberCount(i);
            for (int j = 0; j < rgroupMemberCount; ++j) {
                result += getRgroupMember(i, j).getSubGraphCount();
            }
        }
        return result;
    }

    @Override
    final protected void getSubGraphs(MoleculeGraph[] array, int offset) {
        root.getSubGraphs(array, offset);
        int i;
        int rgroupCount = getRgroupCount();
        // Offsets advance in the same root-then-members order that getSubGraphCount counts.
        offset += root.getSubGraphCount();

        for (i = 0; i < rgroupCount; ++i) {
            int rgroupMemberCount = getRgroupMemberCount(i);
            for (int j = 0; j < rgroupMemberCount; ++j) {
                Molecule mbr = getRgroupMember(i, j);
                mbr.getSubGraphs(array, offset);
                offset += mbr.getSubGraphCount();
            }
        }
    }

    @Override
    protected void fillSelectionMolecule(SelectionMolecule selection) {
        root.fillSelectionMolecule(selection);
        int rgroupCount = getRgroupCount();

        for (int i = 0; i < rgroupCount; ++i) {
            int rgroupMemberCount = getRgroupMemberCount(i);
            for (int j = 0; j < rgroupMemberCount; ++j) {
                getRgroupMember(i, j).fillSelectionMolecule(selection);
            }
        }
    }

    /**
     * Calculates the number of lone pairs on the <code>idx</code>'th atom.
     *
     */
    @Override
    public int getLonePairCount(int idx) {
        int ac = root.getAtomCount();
        if (idx < ac) {
            return root.getLonePairCount(idx);
        }

        int rgroupCount = getRgroupCount();

        for (int rgKey = 0; rgKey < rgroupCount; ++rgKey) {
            int rgroupMemberCount = getRgroupMemberCount(rgKey);
            for (int mKey = 0; mKey < rgroupMemberCount; ++mKey) {
                Molecule mbr = getRgroupMember(rgKey, mKey);
                int prevac = ac;
                ac += mbr.getAtomCount();
                if (idx < ac) {
                    // idx-prevac is the position inside this member, in the same root-then-members
                    // order as getAtom.
                    return mbr.getLonePairCount(idx-prevac);
                }
            }
        }
        throw new ArrayIndexOutOfBoundsException(
                "atom index " + idx + " greater than or equals to the total" +
                " number of atoms (" + ac + ')');
    }

    /**
     * Calls <code>aromatize()</code> method for all structures in this
     * <code>RgMolecule</code> instance.
     * @param how one of A_STRICT, A_ALL etc.
     * @see Molecule#aromatize(int)
     */
    @Override
    public void aromatize(int how) {
        aromatize(how, true);
    }

    /**
     * Calls <code>aromatize()</code> method for all structures in this <code>RgMolecule</code> instance.
     * @param how one of A_STRICT, A_ALL etc.
     * @param assignStereo flag if aromatics stereo parities should be assigned as well where applicable
     * @see Molecule#aromatize(int, boolean)
     */
    @Override
    public void aromatize(int how, boolean assignStereo) {
        getRoot().aromatize(how, assignStereo);
        for (int j = 0; j < getRgroupCount(); ++j) {
            for (int i = 0; i < getRgroupMemberCount(j); ++i) {
                getRgroupMember(j, i).aromatize(how, assignStereo);
            }
        }
    }

    @Override
    protected void checkSgroupConsistency() {
        root.checkSgroupConsistency();
        int rgroupCount = getRgroupCount();
        for (int j = 0; j < rgroupCount; ++j) {
            int rgroupMemberCount = getRgroupMemberCount(j);
            for (int i = 0; i < rgroupMemberCount; ++i) {
                getRgroupMember(j, i).checkSgroupConsistency();
            }
        }
    }

    /**
     * Returns short human-readable information in the following format:
     * <pre><code>super.toString() + '[' +
     ATOMCOUNT + "a," (if only one atom: symbol + ",") + BONDCOUNT + "b,"</code></pre>
     * <pre><code>R1,R2,R3,...('R' + id), or RCOUNT + "R," if more than 3 R-groups</code></pre>
     * <pre><code>...']'</code></pre>
     * @return short information
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append('[');
        boolean empty = true;

        int atomCount = getRootG().getAtomCount();
        int bondCount = getRootG().getBondCount();

        if (atomCount != 0) {
            if (atomCount == 1 && bondCount == 0) {
                builder.append(getRootG().getAtom(0).getSymbol());
                builder.append(",");
            } else {
                builder.append(atomCount);
                builder.append("a,");
            }
            empty = false;
        }
        if (bondCount != 0) {
            builder.append(bondCount);
            builder.append("b,");
            empty = false;
        }

        int rgroupCount = getRgroupCount();
        // Up to three R-groups are listed by ID; more are shown as a count. The last comma is cut,
        // so a root of 6 atoms and 6 bonds with R1 and R2 gives "[6a,6b,R1,R2]" after the
        // superclass text. A lone atom without bonds shows its symbol.
        if (rgroupCount <= 3) {
            for (int rgKey = 0; rgKey < rgroupCount; ++rgKey) {
                int id = getRgroupId(rgKey);
                builder.append('R');
                builder.append(id);
                builder.append(',');
                empty = false;
            }
        } else {
            builder.append(rgroupCount);
            builder.append("R,");
            empty = false;
        }

        if (!empty) {
            builder.setLength(builder.length() - 1);
        }
        builder.append(']');
        return builder.toString();
    }


    /**
     * {@inheritDoc}
     * An R-group atom contributes the quantities of the first member of its
     * R-group.
     */
    @Override
    protected void sumConservedQuantities(MolAtom atom0, int quantities[],
                                          int dir) {
        int index;
        // Only atoms with atomic number 134 that name an existing R-group are expanded. They add
        // the quantities of every atom of that R-group's first member, and all other atoms are
        // counted normally.
        if (atom0.getAtno() != 134
                || ((index = findRgroupIndex(atom0.getRgroup())) < 0)) {
            super.sumConservedQuantities(atom0, quantities, dir);
            return;
        }

        Molecule r = getRgroupMember(index, 0);
        for (int i=r.getAtomCount()-1; i>=0; i--) {
            r.sumConservedQuantities(r.getAtom(i), quantities, dir);
        }
    }

    @Override
    protected MoleculeGraphGearch createGearch() {
        return new RgMoleculeGearch(this);
    }

    /**
     * Examines all members of the R-groups that have the specified R-group
     * number, and returns the highest attachment point order among them,
     * or 0 if none is found.
     *
     * @param rid rgroup number
     * @return highest attachment point order
     */
    public int getMaxAttachmentPointOrder(int rid) {
        int max = 0;
        for (int j = getRgroupCount() - 1; j >= 0; j--) {
            if (getRgroupId(j) == rid) {
                for (int k = getRgroupMemberCount(j) - 1; k >= 0; k--) {
                    int gmax = getRgroupMemberG(j, k).getMaxRgroupAttachmentPointOrder();
                    // gmax must be positive, so members without attachment points leave the result
                    // at 0.
                    if (gmax > 0 && (max < gmax || max == 0)) {
                        max = gmax;
                    }
                }
            }
        }
        return max;
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        // version number of the serialized form
        out.writeByte(3);
        // The stream order is fixed and readObject reads it back the same way. It is the root, the
        // R-group count, and for each R-group its member count, members, width, layer, flag byte
        // and range. The bridge entries and rgFlags follow.
        out.writeObject(getRoot());

        final int rgcnt = getRgroupCount();
        out.writeInt(rgcnt);
        for (int i = 0; i < rgcnt; ++i) {
            int mcnt = getRgroupMemberCount(i);
            out.writeInt(mcnt);
            for (int j = 0; j < mcnt; ++j) {
                out.writeObject(getRgroupMember(i, j));
            }
            int rlogic = getRlogic(i);
            // An R-logic word packs four fields. Bits 0-14 (RG_ID_MASK) hold the width and bit 15
            // (RG_ID2_FLAG) the dependency flag. Bits 16-30 (RG_ID2_MASK) hold the secondary
            // R-group ID and bit 31 (RG_RESTH) marks "Rest H.". For example 0x80038005 splits into
            // width 5, dependency flag set, layer 3 and Rest H set.
            int width = rlogic & RG_ID_MASK;
            boolean dependent = (rlogic & RG_ID2_FLAG) != 0;
            // RG_ID2_MASK leaves bit 31 out, so the signed shift cannot pull the Rest H bit in.
            // The layer therefore stays within 0..0x7fff, which fits the short written below.
            int layer = (rlogic & RG_ID2_MASK) >> RG_ID2_OFF;
            boolean resth = (rlogic & RG_RESTH) != 0;
            // Width and layer never exceed 0x7fff, so writeShort keeps them without sign loss. The
            // flag byte holds Rest H in bit 0 and the dependency flag in bit 1.
            out.writeShort(width);
            out.writeShort(layer);
            out.writeByte((resth ? 1 : 0) | (dependent ? 2 : 0));
            out.writeObject(getRlogicRange(i));
        }
        // The bridge count is written even without a container, as zero.
        if (rgroupContainer != null) {
            out.writeInt(rgroupContainer.rgroupBridgeMap.size());
            for (Map.Entry<RgroupBridgeId, Integer> entry : rgroupContainer.rgroupBridgeMap.entrySet()) {
                out.writeInt(entry.getKey().getRgroupId1());
                out.writeInt(entry.getKey().getRgroupId2());
                out.writeInt(entry.getValue());
            }
        } else {
            out.writeInt(0);
        }
        out.writeInt(rgFlags);
    }

    private void readObject(java.io.ObjectInputStream in)
    throws ClassNotFoundException, IOException {
        // Versions 0 to 3 can be read; a newer stream is rejected instead of being read with the
        // wrong field layout.
        byte version = in.readByte();
        if (version > 3) {
            throw new IOException(
                    "Cannot deserialize RgMolecule with future version ("
                        + version + ")");
        }

        root = (Molecule) in.readObject();

        int rcnt = in.readInt();

        // With no R-groups the container stays null, the same state removeAll leaves.
        if (rcnt != 0) {
            RgroupContainer cont = new RgroupContainer();
            rgroupContainer = cont;
            for (int i = 0; i < rcnt; ++i) {
                List rgroup = new ArrayList();
                cont.rgroups.add(rgroup);
                int mcnt = in.readInt();
                for (int j = 0; j < mcnt; ++j) {
                    rgroup.add((Molecule) in.readObject());
                }

                // custom serialization of rlogic
                int width = in.readShort();
                int layer = in.readShort();
                int flags = in.readByte();

                // readShort sign-extends, so width and layer are masked back to 15 bits before
                // they are packed into the R-logic word.
                int rlogic = (width & RG_ID_MASK)
                        | ((layer << RG_ID2_OFF) & RG_ID2_MASK);

                if ((flags & 1) != 0) {
                    rlogic |= RG_RESTH;
                }
                // Streams older than version 2 carry no dependency bit, so a non-zero layer there
                // is taken to mean the R-group is dependent.
                if ((flags & 2) != 0 || (version < 2 && layer > 0)) {
                    rlogic |= RG_ID2_FLAG;
                }
                cont.rlogic.add(rlogic);
                String range = (String) in.readObject();
                cont.rranges.add(range);
            }
            // Bridge entries exist only from version 3 on; older streams leave the bridge map
            // empty.
            if (version >= 3) {
                final int bridgeCnt = in.readInt();
                for(int i=0; i<bridgeCnt; i++) {
                    int id1 = in.readInt();
                    int id2 = in.readInt();
                    int index = in.readInt();
                    cont.rgroupBridgeMap.put(new RgroupBridgeId(id1, id2), index);
                }

            }
        } else if (version >= 3) {
            // The bridge entries are written even without R-groups; they are read past here.
            final int bridgeCnt = in.readInt();
            for (int i = 0; i < bridgeCnt * 3; i++) {
                in.readInt();
            }
        }
        rgFlags = in.readInt();
        // version 0 stored an additional long value
        if (version == 0) {
            in.readLong();
        }
    }

    @Override
    public void clearObjects() {
        if (root != null) {
            root.clearObjects();
        }
        for (int j = getRgroupCount() - 1; j >= 0; j--) {
            for (int i = getRgroupMemberCount(j) - 1; i>= 0; i--) {
                MoleculeGraph g = getRgroupMemberG(j, i);
                if (g instanceof Molecule) {
                    ((Molecule)g).clearObjects();
                }
            }
        }
    }

    @Override
    public int getObjectCount() {
        int n = 0;
        if (root != null) {
            n += root.getObjectCount();
        }
        for (int j = getRgroupCount() - 1; j >= 0; j--) {
            for (int i = getRgroupMemberCount(j) - 1; i >= 0; i--) {
                MoleculeGraph g = getRgroupMemberG(j, i);
                if (g instanceof Molecule) {
                    n += ((Molecule)g).getObjectCount();
                }
            }
        }
        return n;
    }

    @Override
    public void removeObject(MObject gobj) {
        if (root != null) {
            root.removeObject(gobj);
        }
        for (int j = getRgroupCount() - 1; j >= 0; j--) {
            for (int i = getRgroupMemberCount(j) - 1; i >= 0; i--) {
                MoleculeGraph g = getRgroupMemberG(j, i);
                if (g instanceof Molecule) {
                    ((Molecule)g).removeObject(gobj);
                }
            }
        }
    }

    @Override
    public void selectAllObjects(boolean sel) {
        if (root != null) {
            root.selectAllObjects(sel);
        }
        for (int j = getRgroupCount() - 1; j >= 0; j--) {
            for (int i = getRgroupMemberCount(j) - 1; i >= 0; i--) {
                MoleculeGraph g = getRgroupMemberG(j, i);
                if (g instanceof Molecule) {
                    ((Molecule)g).selectAllObjects(sel);
                }
            }
        }
        return;
    }

    @Override
    public List<MObject> getAllObjects() {
        ArrayList<MObject> objects = new ArrayList<MObject>();
        if (root != null) {
            objects.addAll(root.getAllObjects());
        }
        for (int j = getRgroupCount() - 1; j >= 0; j--) {
            for (int i = getRgroupMemberCount(j) - 1; i >= 0; i--) {
                MoleculeGraph g = getRgroupMemberG(j, i);
                if (g instanceof Molecule) {
                    objects.addAll(((Molecule)g).getAllObjects());
                }
            }
        }
        return objects;

    }

    @Override
    public int getParity(int atno) {
        int ac = root.getAtomCount();
        if (atno < ac) {
            return root.getParity(atno);
        }

        for (int rgKey = 0; rgKey < getRgroupCount(); ++rgKey) {
            for (int mKey = 0; mKey < getRgroupMemberCount(rgKey); ++mKey) {
                Molecule mbr = getRgroupMember(rgKey, mKey);
                ac += mbr.getAtomCount();
                if (atno < ac) {
                    // The local index is atno minus the atoms before this member. With 4 root
                    // atoms and a 3-atom first member, atno 5 gives ac 7 and local index 3-7+5 =
                    // 1. An index past all structures returns 0 instead of throwing.
                    return mbr.getParity(mbr.getAtomCount()-ac+atno);
                }
            }
        }
        return 0;
    }

    @Override
    public int getLocalParity(int atno) {
        int ac = root.getAtomCount();
        if (atno < ac) {
            return root.getLocalParity(atno);
        }

        for (int rgKey = 0; rgKey < getRgroupCount(); ++rgKey) {
            for (int mKey = 0; mKey < getRgroupMemberCount(rgKey); ++mKey) {
                Molecule mbr = getRgroupMember(rgKey, mKey);
                ac += mbr.getAtomCount();
                if (atno < ac) {
                    return mbr.getLocalParity(mbr.getAtomCount()-ac+atno);
                }
            }
        }
        return 0;
    }

    @Override
    public boolean stereoClean() {
        boolean cln = root.stereoClean();

        for (int rgKey = 0; rgKey < getRgroupCount(); ++rgKey) {
            for (int mKey = 0; mKey < getRgroupMemberCount(rgKey); ++mKey) {
                cln &= getRgroupMember(rgKey, mKey).stereoClean();
            }
        }
        return cln;

    }

    /**
     * Sets the valence settings that are applied by the root
     * <code>Molecule</code>.
     *
     * @param copts valence checking parameters
     * @see Molecule#setValenceCheckOptions(ValenceCheckOptions)
     */
    @Override
    public void setValenceCheckOptions(ValenceCheckOptions copts) {
        root.setValenceCheckOptions(copts);
    }

    @Override
    public ValenceCheckOptions getValenceCheckOptions() {
        return root.getValenceCheckOptions();
    }

    @Override
    public boolean canBeCT(int a1, int a2, boolean le) {
        // getAtomCount counts root atoms only, so the root handles the pair only when both indices
        // fall inside it.
        if ( (a1<a2 ? a2 : a1) < getAtomCount()) {
            return root.canBeCT(a1, a2, le);
        } else {
            return getGraphUnion().canBeCT(a1, a2, le);
        }
    }

    /**
     * Returns a new initialized AtomIterator instance.
     */
    @Override
    public IteratorFactory.AtomIterator getAtomIterator() {
        // The iterator factory is built on the union graph at first use and then kept.
        if (factory == null) {
            factory = new IteratorFactory(getGraphUnion());
        }
        return factory.createAtomIterator();
    }

    /**
     * Returns a new initialized BondIterator instance.
     */
    @Override
    public IteratorFactory.BondIterator getBondIterator() {
        if (factory == null) {
            factory = new IteratorFactory(getGraphUnion());
        }
        return factory.createBondIterator();
    }

    /**
     * Sets &quot;Rest H.&ldquo; flag for a R-group member.
     * @param rgIdx R-group index
     */
    public void setRestH(int rgIdx) {
        int rlogic = getRlogic(rgIdx);
        // Writes only when the bit changes. getRlogic throws when there is no container.
        if ((rlogic & RG_RESTH) == 0) {
            setRlogic(rgIdx, rlogic|RG_RESTH);
        }
    }

    /**
     * Removes &quot;Rest H.&ldquo; flag from a R-group member.
     * @param rgIdx R-group index
     * @see #setRestH(int)
     */
    public void removeRestH(int rgIdx) {
        int rlogic = getRlogic(rgIdx);
        if ((rlogic & RG_RESTH) != 0) {
            setRlogic(rgIdx, rlogic&~RG_RESTH);
        }
    }

    /**
     * Checks if &quot;Rest H.&ldquo; is set for a R-group member.
     * @param rgIdx R-group index
     * @return <code>true</code> if &quot;Rest H.&ldquo; is set
     * @see #setRestH(int)
     */
    public boolean isRestH(int rgIdx) {
        return (getRlogic(rgIdx) & RG_RESTH) != 0;
    }

    /**
     * Sets a definition R-group for another R-group.
     * @param rgIdx R-group index
     * @param depRgIdx the index of dependent R-group
     * @see #getDependentRgroupDefinition(int)
     */
    public void setDependentRgroupDefinition(int rgIdx, int depRgIdx) {
        int rlogic = getRlogic(rgIdx);
        int rgId2 = getRgroupId(depRgIdx);
        if (calcDependentRgroupDefIDFromRlogic(rlogic) != rgId2) {
            // Clears the old secondary ID and flag, then stores the ID of the defining R-group
            // (not its index) in bits 16-30 and sets RG_ID2_FLAG. For ID 3 this ORs in 0x00038000.
            // Nothing is written when the stored ID is already the same.
            setRlogic(rgIdx, (rlogic & ~(RG_ID2_MASK|RG_ID2_FLAG)) | (rgId2 << RG_ID2_OFF) | RG_ID2_FLAG);
        }
    }

    /**
     * Returns the index of definition R-group of a given R-group.
     * @param rgIdx R-group index
     * @return R-group index or -1 if there is no definition R-group
     * @see #setDependentRgroupDefinition(int, int)
     */
    public int getDependentRgroupDefinition(int rgIdx) {
        // The stored value is an R-group ID, so it is turned back into an index here.
        return findRgroupIndex(calcDependentRgroupDefIDFromRlogic(getRlogic(rgIdx)));
    }

    /**
     * Removes the defining R-group for an R-group.
     * @param rgIdx R-group index
     * @see #setDependentRgroupDefinition(int, int)
     */
    public void removeDependentRgroupDefinition(int rgIdx) {
        int rlogic = getRlogic(rgIdx);
        if (calcDependentRgroupDefIDFromRlogic(rlogic) != -1) {
            setRlogic(rgIdx, (rlogic & ~RG_ID2_MASK) & ~RG_ID2_FLAG);
        }
    }

    private static int calcDependentRgroupDefIDFromRlogic(int rlogic) {
        // Without the flag the secondary bits are ignored and -1 means no defining R-group. With
        // the flag, 0x00038000 yields 3.
        if ((rlogic & RG_ID2_FLAG) != 0) {
            return (rlogic & RG_ID2_MASK) >> RG_ID2_OFF;
        } else {
            return -1;
        }
    }

    @Override
    public String getRgroupDisplayLabel(int i) {
        int rgid = rgroupContainer.getRgroupId(i);
        RgroupBridgeId rgbr = rgroupContainer.findRgroupBridgeId(i);
        if (rgbr != null) {
            return rgbr.toString();
        } else {
            // A bridge label takes precedence; ID 0 shows as a plain "R".
            return rgid == 0
                    ? "R"
                    : "R" + rgid;
        }
    }



}
