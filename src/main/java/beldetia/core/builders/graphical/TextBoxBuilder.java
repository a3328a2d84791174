package beldetia.core.builders.graphical;

import beldetia.struc.DPoint3;

import java.awt.Color;
import java.util.Set;

/**
 * Builds a text box: text first, then the styles of selected ranges. The box is made by
 * {@link #add()}.
 */
public interface TextBoxBuilder {

    enum VerticalAlignment {
        TOP, CENTER, BOTTOM
    }

    enum HorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    enum FontStyle {
        PLAIN, BOLD, ITALIC, SUPERSCRIPT, SUBSCRIPT
    }

    /**
     * Appends text.
     *
     * @param text the text
     */
    void addText(String text);

    /**
     * Selects a range of the text for the next style.
     *
     * @param start the first character
     * @param end the end of the range, exclusive; -1 for the end of the text
     */
    void selectText(int start, int end);

    /**
     * @param family the font family
     * @param styles the styles
     * @param size the size in points
     */
    void setSelectedFont(String family, Set<FontStyle> styles, int size);

    void setSelectedFontColor(Color color);

    void setAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal);

    void setTopLeftCoordinate(DPoint3 point);

    void setBottomRightCoordinate(DPoint3 point);

    /**
     * Adds the text box.
     */
    void add();
}
