package beldetia.marvin.modules;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * Builds the outline of a charge sign, e.g. "+", "2-" or a circled "+", centred on the origin.
 * The plus and minus are drawn as bars sized from the font, so they look the same in every font;
 * the count before them is taken from the font's glyphs.
 */
public class ChargeSignFactory {

    private ChargeSignFactory() {
    }

    /**
     * Creates the charge sign of a charge value.
     *
     * @param charge the charge; its absolute value is written before the sign when above 1
     * @param font the font the charge is written with
     * @param frc the render context the glyphs are measured in
     * @param circled whether the sign is drawn in a circle
     * @return the outline of the sign, its bounds centred on (0, 0); empty for charge 0
     */
    public static Area createChargeSign(int charge, Font font, FontRenderContext frc, boolean circled) {
        Area result = new Area();
        if (charge == 0) {
            return result;
        }
        // The bars are as long as 60% of the font size, and their thickness is a tenth of it.
        // Example: a 10 pt font gives a 6 long, 1 thick plus.
        double size = font.getSize2D();
        double len = 0.6 * size;
        double thick = Math.max(0.1 * size, 0.5);
        double x0 = 0;
        int count = Math.abs(charge);
        if (count > 1) {
            Area digits = new Area(font.createGlyphVector(frc, Integer.toString(count)).getOutline());
            Rectangle2D b = digits.getBounds2D();
            // Digits are lifted so that their middle is on the middle of the sign.
            digits.transform(AffineTransform.getTranslateInstance(-b.getX(), -b.getCenterY()));
            result.add(digits);
            x0 = b.getWidth() + 0.1 * size;
        }
        Area sign = new Area(new Rectangle2D.Double(0, -thick / 2, len, thick));
        if (charge > 0) {
            sign.add(new Area(new Rectangle2D.Double(len / 2 - thick / 2, -len / 2, thick, len)));
        }
        if (circled) {
            // The ring is drawn around the bars with a gap of one bar thickness.
            double r = len / 2 + 2 * thick;
            Area ring = new Area(new Ellipse2D.Double(len / 2 - r, -r, 2 * r, 2 * r));
            double inner = r - thick;
            ring.subtract(new Area(new Ellipse2D.Double(len / 2 - inner, -inner, 2 * inner, 2 * inner)));
            sign.add(ring);
            sign.transform(AffineTransform.getTranslateInstance(r - len / 2, 0));
        }
        sign.transform(AffineTransform.getTranslateInstance(x0, 0));
        result.add(sign);
        Rectangle2D b = result.getBounds2D();
        result.transform(AffineTransform.getTranslateInstance(-b.getCenterX(), -b.getCenterY()));
        return result;
    }
}
