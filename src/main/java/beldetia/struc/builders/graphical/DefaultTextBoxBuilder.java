/*
 * Builds one text box and adds it to a document. addText appends characters and gives each of them
 * an empty style, selectText marks a range, and the font and colour setters store a style for each
 * character of that range. add() walks the characters and starts a new section of the box's text
 * document wherever the font, sub-level or colour changes, so each run of equal styles becomes one
 * section. The font setters do nothing before a range is selected, as the selection starts empty
 * at 0 to 0.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Builds an {@link MTextBox} of a document. Styles are kept per character and become the
 * sections of the text document, one for each run of equal styles.
 */
public class DefaultTextBoxBuilder implements TextBoxBuilder {

    private final MDocument document;
    private final StringBuilder text = new StringBuilder();
    /**
     * These three lists run parallel to the text, one entry per character; addText keeps them the
     * same length as the text, and a null entry means no style was set.
     */
    private final List<MFont> fonts = new ArrayList<MFont>();
    /**
     * The values used are 1 for superscript, -1 for subscript and 0 for normal text.
     */
    private final List<Integer> subLevels = new ArrayList<Integer>();
    private final List<Color> colors = new ArrayList<Color>();
    private int selectionStart;
    private int selectionEnd;
    private VerticalAlignment vertical = VerticalAlignment.TOP;
    private HorizontalAlignment horizontal = HorizontalAlignment.LEFT;
    private DPoint3 topLeft = new DPoint3();
    private DPoint3 bottomRight = new DPoint3();

    /**
     * @param document the document to add the text box to
     */
    public DefaultTextBoxBuilder(MDocument document) {
        this.document = document;
    }

    @Override
    public void addText(String added) {
        text.append(added);
        for (int i = 0; i < added.length(); i++) {
            fonts.add(null);
            subLevels.add(0);
            colors.add(null);
        }
    }

    @Override
    public void selectText(int start, int end) {
        selectionStart = start;
        // A negative end selects up to the end of the text, and a larger end is cut to the text
        // length; for text of length 5, selectText(2, -1) selects indices 2 to 4.
        selectionEnd = end < 0 ? text.length() : Math.min(end, text.length());
    }

    @Override
    public void setSelectedFont(String family, Set<FontStyle> styles, int size) {
        int style = (styles.contains(FontStyle.BOLD) ? MFont.BOLD : 0)
                | (styles.contains(FontStyle.ITALIC) ? MFont.ITALIC : 0);
        // Superscript wins when both superscript and subscript are in the set.
        int subLevel = styles.contains(FontStyle.SUPERSCRIPT) ? 1 : styles.contains(FontStyle.SUBSCRIPT) ? -1 : 0;
        for (int i = selectionStart; i < selectionEnd; i++) {
            fonts.set(i, new MFont(family, style, size));
            subLevels.set(i, subLevel);
        }
    }

    @Override
    public void setSelectedFontColor(Color color) {
        for (int i = selectionStart; i < selectionEnd; i++) {
            colors.set(i, color);
        }
    }

    @Override
    public void setAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    @Override
    public void setTopLeftCoordinate(DPoint3 point) {
        this.topLeft = point;
    }

    @Override
    public void setBottomRightCoordinate(DPoint3 point) {
        this.bottomRight = point;
    }

    @Override
    public void add() {
        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(topLeft), new MPoint(bottomRight));
        // the alignments of MTextBox follow the order of the enums: start, center, end
        box.setHorizontalAlignment(horizontal.ordinal());
        box.setVerticalAlignment(vertical.ordinal());
        MTextDocument textDocument = box.getTextDocument();
        int start = 0;
        // With text "H2O" and only "2" given a subscript font, the changes at index 1 and index 2
        // and the end of the text at index 3 give three sections, "H", "2" and "O"; empty text
        // gives no sections, but the box is still added.
        for (int i = 1; i <= text.length(); i++) {
            if (i == text.length() || !Objects.equals(fonts.get(i), fonts.get(start))
                    || !subLevels.get(i).equals(subLevels.get(start)) || !Objects.equals(colors.get(i), colors.get(start))) {
                textDocument.append(text.substring(start, i), attributes(start));
                start = i;
            }
        }
        document.addObject(box);
    }

    private MTextAttributes attributes(int i) {
        MFont font = fonts.get(i);
        int subLevel = subLevels.get(i);
        Color color = colors.get(i);
        // Only the attributes that were actually set are marked, so a character with no font,
        // level 0 and no colour gets an attribute set of zero.
        int set = (font != null ? MTextAttributes.FONT | MTextAttributes.FAMILY | MTextAttributes.SIZE
                | MTextAttributes.BOLD | MTextAttributes.ITALIC : 0)
                | (subLevel != 0 ? MTextAttributes.SUBLEVEL : 0) | (color != null ? MTextAttributes.FOREGROUND : 0);
        return new MTextAttributes(set, subLevel, color, font, 1.0, 0, 0);
    }
}
