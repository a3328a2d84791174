package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a CDX document. {@link CDXParser} turns the bytes into a tree of {@link CDXObject}s, and
 * this module builds from the tree what {@link CDXExport} writes: the fragments with their atoms,
 * bonds, charges and stereo, the bracketed and abbreviated S-groups, R-groups, the reaction steps,
 * and the text boxes, arrows, rectangles, ovals and brackets of the document. CDX is read only as a
 * whole document; readMol always throws.
 */
public class CDXImport extends MolImportModule {

    private static final int PAGE = 0x8001;
    private static final int GROUP = 0x8002;
    private static final int FRAGMENT = 0x8003;
    private static final int NODE = 0x8004;
    private static final int BOND = 0x8005;
    private static final int TEXT = 0x8006;
    private static final int GRAPHIC = 0x8007;
    private static final int ALTERNATIVE_GROUP = 0x800a;
    private static final int REACTION = 0x800d;
    private static final int REACTION_STEP = 0x800e;
    private static final int BRACKETED_GROUP = 0x8017;
    private static final int BRACKET_ATTACHMENT = 0x8018;
    private static final int STYLE_RUN = 258;

    /**
     * Coordinate units of a bond when the document gives no bond length: the 30 points that
     * CDXExport gives a bond of 1.54.
     */
    private static final double DEFAULT_BOND_LENGTH = 30.0 * 65536.0;

    /**
     * Head length and width of an imported arrow.
     */
    private static final double HEAD_LENGTH = 0.8;
    private static final double HEAD_WIDTH = 0.5;

    /**
     * Bracket usages and the S-group types they are read as.
     */
    private static final String[] USAGES = {
        "SRU", "Monomer", "Mer", "Copolymer", "CopolymerAlternating", "CopolymerRandom",
        "CopolymerBlock", "Crosslink", "Graft", "Modification", "Component", "MixtureUnordered",
        "MixtureOrdered", "MultipleGroup", "Generic", "Anypolymer"
    };
    private static final SgroupType[] USAGE_TYPES = {
        SgroupType.SRU, SgroupType.MONOMER, SgroupType.MER, SgroupType.COPOLYMER,
        SgroupType.COPOLYMER_ALT, SgroupType.COPOLYMER_RAN, SgroupType.COPOLYMER_BLK,
        SgroupType.CROSSLINK, SgroupType.GRAFT, SgroupType.MODIFICATION, SgroupType.COMPONENT,
        SgroupType.MIXTURE, SgroupType.FORMULATION, SgroupType.MULTIPLE, SgroupType.GENERIC,
        SgroupType.ANY
    };

    /**
     * Bond orders, indexed by bond type; an order not listed reads as a single bond.
     */
    private static final String[] ORDERS = {
        "any", "1", "2", "3", "1.5", "1 2", "1 1.5", "2 1.5", null, "dative"
    };

    /**
     * Radicals, indexed by the radical value of the atom.
     */
    private static final String[] RADICALS = {null, "Doublet", "Singlet", "Triplet"};

    /**
     * Reacting center values, indexed by the value shifted into the bond flags.
     */
    private static final String[] PARTICIPATIONS = {
        "Unspecified", "ReactionCenter", "MakeOrBreak", "ChangeType", "MakeAndChange",
        "NotReactionCenter", "NoChange", "Unmapped"
    };

    /**
     * Arrow types, indexed by the reaction arrow type.
     */
    private static final String[] ARROWS = {"FullHead", "Resonance", "RetroSynthetic", "Equilibrium"};

    /**
     * Bracket graphics: the index modulo 3 is the bracket type, and from 3 on the bracket has one
     * side.
     */
    private static final String[] BRACKETS = {"RoundPair", "SquarePair", "CurlyPair", "Round", "Square", "Curly"};

    /**
     * The parsed document; set by initMolImport.
     */
    private transient CDXObject root;
    /**
     * Length in molecule units of one coordinate unit.
     */
    private transient double scale;
    private transient Color[] colors;
    private transient boolean threeDimensional;
    /**
     * Atoms and bonds by their object ids.
     */
    private final transient Map<String, MolAtom> atoms = new HashMap<String, MolAtom>();
    private final transient Map<String, MolBond> bonds = new HashMap<String, MolBond>();
    /**
     * For an abbreviated group: the inner atom that each bond to the group node ends at, by bond
     * id, and the inner atom that other bonds to the node end at, by node id.
     */
    private final transient Map<String, MolAtom> attachments = new HashMap<String, MolAtom>();
    private final transient Map<String, MolAtom> superatoms = new HashMap<String, MolAtom>();
    /**
     * Graphics by id, and the ids of those that belong to a reaction step or an S-group.
     */
    private final transient Map<String, CDXObject> graphics = new HashMap<String, CDXObject>();
    private final transient Set<String> usedGraphics = new HashSet<String>();

    /**
     * Not supported, as CDX is read as a document only.
     */
    @Override
    public boolean readMol(Molecule mol) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Method is not supported for CDX format.");
    }

    @Override
    public Molecule createMol() {
        return new Molecule();
    }

    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Parses the raw bytes of the record.
     */
    @Override
    public void initMolImport(MRecord mrec, String options) throws MolFormatException, IOException {
        byte[] bytes = mrec.getMolBytes();
        if (bytes == null) {
            throw new MolFormatException("No CDX data in the record");
        }
        root = CDXParser.parseCDX(bytes);
    }

    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        atoms.clear();
        bonds.clear();
        attachments.clear();
        superatoms.clear();
        graphics.clear();
        usedGraphics.clear();
        threeDimensional = false;
        String bondLength = (String) root.getProperty("BondLength");
        scale = MolBond.CCLENGTH / (bondLength != null ? Double.parseDouble(bondLength) : DEFAULT_BOND_LENGTH);
        colors = (Color[]) root.getProperty("colors");

        List<CDXObject> objects = new ArrayList<CDXObject>();
        for (CDXObject page = root.firstChild(); page != null; page = page.Next()) {
            if (page.Type() == PAGE) {
                collect(page, objects);
            }
        }
        List<CDXObject> steps = new ArrayList<CDXObject>();
        for (CDXObject o : objects) {
            if (o.Type() == GRAPHIC) {
                graphics.put(o.ID(), o);
            } else if (o.Type() == REACTION) {
                for (CDXObject step = o.firstChild(); step != null; step = step.Next()) {
                    if (step.Type() == REACTION_STEP) {
                        steps.add(step);
                        usedGraphics.addAll(Arrays.asList(ids(step, "ReactionStepArrows")));
                    }
                }
            } else if (o.Type() == BRACKETED_GROUP) {
                for (CDXObject ref = o.firstChild(); ref != null; ref = ref.Next()) {
                    if (ref.Type() == BRACKET_ATTACHMENT) {
                        usedGraphics.add((String) ref.getProperty("GraphicID"));
                    }
                }
            }
        }

        Molecule main = steps.isEmpty() ? readMolecule(objects) : readReaction(objects, steps);
        for (CDXObject o : objects) {
            if (o.Type() == BRACKETED_GROUP) {
                readSgroup(o);
            }
        }
        main.setDim(threeDimensional ? 3 : 2);
        doc.setMainMoleculeGraph(main);
        for (CDXObject o : objects) {
            MObject mobj = null;
            if (o.Type() == TEXT) {
                mobj = readTextBox(o);
            } else if (o.Type() == GRAPHIC && !usedGraphics.contains(o.ID())) {
                mobj = readGraphic(o);
            }
            if (mobj != null) {
                doc.addObject(mobj);
            }
        }
        doc.setInputFormat("cdx");
        main.setInputFormat("cdx");
        return doc;
    }

    /**
     * Lists the objects of a page, those of its groups included.
     */
    private void collect(CDXObject parent, List<CDXObject> objects) {
        for (CDXObject o = parent.firstChild(); o != null; o = o.Next()) {
            if (o.Type() == GROUP) {
                collect(o, objects);
            } else {
                objects.add(o);
            }
        }
    }

    /**
     * Reads all fragments into one molecule, and the alternative groups as its R-groups.
     */
    private Molecule readMolecule(List<CDXObject> objects) {
        Molecule mol = new Molecule();
        RgMolecule rgmol = null;
        for (CDXObject o : objects) {
            if (o.Type() == FRAGMENT) {
                readFragment(o, mol, false);
            } else if (o.Type() == ALTERNATIVE_GROUP) {
                if (rgmol == null) {
                    rgmol = new RgMolecule();
                }
                // The object id is the R-group number.
                for (CDXObject f = o.firstChild(); f != null; f = f.Next()) {
                    if (f.Type() == FRAGMENT) {
                        Molecule member = new Molecule();
                        readFragment(f, member, false);
                        rgmol.addRgroup(Integer.parseInt(o.ID()), member);
                    }
                }
            }
        }
        if (rgmol != null) {
            rgmol.setRoot(mol);
            return rgmol;
        }
        return mol;
    }

    /**
     * Reads each fragment as a component of the reaction: the reactants, products and the objects
     * above the arrow of every step, and the fragments of no step as agents. The arrow of the first
     * step becomes the reaction arrow.
     */
    private RxnMolecule readReaction(List<CDXObject> objects, List<CDXObject> steps) {
        RxnMolecule rxn = new RxnMolecule();
        Map<String, Molecule> fragments = new HashMap<String, Molecule>();
        for (CDXObject o : objects) {
            if (o.Type() == FRAGMENT) {
                Molecule mol = new Molecule();
                readFragment(o, mol, false);
                fragments.put(o.ID(), mol);
            }
        }
        String[] roles = {"ReactionStepReactants", "ReactionStepProducts", "ReactionStepObjectsAboveArrow"};
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS};
        for (CDXObject step : steps) {
            for (int r = 0; r < roles.length; r++) {
                for (String id : ids(step, roles[r])) {
                    Molecule mol = fragments.remove(id);
                    if (mol != null) {
                        rxn.addComponent(mol, types[r]);
                    }
                }
            }
            readAtomMap(ids(step, "ReactionStepAtomMap"));
        }
        for (Molecule mol : fragments.values()) {
            rxn.addComponent(mol, RxnMolecule.AGENTS);
        }
        String[] arrows = ids(steps.get(0), "ReactionStepArrows");
        CDXObject arrow = arrows.length > 0 ? graphics.get(arrows[0]) : null;
        if (arrow != null && arrow.hasProp("BoundingBox")) {
            double[] b = box(arrow, "BoundingBox");
            // The head is the first corner of the box.
            rxn.setReactionArrow(new DPoint3[] {new DPoint3(b[2], b[3], 0), new DPoint3(b[0], b[1], 0)});
            rxn.setReactionArrowType(Math.max(0, Arrays.asList(ARROWS).indexOf(arrow.getProperty("ArrowType"))));
        }
        return rxn;
    }

    /**
     * Gives each pair of mapped atoms a common map number.
     */
    private void readAtomMap(String[] pairs) {
        int next = 0;
        for (MolAtom atom : atoms.values()) {
            next = Math.max(next, atom.getAtomMap());
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            MolAtom a1 = atoms.get(pairs[i]);
            MolAtom a2 = atoms.get(pairs[i + 1]);
            if (a1 != null && a2 != null) {
                int map = a1.getAtomMap() > 0 ? a1.getAtomMap() : a2.getAtomMap() > 0 ? a2.getAtomMap() : ++next;
                a1.setAtomMap(map);
                a2.setAtomMap(map);
            }
        }
    }

    /**
     * Reads the atoms and bonds of a fragment into the molecule. In the fragment of an
     * abbreviated group, the connection points stand for the bonds leaving the group; the inner
     * atoms they are bonded to are returned in the order of the connection list. In other
     * fragments the connection points are R-group attachment atoms, returned in that order.
     */
    private List<MolAtom> readFragment(CDXObject fragment, Molecule mol, boolean inner) {
        List<CDXObject> nodes = new ArrayList<CDXObject>();
        List<CDXObject> bondObjects = new ArrayList<CDXObject>();
        Map<String, MolAtom> connectionPoints = new HashMap<String, MolAtom>();
        List<SuperatomSgroup> groups = new ArrayList<SuperatomSgroup>();
        for (CDXObject o = fragment.firstChild(); o != null; o = o.Next()) {
            if (o.Type() == NODE) {
                if (inner && "ExternalConnectionPoint".equals(o.getProperty("NodeType"))) {
                    connectionPoints.put(o.ID(), null);
                } else if ("Fragment".equals(o.getProperty("NodeType"))) {
                    groups.add(readSuperatom(o, mol));
                } else {
                    readNode(o, mol);
                    nodes.add(o);
                }
            } else if (o.Type() == BOND) {
                bondObjects.add(o);
            } else if (o.Type() == GRAPHIC && "Absolute".equals(o.getProperty("SymbolType"))) {
                mol.setAbsStereo(true);
            }
        }
        for (CDXObject o : bondObjects) {
            String b = (String) o.getProperty("B");
            String e = (String) o.getProperty("E");
            if (connectionPoints.containsKey(b)) {
                connectionPoints.put(b, atoms.get(e));
            } else if (connectionPoints.containsKey(e)) {
                connectionPoints.put(e, atoms.get(b));
            } else {
                readBond(o, mol);
            }
        }
        for (CDXObject o : nodes) {
            MolAtom atom = atoms.get(o.ID());
            String[] order = ids(o, "BondOrdering");
            for (int i = 0; i < order.length; i++) {
                MolBond bond = bonds.get(order[i]);
                if (bond != null) {
                    atom.setLigandOrder(i + 1, bond.getOtherAtom(atom));
                }
            }
            if (atom.getAtno() == 137) {
                MulticenterSgroup sgroup = new MulticenterSgroup(mol);
                for (String id : ids(o, "Attachments")) {
                    if (atoms.containsKey(id)) {
                        mol.setSgroupParent(atoms.get(id), sgroup, true);
                    }
                }
                sgroup.setCentralAtom(atom);
            }
        }
        for (SuperatomSgroup sgroup : groups) {
            sgroup.calculateAttachmentPoints();
            // The group is written contracted: it is shown so.
            sgroup.setXState(Sgroup.XSTATE_XC);
        }
        List<MolAtom> connections = new ArrayList<MolAtom>();
        for (String id : ids(fragment, "ConnectionOrder")) {
            MolAtom atom = inner ? connectionPoints.get(id) : atoms.get(id);
            if (atom != null) {
                connections.add(atom);
                if (!inner) {
                    atom.setRgroupAttachmentPointOrder(connections.size());
                }
            }
        }
        return connections;
    }

    /**
     * Reads an abbreviated group: its inner fragment becomes a superatom S-group labelled with the
     * text of the node.
     */
    private SuperatomSgroup readSuperatom(CDXObject node, Molecule mol) {
        SuperatomSgroup sgroup = new SuperatomSgroup(mol);
        int first = mol.getAtomCount();
        List<MolAtom> connections = new ArrayList<MolAtom>();
        for (CDXObject o = node.firstChild(); o != null; o = o.Next()) {
            if (o.Type() == FRAGMENT) {
                connections = readFragment(o, mol, true);
            }
        }
        for (int i = first; i < mol.getAtomCount(); i++) {
            mol.setSgroupParent(mol.getAtom(i), sgroup, true);
        }
        sgroup.setSubscript(label(node));
        // The bonds to the node are listed in the order of the connections.
        String[] order = ids(node, "BondOrdering");
        for (int i = 0; i < order.length && i < connections.size(); i++) {
            attachments.put(order[i], connections.get(i));
        }
        if (!connections.isEmpty()) {
            superatoms.put(node.ID(), connections.get(0));
        } else if (first < mol.getAtomCount()) {
            superatoms.put(node.ID(), mol.getAtom(first));
        }
        return sgroup;
    }

    private void readNode(CDXObject o, Molecule mol) {
        String type = (String) o.getProperty("NodeType");
        String label = label(o);
        String list = (String) o.getProperty("ElementList");
        int atno;
        if (type == null || "Element".equals(type) || "LinkNode".equals(type)) {
            atno = intProp(o, "Element", 6);
        } else if ("ElementList".equals(type)) {
            atno = list != null && list.startsWith("NOT ") ? 129 : 128;
        } else if ("GenericNickname".equals(type)) {
            atno = "A".equals(label) ? 131 : "Q".equals(label) ? 132 : 136;
        } else if ("NamedAlternativeGroup".equals(type)) {
            atno = 134;
        } else if ("MultiAttachment".equals(type)) {
            atno = 137;
        } else if ("ExternalConnectionPoint".equals(type)) {
            atno = 138;
        } else {
            atno = 133;
        }
        MolAtom atom = new MolAtom(atno);
        String xyz = (String) o.getProperty("xyz");
        if (xyz != null) {
            double[] c = coords(xyz);
            atom.setXYZ(c[0] * scale, -c[1] * scale, c[2] * scale);
            threeDimensional = true;
        } else if (o.hasProp("p")) {
            double[] c = coords((String) o.getProperty("p"));
            atom.setXY(c[0] * scale, -c[1] * scale);
        }
        if (atno == 136) {
            atom.setAliasstr(label);
        } else if (atno == 134) {
            atom.setRgroup(intProp(o, "AltGroupID", 0));
        } else if (list != null && (atno == 128 || atno == 129)) {
            String[] elements = list.replace("NOT ", "").trim().split(" ");
            int[] atnos = new int[elements.length];
            for (int i = 0; i < atnos.length; i++) {
                atnos[i] = Integer.parseInt(elements[i]);
            }
            atom.setList(atnos);
        }
        if (o.hasProp("LinkCountHigh")) {
            atom.setMinRepetitions(intProp(o, "LinkCountLow", 1));
            atom.setMaxRepetitions(intProp(o, "LinkCountHigh", 1));
        }
        atom.setCharge(intProp(o, "Charge", 0));
        atom.setMassno(intProp(o, "Isotope", 0));
        atom.setRadical(Math.max(0, Arrays.asList(RADICALS).indexOf(o.getProperty("Radical"))));
        String rxnStereo = (String) o.getProperty("RxnStereo");
        atom.setReactionStereo("Inversion".equals(rxnStereo) ? 1 : "Retension".equals(rxnStereo) ? 2 : 0);
        String chirality = (String) o.getProperty("AS");
        atom.setFlags("R".equals(chirality) ? 8 : "S".equals(chirality) ? 16 : "u".equals(chirality) ? 0x18 : 0, 0x18);
        String stereoGroup = (String) o.getProperty("EnhancedStereoType");
        if ("Absolute".equals(stereoGroup)) {
            atom.setStereoGroupType(1);
        } else if ("Or".equals(stereoGroup) || "And".equals(stereoGroup)) {
            atom.setStereoGroupType("Or".equals(stereoGroup) ? 2 : 3);
            atom.setStereoGroupNumber(intProp(o, "EnhancedStereoGroupNum", 1));
        }
        String[] queries = {"H", "X", "R", "r"};
        String[] names = {"NumberOfHydrogens", "NumberOfConnections", "NumberOfRings", "SmallestRingSize"};
        for (int i = 0; i < queries.length; i++) {
            if (o.hasProp("CXN_Query_" + names[i])) {
                atom.setQProp(queries[i], intProp(o, "CXN_Query_" + names[i], 0));
            }
        }
        if (o.hasProp("CXN_Query_Valence")) {
            atom.setValenceProp(intProp(o, "CXN_Query_Valence", 0));
        }
        mol.add(atom);
        atoms.put(o.ID(), atom);
    }

    private void readBond(CDXObject o, Molecule mol) {
        MolAtom a1 = end((String) o.getProperty("B"), o.ID());
        MolAtom a2 = end((String) o.getProperty("E"), o.ID());
        if (a1 == null || a2 == null) {
            return;
        }
        int type = Arrays.asList(ORDERS).indexOf(o.getProperty("Order"));
        int flags = type < 0 ? 1 : type;
        String display = (String) o.getProperty("Display");
        if ("WedgeEnd".equals(display) || "WedgedHashEnd".equals(display)) {
            // The narrow end of the wedge is at the second atom.
            MolAtom a = a1;
            a1 = a2;
            a2 = a;
        }
        if ("WedgeBegin".equals(display) || "WedgeEnd".equals(display)) {
            flags |= MolBond.UP;
        } else if ("WedgedHashBegin".equals(display) || "WedgedHashEnd".equals(display)) {
            flags |= MolBond.DOWN;
        } else if ("Wavy".equals(display)) {
            // A wavy double bond has no cis/trans configuration.
            flags |= flags == 2 ? 0xc0 : MolBond.WAVY;
        } else if ("Bold".equals(display)) {
            flags |= MolBond.BOLD;
        } else if ("Hash".equals(display)) {
            flags |= MolBond.HASHED;
        }
        String topology = (String) o.getProperty("Topology");
        if ("Ring".equals(topology) || "RingOrChain".equals(topology)) {
            flags |= MolBond.TOPOLOGY_RING;
        }
        if ("Chain".equals(topology) || "RingOrChain".equals(topology)) {
            flags |= MolBond.TOPOLOGY_CHAIN;
        }
        flags |= Math.max(0, Arrays.asList(PARTICIPATIONS).indexOf(o.getProperty("RxnParticipation"))) << 12;
        MolBond bond = new MolBond(a1, a2, flags);
        mol.add(bond);
        bonds.put(o.ID(), bond);
    }

    /**
     * Returns the atom of a bond end: an atom by its id, or the inner atom of an abbreviated group
     * that the bond leaves.
     */
    private MolAtom end(String id, String bondId) {
        MolAtom atom = atoms.get(id);
        if (atom == null) {
            atom = attachments.get(bondId);
        }
        return atom != null ? atom : superatoms.get(id);
    }

    /**
     * Reads a bracketed group as an S-group of the molecule that holds its atoms, with one bracket
     * pair spanning its bracket graphics.
     */
    private void readSgroup(CDXObject o) {
        List<MolAtom> members = new ArrayList<MolAtom>();
        for (String id : ids(o, "BracketedObjectIDs")) {
            if (atoms.containsKey(id)) {
                members.add(atoms.get(id));
            }
        }
        if (members.isEmpty()) {
            return;
        }
        Molecule mol = (Molecule) members.get(0).getParent();
        int usage = Arrays.asList(USAGES).indexOf(o.getProperty("BracketUsage"));
        Sgroup sgroup = SgroupFactory.createSgroup(mol, usage < 0 ? SgroupType.GENERIC : USAGE_TYPES[usage]);
        for (MolAtom atom : members) {
            mol.setSgroupParent(atom, sgroup, true);
        }
        if (o.hasProp("SRULabel")) {
            sgroup.setSubscript((String) o.getProperty("SRULabel"));
        } else if (o.hasProp("ComponentOrder")) {
            sgroup.setSubscript("c" + o.getProperty("ComponentOrder"));
        }
        String pattern = (String) o.getProperty("PolymerRepeatPattern");
        if (pattern != null) {
            sgroup.setConnectivity("HeadToHead".equals(pattern) ? Sgroup.SCN_HEAD_TO_HEAD
                    : "EitherUnknown".equals(pattern) ? Sgroup.SCN_EITHER_UNKNOWN : Sgroup.SCN_HEAD_TO_TAIL);
        }
        if (sgroup instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sgroup).setFlipped("Flip".equals(o.getProperty("PolymerFlipType")));
        }
        if (sgroup instanceof MultipleSgroup && o.hasProp("RepeatCount")) {
            ((MultipleSgroup) sgroup).setMultiplier((int) Double.parseDouble((String) o.getProperty("RepeatCount")));
        }
        double minx = Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        int bracketType = MBracket.T_SQUARE;
        for (CDXObject ref = o.firstChild(); ref != null; ref = ref.Next()) {
            CDXObject graphic = graphics.get(ref.getProperty("GraphicID"));
            if (ref.Type() == BRACKET_ATTACHMENT && graphic != null && graphic.hasProp("BoundingBox")) {
                double[] b = box(graphic, "BoundingBox");
                minx = Math.min(minx, Math.min(b[0], b[2]));
                maxx = Math.max(maxx, Math.max(b[0], b[2]));
                miny = Math.min(miny, Math.min(b[1], b[3]));
                maxy = Math.max(maxy, Math.max(b[1], b[3]));
                if ("Round".equals(graphic.getProperty("BracketType"))
                        || "RoundPair".equals(graphic.getProperty("BracketType"))) {
                    bracketType = MBracket.T_ROUND;
                }
            }
        }
        if (minx <= maxx) {
            MBracket bracket = new MBracket(new MPoint(minx, maxy), new MPoint(maxx, miny));
            bracket.setType(bracketType);
            sgroup.addBracket(bracket);
        }
    }

    /**
     * Reads a text object as a text box, with a section for each style run.
     */
    private MTextBox readTextBox(CDXObject o) {
        String text = (String) o.getProperty("Text");
        if (text == null || !o.hasProp("BoundingBox")) {
            return null;
        }
        MTextBox box = new MTextBox();
        double[] b = box(o, "BoundingBox");
        box.setCorners(new MPoint(b[0], b[1]), new MPoint(b[2], b[3]));
        CDXObject fontTable = (CDXObject) root.getProperty("fonttable");
        boolean styled = false;
        for (CDXObject run = o.firstChild(); run != null; run = run.Next()) {
            if (run.Type() != STYLE_RUN) {
                continue;
            }
            int start = Math.min(intProp(run, "charstart", 0), text.length());
            int end = run.Next() != null ? Math.min(intProp(run.Next(), "charstart", 0), text.length()) : text.length();
            CDXObject font = fontTable != null ? (CDXObject) fontTable.getProperty((String) run.getProperty("font")) : null;
            String family = font != null ? (String) font.getProperty("name") : "SansSerif";
            int face = intProp(run, "face", 0);
            int subLevel = (face & 0x40) != 0 ? 1 : (face & 0x20) != 0 ? -1 : 0;
            MFont mfont = new MFont(family, face & (MFont.BOLD | MFont.ITALIC), intProp(run, "size", 250) / 25.0);
            box.setCurrentTextAttributes(new MTextAttributes(1023, subLevel, color(run, "color"), mfont,
                    subLevel != 0 ? 0.6 : 1.0, 0.0, 0.4 * subLevel));
            box.addString(lines(text.substring(start, Math.max(start, end))));
            styled = true;
        }
        if (!styled) {
            box.setText(lines(text));
        }
        return box;
    }

    /**
     * Reads a graphic of the document: a line or arrow, a rectangle, an oval or a bracket.
     */
    private MObject readGraphic(CDXObject o) {
        String type = (String) o.getProperty("GraphicType");
        if (!o.hasProp("BoundingBox")) {
            return null;
        }
        double[] b = box(o, "BoundingBox");
        MPoint p1 = new MPoint(b[0], b[1]);
        MPoint p2 = new MPoint(b[2], b[3]);
        if ("Line".equals(type)) {
            // The head is at the first corner.
            MPolyline line = new MPolyline(p2, p1);
            String arrow = (String) o.getProperty("ArrowType");
            if (arrow != null && !"NoHead".equals(arrow)) {
                line.setArrowLength(1, HEAD_LENGTH);
                line.setArrowWidth(1, HEAD_WIDTH);
                if ("Equilibrium".equals(arrow)) {
                    line.setArrowFlags(1, 16);
                } else if ("RetroSynthetic".equals(arrow)) {
                    line.setArrowFlags(1, 8);
                } else if ("Resonance".equals(arrow)) {
                    line.setArrowLength(0, HEAD_LENGTH);
                    line.setArrowWidth(0, HEAD_WIDTH);
                }
            }
            return line;
        } else if ("Rectangle".equals(type)) {
            String flags = (String) o.getProperty("RectangleType");
            Color background = flags != null && flags.contains("Filled") ? color(o, "color") : null;
            return flags != null && flags.contains("RoundEdge")
                    ? new MRoundedRectangle(p1, p2, null, background) : new MRectangle(p1, p2, null, background);
        } else if ("Oval".equals(type) && o.hasProp("MajorAxisEnd3D")) {
            // The box runs from the end of the minor axis to the center.
            double[] major = coords((String) o.getProperty("MajorAxisEnd3D"));
            double dx = major[0] * scale - b[2] + b[0] - b[2];
            double dy = -major[1] * scale - b[3] + b[1] - b[3];
            MEllipse ellipse = new MEllipse(new MPoint(b[2] - dx, b[3] - dy), new MPoint(b[2] + dx, b[3] + dy));
            String flags = (String) o.getProperty("OvalType");
            if (flags != null && flags.contains("Filled")) {
                ellipse.setBackground(color(o, "color"));
            }
            return ellipse;
        } else if ("Bracket".equals(type)) {
            MBracket bracket = new MBracket(p1, p2);
            int index = Math.max(0, Arrays.asList(BRACKETS).indexOf(o.getProperty("BracketType")));
            bracket.setType(index % 3);
            if (index >= 3) {
                bracket.setBracketOrientation(MBracket.T_SINGLE);
            }
            return bracket;
        }
        return null;
    }

    /**
     * Returns a box property as {left, top, right, bottom} in molecule units.
     */
    private double[] box(CDXObject o, String name) {
        double[] c = coords((String) o.getProperty(name));
        return new double[] {c[0] * scale, -c[1] * scale, c[2] * scale, -c[3] * scale};
    }

    private static double[] coords(String s) {
        String[] parts = s.trim().split(" ");
        double[] c = new double[parts.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = Double.parseDouble(parts[i]);
        }
        return c;
    }

    /**
     * Returns the ids of a list property; none when it is missing.
     */
    private static String[] ids(CDXObject o, String name) {
        String s = (String) o.getProperty(name);
        return s == null || s.trim().length() == 0 ? new String[0] : s.trim().split(" ");
    }

    private static int intProp(CDXObject o, String name, int def) {
        String s = (String) o.getProperty(name);
        return s != null ? Integer.parseInt(s) : def;
    }

    private Color color(CDXObject o, String name) {
        int i = intProp(o, name, -1);
        return colors != null && i >= 0 && i < colors.length ? colors[i] : null;
    }

    /**
     * Returns the text of the label of a node.
     */
    private static String label(CDXObject node) {
        for (CDXObject o = node.firstChild(); o != null; o = o.Next()) {
            if (o.Type() == TEXT && o.hasProp("Text")) {
                return (String) o.getProperty("Text");
            }
        }
        return null;
    }

    /**
     * Turns CDX line ends into newlines.
     */
    private static String lines(String s) {
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }
}
