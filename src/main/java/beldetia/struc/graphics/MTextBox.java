package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A rectangle holding styled text ({@link MTextDocument}). Point 0 is the corner where the first
 * line starts, point 1 is along the lines and point 3 is below the first line.
 * <p>
 * Besides the text the box keeps the editing state: the cursor position, the selection and the
 * attributes of the text typed next; and the layout state: the lines of the last layout and the
 * size of the box in text units (the font scale is the size of the default font). Editing and
 * layout go through {@link MTextBoxModule}.
 */
public class MTextBox extends MRectangle {

    private static final long serialVersionUID = -1539106087398646402L;

    /** Alignment: left or top. */
    public static final int ALIGN_START = 0;

    private transient MTextDocument textDocument;

    private transient int horizontalAlignment = ALIGN_START;
    private transient int verticalAlignment = ALIGN_START;
    private transient boolean autoSize = true;
    private transient double fontScale;

    /** Width of the box in text units, for the layout. */
    protected transient double currentWidth;
    /** Height of the box in text units. */
    protected transient double currentHeight;
    /** The height is to follow the text at the next layout. */
    protected transient boolean autoHeight = false;
    private transient double minimumHeight = 0;
    private transient boolean minimumHeightSet = false;

    // layout state
    private transient List<MTextDocument.Portion> lines = new ArrayList<MTextDocument.Portion>();
    /** Width for line wrapping, copied from the current width at layout. */
    transient double width;
    /** Height for hit testing, copied from the current height at layout. */
    transient double height;
    /** Metrics of the default font at the last layout. */
    transient FontMetrics fontMetrics;

    // editing state
    /** Cursor position in the text. */
    transient int cursorPos = 0;
    /** Line of the cursor. */
    transient int currentLine = 0;
    /** Column of the cursor in its line. */
    transient int cursorColumn = 0;
    /** The text has changed since the flag was cleared. */
    transient boolean modified = false;
    private transient int selectionAnchor = -1;
    private transient int selectionStart = -1;
    private transient int selectionEnd = -1;
    private transient MTextAttributes currentAttributes = null;

    /**
     * Creates an empty text box with all corners at the origin.
     */
    public MTextBox() {
        super();
        textDocument = new MTextDocument();
        fontScale = textDocument.getDefaultFont().getSizeDouble();
        setTOption(T_NOROTATE);
    }

    protected MTextBox(MTextBox b) {
        super(b);
        textDocument = new MTextDocument(b.textDocument);
        copyState(b, this);
    }

    @Override
    public MTextBox clone() {
        MTextBox b = (MTextBox) super.clone();
        b.textDocument = new MTextDocument(textDocument);
        b.lines = new ArrayList<MTextDocument.Portion>();
        copyState(this, b);
        return b;
    }

    private static void copyState(MTextBox from, MTextBox to) {
        to.horizontalAlignment = from.horizontalAlignment;
        to.verticalAlignment = from.verticalAlignment;
        to.autoSize = from.autoSize;
        to.fontScale = from.fontScale;
        to.currentWidth = from.currentWidth;
        to.currentHeight = from.currentHeight;
        to.minimumHeight = from.minimumHeight;
        to.minimumHeightSet = from.minimumHeightSet;
        to.cursorPos = from.cursorPos;
        to.currentAttributes = from.currentAttributes;
        to.selectionAnchor = -1;
        to.selectionStart = -1;
        to.selectionEnd = -1;
    }

// ----------------------------------------------------------------------- text

    public MTextDocument getTextDocument() {
        return textDocument;
    }

    /**
     * Returns the text without attributes.
     *
     * @return the plain text
     */
    public String getText() {
        return textDocument.getPlainText();
    }

    /**
     * Replaces the text with plain text; the cursor goes to its end.
     *
     * @param text the new text
     */
    public void setText(String text) {
        textDocument.setPlainText(text);
        unselectContents();
        setCursorIndex(text.length());
        modified = true;
    }

    @Override
    public boolean isEmpty() {
        return textDocument.length() == 0;
    }

    /**
     * Inserts text at the cursor (or in place of the selection) with the current attributes.
     *
     * @param s the text
     */
    public void addString(String s) {
        MTextBoxModule.insertText(this, s);
    }

    public boolean isEditable() {
        return true;
    }

    /**
     * Characters after which a line may be broken.
     *
     * @return the characters
     */
    public String getBreakingChars() {
        return " \t-";
    }

    /**
     * Characters before which a line may be broken.
     *
     * @return the characters
     */
    public String getPreBreakingChars() {
        return "";
    }

// ----------------------------------------------------------------------- attributes of typing

    /**
     * Returns the attributes of the text typed next: those set for it, else those of the
     * selection, else those continuing the text before the cursor.
     *
     * @param set bits of attributes to give in any case (1023 for all of them)
     * @return the attributes
     */
    public MTextAttributes getCurrentTextAttributes(int set) {
        MFont df = textDocument.getDefaultFont();
        MTextAttributes a;
        if (currentAttributes != null) {
            a = currentAttributes;
        } else if (hasSelection()) {
            return textDocument.getAttributes(selectionStart, selectionEnd - selectionStart, set);
        } else if (textDocument.length() == 0) {
            a = MTextAttributes.DEFAULT;
        } else {
            int p = Math.min(Math.max(cursorPos - 1, 0), textDocument.length() - 1);
            a = textDocument.getSection(textDocument.getSectionIndexOfCharAt(p)).getAttributes();
            if (cursorPos > 0) {
                a = a.createNext();
            }
        }
        return a.getCompatibleAttributes(a, df, textDocument, set);
    }

    /**
     * Sets the attributes of the text typed next, and of the selection.
     *
     * @param a the attributes
     */
    public void setCurrentTextAttributes(MTextAttributes a) {
        if (hasSelection()) {
            textDocument.setAttributes(selectionStart, selectionEnd - selectionStart, a);
            modified = true;
        }
        currentAttributes = a;
    }

    /**
     * Sets the font of the text typed next, and of the selection.
     *
     * @param font the font
     * @param set the font bits to take from it, for example {@link MTextAttributes#FONT}
     */
    public void setCurrentFont(MFont font, int set) {
        applyCurrent(new MTextAttributes(set, 0, null, font, 1.0, 0.0, 0.0));
    }

    /**
     * Sets the colour of the text typed next, and of the selection.
     *
     * @param c the colour
     */
    public void setCurrentForeground(Color c) {
        applyCurrent(new MTextAttributes(MTextAttributes.FOREGROUND, 0, c, null, 1.0, 0.0, 0.0));
    }

    /**
     * A new font or colour starts normal text: the script level, scale and offsets of the
     * current attributes are dropped, their font and colour are kept unless changed.
     */
    private void applyCurrent(MTextAttributes change) {
        if (hasSelection()) {
            textDocument.setAttributes(selectionStart, selectionEnd - selectionStart, change);
            modified = true;
        }
        MTextAttributes a = getCurrentTextAttributes(0);
        int script = MTextAttributes.SUBLEVEL | MTextAttributes.SCALE | MTextAttributes.DX | MTextAttributes.DY;
        a = new MTextAttributes(a.getSet() & ~script, 0, a.getForeground(), a.getBaseFont(), 1.0, 0.0, 0.0);
        currentAttributes = a.createCompatible(change, a, textDocument.getDefaultFont(), textDocument);
    }

    /**
     * Returns the attributes of the section at the cursor.
     *
     * @return the attributes
     */
    public MTextAttributes getTextAttributesAtCursor() {
        if (textDocument.length() == 0) {
            return currentAttributes != null ? currentAttributes : MTextAttributes.DEFAULT;
        }
        int p = Math.min(Math.max(cursorPos - 1, 0), textDocument.length() - 1);
        return textDocument.getSection(textDocument.getSectionIndexOfCharAt(p)).getAttributes();
    }

    /**
     * Returns the index of the last section before the cursor's section that is normal text (not
     * a script).
     *
     * @return the section index, or -1
     */
    public int getPreviousNormalTextSectionIndex() {
        if (textDocument.length() == 0) {
            return -1;
        }
        int p = Math.min(Math.max(cursorPos - 1, 0), textDocument.length() - 1);
        for (int i = textDocument.getSectionIndexOfCharAt(p) - 1; i >= 0; i--) {
            if (textDocument.getSection(i).getAttributes().getSubLevel() == 0) {
                return i;
            }
        }
        return -1;
    }

// ----------------------------------------------------------------------- fonts and size

    /**
     * Returns the default font of the text at the current font scale.
     *
     * @return the font
     */
    public MFont getBaseFont() {
        MFont f = textDocument.getDefaultFont();
        return new MFont(f.getFamily(), f.getStyle(), fontScale);
    }

    /**
     * Returns the font scale: the size of the default font.
     *
     * @return the scale
     */
    public double getFontScale() {
        return fontScale;
    }

    public void setFontScale(double s) {
        fontScale = s;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int a) {
        horizontalAlignment = a;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int a) {
        verticalAlignment = a;
    }

    /**
     * Tells whether the box takes the size of its text.
     *
     * @return true for automatic size
     */
    public boolean isAutoSize() {
        return autoSize;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public void setAutoHeight(boolean b) {
        autoHeight = b;
    }

    public double getCurrentWidth() {
        return currentWidth;
    }

    public void setCurrentWidth(double w) {
        currentWidth = w;
    }

    public double getCurrentHeight() {
        return currentHeight;
    }

    public void setCurrentHeight(double h) {
        currentHeight = h;
    }

    public double getMinimumHeight() {
        return minimumHeight;
    }

    public void setMinimumHeight(double h) {
        minimumHeight = h;
    }

    public boolean isMinimumHeightSet() {
        return minimumHeightSet;
    }

    public void setMinimumHeightSet(boolean b) {
        minimumHeightSet = b;
    }

    /**
     * Sets the metrics of the default font used by the layout and the hit test.
     *
     * @param fm the metrics
     */
    public void setCurrentDefaultFontMetrics(FontMetrics fm) {
        fontMetrics = fm;
    }

    /**
     * Returns the transformation to draw the box with: with {@link #T_NOROTATE} a uniform scale
     * keeping the box's transformed center, mirrored in y when the scale is negative and
     * <code>mirror</code> is true.
     *
     * @param t the view transformation
     * @param mirror whether a negative scale mirrors
     * @return a new transformation
     */
    public CTransform3D convertTransform(CTransform3D t, boolean mirror) {
        CTransform3D ret = new CTransform3D(t);
        if ((getTOption() & T_NOROTATE) != 0) {
            DPoint3 org = new DPoint3();
            calcCenter(org, null);
            double s = ret.getScale();
            DPoint3 c = new DPoint3(org);
            ret.transform(c);
            ret = new CTransform3D();
            ret.setZero();
            double sy = s;
            double sx = (mirror && s < 0) ? -s : s;
            ret.m00 = sx;
            ret.m11 = sy;
            ret.m22 = sx;
            ret.m03 = c.x - sx * org.x;
            ret.m13 = c.y - sy * org.y;
            ret.m23 = c.z - sx * org.z;
            ret.m33 = 1;
        }
        return ret;
    }

    /**
     * Returns the outline of the box.
     *
     * @param t the transformation, or null
     * @return the outline
     */
    public Shape getClip(CTransform3D t) {
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < 4; i++) {
            DPoint3 p = getPoint(i).getLocation(t);
            if (i == 0) {
                path.moveTo((float) p.x, (float) p.y);
            } else {
                path.lineTo((float) p.x, (float) p.y);
            }
        }
        path.closePath();
        return path;
    }

// ----------------------------------------------------------------------- lines

    public void clearLines() {
        lines.clear();
    }

    /**
     * Adds the next line of the layout.
     *
     * @param p the line
     */
    public void addLine(MTextDocument.Portion p) {
        lines.add(p);
    }

    public int getLineCount() {
        return lines.size();
    }

    public MTextDocument.Portion getLine(int i) {
        return lines.get(i);
    }

    /**
     * Returns the text position where a line starts.
     *
     * @param i the line index
     * @return the position
     */
    public int getLineStartPos(int i) {
        return lines.get(i).getStartPos();
    }

    /**
     * Called by the layout when the next line starts at the given position: a cursor from there on
     * is in that line.
     *
     * @param pos the start of the line being laid out
     */
    public void setLineStartPos(int pos) {
        setRowAndColumn0(pos);
    }

    /**
     * Called by the layout when the next line starts at the given position: a cursor from there on
     * is in that line.
     *
     * @param lineStart the start of the line being laid out
     */
    public void setRowAndColumn0(int lineStart) {
        if (cursorPos >= lineStart) {
            currentLine = lines.size();
            cursorColumn = cursorPos - lineStart;
        }
    }

// ----------------------------------------------------------------------- cursor and selection

    public int getCursorPos() {
        return cursorPos;
    }

    public int getCursorRow() {
        return currentLine;
    }

    public void setCursorRow(int r) {
        currentLine = r;
    }

    public int getCursorColumn() {
        return cursorColumn;
    }

    /**
     * Moves the cursor.
     *
     * @param pos the new position
     * @param extendSelection whether the selection extends to the new position
     */
    public void setCursorPos(int pos, boolean extendSelection) {
        pos = Math.max(0, Math.min(pos, textDocument.length()));
        if (extendSelection) {
            if (selectionAnchor < 0) {
                selectionAnchor = cursorPos;
            }
            selectionStart = Math.min(selectionAnchor, pos);
            selectionEnd = Math.max(selectionAnchor, pos);
            if (selectionStart == selectionEnd) {
                selectionStart = -1;
                selectionEnd = -1;
            }
        } else {
            unselectContents();
        }
        setCursorIndex(pos);
    }

    /**
     * Moves the cursor without changing the selection.
     *
     * @param pos the new position
     */
    public void setCursorIndex(int pos) {
        cursorPos = pos;
        currentAttributes = null;
        for (int i = lines.size() - 1; i >= 0; i--) {
            int start = getLineStartPos(i);
            if (pos >= start) {
                currentLine = i;
                cursorColumn = pos - start;
                return;
            }
        }
        currentLine = 0;
        cursorColumn = pos;
    }

    public boolean hasSelection() {
        return selectionStart >= 0 && selectionEnd > selectionStart;
    }

    public int getSelectionStartPos() {
        return hasSelection() ? selectionStart : cursorPos;
    }

    public int getSelectionEndPos() {
        return hasSelection() ? selectionEnd : cursorPos;
    }

    public int getSelectionStartRow() {
        return rowOf(getSelectionStartPos());
    }

    public int getSelectionStartColumn() {
        return getSelectionStartPos() - lineStartOfRow(getSelectionStartRow());
    }

    public int getSelectionEndRow() {
        return rowOf(getSelectionEndPos());
    }

    public int getSelectionEndColumn() {
        return getSelectionEndPos() - lineStartOfRow(getSelectionEndRow());
    }

    private int rowOf(int pos) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (pos >= getLineStartPos(i)) {
                return i;
            }
        }
        return 0;
    }

    private int lineStartOfRow(int row) {
        return row < lines.size() ? getLineStartPos(row) : 0;
    }

    /**
     * Clears the text selection.
     */
    @Override
    public void unselectContents() {
        selectionAnchor = -1;
        selectionStart = -1;
        selectionEnd = -1;
    }

// ----------------------------------------------------------------------- attributes

    @Override
    public void addAttributeKeys(List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("halign");
        keys.add("valign");
        keys.add("autoSize");
        keys.add("fontScale");
    }

    @Override
    public void addCdataAttributeKeys(List<String> keys) {
        super.addCdataAttributeKeys(keys);
        keys.add("text");
    }

    @Override
    public String getAttribute(String key) {
        if ("halign".equals(key)) {
            return Integer.toString(horizontalAlignment);
        } else if ("valign".equals(key)) {
            return Integer.toString(verticalAlignment);
        } else if ("autoSize".equals(key)) {
            return autoSize ? "true" : "false";
        } else if ("fontScale".equals(key)) {
            return Double.toString(fontScale);
        } else if ("text".equals(key)) {
            return textDocument.toString();
        }
        return super.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, String value) {
        if ("halign".equals(key)) {
            horizontalAlignment = Integer.parseInt(value);
        } else if ("valign".equals(key)) {
            verticalAlignment = Integer.parseInt(value);
        } else if ("autoSize".equals(key)) {
            autoSize = Boolean.valueOf(value).booleanValue();
        } else if ("fontScale".equals(key)) {
            fontScale = Double.parseDouble(value);
        } else if ("text".equals(key)) {
            textDocument.readFromString(value);
            unselectContents();
            setCursorIndex(textDocument.length());
        } else {
            super.setAttribute(key, value);
        }
    }

// ----------------------------------------------------------------------- serialization

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeObject(textDocument);
        out.writeInt(horizontalAlignment);
        out.writeInt(verticalAlignment);
        out.writeBoolean(autoSize);
        out.writeDouble(fontScale);
        out.writeDouble(currentWidth);
        out.writeDouble(currentHeight);
        out.writeDouble(minimumHeight);
        out.writeBoolean(minimumHeightSet);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize text object with future version (" + version + ")");
        }
        textDocument = (MTextDocument) in.readObject();
        horizontalAlignment = in.readInt();
        verticalAlignment = in.readInt();
        autoSize = in.readBoolean();
        fontScale = in.readDouble();
        currentWidth = in.readDouble();
        currentHeight = in.readDouble();
        minimumHeight = in.readDouble();
        minimumHeightSet = in.readBoolean();
        lines = new ArrayList<MTextDocument.Portion>();
        selectionAnchor = -1;
        selectionStart = -1;
        selectionEnd = -1;
    }
}
