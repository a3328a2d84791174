/*
 * Pairs a boolean query with a setter of integer charges by atom index.
 */
package beldetia.struc.interfaces.chemicalgraph.builder;

/**
 * Sets atom charges.
 */
public interface ChargeSetter {

    boolean hasCharges();

    void setCharge(int atomIndex, int charge);
}
