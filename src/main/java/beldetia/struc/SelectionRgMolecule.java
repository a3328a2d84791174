/*
 * Molecule graph with R-groups for the selection system: plain atoms and bonds live in a separate
 * root SelectionMolecule, and R-group members live in a lazily created RgroupContainer. Nearly all
 * graph accessors (counts, getAtom, getCtab, indexOf, add, setAtom) delegate to the root, so their
 * indexes cover root atoms and bonds only. Containment, removal by object, transformation, fusing
 * and cloning reach both the root and every R-group member. R-group queries fall back to 0, -1 or
 * an ArrayIndexOutOfBoundsException while no R-group has been added.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.SelectionRgMoleculeGearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectionRgMolecule
        extends SelectionMolecule
        implements RgMoleculeGraphIface {

    public static final int RG_ID_MASK = 0x7fff;

    /**
     * Holds every atom and bond that is not in an R-group member; its parentGraph is set to this
     * object in the constructor.
     */
    private transient SelectionMolecule root;
    /**
     * Stays null until the first addRgroup call and goes back to null in removeAll, so every
     * R-group method checks it first.
     */
    private transient RgroupContainer rgroupContainer = null;

    public SelectionRgMolecule() {
        super();
        this.root = new SelectionMolecule();
        this.root.parentGraph = this;
    }

    //-------------------------------------------------------- RgMoleculeGraphIface interface IMPLEMENTATION

    public MoleculeGraph getRootG() {
        return root;
    }

    public int getRgroupCount() {
        return (rgroupContainer != null)
               ? rgroupContainer.getRgroupCount()
               : 0;
    }

    /**
     * Throws rather than returning 0, because without a container any R-group index is out of
     * range.
     */
    public int getRgroupMemberCount(int rgroupIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupMemberCount(rgroupIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member count for " + rgroupIndex);
    }

    public MoleculeGraph getRgroupMemberG(int rgroupIndex, int memberIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupMember(rgroupIndex, memberIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member " +
                                                 rgroupIndex + ", " + memberIndex);
    }

    public int getRgroupId(int rgroupIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupId(rgroupIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R# ID for " + rgroupIndex);
    }

    public int findRgroupIndex(int rgroupId) {
        return (rgroupContainer != null)
               ? rgroupContainer.findRgroupIndex(rgroupId)
               : -1;
    }

    public int getRlogic(int rgroupIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRlogic(rgroupIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic " + rgroupIndex);
    }

    public String getRlogicRange(int rgroupIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRlogicRange(rgroupIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic range " + rgroupIndex);
    }

    /**
     * The three atom lookups below return -1 when there are no R-groups, the same value used for
     * an atom that belongs to no R-group.
     */
    public int rgroupIdOf(MolAtom a) {
        return (rgroupContainer != null)
               ? rgroupContainer.rgroupIdOf(a)
               : -1;
    }

    public int rgroupIndexOf(MolAtom a) {
        return (rgroupContainer != null)
               ? rgroupContainer.rgroupIndexOf(a)
               : -1;
    }

    public long getRgroupMemberID(MolAtom atom) {
        return (rgroupContainer != null)
               ? rgroupContainer.getRgroupMemberID(atom)
               : -1;
    }

    /**
     * Decodes the member ID with the static RgroupContainer helpers, so it works even when this
     * molecule has no container.
     */
    public int getRgroupIndex(long rgmID) {
        return RgroupContainer.getRgroupIndex(rgmID);
    }

    public int getRgroupMemberIndex(long rgmID) {
        return RgroupContainer.getRgroupMemberIndex(rgmID);
    }

    //-------------------------------------------------------- MoleculeGraphIface INTERFACE IMPLEMENTATION

    public int[][] getCtab() {
        // Only root atoms are in the connection table; atoms of R-group members get no index here.
        return root.getCtab();
    }

    public BondTable getBondTable() {
        return root.getBondTable();
    }

    public int getAtomCount() {
        return root.getAtomCount();
    }

    public MolAtom getAtom(int n) {
        return root.getAtom(n);
    }

    public void setAtom(int n, MolAtom newa) {
        root.setAtom(n, newa);
    }

    public void add(MolAtom a) {
        root.add(a);
    }

    protected void insertNullAtoms(int p, int len) {
        root.insertNullAtoms(p, len);
    }

    protected void insertNullBonds(int p, int len) {
        root.insertNullBonds(p, len);
    }

    public int getBondCount() {
        return root.getBondCount();
    }

    public MolBond getBond(int n) {
        return root.getBond(n);
    }

    public void setBond(int n, MolBond b) {
        root.setBond(n, b);
    }

    public void add(MolBond b) {
        root.add(b);
    }

    public int indexOf(MolAtom atom) {
        return root.indexOf(atom);
    }

    public int indexOf(MolBond bond) {
        return root.indexOf(bond);
    }

    /**
     * Also searches R-group members, whereas indexOf only asks the root, so an R-group atom can be
     * contained yet have index -1.
     */
    public boolean contains(MolAtom a) {
        if (root.contains(a)) {
            return true;
        }
        return (rgroupContainer != null) && rgroupContainer.contains(a);
    }

    public boolean contains(MolBond b) {
        if (root.contains(b)) {
            return true;
        }
        return (rgroupContainer != null) && rgroupContainer.contains(b);
    }

    /**
     * Empty only when the root has no content and no R-group exists.
     */
    public boolean isEmpty() {
        return root.isEmpty() && (getRgroupCount() == 0);
    }

    /**
     * Removes the atom from the root first, then from any R-group member, passing this molecule as
     * the owner.
     */
    public void removeAtom(MolAtom a, int mode) {
        root.removeAtom(a, mode);
        if (rgroupContainer != null) {
            rgroupContainer.removeAtom(a, mode, this);
        }
    }

    /**
     * The index is a root index, so this overload reaches only the root.
     */
    public void removeAtom(int n, int mode) {
        root.removeAtom(n, mode);
    }

    public void cleanupRemovedRgroupMember(MoleculeGraph rgm, int mode) {
    }

    protected void removeBond(MolBond b, int mode) {
        root.removeBond(b, mode);
        if (rgroupContainer != null) {
            rgroupContainer.removeBond(b, mode);
        }
    }

    protected void removeBond(int n, int mode) {
        root.removeBond(n, mode);
    }

    public void removeAllBonds() {
        root.removeAllBonds();
        if (rgroupContainer != null) {
            rgroupContainer.removeAllBonds();
        }
    }

    /**
     * Clears the inherited state, the root and the members, then drops the container so
     * getRgroupCount returns 0 afterwards.
     */
    public void removeAll() {
        super.removeAll();
        root.removeAll();
        if (rgroupContainer != null) {
            rgroupContainer.removeAll();
            rgroupContainer = null;
        }
    }

    //-------------------------------------------------------- public INTERFACE METHODS

    public int addRgroup(int id, SelectionMolecule rgm) {
        int rgi;

        // The new member takes this molecule's supergraph, parent and location so it behaves like
        // part of this molecule.
        rgm.setSupergraph(superGraph);
        rgm.parentGraph = this;

        rgm.setLocation(this.getLocation());

        // The first call creates the container; the returned value is the index of the R-group
        // within that container.
        if (rgroupContainer != null) {
            rgi = rgroupContainer.addRgroupMember(id, rgm);
        } else {
            RgroupContainer rgc = new RgroupContainer();
            rgi = rgc.addRgroupMember(id, rgm);
            rgroupContainer = rgc;
        }

        return rgi;
    }

    /**
     * Fusing plain content always goes into the root, not into this object's inherited storage.
     */
    protected void fuse0(MoleculeGraph g, boolean check) {
        root.fuse0(g, check);
    }

    public void fuse(MoleculeGraph g, boolean check) {
        if (g.isEmpty()) {
            return;
        }
        // For an R-group graph the root is merged into the root, then each member of each R-group
        // is merged into a matching member with the same ID or copied into a new member.
        if (g instanceof RgMoleculeGraphIface) {
            RgMoleculeGraphIface rgmg = (RgMoleculeGraphIface) g;
            // The container is read once before the loop, so if none existed at the start, every
            // incoming member becomes a new member: two members under R1 give two new R1 members
            // here.
            RgroupContainer thisrgc = rgroupContainer;

            fuse0(rgmg.getRootG(), check);
            for (int n = 0; n < rgmg.getRgroupCount(); ++n) {
                int id = rgmg.getRgroupId(n);
                for (int m = 0; m < rgmg.getRgroupMemberCount(n); ++m) {
                    MoleculeGraph rgm = rgmg.getRgroupMemberG(n, m);
                    MoleculeGraph thisrgm = null;

                    if (thisrgc != null) {
                        thisrgm = thisrgc.findRgroupMemberFor(rgm, id);
                    }
                    if (thisrgm != null) {
                        thisrgm.fuse0(rgm, check);
                    } else {
                        SelectionMolecule newrgm = new SelectionMolecule();
                        newrgm.fuse(rgm, check);
                        addRgroup(id, newrgm);
                    }
                }
            }
        } else {
            super.fuse(g, check);
        }
    }

    //-------------------------------------------------------- MiscUtil METHODS IMPLEMENTATION

    public void transform(CTransform3D trs, boolean notTransformNullCoords) {
        // The inherited data, the root and all members are transformed with the same matrix so
        // their coordinates stay consistent.
        super.transform(trs, notTransformNullCoords);
        root.transform(trs, notTransformNullCoords);
        if (rgroupContainer != null) {
            rgroupContainer.transform(trs, notTransformNullCoords);
        }
    }

    public MoleculeGraph getGraphUnion() {
        SelectionMolecule g2;

        // With R-groups, the union is a new SelectionMolecule holding root atoms and bonds
        // followed by those of every member, in R-group and member order; without R-groups the
        // root's own union is used.
        if (getRgroupCount() != 0) {
            g2 = new SelectionMolecule();
            fillSelectionMolecule(g2);
            return g2;
        }
        return root.getGraphUnion();
    }

    protected void fillSelectionMolecule(SelectionMolecule g2) {
        MoleculeGraph rgm;

        root.addAtomsAndBondsTo(g2);
        for (int rgi = 0, rgic = getRgroupCount(); rgi < rgic; ++rgi) {
            for (int mi = 0, mic = getRgroupMemberCount(rgi); mi < mic; ++mi) {
                rgm = getRgroupMemberG(rgi, mi);
                rgm.addAtomsAndBondsTo(g2);
            }
        }
    }

    /**
     * Lists the root content and R-groups inside brackets: five root atoms, four bonds and five
     * R-groups give "[5a,4b,5R]", a single bondless atom gives its symbol, and up to three
     * R-groups are listed by ID as in "R1,R2".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append('[');
        boolean first = true;

        int ra = getRootG().getAtomCount();
        int rb = getRootG().getBondCount();
        if (ra != 0) {
            if (ra == 1 && rb == 0) {
                buf.append(getRootG().getAtom(0).getSymbol());
                buf.append(",");
            } else {
                buf.append(ra);
                buf.append("a,");
            }
            first = false;
        }
        if (rb != 0) {
            buf.append(rb);
            buf.append("b,");
            first = false;
        }
        int rc = getRgroupCount();
        if (rc <= 3) {
            for (int i = 0; i < rc; ++i) {
                int r = getRgroupId(i);
                buf.append('R');
                buf.append(r);
                buf.append(',');
                first = false;
            }
        } else {
            buf.append(rc);
            buf.append("R,");
            first = false;
        }
        // Drops the trailing comma left by the last appended item; nothing is removed when nothing
        // was appended.
        if (!first) {
            buf.setLength(buf.length() - 1);
        }
        buf.append(']');
        return buf.toString();
    }

    //-------------------------------------------------------- CLONECOPY METHODS

    public void clonelesscopy(MoleculeGraph g) {
        throw new RuntimeException("SelectionRgMolecule.clonelesscopy not implemented");
    }

    /**
     * Despite its name, srcg is the target of the copy; the inherited state is copied first, so a
     * target of another class throws only after that step.
     */
    public void clonecopy(MoleculeGraph g) {
        super.clonecopy(g);
        if (g instanceof SelectionRgMolecule) {
            SelectionRgMolecule srcg = (SelectionRgMolecule) g;
            root.clonecopy(srcg.root);
            RgroupContainer rgc = rgroupContainer;
            // When this molecule has R-groups, the target container is cleared or created, and
            // each R-group's logic, range and members are rebuilt there.
            if ((rgc != null) && (rgc.getRgroupCount() != 0)) {
                RgroupContainer newrgc = srcg.rgroupContainer;
                if (newrgc != null) {
                    newrgc.clear();
                } else {
                    newrgc = new RgroupContainer();
                    srcg.rgroupContainer = newrgc;
                }
                for (int i = 0; i < rgc.getRgroupCount(); ++i) {
                    List<MoleculeGraph> rgml = rgc.rgroups.get(i);
                    List<MoleculeGraph> newrgml = new ArrayList<MoleculeGraph>();
                    newrgc.rgroups.add(newrgml);
                    newrgc.rlogic.add(rgc.rlogic.get(i));
                    newrgc.rranges.add(rgc.getRlogicRange(i));
                    for (int j = 0; j < rgml.size(); ++j) {
                        MoleculeGraph rgm = rgml.get(j);
                        // Each member is copied into a new SelectionMolecule owned by the target,
                        // so the copy shares no member graphs with this molecule.
                        SelectionMolecule newrgm = new SelectionMolecule();
                        rgm.clonecopy(newrgm);
                        newrgm.setSupergraph(srcg.superGraph);
                        newrgm.parentGraph = srcg;
                        newrgml.add(newrgm);
                    }
                }
                // The bridge map gets a new HashMap, so later changes to one molecule's map leave
                // the other's unchanged.
                newrgc.rgroupBridgeMap = new HashMap<>(this.rgroupContainer.rgroupBridgeMap);
            } else {
                // A source without R-groups leaves the target with no container, even if it had
                // one before.
                srcg.rgroupContainer = null;
            }
        } else {
            throw new RuntimeException("SelectionRgMolecule.clonecopy to " + g.getClass() + " not implemented");
        }
    }

    public SelectionRgMolecule clone() {
        SelectionRgMolecule g = new SelectionRgMolecule();
        this.clonecopy(g);
        return g;
    }

    protected MoleculeGraphGearch createGearch() {
        return new SelectionRgMoleculeGearch(this);
    }

    /**
     * Expects at least one R-group, since the container is used without a null check; the label is
     * the bridge ID's text if one exists, otherwise "R" for ID 0, or "R3" for ID 3.
     */
    public String getRgroupDisplayLabel(int idx) {
        int rid = rgroupContainer.getRgroupId(idx);
        RgroupBridgeId rbid = rgroupContainer.findRgroupBridgeId(idx);
        return rbid != null
               ? rbid.toString()
               : rid == 0
                 ? "R"
                 : "R" + rid;
    }

    public int getRgroupId(RgroupBridgeId rgbridgeId) {
        return rgroupContainer != null
               ? rgroupContainer.getRgroupId(rgbridgeId)
               : -1;
    }

}
