package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Leaving group parser.
 */
public class SkcLeavingGroupParser {

    private final transient LeavingGroupBuilder builder;
    private final transient SkcTreeNode node;

    /**
     * Constructor.
     *
     * @param builder Builder object
     * @param node Tree node
     */
    public SkcLeavingGroupParser(final LeavingGroupBuilder builder, final SkcTreeNode node) {
        this.builder = builder;
        this.node = node;
    }

    /**
     * Parses leaving group object.
     *
     * @throws MolFormatException if the leaving group description is invalid
     */
    public void parse() throws MolFormatException {
        // The child substructure is parsed before the properties. When children exist, the atomic
        // number comes from the attachment atom, and property 23 on this node is ignored.
        boolean hasChild = node.getChildCount() > 0 ? true : false;
        if (hasChild) {
            parseLeavingGroupChild();
        }
        Iterator propertyIterator = node.getPropertyIterator();

        while (propertyIterator.hasNext()) {

            Map.Entry entry = (Map.Entry) propertyIterator.next();

            switch ((Integer) entry.getKey()) {
                case 23:
                    if (!hasChild) {
                        parseAtomicNumber((byte[]) entry.getValue());
                    }
                    break;
                case 22:
                    parseCoordinates((byte[]) entry.getValue());
                    break;
                case 60:
                    parseCrossingBond((byte[]) entry.getValue());
                    break;
            }
        }
        // Without the feature switch the collected settings are never added.
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            builder.add();
        }
    }

    /**
     * Parses leaving group child substructure.
     * @throws MolFormatException if the child substructure is invalid
     */
    private void parseLeavingGroupChild() throws MolFormatException {
        // Exactly one type-34 child is required; zero or several throw.
        List<SkcTreeNode> multipleGroupBrackets = node.getChildrenWithType(34);
        if (multipleGroupBrackets.size() != 1) {
            throw new MolFormatException("Invalid leaving group description.");
        }
        byte[] bracketLabel = multipleGroupBrackets.get(0).getProperty(202);
        if (!SkcParserUtil.readString(bracketLabel).equals("LGRP")) {
            throw new MolFormatException("Invalid leaving group parsing.");
        }
        byte[] attachmentBond = multipleGroupBrackets.get(0).getProperty(164);
        // The first two bytes must each be at most 1. The comparison is on signed bytes, so
        // negative values pass.
        if (attachmentBond[0] > 1 || attachmentBond[1] > 1) {
            throw new MolFormatException("Invalid attachment point information for the leaving group.");
        }
        // Bytes 4-5 of property 164 index a child of this node, and that child's property 23 gives
        // the atomic number.
        SkcTreeNode atomNode = node.getChild(ConversionUtil.joinToInt(attachmentBond, 4, 6));
        parseAtomicNumber(atomNode.getProperty(23));
    }

    /**
     * Parses crossing bond for the leaving group.
     *
     * @param crossingBond The byte array of the crossing bond.
     * @throws MolFormatException if the crossing bond information is invalid
     */
    private void parseCrossingBond(final byte[] crossingBond) throws MolFormatException {
        // The value must be exactly 3 bytes. Byte 0 is not read, and bytes 1-2 index a sibling
        // bond node under the parent.
        if (crossingBond.length != 3) {
            throw new MolFormatException("Invalid crossing bond information for the leaving group.");
        }
        int crossingBondIndex = ConversionUtil.joinToInt(crossingBond, 1, 3);
        SkcTreeNode bondNode = this.node.getParent().getChild(crossingBondIndex);
        // Without property 40 on that bond node, the crossing bond type stays unset.
        if (bondNode.hasProperty(40)) {
            int bondNumber = ConversionUtil.joinToInt(bondNode.getProperty(40));
            builder.setCrossingBondType(SkcParserUtil.convertBondNumberToBondType(bondNumber));
        }
    }

    /**
     * Parses atomic label for the leaving group.
     *
     * @param atomicNumberProperty CXNP atomic label
     */
    private void parseAtomicNumber(final byte[] atomicNumberProperty) {
        int atomicNumber = ConversionUtil.joinToInt(atomicNumberProperty);
        builder.setAtomicNumber(atomicNumber);
    }

    /**
     * Parses atom coordinates for the leaving group.
     *
     * @param atomCooridnates The byte array of the atom coordinates.
     */
    private void parseCoordinates(final byte[] atomCooridnates) {
        // Bytes 0-3 and 4-7 are float bit patterns, reinterpreted with intBitsToFloat rather than
        // converted numerically, and then scaled.
        float x = Float.intBitsToFloat(ConversionUtil.joinToInt(atomCooridnates, 0, 4));
        float y = Float.intBitsToFloat(ConversionUtil.joinToInt(atomCooridnates, 4, 8));
        DPoint3 coordinates = SkcParserUtil.scale(x, y, 0.0);
        builder.setCoordinates(coordinates.x, coordinates.y);
    }
}
