/*
 * Adds Molecule-specific fragment merging on top of the bond-based components. Type 1 joins each
 * member atom of a type-14 sgroup, cast to MulticenterSgroup, with its central atom. Type 2 joins
 * all in-molecule atoms of each sgroup, plus a type-14 sgroup's central atom, into one fragment.
 * Every join calls the inherited mergeFrags(atom, atom, comp), which reads both fragment ids
 * afresh, so the renumbering each merge causes does not upset later joins.
 */
package beldetia.struc.gearch;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Class for calculating molecular properties for {@link Molecule}s as
 * number of connected components, invariants, smallest set of smallest rings.
 */
public class MoleculeGearch extends MoleculeGraphGearch {

    public MoleculeGearch(Molecule mol) {
        super(mol);
    }

    public MoleculeGearch(MoleculeGearch gearch, Molecule mol,
            boolean reset) {
        super(gearch, mol, reset);
    }


    @Override
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph mg,
            boolean reset) {
        // The Molecule-specific merging survives only a clone onto a Molecule; any other graph
        // falls back to the parent's copy, whose mergeFrags(int) does nothing.
        if (mg instanceof Molecule) {
            return new MoleculeGearch(this, (Molecule)mg, reset);
        }
        return super.cloneMoleculeGraphGearch(mg, reset);
    }


    @Override
    public void mergeFrags(int component) {
        // Component types other than 1 and 2 leave the bond-based components unchanged.
        switch (component) {
        case 1:
            mergeFragsKeepingMulticenters();
            break;
        case 2:
            mergeFragsKeepingSgroups();
            break;
        }
    }

    private void mergeFragsKeepingSgroups() {
        for (int isg = 0; isg < ((Molecule)molecule).getSgroupCount(); isg++) {
            Sgroup sg = ((Molecule)molecule).getSgroup(isg);
            int indmain = -1;
            int i;
            // The loop test checks indmain only after i++, so once an atom is found i ends one
            // past it and the second loop starts at the next member.
            for (i = 0; i < sg.getAtomCount() && indmain == -1; i++) {
                MolAtom atom = sg.getAtom(i);
                if (atom != null) {
                    int mainind = molecule.indexOf(atom);
                    if (mainind >= 0 && mainind < molecule.getAtomCount()) {
                        indmain = mainind;
                    }
                }
            }
            if (indmain == -1) {
                continue;
            }

            for (int j = i; j < sg.getAtomCount(); j++) {
                MolAtom atom = sg.getAtom(j);
                if (atom != null) {
                    int mainind = molecule.indexOf(atom);
                    if (mainind >= 0 && mainind < molecule.getAtomCount()) {
                        // Each later atom is joined to the first one found; once both already
                        // share a fragment the call returns -1 and changes nothing.
                        mergeFrags(indmain, mainind, 2);
                    }
                }
            }

            // add central atoms of multicentersgroups to the subgroup
            if (sg.getType() == 14) {
                MolAtom ca = ((MulticenterSgroup)sg).getCentralAtom();
                if (ca != null) {
                    int mainind = molecule.indexOf(ca);
                    if (mainind >= 0 && mainind < molecule.getAtomCount()) {
                        mergeFrags(indmain, mainind, 2);
                    }
                }
            }
        }
    }

    private void mergeFragsKeepingMulticenters() {
       
        for (int isg = 0; isg < ((Molecule)molecule).getSgroupCount(); isg++) {
            Sgroup sg = ((Molecule)molecule).getSgroup(isg);
            if (sg.getType() == 14) {
                MolAtom ca = ((MulticenterSgroup)sg).getCentralAtom();
                if (ca == null) {
                    continue;
                }
                int mainind = molecule.indexOf(ca);
                if (mainind < 0 || mainind >= molecule.getAtomCount()) {
                    continue;
                }

                for (int j = 0; j < sg.getAtomCount(); j++) {
                    MolAtom atom = sg.getAtom(j);
                    if (atom != null) {
                        int mainind2 = molecule.indexOf(atom);
                        if (mainind2 >= 0 && mainind2 < molecule.getAtomCount()) {
                            // Every member is joined to the central atom in component 1; a member
                            // that is the central atom itself already shares its fragment, so that
                            // call does nothing.
                            mergeFrags(mainind2, mainind, 1);
                        }
                    }
                }
            }
        }
    }
}
