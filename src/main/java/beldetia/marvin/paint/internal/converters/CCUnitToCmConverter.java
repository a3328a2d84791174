/*
 * Singleton converter to centimetres that inherits convert and invert, but whose setBase derives
 * the factor by dividing by PTI and scaling by CM_INCH_RATIO.
 */
package beldetia.marvin.paint.internal.converters;

public class CCUnitToCmConverter extends AbstractUnitConverter {

    private static CCUnitToCmConverter INSTANCE;

	private static final int PTI = 72;
    private static final double CM_INCH_RATIO = 2.54;

	private CCUnitToCmConverter() {
        base = 0.635;
    }

    @Override
	public void setBase(double ccBase) {
		// setBase(36) gives 36 / 72 * 2.54 = 1.27, so convert(10) = 12.7.
		base = ccBase / PTI * CM_INCH_RATIO;
	}

	@Override
	public String toString() {
        return "cm";
    }
	
	public static CCUnitToCmConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToCmConverter();
        }
        return INSTANCE;
    }
}
