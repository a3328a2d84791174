package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Labels atoms with their numbers. Numbering type 1 numbers all atoms of the structure in order;
 * type 2 numbers the atoms of each atom set separately, in the same order. Numbers start at the
 * index offset, 1 unless set otherwise.
 */
public class AtomIndexLabeller extends AtomLabelProp {

    private int indexOffset = 1;
    private int numberingType = 1;
    private MoleculeGraph mol;

    public void setIndexOffset(int offset) {
        indexOffset = offset;
    }

    public void setNumberingType(int type) {
        numberingType = type;
    }

    @Override
    public boolean isVisible(MolAtom atom) {
        return numberingType > 0;
    }

    /**
     * Appends the number of the atom.
     *
     * @param sb the label text
     * @param atom the atom
     * @param index the index of the atom in the structure set with setMol
     */
    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        int number = index;
        if (numberingType == 2 && mol != null) {
            // Example: atoms 0 and 2 in set 1 and atom 1 in set 0 number as 1, 1, 2.
            number = 0;
            int set = atom.getSetSeq();
            for (int i = 0; i < index && i < mol.getAtomCount(); i++) {
                if (mol.getAtom(i).getSetSeq() == set) {
                    number++;
                }
            }
        }
        sb.append(number + indexOffset).append(';');
    }

    @Override
    public void setMol(MoleculeGraph mol) {
        this.mol = mol;
    }
}
