/*
 * Routes graph invariants of a SelectionRgMolecule to the graph from its getRootG(), while
 * fragment merging stays as in SelectionMoleculeGearch.
 */
package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionRgMolecule;

/**
 * SelectionRgMolecule based gearch impl
 *
 */
public class SelectionRgMoleculeGearch extends SelectionMoleculeGearch {

    public SelectionRgMoleculeGearch(SelectionRgMolecule molecule) {
        super(molecule);
    }

    public SelectionRgMoleculeGearch(SelectionRgMoleculeGearch gearch,
            SelectionRgMolecule molecule, boolean reset) {
        super(gearch, molecule, reset);
    }

    @Override
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph mg,
            boolean reset) {
        // Cloning tries SelectionRgMolecule first, then the parent's SelectionMolecule test, then
        // the plain MoleculeGraphGearch copy.
        if (mg instanceof SelectionRgMolecule) {
            return new SelectionRgMoleculeGearch(this, (SelectionRgMolecule)mg,
                    reset);
        }
        return super.cloneMoleculeGraphGearch(mg, reset);
    }


    @Override
    protected MoleculeGraph getMoleculeGraphForGrinv() {
        return ((SelectionRgMolecule)molecule).getRootG();
    }
}
