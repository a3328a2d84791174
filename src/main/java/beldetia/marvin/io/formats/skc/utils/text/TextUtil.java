package beldetia.marvin.io.formats.skc.utils.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a text into the characters and styles of an SKC text record. The text is plain, taking
 * one default style, or the RTF the export makes of a text box: a font table, then sections
 * styled by \plain, \f, \fs, \b, \i, \sub and \super, with \par for a new line.
 */
public class TextUtil {

    private static final String DEFAULT_FONT = "Arial";
    /** 10 points, in RTF half points. */
    private static final int DEFAULT_HALF_POINTS = 20;

    private final List<Short> characters = new ArrayList<Short>();
    private final List<TextStyleMark> styles = new ArrayList<TextStyleMark>();
    private final Map<Integer, String> fontTable = new HashMap<Integer, String>();

    private int font;
    private int halfPoints;
    private int coefficient;

    /**
     * Reads a text.
     *
     * @param text plain text or RTF
     */
    public void parseTextContent(String text) {
        plain();
        if (!text.startsWith("{\\rtf")) {
            for (int i = 0; i < text.length(); i++) {
                addCharacter(text.charAt(i));
            }
            return;
        }
        int depth = 0;
        int fontTableDepth = -1;
        StringBuilder fontName = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth-- == fontTableDepth) {
                    fontTableDepth = -1;
                }
            } else if (c == '\\' && i + 1 < text.length() && !Character.isLetter(text.charAt(i + 1))) {
                i++;
                if (text.charAt(i) == '\'' && i + 2 < text.length()) {
                    addCharacter((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    addCharacter(text.charAt(i));
                }
            } else if (c == '\\') {
                int start = ++i;
                while (i < text.length() && Character.isLetter(text.charAt(i))) {
                    i++;
                }
                String word = text.substring(start, i);
                int numberStart = i;
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || i == numberStart && text.charAt(i) == '-')) {
                    i++;
                }
                Integer number = i > numberStart ? Integer.valueOf(text.substring(numberStart, i)) : null;
                if (i >= text.length() || text.charAt(i) != ' ') {
                    i--;
                }
                if (word.equals("fonttbl")) {
                    fontTableDepth = depth;
                } else if (fontTableDepth >= 0) {
                    if (word.equals("f") && number != null) {
                        font = number;
                        fontName = new StringBuilder();
                    }
                } else {
                    control(word, number);
                }
            } else if (c == '\n' || c == '\r') {
                // line breaks of the RTF source are not text
            } else if (fontTableDepth >= 0) {
                if (fontName != null && c == ';') {
                    fontTable.put(font, fontName.toString().trim());
                    fontName = null;
                } else if (fontName != null) {
                    fontName.append(c);
                }
            } else {
                addCharacter(c);
            }
        }
    }

    private void control(String word, Integer number) {
        if (word.equals("plain")) {
            plain();
        } else if (word.equals("f") && number != null) {
            font = number;
        } else if (word.equals("fs") && number != null) {
            halfPoints = number;
        } else if (word.equals("b")) {
            setStyle(1, number == null || number != 0);
        } else if (word.equals("i")) {
            setStyle(2, number == null || number != 0);
        } else if (word.equals("super")) {
            setStyle(16, false);
            setStyle(8, true);
        } else if (word.equals("sub")) {
            setStyle(8, false);
            setStyle(16, true);
        } else if (word.equals("par")) {
            addCharacter('\n');
        }
    }

    private void plain() {
        font = 0;
        halfPoints = DEFAULT_HALF_POINTS;
        coefficient = 0;
    }

    private void setStyle(int bit, boolean on) {
        coefficient = on ? coefficient | bit : coefficient & ~bit;
    }

    /**
     * Adds a character in the current style: its low byte, and the index of the style above it.
     */
    private void addCharacter(char c) {
        String name = fontTable.containsKey(font) ? fontTable.get(font) : DEFAULT_FONT;
        TextStyleMark style = new TextStyleMark(name, (byte) coefficient, halfPoints * 5f);
        int index = styles.indexOf(style);
        if (index < 0) {
            index = styles.size();
            styles.add(style);
        }
        characters.add((short) ((c & 0xff) | (index << 8)));
    }

    /**
     * @return the characters, each with its style index in the high byte
     */
    public Short[] getCharacterList() {
        return characters.toArray(new Short[characters.size()]);
    }

    /**
     * @return the styles, in the order the characters index them
     */
    public TextStyleMark[] getTextStyleMarkList() {
        return styles.toArray(new TextStyleMark[styles.size()]);
    }
}
