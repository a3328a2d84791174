/*
 * Singleton converter labelled bl% whose convert divides by base and scales by 100, reversing the
 * parent's multiplication, while invert undoes that step.
 */
package beldetia.marvin.paint.internal.converters;

public class CCUnitToBLPConverter extends AbstractUnitConverter {
    
    private static CCUnitToBLPConverter INSTANCE;
    
    private CCUnitToBLPConverter() {
        base = 1.5555555555555556;
    }
    
    @Override
    public double convert(double value) {
        // With base 2, convert(3) = 3 / 2 * 100 = 150 and invert(150) = 150 / 100 * 2 = 3.
        return value / base * 100;
    }

    @Override
    public double invert(double value) {
        return value / 100 * base;
    }
    
    @Override
    public void setBase(double base) {
        this.base = base;
    }
    
    @Override
    public String toString() {
        return "bl%";
    }
    
    public static CCUnitToBLPConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToBLPConverter();
        }
        return INSTANCE;
    }
}
