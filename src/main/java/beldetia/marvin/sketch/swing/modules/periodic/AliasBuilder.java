package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Builds the atom of an alias label: an atom shown by a text of its own instead of its symbol.
 * The atom has atomic number 0, which stands for "no element given": an atom that takes it keeps
 * its element and shows the alias.
 */
public class AliasBuilder {

    /**
     * @param alias the text of the label
     * @param charge the charge of the atom
     * @return a molecule of the one alias atom
     */
    public Molecule buildMolecule(String alias, int charge) {
        MolAtom atom = new MolAtom(0);
        atom.setAliasstr(alias);
        atom.setCharge(charge);
        return new Molecule(null, atom);
    }
}
