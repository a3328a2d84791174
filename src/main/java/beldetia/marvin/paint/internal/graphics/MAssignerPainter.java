/*
 * Paints an assigner polyline in green and labels it with its order number. Light or dark green is
 * picked from the effective line color. That green is set as the object's own line color so the
 * inherited polyline painting uses it. The order is drawn near the midpoint of a two-point line,
 * and the original line color is put back at the end.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MAssigner;

import java.awt.Color;
import java.awt.Graphics2D;

public class MAssignerPainter extends MPolylinePainter {

    @Override
    public void paint(MObject obj, Graphics2D g, CTransform3D tr, 
            MolPainterCommon common, boolean highlight, 
            Color defaultColor, Color selectColor, Color hilightcolor) {
        MAssigner myObj = (MAssigner) obj;
        Color linecolor = obj.isSelected() ? selectColor : obj.getLineColor();
        if (linecolor == null) {
            linecolor = defaultColor;
        }
        // The green is chosen from the resolved color: the selection color when selected,
        // otherwise the object's color, otherwise the default.
        Color stringColor = ColorCollection.isLight(linecolor) ? ColorCollection.LIGHT_GREEN :
            ColorCollection.DARK_GREEN;
        
        g.setColor(stringColor);
        // This overwrites the object's own line color with the green while painting; the
        // original color is restored afterwards.
        Color originalLineColor = obj.getLineColor();
        obj.setLineColor(stringColor);
        // The label appears only for a non-negative order on a line with exactly two points, and
        // its baseline sits 3 pixels above the midpoint.
        if (myObj.getOrder() > -1 && myObj.getPointCount() == 2) {
            DPoint3 dl1 = obj.getPoint(0).getLocation(tr);
            DPoint3 dl2 = obj.getPoint(1).getLocation(tr);
            // The int cast applies to the sum before halving: with x values 10.6 and 20.7, (int)
            // 31.3 = 31, and 31 / 2 = 15 by integer division.
            int x = (int) (dl1.x + dl2.x) / 2;
            int y = (int) (dl1.y + dl2.y) / 2;
            g.drawString(
                    Integer.toString(myObj.getOrder()), 
                    x, 
                    y-3);    
        }
        super.paint(obj, g, tr, common, highlight, defaultColor, selectColor,
                hilightcolor);
        // Restoring here matters because the object's own line color was overwritten before the
        // parent painted it.
        obj.setLineColor(originalLineColor);
    }
}
