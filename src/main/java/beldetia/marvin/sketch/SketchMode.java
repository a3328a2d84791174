package beldetia.marvin.sketch;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * A tool of the editor: the editor hands its mouse events to the current sketch mode and lets it
 * paint over the structure. The methods of this class do nothing.
 */
public abstract class SketchMode {

    private final MolEditor editor;

    protected SketchMode(MolEditor editor) {
        this.editor = editor;
    }

    public MolEditor getEditor() {
        return editor;
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Paints what the mode shows over the structure, in the coordinates of the editor.
     */
    public void paint(Graphics2D g) {
    }

    /**
     * Drops the work in progress of the mode.
     */
    public void reset() {
    }
}
