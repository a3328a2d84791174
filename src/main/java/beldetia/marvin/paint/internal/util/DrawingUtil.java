package beldetia.marvin.paint.internal.util;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.Vector2D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class DrawingUtil {

    @Deprecated
    public static Pattern CARET_TO_REMOVE_PATTERN = Pattern.compile("\\\\{0,1}\\^{1}(\\p{Alnum}{1})");


    public static void calcLadderTypePolymerBracket(DPoint3 ha1,
                                                    DPoint3 ah1,
                                                    DPoint3 ha2,
                                                    DPoint3 ah2,
                                                    DPoint3[] result) {
        // result must hold four entries. Ends 0 and 1 come from points at ratio 0.7 on each bond,
        // pushed outward by ratio -0.25. Points 2 and 3 come from calcBracketEndPoints around the
        // midpoint of ha1 and ha2.
        DPoint3 pp1 = GeomUtil.calcDividingPoint(ha1, ah1, 0.7);
        DPoint3 pp2 = GeomUtil.calcDividingPoint(ha2, ah2, 0.7);
        result[0] = GeomUtil.calcDividingPoint(pp1, pp2, -0.25);
        result[1] = GeomUtil.calcDividingPoint(pp2, pp1, -0.25);
        DPoint3[] temppoints = GeomUtil.calcBracketEndPoints(result, new DPoint3((ha1.x + ha2.x) / 2,
                (ha1.y + ha2.y) / 2, (ha1.z + ha2.z) / 2), 0.385);
        result[2] = temppoints[0];
        result[3] = temppoints[1];
    }

    /**
     * Calculates the angle between the vectors pointing from center to p1 and p2,
     * using only the x and y coordinates. Returns 0 if either vector has zero length.
     */
    public static double calculateAngle2D(DPoint3 p1, DPoint3 p2, DPoint3 center) {
    	// Only x and y are used. The result lies between 0 and pi and carries no turning
    	// direction.
    	double lengthA1 = Math.sqrt((p1.x-center.x)*(p1.x-center.x)+
                (p1.y-center.y)*(p1.y-center.y));
        double lengthA2 = Math.sqrt((p2.x-center.x)*(p2.x-center.x)+
                (p2.y-center.y)*(p2.y-center.y));
        double result = 0;
        if (lengthA1 != 0 && lengthA2 != 0) {
            result = Math.acos(((p1.x-center.x)*(p2.x-center.x)+
                    (p1.y-center.y)*(p2.y-center.y))/
                (lengthA1*lengthA2));
        }
        return result;
    }

    /** returns the coordinates of the beginning and end */
    @Deprecated
    public static double[][] getBracketCoords(Sgroup se){
        return GeomUtil.getBracketCoords(se);
    }

    /** returns the coordinates of the beginning and end */
    @Deprecated
    public static double[][] getBracketCoordsfromChildren(Sgroup se){
        return GeomUtil.getBracketCoordsfromChildren(se);
    }

    /** returns the coordinates of the beginning and end */
    @Deprecated
    public static double[][] getSimpleBracketCoords(RepeatingUnitSgroup ru){
        return GeomUtil.getSimpleBracketCoords(ru);
    }

    /** returns the coordinates of the beginning and end */
    public static double[][] getBracketCoords(RepeatingUnitSgroup ru){
        double[][] a = new double[2][];
        // The tail bracket comes first and the head bracket second.
        a[0] = getBracketCoords(ru.getTailCrossingBonds(), ru);
        a[1] = getBracketCoords(ru.getHeadCrossingBonds(), ru);
        return a;
    }

    public static double[] getBracketCoords(MolBond[] cBonds, RepeatingUnitSgroup ru){
        double[] a = new double[9];
        // Only the first two crossing bonds are used. ha1 and ha2 are their atoms inside ru.
        MolAtom ha1 = (ru.indexOf(cBonds[0].getAtom1()) > -1) ? cBonds[0].getAtom1() : cBonds[0].getAtom2();
        MolAtom ha2 = (ru.indexOf(cBonds[1].getAtom1()) > -1) ? cBonds[1].getAtom1() : cBonds[1].getAtom2();
        final DPoint3[] bracketlines = new DPoint3[4];
        calcLadderTypePolymerBracket(
                ha1.getLocation(),
                cBonds[0].getOtherAtom(ha1).getLocation(),
                ha2.getLocation(),
                cBonds[1].getOtherAtom(ha2).getLocation(),
                bracketlines);
        // If bracketlines[0] lies left of bracketlines[2], the end with the smaller y is put
        // first; otherwise the one with the larger y comes first.
        if (bracketlines[0].x < bracketlines[2].x) {
            if (bracketlines[0].y > bracketlines[1].y) {
                DPoint3 dp0 = bracketlines[0];
                bracketlines[0] = bracketlines[1];
                bracketlines[1] = dp0;
            }
        } else {
            if (bracketlines[0].y < bracketlines[1].y) {
                DPoint3 dp0 = bracketlines[0];
                bracketlines[0] = bracketlines[1];
                bracketlines[1] = dp0;
            }
        }
        // Entries 0-2 and 3-5 hold the two bracket ends; entries 6-8 are always zero.
        a[0] = bracketlines[0].x;
        a[1] = bracketlines[0].y;
        a[2] = bracketlines[0].z;
        a[3] = bracketlines[1].x;
        a[4] = bracketlines[1].y;
        a[5] = bracketlines[1].z;
        a[6] = 0;
        a[7] = 0;
        a[8] = 0;
        return a;
    }


    private static DPoint3 divideSegment(DPoint3 a, DPoint3 b, double a_length){
        DPoint3 ret=new DPoint3();
        // k/(1+k) equals a_length divided by the distance, so the point lies a_length from a
        // toward b. Distance 10 and a_length 4 give k = 2/3, a point 0.4 of the way. a_length must
        // differ from the distance, and only x and y are set.
        double k=a_length/(a.distance(b)-a_length);
        ret.x=(a.x+k*b.x)/(1+k);
        ret.y=(a.y+k*b.y)/(1+k);
        return ret;
    }

    public static DPoint3[] calcScriptPosition(Rectangle2D size_s, Rectangle2D size_e, DPoint3[] bondbounds) {
        final DPoint3[] result = new DPoint3[2];
        // bondbounds needs at least four points, and null is returned when the first two coincide.
        if (bondbounds[0].distance(bondbounds[1])==0) {return null;}
            // The caller's array is reordered so that bondbounds[0] is never below bondbounds[1]
            // in y. Entries 2 and 3 are swapped along with them, so 0 stays paired with 2 and 1
            // with 3.
            if (bondbounds[0].y < bondbounds[1].y) {
                DPoint3 tdpoint = bondbounds[0];
                bondbounds[0] = bondbounds[1];
                bondbounds[1] = tdpoint;
                tdpoint = bondbounds[2];
                bondbounds[2] = bondbounds[3];
                bondbounds[3] = tdpoint;
            }
            // The four branches place the scripts by where bondbounds[0] lies relative to
            // bondbounds[2]. result[0] is sized by size_s and result[1] by size_e, and the small
            // constants keep a gap from the bond.
            if (bondbounds[0].x <= bondbounds[2].x &&
                    bondbounds[0].y > bondbounds[2].y) { //a start is left above
                // The reference point sits straight above or below bondbounds[0], level with
                // bondbounds[1], so the 45 degree test separates steep bonds from flat ones.
                if (GeomUtil.calculateAngle(new DPoint3(bondbounds[0].x, bondbounds[1].y, 0),
                    bondbounds[0], bondbounds[1]) > Math.PI / 4) {
                    result[1] = new DPoint3(bondbounds[1].x - size_e.getWidth() - 2, bondbounds[1].y + 2, 0);
                    result[0] = divideSegment(bondbounds[0], bondbounds[1], size_s.getHeight());
                    result[0].y += 2 * size_s.getHeight();
                }
                else {
                    result[1] = divideSegment(bondbounds[1], bondbounds[0], size_e.getWidth());
                    result[1]. x -= (size_e.getWidth() + 2);
                    result[1].y += (2);
                    result[0] = new DPoint3(bondbounds[0].x - size_s.getWidth() - 2,
                            bondbounds[0].y + size_s.getHeight(), 0);
                }
            }
            else if (bondbounds[0].x > bondbounds[2].x &&
                    bondbounds[0].y > bondbounds[2].y) { //a start is right above
                if (GeomUtil.calculateAngle(new DPoint3(bondbounds[0].x, bondbounds[1].y, 0),
                    bondbounds[0], bondbounds[1]) > Math.PI / 4) {
                    result[1] = new DPoint3(bondbounds[1].x + 2, bondbounds[1].y+2 , 0);
                    result[0] = divideSegment(bondbounds[0], bondbounds[1], size_s.getHeight());
                    result[0].y += size_s.getHeight();
                }
                else {
                    result[1] = divideSegment(bondbounds[1], bondbounds[0], size_e.getWidth());
                    result[1]. x += 2;
                    result[1].y += 2;
                    result[0] = new DPoint3(bondbounds[0].x + 2,
                            bondbounds[0].y + size_s.getHeight() - 4, 0);
                }
            }
            else if (bondbounds[0].x > bondbounds[2].x &&
                    bondbounds[0].y <= bondbounds[2].y) { //a start is right below
                double angle = GeomUtil.calculateAngle(new DPoint3(bondbounds[0].x, bondbounds[1].y, 0),
                    bondbounds[0], bondbounds[1]);
                // An angle of exactly 0 goes to the else branch here, as it does in the last
                // quadrant.
                if ( angle < Math.PI / 4 && angle!=0) {
                    result[1] = new DPoint3(bondbounds[1].x + 2, bondbounds[1].y - 2 - size_e.getHeight(), 0);
                    result[0] = divideSegment(bondbounds[0], bondbounds[1], size_s.getWidth());
                    result[0].x += 2 + size_s.getWidth();
                    result[0].y += 2 + size_s.getHeight();
                }
                else {
                    result[1] = divideSegment(bondbounds[1], bondbounds[0], size_e.getHeight());
                    result[1]. x += 2;
                    result[1].y -= size_e.getHeight() + 2;
                    result[0] = new DPoint3(bondbounds[0].x + 2,
                            bondbounds[0].y - 2, 0);
                }
            }
            else { //a start is left below
                double angle = GeomUtil.calculateAngle(new DPoint3(bondbounds[0].x, bondbounds[1].y, 0),
                    bondbounds[0], bondbounds[1]);
                if (!(angle > Math.PI / 4) && angle!=0) {
                    result[1] = new DPoint3(bondbounds[1].x - size_e.getWidth()
                        , bondbounds[1].y - size_e.getHeight(), 0);
                    result[0] = divideSegment(bondbounds[0], bondbounds[1], size_s.getWidth());
                    result[0].y -= size_s.getHeight();
                }
                else {
                    result[1] = divideSegment(bondbounds[1], bondbounds[0], size_e.getHeight());
                    result[1].x -= size_e.getWidth();
                    result[1]. y -= (size_e.getHeight());
                    result[0] = new DPoint3(bondbounds[0].x + 8,
                            bondbounds[0].y - 4, 0);
                }
            }
        return result;
    }


    /**
     * Returns the 7 points of the polygon surrounding the bond between mba1 and mba2,
     * at the given offset from the bond ends. The last point closes the polygon.
     */
    public static DPoint3[] getBondBounds(double offset, DPoint3 mba1, DPoint3 mba2) {
        DPoint3[] bitmappoly = new DPoint3[7];
        double length = mba1.distance2D(mba2);
        // The offset is divided by the 2D length, so mba1 and mba2 must differ in x or y.
        DPoint3 a2 = GeomUtil.calcDividingPoint(mba1, mba2, offset / length);
        DPoint3 a1 = GeomUtil.calcDividingPoint(mba2, mba1, offset / length);
        // Each end gets three points built from the vector toward a2 (or a1): turned a quarter
        // turn one way, reversed, and turned the other way. That gives a side, a rear and another
        // side point. Point 6 repeats point 0 to close the polygon.
        bitmappoly[0] = new DPoint3(mba1.y - a2.y + mba1.x,
                a2.x - mba1.x + mba1.y, 0);
        bitmappoly[1] = new DPoint3(-a2.x + 2 * mba1.x,
                -a2.y + 2 * mba1.y, 0);
        bitmappoly[2] = new DPoint3(a2.y - mba1.y + mba1.x,
                mba1.x - a2.x + mba1.y, 0);
        bitmappoly[3] = new DPoint3(mba2.y - a1.y + mba2.x,
                a1.x - mba2.x + mba2.y, 0);
        bitmappoly[4] = new DPoint3(-a1.x + 2 * mba2.x,
                -a1.y + 2 * mba2.y, 0);
        bitmappoly[5] = new DPoint3(a1.y - mba2.y + mba2.x,
                mba2.x - a1.x + mba2.y, 0);
        bitmappoly[6] = new DPoint3(mba1.y - a2.y + mba1.x,
                a2.x - mba1.x + mba1.y, 0);
        return bitmappoly;
    }

    public static boolean containsPoint(Line2D.Double l, Point2D pt) {
    	return containsPointWithDiff(l,pt,1.);
    }
    
    /**
     * The distances to the ends exceed the length by the detour, so the accepted area is an
     * ellipse around the segment, wider for long segments. A segment of length 100 with threshold
     * 1 lets a point sit about 7.1 off its middle.
     */
    public static boolean containsPointWithDiff(Line2D.Double l, Point2D pt, double treshold) {
        // the point is on the segment when the distances to the two ends add up to the segment length
        if(Math.abs(l.getP2().distance(l.getP1())-pt.distance(l.getP1())-pt.distance(l.getP2()))<treshold)
        	return true;
        else return false;
    }

    /**
     * Clips the segment from (start_x, start_y) to (end_x, end_y) with the convex polygon
     * given by its vertices. Returns the clipped segment, or null if the segment lies
     * outside the polygon.
     */
    public static Line2D.Double intersect2DSegPoly(double start_x,double start_y,
            double end_x,double end_y,
            DPoint3[] xyz_coor_poly) {
        // te and tl bound the part of the segment still inside every edge checked so far, as a
        // fraction from start (0) to end (1). Once te exceeds tl, nothing is left and null is
        // returned.
        double te = 0.0;    //te=entering parameter
        double tl = 1.0;    //tl=leaving parameter

        Vector2D vc_s = new Vector2D(end_x, end_y);
	Vector2D vc_d = new Vector2D(start_x, start_y);
	Vector2D vc_t = new Vector2D(0.0, 0.0);
	Vector2D.subtract(vc_t, vc_s, vc_d);
        Vector2D vc_e = new Vector2D(0.0, 0.0);
	Vector2D[] vc_p = new Vector2D[xyz_coor_poly.length];
        for(int i=0; i<xyz_coor_poly.length;i++)
            vc_p[i]=new Vector2D(xyz_coor_poly[i].x, xyz_coor_poly[i].y);

        // Only edges from vertex h to vertex h+1 are tested, so the polygon must repeat its first
        // vertex at the end, as getBondBounds does. Otherwise the segment is never clipped against
        // the closing edge.
        for (int h = 0; h < vc_p.length-1; h++) {
            vc_e.set(xyz_coor_poly[h+1].x-
                    xyz_coor_poly[h].x,
                    xyz_coor_poly[h+1].y-
                    xyz_coor_poly[h].y);
            double ne = Vector2D.perp(vc_e, vc_d.subtract(vc_p[h]));
            double ed = -1*Vector2D.perp(vc_e, vc_t);

            // An edge nearly parallel to the segment cannot be crossed, so the sign of ne alone
            // decides whether the whole segment is rejected.
            if (Math.abs(ed) < 0.00000001f) {
                if (ne < 0){
                    return null;
                }
            }else{
                double t = ne/ed;
                // The sign of ed tells whether the segment enters or leaves across this edge.
                // Which side counts as inside follows from these sign tests, so the vertex order
                // of the polygon matters.
                if (ed < 0){
                    if (t > te) {
                        te = t;
                        if (te > tl) {
                            return null;
                        }
                    }
                }else{
                    if (t < tl) {
                        tl = t;
                        if (tl < te) {
                            return null;
                        }
                    }
                }
            }
        }

        return new Line2D.Double(vc_d.add(vc_t.scalar(te)).toPoint2D(), vc_d.add(vc_t.scalar(tl)).toPoint2D());

    }


    private static DPoint3[]
    calcLadderTypeCrossings(Sgroup se,MolBond start,
            MolBond end,final DPoint3[] bracketlines) {
        final DPoint3[] crossings=new DPoint3[2];
        final DPoint3 bha1=start.getAtom1().getLocation();
        final DPoint3 bah1=start.getAtom2().getLocation();
        final DPoint3 bha2=end.getAtom1().getLocation();
        final DPoint3 bah2=end.getAtom2().getLocation();
        // ha1 and ha2 are the atoms outside se, and ah1 and ah2 the ones inside. The == tests
        // compare the local references, so they hold even when two atoms share a location.
        final DPoint3 ha1=(se.indexOf(start.getAtom1()) < 0) ? bha1 : bah1;
        final DPoint3 ha2=(se.indexOf(end.getAtom1()) < 0) ? bha2 : bah2;
        final DPoint3 ah1=(ha1 == bha1) ? bah1 : bha1;
        final DPoint3 ah2=(ha2 == bha2) ? bah2 : bha2;

        // crossings[1] is the midpoint of the outside atoms, and crossings[0] the midpoint of the
        // inside ones.
        crossings[1] = new DPoint3((ha1.x+ha2.x)/2,
                (ha1.y+ha2.y)/2, (ha1.z+ha2.z)/2);
        crossings[0] = new DPoint3((ah1.x+ah2.x)/2,
                (ah1.y+ah2.y)/2, (ah1.z+ah2.z)/2);

        calcLadderTypePolymerBracket(ah1,ha1,ah2,ha2,bracketlines);
        return crossings;
    }

    public static void generateLadderBrackets( Sgroup se,MolBond start,MolBond end, int shape) {
        DPoint3[] points=new DPoint3[4];
        calcLadderTypeCrossings(se,start,end,points);
        SgroupBracketGenerator.createBracket(se, points, shape);
    }



    /**
     * Returns the location of the subscript point of the bracket.
     * @return the location of the third bracket point, or null if the group
     * does not have exactly one bracket.
     */
    public static DPoint3 getSubScriptPosition(Sgroup se) {

        ArrayList list = se.getBrackets();
        if (list != null && list.size() == 1) {
        MBracket mb = (MBracket) list.get(0);
        MPoint mapoint = mb.getPoint(2);
        return mapoint.getLocation();
        }
        return null;
    }

    /**
     * Returns the location of the superscript point of the bracket.
     * @return the location of the second bracket point, or null if the group
     * does not have exactly one bracket.
     */
    public static DPoint3 getSuperscriptPosition(Sgroup se) {

        ArrayList list = se.getBrackets();
        if (list != null && list.size() == 1) {
        MBracket mb = (MBracket) list.get(0);
        MPoint mapoint = mb.getPoint(1);
        return mapoint.getLocation();
        }
        return null;
    }

    /**
     * Calculates the intersection point of 2 lines.
     * If the lines are parallel, the first point of line 2 is returned.
     *
     * @param x0 x coordinate of the first point on line 1
     * @param y0 y coordinate of the first point on line 1
     * @param x1 x coordinate of the second point on line 1
     * @param y1 y coordinate of the second point on line 1
     * @param x2 x coordinate of the first point on line 2
     * @param y2 y coordinate of the first point on line 2
     * @param x3 x coordinate of the second point on line 2
     * @param y3 y coordinate of the second point on line 2
     * @return A[x,y] coordinate of the intersection point
     *
     */
    public static double[] calcIntersectPointOf2Lines(
        double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        double[] result = new double[2];
        double p1 = y1 - y0;
        double q1 = x0 - x1;
        double r1 = p1 * x0 + q1 * y0;
        double p2 = y3 - y2;
        double q2 = x2 - x3;
        double r2 = p2 * x2 + q2 * y2;

        // Each line is written as p*x + q*y = r and solved by Cramer's rule. For example,
        // (0,0)-(1,0) and (2,-1)-(2,1) give det 2 and the point (2,0). The lines are unbounded, so
        // the point may lie off both segments. The det tolerance is absolute.
        double det = p1 * q2 - p2 * q1;
        if (Math.abs(det) < 0.0000001) {
            result[0] = x2;
            result[1] = y2;
            return result;
        }
        result[0] = (q2 * r1 - q1 * r2) / det;
        result[1] = (p1 * r2 - p2 * r1) / det;
        return result;
    }

    public static double[] calcIntersectPointOf2Lines(double[] arr1, double[] arr2) {
        return calcIntersectPointOf2Lines(
            arr1[0], arr1[1], arr1[2], arr1[3], arr2[0], arr2[1], arr2[2], arr2[3]);
    }

    public static DPoint3 calcIntersectPointOf2Lines(Line2D l1, Line2D l2) {
        double[] arr4x = new double[4];
        double[] arr4y = new double[4];
        arr4x[0] = l1.getX1();
        arr4x[1] = l1.getY1();
        arr4x[2] = l1.getX2();
        arr4x[3] = l1.getY2();
        arr4y[0] = l2.getX1();
        arr4y[1] = l2.getY1();
        arr4y[2] = l2.getX2();
        arr4y[3] = l2.getY2();
        double[] res = calcIntersectPointOf2Lines(arr4x, arr4y);
        return new DPoint3(res[0], res[1], 0);
    }              

    /**
     * Calculates the angle bisecting of the angle defined by two lines.
     *
     * @param l1 line 1 of the angle [x1,y1,x2,y2]
     * @param l2 line 2 of the angle [x1,y1,x2,y2]
     * @return A[x0,y0,x1,y1] x0,y0 for the start point of the bisecting x1,y1.
     *
     */
    public static double[] calcAngleBisectingOf2Lines(double[] l1, double[] l2) {
        double[] result = new double[4];
        double[] inters  = DrawingUtil.calcIntersectPointOf2Lines(l1, l2);
        DPoint3 point1 = new DPoint3(l1[0], l1[1], 0);
        DPoint3 point2 = new DPoint3(l2[0], l2[1], 0);
        DPoint3 interp = new DPoint3(inters[0], inters[1], 0);
        double d1 = point1.distance(interp);
        double d2 = point2.distance(interp);

        // A first point lying on the intersection gives no direction, so the line's other point is
        // used instead. Parallel lines always take this path for l2, because the intersection then
        // falls back to l2's first point.
        if (Math.abs(d1) < 0.001) {
            point1.x = l1[2];
            point1.y = l1[3];
            d1 = point1.distance(interp);
        }
        if (Math.abs(d2) < 0.001) {
            point2.x = l2[2];
            point2.y = l2[3];
            d2 = point2.distance(interp);
        }

        double dx = point2.x - point1.x;
        double dy = point2.y - point1.y;

        // By the angle bisector theorem, the bisector splits point1-point2 in the ratio d1:d2, so
        // its end lies d1/(d1+d2) of the way from point1. For example, d1 = 3 and d2 = 1 give
        // three quarters.
        double k = d1/d2;
        double shiftx = k * dx /(1 + k);
        double shifty = k * dy /(1 + k);

        result[0] = inters[0];
        result[1] = inters[1];
        result[2] = point1.x + shiftx;
        result[3] = point1.y + shifty;
        return result;
    }


    /**
     * calculates whether 3 given points are nearly on a line
     *
     * @param a 1st point
     * @param b 2nd point
     * @param c 3rd point
     * @return boolean true of they are collinear
     */
    public static boolean arePointsCollinear(DPoint3 a, DPoint3 b, DPoint3 c) {
        double ap = a.x - c.x;
        double bp = a.y - c.y;
        double cp = a.z - c.z;
        double am = a.x - b.x;
        double bm = a.y - b.y;
        double cm = a.z - b.z;
        // The squared cross product equals the product of squared lengths times sin² of the angle
        // at a. So 0.0076 accepts angles under about 5 degrees (sin 5° ≈ 0.0872), or within 5
        // degrees of a straight angle. If a coincides with b or c, both sides are 0 and the result
        // is false.
        double ap2b2c2 = (ap * ap + bp * bp + cp * cp) * (am * am + bm * bm + cm * cm) * 0.0076;
        // squared length of the cross product compared to the product of the squared lengths
        return (bp * cm - cp * bm) * (bp * cm - cp * bm) + (cp * am - ap * cm) * (cp * am - ap * cm) + (ap * bm - bp * am) * (ap * bm - bp * am) < ap2b2c2;
    }             

    /**
     * Decides the distorted double numbers regular or not
     * @param arr double array
     * @return true, if all elements are equals
     */
    public static boolean regular(double[] arr) {
        boolean result = true;
        for (int i=0; i<arr.length-1; i++) {
            // Values are compared after rounding to float, so differences below float precision
            // count as equal. NaN never equals itself, and arrays of fewer than two elements are
            // regular.
            float current = new Double(arr[i]).floatValue();
            float next = new Double(arr[i+1]).floatValue();
            if (current!=next) {
                result = false;
                break;
            }
        }
        return result;
    }     


    /**
     * Returns the ranked position of designed bond.
     * @param angles angles of bonds, sorted by this method
     * @param index mapping of the index array of bonds
     * @return position following the designed bond, between 0 and index.length - 1
     */
    public static int detDesBondIndex(double[] angles, int[] index) {
        int result = 0;             
        
        // sorts the values
        GeomUtil.sortAngles(angles, index, null);
        
        // The designed bond has original index 1, and the result is the position right after it,
        // wrapping to 0 when it is last. For example, sorted index [3, 1, 2] gives 2. With no 1 in
        // index the result is 0, and with several, the last one wins.
        for (int i=0; i<index.length; i++) {
             if (index[i]==1) result = i+1;
         }
       // if designed bond is last in list the result value will be index.length;
       if (result>=index.length) result = result - index.length;
       return result;
    }                                                               
    
    
    /**
     * Checks whether two lines are nearly parallel.
     */
    public static boolean areLinesParallel(double[] arr1, double[] arr2) {
        boolean result = false;   
        double s1=0;
        double s2=0;   
        // Slopes are taken as dx/dy, and near-horizontal lines get 0. The 0.2 tolerance applies to
        // this ratio as an absolute value.
        if (Math.abs(arr1[1]-arr1[3])>0.001) {
            s1 = (arr1[0]-arr1[2])/(arr1[1]-arr1[3]);   
        }
        if (Math.abs(arr2[1]-arr2[3])>0.001) {
            s2 = (arr2[0]-arr2[2])/(arr2[1]-arr2[3]);       
        }
        double sa = Math.abs(s1-s2);
        if (sa<0.2) result = true;
        return result;
    }                               
    
    /**
     * @deprecated use {@link GeomUtil#removeCaret(String)}.
     */
    @Deprecated
    public static String removeCaret(String text) {
        return GeomUtil.removeCaret(text);
    }                                   
    
    /**
     * returns the bond side with the reference point:
     * @param fromAtom 
     * @param toAtom
     * @param referencePoint
     * 0 - no side
     * 1 - CW side
     * -1 CCW side
     */
    public static int getBondSideToPoint(
        DPoint3 fromAtom,
        DPoint3 toAtom,
        DPoint3 referencePoint){
        Point2D from = projectPointTo2D(fromAtom),
            to = projectPointTo2D(toAtom),
            ref = projectPointTo2D(referencePoint);
        // This rotates the reference point into a frame where the bond runs along the positive x
        // axis, writing the result back into ref.
        AffineTransform a = AffineTransform.getRotateInstance(-Math.atan2(
            to.getY() - from.getY(), to.getX() - from.getX()
            ));
        a.transform(new Point2D.Double(
            ref.getX() - from.getX(),
            ref.getY() - from.getY()), ref);
        // Only a point within 0.001 radians of the bond direction, seen from fromAtom, gives 0. A
        // point straight behind fromAtom has an angle near pi and still yields a side.
        double d = -Math.atan2(ref.getY(), ref.getX());
        if (Math.abs(d) < 0.001)
            return 0;
        else
            return (int) Math.signum(d);
    }
    
   
    /**
     * @return a 2d point containing x and y coordinate of a p3d
     */
    public static Point2D projectPointTo2D(DPoint3 p3d) {
        return new Point2D.Double(p3d.x, p3d.y);
    }

    /**
     * @return the point at the given distance from p2 in the direction of p1
     */
    public static DPoint3 getCircleSegmentIntersection(DPoint3 p1, DPoint3 p2, double radius) {
        DPoint3 p = DPoint3.subtract(p1, p2);
        // p1 and p2 must differ, or the scale divides by zero. With p1 at distance 10 and radius
        // 4, the point is 4 from p2, 0.4 of the way to p1.
        double xcsp=radius/Math.sqrt(p.x*p.x+p.y*p.y+p.z*p.z);
        return new DPoint3(
                xcsp*p.x+p2.x, 
                xcsp*p.y+p2.y, 
                xcsp*p.z+p2.z);
    }    

    /**
     * @return the point at the given distance from p2 in the direction of p1
     */
    public static Point2D getCircleSegmentIntersection(Point2D p1, Point2D p2, double radius) {
        // p1 and p2 must differ here too.
        double xcsp = radius / p2.distance(p1);
        return new Point2D.Double(
                (p1.getX() - p2.getX()) * xcsp + p2.getX(), 
                (p1.getY() - p2.getY()) * xcsp + p2.getY());
    }       

    
   /**
    * @param start start of the segment
    * @param end other end of the segment
    * @param length distance from start
    * @return the point of the segment at the given distance from start, in 2d
    */
    public static Point2D divideSegment(Point2D start, Point2D end, double length) {
        // Lengths above the segment length extrapolate past end, and negative ones go behind
        // start. Start (0,0), end (10,0) and length 4 give (4,0). start and end must differ.
        double k = length / start.distance(end);
        double x = end.getX() * k + start.getX() * (1 - k);
        double y = end.getY() * k + start.getY() * (1 - k);
        return new Point2D.Double(x, y);
    }

}
