package beldetia.marvin.paint.internal.graphicselement.bond.calculation.aromatics;

import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Circles of aromatic rings: which rings get one, where it goes, and where bonds cross it.
 */
class AromaticRingCalculationsTest {

    @Test
    void onlyRingsOfAromaticBondsGetACircleInsideTheirBonds() {
        // naphthalene skeleton: ring A (atoms 0-5) aromatic, ring B shares the bond 0-5 and has
        // single bonds otherwise
        double[][] xy = {{1.2124, 0.7}, {0, 1.4}, {-1.2124, 0.7}, {-1.2124, -0.7}, {0, -1.4},
            {1.2124, -0.7}, {2.4249, -1.4}, {3.6373, -0.7}, {3.6373, 0.7}, {2.4249, 1.4}};
        Molecule mol = new Molecule();
        MolAtom[] a = new MolAtom[xy.length];
        for (int i = 0; i < xy.length; i++) {
            a[i] = new MolAtom(6);
            a[i].setXY(xy[i][0], xy[i][1]);
            mol.add(a[i]);
        }
        for (int i = 0; i < 6; i++) {
            mol.add(new MolBond(a[i], a[(i + 1) % 6], MolBond.AROMATIC));
        }
        int[][] ringB = {{5, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 0}};
        for (int[] b : ringB) {
            mol.add(new MolBond(a[b[0]], a[b[1]], 1));
        }

        AromaticRingCalculations calc = new AromaticRingCalculations(mol);
        assertEquals(6, calc.getAromaticRingBonds().size());
        List<RingData> rings = calc.calculateAromaticRingCircles(
                new GraphicalPointCalculator(new MolPainterCommon(), new MolPainterTransformations()));
        assertEquals(1, rings.size());

        // centred in ring A; at distance 0 it touches the bonds, 1.2124 from the centre
        Rectangle2D touching = rings.get(0).getEllipse(0, 0).getBounds2D();
        assertEquals(0, touching.getCenterX(), 1e-9);
        assertEquals(0, touching.getCenterY(), 1e-9);
        assertEquals(2 * 1.2124, touching.getWidth(), 1e-3);
        // kept 0.2 plus half a 0.1 line inside
        assertEquals(2 * (1.2124 - 0.25), rings.get(0).getEllipse(0.2, 0.1).getBounds2D().getWidth(), 1e-3);

        // a line through the centre crosses the circle twice, but not once its ends are cut back
        Line2D line = new Line2D.Double(-3, 0, 3, 0);
        List<Point2D> crossings = BondGeometry.getIntersectionPoints(rings.get(0).getEllipse(0, 0), line, 0);
        assertEquals(2, crossings.size());
        assertEquals(1.2124, Math.abs(crossings.get(0).getX()), 0.05);
        assertEquals(0, BondGeometry.getIntersectionPoints(rings.get(0).getEllipse(0, 0), line, 2).size());
    }
}
