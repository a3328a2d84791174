/*
 * Provides command-line entry points that each load a molecule from the first argument and run one
 * operation on it: aromatizing and checking valences, computing free valence electron counts and
 * implicit hydrogen totals before and after a SMILES export and re-import, re-importing a CXSMARTS
 * export, or cleaning. The computed values are not kept or printed, so a run only shows problems
 * through thrown exceptions or printed stack traces. The helper methods are static and hold no
 * state between calls.
 */
package beldetia;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.valencecheck.Valence;
import beldetia.core.calculations.valencecheck.ValenceCalculator;
import beldetia.core.calculations.valencecheck.ValenceException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

public class JunitRunner {

    /**
     * Imports the molecule, aromatizes it with mode 1, then valence-checks it; both calls act on
     * the same molecule in place.
     */
    public static void main(String[] args) throws IOException {
        Molecule m = MolImporter.importMol(args[0]);
        m.aromatize(1);
        m.valenceCheck();
    }

    public static void mainForSmilesNightlyTestRadical(String[] args) throws IOException {

        Molecule m = MolImporter.importMol(args[0]);
        ValenceCalculator valenceCalculator = new ValenceCalculator();

        int cnt = 0;
        // The working molecule comes from exporting to SMILES and importing the result, so every
        // later step runs on the round-tripped structure.
        final Molecule origMol = MolImporter.importMol(MolExporter.exportToFormat(m, "smiles"));


        Molecule mol1 = origMol;
        getValences(valenceCalculator, mol1);

        // Each aromatization works on its own clone, so mol1 and the other copy are not changed by
        // it.
        Molecule mol2 = mol1.cloneMolecule();
        mol2.aromatize(1);
        // With mode 1, the valence pass on the re-imported SMILES is skipped when a boron atom has
        // an aromatic bond; the mode 2 copy below is always checked.
        if(!containsAromaticBoron(mol2))
            getValences(valenceCalculator, MolImporter.importMol(MolExporter.exportToFormat(mol2, "smiles")));

        Molecule mol3 = mol1.cloneMolecule();
        mol3.aromatize(2);
        getValences(valenceCalculator, MolImporter.importMol(MolExporter.exportToFormat(mol3, "smiles")));

        cnt++;
    }

    /**
     * Returns true at the first atom with atomic number 5 that has at least one aromatic bond; a
     * molecule with no atoms gives false.
     */
    private static boolean containsAromaticBoron(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            final MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 5 && hasAromBond(a)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true as soon as one bond of the atom is AROMATIC; an atom with no bonds gives false.
     */
    private static boolean hasAromBond(MolAtom molAtom) {
        for (int i = 0; i < molAtom.getBondCount(); ++i) {
            final MolBond b = molAtom.getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills one slot per atom, in atom index order; when the calculator throws ValenceException
     * for an atom, its stack trace is printed and that slot stays null, so callers may find nulls
     * in the array.
     */
    static Valence[] getValences(ValenceCalculator valenceCalculator, Molecule m) {
        Valence[] valences1 = new Valence[m.getAtomCount()];
        for (int i = 0; i < valences1.length; ++i) {
            try {
                valences1[i] = valenceCalculator.calculateFreeValenceElectronCount(m, m.getAtom(i));
            } catch (ValenceException e) {
                e.printStackTrace();
            }
        }
        return valences1;
    }

    public static void mainForSmilesNightlyTestImplH(String[] args) throws IOException {

        Molecule m = MolImporter.importMol(args[0]);

        // Totals are computed before and after the SMILES round trip; the returned sums are not
        // compared or used.
        getImplicitHcount(m);
        m = MolImporter.importMol(MolExporter.exportToFormat(m, "smiles"));
        getImplicitHcount(m);
    }

    /**
     * Sums getImplicitHcount over all atoms, giving 0 for an empty molecule.
     */
    private static int getImplicitHcount(Molecule m) {
        int tot = 0;
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            tot += a.getImplicitHcount();
        }
        return tot;
    }

    public static void mainSmartsNigthlyTest(String[] args) throws IOException {
        Molecule m = MolImporter.importMol(args[0]);

        // Only the export to cxsmarts and its re-import are run, so a failure shows as an
        // exception and the imported molecule is discarded.
        MolImporter.importMol(MolExporter.exportToFormat(m, "cxsmarts"));
    }

    public static void mainClean(String[] args) throws IOException {
        Molecule m = MolImporter.importMol(args[0]);
        Cleaner.clean(m, 2,null);

    }
}
