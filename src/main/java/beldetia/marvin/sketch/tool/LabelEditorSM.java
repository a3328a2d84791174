package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.components.labeleditor.LabelEditorContext;
import beldetia.marvin.paint.internal.components.labeleditor.LabelEditorWidget;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.modules.labeleditor.LabelEditorToolBar;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;

import java.awt.event.MouseEvent;

/**
 * Edits the label of an atom in place: a {@link LabelEditorWidget} over the atom on the canvas,
 * with the {@link LabelEditorToolBar} on the panel. Enter (or the tick, or a click on the canvas)
 * saves the label through the label recognizers; Escape (or the cross) drops it. Either way the
 * panel goes back to its former sketch mode, unless the label was not taken and the editor stays
 * open.
 */
public class LabelEditorSM extends SketchMode {

    private final SketchPanel panel;
    private final MolAtom atom;
    private LabelEditorToolBar toolbar = null;
    private LabelEditorWidget widget = null;

    public LabelEditorSM(SketchPanel panel, MolAtom atom) {
        super(panel.getEditor());
        this.panel = panel;
        this.atom = atom;
    }

    /**
     * Opens the editor over the atom.
     */
    public void open() {
        SketchCanvas canvas = panel.getCanvas();
        canvas.placeMolecule();
        toolbar = new LabelEditorToolBar();
        widget = new LabelEditorWidget(new LabelEditorContext(atom, panel, toolbar,
                canvas.getPainter().getGraphicalPointCalculator()));
        panel.setEditorToolBar(toolbar);
        canvas.add(widget);
        canvas.revalidate();
        canvas.repaint();
    }

    /**
     * Saves the label typed into the atom if it is recognized, and closes the editor then.
     *
     * @return true if the label was taken
     */
    public boolean tryRelease() {
        if (widget == null || !widget.save()) {
            return false;
        }
        close();
        panel.recordEdit();
        return true;
    }

    /**
     * A click on the canvas, out of the editor, saves the label.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        tryRelease();
    }

    /**
     * Closes the editor without saving.
     */
    @Override
    public void reset() {
        close();
    }

    private void close() {
        if (widget == null) {
            return;
        }
        SketchCanvas canvas = panel.getCanvas();
        canvas.remove(widget);
        widget = null;
        panel.setEditorToolBar(null);
        canvas.repaint();
        panel.restoreSketchMode();
    }
}
