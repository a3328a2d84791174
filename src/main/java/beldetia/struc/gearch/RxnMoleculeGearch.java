/*
 * Routes graph invariants of an RxnMolecule to the graph returned by getGraphUnion(), and keeps
 * this subclass when cloning onto another RxnMolecule; other graphs fall back to the
 * MoleculeGearch choice.
 */
package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * RxnMolecule gearch implementation
 *
 */
public class RxnMoleculeGearch extends MoleculeGearch {

    public RxnMoleculeGearch(RxnMolecule mol) {
        super(mol);
    }

    public RxnMoleculeGearch(MoleculeGearch gearch, RxnMolecule mol,
            boolean reset) {
        super(gearch, mol, reset);
    }


    @Override
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph mg,
            boolean reset) {
        if (mg instanceof RxnMolecule) {
            return new RxnMoleculeGearch(this, (RxnMolecule)mg, reset);
        }
        return super.cloneMoleculeGraphGearch(mg, reset);
    }

    @Override
    protected MoleculeGraph getMoleculeGraphForGrinv() {
        // getGrinv sizes and caches invariants by this graph's atom count.
        return molecule.getGraphUnion();
    }
}
