/*
 * Paints the electrons of an electron container: one electron, a pair of dots, or, when lone pairs
 * are shown as lines, a polyline through the electron positions. Nothing is painted unless a
 * display-option bit is set or the container's atom has a radical. Dots are delegated to
 * MElectronPainter with the default color. Around a pair, an ellipse in the highlight color may be
 * drawn. The graphics color on entry is restored at the end.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MElectronContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

public class MElectronContainerPainter implements GraphicsPainter {

    @Override
    public void paint(MObject obj, Graphics2D g, CTransform3D tr,
            MolPainterCommon common, boolean highlight, Color defaultColor,
            Color selectColor, Color hilightColor) {
        MElectronContainer elc = (MElectronContainer) obj;
        // Painting is forced when the display options have the 0x1000000 bit set; otherwise only
        // atoms whose radical value differs from NO_RADICAL are painted.
        if ((common.getDispopts() & 0x1000000) != 0 ||
                !AtomProperty.Radical.NO_RADICAL.equals(elc.getAtom().getRadicalValue())) {
            MElectronPainter elcPainter = new MElectronPainter();
            final Color savedColor = g.getColor();
            
            // The default color is the drawing color for the electrons, and the electron painter
            // gets null as its selection color.
            g.setColor(defaultColor);
            if (!isDrawnAsLines(elc)) {
                
                // In dot mode, point counts other than 1 or 2 paint nothing.
                if (elc.getPointRefCount() == 1) {
                    elcPainter.paint(elc.getPointRef(0, null), g, tr, common, highlight, defaultColor, null, hilightColor);
                }
                if (elc.getPointRefCount() == 2) {
                    boolean hasPointer = false;
                    for (int i = 0; i < elc.getPointRefCount(); ++i) {
                        Color pointerColor = null;
                        // A pointed electron is passed the highlight color for its outline, and an
                        // unpointed one gets null.
                        if (elc.getPointRef(i, tr).isPointed()) {
                            pointerColor = hilightColor;
                            hasPointer = true;
                        }
                        
                        elcPainter.paint(elc.getPointRef(i, tr), g, tr, common, highlight, defaultColor, null, pointerColor);
                    }
                    // The pair ellipse is skipped when either electron is pointed, and
                    // drawLonePairEllipse also skips it when no highlight color is given.
                    if (!hasPointer) {
                        drawLonePairEllipse(elc, g, tr, hilightColor);
                    }
                } 
            } else {
                Stroke originalStroke = g.getStroke();
                // Line mode uses the container radius as the stroke width with round caps and
                // joins, and joins each consecutive pair of positions, so n electrons give n - 1
                // segments.
                g.setStroke(new BasicStroke((float) elc.getRadius(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int i = 0; i < elc.getPointRefCount() - 1; ++i) {
                    DPoint3 dp1 = elc.getPointRef(i, null).getLocation(tr);
                    DPoint3 dp2 = elc.getPointRef(i + 1, null).getLocation(tr);
                    GraphicsUtil.drawLine(g, dp1.x, dp1.y, dp2.x, dp2.y);
                }
                g.setStroke(originalStroke);
                // In line mode the ellipse ignores pointers but still needs exactly two points and
                // a highlight color.
                drawLonePairEllipse(elc, g, tr, hilightColor);
            }
            g.setColor(savedColor);
        }
    }
    
    private void drawLonePairEllipse(MElectronContainer elc, Graphics2D g, CTransform3D tr, Color eColor) {
        // Only a pair with a highlight color gets an ellipse.
        if (elc.getPointRefCount() != 2 || eColor == null) {
            return;
        }
        DPoint3 dp1 = elc.getPointRef(0, tr).getLocation(tr);
        DPoint3 dp2 = elc.getPointRef(1, tr).getLocation(tr);
        // The angle turns the local x axis, along which the ellipse is built, onto the line
        // through both electrons.
        final double rotateAngle = dp1.angle2D(dp2.x, dp2.y);
        final double dx = Math.abs(dp1.x - dp2.x);
        final double dy = Math.abs(dp1.y - dp2.y);
        final double ellipseWidth = elc.getRadius() * 6;
        // The ellipse is built with dp1 at the origin and its long axis on x, running from 3 radii
        // before dp1 to 3 radii past dp2. For r = 1, dx = 6 and dy = 8, it is
        // 16 wide and 6 tall.
        Ellipse2D.Double ellipse = new Ellipse2D.Double(-ellipseWidth / 2, -ellipseWidth / 2, Math.hypot(dx, dy) + ellipseWidth, ellipseWidth);
       
        final Color oldColor = g.getColor();
        g.setColor(eColor);
        // Translating then rotating puts the local origin at dp1, and undoing the two in reverse
        // order afterwards returns g to its previous transform.
        g.translate(dp1.x, dp1.y);
        g.rotate(rotateAngle);
        g.draw(ellipse);
        g.rotate(-rotateAngle);
        g.translate(-dp1.x, -dp1.y);
        g.setColor(oldColor);
    }
    
    /**
     * Line mode needs the lone-pairs-as-lines flag and at least two points, so a single electron
     * is always drawn as a dot.
     */
    private boolean isDrawnAsLines(MElectronContainer mec) {
        return mec.isLonePairsAsLines() && mec.getPointRefCount() > 1;
    }

}
