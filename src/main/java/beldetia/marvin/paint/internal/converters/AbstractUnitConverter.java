/*
 * Base for unit converters that scale by a settable factor: convert multiplies by base, invert
 * divides by it, and base starts at 1.0.
 */
package beldetia.marvin.paint.internal.converters;

public abstract class AbstractUnitConverter implements UnitConverter {
	
    protected double base = 1.0;

	@Override
	public void setBase(double base) {
        this.base = base;
    }

    @Override
	public double convert(double value) {
        return value * base;
    }

    @Override
	public double invert(double value) {
        return value / base;
    }
}
