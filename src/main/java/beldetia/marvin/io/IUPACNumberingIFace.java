package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Numbers the atoms of a molecule as its IUPAC name does; the export option
 * "+numbering" loads an implementation by name.
 */
public interface IUPACNumberingIFace {

    void numberMolecule(Molecule mol, boolean overwrite);
}
