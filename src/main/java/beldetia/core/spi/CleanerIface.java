package beldetia.core.spi;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MoleculeGraph;

/**
 * Coordinate generation (clean) as a loadable service. The implementation is loaded by name or
 * through {@link java.util.ServiceLoader}.
 */
public interface CleanerIface {

    /**
     * Cleans the whole molecule in the given dimension.
     *
     * @return <code>true</code> on success
     */
    boolean clean(MoleculeGraph mol, int dim, String options, MProgressMonitor progress);

    /**
     * Cleans the molecule, keeping the coordinates of the listed atoms fixed.
     *
     * @return <code>true</code> on success
     */
    boolean partialClean(MoleculeGraph mol, int dim, int[] atomlist, String options);

    /**
     * Cleans the molecule, aligning the listed atoms to the scaffold.
     *
     * @return <code>true</code> on success
     */
    boolean partialClean(MoleculeGraph mol, MoleculeGraph scaffold, int[] atoms, String opts);
}
