package beldetia.marvin.io.formats.skc.utils.text;

import java.nio.charset.StandardCharsets;

/**
 * A style of an SKC text: font name, style bits (1 bold, 2 italic, 8 superscript, 16 subscript)
 * and size in tenths of a point.
 */
public class TextStyleMark {

    private final String fontName;
    private final byte fontCoefficient;
    private final float fontSize;

    /**
     * @param fontName the font name
     * @param fontCoefficient the style bits
     * @param fontSize the size in tenths of a point
     */
    public TextStyleMark(String fontName, byte fontCoefficient, float fontSize) {
        this.fontName = fontName;
        this.fontCoefficient = fontCoefficient;
        this.fontSize = fontSize;
    }

    public byte[] getFontNameByteArray() {
        return fontName.getBytes(StandardCharsets.ISO_8859_1);
    }

    public byte getFontCoefficient() {
        return fontCoefficient;
    }

    public float getFontSize() {
        return fontSize;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextStyleMark)) {
            return false;
        }
        TextStyleMark mark = (TextStyleMark) o;
        return fontName.equals(mark.fontName) && fontCoefficient == mark.fontCoefficient
                && fontSize == mark.fontSize;
    }

    @Override
    public int hashCode() {
        return fontName.hashCode() + 31 * fontCoefficient + Float.floatToIntBits(fontSize);
    }
}
