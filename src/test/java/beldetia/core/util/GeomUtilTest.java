package beldetia.core.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rotations and mirrors about a point, as S-group expansion and the editor place atoms with them.
 */
class GeomUtilTest {

    private static void assertPoint(double x, double y, DPoint3 p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
        assertEquals(0, p.z, 1e-9);
    }

    @Test
    void rotationTurnsAroundThePoint() {
        CTransform3D t = GeomUtil.getRotation(Math.PI / 2, new DPoint3(1, 1, 0));
        DPoint3 p = new DPoint3(2, 1, 0);
        t.transform(p);
        assertPoint(1, 2, p);
        assertEquals(1, t.getScale(), 1e-9);

        // undoing it, as the painters do with the inverse of their transformation
        t.invert();
        t.transform(p);
        assertPoint(2, 1, p);
    }

    @Test
    void mirrorRotationReflectsAcrossTheLineThroughThePoint() {
        // the line through (1, 0) at 45 degrees: y = x - 1
        CTransform3D t = GeomUtil.getMirrorRotation(Math.PI / 4, new DPoint3(1, 0, 0));
        DPoint3 p = new DPoint3(0, 1, 0);
        t.transform(p);
        assertPoint(2, -1, p);
        DPoint3 onLine = new DPoint3(3, 2, 0);
        t.transform(onLine);
        assertPoint(3, 2, onLine);
        // the graph flips its wedges when the planar determinant is negative
        assertTrue(t.determinant2D() < 0);
    }
}
