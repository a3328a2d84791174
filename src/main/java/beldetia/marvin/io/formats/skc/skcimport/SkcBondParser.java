/*
 * Turns one bond node of the SKC tree into a bond through a molecule builder. parse first calls
 * createBond, which reads the two atom indices from property 39. It looks them up in atomMap,
 * falls back to alternateAtomMap for any atom not found there, and keeps the resulting
 * bondBuilder. Each property entry is then dispatched by key to a small decoder that writes into
 * that same builder. Most decoders map a stored integer code onto a bond type, stereo, topology or
 * reacting-center value, while thickness, color and display mode are applied only when the builder
 * is a GraphicalBondBuilder. The finished bond is added, stored back on the node under key 9016
 * and returned.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.StereoType;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SKC bond parser.
 */
public class SkcBondParser<A, B> {

    /**
     * Integer codes that parseReactingCenter compares with the joined value of property 44; six of
     * them have a case there.
     */
    private static class ReactingCenterTypes {

        private static final int CENTER = 1;
        private static final int NOT_CHANGE = 2;
        private static final int MAKE_OR_BREAK = 4;
        private static final int BREAK_OR_NOT_CHANGE = 6;
        private static final int CHANGE = 8;
        private static final int CHANGE_OR_NOT_CHANGE = 10;
        private static final int MAKE_AND_CHANGE = 12;
        private static final int BREAK_OR_CHANGE_OR_NOT_CHANGE = 14;
        private static final int NOT_CENTER = 15;
    }

    /**
     * Codes that parseTopology compares with the value of property 43; any other value leaves the
     * topology unset.
     */
    private static class TopologyTypes {

        private static final int RING = 1;
        private static final int CHAIN = 2;
    }

    /**
     * Codes that parseStereo compares with the value of property 41; UP and DOWN are handled
     * differently for 2D and 3D nodes.
     */
    private static class StereoTypes {

        private static final int UP = 1;
        private static final int CIS_OR_TRANS = 3;
        private static final int WIGGLY = 4;
        private static final int DOWN = 6;
    }
    private static final Logger LOGGER = Logger.getLogger(SkcBondParser.class.getName());
    private final transient SkcTreeNode treeNode;
    /**
     * Default thickness for parseThickness: a scaled value within 0.0001 of it is not passed to
     * the builder.
     */
    private final transient double defaultThickness = 0.0625;
    private final transient MoleculeBuilder<A, B> moleculeBuilder;
    private final transient Map<Integer, A> atomMap;
    /**
     * Consulted in createBond only for an index that atomMap does not resolve.
     */
    private final transient Map<Integer, A> alternateAtomMap;
    /**
     * Null until createBond runs; every handler called from parse writes into this builder.
     */
    private transient BondBuilder<B> bondBuilder;

    /**
     * Constructs new object.
     *
     * @param object SkcTreeNode object
     * @param moleculeBuilder moleculeBuilder
     * @param atomMap atomMap
     * @param alternateAtomMap alternate atomMap
     */
    public SkcBondParser(final SkcTreeNode object, final MoleculeBuilder<A, B> moleculeBuilder, final Map<Integer, A> atomMap, final Map<Integer, A> alternateAtomMap) {

        this.treeNode = object;
        this.moleculeBuilder = moleculeBuilder;
        this.atomMap = atomMap;
        this.alternateAtomMap = alternateAtomMap;
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("SkcBondParser created with object " + object);
        }

    }

    /**
     *
     * @return Returns created bond.
     */
    public B parse() {

        // Must run before the loop, because the handlers below dereference bondBuilder, which only
        // createBond assigns.
        createBond();

        Iterator propertyIterator = treeNode.getPropertyIterator();

        while (propertyIterator.hasNext()) {

            Map.Entry entry = (Map.Entry) propertyIterator.next();

            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Bond property reading: " + entry.getKey() + " Value: " + entry.getValue());
            }

            // The key is unboxed from the entry, so a null key would throw. Keys with no case are
            // skipped, including 39, which createBond has already consumed.
            switch ((Integer) entry.getKey()) {

                case 40:
                    parseBondType((byte[]) entry.getValue());
                    break;
                case 41:
                    parseStereo((byte[]) entry.getValue());
                    break;
                case 45:
                    // Key 45 acts as a flag: its value is never read, and its presence alone turns
                    // on stereo search.
                    bondBuilder.setStereoSearch();
                    break;
                case 5:
                    parseThickness((byte[]) entry.getValue());
                    break;
                case 43:
                    parseTopology((byte[]) entry.getValue());
                    break;
                case 44:
                    parseReactingCenter((byte[]) entry.getValue());
                    break;
                case 88:
                    parseColor((byte[]) entry.getValue());
                    break;
            }
        }

        // The bond is added only after every property has been applied. It is then recorded on the
        // tree node under key 9016 and returned through an unchecked cast to B.
        Object bond = bondBuilder.add();
        treeNode.setCXNPoperty(9016, bond);
        return (B) bond;
    }

    /**
     * Creates bond.
     */
    private void createBond() {

        // Property 39 must hold at least four bytes: bytes 0-1 give the first atom index and bytes
        // 2-3 the second.
        byte[] bondProperty = this.treeNode.getProperty(39);
        int firstIndex = ConversionUtil.joinToInt(bondProperty, 0, 2);
        int secondIndex = ConversionUtil.joinToInt(bondProperty, 2, 4);
        A firstAtom = atomMap.get(firstIndex);
        A secondAtom = atomMap.get(secondIndex);
        // both atom is not in atom list => alternate atom list
        if ((firstAtom == null) && (secondAtom == null)) {
            // Both atoms come from the alternate map, and each also gets an end byte: the first
            // byte of property 9002 for the first atom and the first byte of 9003 for the second.
            A alternateFirstAtom = alternateAtomMap.get(firstIndex);
            byte firstEnd = this.treeNode.getProperty(9002)[0];
            A alternateSecondAtom = alternateAtomMap.get(secondIndex);
            byte secondEnd = this.treeNode.getProperty(9003)[0];
            bondBuilder = moleculeBuilder.createBondBuilder(alternateFirstAtom, firstEnd, alternateSecondAtom, secondEnd);
        } // first atom is alternate
        else if (firstAtom == null) {
            // Only the first atom is alternate, so only property 9002 is read and property 9003
            // need not exist.
            A alternateFirstAtom = alternateAtomMap.get(firstIndex);
            byte firstEnd = this.treeNode.getProperty(9002)[0];
            bondBuilder = moleculeBuilder.createBondBuilder(alternateFirstAtom, secondAtom, firstEnd);
        } // second atom is alternate
        else if (secondAtom == null) {
            // Mirror of the case above: only property 9003 is read, for the alternate second atom.
            A alternateSecondAtom = alternateAtomMap.get(secondIndex);
            byte secondEnd = this.treeNode.getProperty(9003)[0];
            bondBuilder = moleculeBuilder.createBondBuilder(firstAtom, alternateSecondAtom, secondEnd);
        } else {
            // Both indices resolve in atomMap, so the two-atom builder is used and no end bytes
            // are read.
            bondBuilder = moleculeBuilder.createBondBuilder(firstAtom, secondAtom);
        }

        // The message shows the atomMap lookups, so either atom may print as null even when an
        // alternate atom was used.
        LOGGER.finer("bond between " + firstAtom + " and " + secondAtom);

    }

    /**
     * Parses reacting center of the bond.
     *
     * @param reactingCenterByte reactingCenterByte
     */
    private void parseReactingCenter(final byte[] reactingCenterByte) {
        // Codes without a case, such as BREAK_OR_NOT_CHANGE (6), CHANGE_OR_NOT_CHANGE (10) and
        // BREAK_OR_CHANGE_OR_NOT_CHANGE (14), reach the empty default and set nothing.
        int reactingCenter = ConversionUtil.joinToInt(reactingCenterByte);
        switch (reactingCenter) {
            case ReactingCenterTypes.CENTER:
                bondBuilder.setReactingCenter(BondPropertyType.ReactingCenter.CENTER);
                break;
            case ReactingCenterTypes.NOT_CHANGE:
                bondBuilder.setReactingCenter(BondPropertyType.ReactingCenter.NOT_CHANGE);
                break;
            case ReactingCenterTypes.MAKE_OR_BREAK:
                bondBuilder.setReactingCenter(BondPropertyType.ReactingCenter.MAKE_OR_BREAK);
                break;
            case ReactingCenterTypes.CHANGE:
                bondBuilder.setReactingCenter(BondPropertyType.ReactingCenter.CHANGE);
                break;
            case ReactingCenterTypes.MAKE_AND_CHANGE:
                bondBuilder.setReactingCenter(BondPropertyType.ReactingCenter.MAKE_AND_CHANGE);
                break;
            case ReactingCenterTypes.NOT_CENTER:
                bondBuilder.setReactingCenter(BondPropertyType.ReactingCenter.NOT_CENTER);
                break;
            default:
        }
    }

    /**
     * Parses topology of the bond.
     *
     * @param topologyByte topologyByte
     */
    private void parseTopology(final byte[] topologyByte) {
        int topology = ConversionUtil.joinToInt(topologyByte);
        switch (topology) {
            case TopologyTypes.RING:
                bondBuilder.setTopology(BondPropertyType.Topology.RING);
                break;
            case TopologyTypes.CHAIN:
                bondBuilder.setTopology(BondPropertyType.Topology.CHAIN);
                break;
            default:
        }
    }

    /**
     * Parses the bond type.
     *
     * @param cxnpBondType cxnpBondType
     */
    private void parseBondType(final byte[] cxnpBondType) {
        // The joined integer is mapped to a BondType by SkcParserUtil and set without any further
        // check.
        BondType bondType = SkcParserUtil.convertBondNumberToBondType(ConversionUtil.joinToInt(cxnpBondType));
        bondBuilder.setType(bondType);
    }

    /**
     * Parses stereo of the bond.
     *
     * @param stereo stereo
     */
    private void parseStereo(final byte[] stereo) {
        int stereoInt = ConversionUtil.joinToInt(stereo);
        // The display mode stays PLAIN unless an UP or DOWN code on a 2D node changes it. It is
        // applied to a graphical builder even when no case matches.
        GraphicalBondBuilder.DisplayMode plainStereo = GraphicalBondBuilder.DisplayMode.PLAIN;
        // A node counts as 3D when property 82 is absent. For example, code 6 without property 82
        // calls setStereo(DOWN), while with 82 present it only sets the HASHED display mode.
        boolean is3D = treeNode.hasProperty(82) ? false : true;
        switch (stereoInt) {
            case StereoTypes.UP:
                if (is3D) {
                    bondBuilder.setStereo(StereoType.UP);
                } else {
                    plainStereo = GraphicalBondBuilder.DisplayMode.BOLD;
                }
                break;
            case StereoTypes.DOWN:
                if (is3D) {
                    bondBuilder.setStereo(StereoType.DOWN);
                } else {
                    plainStereo = GraphicalBondBuilder.DisplayMode.HASHED;
                }
                break;
            case StereoTypes.WIGGLY:
                // WIGGLY and CIS_OR_TRANS are set the same way whether or not property 82 is
                // present.
                bondBuilder.setStereo(StereoType.WIGGLY);
                break;
            case StereoTypes.CIS_OR_TRANS:
                bondBuilder.setDoubleBondStereo(BondPropertyType.DoubleBondStereo.CIS_OR_TRANS);
                break;
        }
        if (bondBuilder instanceof GraphicalBondBuilder) {
            ((GraphicalBondBuilder) bondBuilder).setDisplayMode(plainStereo);
        }
    }

    /**
     * Parses width of the bond.
     *
     * @param thickness thickness of the bond CXNP
     */
    private void parseThickness(final byte[] thickness) {
        // The stored integer is divided by 10 before scaling, so a raw 5 becomes 0.5. The scaled
        // result is applied only if it is more than 0.0001 away from defaultThickness and the
        // builder is graphical.
        double bondThickness = SkcParserUtil.scaleBondThickness((double) ConversionUtil.joinToInt(thickness) / 10);
        if (Math.abs(bondThickness - defaultThickness) > 0.0001) {
            if (bondBuilder instanceof GraphicalBondBuilder) {
                ((GraphicalBondBuilder) bondBuilder).setThickness(bondThickness);
            }
        }
    }

    /**
     * Parses color of the bond.
     *
     * @param colorProperty colorProperty
     */
    private void parseColor(final byte[] colorProperty) {
        // The color is decoded even when the builder is not graphical, but only a
        // GraphicalBondBuilder receives it.
        Color color = SkcParserUtil.parseColor(colorProperty);
        if (bondBuilder instanceof GraphicalBondBuilder) {
            ((GraphicalBondBuilder) bondBuilder).setColor(color);
        }
    }
}
