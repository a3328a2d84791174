package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Builds a pseudo atom: an atom of no element (atomic number 136) whose symbol is its label.
 */
public class PseudoBuilder {

    /**
     * @param label the symbol of the pseudo atom
     * @param charge the charge of the atom
     * @return a molecule of the one pseudo atom
     */
    public Molecule buildMolecule(String label, int charge) {
        MolAtom atom = new MolAtom(136);
        atom.setAliasstr(label);
        atom.setCharge(charge);
        return new Molecule(null, atom);
    }
}
