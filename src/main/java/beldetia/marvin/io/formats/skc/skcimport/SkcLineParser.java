/*
 * Builds one line-like graphical object, which may be a straight line, a polyline or an arc, from
 * an SKC tree node. parse walks the node's properties once. It stores arrow side, arrow type, line
 * style, arrow size and dashed state in fields, while thickness, color, points and arc angle go
 * straight to the builder. After the loop, applyArrows combines the stored fields into head and
 * tail arrow types, but only if a line style property was present and arrowSide is not 0. Point
 * order is decided in parseLinePoints from the fields set at that moment, so property iteration
 * order can affect it.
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
 * Line parser for SKC parser.
 */
public class SkcLineParser {

    private final transient GraphicalObjectBuilder builder;
    private final transient SkcTreeNode node;
    /**
     * -1 marks an arrow side that was never read. Because it is not 0, applyArrows still runs, and
     * the default branches then set both ends.
     */
    private transient int arrowSide = -1;
    /**
     * Stays 0.0 unless property 229 is read, and is copied to every arrow end that receives a
     * type.
     */
    private transient double arrowLength;
    private transient double arrowWidth;
    /**
     * -1 marks an arrow type that was never read; applyArrows then picks the arrow shape from
     * lineStyle alone.
     */
    private transient int arrowType = -1;
    /**
     * Defaults to 0 when property 57 is absent, and 0 is below the limit of 6 that parseLinePoints
     * checks.
     */
    private transient int lineStyle;
    /**
     * The last value read from property 6 or 84 wins; only a stored 1 makes it true.
     */
    private transient boolean dashed;

    /**
     * Constructs a new object.
     *
     * @param builder Builder object
     * @param node Tree node
     * @param color Color the new line has.
     */
    public SkcLineParser(final GraphicalObjectBuilder builder, final SkcTreeNode node, final Color color) {
        this.builder = builder;
        this.node = node;
        // This color is the default; a property 88 met in parse overrides it.
        builder.setLineColor(color);
    }

    /**
     * Parses a Polyline object.
     */
    public void parse() {
        // Set only by property 57; without it applyArrows never runs and no arrow types are set.
        boolean explicitLineStyle = false;
        Iterator propertyIterator = node.getPropertyIterator();

        while (propertyIterator.hasNext()) {

            Map.Entry entry = (Map.Entry) propertyIterator.next();

            switch ((Integer) entry.getKey()) {
                case 57:
                    explicitLineStyle = true;
                    parseLineStyle((byte[]) entry.getValue());
                    break;
                case 56:
                    parseArrowSide((byte[]) entry.getValue());
                    break;
                case 220:
                    parseArrowType((byte[]) entry.getValue());
                    break;
                case 229:
                    parseArrowSize((byte[]) entry.getValue());
                    break;
                case 5:
                    parseThickness((byte[]) entry.getValue());
                    break;
                case 88:
                    parseColor((byte[]) entry.getValue());
                    break;
                case 13:
                case 17:
                    // Keys 13 and 17 share one branch whose source is chosen by presence rather
                    // than by key. Property 205 is tried first, then 17 as a polyline, and
                    // otherwise this entry's value is read as two points. A node holding both 13
                    // and 17 runs this branch twice.
                    if (node.hasProperty(205)) {
                        parseLinePoints(node.getProperty(205));
                    } else if (node.hasProperty(17)) {
                        parsePolyline(node.getProperty(17));
                    } else {
                        parseLinePoints((byte[]) entry.getValue());
                    }
                    break;
                case 205:
                    // When property 205 is present, key 205 yields an arc angle, and the 13/17
                    // branch also reads the same bytes as two end points.
                    parseArc((byte[]) entry.getValue());
                    break;
                case 6:
                case 84:
                    parseDashed((byte[]) entry.getValue());
                    break;
            }
        }

        // Runs after the loop, so arrow side, type, style, size and dashed state are all known
        // whatever order the properties came in.
        if (explicitLineStyle && arrowSide != 0) {
            applyArrows();
        }

        builder.add();
    }

    /**
     * Parses the polyline points of the object.
     *
     * @param property property
     */
    private void parsePolyline(final byte[] property) {
        // Bytes 2-3 hold the point count n, and from byte 4 on each point takes four bytes: two
        // for x and two for y. For n = 3 the loop visits i = 4, 8 and 12 and fills points[0] to
        // points[2], so the array needs at least 16 bytes.
        int numberOfPoints = ConversionUtil.joinToInt(property, 2, 4);
        DPoint3[] points = new DPoint3[numberOfPoints];
        for (int i = 4; i < numberOfPoints * 4 + 4; i = i + 4) {
            DPoint3 polyPoint = new DPoint3(ConversionUtil.joinToInt(property, i, i + 2), ConversionUtil.joinToInt(property, i + 2, i + 4), 0);
            DPoint3 poly3DPoint = SkcParserUtil.scale(polyPoint.x, polyPoint.y, 0);
            points[(i / 4) - 1] = poly3DPoint;
        }
        builder.setPolylinePoints(points);
    }

    /**
     * Parses the angle of an arc.
     *
     * @param arcPoints The byte array of the four arc points.
     */
    private void parseArc(final byte[] arcPoints) {
        // Sixteen bytes give four points of two 2-byte coordinates each. They are passed unscaled
        // to calculateAngle, and the builder receives the negated angle.
        DPoint3 p1 = new DPoint3(ConversionUtil.joinToInt(arcPoints, 0, 2), ConversionUtil.joinToInt(arcPoints, 2, 4), 0);
        DPoint3 p2 = new DPoint3(ConversionUtil.joinToInt(arcPoints, 4, 6), ConversionUtil.joinToInt(arcPoints, 6, 8), 0);
        DPoint3 p3 = new DPoint3(ConversionUtil.joinToInt(arcPoints, 8, 10), ConversionUtil.joinToInt(arcPoints, 10, 12), 0);
        DPoint3 p4 = new DPoint3(ConversionUtil.joinToInt(arcPoints, 12, 14), ConversionUtil.joinToInt(arcPoints, 14, 16), 0);
        double arcAngle = SkcParserUtil.calculateAngle(p1, p2, p3, p4);
        builder.setArcAngle(-arcAngle);
    }

    /**
     * Parses dashed style of an object.
     *
     * @param dashedType dashedType
     */
    private void parseDashed(final byte[] dashedType) {
        if (ConversionUtil.joinToInt(dashedType) == 1) {
            dashed = true;
        } else {
            dashed = false;
        }
    }

    /**
     * Parses the arrow type from the CXNP arrow type and line style.
     */
    private void applyArrows() {

        // Arrow types 2, 3 and 4 pick retrosynthetic, full or equilibrium arrows directly. Types
        // -1 and 0 fall back to lineStyle, where 10 to 14 give half arrows and any other value
        // gives full arrows. Example: arrowType -1, lineStyle 12 and arrowSide 1 call
        // setHalfArrows, which sets only a HALFLEFT head.
        switch (arrowType) {
            case 2:
                setRetrosyntheticArrows();
                break;
            case 3:
                setFullArrows();
                break;
            case 4:
                setEquilibriumArrows();
                break;
            case -1:
                switch (lineStyle) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        setFullArrows();
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        setHalfArrows();
                        break;
                    default:
                        setFullArrows();
                        break;
                }
                break;
            case 0:
                // Under arrow type 0, arrow side 5 alone selects equilibrium arrows, before
                // lineStyle is checked.
                if (arrowSide == 5) {
                    setEquilibriumArrows();
                } else {
                    switch (lineStyle) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            setFullArrows();
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            setHalfArrows();
                            break;
                        default:
                            setFullArrows();
                            break;
                    }
                }
                break;
            default:
                // Any other arrow type value gets full arrows.
                setFullArrows();
                break;
        }
    }

    /**
     * Sets equilibrium arrows.
     */
    private void setEquilibriumArrows() {
        // Equilibrium arrows set both ends whatever arrowSide holds.
        builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.EQUILIBRIUM);
        builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.CLOSED);
        builder.setTailArrowWidth(arrowWidth);
        builder.setTailArrowLength(arrowLength);
        builder.setHeadArrowWidth(arrowWidth);
        builder.setHeadArrowLength(arrowLength);
    }

    /**
     * Sets half arrows.
     */
    private void setHalfArrows() {

        // Side 1 sets only the head and side 2 only the tail; any other side, including the unset
        // -1, sets both.
        switch (arrowSide) {
            case 1:
                builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.HALFLEFT);
                builder.setHeadArrowWidth(arrowWidth);
                builder.setHeadArrowLength(arrowLength);
                break;
            case 2:
                builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.HALFRIGHT_BACK);
                builder.setTailArrowWidth(arrowWidth);
                builder.setTailArrowLength(arrowLength);
                break;
            default:
                builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.HALFLEFT);
                builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.HALFLEFT_BACK);
                builder.setTailArrowWidth(arrowWidth);
                builder.setTailArrowLength(arrowLength);
                builder.setHeadArrowWidth(arrowWidth);
                builder.setHeadArrowLength(arrowLength);
                break;
        }
    }

    /**
     * Sets full arrows.
     */
    private void setFullArrows() {

        // For side 2, a dashed line gets a DASHED head instead of a tail arrow, and
        // parseLinePoints reverses the point order for the matching dashed side-2 cases.
        switch (arrowSide) {
            case 1:
                if (dashed) {
                    builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.DASHED);
                    builder.setHeadArrowWidth(arrowWidth);
                    builder.setHeadArrowLength(arrowLength);
                } else {
                    builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.FULL);
                    builder.setHeadArrowWidth(arrowWidth);
                    builder.setHeadArrowLength(arrowLength);
                }
                break;
            case 2:
                if (dashed) {
                    builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.DASHED);
                    builder.setHeadArrowWidth(arrowWidth);
                    builder.setHeadArrowLength(arrowLength);
                } else {
                    builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.FULL_BACK);
                    builder.setTailArrowWidth(arrowWidth);
                    builder.setTailArrowLength(arrowLength);
                }
                break;
            default:
                builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.FULL);
                builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.FULL_BACK);
                builder.setTailArrowWidth(arrowWidth);
                builder.setTailArrowLength(arrowLength);
                builder.setHeadArrowWidth(arrowWidth);
                builder.setHeadArrowLength(arrowLength);
        }
    }

    /**
     * Sets retrosynthetic arrows.
     */
    private void setRetrosyntheticArrows() {

        // Sides 1 and 2 give the same retrosynthetic head with a CLOSED tail, and parseLinePoints
        // reverses the points for side 2. Other sides fall back to full arrows at both ends.
        switch (arrowSide) {
            case 1:
            case 2:
                builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.RETROSYNTHETIC);
                builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.CLOSED);
                builder.setTailArrowWidth(arrowWidth);
                builder.setTailArrowLength(arrowLength);
                builder.setHeadArrowWidth(arrowWidth);
                builder.setHeadArrowLength(arrowLength);
                break;
            default:
                builder.setHeadArrowType(GraphicalObjectBuilder.ArrowType.FULL);
                builder.setTailArrowType(GraphicalObjectBuilder.ArrowType.FULL_BACK);
                builder.setTailArrowWidth(arrowWidth);
                builder.setTailArrowLength(arrowLength);
                builder.setHeadArrowWidth(arrowWidth);
                builder.setHeadArrowLength(arrowLength);
                break;
        }
    }

    /**
     * Parses the line style property.
     *
     * @param lineStyleProperty The byte array of the line style property.
     */
    private void parseLineStyle(final byte[] lineStyleProperty) {
        this.lineStyle = ConversionUtil.joinToInt(lineStyleProperty);
    }

    /**
     * Parses the arrow side property.
     *
     * @param arrowSideProperty The byte array of the arrow side property.
     */
    private void parseArrowSide(final byte[] arrowSideProperty) {
        this.arrowSide = ConversionUtil.joinToInt(arrowSideProperty);
    }

    /**
     * Parses the arrow type property.
     *
     * @param sgroupArrowType The byte array of the arrow type property.
     */
    private void parseArrowType(final byte[] sgroupArrowType) {
        this.arrowType = ConversionUtil.joinToInt(sgroupArrowType);
    }

    /**
     * Parses the arrow size of the sgroup which determines the scale of the
     * arrow.
     *
     * @param arrowSize arrowSize
     */
    private void parseArrowSize(final byte[] arrowSize) {
        // Bytes 0-1 hold the length and bytes 2-3 the width, each divided by 10 before scaling, so
        // a raw 35 becomes 3.5.
        this.arrowLength = SkcParserUtil.scaleArrowLength((double) ConversionUtil.joinToInt(arrowSize, 0, 2) / 10);
        this.arrowWidth = SkcParserUtil.scaleArrowWidth((double) ConversionUtil.joinToInt(arrowSize, 2, 4) / 10);
    }

    /**
     * Parses the line thickness of the object.
     *
     * @param lineThickness The byte array of the line thickness property.
     */
    private void parseThickness(final byte[] lineThickness) {
        // There is no default-value check here, so every thickness property reaches the builder. A
        // raw 20 is passed to scaleThickness as 2.0.
        double thickness = SkcParserUtil.scaleThickness((double) ConversionUtil.joinToInt(lineThickness) / 10);
        builder.setThickness(thickness);
    }

    /**
     * Parses the color of the graphical object.
     *
     * @param colorProperty The byte array of the color property.
     */
    private void parseColor(final byte[] colorProperty) {
        Color color = SkcParserUtil.parseColor(colorProperty);
        builder.setLineColor(color);
    }

    /**
     * Parses line points of the object.
     *
     * @param linePointsProperty The byte array of the line points property.
     */
    private void parseLinePoints(final byte[] linePointsProperty) {
        // Bytes 0-7 hold x1, y1, x2 and y2 as 2-byte values, which are scaled into the two end
        // points.
        double x1 = ConversionUtil.joinToInt(linePointsProperty, 0, 2);
        double y1 = ConversionUtil.joinToInt(linePointsProperty, 2, 4);
        double x2 = ConversionUtil.joinToInt(linePointsProperty, 4, 6);
        double y2 = ConversionUtil.joinToInt(linePointsProperty, 6, 8);
        DPoint3 p1 = SkcParserUtil.scale(x1, y1, 0);
        DPoint3 p2 = SkcParserUtil.scale(x2, y2, 0);
        DPoint3[] points = {p1, p2};
        // Reversal uses the fields as set so far, so arrow properties iterated after the points do
        // not affect it. Example: arrowType 2 with arrowSide 2 reverses, and so does a dashed line
        // with arrowSide 2 and either arrowType 3, or arrowType 0 or -1 with lineStyle below 6.
        if ((arrowType == 2 && arrowSide == 2)
                || (dashed && arrowSide == 2 && (arrowType == 3 || ((arrowType == 0 || arrowType == -1) && lineStyle < 6)))) {
            SkcParserUtil.swapPoints(points);
        }
        // Points from a node holding property 205 are reversed again; if the condition above also
        // held, the two swaps cancel and the original order is kept.
        if (node.hasProperty(205)) {
            SkcParserUtil.swapPoints(points);
        }
        builder.setPolylinePoints(points);
    }
}
