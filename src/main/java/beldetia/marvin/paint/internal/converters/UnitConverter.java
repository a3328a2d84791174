package beldetia.marvin.paint.internal.converters;

/**
 * Converts lengths from one unit to another.
 */
public interface UnitConverter {

    /**
     * Sets the base the conversion depends on.
     */
    void setBase(double base);

    /**
     * Converts a value to the target unit.
     */
    double convert(double value);

    /**
     * Converts a value of the target unit back.
     */
    double invert(double value);
}
