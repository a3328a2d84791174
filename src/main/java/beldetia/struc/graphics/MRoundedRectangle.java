package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.awt.Color;

/**
 * A rectangle drawn with rounded corners. Geometry and handles are those of MRectangle.
 */
public class MRoundedRectangle extends MRectangle {

    private static final long serialVersionUID = 4381316624915417466L;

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

    protected MRoundedRectangle(MRoundedRectangle r) {
        super(r);
    }

    @Override
    public MRoundedRectangle clone() {
        return (MRoundedRectangle) super.clone();
    }
}
