package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The geometry and text rules of the graphics objects: bent lines, rectangle handles and styled
 * text with its text form.
 */
class GraphicsObjectsTest {

    private static void assertAt(double x, double y, DPoint3 p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
    }

    @Test
    void draggedMiddlePointBendsTheLineThroughIt() {
        MPolyline line = new MPolyline(new MPoint(0, 0, 0), new MPoint(2, 0, 0));
        assertEquals(3, line.getPointRefCount());
        MPoint mid = line.getPointRef(2, null);
        assertAt(1, 0, mid.getLocation());

        // one drag bends the arc through the new position
        mid.setLocation(new DPoint3(1, 1, 0));
        // the half circle above the chord runs clockwise from point 0 to point 1
        assertEquals(-180, line.getArcAngle(), 1e-9);
        assertAt(1, 1, line.getMidPointLocation(0, null));
        assertAt(1, 0, MPolyline.getArcCenter(new DPoint3(0, 0, 0), new DPoint3(2, 0, 0), line.getArcAngle()));
        assertEquals(1, MPolyline.getArcRadius(new DPoint3(0, 0, 0), new DPoint3(2, 0, 0), 180), 1e-9);

        // mirroring keeps the shape: the bulge is mirrored with the points
        CTransform3D mirror = new CTransform3D();
        mirror.m11 = -1;
        line.transform(mirror, 0, null);
        assertAt(1, -1, line.getMidPointLocation(0, null));

        // reversing the points keeps the shape too
        line.reverse();
        assertAt(1, -1, line.getMidPointLocation(0, null));

        // so does moving a middle point by a transform
        MPolyline other = new MPolyline(new MPoint(0, 0, 0), new MPoint(2, 0, 0));
        CTransform3D up = new CTransform3D();
        up.setTranslation(0, 1, 0);
        other.getPointRef(2, null).transform(up, 0, null);
        assertAt(1, 1, other.getMidPointLocation(0, null));
    }

    @Test
    void rectangleHandlesResizeKeepingTheOppositeSide() {
        MRectangle r = new MRectangle(new MPoint(0, 2, 0), new MPoint(4, 0, 0), Color.BLACK, null);
        assertAt(4, 2, r.getPoint(1).getLocation());
        assertAt(0, 0, r.getPoint(3).getLocation());

        // corner 0 to (-1, 3): corner 2 stays, the neighbours follow
        r.getVisiblePointRef(0, null).setLocation(new DPoint3(-1, 3, 0));
        assertAt(-1, 3, r.getPoint(0).getLocation());
        assertAt(4, 3, r.getPoint(1).getLocation());
        assertAt(4, 0, r.getPoint(2).getLocation());
        assertAt(-1, 0, r.getPoint(3).getLocation());

        // the handle of side 1-2 moves only that side, and only across
        MPoint side = r.getVisiblePointRef(5, null);
        assertAt(4, 1.5, side.getLocation());
        side.setLocation(new DPoint3(6, 7, 0));
        assertAt(6, 3, r.getPoint(1).getLocation());
        assertAt(6, 0, r.getPoint(2).getLocation());
        assertAt(-1, 3, r.getPoint(0).getLocation());
    }

    @Test
    void styledTextSurvivesItsTextForm() {
        MTextBox box = new MTextBox();
        box.setCurrentForeground(Color.RED);
        box.addString("Fe");
        box.setCurrentTextAttributes(new MTextAttributes(MTextAttributes.SUBLEVEL | MTextAttributes.SCALE
                | MTextAttributes.DY, 1, null, null, 0.7, 0.0, 0.6));
        box.addString("2+");
        box.setCurrentFont(new MFont("Serif", MFont.BOLD, 12), MTextAttributes.FONT);
        box.addString(" ion");
        assertEquals("Fe2+ ion", box.getText());
        assertEquals(3, box.getTextDocument().getSectionCount());

        MTextBox read = new MTextBox();
        read.setAttribute("text", box.getAttribute("text"));

        MTextDocument doc = read.getTextDocument();
        assertEquals("Fe2+ ion", doc.getPlainText());
        assertEquals(3, doc.getSectionCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(box.getTextDocument().getSection(i).getAttributes(), doc.getSection(i).getAttributes());
        }
        assertEquals(Color.RED, doc.getSection(0).getAttributes().getForeground());
        assertEquals(1, doc.getSection(1).getAttributes().getSubLevel());

        // the effective attributes at a position, as exporters read them
        read.setCursorPos(6, false);
        MTextAttributes at = read.getCurrentTextAttributes(1023);
        MFont font = doc.getAttrFont(at);
        assertEquals("Serif", font.getFamily());
        assertTrue(font.isBold());
        assertEquals(12, font.getSizeDouble());
        read.setCursorPos(1, false);
        assertEquals("SansSerif", doc.getAttrFont(read.getCurrentTextAttributes(0)).getFamily());
        // a new font starts normal text after the superscript
        assertEquals(0, doc.getSection(2).getAttributes().getSubLevel());
    }

    @Test
    void aZoomedFontLeavesTheUnzoomedOneAsItWas() {
        MFont font = new MFont("Serif", MFont.PLAIN, 12);
        assertEquals(24, font.getScaledAWTFont(2f).getSize2D(), 1e-6);
        assertEquals(12, font.getAWTFont().getSize2D(), 1e-6);
    }

    @Test
    void typingIntoASelectionReplacesIt() {
        MTextBox box = new MTextBox();
        box.addString("abcdef");
        box.setCursorPos(1, false);
        box.setCursorPos(4, true);
        assertEquals(1, box.getSelectionStartPos());
        assertEquals(4, box.getSelectionEndPos());
        box.addString("X");
        assertEquals("aXef", box.getText());
        assertEquals(2, box.getCursorPos());
    }
}
