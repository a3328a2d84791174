package beldetia.marvin.sketch.util.geometry;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.geom.Line2D;

/**
 * Distances in the plane of the drawing, used to find the object under the mouse.
 */
public class DistanceCalculations {

    private DistanceCalculations() {
    }

    /**
     * Distance of an atom from a line segment, both given in structure coordinates and measured
     * in the xy plane after the transformation. The segment ends are transformed in place.
     *
     * @param start one end of the segment
     * @param end the other end
     * @param transform the transformation into drawing coordinates, or null for none
     * @param atom the atom
     * @return the distance in drawing coordinates
     */
    public static double distanceFromLineSegment(DPoint3 start, DPoint3 end, CTransform3D transform, MolAtom atom) {
        DPoint3 p = atom.getLocation();
        if (transform != null) {
            transform.transform(p);
        }
        return distanceFromLineSegment(start, end, p, transform);
    }

    /**
     * Distance of a point of the drawing, e.g. the mouse position, from a line segment given in
     * structure coordinates, measured in the xy plane. The segment ends are transformed in place;
     * the point is taken as it is.
     *
     * @param start one end of the segment
     * @param end the other end
     * @param point the point, in drawing coordinates
     * @param transform the transformation of the segment into drawing coordinates, or null for none
     * @return the distance in drawing coordinates
     */
    public static double distanceFromLineSegment(DPoint3 start, DPoint3 end, DPoint3 point, CTransform3D transform) {
        if (transform != null) {
            transform.transform(start);
            transform.transform(end);
        }
        return Line2D.ptSegDist(start.x, start.y, end.x, end.y, point.x, point.y);
    }
}
