package beldetia.marvin.sketch.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.MolAtom;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * The canvas of the sketcher panel: the editor painted with the display options and the
 * background of its panel. Popup menu clicks go to the panel, and a label is edited by the label
 * editor of the panel.
 */
public class SketchCanvas extends MolEditor {

    private static final long serialVersionUID = 5566286452931011584L;

    private final SketchPanel panel;

    SketchCanvas(SketchPanel panel, MolPainterCommon common) {
        super(new MolPainter(common));
        this.panel = panel;
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                forwardPopupTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                forwardPopupTrigger(e);
            }
        });
    }

    private void forwardPopupTrigger(MouseEvent e) {
        if (e.isPopupTrigger()) {
            panel.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, panel));
        }
    }

    @Override
    public void editAtomLabel(MolAtom atom) {
        panel.editAtomLabel(atom);
    }

    @Override
    protected void paintComponent(Graphics g) {
        getPainter().setBackground(panel.getMolbg());
        super.paintComponent(g);
    }
}
