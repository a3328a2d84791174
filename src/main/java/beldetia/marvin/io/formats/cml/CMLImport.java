/*
 * Reads CML XML into Molecule, RxnMolecule and MDocument objects. readMol and readDocument parse
 * the stream with a DOM builder made from a shared static factory, then readCmlRoot finds the
 * first molecule, reaction or reactionScheme child of the cml root and hands it to the matching
 * reader. Molecule content is read by readMoleculeContent. It gathers atoms, bonds and S-group
 * references into a ParsedData record and builds bonds, parities, stereo and the valence check
 * only after every child of the node has been seen. S-groups are nested molecule elements read
 * recursively by readSgroupNode, and superatom contents are read into a temporary molecule through
 * the same content reader. Fields such as dimension, useSgroupAPO, linkNodeOuterFlag, sgroupMap
 * and the version strings carry state between these calls, so reads on one instance depend on that
 * shared state being reset at the start of each read.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Imports molecules and reactions from CML - Chemical Markup Language.
 */
public class CMLImport extends MolImportModule implements StereoConstants {
    /**
     * File format version read from the version attribute of the cml root
     * element.
     */
    protected String fileFormatVersion = null;
    /**
     * Generator version taken from the same version attribute as fileFormatVersion; readHeader
     * sets both to null first, so a document without a version attribute leaves both null.
     */
    protected String generationVersion = null;
    /**
     * Threshold format version. When fileFormatVersion compares at or above it,
     * AttachmentPointArray elements are read and the per-atom attachmentPoint and
     * sgroupAttachmentPoint values are not applied; below it the reverse holds.
     */
    protected static final String multipleApoVersion = "6.0";

    /**
     * Child element names of a reaction that hold its components; each name is matched by position
     * with REACTION_LIST_IDS.
     */
    protected static final String[] REACTION_LIST_STRINGS = {"reactantList",
        "agentList", "productList"};
    /**
     * Component type codes parallel to REACTION_LIST_STRINGS: reactantList maps to 0, agentList to
     * 2 and productList to 1. Both arrays must keep the same length and order, since readReaction
     * indexes them with one counter.
     */
    protected static final int[] REACTION_LIST_IDS = {0, 2, 1};
    /**
     * Static, so every CMLImport instance shares one factory; createDocumentBuilder changes and
     * uses it under the class lock.
     */
    protected static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.
        newInstance();
    /**
     * Stream given to initMolImport and parsed whole by readMol or readDocument, so initMolImport
     * must run before either of them.
     */
    private MolInputStream inputStream;
    /**
     * Dimension of the molecule being read. readMolecule resets it to 0, readAtom and
     * readCoordinateAttributes raise it to 2 or 3 from coordinates, and readReaction passes the
     * last value to setRxnAttributes.
     */
    private int dimension = 2;
    /**
     * Molecules by molID, used only while useMolIDMap is on; created lazily by readMolecule and
     * cleared each time setUseMolIDMap is called.
     */
    protected Map<String, Molecule> molMap;
    /**
     * When true, readMolecule returns an already read molecule for a repeated molID instead of
     * filling the one passed in.
     */
    private boolean useMolIDMap = false;
    /**
     * Set to true when any atom carries an sgroupAttachmentPoint, in attribute or array form;
     * readMol and postProcessDocument then skip the R-group attachment conversion. Reset at the
     * start of each public read.
     */
    protected boolean useSgroupAPO = false;
    /**
     * Accumulated across the atoms of one molecule by the link node outer readers and passed to
     * AtomReader.setLinkNodeOuters at the end of readMoleculeContent; readMolecule resets it.
     */
    private boolean linkNodeOuterFlag = false;
    /**
     * Cached array in which point coordinates can be stored for creating
     * MAtomSetPoints.
     */
    protected List<Object> atomSetPointVector;
    /**
     * Cached array in which point coordinates from a polyarrow can be read in
     * and reused when parsing each endpoint.
     */
    protected List<Object> eflowBasePointVector;
    /**
     * Attributes of the graphics object being read, shared by initGraphicsObject and
     * readFieldData; cleared at the start of each object so values from one bracket do not carry
     * into the next.
     */
    protected Map<String, String> attrHash = new HashMap<String, String>();

    /** optional data set by the extension of the class */
    protected String options = null;

    /**
     * S-groups by id gathered from every readMoleculeContent call for the current molecule,
     * including nested superatom contents; cleared in readMolecule and handed to
     * SgroupReader.rearrangeSgroups at the end.
     */
    private HashMap<String, Sgroup> sgroupMap = new HashMap<String, Sgroup>();

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void initMolImport(MolInputStream molInputStream) throws
                                                             MolFormatException,
                                                             IOException {
        // Only stores the stream; no parsing happens until readMol or readDocument is called.
        this.inputStream = molInputStream;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setOptions(String options) { this.options = options; }

    public MolInputStream getMolInputStream() { return inputStream; }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public Molecule createMol() { return new RgMolecule(); }

    /**
     * Creates a DocumentBuilder based on documentBuilderFactory. Allows
     * options. Creates a DocumentBuilder from scratch, not from a cached one.
     *
     */
    protected synchronized DocumentBuilder createDocumentBuilder() throws
        ParserConfigurationException {
        // The synchronized modifier locks only this instance while the factory is static and
        // shared by all instances, so this class-level block is what keeps two importers from
        // configuring and using the factory at the same time.
        synchronized (CMLImport.class) {

        // Java embedded Xerces may not have the attribute
        // allow-java-encodings set on the factory, so we set it here.
        if ("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl".equals(System.getProperty("javax.xml.parsers.DocumentBuilderFactory"))
            || docBuilderFactory.getClass().getName().equals("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl")) {
            // Applied when either the system property names the Xerces factory class or the
            // factory in use is that class; other parser implementations never receive this
            // attribute.
            docBuilderFactory.setAttribute(
                "http://apache.org/xml/features/allow-java-encodings", true);
        }

        // keep external entities and DTDs from being loaded while parsing
        try {
            // These calls change the shared static factory, so they hold for every builder made
            // afterwards; this is why they run under the class lock. If the parser rejects one
            // feature, it throws ParserConfigurationException and the features after it in this
            // block are not set.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }

        // Set parser from options.
        // options use a "#" as separator between attribute key and value
        // options use a ";" as separator between key-value pairs
        // example options String: "http://apache.org/xml/features/continue-after-fatal-error#true"

        if (options != null) {
            // Worked example: options "a#true;b#x" splits into "a#true" and "b#x", giving
            // attribute a the value true and b the value false, since only the exact text true
            // counts as true. Because the factory is static, these attributes stay set on it for
            // later builders as well.
            String[] s1 = options.split(";");

            for (int i = 0; i < s1.length; i++) {
                // parse each attribute setting
                String[] s2 = s1[i].split("#");
                String cmlParserAttribKey = s2[0];
                boolean cmlParserAttribValue = "true".equals(s2[1]);
                docBuilderFactory.setAttribute(cmlParserAttribKey,
                                               cmlParserAttribValue);
            }    
        }
        // Built after every setting above so the builder reflects all of them; each call returns a
        // fresh builder rather than a cached one.
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        return docBuilder;
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public boolean readMol(Molecule mol) throws MolFormatException,
                                                IOException {
        // Reset per read because atoms only ever set this flag to true; without the reset a
        // previous document could suppress the R-group conversion for this one.
        useSgroupAPO = false;
        Document doc;

        try {
            DocumentBuilder docBuilder = createDocumentBuilder();
            // Parser and configuration errors are both rethrown as MolFormatException, so callers
            // see one exception type for malformed input, while IOException from the stream passes
            // through unchanged.
            doc = docBuilder.parse(inputStream);
        } catch (ParserConfigurationException e) {
            throw new MolFormatException(e);
        } catch (SAXException e) {
            throw new MolFormatException(e);
        }

        // Clears the target before filling it, so reusing the same Molecule for successive reads
        // does not merge their contents.
        mol.clearForImport("cml");

        readCmlRoot(doc.getDocumentElement(), mol);

        // need to convert attachment points to r groups and superatoms
        // before revalidating atom lists and valence hashes
        if (!useSgroupAPO) {
            // Skipped when any atom used sgroupAttachmentPoint, because those attachment points
            // belong to S-groups and must not be turned into R-group attachments.
            MolImportUtil.convertRgroupAttachments(mol);
        }
        MolImportUtil.convertAttachments(mol.getGraphUnion());
        MolImportUtil.fixBeilsteinRDF(mol);

        // A read counts as successful when the molecule has content or a non-empty name; for
        // example a molecule element with a title and no atoms still returns true, while a cml
        // root with no recognized child returns false.
        boolean ret = !mol.isEmpty() || !mol.getName().isEmpty();

        if (ret) {
            // Coordinate dependent properties are recomputed only after atoms, bonds and all
            // attachment conversions are in place, and only for a successful read.
            mol.setGUIContracted(false);
            mol.revalidateCoordDependentProps();
        }
        return ret;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        // Same reset as in readMol; this path passes the flag to
        // DocumentReader.postProcessDocument afterwards instead of calling the converters
        // directly.
        useSgroupAPO = false;
        Document xdoc;

        try {
            DocumentBuilder docBuilder = createDocumentBuilder();
            xdoc = docBuilder.parse(getMolInputStream());
        } catch (ParserConfigurationException e) {
            throw new MolFormatException(e);
        } catch (SAXException e) {
            throw new MolFormatException(e);
        }

        // A null argument yields a new document around an empty Molecule; an existing document is
        // cleared and reused, so the caller keeps the same object.
        if (doc == null) {
            doc = new MDocument(new Molecule());
        } else {
            doc.clear();
        }

        // Post-processing must follow the read, because it needs useSgroupAPO as the atoms left
        // it.
        readDocument(xdoc, doc);
        DocumentReader.postProcessDocument(doc, useSgroupAPO);
        return doc;
    }

    /**
     * Must set source format!
     */
    protected void readDocument(Document xdoc, MDocument doc) throws
        MolFormatException {
        // Only the format name goes on the document itself; all chemistry is read into its primary
        // molecule.
        doc.setInputFormat("cml");
        readCmlRoot(xdoc.getDocumentElement(),
                    doc.getPrimaryMolecule());
    }

    /**
     * Read a CML Root/XML Tree into a molecule
     *
     * @param root root to be read
     * @param mol Molecule instance
     *
     */
    private void readCmlRoot(Element root, Molecule mol) throws
                                                         MolFormatException {
        // Only a root element named exactly cml is accepted; any other root fails before the
        // version header is read.
        if (!root.getTagName().equals("cml")) {
            throw new MolFormatException("CML root element is not <cml>");
        }

        // The header is read before any content because the version it sets decides how attachment
        // points are read in every later step.
        readHeader(root);

        NodeList list = root.getChildNodes();
        // A cml root with no children leaves the molecule as cleared by the caller.
        if (list.getLength() == 0) {
            return;
        }

        Node node = list.item(0);
        // Scans siblings until the first node that can hold chemistry, skipping text, comments and
        // other elements before it. Only that first match is read, so any later molecule or
        // reaction siblings are ignored.
        while (node != null && !node.getNodeName().equals("MDocument")
               && !node.getNodeName().equals("molecule")
               && !node.getNodeName().startsWith("reaction")) {
            node = node.getNextSibling();
        }

        // A first match whose name starts with reaction but is neither reaction nor
        // reactionScheme, such as reactionList, ends the scan yet fits no branch below, so nothing
        // is read.
        if (node == null) {
            return;
        } else if (node.getNodeName().equals("MDocument")) {
            // MDocument content is refused here and left to a separate importer.
            throw new MolFormatException(
                "CMLImport cannot parse MRV, use MrvImport");
        } else if (node.getNodeName().equals("molecule")) {
            // Call main molecule read method
            readMolecule(node, mol);
        } else if (node.getNodeName().equals("reactionScheme")) {
            readReactionScheme(node, mol);
        } else if (node.getNodeName().equals("reaction")) {
            readReaction(node, mol);
        }
    }

    /**
     * Just sets the versions of format and generator
     *
     * called by readCmlRoot()
     * @param root root to be read
     */
    protected void readHeader(Element root) {
        // getTagProperty returns null when the root has no version attribute, which leaves both
        // versions null below.
        String version = getTagProperty(root, "version");
        // Cleared first so that versions from a previous document cannot survive into a document
        // that has no version attribute.
        fileFormatVersion = null;
        generationVersion = null;
        if (version != null) {
            // Both versions come from CMLExport helpers applied to the same attribute value.
            fileFormatVersion = CMLExport.getFileFormatVersion(version);
            generationVersion = CMLExport.getGenerationVersion(version);
        }
    }

    /**
     * Creates a RxnMolecule from reactions.
     *
     * @param mol  target molecule
     * @param node  node to process
     *
     */
    protected void readReactionScheme(Node node, Molecule mol)
            throws MolFormatException {
        // initRxnMolecule supplies the RxnMolecule that will hold the merged scheme; the scheme
        // title becomes its name.
        RxnMolecule rxnMol = MoleculeReader.initRxnMolecule(mol);
        String title = getTagProperty(node, "title");
        if (title != null) {
            rxnMol.setName(title);
        }
        NodeList listChildren = node.getChildNodes();
        List<RxnMolecule> reactions = new ArrayList<RxnMolecule>();
        // While the map is on, a molecule element whose molID was already seen in this scheme
        // yields the same Molecule object, so a product of one reaction and the reactant of the
        // next are one object and mergeReactionComponents can find it through getComponentID.
        setUseMolIDMap(true);
        for (int i = 0; i < listChildren.getLength(); ++i) {
            Node child = listChildren.item(i);
            String nodeName = child.getNodeName();
            if (nodeName.equals("reaction")) {
                RxnMolecule reaction = new RxnMolecule();
                // Each reaction is first read into its own RxnMolecule; components are merged into
                // rxnMol only after all reactions are read.
                readReaction(child, reaction);
                reactions.add(reaction);
            } else if (nodeName.equals("reactionScheme")) {
                // A reactionScheme nested inside a scheme is rejected rather than read.
                throw new MolFormatException(
                        "Reading nested reaction schemas is not supported yet.");
            }
        }
        // Turned off, with the map cleared, before merging, so later reads outside the scheme do
        // not share molecules with it.
        setUseMolIDMap(false);
        Map<MRArrow, RxnMolecule> map = new HashMap<MRArrow, RxnMolecule>();
        for (int i = 0; i < reactions.size(); i++) {
            try {
                mergeReactionComponents(rxnMol, reactions.iterator(),
                        map);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new MolFormatException(
                        "Could not read reaction schema.");
            }
        }
        // Each arrow of the scheme is mapped to the single-step reaction it came from.
        rxnMol.setMSLogic(map);
    }

    /**
     * Adds every component of each reaction to target under its type, finding earlier copies
     * through getComponentID. A component already present with the same type is left alone. One
     * present with a different type, for example the product of step one (type 1) that is also the
     * reactant of step two (type 0), is removed from its old slot and re-added as type 2, the code
     * readReaction uses for agentList. The arrow of each reaction is recorded in msLogic as it is
     * visited.
     */
    private void mergeReactionComponents(RxnMolecule target,
                                         Iterator<RxnMolecule> reactionIt,
                                         Map<MRArrow, RxnMolecule> msLogic) {
        while (reactionIt.hasNext()) {
            RxnMolecule rxn = reactionIt.next();
            msLogic.put(rxn.getItsArrow(), rxn);
            // Type codes 0 to 2 cover all three component lists named in REACTION_LIST_STRINGS.
            for (int type = 0; type < 3; type++) {
                for (int j = 0; j < rxn.getComponentCount(type); j++) {
                    Molecule comp = rxn.getComponent(type, j);
                    long compID = target.getComponentID(comp);
                    // A negative id means the molecule is not yet a component of target.
                    if (compID < 0) {
                        target.addComponent(comp, type);
                    } else {
                        int oldType = target.getComponentType(compID);
                        if (oldType != type) {
                            target.removeComponent(oldType, target.
                                    getComponentIndex(compID));
                            target.addComponent(comp, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches on/off storing the read molecules in a HashMap by their molID,
     * so that a molecule referred again by the same molID is reused.
     * */
    protected void setUseMolIDMap(boolean useMolIDMap)
    {
        // Clearing on both on and off means each scheme starts with an empty map and leaves none
        // behind.
        this.useMolIDMap = useMolIDMap;

        if (molMap != null) {
            molMap.clear();
        }
    }

    /**
     * Reads a molecule node into the given molecule.
     *
     * @param node  node to process
     * @param mol target molecule
     *
     */
    protected Molecule readMolecule(Node node, Molecule mol)
    throws MolFormatException {
        // initialize some used variables
        if (useMolIDMap && molMap == null) {
            // Created lazily the first time a molecule is read with the map on; afterwards it
            // stays allocated and is only cleared.
            molMap = new HashMap<String, Molecule>();
        }

        // Per-molecule state is reset here, so a later molecule read starts without S-groups or
        // link node flags from the previous one.
        sgroupMap.clear();
        linkNodeOuterFlag = false;

        // reading molecule from default schema
        NamedNodeMap atrs = node.getAttributes();
        if (atrs != null) {
            // Title
            Node item = atrs.getNamedItem("title");

            if (item != null) {
                mol.setName(item.getNodeValue());
            }

            // MolID
            item = atrs.getNamedItem("molID");

            if (item != null) {
                String molID = item.getNodeValue();

                if (useMolIDMap) {
                    // Returning early leaves the passed mol unfilled; the caller must use the
                    // returned molecule, as readReaction does when adding components.
                    if (molMap.containsKey(molID)) {
                        return molMap.get(molID);
                    }

                    // Registered before the children are read, so a repeat of this molID later in
                    // the scheme gets this instance.
                    molMap.put(molID, mol);
                }
            }

            // AbsStereo
            readAbsStereo(atrs, mol);
        }

        // setting molecule dimension
        dimension = 0;
        // Dimension starts at 0 and is raised by coordinates read from atoms; for example an atom
        // with x2=1.5 raises it to 2, and any nonzero z raises it to 3.
        mol.setDim(dimension);

        // parsing each child of molecule node
        readChildNodes(node.getChildNodes(), mol, null);

        // A molecule with no atoms has no coordinates to raise the dimension, so it defaults to 2.
        if (mol.isEmpty()) {
            dimension = 2;
        }

        mol.setDim(dimension);

        // S-group clean-up runs in this order: empty S-groups are reparented, brackets generated,
        // then the hierarchy rearranged from sgroupMap.
        MolImportUtil.reparentEmptySgroups(mol);

        MolImportUtil.generateBrackets(mol);
        arrangeSgroups(mol);

        return mol;
    }

    /**
     * Rearranges the S-groups of the molecule, or of its root when it is an RgMolecule, using the
     * ids gathered in sgroupMap. An RgMolecule that already has R-groups causes
     * IllegalStateException, so Markush structures with S-groups cannot pass through readMolecule.
     * Molecules without S-groups are left as they are.
     */
    private void arrangeSgroups(Molecule molecule) {
        if (molecule.getSgroupCount() > 0) {
            Molecule rootMolecule = molecule;
            if (molecule instanceof RgMolecule) {
                RgMolecule input = (RgMolecule) molecule;
                if (input.getRgroupCount() != 0) {
                    throw new IllegalStateException(
                        "Method readMolecule() can not read Markush structures.");
                }
                rootMolecule = input.getRoot();
            }
            SgroupReader.rearrangeSgroups(rootMolecule, sgroupMap);
            if (molecule instanceof RgMolecule) {
                RgMolecule input = (RgMolecule) molecule;
                input.setRoot(input.getRoot());
            }
        }
    }

    /**
     * loops the child nodes in a Molecule node with atoms and bonds, calls
     * initialize method for atoms and bonds from molecules and reaction
     * components
     *
     * @param listChildren child nodes of molecule in default schema
     * @param mol Main Molecule instance
     * @param parentSgroup The parent S-group which child nodes will be read
     *
     */
    private void readChildNodes(NodeList listChildren,
                                Molecule mol,
                                Sgroup parentSgroup) throws MolFormatException {
        // The top level of a molecule has no parent atoms, superatom map, attachment point list or
        // inherited bonds, so all four are passed as null.
        readMoleculeContent(listChildren, mol, parentSgroup, null, null, null, null);
    }

    /**
     * Reads the atoms and bonds of a molecule and its S-groups.
     *
     * @param listChildren A list of nodes. The child nodes of a molecule node
     *                     in CML.
     * @param mol          A molecule instance to fill with atoms and bonds.
     * @param parentSgroup An S-group that will be the parent of S-groups found
     *                     among the child nodes.
     * @param parentAtoms  Atoms possibly referred by one of the atomRef*
     *                     attributes of nodes in the list.
     * @param superAtomMap Superatoms possibly referred by one of the atomRef*
     *                     attributes of nodes. When other than null, it will be
     *                     used by the called methods.
     * @param deferredAPs  The list that receives the attachment points of a
     *                     superatom S-group read from the attachmentPoint
     *                     nodes of the CML document.
     * @param parentBonds  Bonds referred by bond refs to molecules.
     *
     * @throws MolFormatException
     */
    private void readMoleculeContent(NodeList listChildren,
                                     Molecule mol,
                                     Sgroup parentSgroup,
                                     Map<String, MolAtom> parentAtoms,
                                     Map<String, Sgroup> superAtomMap,
                                     List<AttachmentPoint> deferredAPs,
                                     Map<String, MolBond> parentBonds)
                                      throws MolFormatException {
        // Set once bonds have been built from the collected arrays; a bondArray that comes after
        // that point is rejected as a second bond specification.
        boolean bondArraysRead = false;
        // Total atoms read from every atomArray in this node, passed to endReuse after all
        // children are read.
        int ac = 0;
        // Collects atoms, bonds, S-groups and pending references for this one node; each nested
        // content read gets its own record.
        ParsedData data = new ParsedData();
        if (parentBonds != null) {
            // Bonds inherited from an enclosing molecule are copied in so that bond references
            // inside this node resolve to them.
            data.bondsById.putAll(parentBonds);
        }

        // run through the main child nodes types of the "molecule" node
        for (int i = 0; i < listChildren.getLength(); i++) {
            Node node = listChildren.item(i);
            // Only element children are dispatched; whitespace text between elements is skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) { continue; }
            String nodeName = node.getNodeName();

            if (nodeName.equals("atomArray")) {
                int len = readAtomArray(node, mol, parentSgroup, data);
                ac += len;
            }
            // read atomArray
            else
            if (nodeName.equals("bondArray")) {
                if (bondArraysRead) {
                    String msg = "bonds already specified";
                    throw new MolFormatException(msg);
                }

                readBondArray(node, data);
            }
            // read bondArray
            else
            if (nodeName.equals("molecule")) {
                // Bonds are built from the pending arrays before an S-group child is read, so that
                // the S-group can refer to bonds by id.
                bondArraysRead = BondReader.processBondArrays(mol, data);
                readSgroupNode(node, nodeName, mol, parentSgroup, data, parentAtoms, superAtomMap, data.bondsById);
            } else
            if (nodeName.equals("name")) {
                mol.setName(node.getTextContent());
            } else
            if (nodeName.equals("AttachmentPointArray") &&
                    StringUtil.compareVersions(fileFormatVersion, multipleApoVersion) > -1) {
                // Reached only when the file format version is at least multipleApoVersion; older
                // files give attachment points through atom attributes instead.
                NodeList list = node.getChildNodes();
                for (int k = 0; k < list.getLength(); k++) {
                    Node apNode = list.item(k);
                    if (apNode.getNodeName().equals("attachmentPoint")) {
                        // order and atom are required attributes; when one is missing getNamedItem
                        // returns null and the read fails.
                        int order = Integer.parseInt(apNode.getAttributes().getNamedItem("order").getNodeValue());
                        // The first character of the atom reference is dropped and replaced by a,
                        // so a value a12 is looked up under the key a12.
                        String atomID = apNode.getAttributes().getNamedItem("atom").getNodeValue().substring(1);
                        Node bondRefNode = apNode.getAttributes().getNamedItem("bond");
                        MolBond bond = null;
                        if (bondRefNode != null) {
                            String bondRef = bondRefNode.getNodeValue();
                            bond = data.bondsById.get(bondRef);
                        }
                        Node bondTypeNode = apNode.getAttributes().getNamedItem("crossingBondType");
                        // -1 marks a missing crossingBondType; addAttachmentPoint rejects it only
                        // when a leaving group is present.
                        int bondType = -1;
                        if (bondTypeNode != null) {
                            bondType = Integer.parseInt(bondTypeNode.getNodeValue());
                        }
                        // The atom is looked up among this node's atoms and among the enclosing
                        // ones. A point is made only when exactly one lookup finds it; when both
                        // or neither do, ap stays null and addAttachmentPoint drops the entry.
                        MolAtom a = data.atomsById.get("a" + atomID);
                        MolAtom parentA = parentAtoms.get("a" + atomID);
                        AttachmentPoint ap = null;
                        if (parentA == null && a != null) {
                            ap = new AttachmentPoint(a, order, bond);
                        } else if (a == null && parentA != null) {
                            ap = new AttachmentPoint(parentA, order, bond);
                        }
                        LeavingGroupAtom lga = null;
                        // Leaving groups are read only when the feature switch allows them;
                        // otherwise lga stays null and the point is added without one.
                        if (FeatureSwitcher.isLeavingGroupAllowed) {
                            lga = readLeavingGroup(apNode, parentAtoms,
                                data);
                        }
                        addAttachmentPoint(deferredAPs, bondType,
                                           ap, lga);
                    }
                }
            } else
            if (nodeName.equals("propertyList")) {
                // Property lists set molecule properties only and do not touch atoms or bonds.
                readPropertyList(mol, node);
            }
        }

        // TODO: set stereodescriptor
        bondArraysRead = BondReader.processBondArrays(mol,
                data);
        // After the loop, bonds still pending are built first; correspondences, the end of atom
        // reuse with the atom count, parities, bicyclo descriptors, link node outers and ligand
        // orders all need the final atoms and bonds, so they follow in this order.
        BondReader.processBondCorrespondence(mol, data);
        mol.endReuse(ac);
        AtomReader.setAtomParities(mol, data);
        MoleculeReader.setBicycloStereoDescriptors(mol, data);
        AtomReader.setLinkNodeOuters(mol, data,
                                     linkNodeOuterFlag);
        AtomReader.processLigandOrderHash(mol, data);
        // S-groups of this node are added to the per-molecule map that arrangeSgroups uses after
        // the whole molecule is read.
        sgroupMap.putAll(data.sgroupsById);
        // Atoms given an explicit hydrogenCount were queued in data.ignoredAtoms. They are checked last,
        // after the bonds exist.
        ReaderUtil.valenceCheck(mol, data.ignoredAtoms);
    }

    /**
     * Reads property list of a molecule. Only the scalar properties are
     * recognised.
     */
    private void readPropertyList(Molecule mol, Node propListNode) {
        NodeList listChildren = propListNode.getChildNodes();
        for (int i = 0; i < listChildren.getLength(); i++) {
            Node node = listChildren.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // DOM getAttribute returns an empty string for a missing attribute, so dictRef is
                // used when present and title otherwise; with neither, the property key is empty.
                String title = ((Element) node).getAttribute("dictRef");
                if (title.length() == 0) {
                    title = ((Element) node).getAttribute("title");
                }
                readScalarProperty(mol, node, title);
            }
        }
    }

    /**
     * Sets the property named title from the text content of each scalar child; other child
     * elements are ignored, and several scalar children all call setProperty with the same title.
     */
    private void readScalarProperty(Molecule mol, Node propNode, String title) {
        NodeList listChildren = propNode.getChildNodes();
        for (int i = 0; i < listChildren.getLength(); i++) {
            Node node = listChildren.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                if (nodeName.equals("scalar")) {
                    mol.setProperty(title, node.getTextContent());
                }
            }
        }
    }

    /**
     * Registers an attachment point in deferredAPs, first attaching its leaving group when one was
     * read. A null point is dropped without error, so an unresolved atom reference does not fail
     * the read. With a leaving group, crossingBondType must be present (not -1), and an
     * IllegalArgumentException from setLeavingGroup is turned into MolFormatException.
     */
    private void addAttachmentPoint(List<AttachmentPoint> deferredAPs, int bondType,
                                    AttachmentPoint ap, LeavingGroupAtom lga) throws MolFormatException {
        if (ap != null) {
            if (lga != null) {
                if (bondType == -1) throw new MolFormatException("Bondtype attribute is missing from the attachmentPoint element.");
                try {
                    SuperatomSgroupUtil.setLeavingGroup(ap, lga, bondType);
                } catch (IllegalArgumentException ex) {
                    throw new MolFormatException(ex);
                }
            }
            deferredAPs.add(ap);
        }
    }

    /**
     * Returns the atom for the first leavingGroup child, or null if there is none. An atomID
     * already known in parentAtoms or in this node's atoms reuses that atom, which must be a
     * LeavingGroupAtom for the cast to succeed. Otherwise the fresh atom is filled from the
     * attributes and children and registered in both maps under atomID, so later attachment points
     * naming the same id share it. The alternative name, null when absent, is then set on
     * whichever atom was chosen.
     */
    private LeavingGroupAtom readLeavingGroup(Node node,
                                              Map<String, MolAtom> parentAtoms,
                                              ParsedData data) throws MolFormatException {
        NodeList lgNodes = node.getChildNodes();

        LeavingGroupAtom    leavingGroupAtom = null;

        for(int i = 0; i < lgNodes.getLength(); i++) {
            Node newNode = lgNodes.item(i);
            if ( ! newNode.getNodeName().equals("leavingGroup")) continue;

            NamedNodeMap attr    = newNode.getAttributes();
            String       atomId  = attr.getNamedItem("atomID").getNodeValue();
            Node	    altNameNode = attr.getNamedItem("alternativeName");

            // the leaving group atoms are created with the ATOM type
            leavingGroupAtom = SuperatomSgroupUtil.createLeavingGroupAtom(1);
            String altName = null;

            if(altNameNode != null){
                altName = altNameNode.getNodeValue();	
            }

            if (parentAtoms.containsKey(atomId)) {
                leavingGroupAtom = (LeavingGroupAtom)parentAtoms.get(atomId);
            } else if(data.atomsById.containsKey(atomId)) {
                leavingGroupAtom = (LeavingGroupAtom)data.atomsById.get(atomId);
            } else {
                readLeavingGroupAttributes(leavingGroupAtom, attr, data);
                if (newNode.hasChildNodes()) {
                    readAtomChildren(newNode, leavingGroupAtom, data);
                }
                parentAtoms.put(atomId, leavingGroupAtom);
                data.atomsById.put(atomId, leavingGroupAtom);
            }

            leavingGroupAtom.setAlternativeName(altName);
            break;
        }

        return leavingGroupAtom;
    }

    /**
     * Applies each attribute of a leavingGroup element to a single atom through the same
     * AtomReader readers used for atomArray attributes. A missing formalCharge falls back to
     * initCharges, as in readAtomAttributes, and coordinates come last through
     * readCoordinateAttributes, which also updates the importer's dimension.
     */
    private void readLeavingGroupAttributes(LeavingGroupAtom target,
                                            NamedNodeMap attr, ParsedData data) throws MolFormatException {
        // because all these Atom* methods use the Molecule and its index
        // arrays we have to simulate a whole molecule
        // to run through them.
        Molecule tempMol = new Molecule(); // required for Atom* methods
        tempMol.add(target);

        Node n;
        if ((n = attr.getNamedItem("elementType")) != null) {
            AtomReader.readElementTypes(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("isotope")) != null) {
            AtomReader.readIsotopes(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("formalCharge")) != null) {
            AtomReader.readFormalCharges(tempMol, n.getNodeValue());
        } else {
            AtomReader.initCharges(tempMol);
        }
        if ((n = attr.getNamedItem("hydrogenCount")) != null) {
            AtomReader.readHydrogenCounts(tempMol, data.ignoredAtoms, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvValence")) != null) {
            AtomReader.readMrvValences(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvMap")) != null) {
            AtomReader.readMrvMappings(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("reactionStereo")) != null) {
            AtomReader.readReactionStereos(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvStereoGroup")) != null) {
            AtomReader.readMrvStereoGroups(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvSpecIsotopeSymbolPreferred"))
                != null) {
            AtomReader.readMrvSpecIsotopes(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("radical")) != null) {
            AtomReader.readRadicals(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("lonePair")) != null) {
            AtomReader.readLonePairs(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvQueryProps")) != null) {
            AtomReader.readMrvQueryProps(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvAlias")) != null) {
            AtomReader.readMrvAliasValues(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvExtraLabel")) != null) {
            AtomReader.readMrvExtraLabels(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvPseudo")) != null) {
            AtomReader.readMrvPseudos(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvSetSeq")) != null) {
            AtomReader.readMrvSetSeq(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvSetExtraLabelSeq")) != null) {
            AtomReader.readMrvSetExtraLabelSeq(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvLinkNodeRep")) != null) {
            AtomReader.readMrvLinkNodeRepetitions(tempMol, n.getNodeValue());
        }
        if ((n = attr.getNamedItem("mrvLinkNodeOut")) != null) {
            // The flag is threaded through the reader and stored back, so it accumulates across
            // leaving groups and atoms of the same molecule.
            linkNodeOuterFlag = AtomReader.readMrvLinkNodeOutValues(
                    tempMol, n.getNodeValue(), linkNodeOuterFlag);
        }
        if ((n = attr.getNamedItem("isSelected")) != null) {
            AtomReader.readIsSelected(tempMol, n.getNodeValue());
        }
        // Coordinates are read last; as a side effect they may raise the importer's dimension.
        readCoordinateAttributes(attr, tempMol);
    }

    /**
     * Reads all data from a <reaction> tag.
     *
     * @param node Pointer to the node to be read.
     * @param mol  target molecule
     *
     */
    protected void readReaction(Node node,
                                Molecule mol) throws MolFormatException {
        // Component molecules are read fresh for each molecule element below; title and absStereo
        // come from the reaction element itself.
        RxnMolecule rxnMol = MoleculeReader.initRxnMolecule(mol);

        // Title
        String title = getTagProperty(node, "title");
        if (title != null) rxnMol.setName(title);

        // AbsStereo
        readAbsStereo(node.getAttributes(), rxnMol);

        // Arrow
        readArrowIfPresent(node, rxnMol);

        NodeList children = node.getChildNodes();
        for (int child = 0; child < children.getLength(); ++child) {
            Node safnode = children.item(child);
            String nodename = safnode.getNodeName();
            // An arrow can be given either as attributes on the reaction element, read above, or
            // as a child element named through modifyPropertyKeyCallback, by default marvin:arrow.
            if (nodename.equals(modifyPropertyKeyCallback("arrow"))) {
                readReactionArrow(safnode, rxnMol);
            }

            // Each child is checked against all three list names; a matching list adds every
            // molecule child as a component with the type from REACTION_LIST_IDS, so a molecule
            // inside productList is added with type 1.
            for (int i = 0; i < REACTION_LIST_IDS.length; ++i) {
                if (nodename.equals(REACTION_LIST_STRINGS[i])) {
                    int rcode = REACTION_LIST_IDS[i];

                    NodeList rctntNodes = safnode.getChildNodes();
                    for (int j = 0; j < rctntNodes.getLength(); ++j) {
                        Node molNode = rctntNodes.item(j);
                        nodename = molNode.getNodeName();

                        if(nodename.equals("molecule")) {
                            Molecule msol = new Molecule();
                            // Each component starts as a plain Molecule marked with cml input;
                            // when the molID map is on, readMolecule may return an earlier
                            // molecule instead of msol, and the returned one is what gets added.
                            msol.setInputFormat("cml");

                            rxnMol.addComponent(readMolecule(molNode, msol), rcode);
                        }
                    }
                }
            }
        }

        // Applied after all components, using the dimension left by the last molecule read.
        MoleculeReader.setRxnAttributes(rxnMol, dimension);
    }

    /**
     * Reads arrow coordinates and type from the reaction element only when it carries the prefixed
     * arrowType attribute; elements without it, or without attributes, leave the arrow unset.
     */
    private void readArrowIfPresent(Node node, RxnMolecule molecule) {
        if (node != null){
            if (node.getAttributes() != null){
               Node itm = node.getAttributes().getNamedItem(modifyPropertyKeyCallback("arrowType"));
               if(itm != null) readReactionArrow(node,molecule);
            }
        }
    }

    /**
     * Reads the start and end points of the arrow from the prefixed x1, y1, z1, x2, y2, z2
     * attributes. x and y of both points are required: once one is missing, hasPts becomes false,
     * later coordinates are skipped and no arrow is set. z values are optional and otherwise keep
     * the value of the new DPoint3. A non-numeric value throws NumberFormatException, which is not
     * turned into MolFormatException here. The type attribute is preferred over arrowType.
     */
    private void readReactionArrow(Node node, RxnMolecule molecule) {
        DPoint3[] arrow = new DPoint3[] { new DPoint3(), new DPoint3() };
        String strData;
        boolean hasPts = true;

        if ((strData = getTagProperty(node,
                                      modifyPropertyKeyCallback("x1")))
                != null){
            Double virt = new Double(strData);
            arrow[0].x = virt.doubleValue();
        } else hasPts = false;

        if ((strData = getTagProperty(node,
                                      modifyPropertyKeyCallback("y1")))
                != null && hasPts) {
            Double virt = new Double(strData);
            arrow[0].y = virt.doubleValue();
        } else { hasPts = false; }

        if ((strData = getTagProperty(node,
                                      modifyPropertyKeyCallback("z1")))
                != null && hasPts) {
            Double virt = new Double(strData);
            arrow[0].z = virt.doubleValue();
        }

        if ((strData = getTagProperty(node,
                                      modifyPropertyKeyCallback("x2")))
                != null  && hasPts){
            Double virt = new Double(strData);
            arrow[1].x = virt.doubleValue();
        } else { hasPts = false; }

        if ((strData = getTagProperty(node,
                                      modifyPropertyKeyCallback("y2")))
                != null && hasPts) {
            Double virt = new Double(strData);
            arrow[1].y = virt.doubleValue();
        } else { hasPts = false; }


        if ((strData = getTagProperty(node,
                                      modifyPropertyKeyCallback("z2")))
                != null && hasPts) {
            Double virt = new Double(strData);
            arrow[1].z = virt.doubleValue();
        }

        // Worked example: x1=0 y1=0 x2=5 y2=0 with no z sets an arrow from (0,0) to (5,0);
        // dropping only y2 leaves the arrow unset, though the type is still read.
        if (hasPts) molecule.setReactionArrow(arrow);

        if ((strData = getTagProperty(node, modifyPropertyKeyCallback("type")))
                != null) {
            molecule.setReactionArrowType(strData);
        } else if ((strData =
                           getTagProperty(node,
                                          modifyPropertyKeyCallback("arrowType")))
                           != null) {
            molecule.setReactionArrowType(strData);
        }
    }

    /**
     * Read attributes and children of <atomArray>.
     *
     * @param node atomArray node
     * @param mol main molecule
     * @param sgroup parent S-group of <atomArray>
     * @param data parsing helper record with lists of atoms, bonds, valences,
     * coordinates, etc.
     *
     * @return number of atoms in atomArray
     * @throws MolFormatException
     */
    private int readAtomArray(Node node,
                              Molecule mol,
                              Sgroup sgroup,
                              ParsedData data) throws MolFormatException {
        // The attribute form is read first and may already create atoms; atom child elements are
        // then read one by one. seqHash is shared by both so residue ids map to the same sequence
        // numbers.
        NamedNodeMap attributes = node.getAttributes();
        Map<String, Integer> seqHash = new HashMap<String, Integer>();
        int atCount = readAtomAttributes(attributes, mol, sgroup, data,
                                         seqHash);

        NodeList nl = node.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);

            if (n.getNodeName().equals("atom")) {
                readAtom(n, mol, sgroup, data, seqHash);
                atCount++;
            }
        }

        // The count is the value readAtomAttributes returned plus one per atom child, for example
        // 3 from the attributes and 2 children give 5.
        return atCount;
    }

    /**
     * Reads attributes and children of <atom> tags.
     *
     * @param atomNode atom node to read.
     * @param mol main molecule
     * @param sgroup parent S-group of the atom
     * @param data parsing helper record with lists of atoms, bonds, valences,
     * coordinates, etc.
     * @param seqHash residue sequence numbers by residue id
     * @throws MolFormatException
     *
     */
     
    private void readAtom(Node atomNode, Molecule mol, Sgroup sgroup,
                          ParsedData data, Map<String, Integer> seqHash) throws MolFormatException {
        MolAtom           targetAtom;
        String            atomType      = null;
        String            elementType   = null;
        String		  rgroupRefStr  = null;
        String		  sgroupRefStr  = null;
        Integer           formalCharge  = null;
        Integer           hydrogenCount = null;
        Integer           mrvValence    = null;
        Integer           isotopeNumber = null;
        String            residueType   = null;
        String            residueId     = null;
        String            residueAtomName = null;
        String            mrvAttachPoint = null;
        String            mrvSgroupAttachPoint = null;
        String            mrvQueryProps = null;
        String            mrvAlias      = null;
        String            mrvExtraLabel = null;
        String            mrvPseudoName = null;
        String            mrvSetSeq     = null;
        String            mrvSetExtraLabelSeq = null;
        String            mrvLinkNodeRep = null;
        String            mrvLinkNodeOut = null;
        String            x2            = null;
        String            y2            = null;
        String            x3            = null;
        String            y3            = null;
        String            z3            = null;

        Integer           mapping        = null;
        String            rxnStereo      = null;
        String		  radical        = null;
        String		  lonePair       = null;
        String		  stereoGroup    = null;
        String		  specIsotope    = null;
        String            ligandOrder    = null;
        String            attachOrder    = null;

        String isSelected   = null;

        // Creates or reuses the atom for this id in mol and data; the attributes below apply to
        // it, though setAtomSgroupRef may later swap it for another instance.
        targetAtom = AtomReader.createAtom(mol, data, getTagProperty(atomNode, "id"));



        // atom attributes as string
        atomType     = getTagProperty(atomNode, "atomType");
        elementType  = getTagProperty(atomNode, "elementType");


        formalCharge = ReaderUtil.getTagPropertyAsInteger(getTagProperty(atomNode,"formalCharge"));
        hydrogenCount = ReaderUtil.getTagPropertyAsInteger(getTagProperty(atomNode,"hydrogenCount"));
        mrvValence = ReaderUtil.getTagPropertyAsInteger(getTagProperty(atomNode,"mrvValence"));
        isotopeNumber   =  ReaderUtil.getTagPropertyAsInteger(getTagProperty(atomNode, "isotope"));
        residueType = getTagProperty(atomNode, "residueType");
        residueId = getTagProperty(atomNode, "residueId");
        residueAtomName = getTagProperty(atomNode, "residueAtomName");

        // coordinates2D as string
        x2 = getTagProperty(atomNode, "x2");
        y2 = getTagProperty(atomNode, "y2");

        // coordinates3D as string
        x3 = getTagProperty(atomNode, "x3");
        y3 = getTagProperty(atomNode, "y3");
        z3 = getTagProperty(atomNode, "z3");

        // Starts from the atom's current coordinates, so coordinate attributes that are absent
        // keep the values it already has.
        double x = targetAtom.getX();
        double y = targetAtom.getY();
        double z = targetAtom.getZ();

        mapping =   ReaderUtil.getTagPropertyAsInteger(getTagProperty(atomNode, "mrvMap"));

        rxnStereo = getTagProperty(atomNode, "reactionStereo");
        stereoGroup = getTagProperty(atomNode, "mrvStereoGroup");
        specIsotope = getTagProperty(atomNode, "mrvSpecIsotopeSymbolPreferred");
        radical = getTagProperty(atomNode, "radical");
        lonePair = getTagProperty(atomNode, "lonePair");
        rgroupRefStr = getTagProperty(atomNode, "rgroupRef" );
        sgroupRefStr = getTagProperty(atomNode, "sgroupRef" );
        mrvAttachPoint = getTagProperty(atomNode,"attachmentPoint" );
        mrvSgroupAttachPoint = getTagProperty(atomNode,"sgroupAttachmentPoint" );
        mrvQueryProps = getTagProperty(atomNode,"mrvQueryProps" );
        mrvAlias   = getTagProperty(atomNode,"mrvAlias" );
        mrvExtraLabel   = getTagProperty(atomNode,"mrvExtraLabel" );
        mrvPseudoName   = getTagProperty(atomNode,"mrvPseudo" );
        mrvSetSeq   = getTagProperty(atomNode,"mrvSetSeq" );
        mrvSetExtraLabelSeq  = getTagProperty(atomNode,"mrvSetExtraLabelSeq");
        mrvLinkNodeRep  = getTagProperty(atomNode,"mrvLinkNodeRep");
        mrvLinkNodeOut  = getTagProperty(atomNode,"mrvLinkNodeOut");
        ligandOrder  = getTagProperty(atomNode,"ligandOrder");
        attachOrder = getTagProperty(atomNode,"attachmentOrder");
        isSelected = getTagProperty(atomNode, "isSelected");

        // 2D and 3D coordinates both set the same x and y values
        try {
            // Later assignments win, so 3D values override 2D ones: x2=1.0 and x3=2.5 give x=2.5.
            if (x2 != null) x = Double.valueOf(x2);
            if (y2 != null) y = Double.valueOf(y2);
            if (x3 != null) x = Double.valueOf(x3);
            if (y3 != null) y = Double.valueOf(y3);
            if (z3 != null) z = Double.valueOf(z3);
        } catch (NumberFormatException e) {
            throw new MolFormatException("invalid property value");
        }
        
        // Children are read before the attributes are applied, so values such as elementType are
        // set after any scalar properties the children set.
        if (atomNode.hasChildNodes()) {
            readAtomChildren(atomNode, targetAtom, data);
        }
        if (elementType != null) {
            AtomReader.setElementType(targetAtom, elementType);
        }
        // Only the presence of atomType matters here; its value is not passed on.
        if (atomType != null && FeatureSwitcher.isLeavingGroupAllowed) {
            AtomReader.setLeavingGroupAtom(targetAtom, mol,
                                           data);
        }
        boolean rgroupRef = false;
        if (rgroupRefStr != null) {
            // The boolean result feeds setAtomSgroupRef below.
            rgroupRef = AtomReader.setAtomRgroupRef(targetAtom, rgroupRefStr, false);
        }

        if (sgroupRefStr != null) {
            //in this case may replace the targetAtom with an RgroupAtom instance!
            targetAtom = AtomReader.setAtomSgroupRef(mol,mol.indexOf(targetAtom), sgroupRefStr, sgroup, rgroupRef, data);
        }

        // True when fileFormatVersion compares lower than multipleApoVersion; only then are
        // per-atom attachment points applied, since newer files use AttachmentPointArray.
        boolean warnOnRgroupAttach = -1 == StringUtil.compareVersions(fileFormatVersion, multipleApoVersion);
        if (mrvAttachPoint != null) {
            //read only if version is less than 6.0
            if(warnOnRgroupAttach) {
                AtomReader.setAtomAttach(targetAtom, mrvAttachPoint, mol);
            }
        }

        // The flag below is set whatever the version, so any sgroupAttachmentPoint disables the
        // R-group attachment conversion in readMol.
        if (mrvSgroupAttachPoint != null) {
            //read only if version is less than 6.0
            if(warnOnRgroupAttach) {
                AtomReader.setAtomAttach(targetAtom, mrvSgroupAttachPoint, mol);
            }
            //Disregard the RgroupAttachments conversion.
            useSgroupAPO = true;
        }
        
        if (formalCharge != null) {
            targetAtom.setCharge(formalCharge);
        } else {
            // Without formalCharge the charge is left as it was and the flag mask 65536 is set on
            // the atom instead.
            targetAtom.setFlags(65536, 65536);
        }

        if (hydrogenCount != null) {
            int hc = targetAtom.getExplicitHcount();
            // hydrogenCount is the total, and the implicit count is the total minus the explicit
            // hydrogens. Example: hydrogenCount 3 with one explicit H gives 2. The atom is queued
            // in data.ignoredAtoms for the valence check at the end.
            targetAtom.setImplicitHcount(hydrogenCount.intValue() - hc);
            data.ignoredAtoms.add(targetAtom);
        }

        if (mrvValence != null) {
            targetAtom.setValenceProp( mrvValence.intValue());
        }

        if (isotopeNumber != null) {
            targetAtom.setMassno(isotopeNumber);
        }

        if (residueType != null) {
            AtomReader.setResidueType(targetAtom, residueType);
        }

        if (residueId != null) {
            AtomReader.setResidueSeq(targetAtom, residueId, seqHash);
        }

        if (residueAtomName != null) {
            AtomReader.setResidueAtomId(targetAtom, residueAtomName);
        }

        if (mapping != null) {
            targetAtom.setAtomMap(mapping.intValue());
        }

        if (rxnStereo != null) {
            AtomReader.setAtomRxnStereo(targetAtom, rxnStereo);
        }

        if (stereoGroup != null) {
            AtomReader.setAtomStereoGroup(targetAtom, stereoGroup);
        }

        if (specIsotope != null) {
            AtomReader.setSpecIsotopeSymbolPreferred(targetAtom, specIsotope);
        }

        if (radical != null) {
            AtomReader.setAtomRadical(targetAtom,radical);
        }

        if (lonePair != null) {
            // lonePair must be an integer string; Integer.valueOf throws NumberFormatException
            // otherwise, and the same holds for the set sequence and attachment order values
            // below.
            targetAtom.setElectronProp(Integer.valueOf(lonePair));
        }

        if (mrvQueryProps != null) {
            AtomReader.setAtomQueryProps(targetAtom, mrvQueryProps);
        }

        if (mrvAlias != null) {
            AtomReader.setAtomAlias(targetAtom, mrvAlias);
        }

        if (mrvExtraLabel != null) {
            AtomReader.setAtomExtraLabel(targetAtom, mrvExtraLabel);
        }

        if (mrvPseudoName != null) {
            AtomReader.setPseudoAtomName(targetAtom, mrvPseudoName);
        }

        // Parsed with Integer.parseInt, so a non-numeric value ends the read with
        // NumberFormatException.
        if (mrvSetSeq != null) {
            targetAtom.setSetSeq(Integer.parseInt(mrvSetSeq));
        }

        if (mrvSetExtraLabelSeq != null) {
            targetAtom.setExtraLabelSetSeq(Integer.parseInt(mrvSetExtraLabelSeq));
        }

        if (mrvLinkNodeRep != null) {
            AtomReader.setLinkNodeRep(targetAtom, mrvLinkNodeRep);
        }

        if (mrvLinkNodeOut != null) {
            // The flag returned by storeLinkNodeOuters replaces the field, carrying link node
            // state to AtomReader.setLinkNodeOuters at the end of readMoleculeContent.
            linkNodeOuterFlag = AtomReader.storeLinkNodeOuters(
                    targetAtom, mrvLinkNodeOut, linkNodeOuterFlag);
        }

        if (ligandOrder != null) {
            // Ligand order references are only stored here, since they may name atoms not yet
            // read; processLigandOrderHash resolves them after all children.
            data.ligandOrderRefs.put(targetAtom, ligandOrder);
        }

        if (attachOrder != null) {
            targetAtom.setRgroupAttachmentPointOrder(Integer.parseInt(attachOrder));
        }
            
        //coordinates have the highest priority to determine dimension
        if (x != 0.0 || y != 0.0) {
            if (dimension < 2) {
                dimension = 2;
            }
        }

        if (z != 0.0) {
            dimension = 3;
        }

        AtomReader.setSelection(targetAtom, isSelected);

        // Dimension is pushed to the molecule after each atom, and coordinates are set last so
        // they land on the atom left after any replacement by setAtomSgroupRef.
        mol.setDim(dimension);
        targetAtom.setXYZ(x, y, z);
    }

    /**
     * Reads all bond from a <bondArray> tag
     *
     * @param node bondArray node
     * @param data data parsing helper record with lists of atoms, bonds,
     * valences, coordinates, etc.
     *
     */
    private void readBondArray(Node node,
                               ParsedData data
                               ) throws MolFormatException
    {
        boolean hasAtomRefs1 = false;
        boolean hasAtomRefs2 = false;
        boolean hasOrderRef = false;

        // Array form of bonds: the three attributes feed pending lists in data and must be given
        // all together or not at all.
        String attrRef = getTagProperty(node, "atomRefs1");
        hasAtomRefs1 = BondReader.readAtomRefs1(attrRef, data.pendingAtomRefs1);

        attrRef = getTagProperty(node, "atomRefs2");
        hasAtomRefs2 = AtomReader.readAtomRefs2(attrRef, data.pendingAtomRefs2);

        attrRef = getTagProperty(node, "order");
        hasOrderRef = BondReader.readOrder(attrRef, data);

        // Worked check: atomRefs1 and atomRefs2 without order make the left side true and the
        // negated side true, so the array is rejected; all three or none pass.
        if ((hasAtomRefs1 || hasAtomRefs2 || hasOrderRef) &&
            !(hasAtomRefs1 && hasAtomRefs2 && hasOrderRef)) {
            throw new MolFormatException("<bondArray> with incomplete " +
                                         "atomRef order specification");
        }

        NodeList nl = node.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            // bond children are read after the array attributes and append to the same pending
            // lists.
            if(n.getNodeName().equals("bond"))
                readBond(n, data);
        }
    }

    /**
     * Reads all attributes and children tags of <bond> tag into the specified
     * instances
     *
     * @param node tag
     * @param data data structure to receive bond data
     *
     */
    protected void readBond(Node node, ParsedData data) throws MolFormatException {
        String id = null;
        String order = null;
        String convention = null;
        String queryType = null;
        String mrvQueryProps = null;
        String[] dbStereoRefs = null;
        int type = 0;
        String atomRefs2 = null;
        String topology = null;
        String mrvSetSeq = null;
        String mrvReactingCenter = null;
        String mrvBold = null;
        String mrvHashed = null;

        id = getTagProperty(node, "id");
        order = getTagProperty(node, "order");
        convention = getTagProperty(node, "convention");
        queryType = getTagProperty(node, "queryType");
        mrvQueryProps = getTagProperty(node, "mrvQueryProps");
        atomRefs2 = getTagProperty(node, "atomRefs2");
        topology = getTagProperty(node, "topology");
        mrvSetSeq = getTagProperty(node, "mrvSetSeq");
        mrvReactingCenter = getTagProperty(node, "mrvReactingCenter");
        mrvBold = getTagProperty(node, "mrvBold");
        mrvHashed = getTagProperty(node, "mrvHashed");

        String atomRef1 = null;
        String atomRef2 = null;

        if (atomRefs2 != null) {
            // atomRefs2 is split on whitespace and the first two tokens are taken; fewer than two
            // tokens make StringTokenizer.nextToken throw NoSuchElementException, and extra tokens
            // are ignored.
            StringTokenizer tokens = new StringTokenizer(atomRefs2);
            atomRef1 = tokens.nextToken();
            atomRef2 = tokens.nextToken();
        }

        // bond order
        if(order != null)
            type = BondReader.readBondOrder(order, type);

        // bond stereo value
        if (convention != null)
            type = BondReader.readBondConvention(convention, type);

        // topology
        if (topology != null)
            type = BondReader.readBondTopology(topology, type);

        // queryType
        if (queryType != null)
            type = BondReader.readBondQueryType(queryType, type);

        // mrvSetSeq
        if (mrvSetSeq != null) {
            // Mask 0xC0FFFFFF clears bits 24 to 29 before the set sequence is shifted in. Example:
            // mrvSetSeq 3 gives 3 << 24 = 0x03000000 ORed into type; a value of 64 or more reaches
            // bit 30 or higher.
            int temp = type;
            temp = temp & 0xC0FFFFFF;
            temp = temp | (Integer.parseInt(mrvSetSeq) << 24);
            type = temp;
        }

        // mrvReactingCenter
        if (mrvReactingCenter != null)
            type = BondReader.readReactingCenterProperty(mrvReactingCenter, type);

        // mrvBold
        if (mrvBold != null && Boolean.parseBoolean(mrvBold)) {
            // Bold sets bit 30 (0x40000000) after clearing it; a false value changes nothing, so a
            // bit already set stays set.
            int temp = type & 0xBFFFFFFF;
            type = temp | 0x40000000;
        }

        // mrvHashed
        if (mrvHashed != null && Boolean.parseBoolean(mrvHashed)) {
            // Hashed sets bit 31 (0x80000000), the sign bit of the int, so the resulting type is
            // negative.
            int temp = type & 0x7FFFFFFF;
            type = temp | 0x80000000;
        }

        // bondStereo child tag
        if (node.hasChildNodes()) {

            NodeList list = node.getChildNodes();

            for (int j = 0; j < list.getLength(); j++) {
                Node child = list.item(j);
                String childName = child.getNodeName();

                // A bondStereo child is read one of three ways: convention with conventionValue
                // attributes, else its text content, else its dictRef.
                if (childName.equals("bondStereo")) {

                    // convention
                    String bsConv = getTagProperty(child, "convention");

                    // conventionValue
                    String bsConvVal = getTagProperty(child, "conventionValue");

                    if (bsConv != null && bsConvVal != null) {
                        type = BondReader.readStereoValue(type, bsConv, bsConvVal);
                    } else {
                        if (child.hasChildNodes()) {
                            NodeList subChildren = child.getChildNodes();

                            for (int k = 0; k < subChildren.getLength(); k++) {
                                Node subNode = subChildren.item(k);
                                if (subNode.getNodeType() == Node.TEXT_NODE) {
                                    // The first text child, trimmed, becomes the stereo value; the
                                    // variable childName is reused to hold it.
                                    childName = subNode.getNodeValue().trim();
                                    break;
                                }
                            }

                            // With atomRefs4, the text and the four references go to
                            // readDbBondStereo and are kept as the bond's second extra; without it
                            // the text sets stereo bits of type directly.
                            String atomRefStr = getTagProperty(child, "atomRefs4");
                            if (atomRefStr != null) {
                                String[] atomRefs = AtomReader.getRefsArray(
                                        atomRefStr);
                                dbStereoRefs = BondReader.readDbBondStereo(atomRefs, childName);
                            } else {
                                type = BondReader.setStereoValue(type, childName);
                            }
                        } else {
                            //in that case use the dictRef attribute and compare it with cml:shapeClosed etc...
                            String attributeValue = getTagProperty(child, "dictRef");
                            // Example: dictRef cml:X becomes X before setStereoValue; a dictRef
                            // without the cml: prefix, or no dictRef, fails as an empty element.
                            if (attributeValue != null && attributeValue.startsWith("cml:")) {
                                attributeValue = attributeValue.substring(4);
                                type = BondReader.setStereoValue(type,attributeValue);    
                            } 
                            else {
                                throw new MolFormatException("empty <bondStereo> element");
                            }                            
                        }
                    }
                }
            } //process bondStereo attributes and children
        }

        // the two ref atom IDs will be stored for construction of bond, later
        if (atomRef1 != null && atomRef2 != null) {
            // The four pending lists and bondExtras grow together, one entry per bond, so index i
            // in each describes the same bond; readMoleculeContent hands them to
            // BondReader.processBondArrays.
            data.pendingAtomRefs1.add(atomRef1);
            data.pendingAtomRefs2.add(atomRef2);
            data.bondFlags.add(type);
            data.pendingLabels.add(id);

            // props holds the query properties in slot 0, which may be null, and a second slot
            // only when double bond stereo references were read.
            Object[] props = new Object[dbStereoRefs == null ? 1 : 2];
            props[0] = mrvQueryProps;
            if (props.length > 1) {
                props[1] = dbStereoRefs;
            }
            data.bondExtras.add(props);
        } else {
            throw new MolFormatException("Less than two atomRefs defined");
        }
    }



    /**
     * Creates a new Sgroup from a molecule node and reads its child S-group
     * nodes.
     *
     * @param node            node to process
     * @param nodeName        name of the node
     * @param mol             the main molecule
     * @param parentSgroup    The parent Sgroup instance or null
     * @param data            parsing helper record
     * @param parentAtoms     atoms referred by the atom references or null
     * @param superAtomMap    S-groups by id or null
     * @param parentBonds     bonds referred by the bond references
     */
     
    private void readSgroupNode(Node           node,
                                String         nodeName,
                                Molecule       mol,
                                Sgroup         parentSgroup,
                                ParsedData     data,
                                Map<String, MolAtom> parentAtoms,
                                Map<String, Sgroup> superAtomMap,
                                Map<String, MolBond> parentBonds
                                ) throws MolFormatException {
        Sgroup sgroup;
        Node child;
        NodeList nl;
        // A molecule node without children counts as having no content, so no nested S-groups are
        // searched below.
        boolean hasContent = nodeName.equals("molecule") ? node.hasChildNodes() : true;
        // Lookups go to superAtomMap only while this node's own map is empty and a map was passed
        // in; otherwise S-groups register in data.sgroupsById.
        Map<String, Sgroup> sgMap = data.sgroupsById.isEmpty() && superAtomMap != null ?
                superAtomMap : data.sgroupsById;

        String role      = getTagProperty(node, "role");
        String id    = getTagProperty(node, "id");
        String molID = getTagProperty(node, "molID");
        // projectID combines id and molID through MoleculeReader.getMolID and is the key under
        // which the S-group is stored and later found.
        String projectID = MoleculeReader.getMolID(id, molID);

        Molecule parent = mol;
        // S-groups attach to the root of an RgMolecule rather than to the wrapper.
        if (mol instanceof RgMolecule) {
            parent = ((RgMolecule)mol).getRoot();
        }

        // Nodes whose role is not accepted create no S-group, but their molecule children are
        // still visited below.
        if (SgroupReader.isAcceptableRole(projectID, role)) {
            //continue creating by type
            sgroup    = SgroupReader.createSgroup(parentSgroup, sgMap, role, projectID, parent);
            String title = getTagProperty(node, "title");
            String charge = getTagProperty(node, "charge");
            title = SgroupReader.readGeneralSgroupAttributes(title, charge, sgroup);

            if (sgroup instanceof SuperatomSgroup) {
                readSuperatomLabels(sgroup, node);
                if (sgroup instanceof AminoAcidSgroup) {
                    AminoAcidSgroup amino = (AminoAcidSgroup) sgroup;
                    amino.setThreeLetterName(getTagProperty(node, "threeLetterName"));
                    amino.setOneLetterName(getTagProperty(node, "oneLetterName"));
                }
            }

            // Dispatch by role; each branch reads the atom, bond and graphics references its kind
            // needs.
            if (role.equals("MultipleSgroup")) {
                readMultipleSgroup(node, data, parentAtoms, sgMap, sgroup, title, parent, projectID, parentSgroup);

            } else if (role.equals("SuperatomSgroup") || role.equals(
                    "AminoAcidSgroup")) {
                // Superatom contents merge enclosing atoms and bonds into this node's maps, so
                // references inside the superatom can name atoms and bonds outside it.
                if (parentAtoms == null) {
                    parentAtoms = new HashMap<String, MolAtom>();
                }
                data.atomsById.putAll(parentAtoms);
                data.bondsById.putAll(parentBonds);
                readSuperatomSgroup(parentSgroup, sgroup, node, sgMap, projectID, data.atomsById, parent, data.bondsById);

            } else if (role.equals("DataSgroup")) {
                readDataSgroup(parent, node, parentAtoms, data, sgroup, sgMap, projectID, parentSgroup);

            } else if (role.equals("ComponentSgroup")
                    || role.equals("MixtureSgroup")
                    || role.equals("FormulationSgroup")
                    || role.equals("GenericSgroup")
                    || role.equals("MerSgroup")
                    || role.equals("MonomerSgroup")) {
                //create SimpleSgroup
                readSimpleSgroup(parentAtoms, data, node, role, sgroup, parent, projectID, parentSgroup, sgMap);

            } else if (SgroupReader.getPolymerFromName(role) > -1) {
                readRepeatingUnitSgroup(parentAtoms, data, node, parent, role, sgroup, projectID, sgMap, parentSgroup);
            } else if (role.equals("MulticenterSgroup")) {
                String attRef = getTagProperty(node, "atomRefs");
                String center = getTagProperty(node, "center");
                SgroupReader.readMulticenterSgroup(attRef, center, sgroup, projectID, parentSgroup, sgMap, data, parentAtoms, parent);
            }
        }

        // Superatom and amino acid S-groups return here because readSuperatomSgroup already read
        // their children through readMoleculeContent.
        if (role.equals("SuperatomSgroup") || role.equals("AminoAcidSgroup")) return;

        if (!hasContent) return;
        // iterate the child nodes
        nl = node.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            child = nl.item(i);
            if(child.getNodeType()!=Node.ELEMENT_NODE) continue;
            String childName = child.getNodeName();

            // recursive call for sub sgroups
            if (childName.equals("molecule")) {
                // Nested molecule elements become child S-groups of the S-group stored under
                // projectID, or get a null parent when none was stored.
                readSgroupNode(child, childName, parent, sgMap.get(projectID),
                        data, parentAtoms, superAtomMap, parentBonds);
            }
        }
    }

    /**
     * Builds the S-group from its atomRefs, then reads bracket children onto the S-group that
     * createSimpleSgroup returns, which replaces the one passed in.
     */
    private void readSimpleSgroup(Map<String, MolAtom> atomMap, ParsedData data,
                                  Node node, String role, Sgroup sgroup, Molecule parent,
                                  String projectID, Sgroup parentSgroup,
                                  Map<String, Sgroup> superAtomMap) throws MolFormatException {
        String attRef = getTagProperty(node, "atomRefs");
        sgroup = SgroupReader.createSimpleSgroup(atomMap, data, attRef, role, sgroup, parent, projectID, parentSgroup, superAtomMap);
        // iterate the child nodes
        readGraphicsChildren(node, sgroup);
    }

    /**
     * Collects the referenced atoms into a SelectionMolecule as the S-group graph and builds a
     * RepeatingUnitSgroup from it. The correspondence and bondList attributes are parsed and
     * stored in data under projectID rather than applied here; readMoleculeContent passes data to
     * BondReader.processBondCorrespondence after its loop. The result is registered in sgMap and
     * linked to its parent S-group.
     */
    private void readRepeatingUnitSgroup(Map<String, MolAtom> atomMap, ParsedData data,
                                         Node node, Molecule parent, String role,
                                         Sgroup sgroup, String projectID,
                                         Map<String, Sgroup> sgMap, Sgroup parentSgroup) throws MolFormatException {
        String attRef;
        SelectionMolecule selection = new SelectionMolecule();
        attRef = getTagProperty(node, "atomRefs");
        SgroupReader.readSelectionMol(attRef, selection, data, atomMap);
        sgroup.setSgroupGraph(selection);
        RepeatingUnitSgroup ru = SgroupReader.createRUSgroup(parent, role, sgroup, selection);
        data.sgroupCorrespondences.put(projectID, BondReader.readBondList(getTagProperty(node, "correspondence")));
        data.sgroupBondLists.put(projectID, BondReader.readBondList(getTagProperty(node, "bondList")));
        SgroupReader.readConnectivity(getTagProperty(node, "connect"), ru);
        readGraphicsChildren(node, ru);
        sgMap.put(projectID, ru);
        if (parentSgroup != null)
            parentSgroup.addChildSgroup(ru);
    }

    /**
     * Fills a DataSgroup from the attributes of its node and registers it under projectID.
     */
    private void readDataSgroup(Molecule parent, Node node,
                                Map<String, MolAtom> atomMap, ParsedData data, Sgroup sgroup,
                                Map<String, Sgroup> superAtomMap, String projectID,
                                Sgroup parentSgroup) throws MolFormatException {
        //DataSgroup
        DataSgroup dataSgr = SgroupReader.createDataSgroup(parent, getTagProperty(node, "atomRefs"), atomMap, data, sgroup);
        dataSgr.setFieldName(getTagProperty(node, "fieldName"));
        dataSgr.setFieldType(getTagProperty(node, "fieldType"));
        dataSgr.setUnits(getTagProperty(node, "units"));
        // x and y are required: Double.parseDouble of a missing attribute throws
        // NullPointerException.
        dataSgr.setX(Double.parseDouble(getTagProperty(node, "x")));
        dataSgr.setY(Double.parseDouble(getTagProperty(node, "y")));
        // Defaults: detached unless exactly false, absolute placement unless exactly Relative,
        // units shown only for the exact text Unit displayed.
        dataSgr.setDataDetached(!"false".equals(getTagProperty(node, "dataDetached")));
        dataSgr.setAbsolutePlacement(!"Relative".equals(getTagProperty(node, "placement")));
        dataSgr.setUnitDisplayed("Unit displayed".equals(getTagProperty(node, "unitsDisplayed")));
        Integer displayedChars = ReaderUtil.getTagPropertyAsInteger(getTagProperty(node, "displayedChars"));
        if (displayedChars != null)
            dataSgr.setDisplayedChars(displayedChars.intValue());
        Integer displayedLines = ReaderUtil.getTagPropertyAsInteger(getTagProperty(node, "displayedLines"));
        if (displayedLines != null)
            dataSgr.setDisplayedLines(displayedLines.intValue());
        String tag = getTagProperty(node, "tag");
        // Only the first character of tag is kept.
        if (tag != null)
            dataSgr.setTag(tag.charAt(0));
        Integer pos = ReaderUtil.getTagPropertyAsInteger(getTagProperty(node, "pos"));
        if (pos != null)
            dataSgr.setPos(pos.intValue());
        String context = getTagProperty(node, "context");
        if (context != null)
            dataSgr.setContext(context);
        dataSgr.setQueryCode(getTagProperty(node, "queryType"));
        dataSgr.setQueryOp(getTagProperty(node, "queryOp"));
        dataSgr.setChargeLocation(sgroup.getChargeLocation());
        // Data lines come from fieldData, fieldData1, fieldData2 and so on until the first missing
        // key; n starts at 0 so the first key has no suffix. Example: fieldData and fieldData1
        // present with fieldData2 absent gives two lines.
        int n = 0;
        String suffix = n == 0 ? "" : Integer.toString(n);
        String value = getTagProperty(node, "fieldData" + suffix);
        while (value != null) {
            dataSgr.addDataLine(value);
            suffix = ++n == 0 ? "" : Integer.toString(n);
            value =  getTagProperty(node, "fieldData" + suffix);
        }
        // When no fieldType attribute was given and the data reads as a URL, the field type is set
        // to 4.
        if (getTagProperty(node, "fieldType") == null && StringUtil.isURL(dataSgr.getData())) {
            dataSgr.setFieldType(4);
        }
        // Registered under projectID so later references and arrangeSgroups can find it.
        superAtomMap.put(projectID, dataSgr);
        if (parentSgroup != null) parentSgroup.addChildSgroup(dataSgr);
    }

    /**
     * Reads the referenced atoms into a selection and passes them to
     * SgroupReader.readMultipleSgroup, then reads brackets onto the S-group it returns. The molID
     * parameter receives the projectID from readSgroupNode.
     */
    private void readMultipleSgroup(Node node, ParsedData data,
                                    Map<String, MolAtom> atomMap, Map<String, Sgroup> superAtomMap,
                                    Sgroup sgroup, String title, Molecule parent,
                                    String molID, Sgroup parentSgroup) throws MolFormatException {
        String attRef;
        SelectionMolecule selection = new SelectionMolecule();
        attRef = getTagProperty(node, "atomRefs");
        SgroupReader.readSelectionMol(attRef, selection, data, atomMap);
        readGraphicsChildren(node, SgroupReader.readMultipleSgroup(superAtomMap, sgroup, title, parent, molID, parentSgroup, selection));
    }

    /**
     * Copies left and right names onto the superatom, passing null when absent; labelCenter AUTO
     * becomes -1 and any other value must parse as an integer.
     */
    private void readSuperatomLabels(Sgroup sgroup, Node node) {
        SgroupAtom sa = ((SuperatomSgroup) sgroup).getSuperAtom();
        sa.setLeftName(getTagProperty(node, "leftName"));
        sa.setRightName(getTagProperty(node, "rightName"));
        String lc = getTagProperty(node, "labelCenter");
        if (lc != null) {
            if (lc.equals("AUTO")) {
                sa.setLabelCenter(-1);
            } else {
                sa.setLabelCenter(Integer.parseInt(lc));
            }
        }
    }

    /**
     * Links the S-group to its parent, then reads its child elements into a temporary Molecule
     * with the same content reader, collecting attachment points in deferredAPs.
     * SgroupReader.readSuperatomSgroup builds the superatom in parent from that molecule and is
     * told whether the format version is at least multipleApoVersion. Superatom properties follow,
     * and the S-group is registered under projectID even when the node has no children.
     */
    private void readSuperatomSgroup(Sgroup parentSgroup, Sgroup sgroup, Node node, Map<String, Sgroup> superAtomMap, String projectID, Map<String, MolAtom> parentAtoms, Molecule parent, Map<String, MolBond> parentBonds) throws MolFormatException {
        if (parentSgroup != null) parentSgroup.addChildSgroup(sgroup);
        // iterate the child nodes
        if (node.hasChildNodes()) {
            Molecule mol = new Molecule();
            List<AttachmentPoint> deferredAPs = new ArrayList<AttachmentPoint>();
            readMoleculeContent(node.getChildNodes(), mol, sgroup, parentAtoms, superAtomMap, deferredAPs, parentBonds);
            SgroupReader.readSuperatomSgroup(sgroup, parent, mol, deferredAPs,
                    StringUtil.compareVersions(fileFormatVersion,
                                               multipleApoVersion) > -1);
            SgroupAtom superAtom = ((SuperatomSgroup)sgroup).getSuperAtom();
            
            readSgroupAtoms(node, superAtom);
        }
        superAtomMap.put(projectID, sgroup);
    }

    /**
     * Applies SgroupAtom children to the superatom: a set sequence from the mrvSetSeq attribute
     * and properties from scalar children. Any attribute on SgroupAtom makes mrvSetSeq required;
     * with other attributes only, getNamedItem returns null and the read fails.
     */
    private void readSgroupAtoms(Node node, SgroupAtom superAtom) throws MolFormatException {
        if (node.hasChildNodes()){
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++){
                Node item = childNodes.item(i);
                if ("SgroupAtom".equals(item.getNodeName())) {
                    if (item.hasAttributes()) {
                        superAtom.setSetSeq(Integer.valueOf(item.getAttributes().getNamedItem(
                                                                      "mrvSetSeq").getNodeValue()));
                    }
                    if (item.hasChildNodes()) {
                        NodeList scalars = item.getChildNodes();
                        for (int j = 0; j < scalars.getLength(); j++){
                            Node scalar = scalars.item(j);
                            if ("scalar".equals(scalar.getNodeName())) {
                                readAtomScalar(scalar, (MolAtom)superAtom);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the element children of an S-group node as brackets.
     */
    private void readGraphicsChildren(Node parent, Sgroup parentSgroup)throws MolFormatException{
        // Every element child is passed on; only MBracket elements without a coordinates attribute
        // add a bracket to the S-group.
        NodeList objectList = parent.getChildNodes();
        for(int j=0;j<objectList.getLength();j++){
            Node n = objectList.item(j);
            // This is an element node
            if(n.getNodeType()==Node.ELEMENT_NODE)
                readBracketOrCoordinates(n, parentSgroup);
        }
    }

    /**
     * Only the exact text true sets absolute stereo; any other value sets it false, and a missing
     * attribute leaves the molecule as it was.
     */
    private void readAbsStereo(NamedNodeMap attrs, Molecule mol) {
        Node n;
        if (attrs != null) {
            if ((n = attrs.getNamedItem("absStereo")) != null) {
            	mol.setAbsStereo(n.getNodeValue().equals("true"));
            }
        }
    }

    /**
     * Reads all attributes of tag atomArray.
     *
     * @param atrs NamedNodeMap of attribute Nodes.
     * @throws MolFormatException
     *
     */
     
    private int readAtomAttributes(NamedNodeMap atrs,
    							   Molecule mol,
                                   Sgroup sgroup,
                                   ParsedData data,
                                   Map<String, Integer> seqHash
                                   ) throws MolFormatException {
        Node            n;
        boolean[]       rgroupRef = null;

        // The array form of atoms is read only when atomID is present; without it every other
        // attribute is ignored and 0 atoms are reported. atomID comes first because it creates the
        // atoms the other readers fill by position.
        if ((n = atrs.getNamedItem("atomID")) != null) {
            int ac = AtomReader.readAtomIdentifiers(mol, data,
                                                    n.getNodeValue());

            if ((n = atrs.getNamedItem("atomType")) != null) {
                if (FeatureSwitcher.isLeavingGroupAllowed) {
                    AtomReader.readLeavingAtom(mol,
                                               n.getNodeValue(), data);
                }
            }

            if ((n = atrs.getNamedItem("elementType")) != null) {
                AtomReader.readElementTypes(mol, n.getNodeValue());
            }

            // Same version test as in readAtom: true only for files older than multipleApoVersion.
            boolean warnOnRgroupAttach = -1 == StringUtil.compareVersions(fileFormatVersion, multipleApoVersion);

            // R-group references are read before S-group references because the resulting flags
            // are passed to readSgroupReferences.
            if ((n = atrs.getNamedItem("rgroupRef")) != null) {
    	        rgroupRef = AtomReader.readRgroupReferences(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("sgroupRef")) != null) {
                SgroupReader.readSgroupReferences(mol, sgroup, data, rgroupRef, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("attachmentPoint")) != null) {
                if(warnOnRgroupAttach) {
                    AtomReader.readAttachmentPoints(mol, n.getNodeValue());
                }
            }

            if ((n = atrs.getNamedItem("sgroupAttachmentPoint")) != null) {
                // Set before the version check, so even a newer file with this attribute disables
                // the R-group attachment conversion.
                useSgroupAPO = true;
                if(warnOnRgroupAttach) {
                    AtomReader.readAttachmentPoints(mol, n.getNodeValue());
                }
            }

            if ((n = atrs.getNamedItem("attachmentOrder")) != null) {
                AtomReader.readAttachmentOrders(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("isotope")) != null) {
                AtomReader.readIsotopes(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("formalCharge")) != null) {
                AtomReader.readFormalCharges(mol, n.getNodeValue());
            } else {
                // Without formalCharge, initCharges is called for the atoms instead.
                AtomReader.initCharges(mol);
            }

            if ((n = atrs.getNamedItem("hydrogenCount")) != null) {
                // Atoms with hydrogen counts are queued in data.ignoredAtoms for the valence check
                // at the end of readMoleculeContent.
                AtomReader.readHydrogenCounts(mol, data.ignoredAtoms, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvValence")) != null) {
                AtomReader.readMrvValences(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("residueType")) != null) {
                AtomReader.readResidueTypes(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("residueId")) != null) {
                AtomReader.readResidueIdentifiers(mol, seqHash, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("residueAtomName")) != null) {
                AtomReader.readResidueAtomNames(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvMap")) != null) {
                AtomReader.readMrvMappings(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("reactionStereo")) != null) {
                AtomReader.readReactionStereos(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvStereoGroup")) != null) {
                AtomReader.readMrvStereoGroups(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvSpecIsotopeSymbolPreferred"))
                                                                  != null) {
                AtomReader.readMrvSpecIsotopes(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("radical")) != null) {
                AtomReader.readRadicals(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("lonePair")) != null) {
                AtomReader.readLonePairs(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvQueryProps")) != null) {
                AtomReader.readMrvQueryProps(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvAlias")) != null) {
                AtomReader.readMrvAliasValues(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvExtraLabel")) != null) {
                AtomReader.readMrvExtraLabels(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvPseudo")) != null) {
                AtomReader.readMrvPseudos(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvSetSeq")) != null) {
                AtomReader.readMrvSetSeq(mol, n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvSetExtraLabelSeq")) != null) {
                AtomReader.readMrvSetExtraLabelSeq(mol,
                                                   n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvLinkNodeRep")) != null) {
                AtomReader.readMrvLinkNodeRepetitions(mol,
                                                      n.getNodeValue());
            }

            if ((n = atrs.getNamedItem("mrvLinkNodeOut")) != null) {
                linkNodeOuterFlag = AtomReader.readMrvLinkNodeOutValues(
                        mol, n.getNodeValue(), linkNodeOuterFlag);
            }

            if ((n = atrs.getNamedItem("isSelected")) != null) {
                AtomReader.readIsSelected(mol, n.getNodeValue());
            }

            // Coordinates are read last and may raise the dimension.
            readCoordinateAttributes(atrs, mol);
            return ac;
        }
        
        return 0;
    }

    /**
     * Reads the x2, y2, z2, x3, y3, z3 coordinate attributes into the
     * molecule and updates the dimension.
     *
     * @param atrs NamedNodeMap of attributes
     * @param mol molecule receiving the coordinates
     *
     */
    private void readCoordinateAttributes(NamedNodeMap atrs, Molecule mol)
    throws MolFormatException {
        String nodeValue;
        Node jnode;

        // Builds the keys x2, y2, z2, then x3, y3, z3 from the character of xyz at dm and the
        // dimension number; dimension 3 keys are read after dimension 2 keys, and the returned
        // dimension is threaded through every call.
        for (int dim = 2; dim <= 3; ++dim) {
            for (int dm = 0; dm < 3; ++dm) {
                if ((jnode = atrs.getNamedItem("" + "xyz".charAt(dm) +
                                               dim)) != null) {
                    nodeValue = jnode.getNodeValue();
                    dimension = AtomReader.readCoordinates(mol, dimension,
                            dim, dm, nodeValue);
                }
            }
        }
    }

    /**
     * Reads all child tags of an <atom> tag.
     *
     * @param node XML atom Node
     * @param targetAtom atom instance
     * @throws MolFormatException
     *
     */
       
    private void readAtomChildren(Node node,
                                  MolAtom targetAtom,
                                  ParsedData data
                                  ) throws MolFormatException {
        // Gathers bicyclo stereo descriptors for this atom, while parity references go to
        // data.parityRefs for AtomReader.setAtomParities once bonds exist.
        NodeList nl = node.getChildNodes();
        ArrayList<BicycloStereoIndexDescriptor> bicycloStereos = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            String nName = n.getNodeName();

            if (nName.equals("atomParity")) {
                // The trimmed text passes through getParityValue, which returns it unchanged here.
                String value = getParityValue(readTrimmedText(n));
                String refs = getTagProperty(n, "atomRefs4");
                AtomReader.readAtomParity(AtomReader.getRefsArray(refs), value, targetAtom, data.parityRefs);
            }

            if (nName.equals("scalar")) {
                readAtomScalar(n, targetAtom);
            }

            if (nName.equals("atomBicycloStereo")) {
                bicycloStereos.add(
                        MoleculeReader.readAtomBicycloStereo(
                        getTagProperty(n, "connectionAtom"),
                        AtomReader.getRefsArray(getTagProperty(n, "lowBridge")),
                        AtomReader.getRefsArray(getTagProperty(n, "highBridge")),
                        readTrimmedText(n)));
            }
        }
        // An atom without descriptors is stored with null rather than an empty list, and a later
        // read for the same atom replaces the entry.
        data.bicycloDescriptorsByAtom.put(targetAtom, bicycloStereos.size() > 0 ? bicycloStereos : null);
    }

    /**
     * The value attribute takes precedence over the element's text content.
     */
    private void readAtomScalar(Node scalarNode, MolAtom atom) throws MolFormatException {
        if (getTagProperty(scalarNode, "value") != null) {
            PropertyReader.readAtomProperties(
                getTagProperty(scalarNode, "title"),
                getTagProperty(scalarNode, "dataType"),
                getTagProperty(scalarNode, "value"),
                atom);
        } else {
            PropertyReader.readAtomProperties(
                getTagProperty(scalarNode, "title"),
                getTagProperty(scalarNode, "dataType"),
                scalarNode.getTextContent(),
                atom);
        }
    }

    /**
     * Identity mapping; being protected, it can be overridden to convert parity text before
     * AtomReader.readAtomParity receives it.
     */
    protected String getParityValue(String value) {
        return value;
    }

    /**
     * Returns the first text child trimmed, or null when there is none; text after a child element
     * is not joined.
     */
    private String readTrimmedText(Node node) {
        if (node.hasChildNodes()) {
            NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node child = list.item(i);
                if (child.getNodeType() == Node.TEXT_NODE) {
                    return child.getNodeValue().trim();
                }
            }
        }
        return null;
    }

    /**
     * Reads a <MBracket> or polyarrow Coordinates.
     *
     * @param n MBracket node
     */
    private void readBracketOrCoordinates(Node n, Sgroup sgroup)
    throws MolFormatException {
        String coordinates = getTagProperty(n, "coordinates");
        if (coordinates == null) {
            // Without a coordinates attribute, an MBracket element becomes a bracket initialised
            // from its points and attributes and added to the S-group.
            if (n.getNodeName().equals("MBracket")) {
                if (n.getNodeName().equals("MBracket")) {
                    MBracket bracket = new MBracket();
                    initGraphicsObject(n, bracket, null);
                    sgroup.addBracket(bracket);
                }
            }
        } else {
            StringTokenizer tokens = new StringTokenizer(coordinates);
            DPoint3 bracketCoords[] = new DPoint3[2];

            bracketCoords[0] = new DPoint3();
            bracketCoords[0].x = Double.parseDouble(tokens.nextToken());
            bracketCoords[0].y = Double.parseDouble(tokens.nextToken());
            bracketCoords[0].z = Double.parseDouble(tokens.nextToken());
            bracketCoords[1] = new DPoint3();
            bracketCoords[1].x = Double.parseDouble(tokens.nextToken());
            bracketCoords[1].y = Double.parseDouble(tokens.nextToken());
            bracketCoords[1].z = Double.parseDouble(tokens.nextToken());
        }
    }

    /**
     * Clears attrHash, reads the point children, which may also add Field values to attrHash, then
     * copies the element's attributes on top, so an attribute overrides a Field of the same name.
     * idObjectMap is passed on unchanged; brackets pass null.
     */
    protected void initGraphicsObject(Node node, MObject mBracket, Map<String, MObject> idObjectMap)
    throws MolFormatException {
        attrHash.clear();
        MPoint[] points = readGraphicPoints(node, true);
        //mrv: all attributes must be copied.
        addTagProperties(node, attrHash);
        MObjectReader.initGraphicsObject(attrHash, mBracket, idObjectMap, points);
    }

    /**
     * Reads children nodes of an MObject node.
     *
     * @param node       the MObject node
     * @param stopAtEnd  passed to the point readers
     */
    private MPoint[] readGraphicPoints(Node node, boolean stopAtEnd)
    throws MolFormatException {
        // Point children are appended to tmpVector in document order; atomSetPointVector and
        // eflowBasePointVector are replaced by the cache each reader returns so it is reused for
        // the next point.
        List tmpVector = new ArrayList();
        NodeList nl = node.getChildNodes();
        for (int k = 0; k < nl.getLength(); k++) {
            Node child = nl.item(k);
            String name = child.getNodeName();
            if (name.equals("MAtomSetPoint")) {
                atomSetPointVector = MObjectReader.readMAtomSetPoint(atomSetPointVector, stopAtEnd, tmpVector, getTagProperty(child, "atomRefs"),
                        PropertyReader.getTagPropertyAsDoubleArray(getTagProperty(child, "weights")));
            } else
                if (name.equals("MElectron")) {
                    atomSetPointVector = MObjectReader.readMElectron(atomSetPointVector, stopAtEnd, tmpVector, getTagProperty(child, "atomRefs"),
                        PropertyReader.getTagPropertyAsDoubleArray(getTagProperty(child, "difLoc")));
                } else
                if (name.equals("MEFlowBasePoint")) {
                    eflowBasePointVector = MObjectReader.readMEFlowBasePoint(eflowBasePointVector, stopAtEnd, tmpVector, getTagProperty(child, "atomRef"));
                } else
                if (name.equals("MMidPoint")) {
                    MObjectReader.readMMidPoint(stopAtEnd, tmpVector, getTagProperty(child, "pos"), getTagProperty(child, "lineRef"));
                } else
                if (name.equals("MRectanglePoint")) {
                    MObjectReader.readMRectanglePoint(stopAtEnd, tmpVector,getTagProperty(child, "pos"), getTagProperty(child, "rectRef"));
                } else
                if (name.equals("MPoint")) {
                    MObjectReader.readMPoint(stopAtEnd, tmpVector, getTagProperty(child, "x"), getTagProperty(child, "y"),getTagProperty(child, "z"));
                } else
                if (name.equals("Field")) {
                    // Field children add no point; they fill attrHash instead.
                    readFieldData(child);
                }
        }
        return MObjectReader.toArray(tmpVector);
    }

    /**
     * Joins the values of all child nodes, unescapes the result with EncodingUtil, and stores it
     * in attrHash under the name attribute.
     */
    private void readFieldData(Node child) {
        String key = getTagProperty(child, "name");
        NodeList list = child.getChildNodes();
        StringBuffer data = new StringBuffer();
        for (int i = 0; i < list.getLength(); i++) {
            data.append(list.item(i).getNodeValue());
        }
        attrHash.put(key, EncodingUtil.unescape(data.toString()));
    }

    /**
     * Returns the named attribute value, or null when the attribute is missing or the node has no
     * attribute map, as for text nodes.
     */
    protected static String getTagProperty(Node node, String key) {
        NamedNodeMap atrs = node.getAttributes();
        if (atrs != null) {
            Node n = atrs.getNamedItem(key);
            if (n != null) {
                return n.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Copies every attribute of node into the map by name, replacing existing entries with the
     * same key.
     */
    protected void addTagProperties(Node node, Map<String, String> attributes) {
        NamedNodeMap nmap = node.getAttributes();
        for (int i = 0; i < nmap.getLength(); i++) {
            Node attr = nmap.item(i);
            attributes.put(attr.getNodeName(), attr.getNodeValue());
        }
    }

    /**
     * Prefixes a key with marvin:, so x1 becomes marvin:x1; used for reaction arrow attributes and
     * element names, and overridable to read another prefix.
     */
    protected String modifyPropertyKeyCallback(final String desc) {
        return "marvin:" + desc;
    }

    /**
     * Compares two dot separated version strings numerically.
     * @param x first version
     * @param y second version
     * @return -1, 0 or 1 as x is lower than, equal to or greater than y
     */
    protected static int compareVersions(String x, String y) {
        // Splits on literal dots and pads the shorter array with zeros to the same length.
        // Example: 6 against 6.0 becomes 6.0 against 6.0 and returns 0; 5.12 against 5.9 returns 1
        // because 12 is greater than 9 numerically. Both arguments must be non-null, and a
        // non-numeric part throws NumberFormatException.
        String[] s1 = x.split("\\.");
        String[] s2 = y.split("\\.");
        int maxLength = s1.length > s2.length ? s1.length : s2.length;
        int diff1 = maxLength - s1.length, diff2 = maxLength - s2.length;
        if (s1.length < maxLength) {
            s1 = fillWithZeros(s1, diff1);
        } else if (s2.length < maxLength) {
            s2 = fillWithZeros(s2, diff2);
        }

        for (int i = 0; i < maxLength; i++) {
            int a1 = Integer.parseInt(s1[i]);
            int a2 = Integer.parseInt(s2[i]);
            if (a1 < a2) {
                return -1;
            } else if (a1 > a2) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns a copy of s1 extended by diff1 entries of "0"; with diff1 of 0 it is a plain copy.
     */
    private static String[] fillWithZeros(String[] s1, int diff1) {
        String[] temp = new String[s1.length + diff1];
        System.arraycopy(s1, 0, temp, 0, s1.length);
        for (int i = s1.length; i < temp.length; i++) {
            temp[i] = "0";
        }
        return temp;
    }


}
