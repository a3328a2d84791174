package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Base implementation of {@link GraphicsPainter} for MObject based
 * structures. It sets the color of the {@link Graphics2D} if it is not null.
 * All other calls are discarded.
 */
public class MObjectPainter implements GraphicsPainter {

    /**
     * Only the color argument is used; a null color leaves the Graphics2D color unchanged.
     */
    @Override
    public void paint(MObject object, Graphics2D g, CTransform3D transform,
            MolPainterCommon painter, boolean highlight, Color color,
            Color hiliteColor, Color selectionColor) {
        if (color != null) {
            g.setColor(color);
        }
    }
}
