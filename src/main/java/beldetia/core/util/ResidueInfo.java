package beldetia.core.util;

/**
 * Atom names of residues. The residue atom id of an atom is the 1-based index of its name in
 * the list of the standard atom names of amino acid residues, as used in PDB files; 0 stands for
 * no name.
 */
public final class ResidueInfo {

    private static final String[] ATOM_NAMES = {
        "N", "CA", "C", "O", "OXT", "CB", "CG", "CG1", "CG2", "CD", "CD1", "CD2", "CE", "CE1",
        "CE2", "CE3", "CZ", "CZ2", "CZ3", "CH2", "ND1", "ND2", "NE", "NE1", "NE2", "NH1", "NH2",
        "NZ", "OD1", "OD2", "OE1", "OE2", "OG", "OG1", "OH", "SD", "SG", "H", "HA", "HA2", "HA3"
    };

    private ResidueInfo() {
    }

    /**
     * Returns the name of a residue atom.
     *
     * @param residueType the residue type
     * @param atomId the residue atom id
     * @return the name, or null for an unknown id
     */
    public static String getAtomName(int residueType, int atomId) {
        return atomId > 0 && atomId <= ATOM_NAMES.length ? ATOM_NAMES[atomId - 1] : null;
    }

    /**
     * Returns the residue atom id of an atom name.
     *
     * @param residueType the residue type
     * @param name the atom name, as "CA"
     * @return the id, 0 for an unknown name
     */
    public static int getAtomId(int residueType, String name) {
        String s = name.trim().toUpperCase();
        for (int i = 0; i < ATOM_NAMES.length; i++) {
            if (ATOM_NAMES[i].equals(s)) {
                return i + 1;
            }
        }
        return 0;
    }
}
