/*
 * Routes graph invariants of an RgMolecule to the graph returned by its getRoot(), and keeps this
 * subclass when cloning onto another RgMolecule.
 */
package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * RgMolecule gearch implementation
 *
 */
public class RgMoleculeGearch extends MoleculeGearch {

    public RgMoleculeGearch(RgMolecule mol) {
        super(mol);
    }

    public RgMoleculeGearch(MoleculeGearch gearch, RgMolecule mol,
            boolean reset) {
        super(gearch, mol, reset);
    }


    @Override
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph mg,
            boolean reset) {
        if (mg instanceof RgMolecule) {
            return new RgMoleculeGearch(this, (RgMolecule)mg, reset);
        }
        return super.cloneMoleculeGraphGearch(mg, reset);
    }

    @Override
    protected MoleculeGraph getMoleculeGraphForGrinv() {
        // getGrinv sizes the invariant array from this graph's atom count, not from the RgMolecule
        // itself.
        return ((RgMolecule)molecule).getRoot();
    }
}
