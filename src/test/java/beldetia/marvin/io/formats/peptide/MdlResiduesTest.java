package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Residues on the MDL path, as MolImporter and MolExporter run it: a residue S-group of a molfile
 * gets its leaving groups from the residue dictionaries, and the export asks ResidueRecognizer
 * for the class of a superatom S-group.
 */
class MdlResiduesTest {

    /** Thymidine monophosphate residue: phosphate, 2-deoxyribose (P 1, O3' 9), thymine. */
    private static final String DT_ATOMS = "P O O O C C O C O C C N C O N C O C C C";
    private static final String DT_BONDS = "1=2 1-3 1-4 4-5 5-6 6-7 6-8 8-9 8-10 10-11 11-7 "
            + "11-12 12-13 13=14 13-15 15-16 16=17 16-18 18-19 18=20 20-12";

    /** A V2000 molfile of the atoms and bonds ("1-2", "3=4") with the given property lines. */
    private static String molfile(String atoms, String bonds, String... lines) {
        String[] a = atoms.split(" ");
        String[] b = bonds.split(" ");
        StringBuilder sb = new StringBuilder("residue\n  test\n\n");
        sb.append(String.format("%3d%3d  0  0  0  0            999 V2000\n", a.length, b.length));
        for (int i = 0; i < a.length; i++) {
            sb.append(String.format("%10.4f%10.4f    0.0000 %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n",
                    i * 0.8, (i % 2) * 0.5, a[i]));
        }
        for (String bond : b) {
            String[] ends = bond.split("[-=]");
            sb.append(String.format("%3s%3s%3d  0  0  0  0\n", ends[0], ends[1], bond.contains("=") ? 2 : 1));
        }
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.append("M  END\n").toString();
    }

    private static SuperatomSgroup firstGroup(Molecule mol) {
        return (SuperatomSgroup) mol.getSgroup(0);
    }

    @Test
    void aminoAcidOfAMolfileGetsItsLeavingGroupsAndIsRecognised() throws IOException {
        String ala = molfile("N C C O C", "1-2 2-3 3=4 2-5",
                "M  STY  1   1 SUP", "M  SAL   1  5   1   2   3   4   5", "M  SMT   1 Ala",
                "M  SCL   1 AA", "M  SAP   1  2   1   0 Al   3   0 Br");
        SuperatomSgroup sg = firstGroup(MolImporter.importMol(ala));
        assertTrue(sg instanceof AminoAcidSgroup);
        assertEquals(1, sg.getAttachmentPoint(1).getLeavingGroupAtom().getAtno());
        assertEquals(8, sg.getAttachmentPoint(2).getLeavingGroupAtom().getAtno());
        assertEquals("A", ResidueRecognizer.getNameInDictionary(sg));
        assertFalse(ResidueRecognizer.isDNA(sg));
    }

    @Test
    void exportWritesTheClassOfARecognisedNucleotide() throws IOException {
        String group = "M  STY  1   1 SUP\n"
                + "M  SAL   1 15   1   2   3   4   5   6   7   8   9  10  11  12  13  14  15\n"
                + "M  SAL   1  5  16  17  18  19  20\n"
                + "M  SMT   1 T\n"
                + "M  SAP   1  2   1   0 Al   9   0 Br";
        String out = MolExporter.exportToFormat(MolImporter.importMol(molfile(DT_ATOMS, DT_BONDS, group)), "mol");
        assertTrue(out.contains("M  SCL   1 DNA\n"), out);
        // read back, the class gives the leaving groups of the DNA dictionary
        SuperatomSgroup sg = firstGroup(MolImporter.importMol(out));
        assertEquals(8, sg.getAttachmentPoint(1).getLeavingGroupAtom().getAtno());
        assertEquals(1, sg.getAttachmentPoint(2).getLeavingGroupAtom().getAtno());

        // a single C5-C6 bond: the same atoms, but no thymine
        String other = molfile(DT_ATOMS, DT_BONDS.replace("18=20", "18-20"), group);
        assertFalse(MolExporter.exportToFormat(MolImporter.importMol(other), "mol").contains("M  SCL"));
    }
}
