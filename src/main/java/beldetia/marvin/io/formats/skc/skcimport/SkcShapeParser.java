/*
 * Fills a graphical object builder from an SkC shape node and adds it. The constructor sets the
 * default line color, and parse then applies each known property in the node's iteration order, so
 * property 88 replaces that default. Node type 34 ignores the rectangle and background color
 * properties.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses a shape node of the SkC format into a {@link GraphicalObjectBuilder}.
 */
public class SkcShapeParser {
    
    private final transient GraphicalObjectBuilder graphicalBuilder;
    private final transient SkcTreeNode node;
    
    /** Creates a new instance of SkcShapeParser
     * @param gob The {@link GraphicalObjectBuilder} of the shape.
     * @param node The {@link SkcTreeNode} of the shape.
     * @param lineColor The default line {@link Color} of the shape.
     */
    public SkcShapeParser(final GraphicalObjectBuilder gob, final SkcTreeNode node, Color lineColor) {
        this.node = node;
        this.graphicalBuilder = gob;
        gob.setLineColor(lineColor);
    }
    
    /** Parses the properties of the shape node and adds the
     * {@link GraphicalObjectBuilder}.
     */
    public void parse() {
        Iterator atIt = node.getPropertyIterator();
        
        while (atIt.hasNext()) {
            Map.Entry<Integer, byte[]> entry = (Map.Entry) atIt.next();
            switch (entry.getKey()) {
                case 13:
                    // Type 34 nodes skip the rectangle property, as they skip background color
                    // below.
                    if (node.getType() != 34) {
                        DPoint3 points[] = parsePoints(entry.getValue());
                        graphicalBuilder.setTopLeftCoordinate(points[0]);
                        graphicalBuilder.setBottomRightCoordinate(points[1]);
                    }
                    break;
                case 247:
                    applyBracketType(entry.getValue());
                    break;
                case 15:
                    // Width and height use different divisors; a stored width of 884 gives an arc
                    // width of 2.0.
                    graphicalBuilder.setArcWidth(ConversionUtil.joinToInt(entry.getValue(), 0, 2) / 442.0);
                    graphicalBuilder.setArcHeight(ConversionUtil.joinToInt(entry.getValue(), 2, 4) / 340.0);
                    break;
                case 242:
                    applyBracketCorners(entry.getValue());
                    break;
                case 88:
                    graphicalBuilder.setLineColor(SkcParserUtil.parseColor(entry.getValue()));
                    break;
                case 5:
                    // Stored in tenths before scaling, as in the S-group bracket thickness.
                    int lineThickness = ConversionUtil.joinToInt(entry.getValue());
                    graphicalBuilder.setThickness(SkcParserUtil.scaleThickness(lineThickness / 10.0));
                    break;
                case 89:
                    if (node.getType() != 34) {
                        Color bgColor = SkcParserUtil.parseColor(entry.getValue());
                        graphicalBuilder.setBackgroundColor(bgColor);
                    }
                    break;
            }
        }
        
        graphicalBuilder.add();
    }
    
    private void applyBracketType(byte[] b) {
        GraphicalObjectBuilder.BracketType type;
        int data = ConversionUtil.joinToInt(b);
        if (data == 1) {
            type = GraphicalObjectBuilder.BracketType.ROUND;
        } else {
            type = GraphicalObjectBuilder.BracketType.SQUARE;
        }
        graphicalBuilder.setBracketType(type);
    }
    
    private void applyBracketCorners(byte[] b) {
        DPoint3[] bracketCoordinates = SkcParserUtil.parseBracketCoordinates(b);
        graphicalBuilder.setBracketCorners(bracketCoordinates);
    }
    
    /**
     * Reads four two-byte values at offsets 0, 2, 4 and 6 as x1, y1, x2 and y2, then scales them
     * into the top-left and bottom-right points with z set to 0.
     */
    private DPoint3[] parsePoints(byte[] b) {
        final double x1 = ConversionUtil.joinToInt(b, 0, 2);
        final double y1 = ConversionUtil.joinToInt(b, 2, 4);
        final double x2 = ConversionUtil.joinToInt(b, 4, 6);
        final double y2 = ConversionUtil.joinToInt(b, 6, 8);
        
        DPoint3[] points = new DPoint3[2];
        points[0] = SkcParserUtil.scale(x1, y1, 0.0d);
        points[1] = SkcParserUtil.scale(x2, y2, 0.0d);
        
        return points;
    }
    
}
