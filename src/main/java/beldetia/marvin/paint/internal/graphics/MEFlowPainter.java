/*
 * Paints an electron-flow polyline with the inherited polyline painting but replaces its highlight
 * step. Only point references that are atom set points get marked, each by the painter
 * GraphicsPresentationChooser returns for its runtime class. The deprecated overload drops its
 * default color and forwards to the newer one.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Graphics2D;

public class MEFlowPainter extends MPolylinePainter {

    /**
     * @deprecated ignores defaultColor
     */
    @Override
    @Deprecated
    public void paintHilight(MPolyline obj, Graphics2D g, CTransform3D tr, 
            MolPainterCommon common, boolean highlight, Color defaultColor, 
            Color selectColor, Color hilightColor) {
        paintHilight(obj, g, tr, common, highlight, selectColor, hilightColor);
    }

    @Override
    public void paintHilight(MPolyline obj, Graphics2D g, CTransform3D tr, 
    		MolPainterCommon common, boolean highlight, 
    		Color selectColor, Color hilightcolor) {
    	// Marking happens only when the polyline is selected or a highlight color is given, and
    	// the selection color takes precedence over the highlight color.
    	if (hilightcolor != null || obj.isSelected()) {
    	    Color dc = obj.isSelected() ? selectColor : hilightcolor;
    	    for (int i = 0; i < obj.getPointRefCount(); i++) {
    	        MPoint mpoint = obj.getPointRef(i, tr);
    	        //only atom set points are painted here
    	        if (mpoint instanceof MAtomSetPoint) {
    	            // A new chooser is made for each matching point, and the painter is looked up
    	            // by the point's runtime class rather than by MAtomSetPoint itself.
    	            GraphicsPresentationChooser pchooser = new GraphicsPresentationChooser();
    	            GraphicsPainter mpainter = pchooser.getGraphicsPainter(mpoint.getClass());
    	            mpainter.paint(mpoint, g, tr, common, highlight, dc, 
    	                    selectColor, hilightcolor);
    	        }
    	    }
    	} 
    }
}
