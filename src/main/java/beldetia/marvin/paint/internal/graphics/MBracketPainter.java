/*
 * Paints a bracket as the shapes it computes for the current transform, stroked with a width
 * scaled from its thickness. It then marks the bracket's visible points when it is selected or a
 * highlight color is given. The line color is the selection color when selected, otherwise the
 * bracket's own color, otherwise the default. The caller's stroke is restored before point
 * marking, so the point painter starts from it.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

public class MBracketPainter implements GraphicsPainter {

    @Override
    public void paint(MObject obj, Graphics2D g, CTransform3D tr, 
            MolPainterCommon common, boolean highlight, Color defaultColor, 
            Color selectColor, Color hilightColor) {
        MBracket myObj = (MBracket) obj;
        Color lineColor = myObj.isSelected() ? selectColor : myObj.getLineColor();
        if (lineColor == null) {
            lineColor = defaultColor;
        }
        g.setColor(lineColor);
        final double absScale = Math.abs(tr.getScale());
        // Thickness is in model units: a thickness of 0.1 at a scale of -20 gives a 2-pixel
        // stroke.
        final double lw = myObj.getThickness() * absScale;
        final Stroke prevStroke = g.getStroke();
        g.setStroke(new BasicStroke((float)lw, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        for (Shape s : myObj.getShapes(tr)) {
            g.draw(s);
        }
        g.setStroke(prevStroke);
        paintHilight(myObj, g, tr, common, highlight, selectColor, 
                hilightColor);
    }

    public void paintHilight(MBracket myObj, Graphics2D g, CTransform3D tr, 
    		MolPainterCommon common, boolean highlight, 
    		Color selectColor, Color hilightcolor) {
    	// Markers use the selection color when the bracket is selected, otherwise the highlight
    	// color; with neither, nothing is drawn.
    	if (hilightcolor != null || myObj.isSelected()) {
    		Color dc = myObj.isSelected() ? selectColor : hilightcolor;
    		for (int i = 0; i < myObj.getVisiblePointRefCount(); i++) {
    			MPoint mpoint = myObj.getVisiblePointRef(i, tr);
    			// A fresh MPointPainter is made for each visible point and gets dc as its default
    			// color.
    			MPointPainter mpainter = new MPointPainter();
    			mpainter.paint(mpoint, g, tr, common, highlight, dc, 
    					selectColor, hilightcolor);
    		}
    	} 
    }
}
