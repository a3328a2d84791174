package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.RxnMoleculeGearch;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MStringProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reaction: reactant, product and agent molecules (the components) and a
 * reaction arrow. The atoms and bonds of the reaction are those of its
 * components, indexed reactants first, then products, then agents.
 */
public class RxnMolecule extends Molecule {

    private static final long serialVersionUID = 6436563389431235437L;

    /** Component type of the reactants. */
    public static final int REACTANTS = 0;

    /** Component type of the products. */
    public static final int PRODUCTS = 1;

    /** Component type of the agents. */
    public static final int AGENTS = 2;

    /** Arrow type: single arrow. */
    private static final int REGULAR_SINGLE = 0;

    /** Names of the arrow types, by type. */
    private static final String[] ARROW_TYPE_NAMES = {
        "DEFAULT", "RESONANCE", "RETROSYNTHETIC", "EQUILIBRIUM"
    };

    /** The components by type. */
    private transient List<List<Molecule>> components = newComponentLists();

    /** Tail and head of the arrow, null if not set. */
    private transient DPoint3[] arrowPoints = null;

    /** The arrow as a graphics object, null until asked for or set. */
    private transient MRArrow itsArrow = null;

    private transient int arrowType = REGULAR_SINGLE;

    /** The steps of a multistep reaction by their arrows, null for one step. */
    private transient Map<MRArrow, RxnMolecule> steps = null;

    /** The union of the components, valid while unionCC equals the change count. */
    private transient SelectionMolecule union = null;
    private transient long unionCC = -1;

    /**
     * Creates an empty reaction.
     */
    public RxnMolecule() {
        super();
    }

    private static List<List<Molecule>> newComponentLists() {
        List<List<Molecule>> lists = new ArrayList<List<Molecule>>(3);
        for (int i = 0; i < 3; i++) {
            lists.add(new ArrayList<Molecule>());
        }
        return lists;
    }

    /**
     * Gets the reaction of a structure: the structure itself, or the root of an R-group
     * structure.
     *
     * @return the reaction, or null if the structure is not a reaction
     */
    public static RxnMolecule getReaction(MoleculeGraph mol) {
        if (mol instanceof RxnMolecule) {
            return (RxnMolecule) mol;
        }
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRoot() instanceof RxnMolecule) {
            return (RxnMolecule) ((RgMolecule) mol).getRoot();
        }
        return null;
    }

    /**
     * Creates a reaction from a structure and an arrow. Each fragment becomes a reactant
     * if its centre lies before the arrow's tail, a product if after its head, an agent
     * otherwise. A molecule given is used up.
     *
     * @param mol the structure
     * @param arrow tail and head of the arrow
     * @return the reaction
     */
    public static RxnMolecule createReaction(MoleculeGraph mol, DPoint3[] arrow) {
        return createReaction(mol, arrow, REGULAR_SINGLE);
    }

    /**
     * Creates a reaction from a structure, an arrow and an arrow type.
     *
     * @see #createReaction(MoleculeGraph, DPoint3[])
     */
    public static RxnMolecule createReaction(MoleculeGraph mol, DPoint3[] arrow, int arrowType) {
        RxnMolecule rxn = new RxnMolecule();
        rxn.setDim(mol.getDim());
        rxn.setAbsStereo(mol.isAbsStereo());
        if (mol instanceof Molecule) {
            Molecule m = (Molecule) mol;
            rxn.setName(m.getName());
            rxn.setComment(m.getComment());
            rxn.setInputFormat(m.getInputFormat());
        }
        rxn.setReactionArrow(arrow);
        rxn.arrowType = arrowType;
        rxn.distribute(mol);
        return rxn;
    }

    ///////////////////////////////////// components //////////////////////////

    /**
     * Gets the number of components of a type.
     *
     * @param type {@link #REACTANTS}, {@link #PRODUCTS} or {@link #AGENTS}
     */
    public int getComponentCount(int type) {
        return components.get(type).size();
    }

    /**
     * Gets a component.
     *
     * @param type the component type
     * @param i the index within the type
     */
    public Molecule getComponent(int type, int i) {
        return components.get(type).get(i);
    }

    /**
     * Adds a component. The molecule becomes a child of this reaction.
     *
     * @param m the molecule
     * @param type the component type
     * @return the index of the component within its type
     */
    public int addComponent(Molecule m, int type) {
        if (!m.canBeReactionComponent()) {
            throw new IllegalArgumentException("Cannot add " + m.getClass().getName() + " as a reaction component");
        }
        m.setSupergraph(superGraph);
        m.parentGraph = this;
        components.get(type).add(m);
        addSgroupsOf(m);
        fixDocument(m);
        resetCtab();
        return components.get(type).size() - 1;
    }

    /**
     * Removes a component. The molecule is detached from this reaction.
     *
     * @param type the component type
     * @param i the index within the type
     */
    public void removeComponent(int type, int i) {
        Molecule m = components.get(type).remove(i);
        removeSgroupsOf(m);
        m.parentGraph = null;
        m.setSupergraph(m);
        resetCtab();
    }

    /**
     * Removes the components that have no atoms.
     */
    public void removeEmptyComponents() {
        for (int type = 0; type < 3; type++) {
            for (int i = getComponentCount(type) - 1; i >= 0; i--) {
                if (getComponent(type, i).isEmpty()) {
                    removeComponent(type, i);
                }
            }
        }
    }

    /**
     * Gets the identifier of a component: its type in the high, its index in the low 32 bits.
     *
     * @return the identifier, -1 if the molecule is no component of this reaction
     */
    public long getComponentID(Molecule m) {
        for (int type = 0; type < 3; type++) {
            int i = components.get(type).indexOf(m);
            if (i >= 0) {
                return ((long) type << 32) | i;
            }
        }
        return -1;
    }

    /**
     * Gets the component type of an identifier.
     */
    public int getComponentType(long id) {
        return (int) (id >> 32);
    }

    /**
     * Gets the component flags of an identifier, the component type.
     */
    public int getComponentFlags(long id) {
        return getComponentType(id);
    }

    /**
     * Gets the index within its type of an identifier.
     */
    public int getComponentIndex(long id) {
        return (int) (id & 0xffffffffL);
    }

    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }

    public Molecule getReactant(int i) {
        return getComponent(REACTANTS, i);
    }

    public Molecule[] getReactants() {
        return components.get(REACTANTS).toArray(new Molecule[0]);
    }

    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }

    public Molecule getProduct(int i) {
        return getComponent(PRODUCTS, i);
    }

    public Molecule[] getProducts() {
        return components.get(PRODUCTS).toArray(new Molecule[0]);
    }

    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }

    public Molecule getAgent(int i) {
        return getComponent(AGENTS, i);
    }

    public Molecule[] getAgents() {
        return components.get(AGENTS).toArray(new Molecule[0]);
    }

    /**
     * Gets all components: reactants, products, then agents.
     */
    public Molecule[] getAllFragments() {
        List<Molecule> all = new ArrayList<Molecule>();
        for (List<Molecule> list : components) {
            all.addAll(list);
        }
        return all.toArray(new Molecule[all.size()]);
    }

    /**
     * Tells whether reactants or products are missing.
     */
    public boolean isIncompleteReaction() {
        return getReactantCount() == 0 || getProductCount() == 0;
    }

    /**
     * Sets the steps of a multistep reaction: each step is a reaction keyed by its arrow.
     */
    public void setMSLogic(Map<MRArrow, RxnMolecule> steps) {
        this.steps = steps;
    }

    /**
     * Gets the steps of a multistep reaction.
     *
     * @return the step reactions, or null for a reaction of one step
     */
    public ArrayList getReactionSteps() {
        return steps != null && steps.size() > 1 ? new ArrayList<RxnMolecule>(steps.values()) : null;
    }

    /**
     * Tells whether the reaction has one step.
     */
    public boolean isSingleStepReaction() {
        return getReactionSteps() == null;
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    /**
     * A reaction cannot be a component of another reaction.
     */
    @Override
    public boolean canBeReactionComponent() {
        return false;
    }

    ///////////////////////////////////// arrow ///////////////////////////////

    /**
     * Gets the tail and head of the arrow. An unset arrow is placed first.
     */
    public DPoint3[] getReactionArrow() {
        if (itsArrow != null && itsArrow.getPointCount() >= 2) {
            return new DPoint3[] {itsArrow.getPoint(0).getLocation(), itsArrow.getPoint(1).getLocation()};
        }
        if (arrowPoints == null) {
            recalcReactionArrow();
        }
        return new DPoint3[] {new DPoint3(arrowPoints[0]), new DPoint3(arrowPoints[1])};
    }

    /**
     * Gets the arrow as a graphics object.
     *
     * @param create true to create it from the arrow points if there is none
     * @return the arrow, or null if there is none and create is false
     */
    public MRArrow getReactionArrow(boolean create) {
        if (itsArrow == null && create) {
            DPoint3[] p = getReactionArrow();
            itsArrow = new MRArrow(new MPoint(p[0].x, p[0].y, p[0].z), new MPoint(p[1].x, p[1].y, p[1].z));
            itsArrow.setType(arrowType);
        }
        return itsArrow;
    }

    /**
     * Gets the arrow as a graphics object, created if needed.
     */
    public MRArrow getItsArrow() {
        return getReactionArrow(true);
    }

    /**
     * Sets the tail and head of the arrow.
     */
    public void setReactionArrow(DPoint3[] arrow) {
        if (arrow == null) {
            arrowPoints = null;
            itsArrow = null;
            return;
        }
        arrowPoints = new DPoint3[] {new DPoint3(arrow[0]), new DPoint3(arrow[1])};
        if (itsArrow != null && itsArrow.getPointCount() >= 2) {
            itsArrow.getPoint(0).setLocation(arrowPoints[0]);
            itsArrow.getPoint(1).setLocation(arrowPoints[1]);
        }
    }

    /**
     * Sets the arrow object; its points and type become the reaction's.
     */
    public void setReactionArrow(MRArrow arrow) {
        itsArrow = arrow;
        if (arrow != null) {
            arrowPoints = new DPoint3[] {arrow.getPoint(0).getLocation(), arrow.getPoint(1).getLocation()};
            arrowType = arrow.getType();
        }
    }

    /**
     * Sets the end points of the arrow.
     */
    public void setReactionArrowEndPoints(DPoint3[] points) {
        setReactionArrow(points);
    }

    /**
     * Places the arrow between the reactants and the products.
     */
    public void setReactionArrow() {
        recalcReactionArrow();
    }

    /**
     * Places the arrow if it is not set.
     */
    public void setReactionArrow0() {
        if (arrowPoints == null && itsArrow == null) {
            recalcReactionArrow();
        }
    }

    /**
     * Places the arrow between the right edge of the reactants and the left edge of the
     * products, at their mean height. Without components on one side the arrow gets the
     * standard bond length.
     */
    public void recalcReactionArrow() {
        double[] r = bounds(REACTANTS);
        double[] p = bounds(PRODUCTS);
        double len = 1.54;
        double x1;
        double x2;
        double y;
        if (r != null && p != null) {
            x1 = r[1];
            x2 = p[0];
            y = (r[2] + r[3] + p[2] + p[3]) / 4;
            if (x2 - x1 < len) {
                double mid = (x1 + x2) / 2;
                x1 = mid - len / 2;
                x2 = mid + len / 2;
            }
        } else if (r != null) {
            x1 = r[1] + len / 2;
            x2 = x1 + len;
            y = (r[2] + r[3]) / 2;
        } else if (p != null) {
            x2 = p[0] - len / 2;
            x1 = x2 - len;
            y = (p[2] + p[3]) / 2;
        } else {
            x1 = 0;
            x2 = len;
            y = 0;
        }
        setReactionArrow(new DPoint3[] {new DPoint3(x1, y, 0), new DPoint3(x2, y, 0)});
    }

    /**
     * The box {xmin, xmax, ymin, ymax} of the atoms of the components of a type, null if
     * they have no atoms.
     */
    private double[] bounds(int type) {
        double[] b = null;
        for (Molecule m : components.get(type)) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (b == null) {
                    b = new double[] {a.getX(), a.getX(), a.getY(), a.getY()};
                } else {
                    b[0] = Math.min(b[0], a.getX());
                    b[1] = Math.max(b[1], a.getX());
                    b[2] = Math.min(b[2], a.getY());
                    b[3] = Math.max(b[3], a.getY());
                }
            }
        }
        return b;
    }

    /**
     * Gets the arrow type.
     *
     * @return 0 for a single, 1 for a resonance, 2 for a retrosynthetic, 3 for an equilibrium
     *         arrow
     */
    public int getReactionArrowType() {
        return arrowType;
    }

    public void setReactionArrowType(int type) {
        arrowType = type;
        if (itsArrow != null) {
            itsArrow.setType(type);
        }
    }

    /**
     * Sets the arrow type by name or number.
     */
    public void setReactionArrowType(String type) {
        String t = type.trim();
        for (int i = 0; i < ARROW_TYPE_NAMES.length; i++) {
            if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(t)) {
                setReactionArrowType(i);
                return;
            }
        }
        try {
            setReactionArrowType(Integer.parseInt(t));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown reaction arrow type: " + type);
        }
    }

    /**
     * Gets the name of the arrow type.
     */
    public String getReactionArrowTypeName() {
        return arrowType >= 0 && arrowType < ARROW_TYPE_NAMES.length
                ? ARROW_TYPE_NAMES[arrowType] : ARROW_TYPE_NAMES[0];
    }

    /**
     * Gets the arrow as properties: its type name and the coordinates of its tail (x1, y1,
     * z1) and head (x2, y2, z2).
     */
    public MPropertyContainer getArrowAsProperty() {
        MPropertyContainer props = new MPropertyContainer();
        DPoint3[] p = getReactionArrow();
        props.set("type", new MStringProp(getReactionArrowTypeName()));
        props.set("x1", new MDoubleProp(p[0].x));
        props.set("y1", new MDoubleProp(p[0].y));
        props.set("z1", new MDoubleProp(p[0].z));
        props.set("x2", new MDoubleProp(p[1].x));
        props.set("y2", new MDoubleProp(p[1].y));
        props.set("z2", new MDoubleProp(p[1].z));
        return props;
    }

    /**
     * Sorts the components again by the current arrow.
     */
    public void rebuildStructures() {
        rebuildStructures(getReactionArrow(), arrowType);
    }

    /**
     * Sorts the components by a new arrow: each becomes a reactant, product or agent by the
     * place of its centre (of its location if it is empty). A component of several fragments
     * is split into one component per fragment.
     *
     * @param arrow tail and head of the arrow
     * @param type the arrow type
     */
    public void rebuildStructures(DPoint3[] arrow, int type) {
        setReactionArrow(arrow);
        setReactionArrowType(type);
        List<Molecule> all = new ArrayList<Molecule>();
        for (Molecule m : getAllFragments()) {
            if (m.getFragCount(FRAG_KEEPING_SGROUPS) > 1) {
                removeSgroupsOf(m);
                Collections.addAll(all, m.findFrags(Molecule.class, FRAG_KEEPING_SGROUPS));
            } else {
                all.add(m);
            }
        }
        for (List<Molecule> list : components) {
            list.clear();
        }
        for (Molecule m : all) {
            DPoint3 c = m.isEmpty() ? m.getLocation() : m.calcCenter();
            if (m.parentGraph == this) {
                components.get(determineType(c.x, c.y, c.z)).add(m);
            } else {
                addComponent(m, determineType(c.x, c.y, c.z));
            }
        }
        resetCtab();
    }

    /**
     * Adds the fragments of a structure as components by their place relative to the arrow.
     */
    private void distribute(MoleculeGraph mol) {
        Molecule whole;
        if (mol instanceof Molecule && !(mol instanceof RxnMolecule) && !(mol instanceof RgMolecule)) {
            whole = (Molecule) mol;
        } else {
            whole = new Molecule();
            whole.setDim(mol.getDim());
            whole.fuse(mol.getGraphUnion(), false);
        }
        if (whole.isEmpty()) {
            return;
        }
        Molecule[] frags = whole.findFrags(Molecule.class, FRAG_KEEPING_SGROUPS);
        for (Molecule frag : frags) {
            DPoint3 c = frag.calcCenter();
            addComponent(frag, determineType(c.x, c.y, c.z));
        }
    }

    /**
     * Tells the component type of a place by its projection onto the arrow: before the tail
     * it is a reactant, after the head a product, between them an agent.
     *
     * @return {@link #REACTANTS}, {@link #PRODUCTS} or {@link #AGENTS}
     */
    public int determineType(double x, double y, double z) {
        DPoint3[] a = getReactionArrow();
        double dx = a[1].x - a[0].x;
        double dy = a[1].y - a[0].y;
        double len2 = dx * dx + dy * dy;
        double t = len2 > 0 ? ((x - a[0].x) * dx + (y - a[0].y) * dy) / len2 : x - a[0].x;
        if (t < 0) {
            return REACTANTS;
        }
        return t > 1 ? PRODUCTS : AGENTS;
    }

    ///////////////////////////////////// graph: the union of the components //

    /**
     * Gets the union of the components as a selection.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        if (union == null || unionCC != grinvCC) {
            SelectionMolecule sel = new SelectionMolecule();
            fillSelectionMolecule(sel);
            union = sel;
            unionCC = grinvCC;
        }
        return union;
    }

    @Override
    protected void fillSelectionMolecule(SelectionMolecule selection) {
        for (Molecule m : getAllFragments()) {
            m.fillSelectionMolecule(selection);
        }
    }

    @Override
    public int getAtomCount() {
        return getGraphUnion().getAtomCount();
    }

    @Override
    public MolAtom getAtom(int i) {
        return getGraphUnion().getAtom(i);
    }

    @Override
    public int getBondCount() {
        return getGraphUnion().getBondCount();
    }

    @Override
    public MolBond getBond(int i) {
        return getGraphUnion().getBond(i);
    }

    @Override
    public int indexOf(MolAtom a) {
        return getGraphUnion().indexOf(a);
    }

    @Override
    public int indexOf(MolBond b) {
        return getGraphUnion().indexOf(b);
    }

    @Override
    public int[][] getCtab() {
        return getGraphUnion().getCtab();
    }

    @Override
    public BondTable getBondTable() {
        return getGraphUnion().getBondTable();
    }

    @Override
    protected boolean isRealAtomParent() {
        return false;
    }

    @Override
    protected int getSubGraphCount() {
        int n = 0;
        for (Molecule m : getAllFragments()) {
            n += m.getSubGraphCount();
        }
        return n;
    }

    @Override
    protected void getSubGraphs(MoleculeGraph[] arr, int offset) {
        for (Molecule m : getAllFragments()) {
            m.getSubGraphs(arr, offset);
            offset += m.getSubGraphCount();
        }
    }

    /**
     * Adds an atom as a new component, placed by its position relative to the arrow.
     */
    @Override
    public void add(MolAtom atom) {
        Molecule m = new Molecule();
        m.setDim(getDim());
        m.add(atom);
        addComponent(m, determineType(atom.getX(), atom.getY(), atom.getZ()));
    }

    /**
     * Adds a bond. A bond joining two components merges the second into the first.
     */
    @Override
    public void add(MolBond bond) {
        MoleculeGraph g1 = bond.getAtom1().getParent();
        MoleculeGraph g2 = bond.getAtom2().getParent();
        if (g1 != g2 && g1 instanceof Molecule && g2 instanceof Molecule) {
            long id2 = getComponentID((Molecule) g2);
            if (id2 >= 0 && getComponentID((Molecule) g1) >= 0) {
                Sgroup[] sgroups = ((Molecule) g2).getSgroupArray();
                removeComponent(getComponentType(id2), getComponentIndex(id2));
                MoleculeUtil.fuse((Molecule) g1, (Molecule) g2);
                for (Sgroup sg : sgroups) {
                    ((Molecule) g1).addSgroup(sg, true);
                }
            }
        }
        if (g1 instanceof Molecule && getComponentID((Molecule) g1) >= 0) {
            g1.add(bond);
        } else {
            throw new IllegalArgumentException("The bond's atoms are not in the reaction.");
        }
    }

    @Override
    void removeAtom0(MolAtom atom, int flags) {
        MoleculeGraph g = atom.getParent();
        if (g instanceof Molecule && getComponentID((Molecule) g) >= 0) {
            ((Molecule) g).removeAtom0(atom, flags);
        }
    }

    @Override
    protected void removeBond(MolBond bond, int flags) {
        MoleculeGraph g = bond.getParent();
        if (g instanceof Molecule && getComponentID((Molecule) g) >= 0) {
            ((Molecule) g).removeBond(bond, flags);
        }
    }

    @Override
    public void removeAll() {
        for (Molecule m : getAllFragments()) {
            m.parentGraph = null;
            m.setSupergraph(m);
        }
        components = newComponentLists();
        super.removeAll();
    }

    @Override
    public void clearForImport(String type) {
        removeAll();
        super.clearForImport(type);
        arrowPoints = null;
        itsArrow = null;
        arrowType = REGULAR_SINGLE;
    }

    @Override
    protected void fuse0(MoleculeGraph mol, boolean check) {
        RxnMolecule rxn = getReaction(mol);
        if (rxn != null) {
            for (int type = 0; type < 3; type++) {
                for (Molecule m : rxn.components.get(type).toArray(new Molecule[0])) {
                    addComponent(m, type);
                }
            }
            resetCtab();
        } else {
            Molecule m = new Molecule();
            m.setDim(mol.getDim());
            m.fuse(mol, false);
            distribute(m);
        }
    }

    @Override
    public void setDim(int dim) {
        super.setDim(dim);
        for (Molecule m : getAllFragments()) {
            m.setDim(dim);
        }
    }

    @Override
    public void transform(CTransform3D t, boolean hasMirrorSymmetry) {
        super.transform(t, hasMirrorSymmetry);
        for (Molecule m : getAllFragments()) {
            m.transform(t, hasMirrorSymmetry);
        }
        if (arrowPoints != null) {
            t.transform(arrowPoints[0]);
            t.transform(arrowPoints[1]);
        }
        MDocument doc = getDocument();
        if (itsArrow != null && (doc == null || doc.indexOf(itsArrow) < 0)) {
            itsArrow.transform(t, 0, null);
        }
    }

    ///////////////////////////////////// graphics objects ////////////////////

    /**
     * Gets the arrow if it is set and is not an object of the document itself.
     */
    private MRArrow getEmbeddedArrow() {
        if (itsArrow == null && arrowPoints == null) {
            return null;
        }
        MRArrow arrow = getReactionArrow(true);
        MDocument doc = getDocument();
        if (doc != null) {
            for (int i = 0; i < doc.getObjectCount(); i++) {
                if (doc.getObject(i) == arrow) {
                    return null;
                }
            }
        }
        return arrow;
    }

    /**
     * Gets the brackets of the S-groups and the arrow, unless the document holds the arrow.
     */
    @Override
    public List<MObject> getAllObjects() {
        List<MObject> list = super.getAllObjects();
        MRArrow arrow = getEmbeddedArrow();
        if (arrow != null) {
            list.add(arrow);
        }
        return list;
    }

    @Override
    public int getObjectCount() {
        return super.getObjectCount() + (getEmbeddedArrow() != null ? 1 : 0);
    }

    /**
     * Removing the arrow leaves the reaction without one.
     */
    @Override
    public void removeObject(MObject obj) {
        super.removeObject(obj);
        if (obj != null && obj == itsArrow) {
            itsArrow = null;
            arrowPoints = null;
        }
    }

    @Override
    public void selectAllObjects(boolean sel) {
        super.selectAllObjects(sel);
        MRArrow arrow = getEmbeddedArrow();
        if (arrow != null) {
            arrow.setSelected(sel);
        }
    }

    @Override
    public void clearObjects() {
        super.clearObjects();
        itsArrow = null;
        arrowPoints = null;
    }

    ///////////////////////////////////// cloning /////////////////////////////

    @Override
    public RxnMolecule clone() {
        RxnMolecule r = new RxnMolecule();
        clonecopy(r);
        return r;
    }

    @Override
    public MoleculeGraph newInstance() {
        RxnMolecule r = new RxnMolecule();
        makeItSimilar(r);
        return r;
    }

    @Override
    public void clonecopy(MoleculeGraph m) {
        if (m instanceof RxnMolecule) {
            RxnMolecule that = (RxnMolecule) m;
            that.removeAll();
            that.removeAllSgroups();
            clonecopyWithoutSgroups(that);
            for (int type = 0; type < 3; type++) {
                for (Molecule c : components.get(type)) {
                    Molecule copy = c.cloneMolecule();
                    that.addComponent(copy, type);
                }
            }
            that.removeAllSgroups();
            for (int type = 0; type < 3; type++) {
                for (int i = 0; i < getComponentCount(type); i++) {
                    that.addSgroupClones(this, getComponent(type, i), that.getComponent(type, i));
                }
            }
            that.arrowPoints = arrowPoints == null && itsArrow == null ? null : getReactionArrow();
            that.arrowType = arrowType;
        } else {
            Molecule all = m instanceof Molecule ? (Molecule) m : null;
            m.removeAll();
            for (Molecule c : getAllFragments()) {
                Molecule copy = c.cloneMolecule();
                Sgroup[] sgroups = copy.getSgroupArray();
                if (all != null && !(all instanceof RgMolecule)) {
                    MoleculeUtil.fuse(all, copy);
                    for (Sgroup sg : sgroups) {
                        all.addSgroup(sg, true);
                    }
                } else {
                    m.fuse(copy, false);
                }
            }
        }
    }

    @Override
    protected MoleculeGraphGearch createGearch() {
        return new RxnMoleculeGearch(this);
    }

    ///////////////////////////////////// serialization ///////////////////////

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0); // version
        for (int type = 0; type < 3; type++) {
            List<Molecule> list = components.get(type);
            out.writeInt(list.size());
            for (Molecule m : list) {
                out.writeObject(m);
            }
        }
        out.writeObject(arrowPoints == null && itsArrow == null ? null : getReactionArrow());
        out.writeInt(arrowType);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize RxnMolecule with future version (" + version + ")");
        }
        components = newComponentLists();
        for (int type = 0; type < 3; type++) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                components.get(type).add((Molecule) in.readObject());
            }
        }
        arrowPoints = (DPoint3[]) in.readObject();
        arrowType = in.readInt();
        unionCC = -1;
    }
}
