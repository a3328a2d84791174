package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;

/**
 * A line through a sequence of points, optionally closed, bent into arcs and ended with arrow
 * heads.
 * <p>
 * Arc convention: with arc angle <i>a</i> (degrees), each segment from point <i>k</i> to point
 * <i>k+1</i> is the arc around the center returned by {@link #getArcCenter(DPoint3, DPoint3,
 * double)}, on which point <i>k</i> rotated by <i>a</i> (counterclockwise for positive values,
 * in the coordinates given) arrives at point <i>k+1</i>. An angle of 0 is a straight segment.
 * <p>
 * Arrow heads belong to the ends: index 0 is the first point, 1 the last one. The flags hold the
 * head style (bit 1 reverses the head, bits 2 and 4 select a half head, bits 8 and 16 tail
 * styles); a head is drawn when its length and width are not zero.
 */
public class MPolyline extends MObject {

    private static final long serialVersionUID = -2216587751591946627L;

    /** Flag of {@link #getFlags()}: the last point is connected to the first. */
    public static final int CLOSED = 1;

    /** Default line thickness. */
    private static final double DEFAULT_THICKNESS = 0.1;

    /**
     * The points. Subclasses and the point classes of this package (MMidPoint) read it directly.
     */
    protected transient MPoint[] points;

    /**
     * Index of the inner point (middle point) that was last added to the document as an object
     * of its own, while it is dragged.
     */
    transient int internalPointPos = 0;

    /** Number of inner points of this line that are added to the document. */
    transient int internalPointAddCount = 0;

    private transient int flags = 0;
    private transient double thickness = DEFAULT_THICKNESS;
    private transient double arcAngle = 0;
    private transient int[] arrowFlags = new int[2];
    private transient double[] arrowWidth = new double[2];
    private transient double[] arrowLength = new double[2];
    private transient double[] skip = new double[2];

    /**
     * Creates a line without points.
     */
    public MPolyline() {
        this(null, null, null, null);
    }

    /**
     * Creates a line between two points.
     *
     * @param p1 the first point
     * @param p2 the last point
     */
    public MPolyline(MPoint p1, MPoint p2) {
        this(p1, p2, null, null);
    }

    /**
     * Creates a line between two points with colours. With both points null the line has no
     * points.
     *
     * @param p1 the first point
     * @param p2 the last point
     * @param color the colour, or null
     * @param background the fill colour, or null
     */
    public MPolyline(MPoint p1, MPoint p2, Color color, Color background) {
        super(color, null, background);
        if (p1 == null && p2 == null) {
            points = new MPoint[0];
        } else {
            points = new MPoint[] {p1, p2};
        }
    }

    /**
     * Copy constructor; the points are cloned.
     *
     * @param o the line to copy
     */
    protected MPolyline(MPolyline o) {
        super(o);
        points = new MPoint[o.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = o.points[i].clone();
        }
        o.copyProperties(this);
    }

    @Override
    public MPolyline clone() {
        MPolyline l = (MPolyline) super.clone();
        l.points = new MPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            l.points[i] = points[i].clone();
        }
        l.arrowFlags = arrowFlags.clone();
        l.arrowWidth = arrowWidth.clone();
        l.arrowLength = arrowLength.clone();
        l.skip = skip.clone();
        l.internalPointPos = 0;
        l.internalPointAddCount = 0;
        return l;
    }

    /**
     * Copies the line properties (thickness, flags, arc, arrow heads, skips and colours) of this
     * line into <code>o</code>.
     *
     * @param o the target line
     */
    public void copyProperties(MPolyline o) {
        o.flags = flags;
        o.thickness = thickness;
        o.arcAngle = arcAngle;
        o.arrowFlags = arrowFlags.clone();
        o.arrowWidth = arrowWidth.clone();
        o.arrowLength = arrowLength.clone();
        o.skip = skip.clone();
        o.setColor(getColor());
        o.setLineColor(getLineColor());
        o.setBackground(getBackground());
    }

// ----------------------------------------------------------------------- points

    @Override
    public int getPointCount() {
        return points.length;
    }

    /**
     * Returns the stored point itself.
     */
    @Override
    public MPoint getPoint(int i) {
        return points[i];
    }

    /**
     * Returns the stored points.
     *
     * @return a new array of the points
     */
    public MPoint[] getPoints() {
        return points.clone();
    }

    /**
     * Replaces the points.
     *
     * @param p the new points
     */
    public void setPoints(MPoint[] p) {
        points = p.clone();
    }

    /**
     * The points, then one middle point per segment.
     */
    @Override
    public int getPointRefCount() {
        int n = points.length;
        return n + getSegmentCount();
    }

    /**
     * Returns a stored point, or for indexes from {@link #getPointCount()} on, a middle point
     * that bends the segment when dragged.
     */
    @Override
    public MPoint getPointRef(int i, CTransform3D t) {
        int n = points.length;
        if (i < n) {
            return points[i];
        }
        int k = i - n;
        DPoint3 p = getMidPointLocation(k, null);
        return new MMidPoint(this, k, p.x, p.y, p.z);
    }

    private int getSegmentCount() {
        int n = points.length;
        if (n < 2) {
            return 0;
        }
        return ((flags & CLOSED) != 0) ? n : n - 1;
    }

    /**
     * Returns the location of the middle of a segment, on the arc if the line is bent.
     *
     * @param k the segment index; segment k runs from point k to point k+1 (the last one of a
     * closed line to point 0)
     * @param t the transformation to apply, or null
     * @return a new point
     */
    public DPoint3 getMidPointLocation(int k, CTransform3D t) {
        int n = points.length;
        DPoint3 p1 = points[k % n].getLocation();
        DPoint3 p2 = points[(k + 1) % n].getLocation();
        DPoint3 m;
        if (arcAngle != 0) {
            DPoint3 c = getArcCenter(p1, p2, arcAngle);
            m = rotate(c, arcAngle / 2, p1);
        } else {
            m = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
        }
        if (t != null) {
            t.transform(m);
        }
        return m;
    }

    /**
     * Reverses the order of the points. The line looks the same: the end properties are swapped
     * and the arc angle changes sign.
     */
    public void reverse() {
        int n = points.length;
        for (int i = 0; i < n / 2; i++) {
            MPoint p = points[i];
            points[i] = points[n - 1 - i];
            points[n - 1 - i] = p;
        }
        arcAngle = -arcAngle;
        int f = arrowFlags[0];
        arrowFlags[0] = arrowFlags[1];
        arrowFlags[1] = f;
        double d = arrowWidth[0];
        arrowWidth[0] = arrowWidth[1];
        arrowWidth[1] = d;
        d = arrowLength[0];
        arrowLength[0] = arrowLength[1];
        arrowLength[1] = d;
        d = skip[0];
        skip[0] = skip[1];
        skip[1] = d;
    }

// ----------------------------------------------------------------------- arcs

    /**
     * Returns the center of the arc from p1 to p2 with the given central angle: p1 rotated around
     * it by the angle (counterclockwise if positive) is p2. An angle of 0 gives the midpoint.
     *
     * @param p1 the start point
     * @param p2 the end point
     * @param angle central angle in degrees
     * @return the center
     */
    public static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, double angle) {
        double mx = (p1.x + p2.x) / 2;
        double my = (p1.y + p2.y) / 2;
        double mz = (p1.z + p2.z) / 2;
        double t = Math.tan(angle * Math.PI / 360);
        if (t == 0) {
            return new DPoint3(mx, my, mz);
        }
        // The center is on the left normal of p1->p2, at half chord / tan(angle/2) from the
        // chord's midpoint.
        double f = 0.5 / t;
        return new DPoint3(mx - (p2.y - p1.y) * f, my + (p2.x - p1.x) * f, mz);
    }

    /**
     * Returns the radius of the arc from p1 to p2 with the given central angle.
     *
     * @param p1 the start point
     * @param p2 the end point
     * @param angle central angle in degrees
     * @return the radius, infinite for a straight line
     */
    public static double getArcRadius(DPoint3 p1, DPoint3 p2, double angle) {
        double s = Math.abs(Math.sin(angle * Math.PI / 360));
        return s == 0 ? Double.POSITIVE_INFINITY : p1.distance2D(p2) / (2 * s);
    }

    /**
     * Returns the radius of the first segment's arc.
     *
     * @param t the transformation of the points, or null
     * @return the radius, infinite for a straight line
     */
    public double getArcRadius(CTransform3D t) {
        DPoint3 p1 = points[0].getLocation(t);
        DPoint3 p2 = points[1].getLocation(t);
        return getArcRadius(p1, p2, arcAngle);
    }

    /**
     * Bends the line so that the arc from p1 to p2 passes through the given point. The points
     * are in transformed coordinates.
     *
     * @param p1 the start of the segment
     * @param p2 the end of the segment
     * @param mid the new point of the arc
     * @param rzoom -1 if the transformation of the points mirrors, 1 otherwise
     */
    public void transformArc(DPoint3 p1, DPoint3 p2, DPoint3 mid, double rzoom) {
        double ax = p1.x - mid.x;
        double ay = p1.y - mid.y;
        double bx = p2.x - mid.x;
        double by = p2.y - mid.y;
        double la = Math.sqrt(ax * ax + ay * ay);
        double lb = Math.sqrt(bx * bx + by * by);
        if (la == 0 || lb == 0) {
            return;
        }
        double cos = (ax * bx + ay * by) / (la * lb);
        double alpha = Math.acos(Math.max(-1, Math.min(1, cos)));
        double cross = (p2.x - p1.x) * (mid.y - p1.y) - (p2.y - p1.y) * (mid.x - p1.x);
        // A point right of p1->p2 lies on a counterclockwise arc.
        double angle = (360 - 2 * alpha * 180 / Math.PI) * (cross < 0 ? 1 : -1);
        arcAngle = rzoom * angle;
    }

    /**
     * Rotates p around c by the given angle in degrees in the plane.
     */
    private static DPoint3 rotate(DPoint3 c, double angle, DPoint3 p) {
        double a = angle * Math.PI / 180;
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        double dx = p.x - c.x;
        double dy = p.y - c.y;
        return new DPoint3(c.x + dx * cos - dy * sin, c.y + dx * sin + dy * cos, p.z);
    }

// ----------------------------------------------------------------------- geometry

    @Override
    public void transform(CTransform3D t, int mode, CTransform3D tc) {
        for (int i = 0; i < points.length; i++) {
            points[i].transform(t, mode, tc);
        }
        if (t.determinant2D() < 0) {
            arcAngle = -arcAngle;
        }
    }

    @Override
    public double distanceFrom(double x, double y, CTransform3D t) {
        double min = Double.MAX_VALUE;
        int n = points.length;
        if (n == 1) {
            return super.distanceFrom(x, y, t);
        }
        int segs = getSegmentCount();
        for (int k = 0; k < segs; k++) {
            DPoint3[] path = getSegmentPath(k, t);
            for (int i = 1; i < path.length; i++) {
                double d = segmentDistance(path[i - 1], path[i], x, y);
                if (d < min) {
                    min = d;
                }
            }
        }
        return min;
    }

    @Override
    public void updateBoundingRect(double[] r, CTransform3D t) {
        int segs = getSegmentCount();
        if (segs == 0) {
            super.updateBoundingRect(r, t);
            return;
        }
        for (int k = 0; k < segs; k++) {
            for (DPoint3 q : getSegmentPath(k, t)) {
                r[0] = Math.min(r[0], q.x);
                r[1] = Math.min(r[1], q.y);
                r[2] = Math.max(r[2], q.x);
                r[3] = Math.max(r[3], q.y);
            }
        }
    }

    /**
     * The segment as a sequence of points: its ends, and points of the arc between them.
     */
    private DPoint3[] getSegmentPath(int k, CTransform3D t) {
        int n = points.length;
        DPoint3 p1 = points[k % n].getLocation();
        DPoint3 p2 = points[(k + 1) % n].getLocation();
        DPoint3[] path;
        if (arcAngle == 0) {
            path = new DPoint3[] {p1, p2};
        } else {
            int steps = 16;
            path = new DPoint3[steps + 1];
            DPoint3 c = getArcCenter(p1, p2, arcAngle);
            for (int i = 0; i <= steps; i++) {
                path[i] = rotate(c, arcAngle * i / steps, p1);
            }
        }
        if (t != null) {
            for (DPoint3 q : path) {
                t.transform(q);
            }
        }
        return path;
    }

    private static double segmentDistance(DPoint3 a, DPoint3 b, double x, double y) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double l2 = dx * dx + dy * dy;
        double s = l2 == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / l2;
        s = Math.max(0, Math.min(1, s));
        double px = a.x + s * dx - x;
        double py = a.y + s * dy - y;
        return Math.sqrt(px * px + py * py);
    }

    @Override
    public boolean containsAtom(MolAtom a) {
        for (MPoint p : points) {
            if (p.containsAtom(a)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        for (MPoint p : points) {
            p.replaceAtom(oldAtom, newAtom);
        }
    }

    @Override
    public boolean checkValidity(MDocument doc, Collection<MolAtom> atoms) {
        boolean valid = true;
        for (MPoint p : points) {
            valid &= p.checkValidity(doc, atoms);
        }
        return valid;
    }

    @Override
    public void finishCloning(MDocument olddoc, MDocument newdoc) {
        for (MPoint p : points) {
            p.finishCloning(olddoc, newdoc);
        }
    }

    /**
     * Points the middle points of the clone that belong to a cloned line at that line's clone.
     */
    @Override
    public void fixClonedPoints(MObject[] orig, MObject[] clones, int k) {
        MPolyline clone = (MPolyline) clones[k];
        for (MPoint p : clone.points) {
            if (p instanceof MMidPoint) {
                MMidPoint mp = (MMidPoint) p;
                for (int j = 0; j < orig.length; j++) {
                    if (mp.getParentLine() == orig[j]) {
                        mp.setParentLine((MPolyline) clones[j]);
                    }
                }
            }
        }
    }

// ----------------------------------------------------------------------- properties

    /**
     * Returns the flags; see {@link #CLOSED}.
     *
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    /**
     * Tells whether the inside is filled with the background colour: closed lines have a face.
     *
     * @return true for closed lines
     */
    public boolean hasFace() {
        return (flags & CLOSED) != 0;
    }

    /**
     * Tells whether the line is drawn.
     *
     * @return true
     */
    public boolean hasOutline() {
        return true;
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double t) {
        thickness = t;
    }

    /**
     * Returns the arc angle of the segments in degrees; 0 for straight lines.
     *
     * @return the angle
     */
    public double getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(double a) {
        arcAngle = a;
    }

    /**
     * Tells whether an end has an arrow head.
     *
     * @return true if a head has length and width
     */
    public boolean isArrow() {
        for (int i = 0; i < 2; i++) {
            if (arrowLength[i] != 0 && arrowWidth[i] != 0) {
                return true;
            }
        }
        return false;
    }

    public int getArrowFlags(int end) {
        return arrowFlags[end];
    }

    public void setArrowFlags(int end, int f) {
        arrowFlags[end] = f;
    }

    public double getArrowWidth(int end) {
        return arrowWidth[end];
    }

    public void setArrowWidth(int end, double w) {
        arrowWidth[end] = w;
    }

    public double getArrowLength(int end) {
        return arrowLength[end];
    }

    public void setArrowLength(int end, double l) {
        arrowLength[end] = l;
    }

    /**
     * Returns the length an end is shortened by when drawn, for example to keep it off an atom
     * label.
     *
     * @param end 0 or 1
     * @return the length in model units
     */
    public double getSkip(int end) {
        return skip[end];
    }

    public void setSkip(int end, double s) {
        skip[end] = s;
    }

// ----------------------------------------------------------------------- attributes

    private static final String[] END_NAMES = {"tail", "head"};

    @Override
    public void addAttributeKeys(List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("flags");
        keys.add("thickness");
        keys.add("arcAngle");
        for (String e : END_NAMES) {
            keys.add(e + "Flags");
            keys.add(e + "Length");
            keys.add(e + "Width");
            keys.add(e + "Skip");
        }
    }

    @Override
    public String getAttribute(String key) {
        if ("flags".equals(key)) {
            return flags != 0 ? Integer.toString(flags) : null;
        } else if ("thickness".equals(key)) {
            return Double.toString(thickness);
        } else if ("arcAngle".equals(key)) {
            return arcAngle != 0 ? Double.toString(arcAngle) : null;
        }
        for (int i = 0; i < 2; i++) {
            String e = END_NAMES[i];
            if ((e + "Flags").equals(key)) {
                return arrowFlags[i] != 0 ? Integer.toString(arrowFlags[i]) : null;
            } else if ((e + "Length").equals(key)) {
                return arrowLength[i] != 0 ? Double.toString(arrowLength[i]) : null;
            } else if ((e + "Width").equals(key)) {
                return arrowWidth[i] != 0 ? Double.toString(arrowWidth[i]) : null;
            } else if ((e + "Skip").equals(key)) {
                return skip[i] != 0 ? Double.toString(skip[i]) : null;
            }
        }
        return super.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, String value) {
        if ("flags".equals(key)) {
            flags = Integer.parseInt(value);
            return;
        } else if ("thickness".equals(key)) {
            thickness = Double.parseDouble(value);
            return;
        } else if ("arcAngle".equals(key)) {
            arcAngle = Double.parseDouble(value);
            return;
        }
        for (int i = 0; i < 2; i++) {
            String e = END_NAMES[i];
            if ((e + "Flags").equals(key)) {
                arrowFlags[i] = Integer.parseInt(value);
                return;
            } else if ((e + "Length").equals(key)) {
                arrowLength[i] = Double.parseDouble(value);
                return;
            } else if ((e + "Width").equals(key)) {
                arrowWidth[i] = Double.parseDouble(value);
                return;
            } else if ((e + "Skip").equals(key)) {
                skip[i] = Double.parseDouble(value);
                return;
            }
        }
        super.setAttribute(key, value);
    }

// ----------------------------------------------------------------------- serialization

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeInt(points.length);
        for (MPoint p : points) {
            out.writeObject(p);
        }
        out.writeInt(flags);
        out.writeDouble(thickness);
        out.writeDouble(arcAngle);
        for (int i = 0; i < 2; i++) {
            out.writeInt(arrowFlags[i]);
            out.writeDouble(arrowWidth[i]);
            out.writeDouble(arrowLength[i]);
            out.writeDouble(skip[i]);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize polyline object with future version (" + version + ")");
        }
        points = new MPoint[in.readInt()];
        for (int i = 0; i < points.length; i++) {
            points[i] = (MPoint) in.readObject();
        }
        flags = in.readInt();
        thickness = in.readDouble();
        arcAngle = in.readDouble();
        arrowFlags = new int[2];
        arrowWidth = new double[2];
        arrowLength = new double[2];
        skip = new double[2];
        for (int i = 0; i < 2; i++) {
            arrowFlags[i] = in.readInt();
            arrowWidth[i] = in.readDouble();
            arrowLength[i] = in.readDouble();
            skip[i] = in.readDouble();
        }
    }
}
