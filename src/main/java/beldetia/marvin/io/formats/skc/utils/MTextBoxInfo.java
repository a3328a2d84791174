/*
 * Turns a stored TextStyleMark and color into MTextAttributes for an MTextBox. handleTextBox sums
 * attribute bits for bold, sublevel, font name, font size and italic, and picks a direction and
 * height factors for the two sublevel kinds. It then builds an MFont from the style's font name,
 * style and halved size. It returns null when no style was set.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.utils.text.TextStyleMark;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;

public class MTextBoxInfo {

    private Color color = null;
    private TextStyleMark textStyle = null;

    public void setColor(Color color) {
        this.color = color;
    }

    public void setStyleAndStateInfo(TextStyleMark textStyle) {
        this.textStyle = textStyle;
    }

    public MTextAttributes handleTextBox(MTextBox mTextBox) {
        MTextAttributes mTextAttribPars = null;
        // The bits add up: bold and italic alone give 32 + 64 = 96, with font style Font.BOLD +
        // Font.ITALIC. Without a sublevel, the direction stays 0 and the factors stay 0 and 1.
        int mAttribs = 0;
        int mAdyDirection = 0;
        double mHeightFactor1 = 0;
        double mHeightFactor2 = 1;
        int fontType = Font.PLAIN;

        if (this.textStyle != null) {
            // BOLD
            if (this.textStyle.isBold()) {
                mAttribs += 32;
                fontType = Font.BOLD;
            }
            // UNDERLINE
            if (this.textStyle.isUnderLine()) {
            }
            // SUBLEVEL
            if (this.textStyle.isSublevelScale() || this.textStyle.isSublevelAdy()) {
                mAttribs += 1;
                mAttribs += 128;
                mAttribs += 512;
            }
            // FONT NAME
            if (this.textStyle.getTextFont() != null) {
                mAttribs += 4;
            }
            // FONT SIZE
            if (this.textStyle.getFontSizeValue() != -1) {
                mAttribs += 16;
            }
            // ITALIC
            if (this.textStyle.isItalic()) {
                mAttribs += 64;
                fontType += Font.ITALIC;
            }

            // FONT SIZE, TYPE
            if (this.textStyle.isSublevelScale()) {
                mAdyDirection = -1;
                mHeightFactor2 = 0.7;
                mHeightFactor1 = -0.4;
            }
            // Checked after isSublevelScale, so when both are set these values win: direction 1
            // and factors 0.7 and 0.6.
            if (this.textStyle.isSublevelAdy()) {
                mAdyDirection = 1;
                mHeightFactor2 = 0.7;
                mHeightFactor1 = 0.6f;
            }

            String fontName = this.textStyle.getTextFont() != null ? this.textStyle.getTextFont().getFontName() : Font.DIALOG;
            
            // Each pass cuts one more character from the style font's name, so "Arial;;" becomes
            // "Arial;" and then "Arial".
            while(fontName.endsWith(";")){
                fontName = this.textStyle.getTextFont().getFontName().substring(0, fontName.length()-1);
                
            }
            // Integer division halves the stored size, so 24 gives a font size of 12.
            final Font font = new Font(fontName, fontType, (this.textStyle.getFontSizeValue() / 2));
            final MFont mFont =  new MFont(font);
            mTextAttribPars = new MTextAttributes(mAttribs, mAdyDirection, color, mFont, mHeightFactor2, 0, mHeightFactor1);
        }

        return mTextAttribPars;
    }
}
