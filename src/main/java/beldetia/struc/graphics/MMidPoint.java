package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A fake point of an MPolyline object used for dragging the line.
 * Unless it has been dragged, this object represents the middle of
 * those two neighbour points that have a
 * lower insdex value. (Wrapping around from point <i>k-1</i> to point
 * 0 is considered too.) This is the class that
 * provides the "illusion" of having middle points in the polyline.
 */
public class MMidPoint extends MPoint {
    private static final long serialVersionUID = 5307361876930807239L;

    /**
     * The fixed middle point of a polyline.
     */
    public static class Sticky extends MMidPoint {
        private static final long serialVersionUID = 3223068581543532992L;

        /**
         * Constructs a sticky middle point.
         * @param parent the polyline.
         * @param ix the index of the previous point.
         */
        public Sticky(MPolyline parent,int ix) {
            super(parent,ix,0.0,0.0,0.0);
        }

        protected Sticky(MMidPoint p) {
            super(p);
        }

        public Sticky clone() {
            Sticky ans = (Sticky)super.clone();
            return new Sticky(ans);
        }

        /**
         * Ignores the drag flag, so the location always comes from the polyline.
         */
        public void getLocation(DPoint3 loc,CTransform3D t) {
            getFixedLocation(loc,t);
        }
    }
    
    /**
     * The position of the middle poin in the polyline.
     *
     * @label polyline point index
     */
    protected transient int polylinePointIndex;

    /**
     * A reference to the parent MPolyline.
     * @label parent line
     */
    protected transient MPolyline parentLine;
    private transient boolean xyzSet = false;
    
    /**
     * Constructs a new middle point.
     * @param parent the polyline.
     * @param ix the index of the previous point.
     * @param xx3 x coordinate
     * @param yy3 y coordinate
     * @param zz3 z coordinate
     */
    protected MMidPoint(MPolyline parent,int ix,double xx3,double yy3,
                        double zz3) {
        super(xx3,yy3,zz3);
        polylinePointIndex = ix;
        parentLine = parent;
    }

    protected MMidPoint(MMidPoint p) {
        super(p);
        polylinePointIndex = p.polylinePointIndex;
        parentLine = p.parentLine;
        xyzSet = p.xyzSet;
    }
    
    /**
     * Only the parent line identity and the index are compared; coordinates and the drag state are
     * ignored.
     */
    public boolean equals(Object o) {
        if (o instanceof MMidPoint) {
            MMidPoint p = (MMidPoint)o;
            return (polylinePointIndex == p.polylinePointIndex &&
                    parentLine == p.parentLine);
        }
        return false;
    }

    /**
     * Cloning any middle point yields a Sticky built by the copy constructor. The clone therefore
     * follows the polyline rather than any dragged position.
     */
    public MMidPoint clone() {
        MMidPoint ans = (MMidPoint)super.clone();
        return new Sticky(ans);
    }


    /**
     * While points are being added to the line, only the middle point at the add position stays
     * selectable.
     */
    public boolean isSelectableNow() {
        return parentLine != null &&
            !parentLine.isSelected() &&
            (parentLine.internalPointAddCount == 0 ||
             parentLine.internalPointPos == polylinePointIndex);
    }

    public boolean isChildOf(MObject o) {
        return o == parentLine;
    }
    
    public int getPositionInPolyline() {
        return polylinePointIndex;
    }
    
    public MPolyline getParentLine() {
        return parentLine;
    }

    void setParentLine(MPolyline line) {
        parentLine = line;
    }
    
    /**
     * addNotify and removeNotify must be paired. The most recent add sets the position, and the
     * position returns to 0 only when the count drops back to zero.
     */
    public void addNotify() {
        parentLine.internalPointPos = polylinePointIndex;
        ++parentLine.internalPointAddCount;
    }

    public void removeNotify() {
        --parentLine.internalPointAddCount;
        if (parentLine.internalPointAddCount == 0) {
            parentLine.internalPointPos = 0;
        }
    }

    public void getLocation(DPoint3 where,CTransform3D t) {
        if (xyzSet) {
            getDraggedLocation(where,t);
        } else {
            getFixedLocation(where,t);
        }
    }

    private void getDraggedLocation(DPoint3 where,CTransform3D t) {
        super.getLocation(where,t);
    }

    protected void getFixedLocation(DPoint3 where,CTransform3D t) {
        // A point already stored among the line's first n points uses its own coordinates.
        // Otherwise the index wraps by n, so n == 0 throws ArithmeticException.
        int n = parentLine.getPointCount();
        for (int i = 0;i < n;++i) {
            if (parentLine.points[i] == this) {
                super.getLocation(where,t);
                return;
            }
        }
        int k = polylinePointIndex;
        where.set(parentLine.getMidPointLocation(k%n,t));
    }

    public void setLocation(DPoint3 loc,CTransform3D t) {
        super.setLocation(loc,t);
        correctArcAngle(t);
    }

    public void transform(CTransform3D t,int type,CTransform3D contVector) {
        super.transform(t,type,contVector);
        correctArcAngle(contVector);
    }
    
    /**
     * Returns the string representation of the object.
     * @return the string representation of the object.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append('[');
        buf.append(parentLine.toString());
        buf.append(',');
        buf.append(polylinePointIndex);
        buf.append(']');
        return buf.toString();
    }

    private void correctArcAngle(CTransform3D t) {
        int listPt = polylinePointIndex;
        MPolyline l = parentLine;
        int n = l.getPointCount();

        // The neighbours wrap around; with 4 points, index 3 takes points 3 and 0.
        DPoint3 p1 = l.getPointRef(listPt%n,t).getLocation(t);
        DPoint3 p2 = l.getPointRef((listPt+1)%n,t).getLocation(t);

        // A transform with a non-positive 2D determinant mirrors the plane, so the arc is
        // corrected with a factor of -1.
        double rzoom = (t == null||t.determinant2D() > 0) ? 1.0 : -1.0;
        // From now on getLocation returns the stored, dragged coordinates.
        xyzSet = true;
        l.transformArc(p1,p2,getLocation(t),rzoom);
    }

    /**
     * The drag flag is not written, so a deserialized point reports its fixed location until it is
     * moved again.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        int revision = 0;

        out.writeByte(revision);
        out.writeInt(polylinePointIndex);
        out.writeObject(parentLine);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {

        int revision = in.readByte();

        switch (revision) {
        default:
            if (revision > 0) {
                throw new IOException("Cannot deserialize middle point "+
                                      "object with future version ("+
                                      revision+")");
            }
            polylinePointIndex = in.readInt();
            parentLine = (MPolyline)in.readObject();
            break;
        }
    }
}
