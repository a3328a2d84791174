package beldetia.marvin.paint.internal.util;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;

public class BondDrawingUtil {
    
    private BondDrawingUtil() {
    }
    
    /**
     * This method would compute the correct bond thickness to be used when
     * drawing a bond.
     * 
     * Computation is based on the molecule bond set position and picked scale
     * value.
     *
     * @param bond the bond to be drawn
     * @param painter the molpainter used to draw {@code bond}
     * @param scale the scale of the drawing this bond is in
     * @return The calculated bond thickness.
     */
    public static double getBondThickness(MolBond bond, MolPainterCommon painter, double scale) {
        // A non-zero thickness stored for the bond's set overrides the painter's wire thickness
        // for this bond only. A value of 0 leaves the painter unchanged.
        double wireThickness = painter.getWireThickness();
        if (bond.getParent() != null) {
            MDocument doc = bond.getParent().getDocument();
            if (doc != null) {
                if (doc.getBondSetThickness(bond.getSetSeq()) != 0) {
                    painter.setWireThickness(doc.getBondSetThickness(bond.getSetSeq()));
                }
            }
        }
        double res = painter.getLineThicknessForScale(scale);
        painter.setWireThickness(wireThickness);
        
        return res;
    }
    
    /**
     * This method would compute the correct bond spacing value to be used when
     * drawing a bond.
     *
     * @param painter the molpainter used to draw a bond
     * @param scale the scale of the drawing this bond is in
     * @return The calculated bond spacing.
     */
    public static double getBondSpacing(MolPainterCommon painter, double scale) {
        // Example: spacing 0.2 at scale 3.08 gives 0.4.
        return  painter.getBondSpacing() * scale/ 1.54;
    }

}
