package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.BondType;

/**
 * Builds the atoms and bonds of a graph by index.
 */
public interface BasicGraphSetters {

    void setAtomCount(int atomCount);

    void setBondCount(int bondCount);

    void setAtomicNumber(int atomIndex, int atomicNumber);

    /**
     * Adds the next bond; bonds are indexed in the order they are added.
     */
    void addBond(int atom1, int atom2, BondType bondType);

    void setBondType(int bondIndex, BondType bondType);
}
