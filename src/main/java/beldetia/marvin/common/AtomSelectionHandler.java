/*
 * Collects atom selection changes and later writes them onto a molecule. selectAtom records either
 * a bulk choice for all atoms or individual atom numbers. Individual numbers go into two disjoint
 * lists, one to select and one to unselect, and each call removes the atom from the opposite list.
 * apply(MoleculeGraph) first replays the bulk choice over every atom of the graph union, then
 * applies the individual lists on top, so individual choices override the bulk one. apply does not
 * clear the recorded state, so it can be applied again.
 */
package beldetia.marvin.common;

import beldetia.common.util.IntVector;
import beldetia.struc.MoleculeGraph;

/**
 * Utility class for manipulating list of selected atoms.
 * Usage model: call selectAtom() several times to fill the internal selection list,
 * then call apply() to set atom selections in a molecule.
 *
 */
public class AtomSelectionHandler {
    public static final int ALL = -2;

    private static final int ALL_SELECT = 1;
    private static final int ALL_UNSELECT = 2;

    /**
     * Null when empty; selectAtom resets a list to null once its last atom is removed.
     */
    private IntVector selectedAtoms = null;
    private IntVector unselectedAtoms = null;
    /**
     * 0 means no bulk choice; otherwise it holds ALL_SELECT or ALL_UNSELECT.
     */
    private int bulkSelectionMode = 0;

    public final void selectAtom(int atomno, boolean sel) {
        IntVector selected = selectedAtoms;
        IntVector unselected = unselectedAtoms;
        // ALL discards every individual record, because the bulk choice replaces them.
        if (atomno == ALL) {
            selectedAtoms = null;
            unselectedAtoms = null;
            bulkSelectionMode = (sel ? ALL_SELECT : ALL_UNSELECT);
        } else {
            if (sel) {
                // Under an all-select bulk choice the atom is already covered, so only its
                // unselect record is dropped. For example, selectAtom(ALL, true), selectAtom(3,
                // false), selectAtom(3, true) leaves both lists null and the mode ALL_SELECT.
                if (bulkSelectionMode != ALL_SELECT) {
                    if (selected == null) {
                        selectedAtoms = selected = new IntVector();
                    }
                    if (selected.indexOf(atomno) < 0) {
                        selected.add(atomno);
                    }
                }
                if (unselected != null) {
                    int index = unselected.indexOf(atomno);
                    if (index >= 0) {
                        unselected.remove(index);
                        if (unselected.size() == 0) {
                            unselectedAtoms = null;
                        }
                    }
                }
            } else {
                if (bulkSelectionMode != ALL_UNSELECT) {
                    if (unselected == null) {
                        unselectedAtoms = unselected = new IntVector();
                    }
                    if (unselected.indexOf(atomno) < 0) {
                        unselected.add(atomno);
                    }
                }
                if (selected != null) {
                    int index = selected.indexOf(atomno);
                    if (index >= 0) {
                        selected.remove(index);
                        if (selected.size() == 0) {
                            selectedAtoms = null;
                        }
                    }
                }
            }
        }
    }

    public final void apply(MoleculeGraph mol) {
        int natoms = mol.getGraphUnion().getAtomCount();
        IntVector selected = selectedAtoms;
        IntVector unselected = unselectedAtoms;
        // Example: after selectAtom(ALL, true) and selectAtom(3, false) on a five-atom molecule,
        // atoms 0 to 4 are selected here, and the unselected loop below then unselects atom 3.
        if (bulkSelectionMode != 0) {
            boolean sel = (bulkSelectionMode == ALL_SELECT);
            for (int i = 0; i < natoms; ++i) {
                apply(mol.getGraphUnion(), i, sel);
            }
        }
        if (selected != null) {
            for (int i = 0; i < selected.size(); ++i) {
                int atno = selected.get(i);
                apply(mol.getGraphUnion(), atno, true);
            }
        }
        if (unselected != null) {
            for (int i = 0; i < unselected.size(); ++i) {
                int atno = unselected.get(i);
                apply(mol.getGraphUnion(), atno, false);
            }
        }
    }

    /**
     * Public and non-final, so a subclass can change how a single atom is set while
     * apply(MoleculeGraph) keeps its order. Atom numbers are used directly as getAtom indices.
     */
    public void apply(MoleculeGraph molecule, int atno, boolean select) {
        molecule.getAtom(atno).setSelected(select);
    }
}
