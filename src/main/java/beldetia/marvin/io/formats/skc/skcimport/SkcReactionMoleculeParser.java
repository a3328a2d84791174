/*
 * Reads a reaction node of the SKC parse tree into a reaction builder. It first scans the node's
 * children for the first arrow, either direct or inside a group, and reads its two end points,
 * style and type. The arrow is emitted as a graphical object when the builder is a
 * GraphicalReactionBuilder; otherwise it becomes the reaction type. Each qualifying structure
 * child is then classed as a component by the mean of its atom coordinates relative to the arrow,
 * and filled by an SkcMoleculeParser through a fresh component builder.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import static beldetia.util.ConversionUtil.joinToInt;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.ReactionBuilder.ComponentType;
import beldetia.core.builders.ReactionBuilder.ReactionType;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder.ReactionArrowType;
import beldetia.core.builders.graphical.GraphicalReactionBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.struc.util.moleculeutil.RxnMoleculeUtil;

import java.util.Iterator;
import java.util.Map.Entry;

/**
 * SKC reaction reader class. Parses a node in the parse tree which contains a reaction. The main entry point
 * is the {@link #parse() parse()} method, which locates the reaction arrow and builds each component molecule
 * with the reaction builder.
 */
public class SkcReactionMoleculeParser<A, B> {

    /**
     * Receives the arrow, as a graphical object or a reaction type, and creates one component
     * builder per parsed structure child.
     */
    private final transient ReactionBuilder<A,B> reactionBuilder;
    /**
     * Reaction node whose children are scanned twice, once by findArrowPoints and once by the
     * component loop in parse.
     */
    private final transient SkcTreeNode rootNode;

    /**
     * Passed unchanged to every SkcMoleculeParser created in parse.
     */
    private final transient StructureBuilderFactory<A,B> structureBuilderFactory;


    /**
     * Constructs a new {@code SkcReactionMoleculeParser} instance for building a
     * reaction with the specified {@code reactionBuilder}, using the molecule builders
     * created by the specified {@code structureBuilderFactory}, starting at the
     * input node defined by the specified {@code node}.
     * 
     * @param node the input node
     * @param structureBuilderFactory the structure builder factory
     * @param reactionBuilder the reaction builder
     */
    public SkcReactionMoleculeParser(final SkcTreeNode node, final StructureBuilderFactory<A, B> structureBuilderFactory, final ReactionBuilder<A, B> reactionBuilder) {
        // Only stores the references; nothing is read from the node until parse is called.
        this.reactionBuilder = reactionBuilder;
        this.structureBuilderFactory = structureBuilderFactory;
        this.rootNode = node;
    }

    public void parse() throws MolFormatException {
        
        // Must run before the loop, because determineComponentType needs the end points and this
        // call also sets the arrow or reaction type on the builder; with no type-14 node the array
        // is empty.
        final DPoint3[] arrowPoints = findArrowPoints();

        for (final SkcTreeNode child : rootNode.getChildren()) {
            // structure nodes, except those whose object type property is 2
            if (child.getType() == 12 && (!child.hasProperty(59) || child.getProperty(59)[0] != 0x2)) {
                // Classification uses the normalized end points that parseArrow returned.
                final ComponentType componentType = determineComponentType(child, arrowPoints);
                final MoleculeBuilder componentBuilder = reactionBuilder.createComponentBuilder(componentType);
                
                final SkcMoleculeParser sub = new SkcMoleculeParser(child, componentBuilder, structureBuilderFactory);
                sub.parse();
                // Called after the sub-parser has filled the builder, once per component.
                componentBuilder.construct();
            }
        }
            
    }


    private DPoint3[] findArrowPoints() {
        DPoint3[] arrowPoints = new DPoint3[0];
        // The label lets the nested search leave both loops, so only the first arrow found in
        // child order is used and later arrows are ignored.
        outer:
        for (final SkcTreeNode child : rootNode.getChildren()) {
            if (child.getType() == 14) {
                arrowPoints = parseArrow(child);
                break;
            } else if (child.getType() == 12) {
                // Grouped arrow
                for (final SkcTreeNode grandChild : child.getChildren()) {
                    if (grandChild.getType() == 14) {
                        arrowPoints = parseArrow(grandChild);
                        break outer;
                    }
                }
            }
        }
        return arrowPoints;
    }
    
    private DPoint3[] parseArrow(final SkcTreeNode arrowNode) {

        final Iterator<Entry<Integer, byte[]>> iterator = arrowNode.getPropertyIterator();
        // Starts as two null slots that are replaced only when property 13 is present.
        DPoint3[] arrowPoints = new DPoint3[2];
        // Defaults for absent properties: style 1 leaves the point order unchanged in
        // normalizePoints, and type 0 with style 1 maps to DEFAULT.
        int style = 1;
        int type = 0;
        while (iterator.hasNext()) {
            final Entry<Integer, byte[]> entry = iterator.next();
            
            switch (entry.getKey()) {
            case 13:
                arrowPoints = readPointPair(entry.getValue());
                break;
                
            case 56:
                final byte[] styleBytes = entry.getValue();
                if (styleBytes.length > 0) {
                    // The byte is signed, so stored values from 0x80 up become negative and fall
                    // to the default branches of normalizePoints and toArrowType.
                    style = styleBytes[0];
                }
                break;

            case 220:
                // Also signed, so a stored 0xFF reads as -1, which toArrowType treats like 0.
                type = entry.getValue()[0];
                break;

            default:
                break;
            }
        }
        // Normalization happens before both the graphical output and the return, so classification
        // sees the same ordering as the drawn arrow.
        normalizePoints(arrowPoints, style);
        
        if (reactionBuilder instanceof GraphicalReactionBuilder) {
            final GraphicalObjectBuilder builder = ((GraphicalReactionBuilder) reactionBuilder).createGraphicalBuilder();
            // readPointPair already negated y, so negating again passes the scaler the coordinates
            // in their stored orientation; for example, stored y 40 became -40 and is passed as
            // 40.
            final DPoint3[] scaledArrowPoints = new DPoint3[] {
                SkcParserUtil.scale(arrowPoints[0].x, -arrowPoints[0].y, arrowPoints[0].z),
                SkcParserUtil.scale(arrowPoints[1].x, -arrowPoints[1].y, arrowPoints[1].z)
            };
            builder.setPolylinePoints(scaledArrowPoints);
            builder.setReactionArrowType(toArrowType(type, style));
            builder.add();
        } else {
            // Non-graphical builders get no arrow geometry, only the type; the returned points are
            // still used for classification.
            reactionBuilder.setReactionType(toReactionType(toArrowType(type, style)));
        }
        
        return arrowPoints;
    }





    /**
     * Determines the reaction component type of the specified
     * {@code molecule} node from the position of its center relative to the arrow.
     * 
     * @param molecule the molecule node to be analyzed
     * @param arrowPoints the end points of the reaction arrow
     * @return the component type of the molecule
     */
    private ComponentType determineComponentType(SkcTreeNode molecule, DPoint3[] arrowPoints) {
        // x and y hold coordinate sums and z the atom count, so dividing gives the mean; for
        // example, atoms read as (1,-2) and (3,-4) sum to (4,-6,2) and give centre (2,-3,0).
        final DPoint3 center = computeNodeCenter(molecule);
        center.x /= center.z;
        center.y /= center.z;
        // z is cleared so the centre is a plain 2D point before classification.
        center.z = 0;
        
        final ComponentType componentType = RxnMoleculeUtil.determineType(center, arrowPoints);
        return componentType;
    }

    // Sums the atom coordinates into x and y and the atom count into z.
    private DPoint3 computeNodeCenter(final SkcTreeNode molecule) {
        final DPoint3 center = new DPoint3(0, 0, 0);
        int atoms = 0;
        for (SkcTreeNode child : molecule.getChildren()) {
            if (child.getType() == 12) {
                // Nested groups are summed recursively, so atoms at any depth are counted.
                center.add(computeNodeCenter(child));
                
            } else if (child.getType() == 33) {
                // Type-33 nodes contribute both their own children and their property-22
                // coordinates, with each such property counted as one atom.
                center.add(computeNodeCenter(child));
                final Iterator<Entry<Integer, byte[]>> iterator = child.getPropertyIterator();
                while (iterator.hasNext()) {
                    final Entry<Integer, byte[]> entry = iterator.next();
                    if (entry.getKey() == 22) {
                        center.add(readPoint(entry.getValue()));
                        ++ atoms;
                    }
                }
            }
        }
        
        center.z += atoms;
        return center;
    }

    private DPoint3 readPoint(final byte[] coords) {
        // Bytes 0 to 4 and 4 to 8 are read as two 32-bit floats, unlike the 16-bit integers in
        // readPointPair; y is negated as for the arrow so both share one orientation.
        final double x = Float.intBitsToFloat(joinToInt(coords, 0, 4));
        final double y = Float.intBitsToFloat(joinToInt(coords, 4, 8));
        return new DPoint3(x, -y, 0);
    }

    /**
     * For styles 3 to 5 the points are ordered by rising x, with ties put in falling y order; for
     * example, (5,-3),(5,-1) is swapped to (5,-1),(5,-3). Style 2 is always swapped, and other
     * styles keep the order as read.
     */
    private void normalizePoints(DPoint3[] arrowPoints, int style) {
        switch (style) {
        case 0x3:
        case 0x4:
        case 0x5:
            if (arrowPoints[0].x > arrowPoints[1].x) {
                SkcParserUtil.swapPoints(arrowPoints);
            } else if (arrowPoints[0].x == arrowPoints[1].x && arrowPoints[0].y < arrowPoints[1].y) {
                SkcParserUtil.swapPoints(arrowPoints);
            }
            break;
            
        case 2: 
            SkcParserUtil.swapPoints(arrowPoints);
            break;
        }
    }

    private DPoint3[] readPointPair(final byte[] coords) {
        // Each coordinate is a two-byte integer at offsets 0, 2, 4 and 6.
        final double x1 = joinToInt(coords, 0, 2);
        final double y1 = joinToInt(coords, 2, 4);
        final double x2 = joinToInt(coords, 4, 6);
        final double y2 = joinToInt(coords, 6, 8);
        
        return new DPoint3[] {
                new DPoint3(x1, -y1, 0),
                new DPoint3(x2, -y2, 0),
        };
    }

    private ReactionType toReactionType(final ReactionArrowType arrowType) {
        // Relies on ReactionType having a constant with the same name as each arrow type
        // toArrowType returns; otherwise Enum.valueOf throws IllegalArgumentException.
        return ReactionType.valueOf(arrowType.name());
    }

    private ReactionArrowType toArrowType(final int type, final int style) {
        ReactionArrowType arrowType;
        
        // Type 1 and any unlisted value fall to DEFAULT; style 3 matters only for types -1, 0 and
        // 3, where it selects RESONANCE.
        switch (type) {
        case -1:
        case 0:
            if (style == 0x3) {
                arrowType = ReactionArrowType.RESONANCE;
            } else {
                arrowType = ReactionArrowType.DEFAULT;
            }
            break;
        case 2:
            arrowType = ReactionArrowType.RETROSYNTHETIC;
            break;
        case 3:
            if (style == 0x3) {
                arrowType = ReactionArrowType.RESONANCE;
            } else {
                arrowType = ReactionArrowType.RETROSYNTHETIC;
            }
            break;
        case 4:
            arrowType = ReactionArrowType.EQUILIBRIUM;
            break;
        default:
            arrowType = ReactionArrowType.DEFAULT;
            break;
        }
        return arrowType;
    }
    
}
