package beldetia.core.spi;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

/**
 * Adding and removing explicit hydrogens and lone pairs as a loadable service.
 */
public interface HydrogenizeIface {

    /**
     * Adds the implicit hydrogens of the atoms (null for all) as explicit atoms.
     */
    boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms);

    boolean addHAtoms(MoleculeGraph m);

    boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms, int mode);

    /**
     * Removes explicit hydrogens of the atoms (null for all); the mode tells which stay.
     */
    boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int mode);

    boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int mode, boolean changeKnownX2Stereo);

    /**
     * Adds the lone pairs of the atoms (null for all) as explicit atoms.
     */
    boolean addLonePairs(MoleculeGraph m, MolAtom[] atoms);

    boolean removeLonePairs(MoleculeGraph m);

    /**
     * Places new ligands around an atom in 3D, in the free directions of a linear (2), trigonal
     * (3) or tetrahedral (4) arrangement.
     *
     * @return the places (DPoint3) of the new ligands
     */
    ArrayList hydr3d(int count, MoleculeGraph m, MolAtom atom, int domains, double length);
}
