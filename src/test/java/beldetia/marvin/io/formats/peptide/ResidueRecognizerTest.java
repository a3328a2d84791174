package beldetia.marvin.io.formats.peptide;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of ResidueRecognizer on residue S-groups built here: a residue is recognised by its
 * topology, bond types and aromaticity, its leaving groups must agree with the dictionary's, and
 * the attachments it lacks are added from the dictionary.
 */
class ResidueRecognizerTest {

    /**
     * A residue S-group over a new molecule: element symbols, bonds as 1-based index pairs joined
     * by "-", "=" or ":" (aromatic), and the atoms (1-based) of attachment points 1, 2, ...
     */
    private static SuperatomSgroup residue(String atoms, String bonds, int... attachmentAtoms) {
        Molecule mol = new Molecule();
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        for (String symbol : atoms.split(" ")) {
            mol.add(new MolAtom(MolAtom.numOf(symbol)));
        }
        for (String bond : bonds.split(" ")) {
            String[] ends = bond.split("[-=:]");
            int type = bond.contains("=") ? 2 : bond.contains(":") ? MolBond.AROMATIC : 1;
            mol.add(new MolBond(mol.getAtom(Integer.parseInt(ends[0]) - 1), mol.getAtom(Integer.parseInt(ends[1]) - 1), type));
        }
        for (MolAtom atom : mol.getAtomArray()) {
            mol.setSgroupParent(atom, sg, true);
        }
        for (int i = 0; i < attachmentAtoms.length; i++) {
            sg.addAttachmentPoint(mol.getAtom(attachmentAtoms[i] - 1), i + 1);
        }
        return sg;
    }

    @Test
    void residuesAreToldApartByTopologyBondsAndAromaticity() {
        String backbone = "1-2 2-3 3=4 2-5 5-6 ";
        assertEquals("L", ResidueRecognizer.getNameInDictionary(residue("N C C O C C C C", backbone + "6-7 6-8", 1, 3)));
        assertEquals("I", ResidueRecognizer.getNameInDictionary(residue("N C C O C C C C", backbone + "5-7 6-8", 1, 3)));
        // seven atoms of threonine's elements, with aspartic acid's side chain C=O
        assertEquals("D", ResidueRecognizer.getNameInDictionary(residue("N C C O C C O", backbone + "6=7", 1, 3, 6)));
        assertEquals("T", ResidueRecognizer.getNameInDictionary(residue("N C C O C O C", backbone + "5-7", 1, 3)));
        String phe = "N C C O C C C C C C C";
        assertEquals("F", ResidueRecognizer.getNameInDictionary(
                residue(phe, backbone + "6=7 6-8 7-9 8=10 9=11 10-11", 1, 3)));
        // aromatic bonds are searched among the aromatic forms
        assertEquals("F", ResidueRecognizer.getNameInDictionary(
                residue(phe, backbone + "6:7 6:8 7:9 8:10 9:11 10:11", 1, 3)));
    }

    @Test
    void leavingGroupsMustAgreeAndMissingAttachmentsAreAdded() {
        SuperatomSgroup ala = residue("N C C O C", "1-2 2-3 3=4 2-5", 1, 3);
        assertTrue(ResidueRecognizer.isAminoAcid(ala));
        ala.setLeavingGroup(2, 1, null, BondType.SINGLE);
        assertFalse(ResidueRecognizer.isAminoAcid(ala));

        SuperatomSgroup cys = residue("N C C O C S", "1-2 2-3 3=4 2-5 5-6", 1, 3);
        ResidueRecognizer.addMissingAttachments(cys);
        assertEquals(3, cys.getAttachmentPointCount());
        assertEquals(16, cys.getAttachmentPoint(3).getAtom().getAtno());
        assertEquals(1, cys.getAttachmentPoint(3).getLeavingGroupAtom().getAtno());
        assertEquals(8, cys.getAttachmentPoint(2).getLeavingGroupAtom().getAtno());
    }
}
