package beldetia.struc;

import beldetia.struc.gearch.MoleculeGearch;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.iterator.IteratorFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Molecule: a molecule graph with S-groups, a name, a comment, properties
 * and the metadata of the import it was read by.
 * <p>
 * The S-groups of the molecule are kept in a list. A molecule that holds
 * other molecules (reaction components, R-group members) also lists the
 * S-groups of those molecules. The brackets of the S-groups are the
 * graphics objects of the molecule.
 */
public class Molecule extends MoleculeGraph implements MObjectContainer {

    private static final long serialVersionUID = -2893711276457372745L;

    /**
     * Residue symbols by residue type; type 0 is no residue.
     */
    private static final String[] RESIDUE_SYMBOLS = {
        null,
        "ALA", "ARG", "ASN", "ASP", "CYS", "GLN", "GLU", "GLY", "HIS", "ILE",
        "LEU", "LYS", "MET", "PHE", "PRO", "SER", "THR", "TRP", "TYR", "VAL",
        "ASX", "GLX", "SEC", "PYL", "HOH",
        "A", "C", "G", "T", "U", "DA", "DC", "DG", "DT"
    };

    /**
     * Removal flag set when an S-group moves its own atoms or bonds in or out of the molecule,
     * as at expansion and contraction; the S-groups are then left as they are. It is not part
     * of {@link #RMCLEANUP_ALL}.
     */
    private static final int RMCLEANUP_KEEP_SGROUPS = 0x80;

    /**
     * The S-groups, parents before their children as they were added. Null while the
     * molecule has none. MoleculeUtil writes it directly.
     */
    transient List<Sgroup> sgroupVector = null;

    /** The name of the molecule, null if unnamed. */
    private transient String name = null;

    /** The comment of the molecule, null if none. */
    private transient String comment = null;

    /** The format the molecule was imported from, null if not imported. */
    private transient String inputFormat = null;

    /** Position of the record in the input file, -1 if unknown. */
    private transient long startPosition = -1;

    /** End position of the record in the input file, -1 if unknown. */
    private transient long endPosition = -1;

    /**
     * Creates an empty molecule.
     */
    public Molecule() {
        super();
    }

    /**
     * Creates an empty molecule.
     *
     * @param parentGraph the parent graph, or null
     * @param atomCapacity initial capacity of the atom array
     * @param bondCapacity initial capacity of the bond array
     */
    public Molecule(MoleculeGraph parentGraph, int atomCapacity, int bondCapacity) {
        super(parentGraph, atomCapacity, bondCapacity);
    }

    /**
     * Converts the molecule to text in the given format.
     *
     * @param fmt the format, with options after a colon
     * @return the molecule as text
     * @throws IOException if the export fails
     * @deprecated see {@link beldetia.formats.MolExporter}
     */
    @Deprecated
    public String exportToFormat(String fmt) throws IOException {
        return toFormat(fmt);
    }

    /**
     * Converts the molecule to text in the given format; the applets call it by name.
     *
     * @param fmt the format, with options after a colon
     * @return the molecule as text
     * @throws IOException if the export fails
     */
    public String toFormat(String fmt) throws IOException {
        return beldetia.formats.MolExporter.exportToFormat(this, fmt);
    }

    /**
     * Creates a molecule holding one atom.
     *
     * @param parentGraph the parent graph, or null
     * @param atom the atom
     */
    public Molecule(MoleculeGraph parentGraph, MolAtom atom) {
        this(parentGraph, 1, 0);
        add(atom);
    }

    ///////////////////////////////////// name, comment, properties ////////////

    @Override
    public String getName() {
        return name != null ? name : "";
    }

    /**
     * Sets the name of the molecule.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the comment of the molecule.
     *
     * @return the comment, an empty string if there is none
     */
    public String getComment() {
        return comment != null ? comment : "";
    }

    /**
     * Sets the comment of the molecule.
     *
     * @param comment the comment
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Sets a string property. A null value removes the property.
     *
     * @param key the property key
     * @param value the value
     */
    public void setProperty(String key, String value) {
        properties().set(key, value != null ? new MStringProp(value) : null);
    }

    /**
     * Gets a property as a string.
     *
     * @param key the property key
     * @return the value of a string property, the text form of other properties,
     *         or null if there is no such property
     */
    public String getProperty(String key) {
        MProp p = properties().get(key);
        if (p == null) {
            return null;
        }
        if (p instanceof MStringProp) {
            return ((MStringProp) p).stringValue();
        }
        return p.convertToString(null, 0);
    }

    /**
     * Gets the value of a property.
     *
     * @param key the property key
     * @return the value object, or null if there is no such property
     */
    public Object getPropertyObject(String key) {
        MProp p = properties().get(key);
        return p != null ? p.getPropValue() : null;
    }

    /**
     * Gets the number of properties.
     */
    public int getPropertyCount() {
        return properties().size();
    }

    /**
     * Gets the key of the i-th property.
     *
     * @param i the index
     * @return the key
     */
    public String getPropertyKey(int i) {
        return properties().getKey(i);
    }

    /**
     * Removes all properties.
     */
    public void clearProperties() {
        MPropertyContainer props = properties();
        for (String key : props.getKeys()) {
            props.set(key, null);
        }
    }

    ///////////////////////////////////// import metadata //////////////////////

    /**
     * Gets the format the molecule was imported from.
     *
     * @return the format, or null
     */
    public String getInputFormat() {
        return inputFormat;
    }

    /**
     * Sets the format the molecule was imported from.
     *
     * @param inputFormat the format
     */
    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    /**
     * Sets the position of the record in the input file.
     */
    public void setStartPosition(long pos) {
        startPosition = pos;
    }

    /**
     * Gets the end position of the record in the input file.
     *
     * @return the position, -1 if unknown
     */
    public long getEndPosition() {
        return endPosition;
    }

    /**
     * Sets the end position of the record in the input file.
     */
    public void setEndPosition(long pos) {
        endPosition = pos;
    }

    /**
     * Removes the bonds and the S-groups before a new record is read. The atoms stay and can be
     * reused by {@link #reuseAtom(int, int)}; the properties stay too, as the record importer
     * sets them before the import module runs.
     *
     * @param type the input format
     */
    @Override
    public void clearForImport(String type) {
        super.clearForImport(type);
        removeAllSgroups();
        name = null;
        comment = null;
        inputFormat = type;
        startPosition = -1;
        endPosition = -1;
    }

    /**
     * Gives the atom with the given index for an importer. An atom left from a previous
     * import is replaced by a new one; after the last atom a new one is added.
     *
     * @param atno the atomic number
     * @param size the index of the atom, the number of atoms read so far
     * @return the atom
     */
    public MolAtom reuseAtom(int atno, int size) {
        MolAtom atom = new MolAtom(atno);
        if (size < atomCount) {
            MolAtom old = theAtoms[size];
            if (old.getParent() == this) {
                old.parentGraph = null;
            }
            replaceNullWithAtom(size, atom);
            resetCtab();
        } else {
            add(atom);
        }
        return atom;
    }

    /**
     * Removes the atoms left from a previous import.
     *
     * @param size the number of atoms read
     */
    public void endReuse(int size) {
        for (int i = atomCount - 1; i >= size; --i) {
            MolAtom a = theAtoms[i];
            theAtoms[i] = null;
            if (a != null && a.getParent() == this) {
                a.parentGraph = null;
            }
        }
        if (size < atomCount) {
            atomCount = size;
            resetCtab();
        }
    }

    ///////////////////////////////////// S-groups /////////////////////////////

    /**
     * Gets the number of S-groups.
     */
    public int getSgroupCount() {
        return sgroupVector != null ? sgroupVector.size() : 0;
    }

    /**
     * Gets the i-th S-group.
     */
    public Sgroup getSgroup(int i) {
        if (sgroupVector == null) {
            throw new ArrayIndexOutOfBoundsException("No S-groups, cannot get S-group " + i);
        }
        return sgroupVector.get(i);
    }

    /**
     * Gets the S-groups in a new array.
     */
    public Sgroup[] getSgroupArray() {
        return sgroupVector != null ? sgroupVector.toArray(new Sgroup[sgroupVector.size()]) : new Sgroup[0];
    }

    /**
     * Gets the S-groups sorted so that each parent comes before its children.
     */
    public Sgroup[] getSortedSgroups() {
        Sgroup[] sgroups = getSgroupArray();
        Sgroup.sort(sgroups, Sgroup.SORT_PARENT_CHILD);
        return sgroups;
    }

    /**
     * Gets the index of an S-group.
     *
     * @return the index, -1 if the S-group is not in this molecule
     */
    public int indexOf(Sgroup sg) {
        if (sgroupVector == null) {
            return -1;
        }
        for (int i = 0; i < sgroupVector.size(); i++) {
            if (sgroupVector.get(i) == sg) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets an iterator over the S-groups.
     */
    public IteratorFactory.SgroupIterator getSgroupIterator() {
        if (factory == null) {
            factory = new IteratorFactory(this);
        }
        return factory.createSgroupIterator();
    }

    /**
     * Adds an S-group. An S-group already in the molecule is not added again. The molecules
     * holding this one list the S-group, too.
     *
     * @param sg the S-group
     * @param rm the S-group's parent molecule is set to this molecule
     */
    public void addSgroup(Sgroup sg, boolean rm) {
        if (rm) {
            sg.setParentMolecule(this);
        }
        addSgroupToList(sg);
    }

    /**
     * Appends an S-group to the list of this molecule and of the molecules holding it.
     */
    private void addSgroupToList(Sgroup sg) {
        if (indexOf(sg) < 0) {
            if (sgroupVector == null) {
                sgroupVector = new ArrayList<Sgroup>();
            }
            sgroupVector.add(sg);
        }
        if (parentGraph instanceof Molecule && parentGraph != this) {
            ((Molecule) parentGraph).addSgroupToList(sg);
        }
    }

    /**
     * Removes an S-group from the list of this molecule only. Its atoms and children are
     * left untouched.
     */
    public void removeSgroupFromList(Sgroup sg) {
        if (sgroupVector != null) {
            int i = indexOf(sg);
            if (i >= 0) {
                sgroupVector.remove(i);
            }
        }
    }

    /**
     * Removes an S-group from this molecule and from the molecules holding it.
     */
    private void removeSgroupFromAll(Sgroup sg) {
        removeSgroupFromList(sg);
        if (parentGraph instanceof Molecule && parentGraph != this) {
            ((Molecule) parentGraph).removeSgroupFromAll(sg);
        }
    }

    /**
     * Removes all S-groups from the list.
     */
    public void removeAllSgroups() {
        sgroupVector = null;
    }

    /**
     * Adds the S-groups of a molecule held by this one to the list.
     */
    void addSgroupsOf(Molecule frag) {
        for (int i = 0; i < frag.getSgroupCount(); i++) {
            addSgroupToList(frag.getSgroup(i));
        }
    }

    /**
     * Removes the S-groups of the given molecule from the list.
     */
    public void removeSgroupsOf(Molecule frag) {
        removeSgroupsOf(frag, 0);
    }

    /**
     * Removes the S-groups listed by the given molecule, or having it as parent molecule,
     * from the list of this molecule.
     *
     * @param frag the molecule
     * @param flags removal flags, not used
     */
    public void removeSgroupsOf(Molecule frag, int flags) {
        if (sgroupVector == null) {
            return;
        }
        for (int i = sgroupVector.size() - 1; i >= 0; i--) {
            Sgroup sg = sgroupVector.get(i);
            if (sg.getParentMolecule() == frag || (frag != this && frag.indexOf(sg) >= 0)) {
                sgroupVector.remove(i);
            }
        }
    }

    /**
     * Makes this molecule the parent molecule of the S-groups that cover atoms of the given
     * molecule, and lists them.
     */
    void reparentSgroups(Molecule frag) {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            for (int j = 0; j < sg.getAtomCount(); j++) {
                if (frag.contains(sg.getAtom(j))) {
                    frag.addSgroup(sg, true);
                    break;
                }
            }
        }
    }

    /**
     * Lists the copies of the S-groups that the source lists for one of its molecules. The copy
     * molecule must hold its copied S-groups in the order of the original.
     *
     * @param src the molecule whose list is copied
     * @param orig the molecule of src whose S-groups are taken
     * @param copy the copy of orig
     */
    void addSgroupClones(Molecule src, Molecule orig, Molecule copy) {
        for (int i = 0; i < src.getSgroupCount(); i++) {
            Sgroup sg = src.getSgroup(i);
            int k = orig.indexOf(sg);
            if (k >= 0 && k < copy.getSgroupCount()) {
                addSgroupToList(copy.getSgroup(k));
            }
        }
    }

    /**
     * Adds an atom to an S-group or removes it from there. Added atoms go into the ancestors
     * of the S-group, too; an S-group left without atoms by the removal is removed. An S-group
     * not yet in the molecule is added.
     *
     * @param atom the atom
     * @param sg the S-group
     * @param include true to add, false to remove the atom
     */
    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean include) {
        if (include) {
            if (indexOf(sg) < 0) {
                // An S-group made for the molecule holding this one (an RgMolecule) belongs here.
                addSgroup(sg, sg.getParentMolecule() == null || sg.getParentMolecule() == parentGraph);
            }
            for (Sgroup s = sg; s != null; s = s.getParentSgroup()) {
                s.add(atom);
            }
            if (sg instanceof SuperatomSgroup) {
                Sgroup ap = atom.getAttachParentSgroup();
                if (ap == null || sg.isDescendantOf(ap)) {
                    atom.setAttachParentSgroup(sg);
                }
            }
        } else {
            if (sg.contains(atom)) {
                for (Sgroup child : sg.getChildSgroups().clone()) {
                    if (child.contains(atom)) {
                        setSgroupParent(atom, child, false);
                    }
                }
                Sgroup.removeAtom(sg, atom, 0);
                if (atom.getAttachParentSgroup() == sg) {
                    atom.setAttachParentSgroup(null);
                }
            }
            if (sg.isEmpty() && !(sg instanceof DataSgroup)) {
                removeSgroup(sg);
            }
        }
    }

    /**
     * Removes an S-group: it leaves its parent S-group, its children move to that parent,
     * and it is removed from the lists.
     */
    private void removeSgroup(Sgroup sg) {
        Sgroup parent = sg.getParentSgroup();
        Sgroup[] children = sg.getChildSgroups().clone();
        sg.removeChildren();
        if (parent != null) {
            parent.removeChildSgroup(sg);
            for (Sgroup child : children) {
                parent.addChildSgroup(child);
            }
        }
        removeSgroupFromAll(sg);
        Molecule pm = sg.getParentMolecule();
        if (pm != null && pm != this) {
            pm.removeSgroupFromAll(sg);
        }
    }

    /**
     * Ungroups an S-group: a contracted group is expanded first, then the group is removed
     * while its atoms stay in the molecule.
     */
    public void ungroupSgroup(Sgroup sg) {
        ungroup(sg, 0);
    }

    /**
     * Ungroups an S-group; flags are the expansion flags used when the group is contracted.
     */
    private void ungroup(Sgroup sg, int flags) {
        if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
            ((Expandable) sg).expand(flags);
        }
        for (MolAtom atom : sg.getAtomArray()) {
            if (atom.getAttachParentSgroup() == sg) {
                Sgroup p = sg.getParentSgroup();
                while (p != null && !(p instanceof SuperatomSgroup)) {
                    p = p.getParentSgroup();
                }
                atom.setAttachParentSgroup(p);
            }
        }
        if (sg instanceof SuperatomSgroup) {
            ((SuperatomSgroup) sg).removeAllAttachmentPoints();
        }
        removeSgroup(sg);
    }

    /**
     * Ungroups the i-th S-group.
     */
    public void ungroupSgroup(int i) {
        ungroup(getSgroup(i), 0);
    }

    /**
     * Ungroups the i-th S-group.
     *
     * @param i the index of the S-group
     * @param flags expansion flags used when the group is contracted
     */
    public void ungroupSgroup(int i, int flags) {
        ungroup(getSgroup(i), flags);
    }

    /**
     * Ungroups all S-groups, children first.
     */
    public void ungroupSgroups() {
        Sgroup[] sgroups = getSortedSgroups();
        for (int i = sgroups.length - 1; i >= 0; i--) {
            if (indexOf(sgroups[i]) >= 0) {
                ungroup(sgroups[i], 0);
            }
        }
    }

    /**
     * Finds the smallest S-group containing the atom, searching each top level S-group
     * depth first.
     *
     * @return the S-group, or null
     */
    public Sgroup findSmallestSgroupContaining(MolAtom atom) {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg.getParentSgroup() == null) {
                Sgroup res = sg.findSmallestSgroupContaining(atom);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Finds the smallest S-group having the atom, also inside contracted S-groups.
     *
     * @return the S-group, or null
     */
    public Sgroup findSgroupOf(MolAtom atom) {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg.getParentSgroup() == null) {
                Sgroup res = sg.findSmallestSgroupOf(atom);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Finds all S-groups containing the atom.
     */
    public Sgroup[] findAllSgroupContaining(MolAtom atom) {
        List<Sgroup> list = new ArrayList<Sgroup>();
        for (int i = 0; i < getSgroupCount(); i++) {
            if (getSgroup(i).contains(atom)) {
                list.add(getSgroup(i));
            }
        }
        return list.toArray(new Sgroup[list.size()]);
    }

    /**
     * Finds the multicenter S-group whose central atom is the given atom, or which contains it.
     *
     * @return the S-group, or null
     */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom atom) {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof MulticenterSgroup
                    && (((MulticenterSgroup) sg).getCentralAtom() == atom || sg.contains(atom))) {
                return (MulticenterSgroup) sg;
            }
        }
        return null;
    }

    /**
     * Counts the ordered component S-groups.
     */
    public int countOrderedComponentSgroups() {
        int n = 0;
        for (int i = 0; i < getSgroupCount(); i++) {
            if (getSgroup(i).isOrderedComponentSgroup()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Finds the first visible contracted S-group.
     *
     * @return the S-group, or null if there is none
     */
    public Sgroup findExpandableSgroup() {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded() && sg.isVisible()) {
                return sg;
            }
        }
        return null;
    }

    /**
     * Tells whether the molecule has a visible contracted S-group.
     *
     * @param flags not used
     */
    public boolean isExpandable(int flags) {
        return findExpandableSgroup() != null;
    }

    /**
     * Tells whether an S-group is contracted.
     */
    public boolean hasContractedSgroup() {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expands the S-groups.
     *
     * @return true if an S-group was expanded
     */
    public boolean expandSgroups() {
        return expandSgroups(0);
    }

    /**
     * Expands the visible contracted S-groups, parents first.
     *
     * @param flags the expansion flags
     * @return true if an S-group was expanded
     */
    public boolean expandSgroups(int flags) {
        boolean changed = false;
        Sgroup sg;
        while ((sg = findExpandableSgroupSorted()) != null) {
            if (!((Expandable) sg).expand(flags | 4)) {
                break;
            }
            changed = true;
        }
        return changed;
    }

    private Sgroup findExpandableSgroupSorted() {
        for (Sgroup sg : getSortedSgroups()) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded() && sg.isVisible()) {
                return sg;
            }
        }
        return null;
    }

    /**
     * Contracts the expanded S-groups, children first.
     *
     * @return true if an S-group was contracted
     */
    public boolean contractSgroups() {
        boolean changed = false;
        Sgroup[] sgroups = getSortedSgroups();
        for (int i = sgroups.length - 1; i >= 0; i--) {
            Sgroup sg = sgroups[i];
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded() && sg.isVisible()
                    && indexOf(sg) >= 0) {
                changed |= ((Expandable) sg).contract(4);
            }
        }
        return changed;
    }

    /**
     * Sets the display state of the S-groups: contracts those shown contracted
     * ({@link Sgroup#XSTATE_XC}), or expands the contracted ones to that state.
     *
     * @param contracted true to contract, false to expand
     */
    public void setGUIContracted(boolean contracted) {
        Sgroup[] sgroups = getSortedSgroups();
        for (Sgroup sg : sgroups) {
            if (sg.getParentSgroup() == null && indexOf(sg) >= 0) {
                sg.setGUIStateRecursively(contracted);
            }
        }
    }

    /**
     * Puts the leaving group atoms of the free attachment points into the molecule.
     */
    public void setLeavingGroupsVisible() {
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup ssg = (SuperatomSgroup) sg;
                for (AttachmentPoint ap : ssg.getAttachmentPoints()) {
                    LeavingGroupAtom la = ap.getLeavingGroupAtom();
                    if (la != null && ap.isFree() && !contains(la)) {
                        MolAtom from = ssg.isExpanded() ? ap.getAtom() : ssg.getSuperAtom();
                        add(la);
                        MolBond b = new MolBond(from, la, ap.getCrossingBondType());
                        add(b);
                        ap.setBond(b);
                    }
                }
            }
        }
    }

    /**
     * Orders the crossing bonds of each expanded superatom S-group by attachment point order,
     * in the bond slots they take.
     */
    public void sortSgroupXBonds() {
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isExpanded()) {
                List<MolBond> list = new ArrayList<MolBond>();
                for (AttachmentPoint ap : ((SuperatomSgroup) sg).getAttachmentPoints()) {
                    if (ap.getBond() != null && indexOf(ap.getBond()) >= 0 && !list.contains(ap.getBond())) {
                        list.add(ap.getBond());
                    }
                }
                MolBond[] xbonds = list.toArray(new MolBond[list.size()]);
                int[] idx = new int[xbonds.length];
                int n = 0;
                for (MolBond b : xbonds) {
                    idx[n++] = indexOf(b);
                }
                Arrays.sort(idx);
                for (int k = 0; k < n; k++) {
                    theBonds[idx[k]] = xbonds[k];
                    if (xbonds[k].getParent() == this) {
                        xbonds[k].setIndex(idx[k]);
                    }
                }
                resetCtab();
            }
        }
    }

    /**
     * Checks that the S-group graphs are consistent with the molecule.
     *
     * @throws IllegalStateException if they are not
     */
    protected void checkSgroupConsistency() {
        for (int i = 0; i < getSgroupCount(); i++) {
            Sgroup sg = getSgroup(i);
            if (sg.getParentMolecule() == this && !sg.checkConsistencyInEmbeddings()) {
                throw new IllegalStateException("S-group " + sg + " is not consistent with its children.");
            }
        }
    }

    /**
     * Adds an atom. A superatom S-group atom moved here from another molecule brings its S-group
     * with it.
     *
     * @param atom the atom
     */
    @Override
    public void add(MolAtom atom) {
        super.add(atom);
        if (atom instanceof SgroupAtom) {
            Sgroup sg = ((SgroupAtom) atom).getSgroup();
            Molecule p = sg.getParentMolecule();
            if (p != null && p != this && !p.contains(atom)) {
                p.removeSgroup(sg);
                addSgroup(sg, true);
            }
        }
    }

    /**
     * Adds a superatom S-group atom.
     *
     * @param atom the atom
     * @param add2Sarray true to list its S-group, too
     */
    public void add(SgroupAtom atom, boolean add2Sarray) {
        add(atom);
        if (add2Sarray) {
            addSgroup(atom.getSgroup(), true);
        }
    }

    /**
     * Removes an atom. A superatom also takes its free leaving group atoms with it.
     *
     * @param atom the atom
     * @param flags removal flags
     */
    public void remove(MolAtom atom, int flags) {
        if (atom instanceof SgroupAtom) {
            SuperatomSgroup ssg = ((SgroupAtom) atom).getSgroup();
            for (AttachmentPoint ap : ssg.getAttachmentPoints()) {
                LeavingGroupAtom la = ap.getLeavingGroupAtom();
                if (la != null && contains(la)) {
                    removeAtom0(la, flags);
                }
            }
        }
        removeAtom(atom, flags);
    }

    /**
     * Removes a leaving group atom: it leaves the molecule and its attachment point
     * becomes free.
     */
    public void removeLeavingAtom(LeavingGroupAtom atom, int flags) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom other = atom.getLigand(i);
            Sgroup sg = other instanceof SgroupAtom ? ((SgroupAtom) other).getSgroup() : other.getAttachParentSgroup();
            if (sg instanceof SuperatomSgroup) {
                for (AttachmentPoint ap : ((SuperatomSgroup) sg).getAttachmentPoints()) {
                    if (ap.getBond() == atom.getBond(i)) {
                        ap.setBond(null);
                    }
                }
            }
        }
        removeAtom0(atom, flags);
    }

    ///////////////////////////////////// graph edits //////////////////////////

    @Override
    public void removeAtom(MolAtom atom, int flags) {
        if (atom instanceof LeavingGroupAtom) {
            removeLeavingAtom((LeavingGroupAtom) atom, flags);
            return;
        }
        removeAtom0(atom, flags);
    }

    @Override
    public void removeAtom(int index, int flags) {
        removeAtom(getAtom(index), flags);
    }

    /**
     * Removes an atom from the molecule. With edge cleanup it leaves its S-groups, too, and an
     * S-group left without atoms is removed.
     */
    void removeAtom0(MolAtom atom, int flags) {
        if (sgroupVector != null && isSgroupCleanup(flags)) {
            for (Sgroup sg : getSgroupArray()) {
                if (sg.contains(atom) && sg.getParentMolecule() == this) {
                    Sgroup.removeAtom(sg, atom, 0);
                    if (sg.isEmpty() && !(sg instanceof DataSgroup) && indexOf(sg) >= 0) {
                        removeSgroup(sg);
                    }
                }
            }
        }
        super.removeAtom(atom, flags);
    }

    private static boolean isSgroupCleanup(int flags) {
        return (flags & RMCLEANUP_EDGES) != 0 && (flags & RMCLEANUP_KEEP_SGROUPS) == 0;
    }

    /**
     * With edge cleanup the bond leaves the S-group graphs, too.
     */
    @Override
    protected void removeBond(MolBond bond, int flags) {
        if (sgroupVector != null && isSgroupCleanup(flags)) {
            for (Sgroup sg : sgroupVector) {
                if (sg.indexOf(bond) >= 0) {
                    sg.removeBond(bond);
                }
            }
        }
        super.removeBond(bond, flags);
    }

    @Override
    protected void removeBond(int bondIndex, int flags) {
        removeBond(getBond(bondIndex), flags);
    }

    @Override
    public void removeAll() {
        super.removeAll();
        removeAllSgroups();
    }

    /**
     * An atom that moves into this fragment from another molecule brings the S-groups
     * containing it.
     */
    @Override
    protected void addAtomToFragment(MolAtom atom) {
        MoleculeGraph from = atom.getParent();
        super.addAtomToFragment(atom);
        if (from instanceof Molecule && from != this) {
            Molecule mol = (Molecule) from;
            for (Sgroup sg : mol.getSgroupArray()) {
                boolean has = sg.contains(atom)
                        || (atom instanceof SgroupAtom && ((SgroupAtom) atom).getSgroup() == sg);
                if (has && sg.getParentMolecule() == mol) {
                    mol.removeSgroupFromAll(sg);
                    addSgroup(sg, true);
                }
            }
        }
    }

    /**
     * Fuses a graph; the S-groups of a fused molecule come with its atoms.
     */
    @Override
    protected void fuse0(MoleculeGraph mol, boolean check) {
        super.fuse0(mol, check);
        if (mol instanceof SelectionMolecule) {
            // The atoms of a selection come with only the bonds between them, so they get the
            // implicit H counts of this molecule.
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).valenceCheck();
            }
        }
        if (mol instanceof Molecule && mol != this) {
            Molecule m = (Molecule) mol;
            for (Sgroup sg : m.getSgroupArray()) {
                if (sg.getParentMolecule() == m || sg.getParentMolecule() == null) {
                    addSgroup(sg, true);
                }
            }
        }
    }

    ///////////////////////////////////// cloning ///////////////////////////////

    @Override
    public Molecule clone() {
        return cloneMolecule();
    }

    /**
     * Clones the molecule with its S-groups and properties.
     *
     * @return the clone
     */
    public Molecule cloneMolecule() {
        Molecule m = (Molecule) newInstance();
        clonecopy(m);
        return m;
    }

    /**
     * Clones the molecule together with its document. The clone is the main molecule of the
     * cloned document.
     *
     * @return the clone
     */
    public Molecule cloneMoleculeWithDocument() {
        MDocument doc = getDocument();
        if (doc != null && doc.getMainMoleculeGraph() == this) {
            return (Molecule) doc.cloneDocument().getMainMoleculeGraph();
        }
        return cloneMolecule();
    }

    @Override
    public MoleculeGraph newInstance() {
        Molecule m = new Molecule();
        makeItSimilar(m);
        return m;
    }

    @Override
    public void clonecopy(MoleculeGraph m) {
        if (m instanceof Molecule) {
            Molecule that = (Molecule) m;
            that.removeAllSgroups();
            clonecopyWithoutSgroups(that);
            cloneSgroupsTo(that);
        } else {
            super.clonecopy(m);
        }
    }

    /**
     * Copies the graph, name, comment and import data without the S-groups.
     */
    protected void clonecopyWithoutSgroups(MoleculeGraph m) {
        super.clonecopy(m);
        if (m instanceof Molecule) {
            Molecule that = (Molecule) m;
            that.name = name;
            that.comment = comment;
            that.inputFormat = inputFormat;
            that.startPosition = startPosition;
            that.endPosition = endPosition;
        }
    }

    /**
     * Clones the S-groups whose parent is this molecule into the given clone, in list order.
     */
    private void cloneSgroupsTo(Molecule that) {
        if (sgroupVector == null) {
            return;
        }
        Map<Sgroup, Sgroup> map = new HashMap<Sgroup, Sgroup>();
        for (Sgroup sg : sgroupVector) {
            if (sg.getParentSgroup() == null && sg.getParentMolecule() == this) {
                mapClones(sg, sg.cloneSgroup(that, null), map);
            }
        }
        for (Sgroup sg : sgroupVector) {
            Sgroup c = map.get(sg);
            if (c != null) {
                that.addSgroupToList(c);
            }
        }
    }

    private static void mapClones(Sgroup orig, Sgroup copy, Map<Sgroup, Sgroup> map) {
        map.put(orig, copy);
        for (int i = 0; i < orig.getChildSgroupCount() && i < copy.getChildSgroupCount(); i++) {
            mapClones(orig.getChildSgroup(i), copy.getChildSgroup(i), map);
        }
    }

    @Override
    @Deprecated
    public void clonelesscopy(MoleculeGraph m) {
        super.clonelesscopy(m);
        if (m instanceof Molecule) {
            Molecule that = (Molecule) m;
            that.sgroupVector = sgroupVector != null ? new ArrayList<Sgroup>(sgroupVector) : null;
            that.name = name;
            that.comment = comment;
            that.inputFormat = inputFormat;
        }
    }

    @Override
    protected void makeItSimilar(MoleculeGraph mg) {
        super.makeItSimilar(mg);
        if (mg instanceof Molecule) {
            ((Molecule) mg).inputFormat = inputFormat;
        }
    }

    /**
     * A copied property holding the original molecule gets the copy.
     */
    @Override
    protected boolean fixSelfReferringProperty(MProp prop) {
        Object value = prop.getPropValue();
        if (value != null && value.getClass() == getClass()) {
            propertyContainer.replace(prop, new MMoleculeProp(this));
            return true;
        }
        return false;
    }

    /**
     * Transforms the molecule and the coordinate-dependent parts (brackets, data placement,
     * superatom) of the S-groups whose parent it is. A contracted superatom is an atom of the
     * molecule and carries its group with it.
     */
    @Override
    public void transform(CTransform3D t, boolean hasMirrorSymmetry) {
        super.transform(t, hasMirrorSymmetry);
        for (Sgroup sg : getSgroupArray()) {
            if (sg.getParentMolecule() == this
                    && !(sg instanceof SuperatomSgroup && !((SuperatomSgroup) sg).isExpanded())) {
                sg.transformByParent(t, hasMirrorSymmetry);
            }
        }
    }

    /**
     * Gets the simplified form of the molecule.
     */
    public Molecule getSimplifiedMolecule() {
        return getMostSimplifiedMolecule();
    }

    /**
     * Gets the simplest molecule object holding this structure, this molecule itself.
     */
    protected Molecule getMostSimplifiedMolecule() {
        return this;
    }

    ///////////////////////////////////// views ////////////////////////////////

    /**
     * Creates an empty selection of the kind this molecule needs.
     */
    public SelectionMolecule newSelectionMolecule() {
        return new SelectionMolecule();
    }

    /**
     * Adds the atoms and bonds of this molecule to the selection.
     */
    protected void fillSelectionMolecule(SelectionMolecule selection) {
        for (int i = 0; i < getAtomCount(); i++) {
            selection.add(getAtom(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            selection.add(getBond(i));
        }
    }

    /**
     * Gets the union of the structures as a selection.
     */
    public SelectionMolecule getGraphUnionAsSelection() {
        SelectionMolecule sel = newSelectionMolecule();
        fillSelectionMolecule(sel);
        return sel;
    }

    /**
     * Tells whether this is a reaction.
     */
    public boolean isReaction() {
        return false;
    }

    /**
     * Tells whether the molecule can be a component of a reaction.
     */
    public boolean canBeReactionComponent() {
        return true;
    }

    @Override
    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGearch(this);
    }

    ///////////////////////////////////// graphics objects //////////////////////

    /**
     * Removes the brackets of the S-groups.
     */
    @Override
    public void clearObjects() {
        for (Sgroup sg : getSgroupArray()) {
            sg.clearObjects();
        }
    }

    @Override
    public int getObjectCount() {
        int n = 0;
        for (Sgroup sg : getSgroupArray()) {
            n += sg.getBracketCount();
        }
        return n;
    }

    @Override
    public void removeObject(MObject obj) {
        for (Sgroup sg : getSgroupArray()) {
            sg.removeObject(obj);
        }
    }

    @Override
    public void selectAllObjects(boolean sel) {
        for (Sgroup sg : getSgroupArray()) {
            sg.selectAllObjects(sel);
        }
    }

    /**
     * Gets the brackets of the S-groups.
     */
    @Override
    public List<MObject> getAllObjects() {
        List<MObject> list = new ArrayList<MObject>();
        for (Sgroup sg : getSgroupArray()) {
            if (sg.getBrackets() != null) {
                list.addAll(sg.getBrackets());
            }
        }
        return list;
    }

    ///////////////////////////////////// residues //////////////////////////////

    /**
     * Gets the residue type of a residue symbol.
     *
     * @param symbol the symbol, as "ALA"
     * @return the type, 0 if unknown
     */
    public static int residueTypeOf(String symbol) {
        if (symbol == null) {
            return 0;
        }
        String s = symbol.trim().toUpperCase();
        for (int i = 1; i < RESIDUE_SYMBOLS.length; i++) {
            if (RESIDUE_SYMBOLS[i].equals(s)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Gets the symbol of a residue type.
     *
     * @param type the residue type
     * @return the symbol, or null if the type is unknown
     */
    public static String residueSymbolOf(int type) {
        return type > 0 && type < RESIDUE_SYMBOLS.length ? RESIDUE_SYMBOLS[type] : null;
    }

    ///////////////////////////////////// serialization /////////////////////////

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        int n = getSgroupCount();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            out.writeObject(sgroupVector.get(i));
        }
        out.writeObject(name);
        out.writeObject(comment);
        out.writeObject(inputFormat);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize Molecule with future version (" + version + ")");
        }
        int n = in.readInt();
        sgroupVector = n != 0 ? new ArrayList<Sgroup>(n) : null;
        for (int i = 0; i < n; i++) {
            sgroupVector.add((Sgroup) in.readObject());
        }
        name = (String) in.readObject();
        comment = (String) in.readObject();
        inputFormat = (String) in.readObject();
        startPosition = -1;
        endPosition = -1;
    }
}
