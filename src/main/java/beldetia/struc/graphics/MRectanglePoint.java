package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A handle of an MRectangle: a corner or the middle of a side. Moving it resizes the rectangle.
 * The handle indexes are described at {@link MRectangle}.
 */
public class MRectanglePoint extends MPoint {

    private static final long serialVersionUID = -3409446823373575781L;

    /**
     * A point that stays at a handle of a rectangle, for objects attached to a rectangle.
     */
    public static class Sticky extends MRectanglePoint {
        private static final long serialVersionUID = 6624713416217386262L;

        /**
         * Constructs a point bound to a handle.
         * @param parent the rectangle
         * @param pos the handle index
         */
        public Sticky(MRectangle parent, int pos) {
            super(parent, pos, 0.0, 0.0, 0.0);
        }

        protected Sticky(MRectanglePoint p) {
            super(p);
        }
    }

    /** The handle index in the rectangle. */
    protected transient int positionInRect;

    /** The rectangle. */
    protected transient MRectangle parentRect;

    /**
     * Constructs a handle.
     * @param parent the rectangle
     * @param pos the handle index
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    protected MRectanglePoint(MRectangle parent, int pos, double x, double y, double z) {
        super(x, y, z);
        positionInRect = pos;
        parentRect = parent;
    }

    protected MRectanglePoint(MRectanglePoint p) {
        super(p);
        positionInRect = p.positionInRect;
        parentRect = p.parentRect;
    }

    /**
     * A clone follows the rectangle.
     */
    @Override
    public MRectanglePoint clone() {
        return new Sticky((MRectanglePoint) super.clone());
    }

    public MRectangle getParentRect() {
        return parentRect;
    }

    void setParentRect(MRectangle r) {
        parentRect = r;
    }

    public int getPositionInRect() {
        return positionInRect;
    }

    @Override
    public boolean isChildOf(MObject o) {
        return o == parentRect;
    }

    @Override
    public boolean isTransformable() {
        return false;
    }

    @Override
    public void transform(CTransform3D t, int flags, CTransform3D tc) {
    }

    @Override
    public void addNotify() {
        parentRect.internalPointPos = positionInRect;
        ++parentRect.internalPointAddCount;
    }

    @Override
    public void removeNotify() {
        --parentRect.internalPointAddCount;
        if (parentRect.internalPointAddCount == 0) {
            parentRect.internalPointPos = 0;
        }
    }

    @Override
    public void getLocation(DPoint3 p, CTransform3D t) {
        p.set(parentRect.getHandleLocation(positionInRect));
        if (t != null) {
            t.transform(p);
        }
    }

    @Override
    public void setLocation(DPoint3 p, CTransform3D t) {
        DPoint3 q = new DPoint3(p);
        if (t != null) {
            CTransform3D inv = new CTransform3D(t);
            inv.invert();
            inv.transform(q);
        }
        parentRect.moveHandle(positionInRect, q);
    }

    /**
     * Handles are equal if they belong to the same rectangle and index.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MRectanglePoint) {
            MRectanglePoint p = (MRectanglePoint) o;
            return positionInRect == p.positionInRect && parentRect == p.parentRect;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(parentRect) + positionInRect;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeInt(positionInRect);
        out.writeObject(parentRect);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize rectangle point object with future version (" + version + ")");
        }
        positionInRect = in.readInt();
        parentRect = (MRectangle) in.readObject();
    }
}
