package beldetia.marvin.io.formats.fasta;

import beldetia.formats.MolFormatException;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.StringTokenizer;

/**
 * Builds the residues of the residue dictionaries (amino acids, DNA and RNA nucleotides) from
 * their rows and gives them their leaving groups.
 * <p>
 * A residue row has three parts: the element symbols of the atoms separated by spaces
 * ("N C C O C"), the bonds as 1-based atom index pairs joined by the bond sign ("-" single,
 * "=" double, "#" triple, ":" aromatic), separated by spaces ("1-2 2-3 3=4 2-5"), and the
 * 1-based index of the atom of each attachment point, in the order of the attachment points.
 */
public final class DictionaryUtil {

    private DictionaryUtil() {
    }

    /**
     * Gives each empty attachment point of the residue its usual leaving group: a hydroxy group
     * on a carbon or phosphorus atom (the acid end of an amide or phosphodiester bond), a
     * hydrogen on any other atom. The crossing bond is single.
     *
     * @param sgroup the residue
     */
    public static void addLeavingGroups(SuperatomSgroup sgroup) {
        for (AttachmentPoint ap : sgroup.getAttachmentPoints()) {
            if (ap.isEmpty()) {
                int atno = ap.getAtom().getAtno();
                if (atno == 6 || atno == 15) {
                    sgroup.setLeavingGroup(ap.getOrder(), 8, "OH", BondType.SINGLE);
                } else {
                    sgroup.setLeavingGroup(ap.getOrder(), 1, null, BondType.SINGLE);
                }
            }
        }
    }

    /**
     * Adds the atoms and bonds of a residue row to the molecule, puts the atoms into the
     * residue S-group and adds its attachment points.
     *
     * @param mol the molecule of the residue
     * @param sgroup the residue S-group of the molecule
     * @param atoms the element symbols of the atoms
     * @param bonds the bonds
     * @param attachmentAtoms the atom index of each attachment point, by order
     * @throws MolFormatException if a symbol, a bond or an index is wrong
     */
    public static void readResidue(Molecule mol, SuperatomSgroup sgroup, String atoms, String bonds,
                                   String[] attachmentAtoms) throws MolFormatException {
        int first = mol.getAtomCount();
        StringTokenizer st = new StringTokenizer(atoms);
        while (st.hasMoreTokens()) {
            String symbol = st.nextToken();
            int atno = MolAtom.numOf(symbol);
            if (atno == 0) {
                throw new MolFormatException("Unknown element \"" + symbol + "\" in residue " + sgroup.getSubscript());
            }
            mol.add(new MolAtom(atno));
        }
        st = new StringTokenizer(bonds);
        while (st.hasMoreTokens()) {
            String bond = st.nextToken();
            int sign = indexOfBondSign(bond);
            if (sign < 1) {
                throw new MolFormatException("Invalid bond \"" + bond + "\" in residue " + sgroup.getSubscript());
            }
            MolAtom a1 = atomOf(mol, first, bond.substring(0, sign), sgroup);
            MolAtom a2 = atomOf(mol, first, bond.substring(sign + 1), sgroup);
            mol.add(new MolBond(a1, a2, "-=#:".indexOf(bond.charAt(sign)) + 1));
        }
        // the atoms go into the S-group with their bonds
        for (int i = first; i < mol.getAtomCount(); i++) {
            mol.setSgroupParent(mol.getAtom(i), sgroup, true);
        }
        for (int order = 1; order <= attachmentAtoms.length; order++) {
            sgroup.addAttachmentPoint(atomOf(mol, first, attachmentAtoms[order - 1], sgroup), order);
        }
    }

    private static int indexOfBondSign(String bond) {
        for (int i = 0; i < bond.length(); i++) {
            if ("-=#:".indexOf(bond.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static MolAtom atomOf(Molecule mol, int first, String index, SuperatomSgroup sgroup)
            throws MolFormatException {
        try {
            int i = first + Integer.parseInt(index.trim()) - 1;
            if (i >= first && i < mol.getAtomCount()) {
                return mol.getAtom(i);
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new MolFormatException("Invalid atom index \"" + index + "\" in residue " + sgroup.getSubscript());
    }

    /**
     * Creates a contracted residue S-group with its leaving groups from a residue row.
     *
     * @param name the name of the residue, its subscript
     * @param atoms the element symbols of the atoms
     * @param bonds the bonds
     * @param attachmentAtoms the atom index of each attachment point, by order
     * @return the residue
     * @throws IllegalArgumentException if the row is wrong
     */
    public static SuperatomSgroup createResidue(String name, String atoms, String bonds, String... attachmentAtoms) {
        Molecule mol = new Molecule();
        mol.setName(name);
        SuperatomSgroup sgroup = new SuperatomSgroup(mol);
        sgroup.setSubscript(name);
        try {
            readResidue(mol, sgroup, atoms, bonds, attachmentAtoms);
        } catch (MolFormatException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        mol.setDim(2);
        mol.valenceCheck();
        sgroup.contract(0);
        addLeavingGroups(sgroup);
        return sgroup;
    }
}
