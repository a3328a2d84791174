/*
 * Reads Marvin documents (input format "mrv") from a parsed XML DOM into an MDocument.
 * readDocument hands the root element to readCmlRoot, which either dispatches a non-cml root by
 * its tag or reads the header and then only the first MDocument, molecule or reaction-like child
 * of the cml element. readMDocument walks the document's children, turning chemical structures,
 * molecule movies, property lists and graphics elements into document content; the first non-null
 * structure becomes the main molecule graph. readChemicalStruct builds each structure, wrapping it
 * in an RgMolecule when R-group children follow. readBond packs each bond's attributes into one
 * int flag word and appends it to the parallel pending lists of ParsedData.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CMLImport subclass for the Marvin document format; it keeps per-document state in
 * electronContainers and in the inherited point vectors, which readMDocument resets before reading
 * and hands on afterwards.
 */
public class MrvImport extends CMLImport {
    /**
     * MElectronContainer objects of the MDocument being read, kept apart from the other objects
     * and passed to DocumentReader.endObjectReading; null until the first one is found and cleared
     * again at the start of each readMDocument.
     */
    private List<Object> electronContainers;

    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    @Override
    protected void readDocument(Document xmlDocument, MDocument document) throws MolFormatException {
        // The format is set before any reading, so it is already recorded even if the root turns
        // out to be empty.
        document.setInputFormat("mrv");
        this.readCmlRoot(xmlDocument.getDocumentElement(), document);
    }

    /**
     * Dispatches on the lowercased tag name, so "MDocument", "mdocument" and "MDOCUMENT" all take
     * the same branch; any other tag is ignored and the document is left as it was.
     */
    private void readElementByTag(Element element, MDocument document) throws MolFormatException {
        String tagName = element.getTagName().toLowerCase();
        Element current = element;
        if(tagName.equals("mdocument")) {
            this.readMDocument(current, document);
        } else {
            // A molecule tag replaces an RxnMolecule main graph with a fresh Molecule, while both
            // reaction tags replace any non-reaction main graph with a fresh RxnMolecule, so the
            // reader always receives a graph of the right kind.
            Molecule mainGraph = (Molecule)document.getMainMoleculeGraph();
            if(tagName.equals("molecule")) {
                if(mainGraph instanceof RxnMolecule) {
                    mainGraph = new Molecule();
                    document.setMainMoleculeGraph(mainGraph);
                }

                this.readMolecule(current, mainGraph);
            } else if(tagName.equals("reactionscheme")) {
                if(!(mainGraph instanceof RxnMolecule)) {
                    mainGraph = new RxnMolecule();
                    document.setMainMoleculeGraph(mainGraph);
                }

                this.readReactionScheme(current, (RxnMolecule)mainGraph);
            } else if(tagName.equals("reaction")) {
                if(!(mainGraph instanceof RxnMolecule)) {
                    mainGraph = new RxnMolecule();
                    document.setMainMoleculeGraph(mainGraph);
                }

                this.readReaction(current, (RxnMolecule)mainGraph);
            }

        }
    }

    /**
     * Unlike readElementByTag, this compares names case-sensitively and, for a cml root, reads
     * only the first matching child; every later sibling is ignored.
     */
    private void readCmlRoot(Element root, MDocument document) throws MolFormatException {
        if(!root.getTagName().equals("cml")) {
            this.readElementByTag(root, document);
        } else {
            // The header is read before the children, so its data, such as fileFormatVersion used
            // by getParityValue, is set before any atom or bond is parsed.
            this.readHeader(root);
            NodeList children = root.getChildNodes();
            if(children.getLength() == 0) {
                return;
            }

            Node node;
            // skip to the first document, molecule or reaction element
            for(node = children.item(0); node != null && !node.getNodeName().equals("MDocument") && !node.getNodeName().equals("molecule") && !node.getNodeName().startsWith("reaction"); node = node.getNextSibling()) {
                ;
            }

            // A cml element with no recognised child leaves the document unchanged.
            if(node == null) {
                return;
            }

            if(node.getNodeName().equals("MDocument")) {
                this.readMDocument(node, document);
            } else {
                // Same main-graph replacement rule as in readElementByTag: molecules need a
                // non-reaction graph and reactions need an RxnMolecule.
                Molecule mainGraph = (Molecule)document.getMainMoleculeGraph();
                if(node.getNodeName().equals("molecule")) {
                    if(mainGraph instanceof RxnMolecule) {
                        mainGraph = new Molecule();
                        document.setMainMoleculeGraph(mainGraph);
                    }

                    this.readMolecule(node, mainGraph);
                } else if(node.getNodeName().equals("reactionScheme")) {
                    if(!(mainGraph instanceof RxnMolecule)) {
                        mainGraph = new RxnMolecule();
                        document.setMainMoleculeGraph(mainGraph);
                    }

                    this.readReactionScheme(node, (RxnMolecule)mainGraph);
                } else if(node.getNodeName().equals("reaction")) {
                    if(!(mainGraph instanceof RxnMolecule)) {
                        mainGraph = new RxnMolecule();
                        document.setMainMoleculeGraph(mainGraph);
                    }

                    this.readReaction(node, (RxnMolecule)mainGraph);
                }
            }

        }
    }

    /**
     * mainGraphSet and movieSet are 0/1 flags, so only the first structure with a graph becomes
     * the main graph and only the first movie becomes the document movie; later ones are added as
     * ordinary objects.
     */
    private void readMDocument(Node documentNode, MDocument document) throws MolFormatException {
        int mainGraphSet = 0;
        int movieSet = 0;
        // The shared vectors are cleared first, so the endObjectReading call at the end receives
        // only data gathered from this document.
        this.atomSetPointVector = null;
        this.eflowBasePointVector = null;
        this.electronContainers = null;
        this.readDocumentSettings(documentNode, document);
        int structCount = 0;
        NodeList children = documentNode.getChildNodes();
        // Filled by initGraphicsObject for each graphics child and passed to endObjectReading once
        // every child has been read.
        HashMap objectMap = new HashMap();

        try {
            for(int i = 0; i < children.getLength(); ++i) {
                Node child = children.item(i);
                // Only element nodes (DOM type 1) are handled; text and comment nodes between
                // elements are skipped.
                if(child.getNodeType() == 1) {
                    Object object = null;
                    Molecule molecule = null;
                    MMoleculeMovie movie = null;
                    String nodeName = child.getNodeName();
                    if(nodeName.equals("MChemicalStruct")) {
                        // Only the first MChemicalStruct may reuse the existing main graph, and
                        // only when it is a Molecule; later structures get null and are read into
                        // new graphs.
                        MoleculeGraph graph = structCount == 0?document.getMainMoleculeGraph():null;
                        if(!(graph instanceof Molecule)) {
                            graph = null;
                        }

                        ++structCount;
                        MChemicalStruct struct = this.readChemicalStruct(child, (Molecule)graph);
                        object = struct;
                        if(struct != null) {
                            molecule = (Molecule)struct.getMoleculeGraph();
                        }

                        // Runs even when readChemicalStruct returned null, in which case molecule
                        // is still null here.
                        MolImportUtil.fixBeilsteinRDF(molecule);
                    } else if(nodeName.equals("propertyList")) {
                        NodeList properties = child.getChildNodes();

                        for(int j = 0; j < properties.getLength(); ++j) {
                            if(properties.item(j).getNodeName().equals("property")) {
                                // A property element without dictRef aborts the whole import;
                                // property elements with an unknown dictRef are skipped silently.
                                if(properties.item(j).getAttributes().getNamedItem("dictRef") == null) {
                                    throw new MolFormatException("No valid property found");
                                }

                                String dictRef = properties.item(j).getAttributes().getNamedItem("dictRef").getNodeValue();
                                if(dictRef.equals("viewEulerAngles")) {
                                    Node arrayNode = this.findChildByName(properties.item(j).getChildNodes(), "array");
                                    Integer size;
                                    if(arrayNode != null && arrayNode.getAttributes().getNamedItem("size") != null) {
                                        // A non-numeric size throws NumberFormatException, which
                                        // is an IllegalArgumentException and so is turned into a
                                        // MolFormatException by the catch below.
                                        size = new Integer(arrayNode.getAttributes().getNamedItem("size").getNodeValue());
                                    } else {
                                        throw new MolFormatException("No valid \"size\" attribute for viewEulerAngles property");
                                    }

                                    // The array text is parsed with the declared size; for size 3
                                    // the text is expected to hold three numbers.
                                    MDoubleArrayProp anglesProp = new MDoubleArrayProp(arrayNode.getFirstChild().getNodeValue(), size.intValue(), -1);
                                    document.properties().set(dictRef, anglesProp);
                                }

                                if(dictRef.equals("scale")) {
                                    Node scalarNode = this.findChildByName(properties.item(j).getChildNodes(), "scalar");
                                    if(scalarNode == null) {
                                        throw new MolFormatException("No valid scalar for scale property");
                                    }
                                    // The scalar's first child node supplies the text of the scale
                                    // value.
                                    MDoubleProp scaleProp = new MDoubleProp(scalarNode.getFirstChild().getNodeValue());
                                    document.properties().set("scale", scaleProp);
                                }
                            }
                        }
                    } else if(nodeName.equals("MMoleculeMovie")) {
                        object = movie = this.readMoleculeMovie(child);
                    } else if(nodeName.equals("MPolyline")) {
                        object = new MPolyline();
                        this.initGraphicsObject(child, (MObject)object, objectMap);
                    } else if(nodeName.equals("MEFlow")) {
                        object = new MEFlow();
                        this.initGraphicsObject(child, (MObject)object, objectMap);
                    } else if(nodeName.equals("MRectangle")) {
                        object = new MRectangle();
                        this.initGraphicsObject(child, (MObject)object, objectMap);
                    } else if(nodeName.equals("MTextBox")) {
                        object = new MTextBox();
                        this.initGraphicsObject(child, (MObject)object, objectMap);
                    } else if(nodeName.equals("MBracket")) {
                        object = new MBracket();
                        this.initGraphicsObject(child, (MObject)object, objectMap);
                    } else if(nodeName.equals("MNameTextBox")) {
                        object = new MNameTextBox();
                        this.initGraphicsObject(child, (MObject)object, objectMap);
                    } else if(nodeName.equals("MRoundedRectangle")) {
                        object = new MRoundedRectangle();
                        this.initGraphicsObject(child, (MObject)object, objectMap);
                    } else if(nodeName.equals("MEllipse")) {
                        object = new MEllipse();
                        this.initGraphicsObject(child, (MObject)object, objectMap);
                    } else if(nodeName.equals("MElectronContainer")) {
                        object = new MElectronContainer();
                        this.initGraphicsObject(child, (MObject)object, objectMap);
                    }

                    if(object != null) {
                        // The ordering of these branches matters: a structure after the first has
                        // a non-null molecule but fails mainGraphSet == 0, and as movie is null
                        // and the name differs, it falls through to addObject.
                        if(molecule != null && mainGraphSet == 0) {
                            document.setMainMoleculeGraph(molecule);
                            document.moveMainMoleculeGraphToFront();
                            mainGraphSet = 1;
                        } else if(movie != null && movieSet == 0) {
                            document.setMoleculeMovie(movie);
                            document.moveMoleculeMovieToFront();
                            movieSet = 1;
                        } else if(nodeName.equals("MElectronContainer")) {
                            // The list is created lazily, so it stays null when the document has
                            // no electron containers.
                            if(this.electronContainers == null) {
                                this.electronContainers = new ArrayList();
                            }

                            this.electronContainers.add(object);
                        } else {
                            document.addObject((MObject)object);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            throw new MolFormatException(e);
        }

        // Runs only after every child is read, so all objects are already in the document and in
        // objectMap when the collected points and electron containers are handed over.
        DocumentReader.endObjectReading(document, objectMap, this.atomSetPointVector, this.eflowBasePointVector, this.electronContainers);
    }

    /**
     * Returns the first direct child with exactly this node name, or null; grandchildren are not
     * searched.
     */
    private Node findChildByName(NodeList list, String name) {
        for(int i = 0; i < list.getLength(); ++i) {
            Node node = list.item(i);
            if(node.getNodeName().equals(name)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Each setting is read from an attribute of the document node, and the page settings are
     * written straight into the document's own PageSettings.
     */
    private void readDocumentSettings(Node node, MDocument document) throws MolFormatException {
        DocumentReader.setAtomSetRGB(document, DocumentReader.readSetRGB(getTagProperty(node, "atomSetRGB"), "atomSetRGB", 1));
        DocumentReader.setAtomSetFont(document, PropertyReader.readSetFont(getTagProperty(node, "atomSetFont"), "atomSetFont"));
        DocumentReader.setBondSetRGB(document, DocumentReader.readSetRGB(getTagProperty(node, "bondSetRGB"), "bondSetRGB", 1));
        DocumentReader.setExtraLabelSetRGB(document, DocumentReader.readSetRGB(getTagProperty(node, "extraLabelSetRGB"), "extraLabelSetRGB", 2));
        DocumentReader.setBondSetThickness(document, PropertyReader.readSetLT(getTagProperty(node, "bondSetLineThickness"), "bondSetLineThickness"));
        readPageSetting(node, document.getPageSettings());
    }

    /**
     * Builds one structure from the children of an MChemicalStruct element and returns null when
     * none of them is a molecule or reaction.
     */
    private MChemicalStruct readChemicalStruct(Node structNode, Molecule target) throws MolFormatException {
        Molecule molecule = null;
        MChemicalStruct struct = null;
        NodeList children = structNode.getChildNodes();

        RxnMolecule reaction;
        for(int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            String nodeName = child.getNodeName();
            if(nodeName.equals("molecule")) {
                // Only the first molecule child is read; a later molecule child is skipped because
                // molecule is no longer null.
                if(molecule == null) {
                    // The target is reused, and cleared for import, unless it is null or a
                    // reaction; in either of those cases a new Molecule is made.
                    molecule = target != null && !(target instanceof RxnMolecule)?target:new Molecule();
                    molecule.clearForImport("mrv");
                    this.readMolecule(child, molecule);
                    struct = new MChemicalStruct(molecule);
                }
            } else if(!nodeName.equals("reaction") && !nodeName.equals("reactionScheme")) {
                if(nodeName.equals("Rgroup")) {
                    // Rgroup and RgroupBridge change the structure built so far, so a molecule or
                    // reaction must have been read before them.
                    if(struct == null) {
                        throw new MolFormatException("<molecule> or <reaction> tag must precede <Rgroup>");
                    }

                    struct = this.readRgroup(child, struct);
                    // The struct may now wrap an RgMolecule, so molecule is updated to the graph
                    // that revalidateCoordDependentProps will get.
                    molecule = (Molecule)struct.getMoleculeGraph();
                } else if(nodeName.equals("RgroupBridge")) {
                    if(struct == null) {
                        throw new MolFormatException("<molecule> or <reaction> tag must precede <RgroupBridge>");
                    }

                    struct = this.readRgroupBridge(child, struct);
                    molecule = (Molecule)struct.getMoleculeGraph();
                }
            } else if(molecule == null) {
                if(target == null) {
                    reaction = new RxnMolecule();
                    reaction.clearForImport("mrv");
                } else if(target instanceof RxnMolecule) {
                    reaction = (RxnMolecule)target;
                    reaction.clearForImport("mrv");
                } else if(target instanceof RgMolecule) {
                    RgMolecule rgMolecule = (RgMolecule)target;
                    if(rgMolecule.getRoot() instanceof RxnMolecule) {
                        reaction = (RxnMolecule)rgMolecule.getRoot();
                    } else {
                        reaction = new RxnMolecule();
                        MolImportUtil.addProperties(reaction.properties(), rgMolecule.getRoot().properties());
                        rgMolecule.setRoot(reaction);
                    }
                } else {
                    // A plain Molecule target cannot hold a reaction, so a new RxnMolecule is made
                    // and target is switched to it, and the returned struct wraps the reaction.
                    reaction = new RxnMolecule();
                    reaction.clearForImport("mrv");
                    target = reaction;
                }

                if(nodeName.equals("reactionScheme")) {
                    this.readReactionScheme(child, reaction);
                } else {
                    this.readReaction(child, reaction);
                }

                // With a target the struct wraps the target itself, so an RgMolecule target keeps
                // its R-groups around the new reaction root.
                if(target == null) {
                    molecule = reaction;
                    struct = new MChemicalStruct(reaction);
                } else {
                    struct = new MChemicalStruct(target);
                }
            }
        }

        // Coordinate-dependent properties are refreshed once, after all children, on the last
        // graph assigned to molecule.
        if(molecule != null) {
            molecule.revalidateCoordDependentProps();
        }

        return struct;
    }

    /**
     * Expects rgroupBridgeId as two comma-separated integers, e.g. "3,5" gives firstId 3 and
     * secondId 5, attached to the R-group given by rgroupIndex.
     */
    private MChemicalStruct readRgroupBridge(Node bridgeNode, MChemicalStruct struct) throws MolFormatException {
        // The structure is wrapped into an RgMolecule first, so the bridge reference can be added
        // to it.
        struct = this.toRgMolecule(struct);
        RgMolecule rgMolecule = (RgMolecule)struct.getMoleculeGraph();
        String bridgeIdText = getTagProperty(bridgeNode, "rgroupBridgeId");
        String[] ids = bridgeIdText.split(",");

        try {
            Integer firstId = Integer.valueOf(ids[0]);
            Integer secondId = Integer.valueOf(ids[1]);
            RgroupBridgeId bridgeId = new RgroupBridgeId(firstId, secondId);
            RgMoleculeUtil.addRgroupBridgeReference(rgMolecule, Integer.valueOf(getTagProperty(bridgeNode, "rgroupIndex")), bridgeId);
            return struct;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new MolFormatException("The two integer IDs of the R-groups should be separated by comma");
        } catch (NumberFormatException e) {
            // ids[1] is checked against the array length, so the message can be built even when
            // only one ID was given.
            throw new MolFormatException("R-group ID \"" + ids[0] + "\", or \"" + (ids.length > 1 ? ids[1] : "") + "\" is not an integer");
        }
    }

    /**
     * Wraps a non-R-group graph as the root of a new RgMolecule with the same dimension; a struct
     * already holding an RgMolecule is returned unchanged, so successive R-group children add to
     * one RgMolecule.
     */
    private MChemicalStruct toRgMolecule(MChemicalStruct struct) {
        Molecule molecule = (Molecule)struct.getMoleculeGraph();
        if(!(molecule instanceof RgMolecule)) {
            RgMolecule rgMolecule = new RgMolecule();
            rgMolecule.clearForImport("mrv");
            rgMolecule.setDim(molecule.getDim());
            rgMolecule.setRoot(molecule);
            struct = new MChemicalStruct(rgMolecule);
        }

        return struct;
    }

    /**
     * Each MChemicalStruct child that holds a structure becomes one frame, read with no target so
     * every frame gets its own graph; with no such child the movie has zero frames.
     */
    private MMoleculeMovie readMoleculeMovie(Node movieNode) throws MolFormatException {
        ArrayList frames = new ArrayList();
        NodeList children = movieNode.getChildNodes();

        for(int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if(child.getNodeName().equals("MChemicalStruct")) {
                MChemicalStruct struct = this.readChemicalStruct(child, (Molecule)null);
                if(struct != null) {
                    MoleculeGraph graph = struct.getMoleculeGraph();
                    frames.add(graph);
                }
            }
        }

        // The array is sized to the frame count, so toArray fills it in place and the frames keep
        // document order.
        Molecule[] molecules = new Molecule[frames.size()];
        frames.toArray(molecules);
        return new MMoleculeMovie(molecules);
    }

    /**
     * Reads every molecule child of an Rgroup element as one member of the R-group whose integer
     * ID is given by rgroupID.
     */
    private MChemicalStruct readRgroup(Node rgroupNode, MChemicalStruct struct) throws MolFormatException {
        struct = this.toRgMolecule(struct);
        RgMolecule rgMolecule = (RgMolecule)struct.getMoleculeGraph();
        String rgroupIdText = getTagProperty(rgroupNode, "rgroupID");

        int rgroupId;
        try {
            // A missing or non-integer rgroupID makes parseInt throw, which is reported as a
            // format error naming the given text.
            rgroupId = Integer.parseInt(rgroupIdText);
        } catch (NumberFormatException e) {
            throw new MolFormatException("Rgroup ID \"" + rgroupIdText + "\" is not an integer");
        }

        String thenR = getTagProperty(rgroupNode, "thenR");
        String restH = getTagProperty(rgroupNode, "restH");
        String rlogicRange = getTagProperty(rgroupNode, "rlogicRange");
        NodeList children = rgroupNode.getChildNodes();

        for(int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if(child.getNodeType() == 1) {
                String nodeName = child.getNodeName();
                if(nodeName.equals("molecule")) {
                    // Each member gets its own new Molecule, so members never share atoms with the
                    // root.
                    Molecule member = new Molecule();
                    member.clearForImport("mrv");
                    this.readMolecule(child, member);
                    rgMolecule.addRgroup(rgroupId, member);
                    // R-logic is set again after each member with the same thenR, restH and
                    // rlogicRange values, so the R-group has it as soon as its first member is
                    // added.
                    MoleculeReader.setRlogic(rgMolecule, rgroupId, thenR, restH, rlogicRange);
                } else if(nodeName.equals("MTextBox")) {
                    // text boxes inside an R-group definition are ignored
                }
            }
        }

        return struct;
    }

    @Override
    protected String modifyPropertyKeyCallback(String key) {
        return key;
    }

    @Override
    protected String getParityValue(String parity) {
        if(this.fileFormatVersion == null) {
            return parity.equals("1")?"-1":(parity.equals("-1")?"1":"0");
        } else {
            return parity;
        }
    }

    /**
     * The four counts and flags are passed to DocumentReader even when absent, while each size and
     * margin is set only when its attribute is present, so a missing one leaves the current value
     * in place.
     */
    private static void readPageSetting(Node node, PageSettings settings) throws MolFormatException {
        DocumentReader.setPageEnabled(settings, getTagProperty(node, "multipageEnabled"));
        DocumentReader.setSelectedPage(settings, getTagProperty(node, "multipageSelectedPage"));
        DocumentReader.setColumnCount(settings, getTagProperty(node, "multipageColumnCount"));
        DocumentReader.setRowCount(settings, getTagProperty(node, "multipageRowCount"));
        String value = getTagProperty(node, "multipageWidth");
        if(value != null) {
            settings.setWidth(PropertyReader.readDoubleValue(value, "multipageWidth"));
        }

        value = getTagProperty(node, "multipageHeight");
        if(value != null) {
            settings.setHeight(PropertyReader.readDoubleValue(value, "multipageHeight"));
        }

        value = getTagProperty(node, "multipageLeft");
        if(value != null) {
            settings.setLeftMargin(PropertyReader.readDoubleValue(value, "multipageLeft"));
        }

        value = getTagProperty(node, "multipageRight");
        if(value != null) {
            settings.setRightMargin(PropertyReader.readDoubleValue(value, "multipageRight"));
        }

        value = getTagProperty(node, "multipageTop");
        if(value != null) {
            settings.setTopMargin(PropertyReader.readDoubleValue(value, "multipageTop"));
        }

        value = getTagProperty(node, "multipageBottom");
        if(value != null) {
            settings.setBottomMargin(PropertyReader.readDoubleValue(value, "multipageBottom"));
        }

    }

    @Override
    protected void readBond(Node bondNode, ParsedData data) throws MolFormatException {
        String atomRef1 = null;
        String atomRef2 = null;
        String id = getTagProperty(bondNode, "id");
        String order = getTagProperty(bondNode, "order");
        String convention = getTagProperty(bondNode, "convention");
        String queryType = getTagProperty(bondNode, "queryType");
        String queryProps = getTagProperty(bondNode, "mrvQueryProps");
        String[] dbStereo = null;
        int flags = 0;
        String atomRefs2 = getTagProperty(bondNode, "atomRefs2");
        String topology = getTagProperty(bondNode, "topology");
        String setSeq = getTagProperty(bondNode, "mrvSetSeq");
        String reactingCenter = getTagProperty(bondNode, "mrvReactingCenter");
        String bold = getTagProperty(bondNode, "mrvBold");
        String hashed = getTagProperty(bondNode, "mrvHashed");
        if(atomRefs2 != null) {
            // atomRefs2 is split on whitespace and only its first two tokens are used; with a
            // single token the second nextToken call throws NoSuchElementException.
            StringTokenizer tokenizer = new StringTokenizer(atomRefs2);
            atomRef1 = tokenizer.nextToken();
            atomRef2 = tokenizer.nextToken();
        }

        // Each BondReader call takes the current flags and returns them with its own part added,
        // so the flag word builds up step by step.
        if(order != null) {
            flags = BondReader.readBondOrder(order, flags);
        }

        if(convention != null) {
            flags = BondReader.readBondConvention(convention, flags);
        }

        if(topology != null) {
            flags = BondReader.readBondTopology(topology, flags);
        }

        if(queryType != null) {
            flags = BondReader.readBondQueryType(queryType, flags);
        }

        if(setSeq != null) {
            // The mask clears bits 24 to 29 before the sequence number is shifted in; "5" gives 5
            // << 24 = 0x05000000 ORed into the cleared flags.
            flags = flags & 0xc0ffffff | Integer.parseInt(setSeq) << 24;
        }

        if(reactingCenter != null) {
            flags = BondReader.readReactingCenterProperty(reactingCenter, flags);
        }

        if(bold != null && Boolean.parseBoolean(bold)) {
            // Only "true", ignoring case, counts for Boolean.parseBoolean; it clears and then sets
            // bit 30.
            flags = flags & 0xbfffffff | 0x40000000;
        }

        if(hashed != null && Boolean.parseBoolean(hashed)) {
            // Integer.MIN_VALUE is the single bit 31, so a hashed bond has a negative flag word.
            flags |= Integer.MIN_VALUE;
        }

        if(bondNode.hasChildNodes()) {
            NodeList children = bondNode.getChildNodes();

            for(int i = 0; i < children.getLength(); ++i) {
                Node child = children.item(i);
                String nodeName = child.getNodeName();
                if(nodeName.equals("bondStereo")) {
                    String stereoConvention = getTagProperty(child, "convention");
                    String conventionValue = getTagProperty(child, "conventionValue");
                    // Both attributes present means readStereoValue handles the stereo; otherwise
                    // the value comes from the element's text or, when it has no children, from
                    // its dictRef.
                    if(stereoConvention == null || conventionValue == null) {
                        if(child.hasChildNodes()) {
                            NodeList stereoChildren = child.getChildNodes();

                            // the stereo value is the first text node of the element
                            for(int j = 0; j < stereoChildren.getLength(); ++j) {
                                Node stereoChild = stereoChildren.item(j);
                                // DOM node type 3 is a text node; its trimmed content is kept in
                                // nodeName as the stereo value.
                                if(stereoChild.getNodeType() == 3) {
                                    nodeName = stereoChild.getNodeValue().trim();
                                    break;
                                }
                            }

                            String atomRefs4 = getTagProperty(child, "atomRefs4");
                            // With atomRefs4 the value describes a double bond and is kept apart
                            // in dbStereo; without it the value goes into the flag word.
                            if(atomRefs4 != null) {
                                dbStereo = BondReader.readDbBondStereo(AtomReader.getRefsArray(atomRefs4), nodeName);
                            } else {
                                flags = BondReader.setStereoValue(flags, nodeName);
                            }
                        } else {
                            String dictRef = getTagProperty(child, "dictRef");
                            // A childless bondStereo needs a dictRef beginning with "cml:"; the
                            // prefix is stripped, so "cml:X" passes "X" to setStereoValue.
                            if(dictRef == null || !dictRef.startsWith("cml:")) {
                                throw new MolFormatException("empty <bondStereo> element");
                            }

                            flags = BondReader.setStereoValue(flags, dictRef.substring("cml:".length()));
                        }
                    } else {
                        flags = BondReader.readStereoValue(flags, stereoConvention, conventionValue);
                    }
                }

                if(nodeName.equals("scalar")) {
                    // Records the index this bond will get, because its atom refs are appended to
                    // pendingAtomRefs1 only further down; with four bonds already read, the scalar is
                    // tagged with 4.
                    data.bondPropertyBondIndices.add(Integer.valueOf(data.pendingAtomRefs1.size()));
                    PropertyReader.readBondProperties(getTagProperty(child, "title"), getTagProperty(child, "dataType"), child.getTextContent(), data);
                }
            }
        }

        // The five lists get one entry each per bond, so one index refers to the same bond in all
        // of them.
        if(atomRef1 != null && atomRef2 != null) {
            data.pendingAtomRefs1.add(atomRef1);
            data.pendingAtomRefs2.add(atomRef2);
            data.bondFlags.add(Integer.valueOf(flags));
            data.pendingLabels.add(id);
            // extras always holds the query properties first; a second slot for the double-bond
            // stereo exists only when dbStereo was read.
            Object[] extras = new Object[dbStereo == null?1:2];
            extras[0] = queryProps;
            if(extras.length > 1) {
                extras[1] = dbStereo;
            }

            data.bondExtras.add(extras);
        } else {
            throw new MolFormatException("Less than two atomRefs defined");
        }
    }
}
