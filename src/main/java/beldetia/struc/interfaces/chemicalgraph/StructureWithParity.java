package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.Parity;

/**
 * Atom parities; an atom without parity has {@link Parity#NO_PARITY}.
 */
public interface StructureWithParity {

    Parity getGlobalParity(int atomIndex);

    Parity getLocalParity(int atomIndex);
}
