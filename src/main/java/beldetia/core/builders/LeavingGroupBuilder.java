package beldetia.core.builders;

import beldetia.struc.BondType;

/**
 * Builds the leaving group of an attachment point; it is set by {@link #add()}.
 */
public interface LeavingGroupBuilder {

    void setAtomicNumber(int atomicNumber);

    void setAlternativeName(String name);

    void setCrossingBondType(BondType type);

    void setCoordinates(double x, double y);

    /**
     * Sets the leaving group on its attachment point.
     */
    void add();
}
