package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.AminoAcidBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.GraphicalAbbreviationAtomBuilder;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class parses the SEG superatoms of the SKC file.
 */
public class SkcSuperAtomParser<A, B> {

    /**
     * SKC node containing the superatom.
     */
    private final transient SkcTreeNode superAtomNode;

    /**
     * Structure builder, i.e. builder of the output.
     */
    private final transient StructureBuilderFactory<A, B> builderFactory;

    /**
     * Molecule builder, constructs the parsed structure.
     */
    private final transient MoleculeBuilder<A, B> moleculeBuilder;

    /**
     * Superatom builder object that constructs the atom.
     */
    private transient AbbreviationAtomBuilder<A> abbrevAtomBuilder;

    /**
     * Index of the superatom.
     */
    private final transient int superAtomIndex;

    /**
     * Indices of the attachemnt atom around the superatom.
     */
    private transient List<Integer> attachmentIndices;

    /**
     * Map contains the attachment order of an atom.
     */
    private transient Map<SkcTreeNode,List<Integer>> attachmentOrders;

    /**
     * Label of the superatom.
     */
    private transient String label;

    /**
     * The dictionaries for the different label types.
     * Index 0 : one letter amino acid
     * Index 1 : three letter amino aicd
     * Index 2 : DNA dictionary
     * Index 3 : RNA dictionary
     */
    private transient DefaultDictionary[] dictionaries;

    public static final Logger LOGGER = Logger.getLogger(SkcSuperAtomParser.class.getName());

    /**
     * Sole constructor of the class.
     * @param superAtomNode the SEG node of the superatom to parse
     * @param moleculeBuilder instance of the MoleculeBuilder subclass, the output of this method
     * @param builderFactory the factory for the structure builder classes
     * @param superAtomIndex index of the superatom that this node refers to
     */
    public SkcSuperAtomParser(final SkcTreeNode superAtomNode, final MoleculeBuilder<A, B> moleculeBuilder,
            final StructureBuilderFactory<A, B> builderFactory, final int superAtomIndex) {

        attachmentOrders = new HashMap<SkcTreeNode, List<Integer>>();
        this.builderFactory = builderFactory;
        this.moleculeBuilder = moleculeBuilder;
        this.superAtomNode = superAtomNode;
        this.superAtomIndex = superAtomIndex;
        // One slot per label type listed on the field; each is filled on first use.
        this.dictionaries = new DefaultDictionary[4];
        
        // The guard keeps the message string from being built when FINER logging is off.
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("SkcSuperAtomParser created with object " + superAtomNode);
        }
    }

    /**
     * Parses an SEG superatom into an A object.
     * This method parses the molecule of the abbreviation and the coordinates and names of it.
     *
     * @return the superatom of the abbreviation as an A object
     * @throws MolFormatException if the sgroup node of the superatom cannot be found or
     *                            if the file does not contain attachment order information
     *                            if the attachment point information is invalid
     */
    public A parse() throws MolFormatException {

        //setting the name and atom type
        final SkcTreeNode sgroupNode = findSgroupNode();
        // property 202: polymer class
        final String polymerType = sgroupNode.hasProperty(202) ? SkcParserUtil.readString(sgroupNode.getProperty(202)) : "";
        // property 25: label of the segment
        final String abbrName = SkcParserUtil.readString(superAtomNode.getProperty(25));
        AbbreviationBuilder<A, B> abbrBuilder;
        
        // Only AA, XLINKAA and dAA get an amino acid builder; any other or missing polymer class
        // gives a plain abbreviation.
        if( !(polymerType.equals("AA") || polymerType.equals("XLINKAA") || polymerType.equals("dAA")) ) {
            abbrBuilder = builderFactory.createAbbreviationBuilder();
        } else {
            final AminoAcidBuilder<A, B> acidBuilder = builderFactory.createAminoAcidBuilder();
            // A one-character label is a one-letter name; every other length is passed on as a
            // three-letter name.
            if(abbrName.length() == 1) {
                acidBuilder.setOneLetterName(abbrName);
            } else {
                acidBuilder.setThreeLetterName(abbrName);
            }
            abbrBuilder = acidBuilder;
        }
        abbrBuilder.setLabel(abbrName);
        label = abbrName;
        
        // Must run before construct, since it adds the atoms and attachments to abbrBuilder. It
        // also fills attachmentIndices, which setAttachmentPoints needs in the loop below.
        addAttachments(abbrBuilder, sgroupNode, polymerType);
        
        // Parsing the abbrevation molecule
        final A abbrMol = abbrBuilder.construct();
        // The atom builder has to exist before the property loop, because every setter below
        // writes to it.
        abbrevAtomBuilder = moleculeBuilder.createAbbrevAtomBuilder(abbrMol);

        // Setting the graphics properties
        final Iterator<?> propertyIterator = superAtomNode.getPropertyIterator();
        // Properties are handled in iterator order. setAttachmentPoints reloads the attachment
        // orders itself, so it does not depend on what addAttachments consumed.
        while (propertyIterator.hasNext()) {
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) propertyIterator.next();
            switch ((Integer) entry.getKey()) {
                case 25:
                    setName((byte[]) entry.getValue());
                    break;

                case 22:
                    setCoordinates((byte[]) entry.getValue());
                    break;

                case 60:
                    setAttachmentPoints((byte[]) entry.getValue());
                    break;

                case 11:
                    setFont((byte[]) entry.getValue());
                    break;

                case 88:
                    setColor((byte[]) entry.getValue());
                    break;

                default:
            }
        }

        return abbrevAtomBuilder.add();
    }

    /**
     * Adds all the attachments for the abbreviation.
     * Adds attachment bond between every single attachment point and the corresponding atom and also
     * adds the attachment order of the atom block. Also adds leaving group information to attachments if required.
     *
     * @param abbrBuilder AbbreviationBuilder of the abbreviation
     * @param sgroupNode node containing the sgroup information
     * @param polymerType the polymerclass of the abbreviation, e.g. "AA", "XLINKAA", "DNA" or "RNA"
     * @throws MolFormatException if the file does not contain attachment order information
     */
    private void addAttachments(final AbbreviationBuilder<A, B> abbrBuilder, final SkcTreeNode sgroupNode, final String polymerType) throws MolFormatException {
        // Property 164 of the sgroup node is required. It is passed to
        // markAbbreviationAttachmentPoints to pick the attachment atoms.
        byte[] attachmentPointOrder = sgroupNode.getProperty(164);

        if (attachmentPointOrder == null) {
            throw new MolFormatException("The file does not contain attachment point information.");
        }

        // A superatom without its own attachment array borrows the sgroup node's, or one built
        // from the crossing bonds. Coordinates are copied from the sgroup node only in this case
        // and only when missing.
        if (!superAtomNode.hasProperty(60)) {
            // copying the attachment array from the sgroup node,
            // or finding the crossing bonds if the sgroup node has none
            byte[] attachmentArray = sgroupNode.getProperty(60);
            if(attachmentArray == null) {
                attachmentArray = SkcParserUtil.findCrossingBonds(superAtomNode);
            }
            superAtomNode.addProperty(60, attachmentArray);
            
            if(!superAtomNode.hasProperty(22)) {
                byte[] coordinateArray = sgroupNode.getProperty(22);
                superAtomNode.addProperty(22, coordinateArray);
            }
        }

        // Property 60 holds one leading byte and then two bytes per attachment; a 5-byte array
        // gives (5 - 1) / 2 = 2 attachments.
        final int numOfAttachments = (superAtomNode.getProperty(60).length - 1) / 2;

        attachmentIndices = SkcParserUtil.markAbbreviationAttachmentPoints(superAtomNode, attachmentPointOrder, numOfAttachments);
        // Needs attachmentIndices, so it follows markAbbreviationAttachmentPoints. It must precede
        // the loop below, which consumes the collected orders.
        checkAttachmentOrders();
        final SkcMoleculeParser<A, B> moleculeParser = new SkcMoleculeParser<A, B>(superAtomNode, abbrBuilder, builderFactory);
        // The result is keyed by child index; the first atom of each collection becomes the
        // attachment atom.
        final Map<Integer, Collection<A>> atomCollections = moleculeParser.parse();

        Map<Integer, SkcTreeNode> leavingGroupNodes = collectLeavingGroupNodes();
        SkcLeavingGroupParser leavingParser;
        
        for (final int attchAtomIndex : attachmentIndices) {
            final SkcTreeNode attchAtomNode = superAtomNode.getChild(attchAtomIndex);
            if (!attchAtomNode.hasProperty(9001)) {
                throw new MolFormatException("Invalid attachment order information.");
            }
            // Each occurrence of an atom index takes the next order from that atom's list, in file
            // order. An index listed more often than the atom has order bytes makes remove(0)
            // throw IndexOutOfBoundsException.
            final int attachmentOrder = attachmentOrders.get(attchAtomNode).remove(0);
            if (FeatureSwitcher.isLeavingGroupAllowed) {
                LeavingGroupBuilder leavingBuilder = abbrBuilder.createAttachment(atomCollections.get(attchAtomIndex).iterator().next(), attachmentOrder);
                final SkcTreeNode leavingGroupNode = leavingGroupNodes.get(attchAtomIndex); 
                // Without a leaving group node, the leaving group comes from a dictionary looked
                // up by label and polymer class. Other polymer classes, dAA included, get none.
                if(leavingGroupNode == null) {
                	// A three-character label selects the three-letter dictionary at index 1; any
                	// other length selects the one-letter dictionary at index 0.
                	boolean isShortName = label.length() == 3;//true if name is 3 letter, false if it is 1 letter
                	int dictIndex       = isShortName ? 1 : 0;
                	SuperatomSgroup superSgroup;
                	if(polymerType.equals("AA") || polymerType.equals("XLINKAA")) {
                		if(dictionaries[dictIndex] == null) {
                			dictionaries[dictIndex] = Dictionaries.getAminoAcidDictionary(isShortName);
                		}
                		superSgroup = dictionaries[dictIndex].get(label);
                		// Only attachment orders defined for the dictionary entry get a leaving
                		// group.
                		if(superSgroup.getAttachmentPointOrders().contains(attachmentOrder)) {
                			AttachmentPoint ap = superSgroup.getAttachmentPoint(attachmentOrder);
                			// For E, D, Glu and Asp, the leaving group atom of order 3 is given
                			// atomic number 1 before addLeavingGroup reads it.
                			if(attachmentOrder == 3 && (label.equals("E") || label.equals("D") || label.equals("Glu") || label.equals("Asp")) ) {
                				ap.getLeavingGroupAtom().setAtno(1);
                			}
                			
                			addLeavingGroup(leavingBuilder, ap);
                		}
                	} else if(polymerType.equals("DNA")) {
                		if(dictionaries[2] == null) {
                			dictionaries[2] = Dictionaries.getFastaDNADictionary();
                		}
                		superSgroup = dictionaries[2].get(label);
                		if(superSgroup.getAttachmentPointOrders().contains(attachmentOrder)) {
                			addLeavingGroup(leavingBuilder, superSgroup.getAttachmentPoint(attachmentOrder));
                		}
                	} else if(polymerType.equals("RNA")) {
                		if(dictionaries[3] == null) {
                			dictionaries[3] = Dictionaries.getFastaRNADictionary();
                		}
                		superSgroup = dictionaries[3].get(label);
                		if(superSgroup.getAttachmentPointOrders().contains(attachmentOrder)) {
                			addLeavingGroup(leavingBuilder, superSgroup.getAttachmentPoint(attachmentOrder));
                		}
                	}
                	
                	// Skips SkcLeavingGroupParser, which is only used when the file names a
                	// leaving group node.
                	continue;
                }
                leavingParser = new SkcLeavingGroupParser(leavingBuilder, leavingGroupNode);
                leavingParser.parse();
            } else {
                abbrBuilder.createAttachment(atomCollections.get(attchAtomIndex).iterator().next(), attachmentOrder);
            }
            
        }
    }

    /**
     * Add leaving group information to the attachment point.
     * If leaving group is not allowed the method returns with doing nothing.
     * If leaving group is allowed and the attachment point have leaving group information this information will be added
     * to attachement.
     *
     * @param attchmentBuilder builder of the attachment point
     * @param ap attachment object with the leaving group information
     */
    private void addLeavingGroup(final LeavingGroupBuilder attchmentBuilder, final AttachmentPoint ap) {
        
    	if (!FeatureSwitcher.isLeavingGroupAllowed) {
            return;
        }
        
        final LeavingGroupAtom lgAtom = ap.getLeavingGroupAtom();
        attchmentBuilder.setAtomicNumber(lgAtom.getAtno());
        attchmentBuilder.setAlternativeName(lgAtom.getAlternativeName());
        attchmentBuilder.setCrossingBondType(BondType.createBondType(ap.getCrossingBondType()));
        attchmentBuilder.add();
    }

    /**
     * Checks the attachment order information in the file and collects them in a Map.
     *
     * @throws MolFormatException if the attachment point node does not have order information or it is empty.
     */
    private void checkAttachmentOrders() throws MolFormatException {
        // Called from addAttachments and again from setAttachmentPoints. Both consume the lists by
        // remove(0), so each call rebuilds them from the file.
        for (int attchIndex : attachmentIndices) {
            final SkcTreeNode attchAtomNode = superAtomNode.getChild(attchIndex);
            final byte[] attchPointOrder = attchAtomNode.getProperty(9001);

            if (attchPointOrder == null) {
                throw new MolFormatException("Missing attachment order information.");
            }

            if (attchPointOrder.length == 0) {
                throw new MolFormatException("Invalid attachment point order information.");
            }
            // Each byte is one order, kept in file order. The list replaces any earlier one for
            // the node, so a second call restores orders consumed by the first.
            List<Integer> order = new ArrayList<Integer>();
            for(int i = 0; i < attchPointOrder.length; i++) {
                order.add((int) attchPointOrder[i]);
            }
            attachmentOrders.put(attchAtomNode, order);
        }
    }

    /**
     * Method collects the leaving group nodes connected to an attachment atom into a Map.
     *
     * @return  map of the attachment atoms and their leaving group nodes.
     *          The key is the attachment atom of the leaving group, the value is the leaving group node.
     * @throws MolFormatException if the leaving group information cannot be read
     */
    private Map<Integer, SkcTreeNode> collectLeavingGroupNodes() throws MolFormatException {
        final Map<Integer, SkcTreeNode> leavingGroupNodes = new HashMap<Integer, SkcTreeNode>();
        if (!FeatureSwitcher.isLeavingGroupAllowed) {
            return leavingGroupNodes;
        }
        if (superAtomNode.hasProperty(9015)) {
            final byte[] monomerAttachmentPoints = superAtomNode.getProperty(9015);
            int index;
            // Property 9015 holds two bytes per attachment, in the same order as
            // attachmentIndices; each value is a child index of the parent node. For example,
            // entries 3 and 65535 give the first attachment atom parent child 3 and the second
            // none.
            for (int i = 0; i < monomerAttachmentPoints.length; i += 2) {
                index = ConversionUtil.joinToInt(monomerAttachmentPoints, i, i + 2);
                // 65535 marks a missing atom
                if (index != 65535) {
                    // Keyed by attachment atom index, so a repeated index keeps the node of its
                    // last entry. More entries than attachment atoms makes get throw
                    // IndexOutOfBoundsException.
                    leavingGroupNodes.put(attachmentIndices.get(i / 2), superAtomNode.getParent().getChild(index));
                }
            }
        }
        return leavingGroupNodes;
    }

    /**
     * Method finds the node containing the Sgroup information of this superatom.
     * @return the node containing the sgroup information
     * @throws MolFormatException if the SGroup node cannot be found
     */
    private SkcTreeNode findSgroupNode() throws MolFormatException {
        // The sgroup node is the first child of type 34 that has property 61 and whose property 54
        // reads 2.
        for (final SkcTreeNode obj : superAtomNode.getChildrenWithType(34)) {     
            final int supAtomCount = ConversionUtil.joinToInt(obj.getProperty(54));
            if (obj.hasProperty(61) && supAtomCount == 2) {
                return obj;
            }
        }

        throw new MolFormatException("Sgroup node not found for the superatom.");
    }

    /**
     * Method sets the name of the superatom. The left and right names of the A object are the same.
     *
     * @param name contains the name of the superatom from its second byte on.
     */
    private void setName(byte[] name) {
        // The first byte is skipped; the rest is decoded with the platform default charset.
        final String atomName = new String(Arrays.copyOfRange(name, 1, name.length));
        abbrevAtomBuilder.setLeftName(atomName);
        abbrevAtomBuilder.setRightName(atomName);
    }

    /**
     * Method sets the coordinates of the superatom in the A object matrix representation.
     *
     * @param coords contains the coordinates of the atom in encoded form
     */
    private void setCoordinates(byte[] coords) {
        // Bytes 0 to 3 and 4 to 7 hold the float bit patterns of x and y; z is 0 and is not passed
        // on after scaling.
        final DPoint3 coordinates = SkcParserUtil.scale(
                Float.intBitsToFloat(ConversionUtil.joinToInt(coords, 0, 4)),
                Float.intBitsToFloat(ConversionUtil.joinToInt(coords, 4, 8)),
                0);

        abbrevAtomBuilder.setCoordinates(coordinates.x, coordinates.y);
    }

    /**
     * Method sets the attachments of the superatom, by finding the corresponding bond of the parent node
     * and marking the attachment order of the superatom on it. The attachment order
     * of the atom was collected to the attachmentOrder map.
     *
     * @param segBonds contains the indices of the nodes bonds corresponding to the attachments
     * @throws MolFormatException is thrown when the attachment point information is invalid
     */
    private void setAttachmentPoints(byte[] segBonds) throws MolFormatException {
        // A one-byte array lists no bonds, which is only accepted when there are no attachment
        // atoms.
        if (segBonds.length == 1 && !attachmentIndices.isEmpty()) {
            throw new MolFormatException("Invalid attachment point information.");
        }
        // Refills the order lists that addAttachments emptied, so the bonds get the same orders in
        // the same sequence.
        checkAttachmentOrders();
        // Entry k occupies bytes 2k + 1 and 2k + 2 and belongs to attachmentIndices.get(k); for
        // example i = 3 reads bytes 3 and 4 for k = 1.
        for (int i = 1; i < segBonds.length; i += 2) {
            final int bondIndex = ConversionUtil.joinToInt(segBonds, i, i + 2);

            // 65535 marks a missing bond
            if (bondIndex == 65535) {
                throw new MolFormatException("Invalid attachment point information.");
            }

            final SkcTreeNode bondNode = superAtomNode.getParent().getChild(bondIndex);
            final byte[] bondLines = bondNode.getProperty(39);
            final int leftAtomIndex = ConversionUtil.joinToInt(bondLines, 0, 2);
            final int rightAtomIndex = ConversionUtil.joinToInt(bondLines, 2, 4);
            final int attchIndex = attachmentIndices.get((i - 1) / 2);

            final int attachmentOrder = attachmentOrders.get(superAtomNode.getChild(attchIndex)).remove(0);

            // The order is stored on the bond as 9002 when the superatom is its left atom and as
            // 9003 when it is the right one. A bond touching neither gets nothing but still
            // consumes an order.
            if (superAtomIndex == leftAtomIndex) {
                superAtomNode.getParent().getChild(bondIndex).addProperty(9002, new byte[]{(byte) attachmentOrder});
            } else if (superAtomIndex == rightAtomIndex) {
                superAtomNode.getParent().getChild(bondIndex).addProperty(9003, new byte[]{(byte) attachmentOrder});
            }
        }
    }

    /**
     * Method sets the color of the superatom.
     *
     * @param bytes contains the color data
     */
    private void setColor(byte[] bytes) {
        final Color color = SkcParserUtil.parseColor(bytes);
        // Color and font are only applied by graphical builders; otherwise the parsed value is
        // dropped.
        if (abbrevAtomBuilder instanceof GraphicalAbbreviationAtomBuilder) {
            ((GraphicalAbbreviationAtomBuilder) abbrevAtomBuilder).setColor(color);
        }
    }

    /**
     * Method sets the font of the superatom.
     * It uses the same font name style and size for the two names.
     *
     * @param bytes contains the font and xy coordinate data
     */
    private void setFont(byte[] bytes) {
        final Font font = SkcParserUtil.parseFont(bytes);
        if (abbrevAtomBuilder instanceof GraphicalAbbreviationAtomBuilder) {
            ((GraphicalAbbreviationAtomBuilder) abbrevAtomBuilder).setFont(font);
        }
    }
}
