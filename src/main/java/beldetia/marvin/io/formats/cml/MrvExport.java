/*
 * Serializes molecules, reactions, R-group structures and the graphic objects of their MDocument
 * into MRV XML through the StAX writer inherited from CMLExport. open writes the document start
 * and, when asked, an MHead element with GUI properties. convert then clones the molecule,
 * flattens its properties and contracts its S-groups for the duration of the write, and emits one
 * MDocument element. That element's attributes carry document-wide set colours, fonts and page
 * settings, and its children are the structures, movies and graphic objects. The overridden
 * protected hooks add MRV-only atom, bond, reaction and S-group attributes, mostly as
 * space-separated per-atom lists in atom order. Graphic objects get ids o1, o2 and so on by
 * document position, and points tied to atoms or other objects refer back to them as mN.aM or oN.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.ColorPrinter;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.core.util.ResidueInfo;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.AttachmentConverter;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Exporter for the MRV (Marvin document) format.
 */
public class MrvExport extends CMLExport implements MrvReservedWords {

    /**
     * File format version written into the output and used to build the schema location. It is not
     * final, but schemaURL below is computed from it once when the class loads, so a later change
     * to this field leaves schemaURL unchanged.
     */
    static String MRV_FILE_FORMAT_VERSION = "14.12.01";
    /**
     * Schema location emitted by writeFormatSpecificAttributes, built once from the version;
     * "14.12.01" contributes "14_12_01" to the file name part.
     */
    static final String schemaURL = createSchemaURL(MRV_FILE_FORMAT_VERSION);

    /**
     * Joins a fixed prefix, the underscore form of the version from createVersionString, and the
     * ".xsd" suffix.
     */
    static String createSchemaURL(String version) {
    	return "http://www.beldetia.com/marvin/schema/mrvSchema_" + createVersionString(version) + ".xsd";
    }
    
    /**
     * GUI property container used by open(String) when the caller supplies none. It is set through
     * setGlobalGUIProperties and may stay null, in which case shouldSaveProperties reports false
     * and no header is written.
     */
    protected MPropertyContainer globalGUIProperties; 
    /**
     * When false, selection state is left out: the isSelected attribute of graphic objects, of
     * single atoms and of atom arrays is skipped. It is turned on by setExportSelection or by the
     * S option in parseOption, and initExporterWithSameOptions carries it over.
     */
    private boolean exportSelection = false;
    
    /**
     * Both constructors let the CML parent set up first, then switch the format name to mrv and
     * record the MRV file format version.
     */
    public MrvExport() throws MolExportException {
    	super();
    	theFormat = "mrv";
    	fileFormatVersion = MRV_FILE_FORMAT_VERSION;
    }
    
    /**
     * The option string goes to the parent constructor; afterwards the format name and version are
     * overwritten the same way as in the no-argument constructor.
     */
    public MrvExport(String options) throws MolExportException {
    	super(options);
    	theFormat = "mrv";
    	fileFormatVersion = MRV_FILE_FORMAT_VERSION;
    }
    
    public static String getFileFormatVersion() {
        return MRV_FILE_FORMAT_VERSION;
    }
    
    public boolean isExportSelection() {
        return exportSelection;
    }

    public void setExportSelection(boolean exportSelection) {
        this.exportSelection = exportSelection;
    }

	@Override
	protected void getOptionDescriptors(String format, String def, List<OptionDescriptor> ods) {
		// Registers the CML descriptors under the cml format with a fixed default option list,
		// then adds the MRV descriptors from this class's resource bundle for the requested format
		// and default.
		super.getOptionDescriptors("cml", "a_gen a_bas -a H -H P C{1-9} I "+"BOM", ods);
        getOptionDescriptors(LocaleUtil.getResourceBundle(MrvExport.class.getName(),null),format,def,ods);
    }

    @Override
    protected void writeFormatSpecificAttributes() throws XMLStreamException {
        // Declares the default namespace and the XML Schema instance namespace, then points
        // xsi:schemaLocation at schemaURL. These land on the element currently open, so they must
        // be written before any of its children.
        xmlStreamWriter.writeDefaultNamespace("http://www.beldetia.com");
        xmlStreamWriter.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xmlStreamWriter.writeAttribute("xsi:schemaLocation", schemaURL);
    }

	/**
	 * Creates a version string from the file format version that is appended to the schema URL 
	 * @return version string for schema URL
	 */
	public static String createVersionString(String version) {
		// Splits on literal dots (the escape is needed because a bare regex dot matches any
		// character) and joins the parts with underscores, so "14.12.01" gives "14_12_01_" before
		// trimming.
		String[] versions = version.split("\\.");
		StringBuilder sb = new StringBuilder();
		for (String num : versions) {
			sb.append(num).append("_");
		}
		// A two-part version gets a trailing zero so it has three parts: "5.3" becomes "5_3_0".
		// Any other count just drops the final underscore, so "7" gives "7" and "14.12.01" gives
		// "14_12_01".
		if (versions.length == 2) {
			sb.append("0");
		}else{
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}


    @Override
    public Object open(String fileName) throws MolExportException {
        // Delegates with the stored global GUI properties, so the header depends on what
        // setGlobalGUIProperties last stored.
        return open(fileName, globalGUIProperties);
    }

    @Override
    public Object open(String fileName, MPropertyContainer guiProperties) throws MolExportException {

        // The parent writes the document start and returns its text; this override only adds to
        // that text.
        String str = (String)super.open(fileName, guiProperties);

        // Forces useAtomArray to true after the parent has opened the output, overriding whatever
        // the parent or the options set.
        useAtomArray = true;

        // The MHead element is written only when the container holds a saveproperties flag that is
        // true.
        if (shouldSaveProperties(guiProperties)){
            try {
                writeHeader(guiProperties);
                writeNewLineToStream();
            } catch (XMLStreamException e) {
                throw new MolExportException(e);
            }
        }

        // The header written through the XML writer is collected by printToString and appended to
        // the parent's text, so the caller receives both as one string.
        return str + printToString();
    }

    @Override
    protected String modifyPropertyKeyCallback(String currentKey) {
    	return currentKey;
    }

    private void writeHeader(MPropertyContainer guiProperties) throws XMLStreamException, MolExportException{
        xmlStreamWriter.writeStartElement("MHead");
        appendGlobalPropertyList(guiProperties);
        xmlStreamWriter.writeEndElement();
    }

    protected void appendGlobalPropertyList(MPropertyContainer l) throws XMLStreamException, MolExportException {
        // An empty container writes nothing, leaving the MHead element with no children.
        int size = l.size();
        if (size == 0) {
            return;
        }
        
        // Properties are visited by index in the container's key order, and invalid ones are
        // skipped without writing an element.
        xmlStreamWriter.writeStartElement("MarvinGUI");
        for (int i = 0; i < size; i++) {
            String name = l.getKey(i);
            MProp prop = l.get(name);
            if (!l.isValid(prop)) {
                continue;
            }

			xmlStreamWriter.writeStartElement("mprop");
			xmlStreamWriter.writeAttribute("name", name);

			// A non-string XSD type name T is written as dataType "xsd:T"; strings get no dataType
			// because they are the implied default.
			String type = prop.getPropXSDType();
			if (!type.equalsIgnoreCase("string")) {
				xmlStreamWriter.writeAttribute("dataType", "xsd:" + type);
			}
			// The value is converted to text by propertyToString, with the container passed along,
			// and is written as an attribute rather than as element content.
			xmlStreamWriter.writeAttribute("value", propertyToString(prop, l));
			
			xmlStreamWriter.writeEndElement();
		}
        xmlStreamWriter.writeEndElement();
    }

    /**
     * A null container or a missing saveproperties entry counts as false. The entry is cast to
     * MBooleanProp, so it must be of that type when present.
     */
    private boolean shouldSaveProperties(MPropertyContainer props) {
        boolean shouldSaveProperties = false;
        if (props != null) {
            MBooleanProp saveProps = (MBooleanProp)props.get("saveproperties");
            if (saveProps != null) {
                shouldSaveProperties = saveProps.booleanValue();
            }
        }
        return shouldSaveProperties;
    }
    
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        //---Make a copy of the input that includes its MDocument
        mol = mol.cloneMoleculeWithDocument();
        // props belongs to the clone, so the flatten and hierarchize calls around the write act on
        // the copy.
        MPropertyContainer props = mol.properties(); 

        // save the hierarchic flag of the properties
        boolean hierarchic = props.isHierarchic();
        // Remembered so that only a molecule with no contracted S-group is contracted for writing
        // and expanded again afterwards.
        boolean isContracted = mol.hasContractedSgroup();
        
        if (hierarchic) {
            // Hierarchic properties are flattened for the write and rebuilt in the finally block,
            // whether or not writing succeeds.
            props.flatten();
        }

        // "sort" related operations need the valence check to be turned off
        boolean orig_valence_check = mol.isValenceCheckEnabled();
        // sortSgroupXBonds reorders S-group crossing bonds. Valence checking is switched off
        // around it and restored to its previous value right afterwards.
        mol.setValenceCheckEnabled(false); 
           
        mol.sortSgroupXBonds();

        // restore valence check
        mol.setValenceCheckEnabled(orig_valence_check);
        
        // Contraction is applied before the MDocument is written, so S-groups appear in contracted
        // form. A molecule that already had a contracted S-group is left as it is.
        if (!isContracted) {
            mol.setGUIContracted(true);
        }

        try{
            // Writes the MDocument element for the clone. A StAX failure is rethrown wrapped in
            // MolExportException, and the finally block still restores the contraction and the
            // property hierarchy.
            addImplicitHydrogenData(mol);
        } catch (XMLStreamException e) {
            throw new MolExportException(e);
        } finally {
            // restore original "Sgroup contracted" state
            if (!isContracted) {
                mol.setGUIContracted(false);
            }
            
            // restore original properties state
            if (hierarchic) {
                props.hierarchize();
            }
        }
        // A newline follows the closed MDocument element, and the accumulated text is then
        // returned by printToString.
        writeNewLineToStream();
        return printToString();
    }

    /**
     * Writes the <code>MDocument</code> tag with the document of the given molecule,
     * or with the molecule alone if it has no document.
     * @param fc the molecule to write
     */
    private void addImplicitHydrogenData(Molecule fc) throws MolExportException, XMLStreamException {
        // A molecule without a document is written alone as a single MChemicalStruct inside
        // MDocument.
        MDocument doc = fc.getDocument();
        xmlStreamWriter.writeStartElement("MDocument");
        if (doc == null) {
            writeChemicalStruct(fc);
        } else {
            // Set colours and page settings are attributes of MDocument, so they are written
            // before the property list and the object loop add child elements; StAX accepts
            // attributes only before an element's first child.
            writeDocumentSets(doc);
            writePageSettings(doc);

            MPropertyContainer propContainer = doc.properties(); 
            
            // Document-level properties follow the attributes as the first children.
            appendPropertyList(propContainer);

            // Objects are written in document order, and position j also gives the "o"+(j+1) id
            // used by writeObject and by sticky point references.
            for (int j = 0; j < doc.getObjectCount(); j++) {
                MObject obj = doc.getObject(j);
                if (obj instanceof MChemicalStruct) {    
                    Molecule mol = (Molecule) ((MChemicalStruct)obj).getMoleculeGraph();
                    // A chemical structure with no atoms, no properties and an empty name produces
                    // no element. The loop index still advances, so later objects keep ids that
                    // match their document positions.
                    if (mol.isEmpty() && mol.getPropertyCount() == 0 && mol.getName().isEmpty()) {
                    	continue;
                    }
                    
                    // The structure's graph is cast to Molecule, so MChemicalStruct entries here
                    // must hold Molecule instances.
                    writeChemicalStruct(mol);
                } else if (obj instanceof MMoleculeMovie) {
                    writeMoleculeMovie((MMoleculeMovie) obj);
                } else {                 
                    // Any other graphic object is written generically from its attribute keys,
                    // CDATA keys and points.
                    writeObject(doc, obj, j);
                }
            }
        }
        xmlStreamWriter.writeEndElement(); // end of MDocument
    }
    
    private void writeObject(MDocument doc, MObject obj, int i) throws XMLStreamException, MolExportException {
        // One list is reused, first for plain attribute keys and then for CDATA keys, and it is
        // cleared in between.
        List<String> attKeys = new ArrayList<String>();

        // The element name is the runtime class name with the graphics package prefix removed;
        // classes from other packages keep their full dotted name.
        String className = obj.getClass().getName();
		String prefix = "beldetia.struc.graphics.";
		if (className.startsWith(prefix)) {
            className = className.substring(prefix.length());
        }

        xmlStreamWriter.writeStartElement(className);
        // Index -1 is passed for S-group brackets, which get no id. Document objects get "o" plus
        // their 1-based position, so index 0 gives "o1".
        if (i != -1) {
            xmlStreamWriter.writeAttribute("id", "o" + (i+1));
        }
        attKeys.clear();
        obj.addAttributeKeys(attKeys);
        
        for (int j=0; j < attKeys.size(); j++) {
            String curKey = attKeys.get(j);
            String attValue = obj.getAttribute(curKey);
            // Selection state is dropped unless exportSelection is on, and keys whose value is
            // null are skipped as well.
            if (curKey.equals("isSelected") && !exportSelection) {
                continue;
            }
            if (attValue == null) {
                continue;
            }
            xmlStreamWriter.writeAttribute(curKey, attValue);
        }

        attKeys.clear();
        obj.addCdataAttributeKeys(attKeys);
        
        // An object with no CDATA fields and no points is closed at once as an empty element.
        boolean hasChildElements = attKeys.size() != 0;
        int pointCount = obj.getPointCount();
        if (!hasChildElements && pointCount == 0) { // Empty MObject
            xmlStreamWriter.writeEndElement(); // ending <obj>
            return;
        }

        // Each CDATA key becomes a Field child named after the key, with its text written by
        // writeData.
        for (int j = 0; j < attKeys.size(); j++) {
            String key = attKeys.get(j);
            String att = obj.getAttribute(key);
            xmlStreamWriter.writeStartElement("Field");
            xmlStreamWriter.writeAttribute("name", key);
            writeData(att);
            xmlStreamWriter.writeEndElement(); // ending Field
        }

        // Points follow the Field children. writePoint may turn atom or object links into
        // references rather than coordinates.
        for (int j = 0; j < pointCount; j++) {
            MPoint pt = obj.getPoint(j);
            writePoint(pt, doc);
        }

        xmlStreamWriter.writeEndElement(); // ending <obj>
    }

    @Override
    public boolean isDocumentExport() {
    	// Marks this exporter as producing a whole document rather than a bare molecule.
    	return true;
    }
    
    /**
     * Searches atom in the given document.
     * @return [molecule index, atom index] (indices start with 0)
     * @throws MolExportException if the atom is not found
     */
    private int[] findAtomReference(MDocument doc, MolAtom atom, String msgSuffix) throws MolExportException {
        // The owning graph is needed because the atom index is taken within that graph, not within
        // the whole document.
        MoleculeGraph parent = atom.getParent();
        if (parent == null) {
            throw new MolExportException("atom without parent: " + atom); //this should never happen
        }

        // moleculeId becomes the position of the owning graph within the structure that contains
        // the atom, as counted by getMoleculeId. atomId is the atom's index in its own graph.
        int moleculeId = 0;
        int atomId = -1;
        atomId = parent.indexOf(atom);

        boolean molFound = false;

        // The first chemical structure containing the atom decides the molecule index; movies and
        // other objects are not searched.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject obj = doc.getObject(i);
            if (obj instanceof MChemicalStruct) {
                MChemicalStruct fc = ((MChemicalStruct) obj);
                MoleculeGraph mol = fc.getMoleculeGraph();
                if (fc.containsAtom(atom)) {
                    molFound = true;
                    moleculeId += getMoleculeId(mol, parent);
                    break;
                }
            }
        }

        // An atom missing from its graph, an atom in no document structure, or a graph that
        // getMoleculeId could not place (-1) each raise MolExportException, with msgSuffix naming
        // the caller.
        if (atomId < 0 || molFound == false || moleculeId < 0) {
            throw new MolExportException("document does not contain " + atom + " " + msgSuffix); //this should never happen
        }

        // Both values are 0-based; callers add one to each, so molecule 1 and atom 2 become
        // "m2.a3".
        return new int[]{moleculeId,atomId};
    }

    /**
     * Sums the component counts over every list in REACTION_LIST_IDS. mol must be a RxnMolecule,
     * or the cast fails.
     */
    private static int countMolecules(MoleculeGraph mol) {
        int moleculeId = 0;
        RxnMolecule rxn = (RxnMolecule) mol;
        for (int li = 0; li < REACTION_LIST_IDS.length; li++) {
            moleculeId += rxn.getComponentCount(REACTION_LIST_IDS[li]);
        }
        return moleculeId;
    }

    /**
     * Numbers the molecules of a structure in a fixed order and returns the position of current
     * within entity, or -1 when current is not part of it.
     */
    private static int getMoleculeId(MoleculeGraph entity, MoleculeGraph current) {
        
        int moleculeId = 0;
        
        // Reaction components are counted list by list in REACTION_LIST_IDS order; with two
        // components in the first list, the first component of the next list gets index 2.
        if (entity instanceof RxnMolecule) {
            RxnMolecule rxn = ((RxnMolecule)entity); 
            for (int li = 0; li < REACTION_LIST_IDS.length; li++) {
                int listId = REACTION_LIST_IDS[li];
                for (int i = 0, n = rxn.getComponentCount(listId); i < n; i++) {
                    MoleculeGraph mol = rxn.getComponent(listId, i);
                    if (mol == current) {
                        return moleculeId;
                    }
                    moleculeId++;
                }
            }
        } else if (entity instanceof RgMolecule) {
            RgMolecule rg = ((RgMolecule)entity);
            
            // In an R-group structure the root comes first and has index 0.
            Molecule mol = rg.getRoot();
            if (mol == current) {
                return moleculeId;
            }
            
            // A reaction root is searched recursively. If current is not among its components, all
            // of them are skipped, so R-group members are numbered after them.
            if (mol instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule) mol;
                int index = getMoleculeId(mol, current);
                if (index >= 0) {
                    return index;
                } 
                moleculeId += countMolecules(rxn);
            } else {
                // A non-reaction root that is not current takes one index.
                moleculeId++;
            }

            // R-group members follow the root, numbered across all groups in group-then-member
            // order; with a plain root and two members in the first group, those members are 1 and
            // 2.
            for (int i = 0, ncount = rg.getRgroupCount(); i < ncount; i++) {
                for (int j = 0, rcount = rg.getRgroupMemberCount(i); j < rcount; j++) {
                    MoleculeGraph mem = rg.getRgroupMember(i, j);
                    if (mem == current) {
                        return moleculeId;
                    }
                    moleculeId++;
                }
            }
        } else {
            // a plain molecule is the only one in its structure
            return 0;
        }
        
        // Reached only when a reaction or R-group structure does not contain current.
        return -1;
    }

    /**
     * Writes the given MPoint in the MRV format. 
     */
    private void writePoint(MPoint pt, MDocument doc) throws XMLStreamException, MolExportException {
        // An electron point lists its atoms as mN.aM references and copies its difLoc attribute,
        // with no coordinates of its own.
        if (pt instanceof MElectron) {
            MElectron electron = (MElectron) pt;
            xmlStreamWriter.writeStartElement("MElectron");
            writeAtomRefs(doc, electron.getAtoms());
            xmlStreamWriter.writeAttribute("difLoc", electron.getAttribute("difLoc"));
            xmlStreamWriter.writeEndElement();
        } else if (pt instanceof MAtomSetPoint) {
            MAtomSetPoint asp = (MAtomSetPoint) pt;
            // A weighted atom-set point stores atom references and optional weights instead of
            // coordinates.
            writeAtomSetPoint(doc, asp);
        } else if ((pt instanceof MMidPoint.Sticky) && (doc.indexOf(((MMidPoint)pt).getParentLine()) > 0)) {
            MMidPoint midpoint = (MMidPoint) pt;
            xmlStreamWriter.writeStartElement("MMidPoint");
            int position = midpoint.getPositionInPolyline();
            // pos is omitted when it is 0.
            if (position != 0) {
                xmlStreamWriter.writeAttribute("pos", String.valueOf(position));
            }
            int index = doc.indexOf(midpoint.getParentLine());
            // The reference uses the same 1-based numbering as the ids from writeObject, so a line
            // at index 3 is "o4".
            xmlStreamWriter.writeAttribute("lineRef", "o" + (index+1));
            xmlStreamWriter.writeEndElement();
        } else if ((pt instanceof MRectanglePoint.Sticky) && (doc.indexOf(((MRectanglePoint)pt).getParentRect()) > 0)) {
            MRectanglePoint rp = (MRectanglePoint) pt;
            xmlStreamWriter.writeStartElement("MRectanglePoint");
            int position = rp.getPositionInRect();
            // Rectangle points write pos in every case, unlike midpoints, and refer to the
            // rectangle's id through rectRef.
            xmlStreamWriter.writeAttribute("pos", String.valueOf(position));
            int index = doc.indexOf(rp.getParentRect());
            xmlStreamWriter.writeAttribute("rectRef", "o" + (index + 1));
            xmlStreamWriter.writeEndElement();
        } else if (pt instanceof MEFlowBasePoint) {
            MEFlowBasePoint ep = (MEFlowBasePoint) pt;
            xmlStreamWriter.writeStartElement("MEFlowBasePoint");
            StringBuilder buff = new StringBuilder();
            // The base point's single atom is resolved to "m" plus the molecule position and ".a"
            // plus the atom position, both 1-based.
            int[] pos = findAtomReference(doc, ep.getAtom(), "in MEFlowBasePoint");
            buff.append('m').append(pos[0]+1).append(".a").append(pos[1]+1);
            xmlStreamWriter.writeAttribute("atomRef", buff.toString());
            xmlStreamWriter.writeEndElement();
        } else {
            // Any other point is stored by coordinates, and z is added only when it is non-zero,
            // so flat drawings stay two-dimensional.
            xmlStreamWriter.writeStartElement("MPoint"); 
            DPoint3 location = pt.getLocation();
            xmlStreamWriter.writeAttribute("x", truncateNumber(location.x));
            xmlStreamWriter.writeAttribute("y", truncateNumber(location.y));
        	if (location.z != 0) {
        		xmlStreamWriter.writeAttribute("z", truncateNumber(location.z));
        	}
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * The atom references and the weights become attributes of a single MAtomSetPoint element.
     */
    private void writeAtomSetPoint(MDocument doc, MAtomSetPoint asp) throws XMLStreamException, MolExportException { 
        MolAtom[] atoms = asp.getAtoms();
        double[] weights = asp.getWeights();
        xmlStreamWriter.writeStartElement("MAtomSetPoint");
        writeAtomRefs(doc, atoms);
        writeWeights(weights);
        xmlStreamWriter.writeEndElement();
    }

    /**
     * References are space-separated in array order, each in the mN.aM form built from
     * findAtomReference. The message suffix gives the failing atom's position in the array.
     */
    private void writeAtomRefs(MDocument doc, MolAtom[] atoms) throws MolExportException, XMLStreamException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            if (i > 0) {
                sb.append(' ');
            }
            int[] pos = findAtomReference(doc, atom, "(" + i + ") in MAtomSetPoint");
            sb.append('m').append(pos[0]+1).append(".a").append(pos[1]+1);
        }
        xmlStreamWriter.writeAttribute("atomRefs", sb.toString());
    }
    
    /**
     * Weights are joined with single spaces in Double.toString form, so {0.5, 1.0} gives "0.5
     * 1.0". A null array writes no attribute, while an empty array writes an empty one.
     */
    private void writeWeights(double[] weights)  throws XMLStreamException {
    	if (weights != null) {
    		String strWeight = "";
    		for (int i=0; i < weights.length; i++) {
    			double weight = weights[i];
    			strWeight = strWeight.concat(Double.toString(weight));
    			if (i != weights.length-1) {
    				strWeight = strWeight.concat(" ");
    			}
    		}
    		xmlStreamWriter.writeAttribute("weights", strWeight);
    	}
    }

    /**
     * Writes the given <code>mmm</code> in the MRV format.
     */
    private void writeMoleculeMovie(MMoleculeMovie mmm) throws XMLStreamException, MolExportException {
        // Each frame is written as its own MChemicalStruct child, in frame order.
        xmlStreamWriter.writeStartElement("MMoleculeMovie");
        for (int i = 0; i < mmm.getMoleculeCount(); i++) {
            writeChemicalStruct(mmm.getMolecule(i));
        }
        xmlStreamWriter.writeEndElement();
    }

    private void writePageSettings(MDocument document) throws XMLStreamException {
        PageSettings settings = document.getPageSettings();
        // Page attributes appear only when multipage is enabled. The selected page is written
        // 1-based, so internal page 0 is stored as 1.
        if (settings != null && settings.isEnabled()) {
            xmlStreamWriter.writeAttribute("multipageEnabled", String.valueOf(settings.isEnabled()));
            xmlStreamWriter.writeAttribute("multipageSelectedPage", String.valueOf(settings.getSelectedPage()+1));
            xmlStreamWriter.writeAttribute("multipageColumnCount", String.valueOf(settings.getColumnCount()));
            xmlStreamWriter.writeAttribute("multipageRowCount", String.valueOf(settings.getRowCount()));
            xmlStreamWriter.writeAttribute("multipageWidth", String.valueOf(settings.getWidth()));
            xmlStreamWriter.writeAttribute("multipageHeight", String.valueOf(settings.getHeight()));
            xmlStreamWriter.writeAttribute("multipageLeft", String.valueOf(settings.getLeftMargin()));
            xmlStreamWriter.writeAttribute("multipageRight", String.valueOf(settings.getRightMargin()));
            xmlStreamWriter.writeAttribute("multipageTop", String.valueOf(settings.getTopMargin()));
            xmlStreamWriter.writeAttribute("multipageBottom", String.valueOf(settings.getBottomMargin()));
        }
    }

    /**
     * Formats one set as its index, a colon, and ColorPrinter's text for the colour.
     */
    private static String makeColorString(int id, int style) {
        return String.valueOf(id) + ':' + ColorPrinter.toString(style);
    }

    /**
     * The long holds two label colours, read by index 0 and 1; the second is appended after '|'
     * only when it is non-zero.
     */
    private static String makeColorString(int id, long rgb) {
        int rgb1 = MolAtom.getExtraLabelColor(rgb, 0);
        int rgb2 = MolAtom.getExtraLabelColor(rgb, 1);
        String s = String.valueOf(id) + ':' + ColorPrinter.toString(rgb1);
        if (rgb2 != 0) {
            s += '|' + ColorPrinter.toString(rgb2);
        }
        return s;
    }

    /**
     * Builds index:family-STYLE-size, so set 1 with a bold 12.0 font of family Serif gives
     * "1:Serif-BOLD-12"; the size is truncated to an int.
     */
    private static String makeFontString(int id, MFont font) {
        String s = String.valueOf(id) + ':' + font.getFamily() + '-';
        int style = font.getStyle();
        String styleString = "";
        // A style code outside PLAIN through BOLD+ITALIC leaves the style part empty, giving a
        // double hyphen such as "1:Serif--12". Inside the range, BOLD+ITALIC is the only value
        // left for the last branch.
        if (style >= Font.PLAIN && style <= Font.BOLD+Font.ITALIC) {
            if (style == Font.PLAIN) {
                styleString = "PLAIN";
            } else if (style == Font.BOLD) {
                styleString = "BOLD";
            } else if (style == Font.ITALIC) {
                styleString = "ITALIC";
            } else {
                styleString = "BOLDITALIC";
            }
        }
        return s + styleString + '-' + (int)font.getSizeDouble();
    }

    /**
     * Marks the extra label set sequences used by the atoms in the given
     * MoleculeGraph. Creates the <code>markers</code> array if it is null.
     */
    private boolean[] markExtraLabelSets(MoleculeGraph mol, boolean[] markers) {
        // The graph union is used so that atoms of all fragments or components count.
        mol = mol.getGraphUnion();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int seq = mol.getAtom(i).getExtraLabelSetSeq();
            // The 64-entry array is created lazily on the first atom, so a graph with no atoms
            // returns markers unchanged, possibly null.
            if (markers == null) {
                markers = new boolean[64];
            }
            // The extra label set sequence is used directly as the index, so it must lie between 0
            // and 63.
            markers[seq] = true;
        }
        return markers;
    }

    /**
     * Collects the set sequences used by the atom and bond sets in the given
     * molecule graph.
     */
    private boolean[][] collectSetFlags(MoleculeGraph mol) {
        // Returns two 64-entry arrays, [0] for atom set sequences and [1] for bond set sequences,
        // each true where some atom or bond uses that set.
        boolean[] atomSets = new boolean[64];
        boolean[] bondSets = new boolean[64];
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); i++) {
            atomSets[union.getAtom(i).getSetSeq()] = true;
        }
        // For Molecule inputs, the superatom of every expanded superatom S-group also marks its
        // set.
        if (mol instanceof Molecule) {
            Molecule fmgm = (Molecule) mol;
            Sgroup[] sgroups = fmgm.getSgroupArray();
            for (Sgroup sgroup: sgroups) {
                if (sgroup instanceof SuperatomSgroup && 
                		((SuperatomSgroup)sgroup).isExpanded()) {
                	atomSets[((SuperatomSgroup)sgroup).getSuperAtom().getSetSeq()] = true;
                }
            }
        }
        for (int i = 0; i < union.getBondCount(); i++) {
            bondSets[union.getBond(i).getSetSeq()] = true;
        }
        boolean[][] flagSet = new boolean[2][];
        flagSet[0] = atomSets;
        flagSet[1] = bondSets;
        return flagSet;
    }

    /**
     * The first call adopts newFlags as it is; later calls OR newFlags into flags in place, so
     * both arrays must have the same length.
     */
    private static boolean[] mergeSetFlags(boolean[] flags, boolean[] newFlags) {
        if (flags == null) {
            return newFlags;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] |= newFlags[i];
        }
        return flags;
    }

    /**
     * Gathers the sets used across all chemical structures and movie frames, then writes colour,
     * font and thickness attributes on the open MDocument element.
     */
    private void writeDocumentSets(MDocument doc) throws XMLStreamException {
        boolean[] atomSets = null;
        boolean[] bondSets = null;
        boolean[] xlabelSets = null;

        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject chemobj = doc.getObject(i);
            if (chemobj instanceof MChemicalStruct) {
                MoleculeGraph mol = ((MChemicalStruct) chemobj).getMoleculeGraph();
                // A graph without any atom, bond or extra label set contributes nothing, so each
                // array stays null until some graph uses a set.
                if (mol.hasAtomSet() || mol.hasBondSet() || mol.hasExtraLabelSet()) {
                    if (mol.hasAtomSet() || mol.hasBondSet()) {
                        boolean[][] sets = collectSetFlags(mol);
                        atomSets = mergeSetFlags(atomSets, sets[0]);
                        bondSets = mergeSetFlags(bondSets, sets[1]);
                    }
                    if (mol.hasExtraLabelSet()) {
                        xlabelSets = markExtraLabelSets(mol, xlabelSets);
                    }
                }
            } else if (chemobj instanceof MMoleculeMovie) {
                // Every frame of a movie is scanned the same way as a stand-alone structure.
                MMoleculeMovie movie = (MMoleculeMovie) chemobj;
                for (int j = 0; j < movie.getMoleculeCount(); j++) {
                    MoleculeGraph mol = movie.getMolecule(j);
                    if (mol.hasAtomSet() || mol.hasBondSet() || mol.hasExtraLabelSet()) {
                        if (mol.hasAtomSet() || mol.hasBondSet()) {
                            boolean[][] sets = collectSetFlags(mol);
                            atomSets = mergeSetFlags(atomSets, sets[0]);
                            bondSets = mergeSetFlags(bondSets, sets[1]);
                        }
                        if (mol.hasExtraLabelSet()) {
                            xlabelSets = markExtraLabelSets(mol, xlabelSets);
                        }
                    }
                }
            }
        }

        // color modes: 0 = default, 1 = RGB, 2 = no color

        // -- atom sets
        if (atomSets != null || doc.getAtomSetColorMode(0) == 1
                             || doc.getAtomSetFont(0) != null) {
            // The atom block runs when some atom set was used, or when set 0 has RGB mode or a
            // font even though no atom uses a set.
            StringBuilder sbRGB = new StringBuilder();
            StringBuilder sbFont = new StringBuilder();
            // With used sets, each used set adds one comma-separated colour entry; sets 0 and 2,
            // with set 2 in RGB mode, give "0:D,2:" followed by set 2's colour text.
            if (atomSets != null) {
                // There is atoms, Write out only used sets
                boolean firstRGB = true;
                boolean firstFont = true;
                for (int i = 0; i < atomSets.length; i++) {
                    if (atomSets[i]) {
                        int rgb = doc.getAtomSetRGB(i);
                        int colorMode = doc.getAtomSetColorMode(i);
                        MFont font = doc.getAtomSetFont(i);
                        if (!firstRGB) {
                            sbRGB.append(',');
                        }
                        firstRGB = false;
                        // Mode 1 writes the colour, mode 0 writes D and mode 2 writes N; any other
                        // mode adds only the separator.
                        if (colorMode == 1) {
                            sbRGB.append(makeColorString(i, rgb));
                        } else if (colorMode == 0) {
                            sbRGB.append(String.valueOf(i)).append(":D");
                        } else if (colorMode == 2) {
                            sbRGB.append(String.valueOf(i)).append(":N");
                        }
                        // Fonts are listed only for sets that have one. The separator is added
                        // before the check, based on whether an earlier font was written.
                        if (!firstFont) {
                            sbFont.append(',');
                        }
                        if (font != null) {
                            sbFont.append(makeFontString(i, font));
                            firstFont = false;
                        }
                    }
                }
            } else {
                // No atoms, Write out only the global attributes
                int colorMode = doc.getAtomSetColorMode(0);
                // Without used sets, only set 0's RGB colour and font are written, each only if
                // present.
                int rgb = doc.getAtomSetRGB(0);
                MFont font = doc.getAtomSetFont(0);
                if (colorMode == 1) {
                    sbRGB.append(makeColorString(0, rgb));
                }
                if (font != null) {
                    sbFont.append(makeFontString(0, font));
                }
            }
            // An empty builder leaves its attribute out.
            if (sbRGB.length() > 0) {
                xmlStreamWriter.writeAttribute("atomSetRGB", sbRGB.toString());
            }
            if (sbFont.length() > 0) {
                xmlStreamWriter.writeAttribute("atomSetFont", sbFont.toString());
            }
        }

        // -- bond sets
        if (bondSets != null || doc.getBondSetColorMode(0) == 1 ||
                               doc.getBondSetThickness(0) != 0.0) {
            StringBuilder sbRGB = new StringBuilder();
            StringBuilder sbLineThickness = new StringBuilder();
            // Bond sets follow the same pattern, with line thickness in place of fonts.
            if (bondSets != null) {
                // There is bonds, Write out only used sets
                boolean firstRGB = true;
                boolean firstLineThickness = true;
                for (int i = 0; i < bondSets.length; i++) {
                    if (bondSets[i]) {
                        int rgb = doc.getBondSetRGB(i);
                        int colorMode = doc.getBondSetColorMode(i);
                        double lineThickness = doc.getBondSetThickness(i);
                        if (!firstRGB) {
                            sbRGB.append(',');
                        }
                        firstRGB = false;
                        // Unlike atom sets, any mode other than 1 or 0 is written as N.
                        if (colorMode == 1) {
                            sbRGB.append(makeColorString(i, rgb));
                        } else if (colorMode == 0) {
                            sbRGB.append(String.valueOf(i)).append(":D");
                        } else {
                            sbRGB.append(String.valueOf(i)).append(":N");
                        }
                        // Thickness entries take the form index:value, so set 3 with 0.15 gives
                        // "3:0.15"; zero or negative thickness is omitted.
                        if (lineThickness > 0) {
                            if (!firstLineThickness) {
                                sbLineThickness.append(',');
                            }
                            sbLineThickness.append(String.valueOf(i)).append(':').append(lineThickness);
                            firstLineThickness = false;
                        }
                    }
                }
            } else {
                // No bonds, Write out only the global attributes
                int colorMode = doc.getBondSetColorMode(0);
                // When no bond uses a set, "0:" plus set 0's thickness is written if that
                // thickness is positive.
                int rgb = doc.getBondSetRGB(0);
                double lineThickness = doc.getBondSetThickness(0);
                if (colorMode == 1) {
                    sbRGB.append(makeColorString(0, rgb));
                }
                if (lineThickness > 0.0) {
                    sbLineThickness.append(String.valueOf(0)).append(':').append(lineThickness);
                }
            }
            if (sbRGB.length() > 0) {
                xmlStreamWriter.writeAttribute("bondSetRGB", sbRGB.toString());
            }
            if (sbLineThickness.length() > 0) {
                xmlStreamWriter.writeAttribute("bondSetLineThickness", sbLineThickness.toString());
            }
        }

        // -- extra label sets
        if (xlabelSets != null || doc.getExtraLabelSetColorMode(0) == 1 ||
                               doc.getExtraLabelSetFont(0) != null) {
            // Extra label sets repeat the atom-set logic but read a long holding two colours per
            // set.
            StringBuilder sbRGB = new StringBuilder();
            StringBuilder sbFont = new StringBuilder();
            if (xlabelSets != null) {
                // There is some extra labels, Write out only used sets
                boolean firstRGB = true;
                boolean firstFont = true;
                for (int i = 0; i < xlabelSets.length; i++) {
                    if (xlabelSets[i]) {
                        long rgb = doc.getExtraLabelSetRGBs(i);
                        int colorMode = doc.getExtraLabelSetColorMode(i);
                        MFont font = doc.getExtraLabelSetFont(i);
                        if (!firstRGB) {
                            sbRGB.append(',');
                        }
                        firstRGB = false;
                        if (colorMode == 1) {
                            sbRGB.append(makeColorString(i, rgb));
                        } else if (colorMode == 0 || rgb == 0) {
                            sbRGB.append(String.valueOf(i)).append(":D");
                        } else if (colorMode == 2) {
                            sbRGB.append(String.valueOf(i)).append(":N");
                        }
                        if (!firstFont) {
                            sbFont.append(',');
                        }
                        if (font != null) {
                            sbFont.append(makeFontString(i, font));
                            firstFont = false;
                        }
                    }
                }
            } else {
                // No extra labels, Write out only the global attributes
                int colorMode = doc.getExtraLabelSetColorMode(0);
                long rgb = doc.getExtraLabelSetRGBs(0);
                MFont font = doc.getExtraLabelSetFont(0);
                if (colorMode == 1) {
                    sbRGB.append(makeColorString(0, rgb));
                }
                if (font != null) {
                    sbFont.append(makeFontString(0, font));
                }
            }
            // A colour list that is just "0:D" carries nothing beyond the default and is not
            // written.
            if (sbRGB.length() > 0 && !sbRGB.toString().equals("0:D")) {
                xmlStreamWriter.writeAttribute("extraLabelSetRGB", sbRGB.toString());
            }
            if (sbFont.length() > 0) {
                xmlStreamWriter.writeAttribute("extraLabelSetFont", sbFont.toString());
            }
        }

    }

    /**
     * Opens one MChemicalStruct and writes the molecule through appendMolecule. For R-group
     * structures, each R-group and then the bridges are nested inside the same element.
     */
    private void writeChemicalStruct(Molecule mol) throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement("MChemicalStruct"); 

        appendMolecule(mol);
		
        if (mol instanceof RgMolecule) {
            RgMolecule rmg = (RgMolecule) mol;
            for (int i = 0; i < rmg.getRgroupCount(); i++) {
                int rgroupId = rmg.getRgroupId(i);

                xmlStreamWriter.writeStartElement("Rgroup");
                xmlStreamWriter.writeAttribute("rgroupID", String.valueOf(rgroupId));
                int rlogic = rmg.getRlogic(i);
                // Bit 15 of the logic word requests thenR, whose value sits in bits 16 to 30;
                // 0x28000 has bit 15 set and gives thenR="2".
                if ((rlogic & 0x8000) != 0) {
                    xmlStreamWriter.writeAttribute("thenR", String.valueOf((rlogic >> 16) & 0x7fff));
                }
                // The sign bit alone sets restH="on".
                if ((rlogic & 0x80000000) != 0) {
                    xmlStreamWriter.writeAttribute("restH", "on");
                }
                String rlogicRange = rmg.getRlogicRange(i);
                // An empty range string produces no attribute.
                if (rlogicRange.equals("") == false) {
                	xmlStreamWriter.writeAttribute("rlogicRange", rlogicRange);
                }

                int memberCount = rmg.getRgroupMemberCount(i);
                for (int j = 0; j < memberCount; j++) {
                    // Members are written as molecules inside their Rgroup element, in member
                    // order.
                    appendMolecule(((RgMolecule)mol).getRgroupMember(i, j));
                }
                xmlStreamWriter.writeEndElement();
            }
            
            // Bridges come after all Rgroup elements.
            writeRgroupBridges(rmg);
        }

        xmlStreamWriter.writeEndElement();
    }

    private void writeRgroupBridges(RgMolecule rgMol) throws XMLStreamException, MolExportException {
        // Each bridge writes its two R-group ids joined by a comma, such as "1,2", plus the index
        // the structure assigns to that bridge.
        for (RgroupBridgeId bridgeId : rgMol.getRgroupBridgeIds()) {
            xmlStreamWriter.writeStartElement("RgroupBridge");
            xmlStreamWriter.writeAttribute("rgroupBridgeId", bridgeId.getRgroupId1() + "," + bridgeId.getRgroupId2());
            xmlStreamWriter.writeAttribute("rgroupIndex", String.valueOf(rgMol.getRgroupIndex(bridgeId)));
            xmlStreamWriter.writeEndElement();
        }
    }

    @Override
    protected void extendReactionTag(RxnMolecule rxn) throws XMLStreamException {
        // Reaction elements get absStereo="true" when the reaction's absolute stereo flag is set,
        // and nothing otherwise.
        writeAbsStereo(rxn);
    }

    /**
     * Shared by reaction and molecule tags; the attribute is omitted rather than written as false.
     */
    private void writeAbsStereo(Molecule rxn) throws XMLStreamException {
        if (rxn.isAbsStereo()) {
            xmlStreamWriter.writeAttribute("absStereo","true");
        }
    }
    
    @Override
    protected void reactionListExtension(RxnMolecule rxn, int numAgents) throws XMLStreamException, MolExportException {
        // Agents are read from component list 2 and written inside agentList with their own
        // properties, in index order; numAgents comes from the caller.
        xmlStreamWriter.writeStartElement("agentList");
        for (int i = 0; i < numAgents; i++) {
            Molecule mol = rxn.getComponent(2, i);
            appendMolecule0(mol, mol.properties());
        }
        xmlStreamWriter.writeEndElement();
    }

    @Override
    protected void extendMoleculeTag(Molecule mol) throws XMLStreamException {
        // The same absolute stereo flag as for reactions, written on molecule elements.
        writeAbsStereo(mol);
    }

    @Override
    protected void sgroupExtension(Molecule mol,
                                   HashMap<MolAtom,String> molAtomIds,
                                   HashMap<MolBond,String> molBondIds) throws XMLStreamException, MolExportException {
        // Only top-level S-groups start a write here. writeSgroup recurses into children, so
        // nested S-groups end up inside their parent's molecule element and are not written twice.
        for(int i=0; i<mol.getSgroupCount(); i++) {
            Sgroup sgr = mol.getSgroup(i);
            if (sgr.getParentSgroup() == null) {
                writeSgroup(sgr, molAtomIds, molBondIds);
            }
        }
    }

    /**
     * Covers the polymer S-group types that getPolymerSgroupName can name.
     */
    private boolean isPolymerType(SgroupType st) {
        return st == SgroupType.ANY || st == SgroupType.COPOLYMER || st == SgroupType.CROSSLINK ||
               st == SgroupType.GRAFT || st == SgroupType.MODIFICATION || st == SgroupType.SRU ||
               st == SgroupType.COPOLYMER_ALT || st == SgroupType.COPOLYMER_BLK || st == SgroupType.COPOLYMER_RAN;
    }

    /**
     * Returns the MRV role for polymer types and null for any other type.
     */
    private String getPolymerSgroupName(Sgroup sgr) {
        switch (sgr.getSgroupType()) {
            case ANY:             return "AnyPolymerSgroup";
            case SRU:             return "SruSgroup";
            case GRAFT:           return "GraftSgroup";
            case CROSSLINK:       return "CrosslinkSgroup";
            case COPOLYMER:       return "CopolymerSgroup";
            case COPOLYMER_ALT:   return "AlternatingCopolymerSgroup";
            case COPOLYMER_RAN:   return "RandomCopolymerSgroup";
            case COPOLYMER_BLK:   return "BlockCopolymerSgroup";
            case MODIFICATION:    return "ModificationSgroup";
            default:              return null;
        }
    }

    /**
     * Types whose element carries a charge attribute in writeSgroupIdentity.
     */
    private boolean isComponentType(SgroupType st) {
        return (st == SgroupType.COMPONENT) || (st == SgroupType.GENERIC) || 
        			 (st == SgroupType.MER) || (st == SgroupType.MONOMER);
    }

    private void writeSgroup(Sgroup sgr,
    						 HashMap<MolAtom,String> atomIds,
    						 HashMap<MolBond,String> bondIds) throws XMLStreamException, MolExportException {

        // Each S-group becomes a nested molecule element. Its attributes are written first because
        // StAX accepts attributes only before the first child.
        Molecule mol = sgr.getParentMolecule();
        xmlStreamWriter.writeStartElement("molecule"); 

        writeSgroupIdentity(sgr, mol);

        // Superatom attributes, and amino-acid names for AminoAcidSgroup, come right after the
        // identity attributes.
        if(sgr instanceof SuperatomSgroup) {
            writeSuperatomSgroup((SuperatomSgroup)sgr);
            if (sgr instanceof AminoAcidSgroup) {
                writeAminoAcidNames((AminoAcidSgroup)sgr);
            }
        }

        // The shared molecule counter advances once per S-group, so molID continues from the ids
        // written before: a counter at 2 yields "m3".
        currentMoleculeCount++;

        xmlStreamWriter.writeAttribute("molID", "m" + (currentMoleculeCount));

        if(sgr instanceof SuperatomSgroup) {
        	 // Atoms and bonds of an unexpanded superatom are written as the S-group's own graph.
        	 // The superatom's SgroupAtom element and the attachment points are written in both
        	 // states.
        	 if (!((Expandable)sgr).isExpanded()) { // skip atoms and bonds of expanded superatoms
            appendMoleculeGraph(sgr.getSgroupGraph(),sgr,atomIds,bondIds);
        	 }
            SuperatomSgroup superatom = (SuperatomSgroup)sgr;
            writeSgroupAtom(superatom.getSuperAtom());
            writeAttachmentPoints(superatom,atomIds,bondIds);
        }
        else if(sgr instanceof MultipleSgroup) {
            // SuperatomSgroup subclasses such as AminoAcidSgroup are taken by the first branch.
            // Multiple, data, component-like, polymer and multicenter S-groups each add their atom
            // references and details here.
            writeMultipleSgroup((MultipleSgroup)sgr,mol);
        }
        else if(sgr instanceof DataSgroup) {
            writeDataSgroup((DataSgroup)sgr,atomIds);
        }
        else if((sgr.getSgroupType() == SgroupType.COMPONENT) || (sgr.getSgroupType() == SgroupType.FORMULATION) || 
        			  (sgr.getSgroupType() == SgroupType.MIXTURE) || (sgr.getSgroupType() == SgroupType.GENERIC) ||
        			  (sgr.getSgroupType() == SgroupType.MER) || (sgr.getSgroupType() == SgroupType.MONOMER)) {
            writeGenericSgroup(sgr,mol,atomIds);
        }
        else if(isPolymerType(sgr.getSgroupType()) && (sgr instanceof RepeatingUnitSgroup)) {
            writeRepeatingUnitSgroup((RepeatingUnitSgroup)sgr,mol,atomIds);
        }
        else if (sgr instanceof MulticenterSgroup) {
            writeMulticenterSgroup(sgr,atomIds);
        }

        // Child S-groups are nested inside this element, after its own content.
        for(int i=0; i<sgr.getChildSgroupCount(); i++) {
            writeSgroup(sgr.getChildSgroup(i), atomIds, bondIds);
        }

        xmlStreamWriter.writeEndElement();
    }

    private void writeSgroupAtom(SgroupAtom atom) throws XMLStreamException, MolExportException {
        // The SgroupAtom element is written only when the superatom has a non-zero set sequence or
        // at least one property.
        int setSeq = atom.getSetSeq();
        Set propSet = atom.propertySet();
        if (setSeq == 0 && propSet.isEmpty()) {
            return;
        }
        xmlStreamWriter.writeStartElement("SgroupAtom"); 
        if (setSeq != 0) {
            xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(setSeq));
        }
        if (!propSet.isEmpty()) {
            writeProperties(propSet, null, "atomprop");
        }
        xmlStreamWriter.writeEndElement();
    }

    private void writeAminoAcidNames(AminoAcidSgroup aa) throws XMLStreamException {
        // Null or empty names are left out.
        String s = aa.getOneLetterName();
        if (s != null && !s.isEmpty()) {
            xmlStreamWriter.writeAttribute("oneLetterName", s);
        }
        s = aa.getThreeLetterName();
        if (s != null && !s.isEmpty()) {
            xmlStreamWriter.writeAttribute("threeLetterName", s);
        }
    }

    private void writeMulticenterSgroup(Sgroup sgr, HashMap<MolAtom,String> atomIds) throws XMLStreamException {
        // Writes the S-group atoms as atomRefs and the central atom's id as center.
        MulticenterSgroup msgr = (MulticenterSgroup)sgr;
        writeSgroupAtomRefs(msgr, atomIds);
        String id = getAtomId(msgr.getCentralAtom(), atomIds);
        xmlStreamWriter.writeAttribute("center", id);
    }

    private void writeRepeatingUnitSgroup(Sgroup sgr, Molecule mol, HashMap<MolAtom,String> atomIds) throws XMLStreamException, MolExportException {
        // Bond references use the molecule's bond order, so bond index 4 becomes "b5".
        RepeatingUnitSgroup rusgr = (RepeatingUnitSgroup)sgr;
        writeSgroupAtomRefs(rusgr, atomIds);
        writeBondRefs(rusgr.getBondConnectionInfo(), "correspondence", mol);
        writeBondRefs(getLadderBonds(rusgr), "bondList", mol);
        String expanded = rusgr.getSuperscript();
        // connect takes the first two characters of the superscript, so the superscript must have
        // at least two characters or substring throws.
        xmlStreamWriter.writeAttribute("connect", expanded.substring(0, 2));
        // Brackets are written last, as child graphic objects.
        writeBrackets(sgr, mol.getDocument());
    }

    private MolBond[] getLadderBonds(RepeatingUnitSgroup rusgr) {
        // Returns null unless the polymer is ladder-type. Then the head crossing bonds fill slots
        // 0 and 1 and the tail crossing bonds fill slots 2 and 3, so each source array must hold
        // at least two bonds.
        MolBond[] bonds = null;
        if(rusgr.containsLadderTypePolymer()) {
            bonds = new MolBond[4];
            MolBond[] headCrossingBonds = rusgr.getHeadCrossingBonds();
            bonds[0] = headCrossingBonds[0];
            bonds[1] = headCrossingBonds[1];
            MolBond[] tailCrossingBonds = rusgr.getTailCrossingBonds();
            bonds[2] = tailCrossingBonds[0];
            bonds[3] = tailCrossingBonds[1];
        }
        return bonds;
    }

    private void writeBondRefs(MolBond[] bonds,
                               String bondRefsName,
                               Molecule mol) throws XMLStreamException, MolExportException {

        // A null array writes the attribute with an empty value, and any bond not in mol aborts
        // the export.
        StringBuilder sb = new StringBuilder();
        if(bonds != null){
            for (int i = 0; i < bonds.length; i++) {
                MolBond bond = bonds[i];
                int index = mol.indexOf(bond);
                if(index < 0){
                    throw new MolExportException("invalid Sgroup bond");
                }

                String id = "b" + (index + 1);

                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(id);
            }
        }
        xmlStreamWriter.writeAttribute(bondRefsName, sb.toString());
    }

    private void writeGenericSgroup(Sgroup sgr, Molecule mol, HashMap<MolAtom,String> atomIds) throws XMLStreamException, MolExportException {
        writeSgroupAtomRefs(sgr, atomIds);
        writeBrackets(sgr, mol.getDocument());
    }

    private void writeBrackets(Sgroup sgr, MDocument doc) throws MolExportException, XMLStreamException {
        // Brackets are written as unnumbered graphic objects, with index -1, using the molecule's
        // document for point references.
        ArrayList brackets = sgr.getBrackets();
        if(sgr.getBracketCount() == 0) return;
        for (int i=0; i<brackets.size(); i++) {
            writeObject(doc, (MObject)brackets.get(i), -1);
        }
    }

    /**
     * Atom ids come from the id map built for the current molecule, space-separated in S-group
     * atom order.
     */
    private void writeSgroupAtomRefs(Sgroup sgr, HashMap<MolAtom,String> atomIds) throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sgr.getAtomCount(); i++) {
            MolAtom atom = sgr.getAtom(i);
            String id = getAtomId(atom, atomIds);
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(id);
        }
        xmlStreamWriter.writeAttribute("atomRefs", sb.toString());
    }

    private void writeDataSgroup(DataSgroup sgr, HashMap<MolAtom,String> atomIds) throws XMLStreamException {

        writeSgroupAtomRefs(sgr, atomIds);

        // fieldName is written unconditionally. fieldType maps codes 1 to 4 to F, N, T and U and
        // is omitted for any other code.
        xmlStreamWriter.writeAttribute("fieldName", sgr.getFieldName());

        String fieldType = "";
        if(sgr.getFieldType() == 1){
            fieldType = "F";
        } else if(sgr.getFieldType() == 2){
            fieldType = "N";
        } else if(sgr.getFieldType() == 3){
            fieldType = "T";
        } else if(sgr.getFieldType() == 4){
            fieldType = "U";
        }

        if(fieldType.length() > 0){
            xmlStreamWriter.writeAttribute("fieldType", fieldType);
        }

        String units = sgr.getUnits();
        if(units != null && units.length() > 0){
            xmlStreamWriter.writeAttribute("units", units);
        }

        // The position is written in every case, through formatNumber.
        xmlStreamWriter.writeAttribute("x", formatNumber(sgr.getX()));
        xmlStreamWriter.writeAttribute("y", formatNumber(sgr.getY()));

        // Only non-default flags are written, so dataDetached appears only when false.
        if(!sgr.isDataDetached()){
            xmlStreamWriter.writeAttribute("dataDetached", "false");
        }

        if(!sgr.isAbsolutePlacement()){ // true is the default
            xmlStreamWriter.writeAttribute("placement", "Relative");
        }

        if(sgr.isUnitDisplayed()){ // false is the default
            xmlStreamWriter.writeAttribute("unitsDisplayed", "Unit displayed");
        }

        int displayedChars = sgr.getDisplayedChars();
        if(displayedChars > 0){ // 0 is the default
            xmlStreamWriter.writeAttribute("displayedChars", Integer.toString(displayedChars));
        }

        if(sgr.getDisplayedLines() != 0){ // 0 is the default
            xmlStreamWriter.writeAttribute("displayedLines", Integer.toString(sgr.getDisplayedLines()));
        }

        if(sgr.getTag() != ' '){ // ' ' is the default
            Character tag = (Character) sgr.getTag();
            xmlStreamWriter.writeAttribute("tag", tag.toString());
        }

        if(sgr.getPos() != 0){ // 0 is the default
            xmlStreamWriter.writeAttribute("pos", Integer.toString(sgr.getPos()));
        }

        String queryCode = sgr.getQueryCode();
        if(queryCode != null){
            xmlStreamWriter.writeAttribute("queryType", queryCode);
        }

        String queryOp = sgr.getQueryOp();
        if(queryOp != null){
            xmlStreamWriter.writeAttribute("queryOp", queryOp);
        }

        String context = sgr.getContext();
        if(context != null){
            xmlStreamWriter.writeAttribute("context", context);
        }

        // Each data line gets its own attribute: the first is fieldData and the rest are numbered,
        // so three lines give fieldData, fieldData1 and fieldData2.
        for(int i=0; i<sgr.getDataLineCount(); i++){
            String suffix = i == 0 ? "" : Integer.toString(i);
            xmlStreamWriter.writeAttribute("fieldData" + suffix, sgr.getDataLine(i));
        }

    }

    private void writeMultipleSgroup(MultipleSgroup sgr, Molecule mol) throws XMLStreamException, MolExportException {

        // Repeating-unit atoms are referenced by their index in the molecule rather than through
        // the id map, so index 0 gives "a1".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sgr.getRepeatingUnitAtomCount(); i++) {
            MolAtom ruAtom = sgr.getRepeatingUnitAtom(i);
            int index = mol.indexOf(ruAtom);
            if(index < 0)
                throw new MolExportException("invalid Sgroup atom");

            String id = "a" + (index + 1);
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(id);
        }
        xmlStreamWriter.writeAttribute("atomRefs", sb.toString());
        writeBrackets(sgr, mol.getDocument());
    }

    private void writeSuperatomSgroup(SuperatomSgroup sgr) throws XMLStreamException { 
    	
        // Label names come from the superatom, and null names are omitted.
        SgroupAtom superAtom = sgr.getSuperAtom();
        String leftName = superAtom.getLeftName();
        if (leftName != null) {
            xmlStreamWriter.writeAttribute("leftName", leftName);
        }

        String rightName = superAtom.getRightName();
        if (rightName != null) {
            xmlStreamWriter.writeAttribute("rightName", rightName);
        }

        // labelCenter 0 is omitted and -1 is written as AUTO; any other value is written as a
        // number.
        int labelCenter = superAtom.getLabelCenter();
        if (labelCenter != 0) {
            if (labelCenter == -1) {
                xmlStreamWriter.writeAttribute("labelCenter", "AUTO");
            } else {
                xmlStreamWriter.writeAttribute("labelCenter", String.valueOf(labelCenter));
            }
        }
        
        // Walks up the parent chain to the nearest superatom or amino-acid ancestor.
        SuperatomSgroup parent = null;
        Sgroup sgrParent = sgr.getParentSgroup(); 
        while (parent == null && sgrParent != null) {
        	 if((sgrParent.getSgroupType() == SgroupType.SUPERATOM) || (sgrParent.getSgroupType() == SgroupType.AMINOACID)) {
        		 parent = (SuperatomSgroup)sgrParent;
        	 } 
        	 sgrParent = sgrParent.getParentSgroup();
        }
        // When both this S-group and that ancestor report expansion state 2, bound attach atoms
        // without a value get defaults. This changes atoms of the molecule being written.
        if (parent != null && sgr.getXState() == 2 &&
        		parent.getXState() == 2) {
        		// assign attach values to the bound attach atoms
        		assignAttachValues(sgr.getBoundAttachAtoms());
        }
    }

    private void writeAttachmentPoints(SuperatomSgroup sgr,
                                       HashMap<MolAtom,String> atomIds, 
                                       HashMap<MolBond,String> bondIds) throws XMLStreamException, MolExportException {
    	
    		// No attachment points means no AttachmentPointArray element.
    		if(sgr.getAttachmentPointCount() <= 0) {
    			return;
    		}
    		
    		xmlStreamWriter.writeStartElement("AttachmentPointArray");  
    		
    		// The points are copied into one array so that both passes see the same order.
    		AttachmentPoint[] aps = sgr.getAttachmentPoints().toArray(new AttachmentPoint[0]);
    		
    		// APs with bond are written out first
    		for(int i=0; i<aps.length; i++) {
    			AttachmentPoint ap = aps[i];
    			
    			// Points with a crossing bond come first and carry the bond id and an optional
    			// leaving group.
    			if(ap.getBond() != null) {
	    			xmlStreamWriter.writeStartElement("attachmentPoint"); 
	    			xmlStreamWriter.writeAttribute("atom", getAtomId(ap.getAtom(), atomIds));
	    			xmlStreamWriter.writeAttribute("order", String.valueOf(ap.getOrder()));   
	    			xmlStreamWriter.writeAttribute("bond", getBondId(ap.getBond(), bondIds));
	    			
	    			writeLeavingGroup(ap, sgr.getParentMolecule(), atomIds);
	    			
	    			xmlStreamWriter.writeEndElement();
    			}
    		}
    		
    		// APs without bond are written out after APs with bond		
    		for(int i=0; i<aps.length; i++) {
    			AttachmentPoint ap = aps[i];
    			
    			// Points without a bond follow, with only atom and order.
    			if(ap.getBond() == null) {
	    			xmlStreamWriter.writeStartElement("attachmentPoint"); 
	    			xmlStreamWriter.writeAttribute("atom", getAtomId(ap.getAtom(), atomIds));
	    			xmlStreamWriter.writeAttribute("order", String.valueOf(ap.getOrder()));
	    			
	    			xmlStreamWriter.writeEndElement();
    			}
    		}
    		
    		xmlStreamWriter.writeEndElement();
    }
    
    private void writeLeavingGroup(AttachmentPoint ap, MoleculeGraph mol, HashMap<MolAtom, String> atomIds) throws XMLStreamException, MolExportException {
    	// Leaving groups are written only when the feature switch allows them.
    	if (!FeatureSwitcher.isLeavingGroupAllowed) {
    		return;
    	}
    	
    	if (ap.hasLeavingGroup()) {
  			// The crossing bond type goes on the attachmentPoint element before the leavingGroup
  			// child opens.
  			xmlStreamWriter.writeAttribute("crossingBondType", String.valueOf(ap.getCrossingBondType()));
    		
    		LeavingGroupAtom lga = ap.getLeavingGroupAtom();
    		// A leaving atom that is part of the molecule is referenced by id. Otherwise its
    		// element, charge, coordinates and properties are written inline by
    		// writeLeavingGroupAtom.
    		if (mol.contains(lga)) {
    			xmlStreamWriter.writeStartElement("leavingGroup");
    			xmlStreamWriter.writeAttribute("atomID", getAtomId(lga, atomIds));
    			String altName = lga.getAlternativeName(); 
    			if (altName != null) {
    				xmlStreamWriter.writeAttribute("alternativeName", altName);
    			}
    			xmlStreamWriter.writeEndElement();
    		} else {
    			xmlStreamWriter.writeStartElement("leavingGroup");
    			writeLeavingGroupAtom(lga, atomIds, (Molecule)mol);
    			xmlStreamWriter.writeEndElement();
    		}
    	}
    }
    
	private void writeLeavingGroupAtom(LeavingGroupAtom lga, HashMap<MolAtom, String> atomIds, Molecule mol) throws XMLStreamException, MolExportException {
		// All values are read up front. Attributes must precede the property children written at
		// the end.
		int molDim = mol.getDim();
     	String elemType = MolAtom.symbolOf(lga.getAtno()); 
     	int fc = lga.getCharge();
     	int iso = lga.getMassno(); 
     	double x = lga.getX();
     	double y = lga.getY();
     	double z = lga.getZ();
     	
     	// The id comes from the id map even for an atom outside the molecule.
     	xmlStreamWriter.writeAttribute("atomID", getAtomId(lga, atomIds));
        
        if (lga.getAlternativeName() != null) {
        	xmlStreamWriter.writeAttribute("alternativeName", lga.getAlternativeName());
        }
		
        xmlStreamWriter.writeAttribute("elementType", elemType);
        
		// Isotope and formal charge are omitted when they are 0.
		if (iso != 0) {
			xmlStreamWriter.writeAttribute("isotope", String.valueOf(iso));
		}
		if (fc != 0) {
		    String charge = String.valueOf(fc);
		    xmlStreamWriter.writeAttribute("formalCharge", charge);
		}
		
		// extension attributes of the atom
        writeLeavingAtomAttributes(mol, lga, atomIds);
        
 		// Coordinates follow the molecule's dimension: x2 and y2 for 2, x3, y3 and z3 for 3, none
 		// otherwise.
 		if (molDim == 2) {
 		    xmlStreamWriter.writeAttribute("x2", formatNumber(x));
 		    xmlStreamWriter.writeAttribute("y2", formatNumber(y));
 		} else if (molDim == 3) {
 			xmlStreamWriter.writeAttribute("x3", formatNumber(x));
 		    xmlStreamWriter.writeAttribute("y3", formatNumber(y));
         	xmlStreamWriter.writeAttribute("z3", formatNumber(z));     
 		}
 		
 		writeSelectionInformation(lga);
        
        // properties 
 		boolean hasPropertyToWrite = (lga.propertyCount() != 0);
        // Properties come last because they are child elements.
        if (hasPropertyToWrite) {
        	writePropertyList(lga, atomIds); 
        }
	}

    /**
     * Assigns default attach values to attach atoms that have none: 1 for a single atom,
     * 3 for the same atom bound twice, otherwise 1 and 2.
     */
    private void assignAttachValues(MolAtom[] attachAtoms) {
        if (attachAtoms.length == 1  && attachAtoms[0].getAttach() == 0) {
            attachAtoms[0].setAttach(1);
        }
        if (attachAtoms.length == 2) {
            // Two entries holding the same atom with no value get 3. In other cases only missing
            // values are filled, so an atom that already has an attach value keeps it.
            if (attachAtoms[0] == attachAtoms[1] && attachAtoms[0].getAttach() == 0) {
                attachAtoms[0].setAttach(3);
            } else {
                if (attachAtoms[0].getAttach() == 0) {
                    attachAtoms[0].setAttach(1);
                }
                if (attachAtoms[1].getAttach() == 0) {
                    attachAtoms[1].setAttach(2);
                }
            }
        }
    }

    private void writeSgroupIdentity(Sgroup sgr, Molecule parentMol) throws XMLStreamException {
    	// The role falls back to plain Sgroup for types not listed below.
    	String sgroupRole = "Sgroup";
        
        // The id uses the S-group's index in the parent molecule's S-group list, 1-based: the
        // third S-group gets "sg3", or "aa3" for an amino acid.
        int parentIndex = parentMol.indexOf(sgr);
		xmlStreamWriter.writeAttribute("id", getSgroupRefPrefix(sgr) + (parentIndex + 1));

		if(sgr.getSgroupType() == SgroupType.SUPERATOM || sgr.getSgroupType() == SgroupType.AMINOACID) {
			sgroupRole = "SuperatomSgroup";
		} else if (sgr.getSgroupType() == SgroupType.MULTIPLE) {
			sgroupRole = "MultipleSgroup";
		} else if (sgr.getSgroupType() == SgroupType.DATA) {
			sgroupRole = "DataSgroup";
		} else if(sgr.getSgroupType() == SgroupType.COMPONENT) {
			sgroupRole = "ComponentSgroup";
		} else if (sgr.getSgroupType() == SgroupType.MIXTURE) {
			sgroupRole = "MixtureSgroup";
		} else if (sgr.getSgroupType() == SgroupType.FORMULATION) {
			sgroupRole = "FormulationSgroup";
		} else if (isPolymerType(sgr.getSgroupType())) {
			sgroupRole = getPolymerSgroupName(sgr);
		} else if (sgr.getSgroupType() == SgroupType.MULTICENTER) {
			sgroupRole = "MulticenterSgroup";
		} else if(sgr.getSgroupType() == SgroupType.GENERIC) {
            sgroupRole = "GenericSgroup";
        } else if(sgr.getSgroupType() == SgroupType.MER) {
            sgroupRole = "MerSgroup";
        } else if(sgr.getSgroupType() == SgroupType.MONOMER) {
            sgroupRole = "MonomerSgroup";
        }

		// Polymer roles come from getPolymerSgroupName.
		xmlStreamWriter.writeAttribute("role", sgroupRole);
		
		String title = sgr.getSubscript();
		// The subscript becomes the title, except for data S-groups and empty subscripts.
		if (title.length() != 0 && !(sgr instanceof DataSgroup)) {
			xmlStreamWriter.writeAttribute("title", title);  
		}

        // Component types state where the charge sits in every case: location 1 means onAtoms,
        // anything else onBracket.
        if (isComponentType(sgr.getSgroupType())) {
			int location = sgr.getChargeLocation();
			xmlStreamWriter.writeAttribute("charge", (location == 1) ? "onAtoms" : "onBracket");
		}
    }
    
	@Override
	protected void writeAtomExtensions(MoleculeGraph mol, Sgroup parentSgroup, int i, HashMap<MolAtom,String> molAtomIds) throws XMLStreamException {
		// Writes the MRV atom attributes for one atom in the single-atom form.
		MolAtom atom = mol.getAtom(i);
    	writeAtomAttributes(mol, parentSgroup, atom, molAtomIds);
	}

	private void writeLeavingAtomAttributes(Molecule mol, LeavingGroupAtom lga, HashMap<MolAtom, String> atomIds) throws XMLStreamException { 
		// Leaving group atoms use the same attribute logic, with no parent S-group.
		writeAtomAttributes(mol, null, lga, atomIds);
	}
	
    private void writeAtomAttributes(MoleculeGraph mol, Sgroup parentSgroup, MolAtom atom, HashMap<MolAtom,String> atomIds) throws XMLStreamException {

        // Single-atom counterpart of extendAtomArrayAttributes. Here each attribute is written
        // only for non-default values, whereas the array form writes a token for every atom.
        int valence    = atom.getValenceProp();
        int resType    = atom.getResidueType();
        int resSeq     = atom.getResidueSeq();
        int resAtomId  = atom.getResidueAtomId();
        int atomMap    = atom.getAtomMap();
        int rxnStereo  = atom.getReactionStereo();
        int stereoGr   = atom.getStereoGroupType();
        
		boolean isSpecIsotopeSymbolPreferred = atom.isSpecIsotopeSymbolPreferred();
			
        // properties
        if (valence != -1) {
        	xmlStreamWriter.writeAttribute("mrvValence", String.valueOf(valence));
        }

        // Residue data is written when any of type, sequence or residue atom id is set. A type
        // code n with no symbol becomes "UNKn".
        if (resType != 0 || resSeq != 0 || resAtomId != 0) {
            String resName = MolAtom.residueSymbolOf(resType);
            if (resName == null) { 
                resName = "UNK"+resType;
            }
            xmlStreamWriter.writeAttribute("residueType", resName);
            xmlStreamWriter.writeAttribute("residueId","r"+resSeq);
            if (resAtomId != 0) {
                // The residue atom name falls back to the number when ResidueInfo has no name for
                // it.
                String atomName = ResidueInfo.getAtomName(resType, resAtomId);
                if (atomName == null) {
                	atomName = String.valueOf(resAtomId);
                }
                xmlStreamWriter.writeAttribute("residueAtomName", atomName);
            }
        }

        // The S-group lookup uses the molecule that owns the parent S-group, or mol itself when it
        // is a Molecule; otherwise no sgroupRef is written.
        Molecule mol_ = (parentSgroup != null) ? parentSgroup.getParentMolecule() :
                               (mol instanceof Molecule) ? (Molecule)mol : null;
        Sgroup atomSgroup = (mol_ != null) ? mol_.findSgroupOf(atom) : null;
        // Atoms of the S-group currently being written are not tagged with it; only atoms of
        // another S-group get sgroupRef.
        if (atomSgroup != null && atomSgroup != parentSgroup) { 
            xmlStreamWriter.writeAttribute("sgroupRef", getAtomSgroupRef(atomSgroup, mol_));
        }

        if (atomMap != 0) {
            xmlStreamWriter.writeAttribute("mrvMap", String.valueOf(atomMap));
        }

        if (rxnStereo != 0) {
            xmlStreamWriter.writeAttribute("reactionStereo", getAtomRxnStereo(rxnStereo));
        }
        if (stereoGr != 0) {
        	xmlStreamWriter.writeAttribute("mrvStereoGroup", getAtomStereoGroup(atom));
        }
        if (isSpecIsotopeSymbolPreferred) {
            xmlStreamWriter.writeAttribute("mrvSpecIsotopeSymbolPreferred", "1");
        }
        
        if (atom.getRadical() != 0) {
			xmlStreamWriter.writeAttribute("radical", getAtomRadical(atom));
		}

        if (atom.getElectronProp() > 0) {
            xmlStreamWriter.writeAttribute("lonePair", String.valueOf(atom.getElectronProp()));
        }

        if (atom.getAtno() == 134) { // R-group atom
			xmlStreamWriter.writeAttribute("rgroupRef", getAtomRgroupRef(atom));
		}

        // A positive attach value is written the same way to attachmentPoint and
        // sgroupAttachmentPoint, with 3 shown as "both".
        if (atom.getAttach() > 0)
        {
            xmlStreamWriter.writeAttribute("attachmentPoint", getAtomAttachmentPoint(atom));
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", getAtomAttachmentPoint(atom));
        }
        
        // handle R-group symbol attachment information (generic R-group)
        if (hasAttachmentPointLigand(atom) && atom.getAttach() == 0) { 
			// An atom bonded to an atomic number 138 neighbour but with no attach value gets its
			// R-group attachment value and sgroupAttachmentPoint "0".
			xmlStreamWriter.writeAttribute("attachmentPoint", getRgroupAttachmentPointValue(atom));
			xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", "0");
        }
        
        if (isQuery(atom)) { 
		    xmlStreamWriter.writeAttribute("mrvQueryProps", getAtomQueryProps(atom));
        }

        // 136 is the pseudo atom
        if (atom.getAtno() != 136 && atom.getAliasstr() != null) {
		    xmlStreamWriter.writeAttribute("mrvAlias", getAtomAlias(atom));
        }

        if (atom.getAtno() != 136 && atom.getExtraLabel() != null) {
		    xmlStreamWriter.writeAttribute("mrvExtraLabel", getAtomExtraLabel(atom));
            if (atom.getExtraLabelSetSeq() != 0) {
                xmlStreamWriter.writeAttribute("mrvSetExtraLabelSeq", String.valueOf(atom.getExtraLabelSetSeq()));
            }
        }

        if (atom.getAtno() == 136) {
            xmlStreamWriter.writeAttribute("mrvPseudo", getPseudoAtomName(atom));
        }

        if (atom.getSetSeq() != 0) {
			xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(atom.getSetSeq()));
        }

        // Link node data is written when the repetitions differ from 1..1, together with the outer
        // atoms.
        if (atom.getMinRepetitions() != 1 || atom.getMaxRepetitions() != 1) { // Check repetition of link nodes
			xmlStreamWriter.writeAttribute("mrvLinkNodeRep", getRepetitions(atom));
			xmlStreamWriter.writeAttribute("mrvLinkNodeOut", getLinkNodeOutAtoms(atom, atomIds));
        }

    }

    @Override
    protected void extendAtomArrayAttributes(MoleculeGraph mol, Sgroup parentSgroup, HashMap<MolAtom,String> molAtomIds) throws XMLStreamException {

        // A first pass sets a flag per attribute if any atom needs it. Each flagged attribute is
        // then written as a space-separated list with one token per atom, so the k-th token
        // belongs to atom k.
        boolean hasValence=false;
        boolean hasResidue=false, hasSgroupAtom=false, hasAtomMap=false, hasReactionStereo=false;
        boolean hasStereoGroup=false, hasSpecIsotopeSymbolPreferred=false;
        boolean hasRadical=false, hasLonePair=false, hasRgroupRef = false;
        boolean hasAttach=false, hasAttachPoint=false, hasQueries=false, hasAliases=false, hasExtraLabels=false;
        boolean hasPseudoAtoms=false, hasSetSeq=false, hasRepetitions=false, hasExtraLabelSetSeq=false;

        MolAtom atom;

        int atomCount = mol.getAtomCount();
        
        for(int aIdx=0; aIdx<atomCount; aIdx++){
            atom = mol.getAtom(aIdx);
            boolean isPseudoNo = (atom.getAtno() != 136);
            hasValence      |= (atom.getValenceProp() >= 0);
            hasResidue      |= (atom.getResidueType() != 0 || atom.getResidueSeq() != 0);
            hasAtomMap      |= (atom.getAtomMap() != 0);
            hasReactionStereo |= (atom.getReactionStereo() != 0);
            hasStereoGroup       |= (atom.getStereoGroupType() != 0);
            hasSpecIsotopeSymbolPreferred |= atom.isSpecIsotopeSymbolPreferred();
            hasRadical |= (atom.getRadical() != 0);
            hasLonePair |= (atom.getElectronProp() > 0);
            hasRgroupRef |= (atom.getAtno() == 134);
            hasAttach |= (atom.getAttach() != 0);

            // hasAttachPoints is true also in case of a dummy '*' atom with APs
            hasAttachPoint |= ((atom.getAttach() > 0) || hasAttachmentPointLigand(atom));  
            hasQueries      |= isQuery(atom);
            hasAliases      |= (isPseudoNo && atom.getAliasstr() != null);
            hasExtraLabels  |= (atom.getExtraLabel() != null);
            hasPseudoAtoms  |= (!isPseudoNo);
            hasSetSeq       |= (atom.getSetSeq() != 0);
            hasExtraLabelSetSeq |= (atom.getExtraLabelSetSeq() != 0);
            hasRepetitions  |= (atom.getMinRepetitions() != 1 || atom.getMaxRepetitions() != 1);
        }

        // Inside an S-group, sgroup references are needed only when the parent has child S-groups.
        hasSgroupAtom = (parentSgroup != null && parentSgroup.getChildSgroupCount() != 0);

        // At top level, any atom that belongs to an S-group turns the sgroupRef list on.
        if (parentSgroup == null && mol instanceof Molecule) {
            Molecule mol_ = (Molecule) mol;
            for (int a = 0; a < atomCount; a++) {
                hasSgroupAtom |= (mol_.findSgroupOf(mol_.getAtom(a)) != null);
            }
        }

        if(hasValence){ // there is at least one valence property
            StringBuilder sbValence = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                atom = mol.getAtom(i);
                int val = atom.getValenceProp();
                if(i>0){
                    sbValence.append(' ');
                }
                // Atoms without a valence property are written as '-', so valences -1, 4 and -1
                // give "- 4 -".
                if (val < 0) {
                    sbValence.append('-');
                } else {
                    sbValence.append(val);
                }
            }
            xmlStreamWriter.writeAttribute("mrvValence", sbValence.toString());
        }

        // Three parallel residue lists are written: names, "r"-prefixed sequence numbers and atom
        // names, with "0" for atoms lacking a residue atom id.
        if (hasResidue) {
            StringBuilder sbResidueNames = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                MolAtom atom_ = mol.getAtom(i);
                int resType = atom_.getResidueType();
                String resName = Molecule.residueSymbolOf(resType);
                if(resName == null){
                    resName = "UNK"+resType;
                }
                if (i > 0) {
                    sbResidueNames.append(' ');
                }
                sbResidueNames.append(resName);
            }
			xmlStreamWriter.writeAttribute("residueType", sbResidueNames.toString());

            StringBuilder sbResidueSeqs = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                MolAtom atom_ = mol.getAtom(i);
                int resSeq = atom_.getResidueSeq();
                if (i > 0) {
                    sbResidueSeqs.append(' ');
                }
                sbResidueSeqs.append('r').append(resSeq);
            }
			xmlStreamWriter.writeAttribute("residueId", sbResidueSeqs.toString());

            StringBuilder sbResidueAtomName = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                MolAtom a = mol.getAtom(i); 
                int resAt = a.getResidueAtomId();
                if (i > 0) {
                    sbResidueAtomName.append(' ');
                }
                if (resAt != 0) {
					String resAtName = ResidueInfo.getAtomName(a.getResidueType(), resAt);
					if (resAtName == null) {
                        resAtName = String.valueOf(resAt);
                    }
                    sbResidueAtomName.append(resAtName);
                } else {
                    sbResidueAtomName.append('0');
                }
            }
			xmlStreamWriter.writeAttribute("residueAtomName", sbResidueAtomName.toString());
        }

        if(hasAtomMap){
            StringBuilder sbAtomMap = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                atom = mol.getAtom(i);
                int atomMap = atom.getAtomMap();
                if(i>0){
                    sbAtomMap.append(' ');
                }
				sbAtomMap.append(atomMap);
            }
			xmlStreamWriter.writeAttribute("mrvMap", sbAtomMap.toString());
        }

        if(hasReactionStereo){
            StringBuilder sbRxnStereo = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                atom = mol.getAtom(i);
                int rxnStereo = atom.getReactionStereo();
                if(i>0){
                    sbRxnStereo.append(' ');
                }
				sbRxnStereo.append(getAtomRxnStereo(rxnStereo));
            }
			xmlStreamWriter.writeAttribute("reactionStereo", sbRxnStereo.toString());
        }

        if(hasStereoGroup){
            StringBuilder sbStereoGr = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                atom = mol.getAtom(i);
				if(i>0){
					sbStereoGr.append(' ');
				}
				sbStereoGr.append(getAtomStereoGroup(atom));
            }
			xmlStreamWriter.writeAttribute("mrvStereoGroup", sbStereoGr.toString());
        }

		if (hasSpecIsotopeSymbolPreferred) {
			StringBuilder sbSpecIsotopeSymbolPreferred = new StringBuilder();
			for (int i = 0; i < atomCount; i++) {
				if (i > 0) {
					sbSpecIsotopeSymbolPreferred.append(' ');
				}
				sbSpecIsotopeSymbolPreferred.append(getSpecIsotopeSymbolPreferred(mol.getAtom(i)));
			}
			xmlStreamWriter.writeAttribute("mrvSpecIsotopeSymbolPreferred", sbSpecIsotopeSymbolPreferred.toString());
      }
        
        if(hasRadical){
            StringBuilder sbRadicals = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                if(i>0){
                    sbRadicals.append(' ');
                }
                sbRadicals.append(getAtomRadical(mol.getAtom(i)));
            }
			xmlStreamWriter.writeAttribute("radical", sbRadicals.toString());
        }
        
        if(hasLonePair){
            StringBuilder sbLonePairs = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                if(i>0){
                    sbLonePairs.append(' ');
                }
                sbLonePairs.append(String.valueOf(mol.getAtom(i).getElectronProp() > 0 ? mol.getAtom(i).getElectronProp() : 0));
            }
			xmlStreamWriter.writeAttribute("lonePair", sbLonePairs.toString());
        }
               
        if (hasRgroupRef) {
            StringBuilder sbr = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                if (i>0) {
                    sbr.append(' ');
                }
                sbr.append(getAtomRgroupRef(mol.getAtom(i)));
            }
			xmlStreamWriter.writeAttribute("rgroupRef", sbr.toString());
        }
        
        // Top-level atoms write their S-group reference or "0". Atoms inside an S-group write "0"
        // when they belong to that S-group itself.
        if(hasSgroupAtom) {
            Molecule mol_ = (parentSgroup != null) ? parentSgroup.getParentMolecule() :
                                   (Molecule)mol;
            StringBuilder sbSgroupIndex = new StringBuilder();
            Sgroup sgr;
            for (int i = 0; i < atomCount; i++) {
                atom = mol.getAtom(i);
                if(i>0){
                    sbSgroupIndex.append(' ');
                }
                if (parentSgroup == null) {
                    sgr = mol_.findSgroupOf(atom);
                    sbSgroupIndex.append(getAtomSgroupRef(sgr, mol_));
                } else {
                    sgr = parentSgroup.getParentMolecule().findSgroupOf(atom);
                    if(sgr != null && sgr != parentSgroup){
                        sbSgroupIndex.append(getAtomSgroupRef(sgr, mol_));
                    } else {
                        sbSgroupIndex.append('0');
                    }
                }
            }
			xmlStreamWriter.writeAttribute("sgroupRef", sbSgroupIndex.toString());
        }

        if(hasAttachPoint){
            StringBuilder sbAttachPoints = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                if(i>0){
                    sbAttachPoints.append(' ');
                }
                // attachmentPoint falls back to the R-group ligand value, while the
                // sgroupAttachmentPoint list below writes 0 for the same atoms.
                if (mol.getAtom(i).getAttach() != 0) { // regular atom attach points
					sbAttachPoints.append(getAtomAttachmentPoint(mol.getAtom(i)));
                } else { // symbol ligands (generic R-group)
                	sbAttachPoints.append(getRgroupAttachmentPointValue(mol.getAtom(i)));
                }
            }
			xmlStreamWriter.writeAttribute("attachmentPoint", sbAttachPoints.toString());                    
        }

        if(hasAttachPoint){
            StringBuilder sbAttachPoints = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                if(i>0){
                    sbAttachPoints.append(' ');
                }
                if (mol.getAtom(i).getAttach() != 0) {
                	sbAttachPoints.append(getAtomAttachmentPoint(mol.getAtom(i)));
                } else {
                    sbAttachPoints.append('0');
                }
            }
			xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", sbAttachPoints.toString());
        }

        if(hasQueries) {
            StringBuilder sbQProps = new StringBuilder();
            for (int i = 0; i < atomCount; i++){
                if(i>0){
                    sbQProps.append(' ');
                }
                sbQProps.append(getAtomQueryProps(mol.getAtom(i)));
            }
			xmlStreamWriter.writeAttribute("mrvQueryProps", sbQProps.toString());
        }

        if(hasAliases){
            StringBuilder sbAliases = new StringBuilder();
            for (int i = 0; i < atomCount; i++){
                if(i>0){
                    sbAliases.append(' ');
                }
                sbAliases.append(getAtomAlias(mol.getAtom(i)));
            }
            xmlStreamWriter.writeAttribute("mrvAlias", sbAliases.toString());
        }

        if(hasExtraLabels){
            StringBuilder sbExtraLabels = new StringBuilder();
            for (int i = 0; i < atomCount; i++){
                if(i>0){
                    sbExtraLabels.append(' ');
                }
                sbExtraLabels.append(getAtomExtraLabel(mol.getAtom(i)));
            }
            xmlStreamWriter.writeAttribute("mrvExtraLabel", sbExtraLabels.toString());
        }

        if (hasExtraLabelSetSeq) {
            StringBuilder sbExtraLabelSetSeq = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                if (i > 0) {
                    sbExtraLabelSetSeq.append(' ');
                }
                sbExtraLabelSetSeq.append(mol.getAtom(i).getExtraLabelSetSeq());
            }
            xmlStreamWriter.writeAttribute("mrvSetExtraLabelSeq", sbExtraLabelSetSeq.toString());
        }

        if(hasPseudoAtoms){
            StringBuilder sbPseudoAtoms = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                if(i>0){
                    sbPseudoAtoms.append(' ');
                }
                sbPseudoAtoms.append(getPseudoAtomName(mol.getAtom(i)));
            }
			xmlStreamWriter.writeAttribute("mrvPseudo", sbPseudoAtoms.toString());
        }

        if(hasSetSeq){
            StringBuilder sbAtomSetSeq = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                atom = mol.getAtom(i);
                if(i>0){
                    sbAtomSetSeq.append(' ');
                }
                sbAtomSetSeq.append(atom.getSetSeq());
            }
			xmlStreamWriter.writeAttribute("mrvSetSeq", sbAtomSetSeq.toString());
        }

        // Link node repetitions and outer atoms are written as two parallel lists.
        if(hasRepetitions) {
            StringBuilder sbRepetitions = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                atom = mol.getAtom(i);
                if(i>0){
                    sbRepetitions.append(' ');
                }
                sbRepetitions.append(getRepetitions(atom));
            }
			xmlStreamWriter.writeAttribute("mrvLinkNodeRep", sbRepetitions.toString());

            StringBuilder sbLinkNodeOuts = new StringBuilder();
            for (int i = 0; i < atomCount; i++) {
                atom = mol.getAtom(i);
                if(i>0){
                    sbLinkNodeOuts.append(' ');
                }
                sbLinkNodeOuts.append(getLinkNodeOutAtoms(atom, molAtomIds));
            }
			xmlStreamWriter.writeAttribute("mrvLinkNodeOut", sbLinkNodeOuts.toString());
        }

    }

	@Override
	protected void extendAtomArrayAttributesWithAtomType(MoleculeGraph mol, HashMap<MolAtom,String> molAtomIds) throws XMLStreamException {
		// The atomType list is written only when the feature is on and at least one leaving group
		// atom exists; then every atom gets "a" or "l", as in "a a l".
		StringBuilder atomTypes = new StringBuilder();
		int leavingCount = 0;
		for (int atomIndex = 0; atomIndex < mol.getAtomCount(); atomIndex++) {
			if (atomIndex > 0) {
				atomTypes.append(' ');
			}
			if (FeatureSwitcher.isLeavingGroupAllowed && mol.getAtom(atomIndex) instanceof LeavingGroupAtom) {
				atomTypes.append("l");
				leavingCount++;
			} else {
				atomTypes.append("a");
			}
		}
		if (leavingCount > 0) {
			xmlStreamWriter.writeAttribute("atomType", atomTypes.toString());
		}
	}

	@Override
	protected void writeAtomType(MolAtom atom) throws XMLStreamException {
		// Single-atom form: only leaving group atoms get atomType "l".
		if (FeatureSwitcher.isLeavingGroupAllowed && atom instanceof LeavingGroupAtom) {
			xmlStreamWriter.writeAttribute("atomType", "l");
		}
	}

   
	private static String getSpecIsotopeSymbolPreferred(MolAtom atom) {
		return atom.isSpecIsotopeSymbolPreferred() ? "1" : "0";
	}
	
	/**
	 * Collects up to two outer atoms through their ligand index and joins their ids with commas;
	 * '-' stands for none.
	 */
	private static String getLinkNodeOutAtoms(MolAtom atom, HashMap<MolAtom,String> molAtomIds) {
		StringBuilder linkNodeOut = new StringBuilder();
		int n = 0;
		for(int i=0; i<2; i++) {
			int atIdx = atom.getLinkNodeOuterAtom(i);
			// An outer index of -1, or one beyond the bond count, is skipped.
			if(atIdx != -1 && atIdx < atom.getBondCount()) {
                String id = getAtomId(atom.getLigand(atIdx), molAtomIds);
				if(n > 0) {
					linkNodeOut.append(',');
				}
				linkNodeOut.append(id);
				n++;
			}
		}
		if(n==0) {
			linkNodeOut.append('-');
		}
		return linkNodeOut.toString();
	}

	/**
	 * Only the maximum is written when the minimum is 1, so 1..3 gives "3" and 2..4 gives "2-4".
	 */
	private static String getRepetitions(MolAtom atom) {
        StringBuilder rep = new StringBuilder();
        int min = atom.getMinRepetitions();
        if(min != 1) {
            rep.append(min).append('-');
        }
        int max = atom.getMaxRepetitions();
        rep.append(max);

        return rep.toString();
    }

	@Override
	protected void writeBondExtension0(MolBond b, String queryType) throws XMLStreamException {

		// The query type from the caller is written in every case. QueryBond instances also get
		// their query string, unless there is none.
		xmlStreamWriter.writeAttribute("queryType", queryType);

        if (b instanceof QueryBond) {   
            String queryProps = getBondQueryProps(b);
            if (!queryProps.equals("0")) {
				xmlStreamWriter.writeAttribute("mrvQueryProps", queryProps);

            }
        }
	}

    private static String getBondQueryProps(MolBond b) {
        // The query string is prefixed with "str:". No string yields "0", which the caller treats
        // as nothing to write.
        String s = b.getQuerystr();
        if (s != null) {
		    StringBuilder sb = new StringBuilder();
            sb.append("str:").append(s);
            return sb.toString();
        }
        return "0";
    }
	
    @Override
    protected void writeBondExtension1(MolBond b) throws XMLStreamException {
        int flags = b.getFlags();

        // Bits 10 and 11 hold the topology: 1024 alone is ring, and any other non-zero combination
        // is chain.
        int topoFlags = flags & 0xc00;
        if (topoFlags != 0) {
        	xmlStreamWriter.writeAttribute("topology", (topoFlags == 1024 ? "ring" : "chain"));
        }

        // The bond set sequence sits in the six bits from bit 24 up, giving 0 to 63.
        int setSeq = (flags >>> 24) & 63;
        if (setSeq != 0) {
			xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(setSeq));
        }

        if (b.isBold()) {
            xmlStreamWriter.writeAttribute("mrvBold", String.valueOf(true));
        }

        if (b.isHashed()) {
           xmlStreamWriter.writeAttribute("mrvHashed", String.valueOf(true));
        }

        // reacting center flags
        int flags2 = flags & 0xf000;
        // Bits 12 to 15 are mapped to reacting-center codes, so 8192 gives "4". A non-zero pattern
        // missing from the switch is written as "0".
        String reactingCenter = "0";
        if (flags2 != 0x0000) {
            switch (flags2) {
                case 4096:  reactingCenter = "1"; break;
                case 8192:  reactingCenter = "4"; break;
                case 12288: reactingCenter = "8"; break;
                case 16384: reactingCenter = "12"; break;
                case 20480: reactingCenter = "-1"; break;
                case 24576: reactingCenter = "2"; break;
            }
            xmlStreamWriter.writeAttribute("mrvReactingCenter", reactingCenter);
        }
    }
    
    @Override
    protected void writePropertyList(MolAtom atom, HashMap<MolAtom,String> molAtomIds) throws XMLStreamException, MolExportException {
        // Atom properties are written by writeProperties, with the atom's id taken from the map.
        writeProperties(atom.propertySet(), molAtomIds.get(atom), "atomprop"); 
    }
    

    @Override
    protected void writePropertyList(MolBond b, HashMap<MolAtom,String> molAtomIds) throws XMLStreamException, MolExportException {
        // Keys are sorted so that bond property output has a stable order.
        String[] keys = b.propertyKeySet().toArray(new String[b.propertyCount()]);
        Arrays.sort(keys);
        
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object obj = b.getProperty(key);

            // A property of an unsupported type aborts the whole export.
            String s_type = getTypeOf(obj);

            if(s_type == null)
                throw new MolExportException("The bond property type is not supported for export: " + obj.getClass());   
    
            xmlStreamWriter.writeStartElement("scalar");
            
            // The id combines both atom ids and a 1-based position in the sorted keys: atom ids X
            // and Y with the second key give "XY.prop2".
            xmlStreamWriter.writeAttribute("id", molAtomIds.get(a1) + molAtomIds.get(a2) + ".prop" + (i+1));
            xmlStreamWriter.writeAttribute("title", key);            
            xmlStreamWriter.writeAttribute("convention", "bondprop");
            
            // A null value still produces an empty scalar element, with no dataType.
            if (obj != null) {
            	xmlStreamWriter.writeAttribute("dataType", "xsd:" + s_type);
				xmlStreamWriter.writeCharacters(obj.toString());
			}
			xmlStreamWriter.writeEndElement();
        }
    }

    private static String getPseudoAtomName(MolAtom atom) {
        // Non-pseudo atoms give null here, which getEscapedProperty writes as "0".
        String name = (atom.getAtno() == 136) ? atom.getAliasstr() : null;
        return getEscapedProperty(name);
    }

    private static String getAtomExtraLabel(MolAtom atom) {
        return getEscapedProperty(atom.getExtraLabel());
    }

	/**
	 * Makes a value safe for a space-separated list in which "0" means no value and "." means the
	 * empty string.
	 */
	private static String getEscapedProperty(String name) {
		if (name == null) {
			return "0";
		}
		// A literal "0" or "." is written as a Unicode escape so that it is not read back as a
		// placeholder.
		if (name.equals("0")) {
			return "\\u0030";
		}
		if (name.equals("")) {
			return ".";
		}
		if (name.equals(".")) {
			return "\\u002e";
		}

		return name.replaceAll(" ", "\\\\u0020").replaceAll("(\r\n|\r|\n)","\\\\n");
	}

	private static String getAtomAlias(MolAtom atom) {
		return getEscapedProperty(atom.getAliasstr());
    }

    private static String getAtomQueryProps(MolAtom atom) {
        // Builds the token in parts: an atom-list, Q or A prefix ending in ':', then ';'-separated
        // query properties, then "str:" with the query string. It returns "0" when none of these
        // apply.
        if (isQuery(atom)) {
            StringBuilder sb = new StringBuilder();
            boolean hasItem = false;
            boolean hasQProp = false;

            int atno = atom.getAtno();
            // Atom lists join element symbols with ',' for a plain list and '!' for a negated
            // list, so carbon and nitrogen give "L,C,N:" or "L!C!N:".
            if (atno == 128 || atno == 129) { // atom list or negated atom list
                    sb.append('L');
                    int[] list = atom.getList();
                    if (list != null) {
                    	for (int i=0; i<list.length; i++) {
	                        sb.append((atno == 128) ? ',' : '!')
                                    .append(MolAtom.symbolOf(list[i]));
                    	}
                    }
                    sb.append(':');
                    hasItem = true;
            } else if (atno == 132) {
                sb.append("Q:");
                hasItem = true;
            } else if (atno == 131) {
                sb.append("A:");
                hasItem = true;
            }
            
            
            String qPropName ;
            Object qPropValue ;

            String[] qPropNames = atom.getQPropNames();
            for (int i = 0; i < qPropNames.length; i++)
            {
                qPropName = qPropNames[i];

                // rb and s are written as name plus value, with -2 written as '*'; an rb value of
                // 2 gives "rb2".
                if ("rb".equals(qPropName) | "s".equals(qPropName))
                {
                    if (hasQProp) { 
                        sb.append(';');
                    } 
                    sb.append(qPropName);
                    int v = atom.getQPropAsInt(qPropName);
                    if (v == -2) {
                    	sb.append('*');
                    } else {
                    	sb.append(v);
                    }
                    hasQProp = true;
                    hasItem = true;
                }
                else if ("str".equals(qPropName))
                {
                    // handled in the end
                }
                else
                { //legacy integer qprops 

                    qPropValue = atom.getQProp(qPropName);

                    if (qPropValue instanceof Integer)
                    {
                        int intVal = ((Integer)qPropValue).intValue();

                        // Legacy integer values are appended as name plus number, except that an
                        // "a" value of 2 or more is left out.
                        boolean convertedToRbs = "a".equals(qPropName) && intVal >= 2;

                        if (!convertedToRbs)
                        {
                            // 'a' values of 2 and higher are not written here

                            if (hasQProp) { 
                                sb.append(';');
                            } 
                            sb.append(qPropName);
                            sb.append(intVal);
                            hasQProp = true;
                            hasItem = true;
                        }
                    }
                }
            }

        	// The query string comes last, after a ';' only when a query property preceded it.
        	String atomListStr = atom.getQueryString();
            if (atomListStr != null)
            {
 				if (hasQProp) {
                    sb.append(';');
                }
                sb.append("str:");
                sb.append(atomListStr);
				hasItem = true;
            }
                
            if (hasItem) {
                return sb.toString();
            }
        }
        return "0";
    }

    private static boolean isQuery(MolAtom a) {

        // R-group atoms do not count as simple query atoms, but any atom with an integer query
        // property other than str does.
        boolean simpleQueryAtom = a.isQuery() && a.getAtno() != 134;

        return simpleQueryAtom || hasIntegerAttribute(a);
    }

    /**
     * Returns true at the first query property other than str whose value is an Integer.
     */
    private static boolean hasIntegerAttribute(MolAtom a) {
        String[] qPropNames = a.getQPropNames();

        for(int i=0; i < qPropNames.length; i++) {
            String qPropName = qPropNames[i];

            if(!qPropName.equals("str")   // besides str
            && a.getQProp(qPropName) instanceof Integer)
                return true;
        }
        return false;
    }

    private String getRgroupAttachmentPointValue(MolAtom rgroupSymbol) {
		// A value of 3 is written as "both"; other values are written as their number.
		int attachmentPoint = AttachmentConverter.getRgroupAttachmentPoint(rgroupSymbol, null); 
		return (attachmentPoint == 3) ? "both" : String.valueOf(attachmentPoint);
	}

    private boolean hasAttachmentPointLigand(MolAtom a) {
        // True when any neighbour has atomic number 138. Callers use this to write R-group
        // attachment values for atoms without an attach value.
        for (int i=0; i < a.getBondCount(); i++) {
            if (a.getLigand(i).getAtno() == 138) { // attachment point atom
                return true;
            }
        }
        return false;
    }

    private static String getAtomAttachmentPoint(MolAtom a) {
        // An attach value of -1 is treated as 0, and 3 is written as "both".
        int attach = (a.getAttach() == -1) ? 0 : a.getAttach();
        return (attach == 3) ? "both" : String.valueOf(attach);
    }

    private static String getAtomRgroupRef(MolAtom atom) {
        // Atoms that are not R-group atoms give "0", so the array list keeps one token per atom.
        if (atom.getAtno() == 134) {
            return String.valueOf(atom.getRgroup());
        } else {
            return "0";
        }
    }

	private static String getAtomStereoGroup(MolAtom atom) {
		// Type 1 maps to abs, type 3 to "and" plus the group number, and type 2 to "or" plus the
		// group number, so type 2 with group 1 gives "or1"; other types give "0".
		int stereoGr = atom.getStereoGroupType();
		if (stereoGr == 1) {
			return "abs";
    	}
	    if (stereoGr == 3) {
	    	return "and" + atom.getStereoGroupNumber();
	    }
	    if (stereoGr == 2) {
	    	return "or" + atom.getStereoGroupNumber();
	    }
	    return "0";
    }

	private static String getAtomRadical(MolAtom atom) {
		// Known radical codes map to names; any other value, 0 included, is written as its number.
		int radical = atom.getRadical();
		if (radical == 1) {
			return "monovalent";
		} 
		if (radical == 2) {
			return "divalent";
		}
		if (radical == 6) {
			return "divalent1";
		}
		if (radical == 10) {
			return "divalent3";
		}
		if (radical == 3) {
			return "trivalent";
		}
		if (radical == 7) {
			return "trivalent2";
		}
		if (radical == 11) {
			return "trivalent4";
		}
		return String.valueOf(radical);
	}

	private static String getAtomRxnStereo(int rxnStereo) {
    	// Codes 1 and 2 map to Inv and Ret; any other code gives "0".
    	if (rxnStereo == 1) {
        	return "Inv";
        } 
	    if (rxnStereo == 2) {
        	return "Ret";
        }
        return "0";
    }

	private static String getAtomSgroupRef(Sgroup sgroup, Molecule mol) {
		if (sgroup != null) {
			// Uses the same prefix and 1-based index as the S-group ids from writeSgroupIdentity,
			// so references match them; null gives "0".
			int parentIndex = mol.indexOf(sgroup);
			return getSgroupRefPrefix(sgroup) + (parentIndex+1);  
		} else {
			return "0";
		}
    }

	private static String getSgroupRefPrefix(Sgroup sgr) {
		// Amino acid S-groups use the "aa" prefix and all others "sg".
		if (sgr instanceof AminoAcidSgroup) {
	    	return "aa";
	    }
	    return "sg";
	}

    @Override
    protected String getMolIDString() {
        // Names the attribute used for molecule ids, matching the molID written by writeSgroup.
        return "molID";
    }


    @Override
    public void setGlobalGUIProperties(MPropertyContainer props) {
        // Stored for open(String), which passes it on to the header logic.
        this.globalGUIProperties = props;
    }

    public MPropertyContainer getGlobalGUIProperties() {
        return globalGUIProperties;
    }

    @Override
    protected void appendArrow(RxnMolecule rxn) throws XMLStreamException { 
    	
    	// Writes the reaction arrow from its polyline, using plain String.valueOf rather than the
    	// truncation used for document points.
    	xmlStreamWriter.writeStartElement("arrow");
    	
    	MPolyline mp = rxn.getItsArrow();

    	String type = rxn.getReactionArrowTypeName();
    	xmlStreamWriter.writeAttribute("type", type);

        // The polyline must have at least two points, and only the first two are written.
        MPoint[] points = mp.getPoints();
        DPoint3 o = points[0].getLocation();
        DPoint3 d = points[1].getLocation();
        
        xmlStreamWriter.writeAttribute("x1", String.valueOf(o.x));
        xmlStreamWriter.writeAttribute("y1", String.valueOf(o.y));
        // z values are written only for three-dimensional reactions.
        if (rxn.getDim() == 3) {
            xmlStreamWriter.writeAttribute("z1", String.valueOf(o.z));
        }
        xmlStreamWriter.writeAttribute("x2", String.valueOf(d.x));
        xmlStreamWriter.writeAttribute("y2", String.valueOf(d.y));
        if (rxn.getDim() == 3) {
        	xmlStreamWriter.writeAttribute("z2", String.valueOf(d.z));
        }

        xmlStreamWriter.writeEndElement();
    }
    
    @Override
    protected void writeBicycloStereoInformation(MolAtom sourceAtom, HashMap<MolAtom, String> atomIds, MoleculeGraph imol) throws XMLStreamException {
		// Each bicyclo descriptor becomes its own element holding the connection atom, both bridge
		// atom lists, and the stereo value as text.
		for (BicycloStereoDescriptor desc : sourceAtom.getBicycloStereo()) {
			xmlStreamWriter.writeStartElement("atomBicycloStereo");
			xmlStreamWriter.writeAttribute("connectionAtom", getAtomId(desc.getConnectionAtom(), atomIds));
			xmlStreamWriter.writeAttribute("lowBridge", getAtomIndexRefs(desc.getLowBridgeAtoms(), imol, atomIds));
			xmlStreamWriter.writeAttribute("highBridge", getAtomIndexRefs(desc.getHighBridgeAtoms(), imol, atomIds));
			xmlStreamWriter.writeCharacters(getStereoString(desc.getStereoValue()));
			xmlStreamWriter.writeEndElement();
		}
	}

	/**
	 * Values 6, 5 and 4 map to either, lower and higher; any other value gives empty text.
	 */
	protected String getStereoString(int stereoValue) {
		String stereoString = "";
		if (stereoValue == 6) {
			stereoString = "either";
		} else if (stereoValue == 5) {
			stereoString = "lower";
		} else if (stereoValue == 4) {
			stereoString = "higher";
		}
		return stereoString;
	}
    
    @Override
    protected boolean hasBicycloStereoInformation(boolean hasBicyclo, MolAtom sourceAtom, MoleculeGraph imol) {
    	// Requires a graph and a non-empty descriptor array, and also the caller's flag.
    	if (imol != null && sourceAtom.getBicycloStereo() != null) {
    		return sourceAtom.getBicycloStereo().length > 0 && hasBicyclo;
    	}
		return false;
    }
    
    @Override
    protected void writeRGroupAttachmentPointInformation(MolAtom atom, MoleculeGraph imol, HashMap<MolAtom, String> atomIds) throws XMLStreamException { 
    	// Attachment point atoms (138) get their attachment order, and R-group atoms (134) get
    	// their ligand order.
    	if (atom.getAtno() == 138) {
    		xmlStreamWriter.writeAttribute("attachmentOrder", String.valueOf(atom.getRgroupAttachmentPointOrder()));  // R-group attachment order
    	}
    	if (atom.getAtno() == 134) {
	    	xmlStreamWriter.writeAttribute("ligandOrder", getAtomIndexRefs(atom, imol, atomIds)); // R-group ligand order 
	   	}
    }

	/**
	 * Converts the molecule and contracts its S-groups if the original molecule has any.
	 */
	@Override
	protected Molecule prepareForImport(Molecule mol) {
		// Converts through preconvert, then contracts the result only when the input has S-groups.
		Molecule converted = preconvert(mol, false);

		if (mol.getSgroupCount() != 0) {
			converted.setGUIContracted(true);
		}
		return converted;
	}
    
    @Override
    protected void writeSelectionInformation(MolAtom atom) throws XMLStreamException {
        // Written only for selected atoms, and only when exportSelection is on.
        if (atom.isSelected() && exportSelection) {
        	xmlStreamWriter.writeAttribute("isSelected", String.valueOf(true));
        }
    }
    
    @Override
    protected void writeSelectionInformation(MoleculeGraph mol, int atomCount) throws XMLStreamException { 
        // Writes "true" or "false" for every atom, space-separated, such as "false true false".
        if(exportSelection) {
            StringBuilder sbSelection = new StringBuilder(); 
            for (int i = 0; i < atomCount; i++) {
                if(i>0){
                    sbSelection.append(' ');
                }
                MolAtom atom = mol.getAtom(i);
                sbSelection.append(String.valueOf(atom.isSelected()));
            }
            xmlStreamWriter.writeAttribute("isSelected", sbSelection.toString());
        }
    }
    
	@Override
	protected int parseOption(String options, int pos) throws IllegalArgumentException {
		// After the option sign is handled, a position at the end of the string returns at once.
		pos = parseCharIfOptionSign(options, pos);
        if(pos >= options.length()) return pos;
		
        int oldPos = pos;
        // Parent options take priority; S is checked here only when the parent consumes nothing.
        pos = super.parseOption(options, pos);
        if(pos != oldPos){
            return pos;
        }

		char c = options.charAt(pos);

		// S turns selection export on and consumes one character; any other character is left for
		// the caller.
		if (c == 'S') {
			this.exportSelection = true;
			return pos + 1;
		}
		return pos;
	}

	@Override
	protected CMLExport initExporterWithSameOptions() throws MolExportException {
		// A fresh exporter takes atom-array mode, pretty printing and selection export from this
		// one; the GUI properties are not copied.
		MrvExport newExporter = new MrvExport();
		newExporter.useAtomArray = this.useAtomArray;
		newExporter.prettyPrinting = this.prettyPrinting;
		newExporter.exportSelection = this.exportSelection;
		return newExporter;
	}
}
