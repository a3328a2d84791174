package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Selects molecules, for example the ones an exporter cleans.
 */
public interface MolFilter {

    /**
     * Tells whether the molecule is selected.
     */
    boolean accept(Molecule mol);
}
