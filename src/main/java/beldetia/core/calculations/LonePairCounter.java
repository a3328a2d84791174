package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

/**
 * Counts the lone pairs of the atoms of a molecule: the valence electrons of a main group atom
 * less its charge, its bonding electrons, its implicit hydrogens and its radical electrons, in
 * pairs. Explicit lone pairs are atoms with atomic number 130 bonded to their atom.
 */
public class LonePairCounter {

    /**
     * Atomic number of explicit lone pairs.
     */
    static final int LONE_PAIR = 130;

    /**
     * Returns the number of lone pairs of each atom, the explicit ones included.
     */
    public int[] getLonePairCount(MoleculeGraph mol) {
        int[] count = new int[mol.getAtomCount()];
        for (int i = 0; i < count.length; i++) {
            count[i] = getLonePairCount(mol.getAtom(i));
        }
        return count;
    }

    /**
     * Returns the number of explicit lone pairs bonded to each atom.
     */
    public int[] getExplicitLonePairCount(MoleculeGraph mol) {
        int[] count = new int[mol.getAtomCount()];
        for (int i = 0; i < count.length; i++) {
            MolAtom atom = mol.getAtom(i);
            for (int j = 0; j < atom.getBondCount(); j++) {
                if (atom.getLigand(j).getAtno() == LONE_PAIR) {
                    count[i]++;
                }
            }
        }
        return count;
    }

    private static int getLonePairCount(MolAtom atom) {
        int electrons = valenceElectrons(atom.getAtno());
        if (electrons == 0) {
            return 0;
        }
        // twice the free electron count, as aromatic bonds use 3 half electrons
        int twiceFree = 2 * (electrons - atom.getCharge() - atom.getImplicitHcount()
                - atom.getRadicalCount());
        for (int j = 0; j < atom.getBondCount(); j++) {
            MolBond b = atom.getBond(j);
            if (b.getOtherAtom(atom).getAtno() != LONE_PAIR) {
                twiceFree -= twiceOrder(b.getType());
            }
        }
        return twiceFree > 0 ? twiceFree / 4 : 0;
    }

    private static int twiceOrder(int type) {
        switch (type) {
            case 2:
                return 4;
            case 3:
                return 6;
            case 4:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * Returns the number of valence electrons of a main group element, 0 for other atoms.
     */
    static int valenceElectrons(int atno) {
        if (atno == 1 || atno == 2) {
            return atno;
        }
        if (atno < 1 || atno > PeriodicSystem.getElementCount()) {
            return 0;
        }
        int column = PeriodicSystem.getColumn(atno);
        if (column == 1 || column == 2) {
            return column;
        }
        return column >= 13 && column <= 18 ? column - 10 : 0;
    }
}
