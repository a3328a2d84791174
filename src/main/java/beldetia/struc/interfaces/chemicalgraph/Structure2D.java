package beldetia.struc.interfaces.chemicalgraph;

import java.awt.geom.Point2D;

/**
 * A structure with 2D atom coordinates.
 */
public interface Structure2D {

    Point2D getLocation(int atomIndex);
}
