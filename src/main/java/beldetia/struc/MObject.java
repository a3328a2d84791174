package beldetia.struc;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Base class of the objects of a document ({@link MDocument}): structures, graphics (lines,
 * rectangles, text boxes, brackets, electron flow arrows) and their points.
 * <p>
 * An object is described by its points. The geometry defaults here work on
 * {@link #getPointCount()} and {@link #getPoint(int)}; the subclasses that hold something else
 * (a molecule, electrons) override them. By default an object refers to no atoms.
 */
public abstract class MObject implements Serializable, Cloneable {

    private static final long serialVersionUID = -8211227478736516052L;

    /** Selection state. */
    private transient boolean selected = false;

    /** Foreground colour (text, and lines without a line colour), null for the default. */
    private transient Color color;

    /** Line colour, null to draw lines in the foreground colour. */
    private transient Color lineColor;

    /** Fill (background) colour, null for no fill. */
    private transient Color background;

    /**
     * Creates an object with the given colours.
     *
     * @param color foreground colour or null
     * @param lineColor line colour or null
     * @param background fill colour or null
     */
    protected MObject(Color color, Color lineColor, Color background) {
        this.color = color;
        this.lineColor = lineColor;
        this.background = background;
    }

    /**
     * Copy constructor.
     *
     * @param o the object to copy
     */
    protected MObject(MObject o) {
        this.selected = o.selected;
        this.color = o.color;
        this.lineColor = o.lineColor;
        this.background = o.background;
    }

    @Override
    public MObject clone() {
        try {
            return (MObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

// ----------------------------------------------------------------------- points

    /**
     * Returns the number of points of the object.
     *
     * @return the number of points
     */
    public int getPointCount() {
        return 0;
    }

    /**
     * Returns a point of the object; a new object for computed points.
     *
     * @param i the point index
     * @return the point
     */
    public MPoint getPoint(int i) {
        throw new IndexOutOfBoundsException("no point " + i);
    }

    /**
     * Returns the number of points that can be picked and dragged.
     *
     * @return the number of point references
     */
    public int getPointRefCount() {
        return getPointCount();
    }

    /**
     * Returns a point that can be picked and dragged. Moving it moves the object.
     *
     * @param i the point index
     * @param t the transformation of the view, or null
     * @return the point
     */
    public MPoint getPointRef(int i, CTransform3D t) {
        return getPoint(i);
    }

    /**
     * Tells whether the object has no content.
     *
     * @return true if there are no points
     */
    public boolean isEmpty() {
        return getPointCount() == 0;
    }

// ----------------------------------------------------------------------- geometry

    /**
     * Transforms the object.
     *
     * @param t the transformation
     * @param flags transformation options
     * @param tc the transformation applied to the containing structure, or null
     */
    public void transform(CTransform3D t, int flags, CTransform3D tc) {
        int n = getPointRefCount();
        for (int i = 0; i < n; i++) {
            getPointRef(i, null).transform(t, flags, tc);
        }
    }

    /**
     * Calculates the geometrical center of the points.
     *
     * @param p the result
     * @param t the transformation to apply on the points, or null
     */
    public void calcCenter(DPoint3 p, CTransform3D t) {
        int n = getPointCount();
        double x = 0, y = 0, z = 0;
        DPoint3 q = new DPoint3();
        for (int i = 0; i < n; i++) {
            getPoint(i).getLocation(q, t);
            x += q.x;
            y += q.y;
            z += q.z;
        }
        if (n > 0) {
            x /= n;
            y /= n;
            z /= n;
        }
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /**
     * Distance of a point from the object in the plane. The default is the distance of the closest
     * point.
     *
     * @param x x coordinate
     * @param y y coordinate
     * @param t the transformation to apply on the object, or null
     * @return the distance, Double.MAX_VALUE if there are no points
     */
    public double distanceFrom(double x, double y, CTransform3D t) {
        double min = Double.MAX_VALUE;
        int n = getPointCount();
        DPoint3 q = new DPoint3();
        for (int i = 0; i < n; i++) {
            getPoint(i).getLocation(q, t);
            double d = Math.sqrt((q.x - x) * (q.x - x) + (q.y - y) * (q.y - y));
            if (d < min) {
                min = d;
            }
        }
        return min;
    }

    /**
     * Extends a bounding rectangle with the object.
     *
     * @param r min x, min y, max x, max y; updated in place
     * @param t the transformation to apply on the object, or null
     */
    public void updateBoundingRect(double[] r, CTransform3D t) {
        int n = getPointCount();
        DPoint3 q = new DPoint3();
        for (int i = 0; i < n; i++) {
            getPoint(i).getLocation(q, t);
            if (q.x < r[0]) {
                r[0] = q.x;
            }
            if (q.y < r[1]) {
                r[1] = q.y;
            }
            if (q.x > r[2]) {
                r[2] = q.x;
            }
            if (q.y > r[3]) {
                r[3] = q.y;
            }
        }
    }

// ----------------------------------------------------------------------- atoms

    /**
     * Tells whether the object refers to an atom.
     *
     * @param a the atom
     * @return false by default
     */
    public boolean containsAtom(MolAtom a) {
        return false;
    }

    /**
     * Replaces an atom reference.
     *
     * @param oldAtom the atom to replace
     * @param newAtom the new atom
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
    }

    /**
     * Called when an atom is removed from the document.
     *
     * @param a the removed atom
     */
    public void removeAtom(MolAtom a) {
    }

    /**
     * Checks that the atoms referred by the object are in the document.
     *
     * @param doc the document
     * @param atoms collects the atoms that are not in the document, or null
     * @return true if the object is valid; true by default
     */
    public boolean checkValidity(MDocument doc, Collection<MolAtom> atoms) {
        return true;
    }

// ----------------------------------------------------------------------- document

    /**
     * Called when the object is added to a document, before {@link #addNotify(MDocument)}.
     */
    public void addNotify() {
    }

    /**
     * Called when the object is added to a document.
     *
     * @param doc the document
     */
    public void addNotify(MDocument doc) {
    }

    /**
     * Called when the object is removed from a document, before
     * {@link #removeNotify(MDocument)}.
     */
    public void removeNotify() {
    }

    /**
     * Called when the object is removed from a document.
     *
     * @param doc the document
     */
    public void removeNotify(MDocument doc) {
    }

    /**
     * Tells whether the object is a part of another one.
     *
     * @param o the other object
     * @return true if it is a part of <code>o</code>
     */
    public boolean isChildOf(MObject o) {
        return false;
    }

    /**
     * Removes a part of the object.
     *
     * @param o the part
     */
    public void removeChild(MObject o) {
    }

    /**
     * Called on the clone of the object after the document was cloned, to move its atom
     * references from the old document to the new one.
     *
     * @param olddoc the original document
     * @param newdoc the clone
     */
    public void finishCloning(MDocument olddoc, MDocument newdoc) {
    }

    /**
     * Called on the original of each cloned object while a document is cloned, to point the
     * clone's references to other objects at their clones.
     *
     * @param orig the original objects
     * @param clones the clones, at the same indexes
     * @param k the index of this object
     */
    public void fixClonedPoints(MObject[] orig, MObject[] clones, int k) {
    }

// ----------------------------------------------------------------------- selection

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean sel) {
        selected = sel;
    }

    /**
     * Unselects the parts of the object.
     */
    public void unselectContents() {
    }

    /**
     * Tells whether the object can be selected now.
     *
     * @return true by default
     */
    public boolean isSelectableNow() {
        return true;
    }

    /**
     * Tells whether the parts of the object can be selected one by one.
     *
     * @return false by default
     */
    public boolean isInternalSelectable() {
        return false;
    }

// ----------------------------------------------------------------------- colours

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color c) {
        lineColor = c;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

// ----------------------------------------------------------------------- attributes

    /**
     * Appends the names of the attributes that {@link #getAttribute(String)} returns.
     *
     * @param keys the list to fill
     */
    public void addAttributeKeys(List<String> keys) {
        keys.add("isSelected");
        keys.add("color");
        keys.add("lineColor");
        keys.add("background");
    }

    /**
     * Appends the names of the attributes that are stored as character data.
     *
     * @param keys the list to fill
     */
    public void addCdataAttributeKeys(List<String> keys) {
    }

    /**
     * Returns an attribute as a string.
     *
     * @param key the attribute name
     * @return the value or null
     */
    public String getAttribute(String key) {
        if ("isSelected".equals(key)) {
            return selected ? "true" : null;
        } else if ("color".equals(key)) {
            return colorToString(color);
        } else if ("lineColor".equals(key)) {
            return colorToString(lineColor);
        } else if ("background".equals(key)) {
            return colorToString(background);
        }
        return null;
    }

    /**
     * Sets an attribute from a string. Unknown names are ignored.
     *
     * @param key the attribute name
     * @param value the value
     */
    public void setAttribute(String key, String value) {
        if ("isSelected".equals(key)) {
            selected = Boolean.valueOf(value).booleanValue();
        } else if ("color".equals(key)) {
            color = stringToColor(value);
        } else if ("lineColor".equals(key)) {
            lineColor = stringToColor(value);
        } else if ("background".equals(key)) {
            background = stringToColor(value);
        }
    }

    /**
     * Writes a colour as <code>#rrggbb</code>, or <code>#aarrggbb</code> if not opaque.
     */
    private static String colorToString(Color c) {
        if (c == null) {
            return null;
        }
        if (c.getAlpha() == 255) {
            return String.format("#%06x", c.getRGB() & 0xffffff);
        }
        return String.format("#%08x", c.getRGB());
    }

    private static Color stringToColor(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        String h = s.startsWith("#") ? s.substring(1) : s;
        long v = Long.parseLong(h, 16);
        return h.length() > 6 ? new Color((int) v, true) : new Color((int) v);
    }

// ----------------------------------------------------------------------- serialization

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeBoolean(selected);
        out.writeObject(color);
        out.writeObject(lineColor);
        out.writeObject(background);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize graphics object with future version (" + version + ")");
        }
        selected = in.readBoolean();
        color = (Color) in.readObject();
        lineColor = (Color) in.readObject();
        background = (Color) in.readObject();
    }
}
