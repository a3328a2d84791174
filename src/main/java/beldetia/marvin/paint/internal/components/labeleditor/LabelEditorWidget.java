/*
 * Floating editor overlay placed at an atom on the sketch canvas: a LabelEditorComponent on top,
 * with cancel and accept buttons side by side under its right end. Its size follows the rendered
 * bounds of the label text at the atom's screen point, and it is shifted back inside the canvas
 * when it would stick out. The buttons send synthetic Escape and Enter presses to the editor, so
 * they share the keyboard's cancel and commit path. invalidate marks the layout stale so the next
 * paint recomputes it, and save hands the context to a LabelSaver.
 */
package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.marvin.paint.internal.texgraphics.SimpleTeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;

public class LabelEditorWidget extends JComponent {

    private static final String ACCEPT_BUTTON_ICON = "/com/beldetia/icons/common/tick16.png";
    private static final String CANCEL_BUTTON_ICON = "/com/beldetia/icons/common/cross16.png";

    private static final int BUTTON_SIZE = 16;
    /**
     * Icons are drawn at 8 pixels inside 16-pixel buttons.
     */
    private static final int BUTTON_ICON_SIZE = BUTTON_SIZE / 2;

    private static final long serialVersionUID = 851294671446369618L;

    /**
     * Wide enough for both buttons plus 6 pixels: 2 * 16 + 6 = 38.
     */
    private static final int MIN_WIDGET_WIDTH = 2 * BUTTON_SIZE + 6;

    private static final int MARGIN_X = 5;
    private static final int MARGIN_Y = 3;

    private final JTextPane editor;
    private boolean layoutValid = false;
    private JButton cancelButton = new JButton();
    private JButton acceptButton = new JButton();
    private LabelSaver saver = new LabelSaver();
    private LabelEditorContext context;


    public LabelEditorWidget(LabelEditorContext context) {
        this.context = context;
        // The editor must exist before updateLayout, which reads its text, and before
        // styleComponents, which asserts that it is set.
        editor = new LabelEditorComponent(context);

        updateLayout();

        styleComponents();
        this.add(editor);
        this.add(cancelButton);
        this.add(acceptButton);

        bindButtons();
    }

    private void bindButtons() {
        acceptButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // An unmodified Enter press runs through LabelEditorComponent.keyPressed and
                // reaches the tool's tryRelease, the same as pressing Enter in the text.
                editor.dispatchEvent(new KeyEvent(
                        editor, KeyEvent.KEY_PRESSED, e.getWhen(), 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED,
                        KeyEvent.KEY_LOCATION_UNKNOWN));
            }
        });
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Takes the Escape path, which resets the tool and returns focus to the canvas.
                editor.dispatchEvent(new KeyEvent(
                        editor, KeyEvent.KEY_PRESSED, e.getWhen(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED,
                        KeyEvent.KEY_LOCATION_UNKNOWN));
            }
        });
    }

    /**
     * Synchronized on the widget, so overlapping layout updates run one at a time.
     */
    private synchronized void updateLayout() {
        SimpleTeXGraphics stg = new SimpleTeXGraphics(context.getDocument(), context.getFontSettings(), editor.getText());

        // The atom's model coordinates are mapped to a screen point, which anchors the text bounds
        // measured next.
        Point p = context.getGraphicalPointCalculator().calcGP(
                context.getAtom().getX(), context.getAtom().getY(), context.getAtom().getZ());

        Rectangle bounds = TeXGraphicsFactory.getTeXGraphics(
                new TeXGraphicsConfiguration(null, editor.getText(), context.getFontSettings())).getBounds(p);

        // The width is the text width plus 15 but at least 38: a text width of 20 gives 38, and 50
        // gives 65. With text 12 pixels high, the widget is 12 + 9 + 16 = 37 high, with the editor
        // in the top 21 pixels and the buttons in the row under it.
        int componentWidth = Math.max(bounds.width + BUTTON_SIZE - 1, MIN_WIDGET_WIDTH);
        int componentHeight = bounds.height + 9 + BUTTON_SIZE;

        Rectangle componentBounds = new Rectangle(bounds.x, bounds.y, componentWidth, componentHeight);
        // A widget that would leave the canvas is moved, not resized. Each axis is corrected on
        // one side only, and the left or top side is checked first. Example: with canvas x from 0
        // to 400, a 38-wide widget at x 390 has maxX 428, so x becomes 362.
        if (!context.getCanvas().getBounds().contains(componentBounds)) {
            if (componentBounds.getMinX() < context.getCanvas().getBounds().getMinX()) {
                componentBounds.x = (int) context.getCanvas().getBounds().getX();
            } else if (componentBounds.getMaxX() > context.getCanvas().getBounds().getMaxX()) {
                componentBounds.x = (int) context.getCanvas().getBounds().getMaxX() - componentWidth;
            }
            if (componentBounds.getMinY() < context.getCanvas().getBounds().getMinY()) {
                componentBounds.y = (int) context.getCanvas().getBounds().getY();
            } else if (componentBounds.getMaxY() > context.getCanvas().getBounds().getMaxY()) {
                componentBounds.y = (int) context.getCanvas().getBounds().getMaxY() - componentHeight;
            }
        }

        editor.setBounds(0, 0, componentWidth, bounds.height + 9);
        this.setBounds(componentBounds);
        // Cancel starts 32 pixels and accept 16 pixels left of the right edge, both directly under
        // the editor.
        cancelButton.setBounds(
                componentWidth - 2 * BUTTON_SIZE, bounds.height + 9, BUTTON_SIZE, BUTTON_SIZE);
        acceptButton.setBounds(
                componentWidth - BUTTON_SIZE, bounds.height + 9, BUTTON_SIZE, BUTTON_SIZE);

        layoutValid = true;
    }

    private void styleComponents() {
        assert editor != null;

        editor.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY, 1), editor.getBorder()));
        editor.setMargin(new Insets(MARGIN_Y, MARGIN_X, MARGIN_Y, MARGIN_X));

        // load and scale icons
        ImageIcon acceptButtonIcon = new ImageIcon(getClass().getResource(ACCEPT_BUTTON_ICON));
        ImageIcon cancelButtonIcon = new ImageIcon(getClass().getResource(CANCEL_BUTTON_ICON));

        acceptButton.setIcon(new ImageIcon(acceptButtonIcon.getImage().getScaledInstance(
                BUTTON_ICON_SIZE, BUTTON_ICON_SIZE, Image.SCALE_SMOOTH)));
        cancelButton.setIcon(new ImageIcon(cancelButtonIcon.getImage().getScaledInstance(
                BUTTON_ICON_SIZE, BUTTON_ICON_SIZE, Image.SCALE_SMOOTH)));
    }


    @Override
    protected void paintComponent(Graphics g) {
        // The layout is recomputed only while it is stale and the editor holds text; the
        // superclass painting runs in this branch only.
        if (!isValid() || !layoutValid) {
            if (!editor.getText().isEmpty()) {
                updateLayout();
            }
            super.paintComponent(g);
        }
    }

    public LabelEditorContext getContext() {
        return context;
    }

    JTextPane getEditor() {
        return editor;
    }

    /**
     * Delegates recognition of the edited label to the widget's LabelSaver and returns its boolean
     * result.
     */
    public boolean save() {
        return saver.recognizeLabel(context);
    }

    @Override
    public void invalidate() {
        // Clearing the flag after any invalidation makes the next paintComponent rebuild the
        // layout.
        super.invalidate();
        this.layoutValid  = false;
    }

}
