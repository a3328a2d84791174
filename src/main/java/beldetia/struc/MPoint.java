package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A point of a graphics object, or a free point in a document. Subclasses bind the location to
 * atoms (MAtomSetPoint), to other objects (MMidPoint, MRectanglePoint) or to electrons.
 */
public class MPoint extends MObject {

    private static final long serialVersionUID = 2934529817245906155L;

    /** x coordinate. */
    private transient double x;

    /** y coordinate. */
    private transient double y;

    /** z coordinate. */
    private transient double z;

    /**
     * Creates a point in the plane.
     *
     * @param x x coordinate
     * @param y y coordinate
     */
    public MPoint(double x, double y) {
        this(x, y, 0);
    }

    /**
     * Creates a point.
     *
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    public MPoint(double x, double y, double z) {
        super(null, null, null);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Creates a point at a location.
     *
     * @param p the location
     */
    public MPoint(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /**
     * Copy constructor; a bound point's copy is a free point at its location.
     *
     * @param p the point to copy
     */
    public MPoint(MPoint p) {
        super(p);
        DPoint3 loc = p.getLocation();
        this.x = loc.x;
        this.y = loc.y;
        this.z = loc.z;
    }

    @Override
    public MPoint clone() {
        return (MPoint) super.clone();
    }

    @Override
    public int getPointCount() {
        return 1;
    }

    @Override
    public MPoint getPoint(int i) {
        return new MPoint(this);
    }

    @Override
    public MPoint getPointRef(int i, CTransform3D t) {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Returns the location.
     *
     * @return a new point
     */
    public DPoint3 getLocation() {
        return getLocation((CTransform3D) null);
    }

    /**
     * Returns the transformed location.
     *
     * @param t the transformation, or null
     * @return a new point
     */
    public DPoint3 getLocation(CTransform3D t) {
        DPoint3 p = new DPoint3();
        getLocation(p, t);
        return p;
    }

    /**
     * Gets the transformed location.
     *
     * @param p the result
     * @param t the transformation, or null
     */
    public void getLocation(DPoint3 p, CTransform3D t) {
        p.x = x;
        p.y = y;
        p.z = z;
        if (t != null) {
            t.transform(p);
        }
    }

    /**
     * Sets the location.
     *
     * @param p the new location
     */
    public void setLocation(DPoint3 p) {
        setLocation(p, null);
    }

    /**
     * Sets the location given in transformed coordinates.
     *
     * @param p the new location
     * @param t the transformation of the coordinates, or null
     */
    public void setLocation(DPoint3 p, CTransform3D t) {
        DPoint3 q = new DPoint3(p);
        if (t != null) {
            CTransform3D inv = new CTransform3D(t);
            inv.invert();
            inv.transform(q);
        }
        x = q.x;
        y = q.y;
        z = q.z;
    }

    /**
     * Tells whether the point moves with the transformations of its object; points bound to
     * atoms follow the atoms instead.
     *
     * @return true for free points
     */
    public boolean isTransformable() {
        return true;
    }

    @Override
    public void transform(CTransform3D t, int flags, CTransform3D tc) {
        if (isTransformable()) {
            DPoint3 p = new DPoint3(x, y, z);
            t.transform(p);
            x = p.x;
            y = p.y;
            z = p.z;
        }
    }

    @Override
    public void calcCenter(DPoint3 p, CTransform3D t) {
        getLocation(p, t);
    }

    /**
     * Binds the point to a contracted S-group of an atom it refers to. A free point refers to no
     * atom.
     *
     * @param sg the S-group
     * @param a the atom
     */
    public void connectToSgroupOfAtom(SuperatomSgroup sg, MolAtom a) {
    }

    /**
     * Points are equal if their locations are.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MPoint)) {
            return false;
        }
        DPoint3 p = ((MPoint) o).getLocation();
        return p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) ^ Double.hashCode(y) ^ Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "MPoint[" + x + "," + y + "," + z + "]";
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize point object with future version (" + version + ")");
        }
        x = in.readDouble();
        y = in.readDouble();
        z = in.readDouble();
    }
}
