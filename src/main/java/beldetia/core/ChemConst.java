package beldetia.core;

/**
 * Base of the classes that hold chemical element data, such as PeriodicSystem.
 */
public class ChemConst {
}
