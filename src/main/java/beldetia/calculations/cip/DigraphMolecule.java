/*
 * Extends a molecule graph with phantom atoms for CIP digraph building; phantom indexes come after
 * all real atom indexes. A builder records weights and optional source atom indexes for each real
 * atom, and build assigns the phantom indexes in order. getLigands then returns an atom's real
 * neighbours followed by its phantoms. getObject creates a fresh object for a real atom each time
 * it is called, but returns the same stored object for a phantom.
 */
package beldetia.calculations.cip;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

final class DigraphMolecule {

    public static class DigraphMoleculeBuilder {

        /**
         * These arrays are indexed by real atom and parallel to each other; a null entry means the
         * atom has no phantom atoms.
         */
        private final IntVector[] originalAtomIndexes;
        private final DigraphMolecule digraphMolecule;
        private final DoubleVector[] weights;

        private DigraphMoleculeBuilder(final MoleculeGraph graph) {
            digraphMolecule = new DigraphMolecule(graph);
            weights = new DoubleVector[graph.getAtomCount()];
            originalAtomIndexes = new IntVector[graph.getAtomCount()];
        }

        /**
         * Both vectors are created together and appended together, so their lengths always stay
         * equal for a given atom.
         */
        public void addPhantomAtom(final int atom, final int originalAtomIndex, final double weight) {
            if (weights[atom] == null) {
                weights[atom] = new DoubleVector();
                originalAtomIndexes[atom] = new IntVector();
            }
            weights[atom].add(weight);
            originalAtomIndexes[atom].add(originalAtomIndex);
        }

        public void addPhantomAtom(final int atom, final double weight) {
            // -1 marks a phantom that has no source atom index.
            addPhantomAtom(atom, -1, weight);
        }

        /**
         * Drops every phantom recorded so far for the atom; phantoms added later start a new list.
         */
        public void removeConnectedPhantomAtoms(final int atom) {
            weights[atom] = null;
            originalAtomIndexes[atom] = null;
        }

        /**
         * Fills in and returns the same DigraphMolecule held by the builder. For example, with 5
         * atoms, two phantoms on atom 1 and one on atom 3, atom 1 gets indexes 5 and 6, atom 3
         * gets 7, and the source index array holds their sources in that order.
         */
        public DigraphMolecule build() {
            DigraphMolecule dg = digraphMolecule;

            List<CIPObject> phantoms = new ArrayList<>();

            IntVector originalAtomIndices = new IntVector();
            for (int i = 0; i < weights.length; i++) {
                // The next free index is the atom count plus the number of phantoms created so
                // far.
                final int firstPhantomIdx = dg.molecule.getAtomCount() + phantoms.size();
                if (originalAtomIndexes[i] != null) {
                    // Source indexes are appended in the same order as the phantoms, so array
                    // position k belongs to phantom atomCount + k.
                    originalAtomIndices.addAll(originalAtomIndexes[i]);
                }

                if (weights[i] != null) {
                    dg.ligandIndexes[i] = new int[weights[i].size()];
                    for (int j = 0; j < dg.ligandIndexes[i].length; j++) {
                        final CIPObject phantom = new CIPObject(firstPhantomIdx + j);
                        phantom.setWeight(weights[i].get(j));
                        phantom.setPhantom(true);
                        phantoms.add(phantom);
                        dg.ligandIndexes[i][j] = firstPhantomIdx + j;
                    }
                } else {
                    // Atoms without phantoms share one empty array instead of each getting a new
                    // one.
                    dg.ligandIndexes[i] = EMPTY_ARRAY;
                }
            }
            dg.phantomAtoms = new CIPObject[phantoms.size()];
            phantoms.toArray(dg.phantomAtoms);

            dg.originalAtomIndexes = originalAtomIndices.toArray();

            return dg;
        }
    }

    public static DigraphMoleculeBuilder builder(final MoleculeGraph graph) {
        return new DigraphMoleculeBuilder(graph);

    }

    private final MoleculeGraph molecule;

    private final int[][] ligandIndexes;

    private CIPObject[] phantomAtoms;
    private int[] originalAtomIndexes;

    private DigraphMolecule(final MoleculeGraph mol) {
        molecule = mol;
        ligandIndexes = new int[mol.getAtomCount()][];
    }



    /**
     * A phantom index has no ligands. A real atom's ligands are its connection table row followed
     * by its phantom indexes, which requires build to have been called first.
     */
    public int[] getLigands(final int a) {
        if (a >= molecule.getAtomCount()) {
            return EMPTY_ARRAY;
        } else {
            return Ints.concat(molecule.getCtab()[a], ligandIndexes[a]);
        }
    }

    public CIPObject getObject(final int a) {
        if (a >= molecule.getAtomCount()) {
            return phantomAtoms[a - molecule.getAtomCount()];
        }
        // A new object is made for every call, weighted by atomic number and carrying the mass
        // number and hydrogen count.
        final CIPObject object = new CIPObject(a);
        final MolAtom atom = molecule.getAtom(a);
        object.setWeight(atom.getAtno());
        object.setMassNo(atom.getMassno());
        object.setHydrogenCount(getHydrogenCount(atom));
        return object;
    }

    /**
     * Adds explicit hydrogen neighbours to the implicit count; hydrogens with a nonzero mass
     * number are not counted.
     */
    private int getHydrogenCount(MolAtom atom) {
        int hCount = atom.getImplicitHcount();
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand.getAtno() == 1 && ligand.getMassno() == 0) {
                hCount++;
            }
        }
        return hCount;
    }

    /**
     * Real atoms give -1, and so do phantoms added without a source index.
     */
    public int getOriginalAtomIndex(final int a) {
        if (a >= molecule.getAtomCount()) {
            return originalAtomIndexes[a - molecule.getAtomCount()];
        }
        return -1;
    }


    private static final int[] EMPTY_ARRAY = new int[0];



}
