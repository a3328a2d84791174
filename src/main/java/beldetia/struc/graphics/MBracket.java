package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bracket graphical object: round, square, braces or chevrons, drawn on both
 * sides (T_DOUBLE) or on one side (T_SINGLE) of a rectangle.
 *
 * Bracket points:
 * <pre>
 *      p0  \  p1
 *      |   (  |
 *      |   )  |
 *      p3  /  p2
 * </pre>
 *
 * Brackets do not support background.
 *
 */
public class MBracket extends MRectangle {

    private static final long serialVersionUID = -5775562691065011181L;

    /**
     * Types of parentheses (brackets): round, square, braces and chevrons.
     *<pre>
     * <table border="1" cellpadding="2">
     *  <tr>
     *      <th>T_ROUND</th> <td>parentheses "()"</td>
     *  </tr>
     *  <tr>
     *      <th>T_SQUARE</th> <td>square brackets "[]"</td>
     *  </tr>
     *  <tr>
     *      <th>T_BRACES</th> <td>curly braces "{}"</td>
     *  </tr>
     *  <tr>
     *      <th>T_CHEVRONS</th> <td>chevrons "&lt;&gt;"</td>
     *  </tr>
     *</table>
     *</pre>
     */
    public final static int T_ROUND = 0;
    public final static int T_SQUARE = 1;
    public final static int T_BRACES = 2;
    public final static int T_CHEVRONS = 3;

    private int bracketType = T_ROUND;

    private int bracketOrientation = T_DOUBLE;


    public final static int T_SINGLE  = 4;
    public final static int T_DOUBLE  = 5;
    /**
     * Brackets have no background.
     *
     * @return false
     */
    @Override
    public boolean hasBackground() {
        return false;
    }

/*************************************** Constructors ********************************************/

    /**
     * Creates a round bracket with both points at the origin.
     */
    public MBracket() {
        this(new MPoint(0, 0, 0), new MPoint(0, 0, 0));
    }

    /**
     * Creates a round bracket object that is determined by two points.
     *
     * @param p1 a corner point of the rectangle of the bracket
     * @param p2 the opposite corner point of the rectangle of the bracket
     */
    public MBracket(final MPoint p1, final MPoint p2) {
        this(p1, p2, null);
    }

    /**
     * Creates a bracket object that is determined by two points
     * and a color.
     *
     * @param p1 a corner point of the rectangle of the bracket
     * @param p2 the opposite corner point of the rectangle of the bracket
     * @param color The foreground color of the bracket.
     */
    public MBracket(final MPoint p1, final MPoint p2, final Color color) {
        super(p1, p2, color, null);
    }

    /**
     * Copy constructor.
     * @param bracket Template to clone from
     */
    protected MBracket(final MBracket bracket) {
        super(bracket);
        this.bracketType = bracket.bracketType;
        this.bracketOrientation = bracket.bracketOrientation;
    }

/************************************ manipulate ***********************************************/

    /**
     * @see beldetia.struc.graphics.MRectangle#copyProperties(beldetia.struc.graphics.MRectangle)
     */
    public void copyProperties(MBracket o) {
        // Copies from this into o. This overloads rather than overrides, so a call with an
        // MRectangle-typed argument runs only the superclass version.
        super.copyProperties(o);
        o.bracketType  = this.bracketType;
        o.bracketOrientation  = this.bracketOrientation;
    }

    /**
     * Returns the type of the bracket.
     *
     * @return Type of the bracket: T_ROUND, T_SQUARE, T_BRACES, T_CHEVRONS.
     */
    public int getType() {
        return this.bracketType;
    }

    /**
     * Sets the type of the bracket.
     * @param bracketType Type of the bracket: T_ROUND, T_SQUARE, T_BRACES, T_CHEVRONS
     */
    public void setType(int bracketType) {
        this.bracketType = bracketType;
    }

    @Override
    public MBracket clone(){
        MBracket result = (MBracket)super.clone();
        result.bracketType = this.bracketType;
        result.bracketOrientation = this.bracketOrientation;
        return result;
    }

    @Override
    public void transform(CTransform3D tr, int dim, CTransform3D atom_tr) {
        super.transform(tr, dim, atom_tr);
        // A mirroring transformation reverses the bracket
        if (tr.determinant()< 0 || tr.determinant2D() < 0) {
            reverse();
        }
    }

    @Override
    public void addAttributeKeys(List<String> attributeKeys) {
        super.addAttributeKeys(attributeKeys);
        attributeKeys.add("type");
        attributeKeys.add("orientation");
    }

    @Override
    public String getAttribute(String key) {
        if (key.equalsIgnoreCase("type")) {
            final int bt = this.bracketType;
            if (bt == T_ROUND) {
                return "ROUND";
            } else if (bt == T_SQUARE) {
                return "SQUARE";
            } else if (bt == T_BRACES) {
                return "BRACES";
            } else if (bt == T_CHEVRONS) {
                return "CHEVRONS";
            } else {
                // Only the four type constants have names; any other value stored through setType
                // makes this throw.
                throw new RuntimeException("invalid bracket type value " + bt);
            }
        } else if (key.equalsIgnoreCase("orientation")) {
            if (this.bracketOrientation == T_DOUBLE) {
                return "DOUBLE";
            } else if (this.bracketOrientation == T_SINGLE) {
                return "SINGLE";
            } else {
                throw new RuntimeException("invalid orientation type value ");
            }
        }
        return super.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, String val) {
        // Keys match ignoring case, but values must be exact upper-case names.
        if (key.equalsIgnoreCase("type")) {
            final int bt;
            if (val.equals("ROUND")) {
                bt = T_ROUND;
            } else if (val.equals("SQUARE")) {
                bt = T_SQUARE;
            } else if (val.equals("BRACES")) {
                bt = T_BRACES;
            } else if (val.equals("CHEVRONS")) {
                bt = T_CHEVRONS;
            } else {
                throw new IllegalArgumentException("unknown bracket type " + val);
            }
            this.bracketType = bt;
        } else if (key.equalsIgnoreCase("orientation")) {
            if (val.equals("DOUBLE")) {
                this.bracketOrientation = T_DOUBLE;
            } else if (val.equals("SINGLE")) {
                this.bracketOrientation = T_SINGLE;
            } else {
                throw new IllegalArgumentException("unknown orientation type " + val);
            }
        } else {
            super.setAttribute(key, val);
        }
    }

    /**
     * Returns the orientation of the bracket.
     *
     * @return Orientation of the bracket: T_SINGLE or T_DOUBLE
     */
    public int getBracketOrientation() {
        return this.bracketOrientation;
    }

    /**
     * Sets the orientation of the bracket.
     *
     * @param orient Orientation of the bracket: T_SINGLE or T_DOUBLE
     */
    public void setBracketOrientation(int orient) {
        this.bracketOrientation = orient;
    }

    public boolean enclosesPoint(double px, double py) {
        final DPoint3 p1 = this.getPoint(0).getLocation();
        final DPoint3 p2 = this.getPoint(1).getLocation();
        final DPoint3 p3 = this.getPoint(2).getLocation();
        final DPoint3 p4 = this.getPoint(3).getLocation();

        final Line2D.Double top = new Line2D.Double(p1.x, p1.y,
                                                    p2.x, p2.y);
        final Line2D.Double bottom = new Line2D.Double(p3.x, p3.y,
                                                       p4.x, p4.y);
        final Line2D.Double left = new Line2D.Double(p1.x, p1.y,
                                                     p4.x, p4.y);
        final Line2D.Double right = new Line2D.Double(p2.x, p2.y,
                                                      p3.x, p3.y);
        final double height = p1.distance(p2);
        final double width = p3.distance(p2);

        final double dtop = top.ptLineDist(px, py);
        final double dright = right.ptLineDist(px, py);
        final double dbottom = bottom.ptLineDist(px, py);
        final double dleft = left.ptLineDist(px, py);
        // Inside means within the right side's length (points 1 to 2) of both the top and bottom
        // lines, and within the top side's length (points 0 to 1) of both the left and right
        // lines. ptLineDist measures to the infinite lines.
        return (dtop <= width && dbottom <= width &&
                dright <= height && dleft <= height);
    }

/**************************************** GraphObject comp *************************************/

    /**
     * @see beldetia.struc.graphics.MRectangle#getVisiblePointRefCount()
     */
    public int getVisiblePointRefCount() {
        // A double bracket has six handles: four corners and two side midpoints.
        return (bracketOrientation == T_SINGLE) ? 2 : 6;
    }

    public MPoint getVisiblePointRef(int i, CTransform3D tr) {
        int point_num = i;
        // A single bracket shows only the left side, so handle 1 maps to corner 3.
        if (bracketOrientation == T_SINGLE) {
            if (i == 0) {
                point_num = 0;
            } else if (i == 1) {
                point_num = 3;
            }
        }
        double x, y, z;
        // Indices below 4 are the corners; 4 is the midpoint of points 0 and 3, and 5 the midpoint
        // of points 1 and 2. For example, point 0 at (0,0) and point 3 at (0,4) put point 4 at
        // (0,2).
        if (point_num < 4) {
            DPoint3 p = super.getPointRef(point_num, tr).getLocation(null);
            x = p.x;
            y = p.y;
            z = p.z;
        } else {
            int i1 = (point_num == 4) ? 0 : 1;
            int i2 = (point_num == 4) ? 3 : 2;
            DPoint3 p1 = super.getPointRef(i1, tr).getLocation(null);
            DPoint3 p2 = super.getPointRef(i2, tr).getLocation(null);
            x = (p1.x + p2.x) / 2;
            y = (p1.y + p2.y) / 2;
            z = (p1.z + p2.z) / 2;
        }
        MPoint pr = new MRectanglePoint(this, point_num, x, y, z);
        // The handle is flagged selected when internalPointAddCount is nonzero and
        // internalPointPos equals its index.
        if ((this.internalPointAddCount != 0) && (this.internalPointPos == point_num)) {
            pr.setSelected(true);
        }
        return pr;
    }

/******************************** Private functions ****************************************/

    /** Bracket constants. ****/
    /** Angle of the round bracket arc in degrees. */
    public static final double ARC_ROUND = 90;
    /** Angle of the brace arcs in degrees. */
    public static final double ARC_BRACES = 75;

    /**
     * Extends the given bounds with the bounding rectangle of the bracket
     * shapes, including the line thickness.
     *
     * @param minMaxDimensions bounds as min x, min y, max x, max y; updated in place
     * @param tr the transformation
     */
    @Override
    public void updateBoundingRect(double[] minMaxDimensions, CTransform3D tr) {
        List<Shape> outline = this.getShapes(tr);
        Rectangle2D bounds = sumUpRectangles(outline);
        // Half the scaled line thickness is added on each side, and abs keeps it non-negative
        // under a negative scale. For example, scale 2 and thickness 0.5 give 0.5.
        this.applyRectangelToBounds(minMaxDimensions, bounds,
                                    Math.abs(tr.getScale() * this.getThickness() / 2));
    }

    private void switchPoints(DPoint3 p1, DPoint3 p2) {
        DPoint3 temp = new DPoint3(p1);
        p1.set(p2);
        p2.set(temp);
    }
    
    private Rectangle2D sumUpRectangles(List<Shape> rectangles) {
        // An empty list gives a zero-size rectangle at the origin.
        if (rectangles.isEmpty()) {
            return new Rectangle2D.Double();
        }
        Rectangle2D sum = rectangles.get(0).getBounds2D();
        for (int i = 1; i < rectangles.size(); i++) {
            sum.add(rectangles.get(i).getBounds2D());
        }
        return sum;
    }
    private List<Shape> getBracesArcs(DPoint3 a, DPoint3 b) {
        double dx = b.x -a.x;
        double dy = b.y - a.y;

        /*
            Position the circle away of the middle of the line by
            the amount of its offset.
        */
        final double arg = (Math.sqrt(2.0) - 1.0) / 4.0;
        // Same factor as the round bracket. With a = (0,0) and b = (0,4) the offset is (0.414, 0):
        // the middle point moves to (-0.414, 2) and both ends move to x = 0.414, in place.
        double xperh = arg * dy;
        double yperh = -arg * dx;

        /* Mid point of L */
        DPoint3 m = new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);

        m.x -= xperh;
        m.y -= yperh;

        a.x += xperh;
        a.y += yperh;
        b.x += xperh;
        b.y += yperh;

        // Quarter points between each end and the middle. Each half of the brace is two 75° arcs
        // of opposite sweep meeting here; flipping a sign flips that segment's bulge.
        DPoint3 p2a = new DPoint3((a.x + m.x) / 2, (a.y + m.y) / 2, (a.z + m.z) / 2);
        DPoint3 p2b = new DPoint3((b.x + m.x) / 2, (b.y + m.y) / 2, (b.z + m.z) / 2);

        List<Shape> arcs_list = new ArrayList<Shape>();

        Arc2D mida = getArcBetweenPointsWithAngle(m, p2a, -ARC_BRACES);
        arcs_list.add(mida);

        Arc2D midb = getArcBetweenPointsWithAngle(m, p2b, ARC_BRACES);
        arcs_list.add(midb);

        Arc2D ba = getArcBetweenPointsWithAngle(p2a, a, ARC_BRACES);
        arcs_list.add(ba);

        Arc2D ab = getArcBetweenPointsWithAngle(p2b, b, -ARC_BRACES);
        arcs_list.add(ab);

        return arcs_list;

    }

    private List<Shape> getChevronLines(DPoint3 a, DPoint3 b) {
        // Definition of chevron inner width
        final double chev_width = .1;

        double dx = b.x - a.x;
        double dy = b.y - a.y;

        // Normal to the AB vector
        double nx = chev_width * dy;
        // With a = (0,0) and b = (0,4) the offset is (0.4, 0). The tip lands at (-0.4, 2) and the
        // ends at (0.4, 0) and (0.4, 4), so the depth is 0.2 of the side length.
        double ny = -chev_width * dx;

        // Chevrons projected inwards
        double chev_mx = (a.x + b.x)/2 - nx;
        double chev_my = (a.y + b.y)/2 - ny;

        // Chevrons headed inwards
        Line2D chevl = new Line2D.Double(chev_mx, chev_my, a.x + nx, a.y + ny);
        Line2D chevt = new Line2D.Double(chev_mx, chev_my, b.x + nx, b.y + ny);

        List<Shape> ret = new ArrayList<Shape>();
        ret.add(chevl);
        ret.add(chevt);

        return ret;
    }

    private void applyRectangelToBounds(double[] bounds, Rectangle2D rectangle, double buffer) {
        if (rectangle.getMinX() - buffer < bounds[0]) {
            bounds[0] = rectangle.getMinX() - buffer;
        }
        if (rectangle.getMinY() - buffer < bounds[1]) {
            bounds[1] = rectangle.getMinY() - buffer;
        }
        if (rectangle.getMaxX() + buffer > bounds[2]) {
            bounds[2] = rectangle.getMaxX() + buffer;
        }
        if (rectangle.getMaxY() + buffer > bounds[3]) {
            bounds[3] = rectangle.getMaxY() + buffer;
        }
    }

    private Arc2D calcualateRoundBracketArc(DPoint3 p0, DPoint3 p1){
        double ox = p0.x - p1.x;
        double oy = p0.y - p1.y;

        /*
            Position the circle away of the middle of the line by
            the amount of its offset.
        */
        final double arg = (Math.sqrt(2.0) - 1.0) / 4.0;

        // For a 90° arc over a chord c the bulge is c(√2−1)/2, so this shift is half that bulge.
        // For example, c = 4 gives a bulge of about 0.83 and a shift of about 0.41.
        double xperh = arg * oy;
        double yperh = -arg * ox;

        // The endpoints are moved in place, so p0 and p1 must be points this call may alter.
        p0.x += xperh;
        p0.y += yperh;
        p1.x += xperh;
        p1.y += yperh;


        return getArcBetweenPointsWithAngle(p0, p1, ARC_ROUND);
    }

    private Arc2D getArcBetweenPointsWithAngle(DPoint3 p0, DPoint3 p1, double angle) {
        DPoint3 center = MPolyline.getArcCenter(p0, p1, angle);
        double radius = center.distance2D(p0);
        // Arc2D angles run counterclockwise as seen on screen, where y grows downward, so the y
        // difference is negated. The arc starts at p1 and sweeps angle degrees.
        double d = Math.atan2(center.y - p1.y, p1.x - center.x);
        return new Arc2D.Double(center.x - radius,
                center.y - radius,
                radius * 2,
                radius * 2,
                d*180/Math.PI,
                angle,
                Arc2D.OPEN);
    }

    public List<Shape> getLeftBracket(CTransform3D tr) {
        // The left side runs from point 0 to point 3 and the right side from point 2 to point 1,
        // the opposite direction, so the same shape code faces the other way.
        return getBracketForPoints(tr, 0, 3);
    }

    private List<Shape> getBracketForPoints(CTransform3D tr, int bi1, int bi2) {
        DPoint3 a = this.getPoint(bi1).getLocation(tr);
        DPoint3 b = this.getPoint(bi2).getLocation(tr);
        // A 2D mirror reverses the direction from a to b, and the shapes' facing depends on that
        // direction; swapping the ends undoes it.
        final boolean mirror = tr != null && tr.determinant2D() < 0;
        if (mirror) {
            this.switchPoints(a, b);
        }
        return getBracketShapes(tr, a, b);
    }

    public List<Shape> getRightBracket(CTransform3D tr) {
        return getBracketForPoints(tr, 2, 1);
    }

    private List<Shape> getBracketShapes(CTransform3D tr, DPoint3 a, DPoint3 b) {
        List<Shape> arcs_list = new ArrayList<Shape>();
        // Round arcs take (a, b) and the other types take (b, a). The order sets which way a shape
        // faces, so swapping it mirrors that type.
        if (bracketType == T_ROUND) {
            Arc2D arc = this.calcualateRoundBracketArc(a, b);
            arcs_list.add(arc);
        } else if (bracketType == T_SQUARE) {
            arcs_list.addAll(getSquareLines(b, a, getSquareBracketTopPartLength(tr)));
        } else if (bracketType == T_CHEVRONS) {
            arcs_list.addAll(getChevronLines(b, a));
        } else if (bracketType == T_BRACES) {
            arcs_list.addAll(getBracesArcs(b, a));
        }
        return arcs_list;
    }

    private double getSquareBracketTopPartLength(CTransform3D tr) {
        // Top part of the bracket is the average of a carbon-carbon atom bond
        final double avg_length = 1.54;
        DPoint3 a = new DPoint3();
        DPoint3 bp = new DPoint3(avg_length, 0 ,0);
        if (tr != null) {
            tr.transform(bp); // (avg_length, 0);
            tr.transform(a); // (0, 0);
        }
        // The cap is twice the transformed length of 1.54 units: 3.08 with no transformation, 61.6
        // with a uniform scale of 20.
        return bp.distance2D(a) * 2;
    }

    private List<Shape> getSquareLines(DPoint3 a, DPoint3 b, double squareTopPartLength) {
        Line2D.Double match = new Line2D.Double(a.x, a.y, b.x, b.y);
        double ml = 0.1;
        double mlr = -ml;

        double dx = b.x - a.x;
        double dy = b.y - a.y;

        double maxdy = dy;
        // Hooks are 0.1 of the side length, but past the cap the factor shrinks so the hook stays
        // 0.1 of the cap. For example, dy = 100 with a cap of 3.08 gives a hook of 0.308 instead
        // of 10.
        if (Math.abs(maxdy) > squareTopPartLength) {
            maxdy = squareTopPartLength;
            ml = ml * Math.abs(maxdy/dy);
        }
        double maxdx = dx;
        if (Math.abs(maxdx) > squareTopPartLength) {
            maxdx = squareTopPartLength;
            mlr = mlr * Math.abs(maxdx/dx);
        }
        double nx = ml * dy;
        double ny = mlr * dx;

        Line2D.Double out1 = new Line2D.Double(a.x, a.y, a.x + nx, a.y + ny);
        Line2D.Double out2 = new Line2D.Double(b.x, b.y, b.x + nx, b.y + ny);

        List<Shape> lines = new ArrayList<Shape>();
        lines.add(match);
        lines.add(out1);
        lines.add(out2);
        return lines;
    }

    public List<Shape> getShapes(CTransform3D tr) {
        if (getBracketOrientation() == T_DOUBLE) {
            List<Shape> shapes = new ArrayList<Shape>();
            shapes.addAll(getLeftBracket(tr));
            shapes.addAll(getRightBracket(tr));
            return shapes;
        } else {
            // A single bracket uses the left side, but in the order point 3 to point 0.
            return getBracketForPoints(tr, 3, 0);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Stream version 1 writes type and orientation as shorts, so both values must fit in 16
        // bits.
        out.writeByte(1);
        out.writeShort(bracketType);
        out.writeShort(bracketOrientation);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        final byte version = in.readByte();
        // Later versions are refused. Version 0 streams carry only the type, and the orientation
        // is not read from them.
        if (version > 1) {
            throw new IOException("Cannot deserialize bracket object with future version (" + version + ")");
        }
        bracketType = in.readShort();
        if (version > 0) {
            bracketOrientation = in.readShort();
        } else {
            bracketOrientation = T_DOUBLE;
        }
    }
}
