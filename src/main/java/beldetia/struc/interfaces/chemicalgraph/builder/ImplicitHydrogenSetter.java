/*
 * Declares a boolean query and a setter of implicit hydrogen counts by atom index.
 */
package beldetia.struc.interfaces.chemicalgraph.builder;

/**
 * Sets implicit hydrogen counts.
 */
public interface ImplicitHydrogenSetter {

    boolean hasImplicitHydrogens();

    void setImplicitHydrogenCount(int atomIndex, int implicitHCount);
}
