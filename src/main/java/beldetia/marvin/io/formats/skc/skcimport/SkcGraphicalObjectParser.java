/*
 * Walks the direct children of one SKC tree node and turns each recognized child type into a text
 * box, line, shape or bracket through the shared DocumentBuilder, handing lineColor to every
 * object parser. A child whose type is unknown, or whose case declines it, has its own children
 * tried once, except those of type 34 or 10. Type 10 children get a fresh parser of this class,
 * whose topLevel flag is the negation of SkcParserUtil.isItReaction for that child. That flag
 * decides whether type 14 children become lines, and it is passed negated to the text box parser.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.awt.Color;

/**
 * Graphical object parser.
 */
public class SkcGraphicalObjectParser<A, B> {

    private final transient SkcTreeNode node;
    private transient boolean topLevel = true;
    private final transient DocumentBuilder<A, B> documentBuilder;
    /**
     * Passed unchanged to every text box, line and shape parser, and to nested parsers of this
     * class.
     */
    private final transient Color lineColor;

    /**
     * Constructs new object.
     *
     * @param node node
     * @param documentBuilder document builder
     * @param topLevel topLevel
     * @param lineColor lineColor
     */
    public SkcGraphicalObjectParser(final SkcTreeNode node, final DocumentBuilder<A, B> documentBuilder, final boolean topLevel, final Color lineColor) {
        this.node = node;
        this.topLevel = topLevel;
        this.documentBuilder = documentBuilder;
        this.lineColor = lineColor;
    }

    /**
     * Parses graphical object and add it to SGroup/reaction.
     */
    public void parse() {
        for (SkcTreeNode child : node.getChildren()) {
            boolean isParsed = parseNode(child);
            // A child counts as unparsed when its type has no case, when it is type 14 under a
            // parser whose topLevel is false, or when it is type 34 without differing bracket
            // coordinates. Its children are then tried one level deep only.
            if (!isParsed) {
                if (child.hasChild()) {
                    for (SkcTreeNode grandChild : child.getChildren()) {
                        // Type 34 and type 10 grandchildren are skipped, so brackets and nested
                        // groups become objects only when they are direct children.
                        if (grandChild.getType() == 34 || grandChild.getType() == 10) {
                            continue;
                        }
                        parseNode(grandChild);
                    }
                }
            }
        }
    }

    /**
     * Parses particular node.
     *
     * @param child Tree node
     * @return true: node is parsed
     */
    private boolean parseNode(final SkcTreeNode child) {
        boolean isParsed = false;
        switch (child.getType()) {
            case 9:
                // The text box parser receives the inverse of topLevel as its last argument.
                SkcTextBoxParser skcTextBoxParser = new SkcTextBoxParser(documentBuilder.createTextBoxBuilder(), child, lineColor, !topLevel);
                skcTextBoxParser.parse();
                isParsed = true;
                break;
            case 10:
                boolean isReagent = SkcParserUtil.isItReaction(child);
                // isParsed is set even if the nested parser builds nothing, so this child's
                // children are handled only by the nested parser and not by the fallback loop in
                // parse.
                SkcGraphicalObjectParser<A, B> skcTextObjectParser = new SkcGraphicalObjectParser<>(child, documentBuilder, !isReagent, lineColor);
                skcTextObjectParser.parse();
                isParsed = true;
                break;
            case 14:
                // Under a parser whose topLevel is false, a type 14 child is left unparsed here
                // and its children go through the fallback loop in parse.
                if (topLevel) {
                    SkcLineParser skcLineParser = new SkcLineParser(documentBuilder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.LINE), child, lineColor);
                    skcLineParser.parse();
                    isParsed = true;
                }
                break;
            case 34:
                // A bracket whose coordinates do not differ is not built and is treated as
                // unparsed.
                if (SkcParserUtil.hasDifferentBracketCoordinates(child)) {
                    SkcShapeParser bracketData = new SkcShapeParser(documentBuilder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.BRACKET), child, lineColor);
                    bracketData.parse();
                    isParsed = true;
                }
                break;
            case 2:
                SkcShapeParser rectParser = new SkcShapeParser(documentBuilder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.RECTANGLE), child, lineColor);
                rectParser.parse();
                isParsed = true;
                break;
            case 3:
                SkcShapeParser roundedRectParser = new SkcShapeParser(documentBuilder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.ROUNDEDRECTANGLE), child, lineColor);
                roundedRectParser.parse();
                isParsed = true;
                break;
            case 6:
                SkcShapeParser ellipseParser = new SkcShapeParser(documentBuilder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.ELLIPSE), child, lineColor);
                ellipseParser.parse();
                isParsed = true;
                break;
            case 4:
            // Types 4, 8 and 24 become lines regardless of topLevel, unlike type 14.
            case 8:
            case 24:
                SkcLineParser straightParser = new SkcLineParser(documentBuilder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.LINE), child, lineColor);
                straightParser.parse();
                isParsed = true;
                break;
        }
        return isParsed;
    }
}
