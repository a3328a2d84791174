/*
 * Paints one electron as a filled circle of its radius in the default color. When highlighting is
 * on or a highlight color is given, an outline circle of three times that radius is drawn first in
 * the highlight color. The graphics color in effect on entry is restored at the end.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MElectron;

import java.awt.Color;
import java.awt.Graphics2D;

public class MElectronPainter implements GraphicsPainter {

    @Override
    public void paint(MObject obj, Graphics2D g, CTransform3D tr,
            MolPainterCommon common, boolean highlight,
            Color defaultColor, Color selectColor, Color hilightColor) {
        final MElectron pMEobj = (MElectron) obj;
        final DPoint3 p = pMEobj.getLocation(tr);
        final Color traceColor = g.getColor();
        // The outline is drawn before the fill, so the filled dot lies on top of it.
        if (highlight || hilightColor != null) {
            // draw background ellipse
            drawElectronOutline(pMEobj, g, p, hilightColor);
        }
        // draw electron
        fillElectron(pMEobj, g, p, defaultColor);
        
        g.setColor(traceColor);
    }
    
    private void fillElectron(MElectron mobj, Graphics2D g, DPoint3 p, Color color){
        Double r = mobj.getRadius();
        g.setColor(color);
        // Coordinates are truncated to int: with p = (10.7, 5.2) and r = 2, the oval's box starts
        // at (8, 3) and is 4 by 4.
        g.fillOval((int) (p.x - r), (int) (p.y - r), (int) (2 * r), (int) (2 * r));
    }
    
    private void drawElectronOutline(MElectron mobj, Graphics2D g, DPoint3 p, Color color){
        Double r = mobj.getRadius();
        g.setColor(color);
        // With r = 2 the outline box is 12 by 12, centred on the electron like the fill.
        g.drawOval((int) (p.x - 3 * r), (int) (p.y - 3 * r), (int) (6 * r), (int) (6 * r));
    }

}
