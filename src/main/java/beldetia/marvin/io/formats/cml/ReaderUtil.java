package beldetia.marvin.io.formats.cml;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.util.Set;

/**
 *  Utility methods for CMLReader
 *  
 */
public class ReaderUtil {
    /**
     * Null or unparsable text gives null instead of an exception, so callers treat bad values as
     * absent.
     */
    protected static Integer getTagPropertyAsInteger(String val) {
        if (val != null) {
            try {
                // a leading plus sign (e.g. '+5') is accepted
                if (val.startsWith("+")) {
                    val = val.substring(1);
                }

                return Integer.valueOf(val);
            } catch (NumberFormatException e) {
            }
        }

        return null;
    }

    static double readDoubleValue(String str, String prefix)
            throws IOException {
        double value = 0.;

        try {
            value = Double.parseDouble(str);
        }
        catch (NumberFormatException e) {
            // The message is the prefix followed directly by the offending text, so the prefix
            // should end with a separator.
            throw new IOException(prefix + str);
        }

        return value;
    }

    /**
     * If the <code>molGraph</code> is a <code>Molecule</code>, returns the
     *             smallest Sgroup containing the given atom, otherwise
     *             <code>null</code> is returned
     * @param cycle - the atom to look up
     * @param molGraph - the molgraph containing the given atom
     * @return  the smallest <code>Sgroup</code> containing the atom
     */
    static Sgroup getSgroup(MolAtom cycle, MoleculeGraph molGraph) {
        if (molGraph instanceof Molecule) {
            return ((Molecule) molGraph).findSmallestSgroupContaining(cycle);
        }

        return null;
    }

    /**
     * With no ignored atoms, the molecule-level check runs. Otherwise each atom not in the set is
     * checked on its own.
     */
    public static void valenceCheck(Molecule molecule, Set<MolAtom> ignoredAtoms) {
        if (ignoredAtoms.size() == 0) {
            molecule.valenceCheck();
        } else {
            int n = molecule.getAtomCount();

            for (int i = 0; i < n; ++i) {
                MolAtom atom = molecule.getAtom(i);

                if (!ignoredAtoms.contains(atom)) {
                    atom.valenceCheck();
                }
            }
        }
    }

}
