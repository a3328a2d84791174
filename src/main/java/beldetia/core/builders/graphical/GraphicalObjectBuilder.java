package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;

/**
 * Builds a graphics object: a line, an arrow, a bracket or a shape. The object is made by
 * {@link #add()}.
 */
public interface GraphicalObjectBuilder {

    /**
     * The kinds of objects.
     */
    enum GraphicalObjects {
        LINE, BRACKET, RECTANGLE, ROUNDEDRECTANGLE, ELLIPSE
    }

    /**
     * The heads of a line. The BACK kinds are drawn on the tail; CLOSED is a tail with no head.
     */
    enum ArrowType {
        FULL, FULL_BACK, HALFLEFT, HALFLEFT_BACK, HALFRIGHT_BACK, DASHED, RETROSYNTHETIC,
        EQUILIBRIUM, CLOSED
    }

    /**
     * The kinds of brackets.
     */
    enum BracketType {
        ROUND, SQUARE
    }

    /**
     * The kinds of reaction arrows.
     */
    enum ReactionArrowType {
        DEFAULT, EQUILIBRIUM, RESONANCE, RETROSYNTHETIC
    }

    void setLineColor(Color color);

    void setThickness(double thickness);

    void setPolylinePoints(DPoint3[] points);

    /**
     * @param angle the angle of the arc in degrees, 0 for a straight line
     */
    void setArcAngle(double angle);

    void setHeadArrowType(ArrowType type);

    void setHeadArrowWidth(double width);

    void setHeadArrowLength(double length);

    void setTailArrowType(ArrowType type);

    void setTailArrowWidth(double width);

    void setTailArrowLength(double length);

    void setTopLeftCoordinate(DPoint3 point);

    void setBottomRightCoordinate(DPoint3 point);

    void setArcWidth(double width);

    void setArcHeight(double height);

    void setBackgroundColor(Color color);

    void setBracketType(BracketType type);

    /**
     * @param corners the corners of the bracket pair
     */
    void setBracketCorners(DPoint3[] corners);

    void setReactionArrowType(ReactionArrowType type);

    /**
     * Adds the object.
     */
    void add();
}
