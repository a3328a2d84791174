/*
 * Static helpers for importing a tree of SkcTreeNode records: they decode packed byte properties
 * (count bytes, two-byte node indices, float bit patterns, strings, colours, fonts) and annotate
 * nodes by adding or removing marker properties numbered 9000 and above. A graphic-object node's
 * children are addressed by position, so most methods take that parent node and resolve the
 * indices they decode through getChild. The marking passes for attachment points, link nodes,
 * multi-centers, enhanced stereo, attached data and leaving groups only change these properties,
 * while liftAtoms, liftBonds and fixWrongAbbreviationNodes copy child-level nodes up into the
 * parent and rewrite stored indices to the new positions. liftBonds takes the index map returned
 * by liftAtoms for the same structure node, so atoms are lifted first. The remaining methods
 * convert coordinates, sizes, angles and bond numbers into the units and types of the structure
 * model.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AttachedDataBuilder.ContextType;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import static beldetia.util.ConversionUtil.joinToBytes;
import static beldetia.util.ConversionUtil.joinToInt;

/**
 * Holds no instance state; the only static field is the logger used for FINER tracing.
 */
public class SkcParserUtil {


    private static final Logger LOGGER = Logger.getLogger(SkcParserUtil.class.getName());

    /**
     * Walks the expansion-state records: byte 0 is the record count and records start at offset 2,
     * seven bytes each (two-byte abbreviation child index, two-byte attached atom index, one type
     * byte, one byte not read, one flag byte), so the second record begins at offset 9. Only the
     * first abbreviationAtomNodeSize records are examined. For every record whose flag is not 1 it
     * marks nodes with property 9000, appends an attachment order to the attached atom and adds
     * that atom to the returned list, in record order.
     */
    public static List<Integer> markAbbreviationAttachmentPoints(final SkcTreeNode graphicObjectNode, final byte[] abbreviationExpansionStateObjectData, final int abbreviationAtomNodeSize) throws MolFormatException {

        Vector<Integer> attachedAtomsForMultiCenterThisCase = new Vector<Integer>();
        List<Integer> abbreviationAtoms = new ArrayList<Integer>();
        // The count is a signed byte widened to int, so a count byte of 0x80 or more gives a
        // negative count and the loop body does not run.
        int numberOfRecords = abbreviationExpansionStateObjectData[0];
        int start = 2;
        int nextAttachmentPointOrder = 1;
        for (int i = 0; i < numberOfRecords; i++) {
            int abbreviationIndex = joinToInt(abbreviationExpansionStateObjectData, start, start + 2); //extract int from the 2 byte long data starting from (inclusive) start to (exclusive) start+2 parameters
            start = start + 2;
            int attachedAtomIndex = joinToInt(abbreviationExpansionStateObjectData, start, start + 2);
            int type = joinToInt(abbreviationExpansionStateObjectData, start + 2, start + 3); // extract int from 1 byte long data
            // The cap is tested before the 65535 check, so a malformed record beyond the cap
            // returns the list built so far instead of throwing.
            if (i + 1 > abbreviationAtomNodeSize) { // the actual size of the abbreviation structure
                return abbreviationAtoms;
            }
            if (attachedAtomIndex == 65535) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            start = start + 4; // skip unused byte
            // The flag sits at record offset 6; it is signed, so only a raw byte of 1 selects the
            // first branch, and after the increment start points at the next record.
            int exitingBond = abbreviationExpansionStateObjectData[start];
            start++;

            // A flag of 1 leaves the record without any marking, and its attached atom is not
            // added to the returned list.
            if (exitingBond == 1) { // if this happens then it is not a real attachment point, it does not have a real exiting bond

            } else { // in this case we have a real attachment point
                if (abbreviationIndex == 65535) {
                    throw new MolFormatException("Invalid attachment point information.");
                }
                // The abbreviation child's property 39 holds two two-byte indices; if the attached
                // atom equals the first of them the second is marked with 9000, otherwise the
                // first is marked, even when the attached atom matches neither.
                SkcTreeNode abbreviationAtomNode = graphicObjectNode.getChild(abbreviationIndex);
                abbreviationAtomNode.addProperty(9000, null);
                byte[] branchNodeObject = abbreviationAtomNode.getProperty(39);
                int abbreviationBoundAtom = joinToInt(branchNodeObject, 0, 2);
                int carbonAtom = joinToInt(branchNodeObject, 2, 4);

                if (attachedAtomIndex != abbreviationBoundAtom) {
                    graphicObjectNode.getChild(abbreviationBoundAtom).addProperty(9000, null);
                } else {
                    graphicObjectNode.getChild(carbonAtom).addProperty(9000, null);

                }

                // Types 'A', 'B' and 'C' fix the order at 1, 2 and 3; any other type takes the
                // running counter, which starts at 1 and only advances in that branch, so an 'A'
                // record and the first untyped record both receive order 1.
                if (type == 'A') {
                    abbreviationAtoms.add(attachedAtomIndex);
                    setAttachmentOrder(graphicObjectNode.getChild(attachedAtomIndex), 1);
                } else if (type == 'B') {
                    abbreviationAtoms.add(attachedAtomIndex);
                    setAttachmentOrder(graphicObjectNode.getChild(attachedAtomIndex), 2);
                } else if (type == 'C') {
                    abbreviationAtoms.add(attachedAtomIndex);
                    setAttachmentOrder(graphicObjectNode.getChild(attachedAtomIndex), 3);
                } else {
                    abbreviationAtoms.add(attachedAtomIndex);
                    setAttachmentOrder(graphicObjectNode.getChild(attachedAtomIndex), nextAttachmentPointOrder);
                    nextAttachmentPointOrder++;
                }

                attachedAtomsForMultiCenterThisCase.add(attachedAtomIndex);
            }
        }
        return abbreviationAtoms;
    }


    /**
     * Property 9001 is a list of order bytes with one byte appended per call: a node holding {1}
     * that receives order 2 ends up with {1, 2}, so an atom used by several records keeps every
     * order in call sequence. Orders above 127 wrap when cast to a byte.
     */
    private static void setAttachmentOrder(final SkcTreeNode atomNodeToSet, final int order) {
        if (atomNodeToSet.hasProperty(9001)) {
            byte[] attachedAtomAttributes = atomNodeToSet.getProperty(9001);
            byte[] newAttachedAtomAttributes = Arrays.copyOf(attachedAtomAttributes, attachedAtomAttributes.length + 1);
            newAttachedAtomAttributes[newAttachedAtomAttributes.length - 1] = (byte) order;
            atomNodeToSet.addProperty(9001, newAttachedAtomAttributes);
        } else {
            atomNodeToSet.addProperty(9001, new byte[]{(byte) order});
        }
    }

    /**
     * Reads the same seven-byte record layout as markAbbreviationAttachmentPoints but with no cap
     * on the number of records. Every attached atom is given property 9005, including those whose
     * flag is 1; only records with another flag value mark the superatom child with 9004, append
     * an attachment order to the attached atom and appear in the returned list, in record order.
     */
    public static List<Integer> markSgroupAttachmentPoints(final SkcTreeNode graphicObjectNode, final byte[] superAtomExpansionStateObjectData) throws MolFormatException {
        Vector<Integer> attachedAtomsForMultiCenterThisCase = new Vector<Integer>();
        int numberOfRecords = superAtomExpansionStateObjectData[0];
        int start = 2;
        int nextAttachmentPointOrder = 1;
        for (int i = 0; i < numberOfRecords; i++) {
            int superAtomAtomIndex = joinToInt(superAtomExpansionStateObjectData, start, start + 2); //extract int from the 2 byte long data starting from (inclusive) start to (exclusive) start+2 parameters
            start = start + 2;
            int attachedAtomIndex = joinToInt(superAtomExpansionStateObjectData, start, start + 2);
            int type = joinToInt(superAtomExpansionStateObjectData, start + 2, start + 3); // extract int from 1 byte long data
            // The attached index is checked for 65535 before anything else, while the superatom
            // index is only checked for records that are real attachment points.
            if (attachedAtomIndex == 65535) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            start = start + 4; // skip unused byte
            int exitingBond = superAtomExpansionStateObjectData[start];
            start++;

            if (exitingBond == 1) { // if this happens then it is not a real attachment point, it does not have a real exiting bond
                graphicObjectNode.getChild(attachedAtomIndex).addProperty(9005, null);

            } else { // in this case we have a real attachment point
                attachedAtomsForMultiCenterThisCase.add(attachedAtomIndex);
                if (superAtomAtomIndex == 65535) {
                    throw new MolFormatException("Invalid attachment point information.");
                }

                SkcTreeNode mainAtomNode = graphicObjectNode.getChild(superAtomAtomIndex);
                mainAtomNode.addProperty(9004, null);

                // Same order rule as for abbreviations: 'A', 'B' and 'C' give 1, 2 and 3, and
                // other types number themselves from 1 upward with their own counter.
                if (type == 'A') {
                    graphicObjectNode.getChild(attachedAtomIndex).addProperty(9005, null);
                    setAttachmentOrder(graphicObjectNode.getChild(attachedAtomIndex), 1);
                } else if (type == 'B') {
                    graphicObjectNode.getChild(attachedAtomIndex).addProperty(9005, null);
                    setAttachmentOrder(graphicObjectNode.getChild(attachedAtomIndex), 2);
                } else if (type == 'C') {
                    graphicObjectNode.getChild(attachedAtomIndex).addProperty(9005, null);
                    setAttachmentOrder(graphicObjectNode.getChild(attachedAtomIndex), 3);
                } else {
                    graphicObjectNode.getChild(attachedAtomIndex).addProperty(9005, null);
                    setAttachmentOrder(graphicObjectNode.getChild(attachedAtomIndex), nextAttachmentPointOrder);
                    nextAttachmentPointOrder++;
                }
            }
        }
        return attachedAtomsForMultiCenterThisCase;
    }

    /**
     * Marks the atoms that link nodes are connected to with the value of the link node.
     */
    public static void markLinkNodes(final SkcTreeNode graphicObjectNode) throws MolFormatException {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Marking link nodes started in molecule: " + graphicObjectNode);
        }
        // Only direct children of type 0x22 are inspected; the connected atom index is resolved
        // against that child's parent.
        for (SkcTreeNode childNode : graphicObjectNode.getChildren()) {
            if (childNode.getType() == 0x22) {
                // Only type-0x22 nodes whose property 54 equals 1 are handled; the connected atom
                // index is the two bytes at offsets 4 and 5 of property 164.
                if ((joinToInt(childNode.getProperty(54))) == 0x01) {
                    int connectedAtomIndex = joinToInt(childNode.getProperty(164), 4, 6);
                    if (connectedAtomIndex == 0xffff) {
                        throw new MolFormatException("Invalid attachment point information.");
                    }
                    // Property 244 of the link node is handed to the connected atom as property
                    // 9006, the same value the log line then reports.
                    childNode.getParent().getChild(connectedAtomIndex).addProperty(9006, childNode.getProperty(244));
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer(childNode.getParent().getChild(connectedAtomIndex) + " got a link node property with value " + childNode.getProperty(244));
                    }
                }
            }
        }
    }

    /**
     * Each child holding property 0xcf but not 0x29 is handled as a multi-center bond: both atoms
     * named in its property 39 get property 9012 with the current id, and
     * findMultiCenterRelatedAtoms marks the atoms bonded to both. Ids count from 0 in child order,
     * so the third such child gets id 2; above 127 the byte cast wraps to negative values.
     */
    public static void markSimpleMultiCenters(final SkcTreeNode graphicObjectNode) {
        int idInMarkAttachedAtomsForMultiCenter = 0;
        for (int i = 0; i < graphicObjectNode.getChildCount(); i++) {
            SkcTreeNode childNode = graphicObjectNode.getChild(i);
            if (childNode.hasProperty(0xcf) && !childNode.hasProperty(0x29)) {
                byte[] data = childNode.getProperty(39);
                int firstAtom = joinToInt(data, 0, 2);
                int secondAtom = joinToInt(data, 2, 4);
                graphicObjectNode.getChild(firstAtom).addProperty(9012, new byte[]{(byte) idInMarkAttachedAtomsForMultiCenter});
                graphicObjectNode.getChild(secondAtom).addProperty(9012, new byte[]{(byte) idInMarkAttachedAtomsForMultiCenter});
                SkcParserUtil.findMultiCenterRelatedAtoms(firstAtom, secondAtom, graphicObjectNode, idInMarkAttachedAtomsForMultiCenter);
                idInMarkAttachedAtomsForMultiCenter++;
            }
        }
    }

    /**
     * Counts, for each atom, how many type-0x20 children join it to either of the two multi-center
     * atoms; an atom bonded to both reaches a count of 2. When atom1 matches, atom2 is counted and
     * the else branch is not tried, so a bond between the two multi-center atoms themselves counts
     * the second one once. The map is passed to markMultiCenterRelatedAtoms inside the loop, after
     * each bond has been counted.
     */
    private static void findMultiCenterRelatedAtoms(final int firstAtomIndex, final int secondAtomIndex, final SkcTreeNode graphicObjectNode, final int idInAttachedAtomsForMultiCenter) {
        Map<Integer, Integer> connectedAtoms = new HashMap<Integer, Integer>();
        for (SkcTreeNode bondNode : (graphicObjectNode.getChildrenWithType(0x20))) {
            // Bonds carrying 0xcf, the property markSimpleMultiCenters selects on, are left out of
            // the count.
            if (bondNode.hasProperty(0xcf)) {
                continue;
            }
            byte[] data = bondNode.getProperty(39);
            int atom1 = joinToInt(data, 0, 2);
            int atom2 = joinToInt(data, 2, 4);
            // counts the atoms on the other end of the bonds of the multi-center atoms
            if (atom1 == firstAtomIndex || atom1 == secondAtomIndex) {
                if (connectedAtoms.containsKey(atom2)) {
                    connectedAtoms.put(atom2, connectedAtoms.get(atom2) + 1);
                } else {
                    connectedAtoms.put(atom2, 1);
                }
            } else if (atom2 == firstAtomIndex || atom2 == secondAtomIndex) {
                if (connectedAtoms.containsKey(atom1)) {
                    connectedAtoms.put(atom1, connectedAtoms.get(atom1) + 1);
                } else {
                    connectedAtoms.put(atom1, 1);
                }
            }
            markMultiCenterRelatedAtoms(connectedAtoms, graphicObjectNode, firstAtomIndex, secondAtomIndex, idInAttachedAtomsForMultiCenter);
        }
    }

    /**
     * Only atoms with a count of exactly 2 are acted on: both of their bonds to the multi-center
     * atoms get property 9000, and the multi-center id is recorded in property 9013. That property
     * starts as {1, id} and grows through addNextProperty, which skips an id already present, so
     * repeated calls with the same map and id leave it unchanged.
     */
    private static void markMultiCenterRelatedAtoms(final Map<Integer, Integer> connectedAtoms, final SkcTreeNode graphicObjectNode, final int firstAtomIndex, final int secondAtomIndex, final int idInMarkAttachedAtomsForMultiCenter) {
        for (Map.Entry<Integer, Integer> mapEntry : connectedAtoms.entrySet()) {
            if (mapEntry.getValue() == 2) {
                SkcParserUtil.removeBonds(mapEntry.getKey(), secondAtomIndex, graphicObjectNode);
                SkcParserUtil.removeBonds(mapEntry.getKey(), firstAtomIndex, graphicObjectNode);
                if (graphicObjectNode.getChild(mapEntry.getKey()).hasProperty(9013)) {
                    SkcParserUtil.addNextProperty(graphicObjectNode.getChild(mapEntry.getKey()), (byte) idInMarkAttachedAtomsForMultiCenter, 9013);
                } else {
                    graphicObjectNode.getChild(mapEntry.getKey()).addProperty(9013, new byte[]{(byte) 0x01, (byte) idInMarkAttachedAtomsForMultiCenter});
                }
            }
        }
    }

    /**
     * Scans every type-0x20 child and sets property 9000 on each one whose property 39 endpoints
     * are the given pair in either order; if several bonds join the same pair, all of them are
     * marked.
     */
    private static void removeBonds(final int connectedAtomIndex, final int multicenterAtomIndex, final SkcTreeNode graphicObjectNode) {
        for (SkcTreeNode bondNode : (graphicObjectNode.getChildrenWithType(0x20))) {
            byte[] data = bondNode.getProperty(39);
            int atom1 = joinToInt(data, 0, 2);
            int atom2 = joinToInt(data, 2, 4);
            if ((atom1 == connectedAtomIndex && atom2 == multicenterAtomIndex) || (atom1 == multicenterAtomIndex && atom2 == connectedAtomIndex)) {
                bondNode.addProperty(9000, null);
            }
        }
    }

    /**
     * The array is a count byte followed by one byte per entry. Example: existing {1, 5} with byte
     * 7 gives a new array of size 3, the old bytes copied in, the count set to 2 and 7 placed
     * last, producing {2, 5, 7}; adding 5 instead returns at the duplicate check.
     */
    private static void addNextProperty(final SkcTreeNode node, final byte property, final int position) {
        byte[] existingData = node.getProperty(position);
        byte[] newProperty;
        // Returns without change when the byte already occurs among the entries after the count
        // byte at index 0.
        for (int j = 1; j < existingData.length; j++) {
            if (existingData[j] == property) {
                return;
            }
        }
        int currentSize = joinToInt(existingData, 0, 1);
        currentSize++;
        newProperty = new byte[currentSize + 1];

        for (int j = 0; j < existingData.length; j++) {
            newProperty[j] = existingData[j];
        }
        newProperty[0] = (byte) currentSize;
        newProperty[newProperty.length - 1] = property;
        node.addProperty(position, newProperty);
    }

    /**
     * Processes children in order. A type-0x23 child whose property 0xfd is 0 refers to the atom
     * indexed by its property 0xfb: its text from property 0xfc decides which single stereo marker
     * that atom keeps, and the child itself gets property 9007. A type-0x23 child with another
     * 0xfd value is judged only by its text. Each type-0x13 child gives 9011 {0} to every atom
     * named first in a 0x29-bearing bond. Because every write is preceded by
     * clearStereoProperties, the marker written last for an atom is the one it keeps.
     */
    public static void markEnchancedStereo(final SkcTreeNode graphicObjectNode) {
        for (SkcTreeNode node : graphicObjectNode.getChildren()) {
            if (node.getType() == 0x23) {
                if (joinToInt(node.getProperty(0xfd)) == 0x0) {
                    // readString drops the first byte of the property before decoding the rest as
                    // UTF-8.
                    String textStyleTableString = SkcParserUtil.readString(node.getProperty(0xfc));
                    int indexOfAbsStereoAtom = joinToInt(node.getProperty(0xfb));
                    // MDL_STEABS must match exactly and gives property 9011 with no value; the
                    // other two texts only need to be contained in the string and give 9010 or
                    // 9009 with a group number.
                    if (textStyleTableString.equals("MDL_STEABS")) {
                        SkcParserUtil.clearStereoProperties(graphicObjectNode.getChild(indexOfAbsStereoAtom));
                        graphicObjectNode.getChild(indexOfAbsStereoAtom).addProperty(9011, null);
                        node.addProperty(9007, null);
                    } else if (textStyleTableString.contains("MDL_STERAC")) {
                        // The group number is the last character only: "MDL_STERAC3" gives 3,
                        // "MDL_STERAC12" gives 2, and a non-digit last character makes
                        // Byte.parseByte throw NumberFormatException.
                        byte index = Byte.parseByte(textStyleTableString.substring(textStyleTableString.length() - 1));
                        SkcParserUtil.clearStereoProperties(graphicObjectNode.getChild(indexOfAbsStereoAtom));
                        graphicObjectNode.getChild(indexOfAbsStereoAtom).addProperty(9010, new byte[]{index});
                        node.addProperty(9007, null);
                    } else if (textStyleTableString.contains("MDL_STEREL")) {
                        byte index = Byte.parseByte(textStyleTableString.substring(textStyleTableString.length() - 1));
                        SkcParserUtil.clearStereoProperties(graphicObjectNode.getChild(indexOfAbsStereoAtom));
                        graphicObjectNode.getChild(indexOfAbsStereoAtom).addProperty(9009, new byte[]{index});
                        node.addProperty(9007, null);
                    }
                } else {
                    String textStyleTableString = SkcParserUtil.readString(node.getProperty(0xfc));
                    // For SMMX:seqid the atom to mark is the first index in property 39 of every
                    // type-0x20 child having property 0x29; with no type-0x13 child in the graphic
                    // object these atoms get 9010 {1}, otherwise 9011 {0}.
                    if (textStyleTableString.equals("SMMX:seqid")) {
                        node.addProperty(9007, null);
                        if (graphicObjectNode.getChildrenWithType(0x13).size() == 0) {
                            for (SkcTreeNode dataNode : graphicObjectNode.getChildren()) {
                                if (dataNode.getType() == 0x20) {
                                    if (dataNode.hasProperty(0x29)) {
                                        int carbonNodeIndex = joinToInt(dataNode.getProperty(39), 0, 2);
                                        SkcParserUtil.clearStereoProperties(graphicObjectNode.getChild(carbonNodeIndex));
                                        graphicObjectNode.getChild(carbonNodeIndex).addProperty(9010, new byte[]{(byte) 0x01});
                                        node.addProperty(9007, null);
                                    }
                                }
                            }
                        } else {
                            for (SkcTreeNode dataNode : graphicObjectNode.getChildren()) {
                                if (dataNode.getType() == 0x20) {
                                    if (dataNode.hasProperty(0x29)) {
                                        int carbonNodeIndex = joinToInt(dataNode.getProperty(39), 0, 2);
                                        SkcParserUtil.clearStereoProperties(graphicObjectNode.getChild(carbonNodeIndex));
                                        graphicObjectNode.getChild(carbonNodeIndex).addProperty(9011, new byte[]{(byte) 0x00});
                                        node.addProperty(9007, null);
                                    }
                                }
                            }
                        }
                    } else if (textStyleTableString.equals("MDL_RESIDUE_ATTACHMENT_ORDER")) {
                        node.addProperty(9007, null);
                    } else if (textStyleTableString.contains("SMMX")) {
                        node.addProperty(9007, null);
                    }
                }
            } else if (node.getType() == 0x13) {
                for (SkcTreeNode dataNode : graphicObjectNode.getChildren()) {
                    if (dataNode.getType() == 0x20) {
                        if (dataNode.hasProperty(0x29)) {
                            int carbonNodeIndex = joinToInt(dataNode.getProperty(39), 0, 2);
                            SkcParserUtil.clearStereoProperties(graphicObjectNode.getChild(carbonNodeIndex));
                            graphicObjectNode.getChild(carbonNodeIndex).addProperty(9011, new byte[]{(byte) 0x00});
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all three stereo markers so that, after each write in markEnchancedStereo, an atom
     * holds at most one of 9009, 9010 and 9011.
     */
    private static void clearStereoProperties(final SkcTreeNode carbon) {
        carbon.removeProperty(9010);
        carbon.removeProperty(9011);
        carbon.removeProperty(9009);
    }

    /**
     * For each type-0x23 child whose property 0xfa is 1, property 0xfb names a target child; when
     * that target is of type 0x22, the data child's own position is recorded in the target's
     * property 9008 and the data child gets 9007. Data children pointing at any other node type
     * are left unchanged.
     */
    public static void markAttachedDataForSgroups(final SkcTreeNode graphicObjectNode) {

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Marking data sgroups in sgroups started in molecule: " + graphicObjectNode);
        }
        for (int i = 0; i < graphicObjectNode.getChildCount(); i++) {
            SkcTreeNode childNode = graphicObjectNode.getChild(i);
            if (childNode.getType() == 0x23 && (joinToInt(childNode.getProperty(0xfa)) == 0x01)) {
                boolean linkNodeExists = setAttachedDataProperties(joinToInt(childNode.getProperty(0xfb)), graphicObjectNode, i);
                if (linkNodeExists) {
                    childNode.addProperty(9007, null);
                }
            }
        }
    }

    /**
     * Property 9008 uses the count-prefixed byte list of addNextProperty: a first data child at
     * position 12 creates {1, 12}, a second at 15 makes it {2, 12, 15}, and a repeated position is
     * ignored. Positions above 127 wrap when cast to a byte. Returns true exactly when the target
     * is of type 0x22.
     */
    private static boolean setAttachedDataProperties(final int nodeIndex, final SkcTreeNode graphicObjectNode, final int attachedDataIndexInGraphicObject) {
        boolean linkNodeExists = false;
        if (graphicObjectNode.getChild(nodeIndex).getType() == 0x22) {
            if (graphicObjectNode.getChild(nodeIndex).hasProperty(9008)) {
                SkcParserUtil.addNextProperty(graphicObjectNode.getChild(nodeIndex), (byte) attachedDataIndexInGraphicObject, 9008);
                linkNodeExists = true;
            } else {
                graphicObjectNode.getChild(nodeIndex).addProperty(9008, new byte[]{0x01, (byte) attachedDataIndexInGraphicObject});
                linkNodeExists = true;
            }
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer(graphicObjectNode.getChild(nodeIndex) + " is marked as having a attached data as a child.");
            }
        }
        return linkNodeExists;
    }

    /**
     * Immutable holder for four atom values and four bond values. findCorrespondence fills the
     * atom fields with slot numbers 1 to 4, meaning the order of the records in the arrow data,
     * and the bond fields with the bond child indices decoded from those records.
     */
    protected static class AttachInfo {
        final int atomIndex1, atomIndex2, atomIndex3, atomIndex4;
        final int bondIndex1, bondIndex2, bondIndex3, bondIndex4;

        public AttachInfo(int atomIndex1, int atomIndex2, int atomIndex3, int atomIndex4,
                          int bondIndex1, int bondIndex2, int bondIndex3, int bondIndex4) {
            this.atomIndex1 = atomIndex1;
            this.atomIndex2 = atomIndex2;
            this.atomIndex3 = atomIndex3;
            this.atomIndex4 = atomIndex4;
            this.bondIndex1 = bondIndex1;
            this.bondIndex2 = bondIndex2;
            this.bondIndex3 = bondIndex3;
            this.bondIndex4 = bondIndex4;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Atoms: ").append(atomIndex1).append("\t").append(atomIndex2).append("\t").append(atomIndex3).append("\t").append(atomIndex4).append("\n");
            sb.append("Bonds: ").append(bondIndex1).append("\t").append(bondIndex2).append("\t").append(bondIndex3).append("\t").append(bondIndex4);
            return sb.toString();
        }
    }

    /**
     * For correspondence nodes this function returns an AttachInfo value based on the attachment points of the node.
     * The four attached atoms are ordered by their x and y coordinates.
     */
    protected static AttachInfo findCorrespondence(SkcTreeNode graphicObjectNode, byte[] arrowAttachedNodes) {
        Map<Integer, Double> xCoords = new HashMap<Integer, Double>();
        Map<Integer, Double> yCoords = new HashMap<Integer, Double>();
        List<Integer> bondIds = new ArrayList<Integer>();
        // Only data whose count byte is exactly 4 is handled; any other count returns null.
        // Records start at offset 2 and take seven bytes each: a two-byte bond index, a two-byte
        // atom index, two bytes not read, and a flag byte.
        int numberOfArrowAttachedNodes = arrowAttachedNodes[0];
        if (numberOfArrowAttachedNodes != 0x04) {
            return null;
        }
        int i = 2;
        for (int p = 0; p < numberOfArrowAttachedNodes; p++) {
            int bondIndex = joinToInt(arrowAttachedNodes, i, i + 2);
            i += 2;
            int atomIndex = joinToInt(arrowAttachedNodes, i, i + 2);
            bondIds.add(bondIndex);
            i += 4;
            byte exitingBond = arrowAttachedNodes[i];
            i++;
            // A flag of 1 on any record makes the whole result null, even when earlier records
            // were already read.
            if (exitingBond == 1) {
                return null;
            }
            // Property 0x16 of the atom holds x and y as the bit patterns of two 4-byte floats,
            // decoded with Float.intBitsToFloat.
            byte[] coords = graphicObjectNode.getChild(atomIndex).getProperty(0x16);
            double x = Float.intBitsToFloat(joinToInt(coords, 0, 4));
            double y = Float.intBitsToFloat(joinToInt(coords, 4, 8));
            // Coordinates are keyed by slot number p + 1, so once the loop completes both maps
            // hold exactly the keys 1 to 4.
            xCoords.put(p + 1, x);
            yCoords.put(p + 1, y);
        }
        int bottomLeft = 0;
        int topRight = 0;
        int leftmost = 0;
        int rightmost = 0;
        double rightmostX = 0;
        // The search starts from 0 and uses a strict comparison, so only a slot with x above 0 can
        // be picked, and on a tie the lower slot wins.
        for (int j = 1; j < 5; j++) {
            if ((xCoords.get(j) > rightmostX)) {
                rightmostX = xCoords.get(j);
                rightmost = j;
            }
        }
        double secondMostRightX = 0;
        // leftmost receives the slot with the second-largest x, not the smallest.
        for (int j = 1; j < 5; j++) {

            if ((xCoords.get(j) > secondMostRightX) && (j != rightmost)) {
                secondMostRightX = xCoords.get(j);
                leftmost = j;
            }
        }
        // The two remaining slots are assigned in slot order, the first to topRight and the second
        // to bottomLeft. Example: x values 5, 1, 9, 3 for slots 1 to 4 give rightmost 3, leftmost
        // 1, topRight 2 and bottomLeft 4.
        for (int j = 1; j < 5; j++) {
            if (j == rightmost || j == leftmost) {
                continue;
            } else if (topRight != 0) {
                bottomLeft = j;
            } else {
                topRight = j;
            }
        }
        // Each pair is then reordered so that its first member has the larger or equal y:
        // bottomLeft against topRight, and leftmost against rightmost.
        if (yCoords.get(bottomLeft) < yCoords.get(topRight)) {
            int temp = bottomLeft;
            bottomLeft = topRight;
            topRight = temp;
        }
        if (yCoords.get(leftmost) < yCoords.get(rightmost)) {
            int temp = leftmost;
            leftmost = rightmost;
            rightmost = temp;
        }

        // Bond indices are looked up at slot minus one, because bondIds was filled in record order
        // from index 0.
        return new AttachInfo(bottomLeft, topRight, leftmost, rightmost, bondIds.get(bottomLeft - 1), bondIds.get(topRight - 1), bondIds.get(leftmost - 1), bondIds.get(rightmost - 1));
    }

    /**
     * Reads the array as two-byte entries of which only the first byte is taken as a child index.
     * Atoms (type 0x21) map to ATOM; type-0x20 nodes map by their property 0x28, with a missing
     * property treated as {1}; any other node type becomes GROUP only when the array holds a
     * single entry, and is otherwise left out of the map.
     */
    public static Map<Integer, ContextType> parseRelations(final SkcTreeNode graphicObjectNode, final byte[] bytes) {
        Map<Integer, ContextType> data = new HashMap<Integer, ContextType>();
        for (int start = 0; start < bytes.length; start = start + 2) {
            int indexInGraphicObject = joinToInt(bytes, start, start + 1);
            if (graphicObjectNode.getChild(indexInGraphicObject).getType() == 0x21) {
                data.put(indexInGraphicObject, ContextType.ATOM);
            } else if (graphicObjectNode.getChild(indexInGraphicObject).getType() == 0x20) {
                byte[] bondOrder = graphicObjectNode.getChild(indexInGraphicObject).getProperty(0x28);
                if (bondOrder == null) {
                    bondOrder = new byte[]{0x01};
                }
                // The stored number is compared with BondType ordinals, not with the 1-based
                // numbers convertBondNumberToBondType uses; a value equal to neither the SINGLE
                // nor the DOUBLE ordinal becomes the generic BOND.
                if (joinToInt(bondOrder) == BondType.SINGLE.ordinal()) {
                    data.put(indexInGraphicObject, ContextType.SINGLEBOND);
                } else if (joinToInt(bondOrder) == BondType.DOUBLE.ordinal()) {
                    data.put(indexInGraphicObject, ContextType.DOUBLEBOND);
                } else {
                    data.put(indexInGraphicObject, ContextType.BOND);
                }
            } else {
                if (bytes.length == 2) {
                    data.put(indexInGraphicObject, ContextType.GROUP);
                }
            }
        }
        return data;
    }

    /**
     * A single-entry map yields its own type, and an empty map makes iterator().next() throw
     * NoSuchElementException. With two or more entries the result is the bond's type when
     * checkBondContext recognises a bond together with both its atoms, and GROUP otherwise.
     */
    public static ContextType checkContext(final SkcTreeNode graphicObjectNode, final Map<Integer, ContextType> parsedContextInfo) {
        if (parsedContextInfo.size() > 1) {
            ContextType contextType = checkBondContext(graphicObjectNode, parsedContextInfo);
            if (contextType != null) {
                return contextType;
            }
            return ContextType.GROUP;
        } else {
            return parsedContextInfo.values().iterator().next();
        }
    }

    /**
     * Accepts only three entries made of two atoms and one bond whose property 39 endpoints are
     * exactly those atoms in either order, and then returns that bond's context type. A third
     * atom, a GROUP entry or a bond joining other atoms gives null. With two bond entries, the one
     * met later in map iteration is the one checked.
     */
    private static ContextType checkBondContext(final SkcTreeNode graphicObjectNode, final Map<Integer, ContextType> parsedContextInfo) {
        if (parsedContextInfo.size() != 3)
            return null;
        int nOfatomsFound = 0;
        int[] atoms = new int[2];
        int bond = -1;
        ContextType type = null;
        for (Entry<Integer, ContextType> bondValue : parsedContextInfo.entrySet()) {
            ContextType tempType = bondValue.getValue();
            if (tempType == ContextType.ATOM) {
                if (nOfatomsFound == 2)
                    return null;
                atoms[nOfatomsFound++] = bondValue.getKey();
            } else if (tempType == ContextType.BOND || tempType == ContextType.SINGLEBOND || tempType == ContextType.DOUBLEBOND) {
                bond = bondValue.getKey();
                type = tempType;
            } else {
                return null;
            }
        }
        if (bond != -1) {
            byte[] bondData = graphicObjectNode.getChild(bond).getProperty(39);
            int bondAtom1 = joinToInt(bondData, 0, 2);
            int bondAtom2 = joinToInt(bondData, 2, 4);
            if ((atoms[0] == bondAtom1 && atoms[1] == bondAtom2) || (atoms[0] == bondAtom2 && atoms[1] == bondAtom1))
                return type;
        }
        return null;
    }

    /**
     * Shifts the raw position by (1435, 959), divides by 129.8 and negates y, so y grows upward in
     * the result while z passes through. Example: (1564.8, 829.2, 0) becomes (1.0, 1.0, 0), and
     * (1435, 959) becomes the origin.
     */
    public static DPoint3 scale(double x, double y, double z) {
        return new DPoint3((x - 1435) / 129.8, -(y - 959) / 129.8, z);
    }

    public static String readString(byte[] data) {
        return readString(data, "UTF-8");
    }

    /**
     * The first byte is dropped before decoding: a one-byte array gives an empty string, and an
     * empty array makes copyOfRange throw because its start index 1 exceeds the end.
     */
    public static String readString(byte[] data, String encoding) {
        return new String(Arrays.copyOfRange(data, 1, data.length), Charset.forName(encoding));
    }

    /**
     * Because the font converter byte array does not contain the default font code byte will not be removed
     */
    public static String readFont(byte[] data) {
        // If the first byte is zero the result is an empty string; if no zero byte is found the
        // whole array is used.
        int stringTerminationIndex = data.length;
        for (int j = 0; j < data.length; j++) {
            if (data[j] == 0) {
                stringTerminationIndex = j;
                break;
            }
        }
        // Unlike readString, no leading byte is skipped here; decoding starts at index 0.
        return new String(Arrays.copyOfRange(data, 0, stringTerminationIndex), Charset.forName("UTF-8"));
    }


    /**
     * Characters are stored in two-byte cells and only the first byte of each cell is kept: with
     * offset 0 and length 2, bytes {'H', s, 'O', s} give "HO". The data must hold offset + 2 *
     * length bytes, and the result is decoded with the platform default charset.
     */
    public static String readDataText(byte[] data, int offset, int length) {
        byte[] text = new byte[length];
        int j = 0;
        for (int i = offset; i < offset + length * 2; i = i + 2) {
            text[j] = data[i];
            j++;
        }
        return new String(text);
    }

    /**
     * Reads the second byte of the same two-byte cells whose first byte readDataText keeps, giving
     * one style index per character; negative bytes, meaning raw values 0x80 to 0xff, become 0.
     */
    public static int[] readTextSyteIndexes(byte[] data, int offset, int length) {
        int[] styleIndexes = new int[length];
        int j = 0;
        for (int i = offset; i < offset + length * 2; i = i + 2) {
            styleIndexes[j] = (data[i + 1] < 0) ? 0 : data[i + 1];
            j++;
        }
        return styleIndexes;
    }

    /**
     * Returns true as soon as any direct child passes isItRgDefinition; grandchildren are not
     * searched.
     */
    public static boolean isItMarkushStructure(final SkcTreeNode graphicObjectNode) {
        for (SkcTreeNode childNode : graphicObjectNode.getChildren()) {
            if (isItRgDefinition(childNode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A type-0xc node qualifies when property 59 exists with first byte 2 and none of its own
     * children is of type 0x04 or 0x0e; the hasProperty test comes first so the array access only
     * runs when the property is present.
     */
    public static boolean isItRgDefinition(SkcTreeNode childNode) {
        return childNode.getType() == 0xc && childNode.hasProperty(59) && childNode.getProperty(59)[0] == 0x02 && !hasGraphicChild(childNode);
    }

    private static boolean hasGraphicChild(final SkcTreeNode childNode) {
        for (SkcTreeNode grandchildNode : childNode.getChildren()) {
            if (grandchildNode.getType() == 0x04 || grandchildNode.getType() == 0x0e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when property 64 is absent, otherwise the text after that property's
     * first byte.
     */
    public static String readMoleculeName(final SkcTreeNode graphicObjectNode) {
        if (graphicObjectNode.hasProperty(64))
            return readString(graphicObjectNode.getProperty(64));
        else return "";
    }

    /**
     * Exactly one arrow makes a reaction; zero arrows, or two or more, do not.
     */
    public static boolean isItReaction(final SkcTreeNode graphicObjectNode) {
        int numberOfArrows = countArrows(graphicObjectNode);
        if (numberOfArrows == 1)
            return true;
        else return false;
    }

    /**
     * Counts type-0xe children plus type-0xe grandchildren found under type-0xc children, one
     * level deep only.
     */
    private static int countArrows(final SkcTreeNode graphicObjectNode) {
        int numberOfArrows = 0;
        for (SkcTreeNode childNode : graphicObjectNode.getChildren()) {
            if (childNode.getType() == 0xe) {
                numberOfArrows++;
            } else if (childNode.getType() == 0xc) {
                for (SkcTreeNode grandChildNode : childNode.getChildren()) {
                    if (grandChildNode.getType() == 0xe)
                        numberOfArrows++;
                }
            } else continue;
        }
        return numberOfArrows;
    }

    /**
     * Bytes 0, 1 and 2 give red, green and blue; any bytes after them are ignored.
     */
    public static Color parseColor(final byte[] colorInfo) {
        int red = joinToInt(colorInfo, 0, 1);
        int green = joinToInt(colorInfo, 1, 2);
        int blue = joinToInt(colorInfo, 2, 3);
        return new Color(red, green, blue);
    }

    /**
     * Layout: byte 0 is the name length n, bytes 1 to n the name, then a two-byte size in tenths
     * and a one-byte style code. The copied range starts at the length byte because readString
     * drops its first byte. Example with n = 5: the name comes from bytes 1 to 5, the size from
     * bytes 6 and 7, where a stored 125 becomes 12 by integer division, and the style from byte 8.
     */
    public static Font parseFont(final byte[] fontInfo) {
        int i = 0;
        // joinToInt receives i before the increment and i after it, so this call reads exactly
        // byte 0.
        int fontNameLength = joinToInt(fontInfo, i++, i);
        String fontName = readString(Arrays.copyOfRange(fontInfo, i - 1, i + fontNameLength));
        i = i + fontNameLength;
        int fontSize = joinToInt(fontInfo, i, i + 2) / 10;
        i = i + 2;
        int fontStyle = convertFontStyle(joinToInt(fontInfo, i++, i));
        Font convertedFont = new Font(fontName, fontStyle, fontSize);
        return convertedFont;
    }

    /**
     * The result is proportional to the width, with 0.7 mapping to 0.0625.
     */
    public static double scaleThickness(double width) {
        return width / 0.7 * 0.0625;
    }

    /**
     * A width of 2 gives 0.125; unlike scaleThickness there is no division by 0.7.
     */
    public static double scaleBondThickness(double width) {
        return width * 0.0625;
    }

    /**
     * A length of 20 gives 0.6.
     */
    public static double scaleArrowLength(double length) {
        return length / 20.0 * 0.6;
    }

    /**
     * A width of 10 gives 0.4.
     */
    public static double scaleArrowWidth(double width) {
        return width / 10.0 * 0.4;
    }

    /**
     * Swaps only the first two entries in place, so the array needs at least two elements.
     */
    public static void swapPoints(DPoint3[] coordinates) {
        DPoint3 dtemp = coordinates[0];
        coordinates[0] = coordinates[1];
        coordinates[1] = dtemp;
    }

    /**
     * Adds two angles at startPoint, both found with the law of cosines on squared distances: the
     * angle between the directions to firstPoint and to clickedPoint2, and the angle between the
     * directions to clickedPoint1 and to clickedPoint2. The sum is converted to degrees and its
     * sign chosen from two comparisons of the scaled points. If startPoint coincides with any of
     * the other points, a denominator is 0 and the result is NaN.
     */
    public static double calculateAngle(final DPoint3 firstPoint, final DPoint3 clickedPoint1, final DPoint3 clickedPoint2, final DPoint3 startPoint) {
        double deltaX = 0.0d;
        double length1 = getSquareDifference(firstPoint, clickedPoint2);
        double length2 = getSquareDifference(clickedPoint1, clickedPoint2);
        double lengthSplit1 = getSquareDifference(startPoint, firstPoint);
        double lengthSplit2 = getSquareDifference(startPoint, clickedPoint1);
        double lengthTotal = getSquareDifference(startPoint, clickedPoint2);
        // Each nominator over its denominator is the cosine of one angle: for sides a =
        // |startPoint firstPoint| and b = |startPoint clickedPoint2| with opposite side c, cos =
        // (a² + b² - c²) / (2ab), where the squares come straight from getSquareDifference and
        // only their product is rooted.
        double firstNominator = lengthSplit1 + lengthTotal - length1;
        double firstDenominator = 2 * Math.sqrt(lengthSplit1 * lengthTotal);
        double secondNominator = lengthSplit2 + lengthTotal - length2;
        double secondDenominator = 2 * Math.sqrt(lengthSplit2 * lengthTotal);
        double angle;
        // Only x and y are scaled; scale keeps the order of x values and reverses the order of y
        // values.
        DPoint3 firstPointTransformed = scale(firstPoint.x, firstPoint.y, 0);
        DPoint3 clickedPoint1Transformed = scale(clickedPoint1.x, clickedPoint1.y, 0);
        DPoint3 startPointTransformed = scale(clickedPoint2.x, clickedPoint2.y, 0);
        DPoint3 clickedPoint2Transformed = scale(startPoint.x, startPoint.y, 0);

        // The outer test compares the scaled y of clickedPoint2, held in startPointTransformed,
        // with that of startPoint, held in clickedPoint2Transformed. The sum is positive when both
        // tests pass or both fail, and negative in the two mixed cases.
        if (startPointTransformed.y - clickedPoint2Transformed.y >= 0) {
            if (firstPointTransformed.x - clickedPoint1Transformed.x <= 0) {
                angle = Math.toDegrees(Math.acos(firstNominator / firstDenominator) + Math.acos(secondNominator / secondDenominator));
            } else {
                angle = -Math.toDegrees(Math.acos(firstNominator / firstDenominator) + Math.acos(secondNominator / secondDenominator));
            }
        } else {
            if (firstPointTransformed.x - clickedPoint1Transformed.x <= 0) {
                angle = -Math.toDegrees(Math.acos(firstNominator / firstDenominator) + Math.acos(secondNominator / secondDenominator));
            } else {
                angle = Math.toDegrees(Math.acos(firstNominator / firstDenominator) + Math.acos(secondNominator / secondDenominator));
            }
        }
        return angle;
    }

    private static double getSquareDifference(final DPoint3 plusPoint, final DPoint3 minusPoint) {
        double x = (plusPoint.x - minusPoint.x);
        double y = (plusPoint.y - minusPoint.y);
        return x * x + y * y;   // squared distance, no square root is taken
    }

    /**
     * Only codes 0 to 7 are recognised, and codes 4 to 7 map exactly like 0 to 3, so the result
     * follows the low two bits: 1 bold, 2 italic, 3 both. Any other code, negative or 8 and above,
     * returns 0, the value of Font.PLAIN.
     */
    private static int convertFontStyle(int adobeStyleCode) {
        int styleCode = 0;

        if (adobeStyleCode == 0) {
            styleCode = Font.PLAIN;
        } else if (adobeStyleCode == 1) {
            styleCode = Font.BOLD;
        } else if (adobeStyleCode == 2) {
            styleCode = Font.ITALIC;
        } else if (adobeStyleCode == 3) {
            styleCode = Font.BOLD | Font.ITALIC;
        } else if (adobeStyleCode == 4) {
            styleCode = Font.PLAIN;
        } else if (adobeStyleCode == 5) {
            styleCode = Font.BOLD;
        } else if (adobeStyleCode == 6) {
            styleCode = Font.ITALIC;
        } else if (adobeStyleCode == 7) {
            styleCode = Font.BOLD | Font.ITALIC;
        }

        return styleCode;
    }


    /**
     * Looks through the node's properties for key 0xf2 and reports whether the first two of its
     * four bracket points differ; a node without that property returns false.
     */
    public static boolean hasDifferentBracketCoordinates(final SkcTreeNode graphicObjectNode) {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = graphicObjectNode.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            int key = entry.getKey();
            if (key == 0xf2) {
                byte[] data = entry.getValue();
                return parseDifferentCoordinates(data);
            }
        }
        return false;
    }

    /**
     * Only points 0 and 1 are compared, using DPoint3.equals; points 2 and 3 are decoded but not
     * used here.
     */
    private static boolean parseDifferentCoordinates(final byte[] data) {
        DPoint3[] points = parseBracketCoordinates(data);
        return !(points[0].equals(points[1]));
    }


    /**
     * Byte 0 is skipped and four x/y pairs follow, each value two bytes, so point i reads x from
     * bytes 1 + 4i and 2 + 4i and y from bytes 3 + 4i and 4 + 4i; the data needs at least 17
     * bytes. Each pair then goes through scale, so raw (1435, 959) becomes the origin.
     */
    public static DPoint3[] parseBracketCoordinates(final byte[] data) {
        int l = 4;
        double[] x = new double[l];
        double[] y = new double[l];

        for (int i = 0; i < l; i++) {
            int shift = i * 4; // each coordinate pair takes 4 bytes
            x[i] = joinToInt(data, shift + 1, shift + 3);
            y[i] = joinToInt(data, shift + 3, shift + 5);
        }
        DPoint3[] points = new DPoint3[l];
        for (int i = 0; i < points.length; i++)
            points[i] = scale(x[i], y[i], 0);
        return points;
    }

    /**
     * Reads the format built by findCrossingBonds: the count at byte 0 is not used, and two-byte
     * indices are read from offset 1 to the end, so a 5-byte array gives two indices. An index of
     * 0xffff throws MolFormatException.
     */
    public static List<Integer> getCrossingBondIndices(byte[] crossingBonds) throws MolFormatException {
        int index = -1;
        List<Integer> bondIndices = new ArrayList<Integer>();
        for (int i = 1; i < crossingBonds.length; i += 2) {
            index = joinToInt(crossingBonds, i, i + 2);
            if (index == 0xffff) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            bondIndices.add(index);
        }
        return bondIndices;
    }

    /**
     * Pairs entry i of attachedAtomsOnParentSide with entry i of bondIndices, so bondIndices needs
     * at least as many entries. Each distinct bond index names a child of moleculeNode that is
     * copied once into moleculeNode's parent, with the original given property 9000; the returned
     * map takes each such index to the copy's position there. Then, in the parent's node at the
     * attached index, whichever endpoint in property 39 equals attachedThroughCondensedAtomIndex
     * is overwritten with that new position.
     */
    public static Map<Integer, Integer> fixWrongAbbreviationNodes(List<Integer> bondIndices, List<Integer> attachedAtomsOnParentSide,
                                                                  SkcTreeNode moleculeNode, int attachedThroughCondensedAtomIndex)
            throws MolFormatException {
        Map<Integer, Integer> liftedBonds = new HashMap<Integer, Integer>();
        SkcTreeNode gobjNode = moleculeNode.getParent();

        for (int i = 0; i < attachedAtomsOnParentSide.size(); i++) {
            int attachedAtomIndex = attachedAtomsOnParentSide.get(i);
            SkcTreeNode bondNodeOnChildSide = null;
            int bondIndex = bondIndices.get(i);
            boolean nodeLifted = false;
            // A bond shared by several attachments is copied only on its first occurrence; later
            // ones reuse the position recorded in liftedBonds.
            if (liftedBonds.containsKey(bondIndex)) {
                nodeLifted = true;
            } else {
                bondNodeOnChildSide = moleculeNode.getChild(bondIndex);
            }
            SkcTreeNode bondNodeOnParentSide = gobjNode.getChild(attachedAtomIndex);
            int nodeIndex = -1;
            byte[] newAttachmentNumber = null;
            if (nodeLifted) {
                nodeIndex = liftedBonds.get(bondIndex);
            } else {
                SkcTreeNode newBondNode = copyNode((bondNodeOnChildSide));
                bondNodeOnChildSide.addProperty(9000, null);
                gobjNode.addChild(newBondNode);
                // The copy's position is taken as the child count minus one right after the add,
                // which relies on addChild appending the node.
                liftedBonds.put(bondIndex, gobjNode.getChildCount() - 1);
                nodeIndex = (gobjNode.getChildCount() - 1);
            }

            byte[] connectedAtoms = bondNodeOnParentSide.getProperty(39);
            int firstAtomIndex = joinToInt(connectedAtoms, 0, 2);
            int secondAtomIndex = joinToInt(connectedAtoms, 2, 4);
            newAttachmentNumber = new byte[2];
            joinToBytes(newAttachmentNumber, nodeIndex);
            // The first endpoint is tested before the second, so if both equal the condensed atom
            // index only the first is rewritten; if neither does, MolFormatException is thrown.
            if (firstAtomIndex == attachedThroughCondensedAtomIndex) {
                connectedAtoms[0] = newAttachmentNumber[0];
                connectedAtoms[1] = newAttachmentNumber[1];
            } else if (secondAtomIndex == attachedThroughCondensedAtomIndex) {
                connectedAtoms[2] = newAttachmentNumber[0];
                connectedAtoms[3] = newAttachmentNumber[1];
            } else {
                throw new MolFormatException("Invalid atom information.");
            }
        }
        return liftedBonds;
    }

    /**
     * Builds a node of the same type and passes it every property entry and every child of the
     * original; the children added are the original's own child nodes, not copies of them.
     */
    private static SkcTreeNode copyNode(final SkcTreeNode original) {
        SkcTreeNode newNode = new SkcTreeNode(original.getType());
        Iterator<Entry<Integer, byte[]>> propertyIterator = original.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Entry<Integer, byte[]> entry = propertyIterator.next();
            newNode.addProperty(entry.getKey(), entry.getValue());
        }
        for (int i = 0; i < original.getChildCount(); i++) {
            newNode.addChild(original.getChild(i));
        }
        return newNode;
    }

    /**
     * This function goes through all children of a node, and check if they are atom (0x21) nodes.
     * If an atom is found, it is copied to the parent of the node, and is assigned to the same parent,
     * that the original node has.
     * The function marks the original node to be deleted.
     *
     * @param structureNode the node that contains the atom that has to lifted up to the upper structure.
     * @return Map that assigns the old indicies to the new ones in the hierarchy.
     */
    public static Map<Integer, Integer> liftAtoms(final SkcTreeNode structureNode) {
        Map<Integer, Integer> oldAndNewAtomIndexMap = new HashMap<Integer, Integer>();

        List<SkcTreeNode> children = structureNode.getChildren();
        SkcTreeNode gobjNode = structureNode.getParent();
        // Keys of the returned map are positions among structureNode's children and values are
        // positions in its parent. Example: an atom at 0, a bond at 1 and an atom at 2, with a
        // parent holding 10 children, yields {0 → 10, 2 → 11}. Atoms already carrying property
        // 9000 are neither copied nor mapped.
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode atomNode = children.get(i);
            if (atomNode.getType() == 0x21) {
                if (!atomNode.hasProperty(9000)) {
                    SkcTreeNode copy = copyNode(atomNode);
                    atomNode.addProperty(9000, null);
                    gobjNode.addChild(copy);
                    oldAndNewAtomIndexMap.put(i, gobjNode.getChildCount() - 1);
                }
            }
        }
        return oldAndNewAtomIndexMap;
    }

    /**
     * Runs after liftAtoms on the same structure node, because each bond's endpoints are rewritten
     * through the map that call returned. Every type-0x20 child without property 9000 is copied
     * into the parent, the original gets 9000, and the copy's two endpoint indices in its property
     * 39 array are replaced by the lifted atom positions.
     */
    public static void liftBonds(final SkcTreeNode structureNode, final Map<Integer, Integer> oldAndNewAtomIndexMap) throws MolFormatException {
        List<SkcTreeNode> children = structureNode.getChildren();
        SkcTreeNode gobjNode = structureNode.getParent();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode bondNode = children.get(i);
            if (bondNode.getType() == 0x20) {
                if (!bondNode.hasProperty(9000)) {
                    SkcTreeNode copy = copyNode(bondNode);
                    bondNode.addProperty(9000, null);
                    byte[] bondAtoms = copy.getProperty(39);
                    int oldAtomIndex1 = joinToInt(bondAtoms, 0, 2);
                    int oldAtomIndex2 = joinToInt(bondAtoms, 2, 4);

                    byte[] newAtomIndices1 = new byte[2];
                    byte[] newAtomIndices2 = new byte[2];
                    // A bond is rejected when either end was not lifted.
                    if (!oldAndNewAtomIndexMap.containsKey(oldAtomIndex1) || !oldAndNewAtomIndexMap.containsKey(oldAtomIndex2)) {
                        throw new MolFormatException("Invalid atom information.");
                    }
                    joinToBytes(newAtomIndices1, oldAndNewAtomIndexMap.get(oldAtomIndex1));
                    joinToBytes(newAtomIndices2, oldAndNewAtomIndexMap.get(oldAtomIndex2));
                    bondAtoms[0] = newAtomIndices1[0];
                    bondAtoms[1] = newAtomIndices1[1];
                    bondAtoms[2] = newAtomIndices2[0];
                    bondAtoms[3] = newAtomIndices2[1];
                    // The bond's new position is the parent's child count minus one after this
                    // add; each lifted endpoint atom that has children of its own gets that
                    // position written over the old index i in its property 60 by
                    // fixAttachmentbonds.
                    gobjNode.addChild(copy);
                    SkcTreeNode atom1InGObj = gobjNode.getChild(oldAndNewAtomIndexMap.get(oldAtomIndex1));
                    SkcTreeNode atom2InGObj = gobjNode.getChild(oldAndNewAtomIndexMap.get(oldAtomIndex2));
                    if (atom1InGObj.getChildCount() > 0) {
                        fixAttachmentbonds(i, gobjNode.getChildCount() - 1, atom1InGObj);
                    }
                    if (atom2InGObj.getChildCount() > 0) {
                        fixAttachmentbonds(i, gobjNode.getChildCount() - 1, atom2InGObj);
                    }

                }
            }
        }
    }

    /**
     * This function sets the new bond connection nodes of the lifted abbreviation to the attachment point nodes, that connected to the bond.
     *
     * @param oldConnectingBondValue index of the bond before it was lifted.
     * @param newConnectingBondValue index of the lifted bond in the parent node.
     * @param atomNode               atom node on any side of the new bond node.
     * @throws MolFormatException if the atom node has more than two connected bonds
     */
    private static void fixAttachmentbonds(int oldConnectingBondValue, int newConnectingBondValue, SkcTreeNode atomNode) throws MolFormatException {
        byte[] data = atomNode.getProperty(60);
        byte[] newValue = new byte[2];
        joinToBytes(newValue, newConnectingBondValue);
        // Property 60 is a count byte followed by two-byte bond indices, and every slot equal to
        // the old index is overwritten in the array returned for the property. Example: {1, old}
        // becomes {1, new}.
        int numOfConnectedNode = joinToInt(data, 0, 1);
        if (numOfConnectedNode > 2) {
            throw new MolFormatException("Abbreviations with more than two attachment atoms not yet supported.");
        }
        for (int j = 1; j < data.length; j += 2) {
            if (joinToInt(data, j, j + 2) == oldConnectingBondValue) {
                data[j] = newValue[0];
                data[j + 1] = newValue[1];
            }
        }
    }

    /**
     * Collects positions of type-0x20 siblings whose property 39 names moleculeNode's own position
     * as either endpoint, and packs them as a count byte followed by two-byte indices, the format
     * getCrossingBondIndices reads. Example: matches at 4 and 7 give a 5-byte array with count 2.
     * With no matches the result is the single byte 0, and counts above 127 wrap in the count
     * byte.
     */
    public static byte[] findCrossingBonds(SkcTreeNode moleculeNode) {
        List<Integer> crossingBonds = new ArrayList<Integer>();
        int moleculeNodePosition = getNodeIndex(moleculeNode);
        SkcTreeNode gobjNode = moleculeNode.getParent();
        List<SkcTreeNode> children = gobjNode.getChildren();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getType() == 0x20) {
                if (isHeadAtom(children.get(i), moleculeNodePosition)) {
                    crossingBonds.add(i);
                }
            }
        }
        byte[] crossingAtomsInByte = new byte[crossingBonds.size() * 2 + 1];
        crossingAtomsInByte[0] = (byte) crossingBonds.size();
        for (int i = 1; i < crossingAtomsInByte.length; i += 2) {
            byte[] text = new byte[2];
            joinToBytes(text, crossingBonds.get((i - 1) / 2));
            crossingAtomsInByte[i] = text[0];
            crossingAtomsInByte[i + 1] = text[1];
        }
        return crossingAtomsInByte;
    }

    /**
     * Matches by identity rather than equals and returns -1 when the node is not among its
     * parent's children.
     */
    public static int getNodeIndex(SkcTreeNode moleculeNode) {
        SkcTreeNode gOnject = moleculeNode.getParent();
        for (int i = 0; i < gOnject.getChildCount(); i++) {
            if (gOnject.getChild(i) == moleculeNode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when either endpoint matches, not only the first.
     */
    private static boolean isHeadAtom(SkcTreeNode bondNode, int moleculeNodePosition) {
        byte[] data = bondNode.getProperty(39);
        int headAtom = joinToInt(data, 0, 2);
        int tailAtom = joinToInt(data, 2, 4);

        if (headAtom == moleculeNodePosition || tailAtom == moleculeNodePosition) {
            return true;
        }
        return false;
    }

    /**
     * This method is to make sure, that atoms that are the part of leaving groups are not deleted. Parts of an leaving group
     * will behave as `normal` atoms and still have to be known to the program to support correct visualization of the molecule.
     */
    public static void markLeavingGroups(final SkcTreeNode graphicObjectNode) throws MolFormatException {
        // collectCrossingBonds runs first, so every lookup below uses the index lists as they
        // stood before any marking. Each child is checked twice: through its own type-0x22
        // children with property 54 equal to 2 and label LGRP in property 202, and through its own
        // property 202. Either match gives the child property 9014.
        Map<SkcTreeNode, List<Integer>> atoms = collectCrossingBonds(graphicObjectNode);
        for (int i = 0; i < graphicObjectNode.getChildCount(); i++) {
            SkcTreeNode node = graphicObjectNode.getChild(i);
            for (SkcTreeNode bondNode : (node.getChildrenWithType(0x22))) {
                if (joinToInt(bondNode.getProperty(54)) == 0x02) {
                    byte[] labelData = bondNode.getProperty(202);
                    if (labelData != null) {
                        if ("LGRP".equals(readString(labelData))) {
                            node.addProperty(9014, null);
                            // i, the child's position, is passed so that setLeavingGroupBonds can
                            // tell which end of the connected bond is the other atom.
                            setLeavingGroupBonds(node, i, atoms);
                        }
                    }
                }
            }
            byte[] labelData = node.getProperty(202);
            if (labelData != null) {
                if (readString(labelData).equals("LGRP")) {
                    node.addProperty(9014, null);
                    // Property 164 names two atoms: bytes 2 and 3 the atom given 9000, bytes 4 and
                    // 5 the atom given 9014. Every other type-0x22 child whose collected list
                    // contains the first atom gets the matching slot of its property 9015 set to
                    // the second.
                    byte[] data = node.getProperty(164);
                    int markedAtom = joinToInt(data, 2, 4);
                    int removedAtom = joinToInt(data, 4, 6);
                    graphicObjectNode.getChild(removedAtom).addProperty(9014, null);
                    graphicObjectNode.getChild(markedAtom).addProperty(9000, null);
                    for (SkcTreeNode bondNode : (graphicObjectNode.getChildrenWithType(0x22))) {
                        if (bondNode == node) continue;
                        // atoms.get returns the list collectCrossingBonds built, and that method
                        // stores a list for every type-0x22 child of the graphic object.
                        if (atoms.get(bondNode).contains(markedAtom)) {
                            setLeavingGroupInfo(bondNode, markedAtom, removedAtom, atoms.get(bondNode));
                        }
                    }
                }
            }


        }
    }

    /**
     * Keys are the node objects. For type-0x22 children the list holds the two-byte values at
     * offsets 2, 9, 16 and so on of property 164, one per seven-byte record; for type-0x21
     * children with property 60 it holds the two-byte bond indices after the count byte. Atoms
     * without property 60 get no entry.
     */
    private static Map<SkcTreeNode, List<Integer>> collectCrossingBonds(SkcTreeNode graphicObjectNode) {
        Map<SkcTreeNode, List<Integer>> atomsInCrossingBonds = new HashMap<SkcTreeNode, List<Integer>>();
        for (int i = 0; i < graphicObjectNode.getChildCount(); i++) {
            SkcTreeNode node = graphicObjectNode.getChild(i);
            if (node.getType() == 0x22) {
                byte[] data = node.getProperty(164);
                List<Integer> atoms = new ArrayList<Integer>();
                for (int j = 2; j < data.length; j = j + 7) {
                    atoms.add(joinToInt(data, j, j + 2));
                }
                atomsInCrossingBonds.put(node, atoms);
            } else if (node.getType() == 0x21) {
                if (!node.hasProperty(60)) continue;
                byte[] data = node.getProperty(60);
                List<Integer> crossingBondIDs = new ArrayList<Integer>();
                for (int j = 1; j < data.length; j = j + 2) {
                    crossingBondIDs.add(joinToInt(data, j, j + 2));
                }
                atomsInCrossingBonds.put(node, crossingBondIDs);
            }
        }
        return atomsInCrossingBonds;
    }

    /**
     * Takes the first bond index in the node's property 60 (bytes 1 and 2), marks that bond with
     * 9000, and finds its other endpoint by comparing with bondIndex, which the caller passes as
     * the node's own position. If that neighbour has children, its slot for the connected bond in
     * property 9015 is set to the node's position.
     */
    private static void setLeavingGroupBonds(final SkcTreeNode bondNode, final int bondIndex, Map<SkcTreeNode, List<Integer>> atoms) throws MolFormatException {
        SkcTreeNode graphicObjectNode = bondNode.getParent();
        byte[] data = bondNode.getProperty(60);
        int connectedBond = joinToInt(data, 1, 3);
        SkcTreeNode connectedBondNode = graphicObjectNode.getChild(connectedBond);
        connectedBondNode.addProperty(9000, null);
        byte[] bondAtoms = connectedBondNode.getProperty(39);
        int firstAtom = joinToInt(bondAtoms, 0, 2);
        int secondAtom = joinToInt(bondAtoms, 2, 4);
        int neighbourAtom = (firstAtom == bondIndex) ? secondAtom : firstAtom;

        SkcTreeNode neighbourAtomNode = graphicObjectNode.getChild(neighbourAtom);
        int numofChildren = neighbourAtomNode.getChildCount();
        if (numofChildren == 0) {
            return;
        }
        setLeavingGroupInfo(neighbourAtomNode, connectedBond, bondIndex, atoms.get(neighbourAtomNode));
    }

    /**
     * Property 9015 runs parallel to bondIndices, two bytes per entry. On first use every slot is
     * 0xffff except those equal to oldValue, which get newValue: list [3, 8] with oldValue 8 and
     * newValue 12 gives 0xffff followed by 12 in two bytes. A later call keeps the existing bytes
     * and overwrites only the slots equal to its own oldValue, so several replacements accumulate.
     */
    private static void setLeavingGroupInfo(SkcTreeNode atomNode, int oldValue, int newValue, List<Integer> bondIndices) {
        if (atomNode.hasProperty(9015)) {
            byte[] oldProperty = atomNode.getProperty(9015);
            for (int j = 0; j < bondIndices.size(); j++) {
                // The Integer from the list is unboxed against the int, so values are compared,
                // not references.
                if (bondIndices.get(j) == oldValue) {
                    byte[] bytes = new byte[2];
                    joinToBytes(bytes, newValue);
                    oldProperty[j * 2] = bytes[0];
                    oldProperty[j * 2 + 1] = bytes[1];
                    atomNode.addProperty(9015, oldProperty);
                }
            }
        } else {
            byte[] newProperty = new byte[bondIndices.size() * 2];
            for (int j = 0; j < bondIndices.size(); j++) {
                int indexOnBond = bondIndices.get(j);
                byte[] bytes = new byte[2];
                if (indexOnBond == oldValue) {
                    joinToBytes(bytes, newValue);
                } else {
                    bytes = new byte[]{(byte) 0xff, (byte) 0xff};
                }
                newProperty[j * 2] = bytes[0];
                newProperty[j * 2 + 1] = bytes[1];
                atomNode.addProperty(9015, newProperty);
            }
        }
    }

    /**
     * The 1-based bond numbers that convertBondNumberToBondType recognises.
     */
    private static class BondTypes {
        private static final int SINGLE = 1;
        private static final int DOUBLE = 2;
        private static final int TRIPLE = 3;
        private static final int AROMATIC = 4;
        private static final int SINGLE_OR_DOUBLE = 5;
        private static final int SINGLE_OR_AROMATIC = 6;
        private static final int DOUBLE_OR_AROMATIC = 7;
        private static final int ANY = 8;
    }

    /* bondtype starts from 1 */
    public static BondType convertBondNumberToBondType(int bondNumber) {

        BondType bondType = null;

        // Numbers 1 to 8 map to the like-named BondType; 0, negatives and anything above 8 fall
        // back to SINGLE, so the method never returns null.
        switch (bondNumber) {
            case BondTypes.SINGLE:
                bondType = BondType.SINGLE;
                break;
            case BondTypes.DOUBLE:
                bondType = BondType.DOUBLE;
                break;
            case BondTypes.TRIPLE:
                bondType = BondType.TRIPLE;
                break;
            case BondTypes.AROMATIC:
                bondType = BondType.AROMATIC;
                break;
            case BondTypes.SINGLE_OR_DOUBLE:
                bondType = BondType.SINGLE_OR_DOUBLE;
                break;

            case BondTypes.SINGLE_OR_AROMATIC:
                bondType = BondType.SINGLE_OR_AROMATIC;
                break;
            case BondTypes.DOUBLE_OR_AROMATIC:
                bondType = BondType.DOUBLE_OR_AROMATIC;
                break;
            case BondTypes.ANY:
                bondType = BondType.ANY;
                break;
            default:
                bondType = BondType.SINGLE;
        }
        return bondType;
    }
}
