/*
 * Builds one graphics object and adds it to a document, to an S-group as a bracket, or to a
 * reaction as its arrow, depending on the constructor used. All setters only store values, and
 * add() turns them into the matching polyline shape, so any setter not called keeps its default:
 * no points, corners at the origin, zero thickness and no arrow heads. Each array of arrow
 * settings keeps the tail end at index 0 and the head end at index 1, matching the end numbers the
 * polyline uses. The reaction path reads only the first and last point and the reaction arrow type
 * and ignores the other settings.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.Color;

/**
 * Builds a graphics object of a document, the brackets of an S-group, or the arrow of a reaction.
 * Arrow heads become the arrow flags of {@link MPolyline}: bit 1 turns a head back, bits 2 and 4
 * cut it in half, 0x08 and 0x10 draw the retrosynthetic and the equilibrium head. A DASHED head
 * is drawn full, as the polyline has no dashed head.
 */
public class DefaultGraphicalObjectBuilder implements GraphicalObjectBuilder {

    /**
     * Null only for the reaction constructor, whose add() returns before the switch on this field.
     */
    private final GraphicalObjects type;
    private final MDocument document;
    private final Sgroup sgroup;
    private final RxnMolecule reaction;
    private Color lineColor;
    private Color background;
    private double thickness;
    /**
     * Starts empty, so a line built without points gets an empty point array.
     */
    private DPoint3[] points = new DPoint3[0];
    private double arcAngle;
    /**
     * Index 0 is the tail and index 1 the head, the same order createLine passes to the polyline
     * as end numbers.
     */
    private final ArrowType[] arrowTypes = new ArrowType[2];
    private final double[] arrowWidths = new double[2];
    private final double[] arrowLengths = new double[2];
    private DPoint3 topLeft = new DPoint3();
    private DPoint3 bottomRight = new DPoint3();
    private double arcWidth;
    private double arcHeight;
    private BracketType bracketType;
    private DPoint3[] bracketCorners;
    private ReactionArrowType reactionArrowType;

    /**
     * Builds an object of the document.
     *
     * @param type the kind of the object
     * @param document the document
     */
    public DefaultGraphicalObjectBuilder(GraphicalObjects type, MDocument document) {
        this(type, document, null, null);
    }

    /**
     * Builds the brackets of an S-group.
     *
     * @param sgroup the S-group
     */
    public DefaultGraphicalObjectBuilder(Sgroup sgroup) {
        this(GraphicalObjects.BRACKET, null, sgroup, null);
    }

    /**
     * Builds the arrow of a reaction.
     *
     * @param reaction the reaction
     */
    public DefaultGraphicalObjectBuilder(RxnMolecule reaction) {
        this(null, null, null, reaction);
    }

    private DefaultGraphicalObjectBuilder(GraphicalObjects type, MDocument document, Sgroup sgroup,
                                          RxnMolecule reaction) {
        this.type = type;
        this.document = document;
        this.sgroup = sgroup;
        this.reaction = reaction;
    }

    @Override
    public void setLineColor(Color color) {
        this.lineColor = color;
    }

    @Override
    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    @Override
    public void setPolylinePoints(DPoint3[] points) {
        this.points = points;
    }

    @Override
    public void setArcAngle(double angle) {
        this.arcAngle = angle;
    }

    @Override
    public void setHeadArrowType(ArrowType type) {
        arrowTypes[1] = type;
    }

    @Override
    public void setHeadArrowWidth(double width) {
        arrowWidths[1] = width;
    }

    @Override
    public void setHeadArrowLength(double length) {
        arrowLengths[1] = length;
    }

    @Override
    public void setTailArrowType(ArrowType type) {
        arrowTypes[0] = type;
    }

    @Override
    public void setTailArrowWidth(double width) {
        arrowWidths[0] = width;
    }

    @Override
    public void setTailArrowLength(double length) {
        arrowLengths[0] = length;
    }

    @Override
    public void setTopLeftCoordinate(DPoint3 point) {
        this.topLeft = point;
    }

    @Override
    public void setBottomRightCoordinate(DPoint3 point) {
        this.bottomRight = point;
    }

    @Override
    public void setArcWidth(double width) {
        this.arcWidth = width;
    }

    @Override
    public void setArcHeight(double height) {
        this.arcHeight = height;
    }

    @Override
    public void setBackgroundColor(Color color) {
        this.background = color;
    }

    @Override
    public void setBracketType(BracketType type) {
        this.bracketType = type;
    }

    /**
     * @param corners the corners of the bracket pair: top left, bottom left, bottom right,
     *        top right
     */
    @Override
    public void setBracketCorners(DPoint3[] corners) {
        this.bracketCorners = corners;
    }

    @Override
    public void setReactionArrowType(ReactionArrowType type) {
        this.reactionArrowType = type;
    }

    @Override
    public void add() {
        // A reaction arrow keeps just its two ends: with points {a, b, c} the arrow runs from a to
        // c; the arrow type replaces the stored one only when set.
        if (reaction != null) {
            reaction.setReactionArrow(new DPoint3[] {points[0], points[points.length - 1]});
            if (reactionArrowType != null) {
                reaction.setReactionArrowType(reactionArrowType.name());
            }
            return;
        }
        MPolyline object;
        switch (type) {
            case LINE:
                object = createLine();
                break;
            case BRACKET:
                object = createBracket();
                break;
            case ROUNDEDRECTANGLE:
                // Arc width and height are stored as string attributes on the rounded rectangle
                // rather than passed to its constructor.
                object = new MRoundedRectangle(new MPoint(topLeft), new MPoint(bottomRight), lineColor, background);
                object.setAttribute("arcWidth", Double.toString(arcWidth));
                object.setAttribute("arcHeight", Double.toString(arcHeight));
                break;
            case ELLIPSE:
                object = new MEllipse(new MPoint(topLeft), new MPoint(bottomRight), lineColor);
                object.setBackground(background);
                break;
            // Any type not named above, RECTANGLE included, becomes a plain rectangle.
            default:
                object = new MRectangle(new MPoint(topLeft), new MPoint(bottomRight), lineColor, background);
                break;
        }
        // A thickness of zero or below leaves the object with its own default thickness.
        if (thickness > 0) {
            object.setThickness(thickness);
        }
        // The S-group constructor fixes the type to BRACKET, so on this path the object built is
        // always an MBracket and the cast holds.
        if (sgroup != null) {
            sgroup.addBracket((MBracket) object);
        } else {
            document.addObject(object);
        }
    }

    private MPolyline createLine() {
        MPoint[] linePoints = new MPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            linePoints[i] = new MPoint(points[i]);
        }
        MPolyline line = new MPolyline();
        line.setPoints(linePoints);
        line.setColor(lineColor);
        line.setArcAngle(arcAngle);
        for (int end = 0; end < 2; end++) {
            // An end with no type or a CLOSED type gets no flags, width or length, keeping the
            // polyline's default head for that end.
            if (arrowTypes[end] != null && arrowTypes[end] != ArrowType.CLOSED) {
                line.setArrowFlags(end, arrowFlags(arrowTypes[end]));
                line.setArrowWidth(end, arrowWidths[end]);
                line.setArrowLength(end, arrowLengths[end]);
            }
        }
        return line;
    }

    /**
     * Combines the bits described for the class, for example HALFLEFT_BACK gives 1 | 2 = 3; every
     * type not listed, DASHED and FULL among them, gives 0, a full head.
     */
    private static int arrowFlags(ArrowType type) {
        switch (type) {
            case FULL_BACK:
                return 1;
            case HALFLEFT:
                return 2;
            case HALFLEFT_BACK:
                return 1 | 2;
            case HALFRIGHT_BACK:
                return 1 | 4;
            case RETROSYNTHETIC:
                return 0x08;
            case EQUILIBRIUM:
                return 0x10;
            default:
                return 0;
        }
    }

    private MBracket createBracket() {
        MBracket bracket;
        // With corners given, the bracket spans corner 0, top left, to corner 2, bottom right, and
        // the other two corners are not used; without corners the top-left and bottom-right
        // coordinates are used.
        if (bracketCorners != null) {
            bracket = new MBracket(new MPoint(bracketCorners[0]), new MPoint(bracketCorners[2]), lineColor);
        } else {
            bracket = new MBracket(new MPoint(topLeft), new MPoint(bottomRight), lineColor);
        }
        // Only SQUARE gives square brackets; any other type, or none set, gives round ones.
        bracket.setType(bracketType == BracketType.SQUARE ? MBracket.T_SQUARE : MBracket.T_ROUND);
        return bracket;
    }
}
