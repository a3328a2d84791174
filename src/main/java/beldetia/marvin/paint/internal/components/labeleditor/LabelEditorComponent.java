/*
 * Swing text pane that edits an atom label held in the context's styled document. It wires
 * formatting shortcuts to the context toolbar's buttons and turns Escape and Enter into cancel and
 * commit requests on the panel's current tool. The toolbar also listens to caret and focus events
 * on the pane. After the first paint, the pane moves the caret to the start, initializes the
 * toolbar from offset 0 and takes focus.
 */
package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.marvin.sketch.tool.LabelEditorSM;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class LabelEditorComponent extends JTextPane implements KeyListener {

    private static final long serialVersionUID = -532085137453371973L;

    private boolean initialized = false;
    private LabelEditorContext context;

    /**
     * Package-private constructor; the context's toolbar must already exist, because bindKeys
     * fetches its buttons' actions and registers it as a listener.
     */
    LabelEditorComponent(LabelEditorContext context) {
        this.context = context;
        setDocument(context.getDocument());
        this.addKeyListener(this);
        bindKeys();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Every paint before the queued task has run queues another task, because the flag is set
        // only inside that task. Running the task later on the event thread lets the current paint
        // finish before the caret, toolbar and focus are touched.
        if (!initialized) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setCaretPosition(0);
                    context.getToolbar().initAtPos(getStyledDocument(), 0);
                    requestFocus();
                    initialized = true;
                }
            });
        }
    }

    private void bindKeys() {
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK), "bold_action");
        getActionMap().put("bold_action", context.getToolbar().getBoldButton().getAction());
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK), "italic_action");
        getActionMap().put("italic_action", context.getToolbar().getItalicButton().getAction());
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK), "subscript");
        getActionMap().put("subscript", context.getToolbar().getSubscriptButton().getAction());
        // Same key as subscript plus Shift, so Ctrl+7 gives subscript and Ctrl+Shift+7 gives
        // superscript.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "superscript");
        getActionMap().put("superscript", context.getToolbar().getSuperscriptButton().getAction());

        addCaretListener(context.getToolbar());
        addFocusListener(context.getToolbar());
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // nothing to do here
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // Escape abandons the edit: the tool is reset, focus returns to the canvas, and the
            // same event is re-sent there so the canvas also handles Escape.
            context.getPanel().getTool().reset();
            context.getCanvas().requestFocus();
            context.getCanvas().dispatchEvent(e);
        }
        else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // Only a plain Enter with no Alt, Ctrl or Shift commits through tryRelease. Every
            // Enter is consumed, so the text pane's own key bindings do not act on it.
            if (!e.isAltDown() && !e.isControlDown() && !e.isShiftDown()) {
                ((LabelEditorSM)context.getPanel().getTool()).tryRelease();
            }
            e.consume();
        }
        else if (e.getKeyCode() == KeyEvent.VK_B && e.isControlDown()) {
            // Flips the button's selected state; the Ctrl+B binding made in bindKeys separately
            // invokes the button's action.
            context.getToolbar().getBoldButton().setSelected(
                    !context.getToolbar().getBoldButton().isSelected());
        }
        else if (e.getKeyCode() == KeyEvent.VK_I && e.isControlDown()) {
            context.getToolbar().getItalicButton().setSelected(
                    !context.getToolbar().getItalicButton().isSelected());
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // nothing to do here
    }

}
