package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.BondType;

/**
 * A chemical graph: nodes are atoms with an atomic number, connections are bonds with a type.
 */
public interface BasicStructure extends Graph {

    int getAtomicNumber(int nodeIndex);

    BondType getBondType(int connectionIndex);
}
