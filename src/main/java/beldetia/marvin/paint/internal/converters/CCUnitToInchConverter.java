/*
 * Singleton converter to inches that inherits convert and invert; its setBase stores the given
 * value divided by PTI.
 */
package beldetia.marvin.paint.internal.converters;

public class CCUnitToInchConverter  extends AbstractUnitConverter {

	private static final int PTI = 72;
    private static CCUnitToInchConverter INSTANCE;
	
	private CCUnitToInchConverter() {
		base = 0.25;
	}

	@Override
    public void setBase(double ccBase) {
		// setBase(36) gives 36 / 72 = 0.5, so convert(10) = 5 and invert(5) = 10.
		base = ccBase / PTI;
    }

	@Override
	public String toString() {
        return "inch";
    }
	
	public static CCUnitToInchConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToInchConverter();
        }
        return INSTANCE;
    }
}
