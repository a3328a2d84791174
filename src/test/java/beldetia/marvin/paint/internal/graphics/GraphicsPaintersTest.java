package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The graphics objects of a document painted onto an image through the painter that
 * {@link GraphicsPresentationChooser} gives for each, the way the molecule painter draws a
 * document: model coordinates at 20 pixels per unit, y pointing up.
 */
class GraphicsPaintersTest {

    private static final int W = 600;
    private static final int H = 400;

    /** Model to screen: 20 px a unit, y mirrored, model (0, 0) at pixel (20, 380). */
    private static CTransform3D screen() {
        CTransform3D t = new CTransform3D();
        t.setZero();
        t.m00 = 20;
        t.m11 = -20;
        t.m22 = 20;
        t.m33 = 1;
        t.m03 = 20;
        t.m13 = 380;
        return t;
    }

    private static BufferedImage paint(MDocument doc) {
        BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, W, H);
        MolPainterCommon common = new MolPainterCommon();
        GraphicsPresentationChooser chooser = new GraphicsPresentationChooser();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                continue;
            }
            chooser.getGraphicsPainter(o.getClass()).paint(o, g, screen(), common, false,
                    Color.black, Color.blue, null);
        }
        g.dispose();
        return im;
    }

    private static boolean dark(BufferedImage im, int x, int y) {
        Color c = new Color(im.getRGB(x, y));
        return c.getRed() + c.getGreen() + c.getBlue() < 3 * 128;
    }

    /** Tells whether a pixel within r of the point is dark. */
    private static boolean darkNear(BufferedImage im, DPoint3 p, int r) {
        for (int x = (int) p.x - r; x <= (int) p.x + r; x++) {
            for (int y = (int) p.y - r; y <= (int) p.y + r; y++) {
                if (dark(im, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static DPoint3 px(double x, double y) {
        DPoint3 p = new DPoint3(x, y, 0);
        screen().transform(p);
        return p;
    }

    /** Number of separate dark runs met going down the column x from y0 to y1. */
    private static int darkRuns(BufferedImage im, int x, int y0, int y1) {
        int runs = 0;
        boolean in = false;
        for (int y = y0; y <= y1; y++) {
            boolean d = dark(im, x, y);
            if (d && !in) {
                runs++;
            }
            in = d;
        }
        return runs;
    }

    @Test
    void documentObjectsArePaintedWhereTheyLie() {
        MDocument doc = new MDocument(new Molecule());
        doc.addObject(new MRArrow(new MPoint(1, 17), new MPoint(11, 17)));
        doc.addObject(new MRectangle(new MPoint(16, 16), new MPoint(26, 10), null, null));
        MPolyline arc = new MPolyline(new MPoint(2, 6), new MPoint(12, 6));
        arc.setArcAngle(90);
        doc.addObject(arc);
        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(16, 7), new MPoint(27, 2));
        box.getTextDocument().append("CH", MTextAttributes.DEFAULT);
        box.getTextDocument().append("4", new MTextAttributes(MTextAttributes.SUBLEVEL
                | MTextAttributes.SCALE | MTextAttributes.DY, -1, null, null, 0.7, 0, -0.3));
        box.getTextDocument().append(" gas", new MTextAttributes(MTextAttributes.FOREGROUND
                | MTextAttributes.FONT, 0, Color.red, new MFont("SansSerif", MFont.BOLD, 10),
                1, 0, 0));
        doc.addObject(box);
        BufferedImage im = paint(doc);

        // the arrow: its shaft, and its head, wider than the shaft, just before the tip
        assertTrue(darkNear(im, px(5, 17), 1));
        DPoint3 head = px(10.4, 17);
        assertTrue(dark(im, (int) head.x, (int) head.y - 3) && dark(im, (int) head.x, (int) head.y + 3));
        assertFalse(darkNear(im, px(5, 16.5), 2));
        // the rectangle's four sides, not its inside
        assertTrue(darkNear(im, px(21, 16), 1));
        assertTrue(darkNear(im, px(21, 10), 1));
        assertTrue(darkNear(im, px(16, 13), 1));
        assertTrue(darkNear(im, px(26, 13), 1));
        assertFalse(darkNear(im, px(21, 13), 5));
        // the arc runs through the polyline's own middle point, not through its mirror image
        DPoint3 mid = arc.getMidPointLocation(0, screen());
        DPoint3 chord = px(7, 6);
        assertTrue(darkNear(im, mid, 2));
        assertFalse(darkNear(im, new DPoint3(2 * chord.x - mid.x, 2 * chord.y - mid.y, 0), 4));
        // the text: black and red letters inside the box
        int black = 0;
        int red = 0;
        for (int x = (int) px(16, 0).x; x < px(27, 0).x; x++) {
            for (int y = (int) px(0, 7).y; y < px(0, 2).y; y++) {
                Color c = new Color(im.getRGB(x, y));
                if (c.getRed() > 150 && c.getGreen() < 100) {
                    red++;
                } else if (c.getRed() + c.getGreen() + c.getBlue() < 200) {
                    black++;
                }
            }
        }
        assertTrue(red > 10, "red text pixels: " + red);
        assertTrue(black > 10, "black text pixels: " + black);
    }

    @Test
    void reactionArrowTypesDrawOneOrTwoLines() {
        MDocument doc = new MDocument(new Molecule());
        MPolyline half = new MPolyline(new MPoint(14, 17), new MPoint(24, 17));
        half.setArrowLength(1, 0.8);
        half.setArrowWidth(1, 0.5);
        half.setArrowFlags(1, 2);
        doc.addObject(half);
        int[] types = {0, 1, 2, 3};
        for (int i = 0; i < types.length; i++) {
            MRArrow a = new MRArrow(new MPoint(1, 17 - 4 * i), new MPoint(11, 17 - 4 * i));
            a.setType(types[i]);
            doc.addObject(a);
        }
        BufferedImage im = paint(doc);
        int[] lines = {1, 1, 2, 2};
        for (int i = 0; i < types.length; i++) {
            DPoint3 p = px(6, 17 - 4 * i);
            assertEquals(lines[i], darkRuns(im, (int) p.x, (int) p.y - 15, (int) p.y + 15),
                    "arrow type " + types[i]);
        }
        // the resonance arrow has a head at its tail too, the plain one has not
        DPoint3 plainTail = px(1.6, 17);
        DPoint3 resonanceTail = px(1.6, 13);
        assertTrue(dark(im, (int) resonanceTail.x, (int) resonanceTail.y - 3)
                && dark(im, (int) resonanceTail.x, (int) resonanceTail.y + 3));
        assertFalse(dark(im, (int) plainTail.x, (int) plainTail.y - 3)
                || dark(im, (int) plainTail.x, (int) plainTail.y + 3));
        // the equilibrium arrow's half heads point to opposite ends: the upper line's at the right
        DPoint3 e = px(10.4, 5);
        DPoint3 s = px(1.6, 5);
        assertTrue(dark(im, (int) e.x, (int) e.y - 5) && dark(im, (int) s.x, (int) s.y + 5));
        assertFalse(dark(im, (int) e.x, (int) e.y + 5) || dark(im, (int) s.x, (int) s.y - 5));
        // a half head keeps one wing
        DPoint3 h = px(23.4, 17);
        assertTrue(dark(im, (int) h.x, (int) h.y - 3));
        assertFalse(dark(im, (int) h.x, (int) h.y + 3));
    }

    @Test
    void paintingAnAssignerKeepsItsLineColor() {
        MDocument doc = new MDocument(new Molecule());
        MAssigner a = new MAssigner(new MPoint(1, 5), new MPoint(11, 5));
        a.setLineColor(Color.red);
        doc.addObject(a);
        paint(doc);
        assertEquals(Color.red, a.getLineColor());
    }
}
