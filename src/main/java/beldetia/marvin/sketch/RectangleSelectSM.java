/*
 * Tracks one press-drag-release gesture: the press stores the start point, each drag rebuilds the
 * rectangle and repaints so paint can draw it dashed, and the release selects atoms and then
 * resets. Start and rectangle stay null between gestures.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Selection with the mouse: dragging a rectangle selects the atoms in it, a click selects the atom
 * under the pointer. Without Shift the former selection is dropped first; with Shift the atoms
 * are added to it. A double click on an atom edits its label.
 */
public class RectangleSelectSM extends SketchMode {

    private static final Color RECTANGLE_COLOR = new Color(0x3366cc);

    private Point start = null;
    private Rectangle rectangle = null;

    public RectangleSelectSM(MolEditor editor) {
        super(editor);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        start = e.getPoint();
        rectangle = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Start is null after a reset, or when the editor skipped a popup-trigger press, so such
        // drags are ignored.
        if (start == null) {
            return;
        }
        // The rectangle is rebuilt from the start point on each drag, so dragging up or left still
        // gives a positive size: start (50,40) dragged to (10,70) gives x 10, y 40, width 40,
        // height 30.
        rectangle = new Rectangle(start);
        rectangle.add(e.getPoint());
        getEditor().repaint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (start == null) {
            return;
        }
        MolEditor editor = getEditor();
        if (!e.isShiftDown()) {
            editor.clearSelection();
        }
        if (rectangle != null) {
            // The molecule is placed first because getScreenPoint uses the place computed last.
            editor.placeMolecule();
            MoleculeGraph graph = editor.getMol().getGraphUnion();
            for (int i = 0; i < graph.getAtomCount(); i++) {
                MolAtom a = graph.getAtom(i);
                if (rectangle.contains(editor.getScreenPoint(a))) {
                    MolEditor.selectAtom(a, editor.getSelectionMolecule());
                }
            }
        } else {
            // With no drag the release is a click: findAtom returns the nearest atom within the
            // hit radius.
            MolAtom a = editor.findAtom(e.getX(), e.getY());
            if (a != null) {
                MolEditor.selectAtom(a, editor.getSelectionMolecule());
            }
        }
        reset();
        editor.repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            // The release of the second click has already selected this atom.
            MolAtom a = getEditor().findAtom(e.getX(), e.getY());
            if (a != null) {
                getEditor().editAtomLabel(a);
            }
        }
    }

    @Override
    public void paint(Graphics2D g) {
        if (rectangle != null) {
            g.setColor(RECTANGLE_COLOR);
            g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {3, 3}, 0));
            g.draw(rectangle);
        }
    }

    @Override
    public void reset() {
        start = null;
        rectangle = null;
    }
}
