/*
 * Checks that labels written in the TeX-like markup are measured and painted consistently. Bounds
 * are taken around one fixed screen point and compared between plain, scripted and larger-font
 * labels. They are then matched against the pixels actually drawn into an image. Fonts come from a
 * sans-serif font measured on the image's own graphics, so measuring and painting share one
 * context.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Atom labels in the TeX markup, laid out and painted around the atom's screen point.
 */
class TeXGraphicsTest {

    /**
     * Every label is measured and painted at this one point, so bounds from different labels and
     * the painted ink share one coordinate frame.
     */
    private static final Point2D AT = new Point2D.Double(100, 60);

    /**
     * Font settings are built from the graphics the label is later painted on; sizes 24 and 48 are
     * compared below.
     */
    private static FontSettings fonts(Graphics2D g, int size) {
        return FontSettingsFactory.buildFromGraphicalFonts(new Font("SansSerif", Font.PLAIN, size), g);
    }

    private static TeXGraphics label(String source, FontSettings fs) {
        return TeXGraphicsFactory.getTeXGraphics(new TeXGraphicsConfiguration(null, source, fs));
    }

    @Test
    void scriptedLabelIsWiderAndPaintedWithinItsBounds() {
        BufferedImage im = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 200, 120);
        FontSettings fs = fonts(g, 24);
        Rectangle2D plain = label("CH", fs).getBounds2D(AT);
        TeXGraphics sub = label("CH_{3}", fs);
        Rectangle2D scripted = sub.getBounds2D(AT);
        // The 5-pixel margin means a script must add visibly to the width, not just pass through
        // rounding.
        assertTrue(scripted.getWidth() > plain.getWidth() + 5, plain + " " + scripted);
        assertTrue(label("NH^{+}", fs).getBounds2D(AT).getWidth() > label("NH", fs).getBounds2D(AT).getWidth() + 5);
        // the same text in a bigger font is another label
        assertTrue(label("CH", fonts(g, 48)).getBounds2D(AT).getWidth() > 1.5 * plain.getWidth());

        // Black on the white fill lets the loop below find the ink by colour alone.
        sub.paintComponent(AT, g, Color.black, null);
        Rectangle2D inked = null;
        for (int x = 0; x < im.getWidth(); x++) {
            for (int y = 0; y < im.getHeight(); y++) {
                // The low byte of the packed RGB value is blue; with black on white, any pixel
                // darker than mid-grey counts as ink, anti-aliased edges included.
                if ((im.getRGB(x, y) & 0xff) < 128) {
                    Rectangle2D p = new Rectangle2D.Double(x, y, 1, 1);
                    inked = (inked == null) ? p : inked.createUnion(p);
                }
            }
        }
        assertTrue(inked != null);
        // Two pixels of slack on every side allow for anti-aliasing and for fractional bounds
        // rounding out to whole pixels.
        Rectangle2D slack = new Rectangle2D.Double(scripted.getX() - 2, scripted.getY() - 2,
                scripted.getWidth() + 4, scripted.getHeight() + 4);
        assertTrue(slack.contains(inked), inked + " outside " + scripted);
        // the subscript is drawn too: the ink is wider than the plain label
        assertTrue(inked.getWidth() > plain.getWidth() + 5, inked + " " + plain);
    }
}
