/*
 * Measures, paints or erases a label in a simple TeX-like markup that SimpleTeX splits into
 * substrings, each with attribute bits for font, script position and line breaks. The main draw
 * method walks the substrings in order and keeps running x offsets per script position. Depending
 * on mode, it only measures, draws the text, or fills rounded rectangles over it. A params array
 * carries alignment data: the constructor writes the align indices, an INIT pass stores the align
 * character's x and width, and later passes start tab-marked parts at that x. The int overloads
 * copy to double arrays and pack width and height into one int.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.common.util.text.SimpleTeX;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

/**
 * Splits up and draws TeX strings separately.
 */
@Deprecated
public class TextGraphics {

    /**
     * Mode values for draw: INIT only measures and fills alignment output, DRAW paints text, CLEAR
     * erases or collects rounded backgrounds, and CLEARSEL fills them with the context's current
     * color.
     */
    public static final int INIT = 0;
    public static final int DRAW = 1;
    public static final int CLEAR = 2;
    public static final int CLEARSEL = 3;

    private SimpleTeX simpleTeX;

    public TextGraphics(String text) {
        this(text, (double[])null);
    }

    public TextGraphics(String text, double[] params) {
        // params[0] goes to SimpleTeX as an int, or -1 without params. Indices 3 and 4 are written
        // back, so params needs at least 5 elements, and draw also uses 5 and 6.
        simpleTeX = new SimpleTeX(text, params!=null?(int)params[0]:-1);
        if (params!=null) {
            params[3]=simpleTeX.getAlignStringIndex();
            params[4]=simpleTeX.getAlignCharIndex();
        }
    }

    @Deprecated
    public TextGraphics(String text, int[] params) {
        this(text, convertIntArrayToDouble(params));
    }

    /**
     * An element-wise widening copy; a null array stays null.
     */
    private static double[] convertIntArrayToDouble(int[] params) {
        if (params == null) return null;
        double[] out = new double[params.length];
        for (int i=0; i<params.length; ++i) {
            out[i] = params[i];
        }
        return out;
    }
    /**
     * @deprecated by {@link #draw(int, double, double, Graphics2D, FontSettings,
     * double[], boolean, ArrayList, Color)}
     */
    @Deprecated
    public int draw(int mode, int xc, int yc, Graphics2D g, FontSettings fontSettings, int[] p,
            Color color) {
        // With int coordinates and an int array this resolves to the int overload further down,
        // which copies alignment output back into p.
        return draw(mode, xc, yc, g, fontSettings, p, false, null, color);
    }

    public int draw(int mode, double xc, double yc, Graphics2D g, FontSettings fontSettings, double[] p,
            Color color) {
        double[] dims = draw(mode, xc, yc, g, fontSettings, p, false, null, color);
        // Width goes in the low 16 bits and height above it: width 120 and height 30 give 120 |
        // 30<<16 = 1966200.
        return (int)dims[0] | (int)dims[1] << 16;
    }

    /**
     *
     * @param mode INIT, DRAW, CLEAR, CLEARSEL
     * @param xc x position of label anchor
     * @param yc y position of label anchor
     * @param g
     * @param fontSettings
     * @param p [1]: char count of the aligned part
     *          [3]: align string index
     *          [4]: align char index
     *     OUT: [5]: x coordinate of align char
     *          [6]: align char width
     * @param backwards
     * @param roundRectangles
     * @param color
     * @return width and height
     */
    public double[] draw(int mode, double xc, double yc, Graphics2D g, FontSettings fontSettings, double[] p,
            boolean backwards, ArrayList<RoundRectangle2D> roundRectangles, Color color) {
        // The vertical shift for raised and lowered substrings is half the normal ascent, rounded.
        final double side = Math.round(fontSettings.getAscent((String)null, FontType.Normal)/2.0F);
        double x = xc;
        double y = yc;
        double max_y = yc;
        double width = 0.0D;
        double height = 0.0D;
        // sumWidth is never reset at line breaks, so it spans every substring up to and including
        // the current one.
        double sumWidth=0.0D; //width of the substrings processed so far
        // Running x offsets from xc: slot 0 is the overall advance, and slots 1 to 3 hold the
        // advance at each position selected by the low attribute bits.
        double[] current = new double[] {0.0D,0.0D,0.0D,0.0D};
        double centerWidth = 0;

        for (int i=0; i < simpleTeX.getStringCount(); ++i) {
            String s = simpleTeX.getString(i);
            boolean isFirstCenter = false; //if it is the first part after a tab
            // A leading tab marks the aligned part. In INIT its width is recorded in centerWidth;
            // in any other mode all offsets jump to the align x that an earlier INIT pass saved in
            // p[5].
            if ((s.length() > 0) && (s.charAt(0) == '\t')) {
                s = s.substring(1);
                if (mode == INIT) {
                    isFirstCenter = true;
                } else {
                    if (p==null) {
                        throw new IllegalStateException("lcenter should be initialised by this time");
                    }
                    current[0] = (int)p[5];
                    current[1] = (int)p[5];
                    current[2] = (int)p[5];
                    current[3] = (int)p[5];
                }
            }
            Rectangle2D sbounds;
            // A which of 2 raises the substring by side and 1 or 3 lowers it, both in the small
            // font; bit 8 selects italic and bit 4 the small font on the baseline.
            int which = simpleTeX.getAttributes(i) & 3;
            Font newFont;
            final FontType fontType;
            double newY;
            if (which != 0) {
                newFont = fontSettings.getSmallFont();
                newY=(which == 2) ? y-side : y+side;
                max_y=Math.max(max_y,newY);
                fontType = FontType.Small;
            } else if ((simpleTeX.getAttributes(i) & 8) != 0) {
                newFont = fontSettings.getItalicFont();
                newY=y;
                fontType = FontType.Italic;
            } else if ((simpleTeX.getAttributes(i) & 4) != 0) {
                newFont = fontSettings.getSmallFont();
                newY=y;
                fontType = FontType.Small;
            } else {
                newFont = fontSettings.getFont();
                newY=y;
                fontType = FontType.Normal;
            }
            sbounds = fontSettings.getBounds(s, fontType);
            double sboundsWidth=sbounds.getWidth();
            sumWidth+=sboundsWidth;
            //if string is empty, then do nothing with it
            if (sboundsWidth>0) {
                // Zero-width substrings still reach the alignment and offset updates below.
                switch (mode) {
                case CLEAR:
                case CLEARSEL:
                    final double sx=sbounds.getX()+x+current[which];
                    final double sy=sbounds.getY()+newY;
                    final double w=sbounds.getWidth();
                    final double h=sbounds.getHeight();
                    // Corner arcs of half the height give rounded ends around the string's bounds.
                    RoundRectangle2D.Double rr=new RoundRectangle2D.Double(sx, sy, w, h, h/2D, h/2D);
                    switch (mode) {
                    case CLEAR:
                        // A non-null color takes precedence and the shape is filled at once. Only
                        // with no color is the shape collected into roundRectangles, and with
                        // neither, nothing happens.
                        if (roundRectangles != null && color == null) {
                            //Add to a list to be cleared later
                            roundRectangles.add(rr);
                        } else if (color != null) {
                            g.setColor(color);
                            g.fill(rr);
                        }
                    break;
                    case CLEARSEL:
                        // The shape is filled in whatever color the context already holds.
                        g.fill(rr);
                    break;
                    }
                    break;
                case DRAW:
                    g.setFont(newFont);
                    final double dx=x+current[which];
                    // U+2217 goes through drawAsterisk, which looks for a font that has the glyph.
                    if ("\u2217".equals(s)){  //asterisk symbol in TeX
                        drawAsterisk(g, (int)dx, (int)newY);
                    } else {
                        g.drawString(s, (int)dx, (int)newY);
                    }
                    break;
                }
            }

            //align string stuff
            if (p!=null && i == p[3]) {
                // This is the substring named by p[3]; the aligned run covers p[1] characters from
                // offset p[4], clipped to the string's end.
                int charCount=(int)p[4];
                int tmpCount=(int)(charCount+p[1]);
                int count=tmpCount>s.length()?s.length():tmpCount;
                if (charCount>0) {
                    p[6]=fontSettings.getBounds(s.substring(charCount, count), fontType).getWidth();
                    // backwards measures the prefix within this substring only; otherwise p[5] is
                    // sumWidth minus the aligned run's width.
                    p[5]=backwards ? fontSettings.getBounds(s.substring(0, charCount), fontType).getWidth() : sumWidth - p[6];
                } else {
                    // With no character offset, the align x is the advance reached before this
                    // substring, and the width is that of the first count characters or of the
                    // whole string.
                    p[5] = current[0];
                    p[6] = count<s.length()?
                    fontSettings.getBounds(s.substring(0, count), fontType).getWidth():sboundsWidth;
                }
            }

            // Normal text moves all slots together, so following scripts start where it ends. A
            // script advances only its own slot, and slot 0 takes the largest. Example: text of
            // width 10 sets all slots to 10, a lowered part of width 5 makes slot 1 15, and a
            // raised part of width 6 makes slot 2 and slot 0 16.
            switch (which) {
                case 0:
                    current[3] = current[2] = current[1] = current[0] += sboundsWidth;
                    break;
                default:
                    current[which] = current[which] + sboundsWidth;
                    current[0] = Math.max(Math.max(current[1], current[2]), current[3]);
            }

            width = Math.max(width, current[0]);
            if (isFirstCenter) {
                centerWidth = Math.max(centerWidth, current[0]);
            }
            // Bits 0x30 end a line: y moves down by the ascent, plus the descent when bit 0x20 is
            // set, and all offsets return to the left edge. height grows only here, so single-line
            // text reports height 0.
            if ((simpleTeX.getAttributes(i) & 0x30) != 0) {
                int variation = (int)fontSettings.getAscent((String)null, FontType.Normal);
                if ((simpleTeX.getAttributes(i) & 0x20) != 0) {
                    variation=(int)(variation+fontSettings.getDescent((String)null, FontType.Normal));
                }
                y=y+variation;
                max_y=y;
                height+=variation;
                current[3] = current[2] = current[1] = current[0] = 0.0D;
            }
        }
        // In INIT the tabbed part is placed at p[5], so the width is at least that offset plus the
        // widest tabbed part.
        if (mode == INIT && p != null) {
            centerWidth+=p[5];
            width=Math.max(centerWidth, width);
        }
        return new double[] {width, height};

    }

    /**
     * @deprecated by {@link #draw(int, double, double, Graphics2D, FontSettings,
     * double[], boolean, ArrayList, Color)}
     */
    @Deprecated
    public int draw(int mode, int xc, int yc, Graphics2D g, FontSettings fontSettings, int[] p,
            boolean backwards, ArrayList<RoundRectangle2D> bounds, Color color) {
        double[] dp=p!=null?convertIntArrayToDouble(p):null;
        double[] dims = draw(mode, xc, yc, g, fontSettings, dp, backwards, bounds, color);
        if (p!=null) {
            putDoubleValuesToIntArray(dp, p);
        }
        return (int)dims[0] | (int)dims[1] << 16;
    }

    private static void putDoubleValuesToIntArray(double d[], int i[]) {
        // Values are truncated toward zero when copied back.
        assert d!=null && i!=null && d.length==i.length;
        for (int i1=0; i1<i.length; ++i1) {
            i[i1]=(int)d[i1];
        }
    }

    /**
     * The table is indexed by character code below 256; only the seven characters in tmp are true.
     */
    private static final boolean[] DESCENT_IMPORTANT = new boolean[256];
    static {
        final String tmp = "fgjpq()";
        for (int i = 0; i < tmp.length(); i++) {
            DESCENT_IMPORTANT[tmp.charAt(i)] = true;
        }
    }

    private void drawAsterisk(Graphics2D g, int x, int y) {
        Font old = g.getFont();

        // try to use a font with proper asterisk symbol
        Font new_font = new Font("Lucida Sans", Font.PLAIN, old.getSize());
        // AWT resolves an unknown family to the Dialog logical font, which is taken here to mean
        // the glyph is unavailable, so a plain asterisk is drawn.
        if ("Dialog".equals(new_font.getFamily())) {
            // fall back to blind '*'
            g.drawString("*", x, y);
        } else {
            // we found a matching font
            g.setFont(new_font.deriveFont(old.getSize2D()));
            // The glyph is drawn at the old font's fractional size via deriveFont, and the
            // previous font is restored right after.
            g.drawString("\u2217", x, y);
            g.setFont(old);
        }
    }
}
