/*
 * Checks where ChargePositionCalculator puts a plus sign beside a nitrogen label, on a screen set
 * up by screen. place builds the sign, positions it for the atom and label, and asserts that it
 * never covers the label before returning its bounds. A lone atom gets the sign at upper right;
 * once a bond points to upper right, the sign must move to upper left.
 */
package beldetia.marvin.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Where a charge sign goes next to its atom's label, on a screen whose y axis points down.
 */
class ChargePositionCalculatorTest {

    /** Molecule coordinates times 20, y mirrored, the origin moved to (100, 100). */
    private static CTransform3D screen() {
        // With m00 = 20, m11 = -20 and offsets of 100, molecule point (1, 1) maps to pixel (120,
        // 80) and the origin to (100, 100).
        CTransform3D t = new CTransform3D();
        t.m00 = 20;
        t.m11 = -20;
        t.m22 = 20;
        t.m03 = 100;
        t.m13 = 100;
        return t;
    }

    private static Rectangle2D place(MolAtom atom, Area label) {
        Area sign = ChargeSignFactory.createChargeSign(1, new Font("SansSerif", Font.PLAIN, 10),
                new FontRenderContext(null, true, true), false);
        // The calculator is built on each call, so the second placement runs after the bond has
        // been added.
        Area placed = new ChargePositionCalculator(new ChargeContext(atom, screen(), sign, label))
                .getPositionedChargeArea();
        Area overlap = new Area(placed);
        overlap.intersect(label);
        assertTrue(overlap.isEmpty(), "sign over the label");
        return placed.getBounds2D();
    }

    @Test
    void signSitsUpperRightOfTheLabelUnlessABondIsThere() {
        Molecule mol = new Molecule();
        MolAtom n = new MolAtom(7);
        mol.add(n);
        n.setCharge(1);
        // A 12 by 14 label box centred on the atom's pixel (100, 100).
        Area label = new Area(new Rectangle2D.Double(94, 93, 12, 14));

        Rectangle2D free = place(n, label);
        assertTrue(free.getCenterX() > 100 && free.getCenterY() < 100, "upper right " + free);
        // it touches the label corner, not far away
        assertTrue(free.getMinX() < 109 && free.getMaxY() > 90, "close " + free);

        MolAtom c = new MolAtom(6);
        // The carbon at (1, 1) sits at pixel (120, 80), upper right of the nitrogen, where the
        // sign went before.
        c.setXY(1, 1);
        mol.add(c);
        mol.add(new MolBond(n, c, 1));
        Rectangle2D taken = place(n, label);
        assertTrue(taken.getCenterX() < 100 && taken.getCenterY() < 100, "upper left " + taken);
    }
}
