package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.awt.Color;
import java.util.List;

/**
 * A rectangle drawn with rounded corners. Geometry and handles are those of MRectangle.
 */
public class MRoundedRectangle extends MRectangle {

    private static final long serialVersionUID = 4381316624915417466L;

    /** Width and height of the corner arcs, in C-C bond length units. */
    private double arcWidth;
    private double arcHeight;

    /**
     * Creates a rounded rectangle with all corners at the origin.
     */
    public MRoundedRectangle() {
        this(new MPoint(0, 0, 0), new MPoint(0, 0, 0), null, null);
    }

    /**
     * Creates a rounded rectangle from two opposite corners with colours.
     *
     * @param c1 a corner, the new point 0
     * @param c2 the opposite corner, the new point 2
     * @param color the colour, or null
     * @param background the fill colour, or null
     */
    public MRoundedRectangle(MPoint c1, MPoint c2, Color color, Color background) {
        super(c1, c2, color, background);
    }

    @Override
    public void addAttributeKeys(List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("arcWidth");
        keys.add("arcHeight");
    }

    @Override
    public String getAttribute(String key) {
        if ("arcWidth".equals(key)) {
            return Double.toString(arcWidth);
        } else if ("arcHeight".equals(key)) {
            return Double.toString(arcHeight);
        }
        return super.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, String value) {
        if ("arcWidth".equals(key)) {
            arcWidth = Double.parseDouble(value);
        } else if ("arcHeight".equals(key)) {
            arcHeight = Double.parseDouble(value);
        } else {
            super.setAttribute(key, value);
        }
    }

    @Override
    public MRoundedRectangle clone() {
        return (MRoundedRectangle) super.clone();
    }
}
