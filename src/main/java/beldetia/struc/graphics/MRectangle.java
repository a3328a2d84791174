package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A rectangle given by its four corners in order around: point 0, point 1 on one edge from it,
 * point 2 opposite to point 0 and point 3 on the other edge. Made from two opposite corners
 * <i>c1</i> and <i>c2</i>, point 1 is (c2.x, c1.y) and point 3 is (c1.x, c2.y).
 * <p>
 * Besides the corners the rectangle offers handles for resizing
 * ({@link #getVisiblePointRef(int, CTransform3D)}): 0-3 the corners, 4 the middle of the side
 * 0-3, 5 the middle of 1-2, 6 the middle of 0-1 and 7 the middle of 2-3.
 */
public class MRectangle extends MPolyline {

    private static final long serialVersionUID = -8737545566813812454L;

    /**
     * Transformation option of {@link #getTOption()}: the rectangle is drawn with a plain uniform
     * scale around its transformed center, so view rotations do not turn it.
     */
    public static final int T_NOROTATE = 1;

    private transient int tOption = 0;

    /**
     * Creates a rectangle with all corners at the origin.
     */
    public MRectangle() {
        this(new MPoint(0, 0, 0), new MPoint(0, 0, 0), null, null);
    }

    /**
     * Creates a rectangle from two opposite corners with colours.
     *
     * @param c1 a corner, the new point 0
     * @param c2 the opposite corner, the new point 2
     * @param color the colour, or null
     * @param background the fill colour, or null
     */
    public MRectangle(MPoint c1, MPoint c2, Color color, Color background) {
        super(c1, c2, color, background);
        setFlags(CLOSED);
        setCorners(c1, c2);
    }

    /**
     * Copy constructor.
     *
     * @param r the rectangle to copy
     */
    protected MRectangle(MRectangle r) {
        super(r);
        tOption = r.tOption;
    }

    @Override
    public MRectangle clone() {
        return (MRectangle) super.clone();
    }

    /**
     * Copies the properties of this rectangle into <code>r</code>.
     *
     * @param r the target rectangle
     */
    public void copyProperties(MRectangle r) {
        super.copyProperties(r);
        r.tOption = tOption;
    }

    /**
     * Sets the corners from two opposite ones.
     *
     * @param c1 the new point 0
     * @param c2 the new point 2
     */
    public void setCorners(MPoint c1, MPoint c2) {
        DPoint3 a = c1.getLocation();
        DPoint3 b = c2.getLocation();
        points = new MPoint[] {c1, new MPoint(b.x, a.y, a.z), c2, new MPoint(a.x, b.y, b.z)};
    }

    /**
     * Returns the transformation option; see {@link #T_NOROTATE}.
     *
     * @return the option bits
     */
    public int getTOption() {
        return tOption;
    }

    public void setTOption(int o) {
        tOption = o;
    }

    /**
     * Tells whether the rectangle can be filled.
     *
     * @return true
     */
    public boolean hasBackground() {
        return true;
    }

    @Override
    public boolean hasFace() {
        return hasBackground();
    }

    /**
     * The corners only.
     */
    @Override
    public int getPointRefCount() {
        return points.length;
    }

    @Override
    public MPoint getPointRef(int i, CTransform3D t) {
        return points[i];
    }

    /**
     * Returns the number of handles.
     *
     * @return 8
     */
    public int getVisiblePointRefCount() {
        return 8;
    }

    /**
     * Returns a handle: dragging it resizes the rectangle.
     *
     * @param i the handle index, see the class description
     * @param t the transformation of the view, or null
     * @return a new point at the handle
     */
    public MPoint getVisiblePointRef(int i, CTransform3D t) {
        DPoint3 p = getHandleLocation(i);
        MPoint pr = new MRectanglePoint(this, i, p.x, p.y, p.z);
        if (internalPointAddCount != 0 && internalPointPos == i) {
            pr.setSelected(true);
        }
        return pr;
    }

    /**
     * Returns the location of a handle.
     *
     * @param i the handle index
     * @return a new point
     */
    DPoint3 getHandleLocation(int i) {
        if (i < 4) {
            return points[i].getLocation();
        }
        int[] ends = SIDE_ENDS[i - 4];
        DPoint3 a = points[ends[0]].getLocation();
        DPoint3 b = points[ends[1]].getLocation();
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /** The corners of the sides of handles 4 to 7. */
    private static final int[][] SIDE_ENDS = {{0, 3}, {1, 2}, {0, 1}, {2, 3}};

    /**
     * Moves a handle, keeping the shape a rectangle with the same edge directions: a corner moves
     * with its two neighbours while the opposite corner stays, a side moves along the other edge
     * direction.
     *
     * @param i the handle index
     * @param q the new location
     */
    void moveHandle(int i, DPoint3 q) {
        DPoint3[] c = new DPoint3[4];
        for (int k = 0; k < 4; k++) {
            c[k] = points[k].getLocation();
        }
        // unit edge directions: u along 0->1, v along 0->3
        double[] u = unit(c[0], c[1], 1, 0);
        double[] v = unit(c[0], c[3], -u[1], u[0]);
        if (i < 4) {
            DPoint3 o = c[(i + 2) % 4];
            double du = (q.x - o.x) * u[0] + (q.y - o.y) * u[1];
            double dv = (q.x - o.x) * v[0] + (q.y - o.y) * v[1];
            DPoint3 nu = new DPoint3(o.x + du * u[0], o.y + du * u[1], o.z);
            DPoint3 nv = new DPoint3(o.x + dv * v[0], o.y + dv * v[1], o.z);
            c[i] = new DPoint3(q);
            // a neighbour lies on the edge through the opposite corner that is parallel to v
            // (nv) or to u (nu)
            if (i == 0) {
                c[1] = nv;
                c[3] = nu;
            } else if (i == 1) {
                c[0] = nv;
                c[2] = nu;
            } else if (i == 2) {
                c[1] = nu;
                c[3] = nv;
            } else {
                c[0] = nu;
                c[2] = nv;
            }
        } else {
            int[] ends = SIDE_ENDS[i - 4];
            DPoint3 h = getHandleLocation(i);
            double[] d = (i < 6) ? u : v;
            double s = (q.x - h.x) * d[0] + (q.y - h.y) * d[1];
            for (int e : ends) {
                c[e] = new DPoint3(c[e].x + s * d[0], c[e].y + s * d[1], c[e].z);
            }
        }
        for (int k = 0; k < 4; k++) {
            points[k].setLocation(c[k]);
        }
    }

    private static double[] unit(DPoint3 a, DPoint3 b, double dx, double dy) {
        double x = b.x - a.x;
        double y = b.y - a.y;
        double l = Math.sqrt(x * x + y * y);
        return l == 0 ? new double[] {dx, dy} : new double[] {x / l, y / l};
    }

    /**
     * Points the corner references of cloned objects that belong to a cloned rectangle at that
     * rectangle's clone.
     *
     * @param orig the original objects
     * @param clones the clones, at the same indexes
     */
    public static void fixRectanglePointClones(MObject[] orig, MObject[] clones) {
        for (MObject clone : clones) {
            int n = clone.getPointCount();
            for (int i = 0; i < n; i++) {
                MPoint p = clone.getPoint(i);
                if (p instanceof MRectanglePoint) {
                    MRectanglePoint rp = (MRectanglePoint) p;
                    for (int j = 0; j < orig.length; j++) {
                        if (rp.getParentRect() == orig[j] && clones[j] instanceof MRectangle) {
                            rp.setParentRect((MRectangle) clones[j]);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void addAttributeKeys(List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("tOption");
    }

    @Override
    public String getAttribute(String key) {
        if ("tOption".equals(key)) {
            return tOption != 0 ? Integer.toString(tOption) : null;
        }
        return super.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, String value) {
        if ("tOption".equals(key)) {
            tOption = Integer.parseInt(value);
        } else {
            super.setAttribute(key, value);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeInt(tOption);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize rectangle object with future version (" + version + ")");
        }
        tOption = in.readInt();
    }
}
