package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;

/**
 * Sets the query features of an atom from its SMARTS text, and tells which of them only SMARTS
 * can carry. The SMARTS atom is parsed by {@link SmilesImport} (its "readSmartsAtom" request).
 */
public class SmartsAtomQuerifier {

    private SmartsAtomQuerifier() {
    }

    /**
     * Sets the query features of an atom from a SMARTS atom expression, such as "[#6;R2;H1]":
     * the query properties, the query string, the query aromaticity and the valence of the
     * expression replace those of the atom. The element, charge and mass number stay as the atom
     * has them.
     * @param atom the atom
     * @param smarts the SMARTS atom, with or without its square brackets
     * @throws IllegalArgumentException if the expression cannot be read
     */
    public static void setSMARTS(MolAtom atom, String smarts) {
        String s = smarts.trim();
        if (!s.startsWith("[")) {
            s = "[" + s + "]";
        }
        MolAtom q = (MolAtom) new SmilesImport().callback("readSmartsAtom", s);
        atom.clearQProps();
        String[] names = q.getQPropNames();
        for (int i = 0; i < names.length; i++) {
            atom.setQProp(names[i], q.getQProp(names[i]));
        }
        atom.setQuerystr(q.getQuerystr());
        atom.setQueryAromaticity(q.getQueryAromaticity());
        if (q.getValenceProp() != -1) {
            atom.setValenceProp(q.getValenceProp());
        }
    }

    /**
     * Stores the SMARTS query string of an atom.
     * @param atom the atom
     * @param querystr the query string, or null to remove it
     */
    public static void setQuerystr(MolAtom atom, String querystr) {
        atom.setQuerystr(querystr);
    }

    /**
     * Tells whether the atom has query properties other than the listed ones. The names are
     * written one after the other: "vrbsu" lists "v", "rb", "s" and "u".
     * @param atom the atom
     * @param excluded the names of the properties that do not count
     * @return true if some other query property is set
     */
    public static boolean hasSMARTSPropsExcluding(MolAtom atom, String excluded) {
        String[] names = atom.getQPropNames();
        for (int i = 0; i < names.length; i++) {
            if (!isListed(names[i], excluded)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isListed(String name, String names) {
        for (int i = 0; i < names.length(); ) {
            int len = names.startsWith("rb", i) ? 2 : 1;
            if (name.length() == len && names.startsWith(name, i)) {
                return true;
            }
            i += len;
        }
        return false;
    }
}
