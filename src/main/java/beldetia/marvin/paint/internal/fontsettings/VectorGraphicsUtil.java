/*
 * Detects vector-graphics backends by testing whether the runtime class name of a Graphics
 * contains a fixed substring, so the backend classes are never referenced directly. Each check
 * returns false for null.
 */
package beldetia.marvin.paint.internal.fontsettings;

import java.awt.Graphics;

/**
 * Utilities for determining whether a graphics implements a vector graphics backend.
 */
public class VectorGraphicsUtil {

    /**
     * Only the object's own class name is tested, so a subclass whose name lacks the substring is
     * not recognised.
     */
    public static boolean isPDFGraphics(Graphics graphics) {
        final String PDF_GRAPHICS_STRING = "PDFGraphics2D";
        return graphics != null && graphics.getClass().getName().contains(PDF_GRAPHICS_STRING);
    }
    
    /**
     * Either of two substrings counts, so both the plain and the OLE variant are treated as EMF.
     */
    public static boolean isEMFGraphics(Graphics graphics) {
        final String EMF_GRAPHICS_STRING = "EMFGraphics2D";
        final String EMF_OLE_GRAPHICS_STRING = "EmfOleGraphics2D";
        return graphics != null && (graphics.getClass().getName().contains(EMF_GRAPHICS_STRING)
                                 || graphics.getClass().getName().contains(EMF_OLE_GRAPHICS_STRING));
    }
    
    
    public static boolean isSVGGraphics(Graphics graphics) {
        final String SVG_GRAPHICS_STRING = "SVGGraphics2D";
        return graphics != null && graphics.getClass().getName().contains(SVG_GRAPHICS_STRING);
    }
}
