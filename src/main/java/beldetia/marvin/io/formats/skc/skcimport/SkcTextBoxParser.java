package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * A class for parsing TBX property of SKC files.
 */
public class SkcTextBoxParser
{
    /** Builder to construct the new text box with. */
    private final transient TextBoxBuilder builder;

    /** The SkcTreeNode object containing the properties. */
    private final transient SkcTreeNode node;

    /** Color of the text. */
    private transient Color color;

    /** Indicates whether the file is editable. */
    private final transient boolean editable;

    /** Set when the text is "+" in an editable file; such a text box is not added.*/
    private transient boolean editMarked = false;
    
    /** Size value of the text attribute data; text boxes below 50 are not added. */
    private transient int size;
    
    /** Set when the text is "+" in a non-editable file; the rectangle is then enlarged by 100 on each side. */
    private transient boolean offsetCoords = false;
    /**
     * Constructor.
     * @param color initial color for the text.
     * @param builder a new TextBoxBuilder object.
     * @param node the node containing the properties of the textbox.
     * @param editable containing information if the file is editable.
     */
    public SkcTextBoxParser(final TextBoxBuilder builder, final SkcTreeNode node, final Color color, boolean editable)
    {
        this.builder = builder;
        this.color = color;
        this.node = node;
        this.editable = editable;
    }

    /**
     * Method parses the properties of the TBX node into the properties of a textbox.
     */
    public void parse() {
        // Properties are handled in iterator order. The color from 88 reaches the characters only
        // if it is read before 21, and the enlargement set by 21 only applies if 21 is read before
        // 13.
        final Iterator<?> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) propertyIterator.next();
            switch ((Integer) entry.getKey()) {
                case 88:
                    setColor((byte[]) entry.getValue());
                    break;
                case 13:
                    parseCoordinates((byte[]) entry.getValue());
                    break;
                case 21:
                    parseText((byte[]) entry.getValue());
                    break;
            }
        }

        // size stays 0 when there is no text property, so such a box is never added. An editable
        // "+" is dropped as well.
        if (!editMarked && size >= 50) {
            builder.add();
        }
    }

    /**
     * Method sets the color of the text.
     *
     * @param bytes contains the color data
     */
    private void setColor(byte[] bytes) {
        color = SkcParserUtil.parseColor(bytes);
        // -1 selects the whole text
        this.builder.selectText(0, -1);
        this.builder.setSelectedFontColor(color);
    }

    /**
     * Method parses the text of the textbox, reconstructs the lines and sets the font properties and alignment of
     * the text blocks of the text.
     *
     * @param bytes       contains the property data
     */
    private void parseText(byte[] bytes) {
    	
        // Bytes 0 and 1 hold the size. Data under 50, or shorter than the 28-byte header, sets no
        // alignment or text.
        size = ConversionUtil.joinToInt(bytes, 0, 2);
        if(size < 50) {
            return;
        }
        if (bytes.length < 28) {
            return;
        }
        

        // The code at bytes 26 and 27 combines a vertical bit (16 top, 32 center, 64 bottom) with
        // a horizontal bit (1 left, 2 center, 4 right); 34 = 32 + 2 is centered both ways. Any
        // other code leaves the alignment unchanged.
        switch (ConversionUtil.joinToInt(bytes, 26, 28)) {
            case 17:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP, TextBoxBuilder.HorizontalAlignment.LEFT);
                break;

            case 18:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP, TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 20:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP, TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;

            case 33:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.LEFT);
                break;

            case 34:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.CENTER);
                break;

            case 36:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;

            case 65:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM, TextBoxBuilder.HorizontalAlignment.LEFT);
                break;

            case 66:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM, TextBoxBuilder.HorizontalAlignment.CENTER);
                break;

            case 68:
                builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM, TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;

            default:
        }

        //Getting all the different fonts of the textbox, their sizes and styles
        final int fontCount = ConversionUtil.joinToInt(bytes, 18, 20);
        // Font records are 35 bytes each from offset 28, and all of them must fit; the long
        // product keeps a large count from overflowing. Two fonts need 28 + 70 = 98 bytes.
        if (fontCount < 0 || 28 + (long) fontCount * 35 > bytes.length) {
            return;
        }
        final String font[] = new String[fontCount];
        final int fontSize[] = new int[fontCount];
        final Set<TextBoxBuilder.FontStyle> fontStyle[] = new Set[fontCount];
        for (int i = 0; i < fontCount; i++) {
            // Within record i the name is bytes 28 to 49, the style byte is 60 and the size bytes
            // are 61 and 62, each shifted by 35 times i.
            font[i] = SkcParserUtil.readFont(Arrays.copyOfRange(bytes, 28 + i * 35, 50 + i * 35));
            //divide with 10 because the size in the value is 10xThe real size
            fontSize[i] = ConversionUtil.joinToInt(bytes, 61 + i * 35, 63 + i * 35) / 10;
            fontStyle[i] = parseFontStyles(ConversionUtil.joinToInt(bytes, 60 + i * 35, 61 + i * 35));
        }


        final int textLength = ConversionUtil.joinToInt(bytes, 14, 16);
        // The text starts right after the last font record, at 28 + 35 times fontCount.
        final String text = SkcParserUtil.readDataText(bytes, 63 + (fontCount - 1) * 35, textLength);
        if (text.equals("+") && editable) {
            editMarked = true;
        } else if(text.equals("+")) {
            offsetCoords = true;
        }
        final int[] textIndexes = SkcParserUtil.readTextSyteIndexes(bytes, 63 + (fontCount -1) *35, textLength);

        builder.addText(text);

        // Per-character styling needs exactly one valid font index per character; otherwise the
        // text keeps the builder's defaults.
        if (text.length() == textIndexes.length && fontIndexesInRange(textIndexes, fontCount)) {
            propagateStyles(text, textIndexes);

            for (int i = 0; i < textIndexes.length; i++) {
                builder.selectText(i, i + 1);
                builder.setSelectedFontColor(color);
                builder.setSelectedFont(font[textIndexes[i]], fontStyle[textIndexes[i]], fontSize[textIndexes[i]]);
            }
        }
    }

    /**
     * Checks that every font index refers to one of the fonts of the text box.
     * @param textIndexes font information for the individual characters
     * @param fontCount number of fonts of the text box
     * @return true if all indexes are valid font indexes
     */
    private boolean fontIndexesInRange(int[] textIndexes, int fontCount) {
        for (int index : textIndexes) {
            if (index < 0 || index >= fontCount) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives every white space character the font index of the character before it.
     * @param text the text string
     * @param textIndexes font information for the individual characters
     */
    private void propagateStyles(String text, int[] textIndexes) {
        // Starting at 1 leaves the first character as is. A run of whitespace takes the index of
        // the character before the run, because each copy reads the already updated neighbour.
        for (int i = 1; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                textIndexes[i] = textIndexes[i - 1];
            }
        }
    }

    /**
     * Method parses the font style of the selected text block of the text block.
     *
     * @param binaryCode contains the font style data
     * @return the set of font styles: plain, or any of bold, italic, superscript and subscript
     */
    private Set<TextBoxBuilder.FontStyle> parseFontStyles(int binaryCode) {
        Set<TextBoxBuilder.FontStyle> fontStyle = EnumSet.noneOf(TextBoxBuilder.FontStyle.class);

        // Only code 0 yields PLAIN. Bits 1, 2, 8 and 16 map to styles and other bits are ignored,
        // so 9 gives bold superscript and 4 gives an empty set.
        if (binaryCode == 0) {
            fontStyle.add(TextBoxBuilder.FontStyle.PLAIN);
            return fontStyle;
        }

        if ((binaryCode & 1) != 0) {
            fontStyle.add(TextBoxBuilder.FontStyle.BOLD);
        }

        if ((binaryCode & 2) != 0) {
            fontStyle.add(TextBoxBuilder.FontStyle.ITALIC);
        }

        if ((binaryCode & 8) != 0) {
            fontStyle.add(TextBoxBuilder.FontStyle.SUPERSCRIPT);
        }

        if ((binaryCode & 0x10) != 0) {
            fontStyle.add(TextBoxBuilder.FontStyle.SUBSCRIPT);
        }

        return fontStyle;
    }

    /**
     * Method parses and sets the coordinates of the textbox rectangle.
     *
     * @param bytes contains the coordinate bytes
     */
    private void parseCoordinates(byte[] bytes) {
        //setting coords
        double minX = ConversionUtil.joinToInt(bytes, 0, 2);
        double minY = ConversionUtil.joinToInt(bytes, 2, 4);
        double maxX = ConversionUtil.joinToInt(bytes, 4, 6);
        double maxY = ConversionUtil.joinToInt(bytes, 6, 8);
        // Bytes 0 to 7 hold minX, minY, maxX and maxY as two-byte values; the 100-unit enlargement
        // is applied before scaling.
        if(offsetCoords) {
            minX -= 100;
            minY -= 100;
            maxX += 100;
            maxY += 100;
        }
        DPoint3 topLeftCoords = SkcParserUtil.scale(minX, minY, 0);
        DPoint3 bottomRightCoords = SkcParserUtil.scale(maxX, maxY, 0);

        builder.setTopLeftCoordinate(topLeftCoords);
        builder.setBottomRightCoordinate(bottomRightCoords);
    }
}
