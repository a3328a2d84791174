package beldetia.marvin.sketch.modules.labeleditor;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * The tool bar of the in-place atom label editor: bold, italic, subscript and superscript for
 * the text typed, and two check boxes that make the label an alias or a pseudo atom (at most one
 * of them is selected). The style buttons act on the text pane that had the focus last and show
 * the style at its caret.
 */
public class LabelEditorToolBar extends JToolBar implements CaretListener, FocusListener {

    private static final long serialVersionUID = -2748096541853212437L;

    private final JToggleButton boldButton = styleButton(new StyledEditorKit.BoldAction(), "B", Font.BOLD);
    private final JToggleButton italicButton = styleButton(new StyledEditorKit.ItalicAction(), "I", Font.ITALIC);
    private final JToggleButton subscriptButton = styleButton(new ScriptAction(false), "X\u2082", Font.PLAIN);
    private final JToggleButton superscriptButton = styleButton(new ScriptAction(true), "X\u00b2", Font.PLAIN);
    private final JCheckBox aliasCheckBox = new JCheckBox("Alias");
    private final JCheckBox pseudoCheckBox = new JCheckBox("Pseudo");

    public LabelEditorToolBar() {
        setFloatable(false);
        add(boldButton);
        add(italicButton);
        add(subscriptButton);
        add(superscriptButton);
        addSeparator();
        add(aliasCheckBox);
        add(pseudoCheckBox);
        aliasCheckBox.setFocusable(false);
        pseudoCheckBox.setFocusable(false);
        aliasCheckBox.addItemListener(new Exclusive(pseudoCheckBox));
        pseudoCheckBox.addItemListener(new Exclusive(aliasCheckBox));
    }

    private static JToggleButton styleButton(StyledEditorKit.StyledTextAction action, String text, int style) {
        JToggleButton b = new JToggleButton(action);
        b.setText(text);
        b.setFont(b.getFont().deriveFont(style));
        b.setFocusable(false);
        return b;
    }

    public AbstractButton getBoldButton() {
        return boldButton;
    }

    public AbstractButton getItalicButton() {
        return italicButton;
    }

    public AbstractButton getSubscriptButton() {
        return subscriptButton;
    }

    public AbstractButton getSuperscriptButton() {
        return superscriptButton;
    }

    public JCheckBox getAliasCheckBox() {
        return aliasCheckBox;
    }

    public JCheckBox getPseudoCheckBox() {
        return pseudoCheckBox;
    }

    /**
     * Shows the style of the text before a position of the document (of the first character at
     * position 0).
     */
    public void initAtPos(StyledDocument doc, int pos) {
        AttributeSet a = doc.getCharacterElement(Math.max(pos - 1, 0)).getAttributes();
        boldButton.setSelected(StyleConstants.isBold(a));
        italicButton.setSelected(StyleConstants.isItalic(a));
        subscriptButton.setSelected(StyleConstants.isSubscript(a));
        superscriptButton.setSelected(StyleConstants.isSuperscript(a));
    }

    @Override
    public void caretUpdate(CaretEvent e) {
        JTextComponent c = (JTextComponent) e.getSource();
        if (c.getDocument() instanceof StyledDocument) {
            initAtPos((StyledDocument) c.getDocument(), e.getDot());
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (e.getSource() instanceof JTextComponent) {
            JTextComponent c = (JTextComponent) e.getSource();
            if (c.getDocument() instanceof StyledDocument) {
                initAtPos((StyledDocument) c.getDocument(), c.getCaretPosition());
            }
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    /**
     * Deselects another check box when its own one is selected.
     */
    private static class Exclusive implements ItemListener {
        private final JCheckBox other;

        Exclusive(JCheckBox other) {
            this.other = other;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                other.setSelected(false);
            }
        }
    }

    /**
     * Switches subscript or superscript on or off for the text typed next and the selected text;
     * the two exclude each other.
     */
    private static class ScriptAction extends StyledEditorKit.StyledTextAction {
        private static final long serialVersionUID = 5133424905611738219L;

        private final boolean superscript;

        ScriptAction(boolean superscript) {
            super(superscript ? "font-superscript" : "font-subscript");
            this.superscript = superscript;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JEditorPane editor = getEditor(e);
            if (editor != null) {
                MutableAttributeSet input = getStyledEditorKit(editor).getInputAttributes();
                boolean on = !(superscript ? StyleConstants.isSuperscript(input) : StyleConstants.isSubscript(input));
                SimpleAttributeSet a = new SimpleAttributeSet();
                StyleConstants.setSuperscript(a, superscript && on);
                StyleConstants.setSubscript(a, !superscript && on);
                setCharacterAttributes(editor, a, false);
            }
        }
    }
}
