/*
 * Implements CleanerIface by forwarding every call unchanged to the matching static method of
 * Cleaner and returning its boolean result.
 */
package beldetia.calculations.clean;

import beldetia.common.util.MProgressMonitor;
import beldetia.core.spi.CleanerIface;
import beldetia.struc.MoleculeGraph;

public class CleanerUtil implements CleanerIface {

    @Override
    public boolean clean(MoleculeGraph mol, int dim, String options, MProgressMonitor progress) {
        return Cleaner.clean(mol, dim, options, progress);
    }

    @Override
    public boolean partialClean(MoleculeGraph mol, int dim, int[] atomlist, String options) {
        return Cleaner.partialClean(mol, dim, atomlist, options);
    }

    /**
     * This overload passes a scaffold molecule together with the atom indices to clean, instead of
     * a dimension.
     */
    @Override
    public boolean partialClean(MoleculeGraph mol, MoleculeGraph scaffold, int[] atoms, String opts) {
        return Cleaner.partialClean(mol, scaffold, atoms, opts);
    }
}
