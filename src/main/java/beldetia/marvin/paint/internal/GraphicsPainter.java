package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Paints one kind of graphics object of a document. The painter for an object's class is given by
 * {@link GraphicsPresentationChooser}.
 */
public interface GraphicsPainter {

    /**
     * Paints the object.
     *
     * @param obj the object to paint
     * @param g the graphics to draw on
     * @param tr the transformation from model to screen coordinates
     * @param common the painter settings
     * @param highlight painter dependent flag (printing, highlighting, cursor shown)
     * @param defaultColor colour of objects that have no colour of their own
     * @param selectColor colour of selected objects
     * @param hilightColor colour of highlighted objects, or null
     */
    void paint(MObject obj, Graphics2D g, CTransform3D tr, MolPainterCommon common,
            boolean highlight, Color defaultColor, Color selectColor, Color hilightColor);
}
