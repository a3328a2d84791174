/*
 * Merges fragments of a selection whose atoms belong to parent Molecules: sgroup data is read from
 * each atom's parent, and member atoms are mapped back to selection indices with indexOf. Type 1
 * joins each atom whose getAtno() is 137 with the members of its containing type-14 sgroup. Type 2
 * joins each atom with every atom of the outermost sgroup above each sgroup that contains it.
 * Atoms whose parent is not a Molecule take part in no join.
 */
package beldetia.struc.gearch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

public class SelectionMoleculeGearch extends MoleculeGraphGearch {

    public SelectionMoleculeGearch(MoleculeGraph mg) {
        super(mg);
    }

    public SelectionMoleculeGearch(SelectionMoleculeGearch gearch,
            MoleculeGraph mg, boolean reset) {
        super(gearch, mg, reset);
    }

    @Override
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph mg,
            boolean reset) {
        // The constructor takes mg uncast, so only this instanceof test limits the copy to
        // selections.
        if (mg instanceof SelectionMolecule) {
            return new SelectionMoleculeGearch(this, mg, reset);
        }
        return super.cloneMoleculeGraphGearch(mg, reset);
    }


    @Override
    public void mergeFrags(int component) {
        switch (component) {
        case 1:
            mergeFragsKeepingMulticenters();
            break;
        case 2:
            mergeFragsKeepingSgroups();
            break;
        }
    }
    

    private void mergeFragsKeepingMulticenters() {
        for (int isg = 0; isg < molecule.getAtomCount(); isg++) {
            MolAtom a = molecule.getAtom(isg);
            if (a.getAtno() != 137) {
                continue;
            }
            if (!(a.getParent() instanceof Molecule)) {
                continue;
            }
            Sgroup sg = ((Molecule)a.getParent()).findContainingMulticenterSgroup(a);
            if (sg == null || sg.getType() != 14) {
                continue;
            }

            for (int j = 0; j < sg.getAtomCount(); j++) {
                // mergeFrags returns at once when either index is -1, and joining the atom with
                // itself does nothing.
                mergeFrags(isg, molecule.indexOf(sg.getAtom(j)),
                        1);
            }
        }
    }

    private void mergeFragsKeepingSgroups() {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            if (!(a.getParent() instanceof Molecule)) {
                continue;
            }

            Sgroup[] sgs = ((Molecule)a.getParent()).findAllSgroupContaining(a);
            for (Sgroup sg : sgs) {
                mergeFragsInSameSgroup(i, sg);
            }
        }
    }

    // merges the atom with all atoms of the outermost parent sgroup
    private void mergeFragsInSameSgroup(int atom, Sgroup sg) {
        assert sg != null;
        Sgroup sgroup = sg;
        // Climbing to the root sgroup makes nested sgroups merge as one block, so an atom in a
        // child sgroup joins every atom of its outermost ancestor.
        while (sgroup.getParentSgroup() != null) {
            sgroup = sgroup.getParentSgroup();
        }

        for (int i = 0; i < sgroup.getAtomCount(); i++) {
            int k = molecule.indexOf(sgroup.getAtom(i));
            if (k != atom) {
                mergeFrags(atom, k, 2);
            }

            // add central atoms of multicentersgroups to the subgroup
            if (sgroup.getType() == 14) {
                MolAtom ca = ((MulticenterSgroup)sgroup).getCentralAtom();
                if (ca != null) {
                    mergeFrags(atom, molecule.indexOf(ca), 2);
                }
            }
        }
    }

    @Override
    protected boolean isGrinvCCValid() {
        // Reports false where MoleculeGraphGearch reports true.
        return false;
    }
}
