/*
 * Builds one S-group or expanded abbreviation from an SkC S-group tree node through a
 * MoleculeBuilder. parse first scans the node's properties only for the type code, which creates
 * the builder. It then marks attachment points and gathers member atoms by growing outward along
 * bond nodes from marked sibling nodes under the parent. For abbreviations it next adds attachment
 * points with leaving groups. A second scan applies labels, bracket graphics, connectivity, repeat
 * count, flip state and attached data to the builder that exists, and the builders are added last.
 * Marker properties on sibling nodes are read and removed along the way, so the parent node is
 * changed by parsing.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.ExpandedAminoAcidBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalSgroupBuilder;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.SgroupType;
import beldetia.struc.builders.DefaultExpandedAminoAcidBuilder;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses an S-group node of the SkC format and builds the corresponding
 * S-group or expanded abbreviation with a {@link MoleculeBuilder}.
 */
public class SkcSgroupParser<A, B> {

    /**
     * Set for every supported type except 2; when it is null the node is an abbreviation, and
     * several methods use that null test to choose which builder to feed.
     */
    private transient SgroupBuilder<A, B> sgroupBuilder;
    /**
     * Created only for type code 2; addAttachmentPoints does nothing while it is null.
     */
    private transient ExpandedAbbreviationBuilder<A, B> abbreviationBuilder;
    /**
     * Created on first use by any bracket property, and only when sgroupBuilder is a
     * GraphicalSgroupBuilder; parse adds it before the S-group itself.
     */
    private transient GraphicalObjectBuilder graphicalBuilder;

    private final transient SkcTreeNode node;

    /**
     * Keyed by child index within parentNode, the same indices that property values on this node
     * refer to; atomListMap serves children of node type 12.
     */
    private final transient Map<Integer, A> atomMap;
    private final transient Map<Integer, B> bondMap;
    private final transient Map<Integer, Collection<A>> atomListMap;

    private final transient SkcTreeNode parentNode;

    private final transient MoleculeBuilder<A, B> moleculeBuilder;

    /**
     * Numeric codes equal to the cases handled by applyConnectivity.
     */
    private static class ConnectivityTypes {
        private static final int HEAD_TO_TAIL = 0;
        private static final int HEAD_TO_HEAD = 1;
        private static final int UNKNOWN = 2;
    }

    /**
     * Atoms from non-type-12 nodes marked with 9005, used by addSgroupAtoms to decide which
     * abbreviation atoms need an entry in attachmentAtomMap.
     */
    private final transient List<A> attachedAtoms = new ArrayList<A>();
    /**
     * Maps an original atom to the atom returned by abbreviationBuilder.addAtom, so that
     * attachments are created on the abbreviation's own atom.
     */
    private final Map<A, A> attachmentAtomMap = new HashMap<A, A>();

    /**
     * Lazily filled cache: slots 0 and 1 hold the one- and three-letter amino acid dictionaries,
     * while slots 2 and 3 are used for the DNA and RNA classes.
     */
    private transient DefaultDictionary[] aminoAcidDictionaries;

    /**
     * Creates a parser for an S-group node.
     * @param node The S-group {@link SkcTreeNode}.
     * @param mb The {@link MoleculeBuilder} that creates the S-group builders.
     * @param atomMap The atoms indexed by the {@code node} indices.
     * @param bondMap The bonds indexed by the {@code node} indices.
     * @param atomListMap The atom lists indexed by the {@code node}
     * indices.
     */
    public SkcSgroupParser(SkcTreeNode node,
                           MoleculeBuilder<A, B> mb,
                           Map<Integer, A> atomMap,
                           Map<Integer, B> bondMap,
                           Map<Integer, Collection<A>> atomListMap) {
        this.atomMap = atomMap;
        this.atomListMap = atomListMap;
        this.node = node;
        this.bondMap = bondMap;
        this.moleculeBuilder = mb;

        // The parent holds the atom, bond, bracket and data nodes that this node's properties
        // address by child index.
        parentNode = node.getParent();
        aminoAcidDictionaries = new DefaultDictionary[4];
    }

    /**
     * Parses the S-group node and adds the built S-group or abbreviation.
     * @throws MolFormatException Exception is thrown if the attachment point
     * information is missing or invalid.
     */
    public void parse() throws MolFormatException {
        // The first scan only looks for type property 54, so a builder exists before any other
        // property is applied, whatever the property order.
        Iterator propIterator = node.getPropertyIterator();

        while (propIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = (Map.Entry) propIterator.next();
            switch (entry.getKey()) {
                case 54:
                    boolean isAminoAcid = false;
                    // Class property 202 with value AA, XLINKAA or dAA selects the amino acid
                    // variant for type 2.
                    if (node.hasProperty(202)) {
                        String sClass = SkcParserUtil.readString(node.getProperty(202));
                        if (sClass.equals("AA")
                            || sClass.equals("XLINKAA")
                            || sClass.equals("dAA")) {
                            isAminoAcid = true;
                        }
                    }
                    boolean isNotSupported = createBuilderForType(entry.getValue(), isAminoAcid);
                    // Type 1 and any unknown code abandon the node without building or adding
                    // anything.
                    if (isNotSupported) {
                        return;
                    }
                    break;
            }
        }

        // Order matters here: points are marked before atoms are collected, and atoms are
        // collected before attachments are added, because attachments look up atoms in
        // attachmentAtomMap, which only addSgroupAtoms fills.
        List<Integer> markedPoints = SkcParserUtil.markSgroupAttachmentPoints(parentNode, node.getProperty(164));
        collectConnectedNodes();
        addAttachmentPoints(markedPoints);

        // Second scan; 52 and 248 both set the label, so when both are present the one reached
        // later in iteration order wins.
        propIterator = node.getPropertyIterator();
        while (propIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = (Map.Entry) propIterator.next();
            switch (entry.getKey()) {
                case 5:
                    applyBracketThickness(entry.getValue());
                    break;
                case 52:
                    applyLabel(entry.getValue());
                    break;
                case 88:
                    applyBracketColor(entry.getValue());
                    break;
                case 245:
                    applyLabelIndex(entry.getValue());
                    break;
                case 247:
                    applyBracketType(entry.getValue());
                    break;
                case 9008:
                    parseAttachedData(entry.getValue());
                    break;
                case 242:
                    applyBracketCorners(entry.getValue());
                    break;
                case 248:
                    applyLabel(entry.getValue());
                    break;
                case 241:
                    applyConnectivity(entry.getValue());
                    break;
                case 244:
                    applyRepeatCount(entry.getValue());
                    break;
                case 246:
                    applyFlipped();
                    break;
            }
        }

        // The bracket graphic is added before the S-group it belongs to.
        if (graphicalBuilder != null) {
            graphicalBuilder.add();
        }

        if (this.sgroupBuilder == null) {
            abbreviationBuilder.add();
        } else {
            this.sgroupBuilder.add();
        }
    }

    /**
     * Creates one attachment per marked atom index, in markedPoints order, on the abbreviation
     * builder. When leaving groups are enabled, each attachment gets a leaving group. That group
     * is parsed from a node named in property 9015, or else copied from the dictionary entry for
     * the label in property 52 and the class in property 202.
     */
    private void addAttachmentPoints(List<Integer> markedPoints) throws MolFormatException {

        // Plain S-groups, and abbreviations without a class property, get no attachment points.
        if (abbreviationBuilder == null || !node.hasProperty(202)) {
            return;
        }

        Map<Integer, SkcTreeNode> leavingGroupMap = readLeavingGroupNodes(markedPoints);
        Map<SkcTreeNode, List<Integer>> attachmentOrderMap = readAttachmentOrders(markedPoints);

        final String sClass = SkcParserUtil.readString(node.getProperty(202));
        final String sType = SkcParserUtil.readString(node.getProperty(52));

        for (int atomIndex : markedPoints) {

            // Marked indices are child indices of the parent, the same keys used for atomMap.
            SkcTreeNode attachedNode = node.getParent().getChild(atomIndex);

            if (!attachedNode.hasProperty(9001)) {
                throw new MolFormatException("Invalid attachment order information.");
            }

            // Orders are consumed from the front of the node's list, so an atom marked twice with
            // orders [1, 2] gets 1 on its first attachment and 2 on its second.
            int attachmentOrder = attachmentOrderMap.get(attachedNode).remove(0);

            // An empty map means no seed atom reached the abbreviation, so no attachment atom can
            // be resolved.
            if (attachmentAtomMap.isEmpty()) {
                throw new MolFormatException("Invalid attachment point information");
            }

            if (FeatureSwitcher.isLeavingGroupAllowed) {
                // atomMap gives the original atom, and attachmentAtomMap gives its counterpart
                // inside the abbreviation.
                LeavingGroupBuilder lb = abbreviationBuilder.createAttachment(attachmentAtomMap.get(atomMap.get(atomIndex)), attachmentOrder);
                SkcTreeNode lgNode = leavingGroupMap.get(atomIndex);

                // No leaving group node was given for this point, so the dictionary supplies one
                // when the class is known; other classes get the bare attachment.
                if (lgNode == null) {

                    // A three-letter label such as Glu selects the three-letter dictionary and
                    // cache slot 1, and a one-letter label uses slot 0.
                    boolean isThreeLetter = sType.length() == 3;

                    int aminoAcidDictionaryIndex = isThreeLetter ? 1 : 0;

                    if (sClass.equals("AA") || sClass.equals("XLINKAA")) {

                        if (aminoAcidDictionaries[aminoAcidDictionaryIndex] == null) {
                            aminoAcidDictionaries[aminoAcidDictionaryIndex] = Dictionaries.getAminoAcidDictionary(isThreeLetter);
                        }
                        SuperatomSgroup aminoAcidSgroup = aminoAcidDictionaries[aminoAcidDictionaryIndex].get(sType);

                        // An order that the dictionary entry does not define leaves the attachment
                        // without a leaving group atom.
                        if (aminoAcidSgroup.getAttachmentPointOrders().contains(attachmentOrder)) {
                            AttachmentPoint attPoint = aminoAcidSgroup.getAttachmentPoint(attachmentOrder);

                            if (attachmentOrder == 3) {
                                // For attachment order 3 of E, D, Glu or Asp, the dictionary's
                                // leaving group atom is set to atomic number 1 before it is
                                // copied.
                                if (sType.equals("E") || sType.equals("D") || sType.equals("Glu") || sType.equals("Asp")) {
                                    attPoint.getLeavingGroupAtom().setAtno(1);
                                }
                            }
                            copyLeavingGroupAtom(lb, attPoint);
                        }

                    } else if (sClass.equals("DNA")) {
                        // DNA and RNA use cache slots 2 and 3, loaded with the same dictionary
                        // call and label-length flag as amino acids.
                        if (aminoAcidDictionaries[2] == null) {
                            aminoAcidDictionaries[2] = Dictionaries.getAminoAcidDictionary(isThreeLetter);
                        }
                        SuperatomSgroup attach1Sgroup = aminoAcidDictionaries[2].get(sType);
                        if (attach1Sgroup.getAttachmentPointOrders().contains(attachmentOrder)) {
                            copyLeavingGroupAtom(lb, attach1Sgroup.getAttachmentPoint(attachmentOrder));
                        }
                    } else if (sClass.equals("RNA")) {
                        if (aminoAcidDictionaries[3] == null) {
                            aminoAcidDictionaries[3] = Dictionaries.getAminoAcidDictionary(isThreeLetter);
                        }
                        SuperatomSgroup at2Sgroup = aminoAcidDictionaries[3].get(sType);
                        if (at2Sgroup.getAttachmentPointOrders().contains(attachmentOrder)) {
                            copyLeavingGroupAtom(lb, at2Sgroup.getAttachmentPoint(attachmentOrder));
                        }
                    }

                } else {
                    // An explicit leaving group node is parsed straight into this attachment's
                    // leaving group builder.
                    SkcLeavingGroupParser leavingGroupParser = new SkcLeavingGroupParser(lb, lgNode);
                    leavingGroupParser.parse();
                }

            } else {
                // With leaving groups switched off, only the bare attachment is created.
                abbreviationBuilder.createAttachment(attachmentAtomMap.get(atomMap.get(atomIndex)), attachmentOrder);
            }


        }
    }

    /**
     * Copies atomic number, alternative name and crossing bond type from a dictionary attachment
     * point into the leaving group builder and adds it; it does nothing when leaving groups are
     * disabled.
     */
    private void copyLeavingGroupAtom(LeavingGroupBuilder lb, AttachmentPoint attPoint) {
        if (!FeatureSwitcher.isLeavingGroupAllowed) {
            return;
        }
        LeavingGroupAtom lga = attPoint.getLeavingGroupAtom();
        lb.setAtomicNumber(lga.getAtno());
        lb.setAlternativeName(lga.getAlternativeName());
        lb.setCrossingBondType(BondType.createBondType(attPoint.getCrossingBondType()));
        lb.add();
    }

    /**
     * Reads each marked node's property 9001 as one attachment order per byte, keyed by node. A
     * repeated index puts an identical list again, so the list still holds every order before any
     * is consumed. A missing or empty property fails the whole import.
     */
    private Map<SkcTreeNode, List<Integer>> readAttachmentOrders(List<Integer> markedPoints) throws MolFormatException {
        Map<SkcTreeNode, List<Integer>> attachmentOrderMap = new HashMap<SkcTreeNode, List<Integer>>();
        for (int atomIndex : markedPoints) {
            SkcTreeNode cNode = node.getParent().getChild(atomIndex);
            byte[] attachmentOrderProperty = cNode.getProperty(9001);
            if (attachmentOrderProperty == null) {
                throw new MolFormatException("Missing attachment order information.");
            }

            if (attachmentOrderProperty.length == 0) {
                throw new MolFormatException("Invalid attachment point order information.");
            }

            List<Integer> orderData = new ArrayList<Integer>();
            for (int i = 0; i < attachmentOrderProperty.length; i++) {
                // The cast keeps the byte's sign, so a byte above 127 becomes a negative order.
                orderData.add((int) attachmentOrderProperty[i]);
            }
            attachmentOrderMap.put(cNode, orderData);
        }
        return attachmentOrderMap;
    }

    /**
     * Property 9015 holds one two-byte child index per marked point, in markedPoints order. The
     * pair at byte offset i belongs to markedPoints.get(i / 2), so the pair at offset 4 belongs to
     * the third point. The value 0xffff means that point has no leaving group node and leaves it
     * out of the map.
     */
    private Map<Integer, SkcTreeNode> readLeavingGroupNodes(List<Integer> markedPoints) throws MolFormatException {
        Map<Integer, SkcTreeNode> leavingGroupMap = new HashMap<Integer, SkcTreeNode>();
        if (!FeatureSwitcher.isLeavingGroupAllowed) {
            return leavingGroupMap;
        }
        if (node.hasProperty(9015)) {
            byte[] leavingGroupData = node.getProperty(9015);
            for (int i = 0; i < leavingGroupData.length; i += 2) {
                int parentIndex = ConversionUtil.joinToInt(leavingGroupData, i, i + 2);
                if (parentIndex != 0xffff) {
                    SkcTreeNode lgNode = node.getParent().getChild(parentIndex);
                    leavingGroupMap.put(markedPoints.get(i / 2), lgNode);
                }
            }
        }
        return leavingGroupMap;
    }

    /**
     * Byte 0 gives the number of data nodes, and each following single byte is the child index of
     * one of them: a count of 2 reads indices from bytes 1 and 2. Each referenced node gets marker
     * 9007 before its parser attaches the data to whichever builder this node uses.
     */
    private void parseAttachedData(byte[] data) {
        SkcAttachedDataParser adp;
        int dataCount = ConversionUtil.joinToInt(data, 0, 1);

        for (int j = 0; j < dataCount; j++) {
            int refIdx = ConversionUtil.joinToInt(data, j + 1, j + 2);
            this.parentNode.getChild(refIdx).addProperty(9007, null);

            if (sgroupBuilder == null) {
                adp = new SkcAttachedDataParser<A, B>(this.moleculeBuilder, this.atomMap, this.parentNode.getChild(refIdx), abbreviationBuilder);
            } else {
                adp = new SkcAttachedDataParser<A, B>(this.moleculeBuilder, this.atomMap, this.parentNode.getChild(refIdx), sgroupBuilder);
            }
            adp.parse();
        }
    }

    /**
     * Sets the flip state from property 246 and, when a bracket correspondence exists, the head
     * and tail crossing bonds. The positions read from the property and the correspondence indices
     * are each compared with the reference 1, 2, 3, 4 one pair at a time, and each differing pair
     * counts one swap. An even count means flipped. If only the correspondence's tail pair
     * differs, swaps is 1 and the group is not flipped; if both tail pairs differ, swaps is 2 and
     * it is flipped.
     */
    private void applyFlipped() throws MolFormatException {

        int indexa = 1;
        int indexb = 2;
        int indexc = 3;
        int indexd = 4;

        int[] ref = {indexa, indexb, indexc, indexd};

        SkcParserUtil.AttachInfo attachInfo = SkcParserUtil.findCorrespondence(this.parentNode, this.node.getProperty(164));

        // With no correspondence found, neither flip state nor crossing bonds are set.
        if (attachInfo == null) {
            return;
        }

        int[] tmp = new int[4];
        tmp[0] = attachInfo.atomIndex1;
        tmp[1] = attachInfo.atomIndex2;
        // The third and fourth entries are stored in reverse, matching the bond order used by
        // getCrossingBonds.
        tmp[2] = attachInfo.atomIndex4;
        tmp[3] = attachInfo.atomIndex3;


        List<B> crossingBonds = getCrossingBonds(attachInfo);
        if (crossingBonds != null) {
            // The first two bonds become the head crossing bonds and the last two the tail
            // crossing bonds.
            sgroupBuilder.setHeadCrossingBonds(crossingBonds.get(0), crossingBonds.get(1));
            sgroupBuilder.setTailCrossingBonds(crossingBonds.get(2), crossingBonds.get(3));
        }

        byte[] flippedData = this.node.getProperty(246);
        int[] actual = new int[4];
        // Bytes 1 to 4 each hold one position; byte 0 is not read here.
        actual[0] = ConversionUtil.joinToInt(flippedData, 1, 2);
        actual[1] = ConversionUtil.joinToInt(flippedData, 2, 3);
        actual[2] = ConversionUtil.joinToInt(flippedData, 3, 4);
        actual[3] = ConversionUtil.joinToInt(flippedData, 4, 5);
        // count the head and tail pairs that differ from the reference order
        int swaps = 0;
        for (int i = 0; i < ref.length; i += 2) {
            if (actual[i] != ref[i] || actual[i + 1] != ref[i + 1]) {
                ++swaps;
            }
            if (tmp[i] != ref[i] || tmp[i + 1] != ref[i + 1]) {
                ++swaps;
            }
        }

        if (swaps % 2 == 0) {
            sgroupBuilder.setFlipped(true);
        } else {
            sgroupBuilder.setFlipped(false);
        }
    }

    /**
     * Each bond child node carries its built bond object under property 9016; the list is filled
     * in the order bond 1, 2, 4, 3.
     */
    private List<B> getCrossingBonds(SkcParserUtil.AttachInfo attachInfo) {
        List<B> result = new ArrayList<B>();

        SkcTreeNode cNode = this.parentNode.getChild(attachInfo.bondIndex1);
        B crossingBond = (B) cNode.getCXNProperty(9016);
        result.add(crossingBond);

        cNode = this.parentNode.getChild(attachInfo.bondIndex2);
        crossingBond = (B) cNode.getCXNProperty(9016);
        result.add(crossingBond);

        cNode = this.parentNode.getChild(attachInfo.bondIndex4);
        crossingBond = (B) cNode.getCXNProperty(9016);
        result.add(crossingBond);

        cNode = this.parentNode.getChild(attachInfo.bondIndex3);
        crossingBond = (B) cNode.getCXNProperty(9016);
        result.add(crossingBond);

        return result;
    }

    private void applyRepeatCount(byte[] b) {
        int repeatCount = ConversionUtil.joinToInt(b);
        sgroupBuilder.setRepeatCount(repeatCount);
    }

    /**
     * Codes 0, 1 and 2 select head-to-tail, head-to-head and unknown. Any other code keeps the
     * connectivity preset by createBuilderForType, if there is one.
     */
    private void applyConnectivity(byte[] b) {
        int data = ConversionUtil.joinToInt(b);

        switch (data) {
            case 0:
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 1:
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_HEAD);
                break;
            case 2:
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.UNKNOWN);
                break;
            default:
                break;
        }
    }

    /**
     * Starts from the seed atoms found by collectChildNodes and repeatedly adds the other end of
     * any bond that touches a collected atom, until a full pass adds nothing. With seed 3 and
     * bonds (3,5), (5,9), (9,12) in that order, one pass collects 5, 9 and 12. In the reverse
     * order it takes three passes.
     */
    private void collectConnectedNodes() {
        Map<Integer, SkcTreeNode> collected = new HashMap<Integer, SkcTreeNode>();
        Set<A> collectedAtoms = new HashSet<A>();
        List<int[]> rest = new ArrayList<int[]>();
        List<int[]> processed = new ArrayList<int[]>();
        collectChildNodes(collected, rest, collectedAtoms);

        boolean needNextRun = true;
        while (needNextRun) {
            needNextRun = false;
            for (int[] atomIndices : rest) {
                if (collected.containsKey(atomIndices[0])) {
                    collected.put(atomIndices[1], parentNode.getChild(atomIndices[1]));
                    collectedAtoms.add(atomMap.get(atomIndices[1]));
                    processed.add(atomIndices);
                    needNextRun = true;
                } else if (collected.containsKey(atomIndices[1])) {
                    collected.put(atomIndices[0], parentNode.getChild(atomIndices[0]));
                    collectedAtoms.add(atomMap.get(atomIndices[0]));
                    processed.add(atomIndices);
                    needNextRun = true;
                }
            }
            // Used bonds are dropped, so each bond extends the set at most once.
            rest.removeAll(processed);
            processed.clear();
        }
        // All atoms are added in one call, so every seed in attachedAtoms is present when
        // attachmentAtomMap is filled.
        addSgroupAtoms(collectedAtoms);
    }

    /**
     * Scans every child of the parent. Nodes with 9000 are skipped. Nodes with 9004 have that
     * marker cleared and are skipped, so growth cannot pass through them. Bond nodes of type 32 go
     * into rest as the atom index pair from property 39, and nodes marked 9005 become seeds.
     */
    private void collectChildNodes(Map<Integer, SkcTreeNode> collected, List<int[]> rest, Set<A> collectedAtoms) {
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            SkcTreeNode cNode = parentNode.getChild(i);

            if (cNode.hasProperty(9000)) {
                continue;
            }

            if (cNode.hasProperty(9004)) {
                cNode.removeProperty(9004);
                continue;
            }

            if (cNode.getType() == 32) {
                byte[] atoms = cNode.getProperty(39);
                int a1 = ConversionUtil.joinToInt(atoms, 0, 2);
                int a2 = ConversionUtil.joinToInt(atoms, 2, 4);
                rest.add(new int[]{a1, a2});

            } else if (cNode.hasProperty(9005)) {
                // A type 12 node adds its whole atom list directly but is neither a growth seed
                // nor an attachment atom.
                if (cNode.getType() == 12) {
                    addSgroupAtoms(atomListMap.get(i));
                } else {
                    attachedAtoms.add(atomMap.get(i));
                    collected.put(i, cNode);
                    collectedAtoms.add(atomMap.get(i));
                }
                // Removing the marker means a later parser over the same parent will not treat
                // this node as a seed again.
                cNode.removeProperty(9005);
            }

        }
    }

    /**
     * Abbreviations receive each atom through addAtom, and the returned atom is remembered for
     * every seed; S-group builders take the atoms directly.
     */
    private void addSgroupAtoms(Collection<A> atoms) {
        if (this.sgroupBuilder == null) {
            for (A a : atoms) {
                A ab = abbreviationBuilder.addAtom(a);
                if (this.attachedAtoms.contains(a)) {
                    attachmentAtomMap.put(a, ab);
                }
            }
        } else {
            for (A a : atoms) {
                sgroupBuilder.addAtom(a);
            }
        }
    }

    /**
     * For amino acid builders the label length picks the field: one character sets the one-letter
     * name, and anything longer sets the three-letter name.
     */
    private void applyLabel(byte[] b) {
        String label = SkcParserUtil.readString(b);
        if (this.sgroupBuilder == null) {
            if (abbreviationBuilder instanceof DefaultExpandedAminoAcidBuilder) {
                if (label.length() == 1) {
                    ((ExpandedAminoAcidBuilder) abbreviationBuilder).setOneLetterName(label);
                } else {
                    ((ExpandedAminoAcidBuilder) abbreviationBuilder).setThreeLetterName(label);
                }
            } else {
                abbreviationBuilder.setLabel(label);
            }
        } else {
            sgroupBuilder.setLabel(label);
        }
    }

    private void applyBracketType(byte[] b) {
        // Brackets exist only for graphical S-group builders; code 1 means round and every other
        // code means square.
        if (sgroupBuilder instanceof GraphicalSgroupBuilder) {
            if (graphicalBuilder == null) {
                graphicalBuilder = ((GraphicalSgroupBuilder) sgroupBuilder).createSgroupBracketBuilder();
            }
            GraphicalObjectBuilder.BracketType type;
            int data = ConversionUtil.joinToInt(b);
            if (data == 1) {
                type = GraphicalObjectBuilder.BracketType.ROUND;
            } else {
                type = GraphicalObjectBuilder.BracketType.SQUARE;
            }
            graphicalBuilder.setBracketType(type);
        }
    }

    private void applyBracketThickness(byte[] b) {
        if (sgroupBuilder instanceof GraphicalSgroupBuilder) {
            if (graphicalBuilder == null) {
                graphicalBuilder = ((GraphicalSgroupBuilder) sgroupBuilder).createSgroupBracketBuilder();
            }
            // The stored value is in tenths before scaling: 15 becomes 1.5 passed to
            // scaleThickness.
            int thickness = ConversionUtil.joinToInt(b);
            graphicalBuilder.setThickness(SkcParserUtil.scaleThickness(thickness / 10.0));
        }
    }

    private void applyBracketCorners(byte[] b) {
        if (sgroupBuilder instanceof GraphicalSgroupBuilder) {
            if (graphicalBuilder == null) {
                graphicalBuilder = ((GraphicalSgroupBuilder) sgroupBuilder).createSgroupBracketBuilder();
            }
            DPoint3[] bracketCoordinates = SkcParserUtil.parseBracketCoordinates(b);
            graphicalBuilder.setBracketCorners(bracketCoordinates);
        }
    }

    private void applyBracketColor(byte[] b) {
        if (sgroupBuilder instanceof GraphicalSgroupBuilder) {
            if (graphicalBuilder == null) {
                graphicalBuilder = ((GraphicalSgroupBuilder) sgroupBuilder).createSgroupBracketBuilder();
            }
            graphicalBuilder.setLineColor(SkcParserUtil.parseColor(b));
        }
    }

    private void applyLabelIndex(byte[] b) {
        int label = ConversionUtil.joinToInt(b);
        // A value of 0 gives the label c, and any other value n gives c followed by n, so 3 gives
        // c3.
        if (label == 0) {
            this.sgroupBuilder.setLabel("c");
        } else {
            this.sgroupBuilder.setLabel("c" + label);
        }

    }

    /**
     * Maps the numeric type code to a new builder and returns true when the code is unsupported.
     * Code 2 creates an abbreviation builder, or its amino acid variant when asked. Every other
     * supported code creates an S-group builder, and several preset head-to-tail connectivity that
     * property 241 can override in the second scan.
     */
    private boolean createBuilderForType(byte[] b, boolean isAminoAcid) {
        boolean isNotSupported = false;
        int sgroupType = ConversionUtil.joinToInt(b);
        switch (sgroupType) {
            case 1:
                isNotSupported = true;
                break;
            case 2:
                if (isAminoAcid) {
                    abbreviationBuilder = moleculeBuilder.createExpandedAminoAcidBuilder();
                } else {
                    abbreviationBuilder = moleculeBuilder.createExpandedAbbreviationBuilder();
                }
                break;
            case 16:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.MULTIPLE);
                break;
            case 15:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.FORMULATION);
                break;
            case 18:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.ANY);
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 14:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.MIXTURE);
                break;
            case 17:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.GENERIC);
                break;
            case 4:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.MONOMER);
                break;
            case 3:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.SRU);
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 12:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.MODIFICATION);
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 10:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.CROSSLINK);
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 11:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.GRAFT);
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 5:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.MER);
                break;
            case 6:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.COPOLYMER);
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 7:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.COPOLYMER_ALT);
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 8:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.COPOLYMER_RAN);
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 9:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.COPOLYMER_BLK);
                sgroupBuilder.setConnectivity(SgroupBuilder.Connectivity.HEAD_TO_TAIL);
                break;
            case 13:
                sgroupBuilder = moleculeBuilder.createSgroupBuilder(SgroupType.COMPONENT);
                break;
            default:
                isNotSupported = true;
                break;
        }
        return isNotSupported;
    }
}
