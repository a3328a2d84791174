package beldetia.core.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * CIP ranking of the ligands of a stereo centre drawn with a wedge: by atomic number, then by
 * mass number.
 */
class ParityTest {

    private static final int R = 8;
    private static final int S = 16;

    /**
     * A carbon with three drawn ligands and an implicit hydrogen; the first ligand (top) is
     * wedged up, the second is at the bottom right, the third at the bottom left.
     */
    private static Molecule centre(int top, int right, int rightMass, int left, int leftMass) {
        Molecule mol = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        mol.add(c);
        MolAtom[] l = {new MolAtom(top, 0, 1.54, 0), new MolAtom(right, 1.334, -0.77, 0),
                       new MolAtom(left, -1.334, -0.77, 0)};
        l[1].setMassno(rightMass);
        l[2].setMassno(leftMass);
        for (int i = 0; i < 3; i++) {
            mol.add(l[i]);
            MolBond b = new MolBond(c, l[i], 1);
            if (i == 0) {
                b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
            }
            mol.add(b);
        }
        return mol;
    }

    @Test
    void chiralityFromAWedgeRanksLigandsByAtomicNumberThenMass() {
        // Br, Cl, F clockwise with the hydrogen behind: R
        assertEquals(R, centre(35, 17, 0, 9, 0).getChirality(0) & 0x18);
        assertEquals(S, centre(35, 9, 0, 17, 0).getChirality(0) & 0x18);
        // O, C, D clockwise: the deuterium ranks above the implicit hydrogen
        assertEquals(R, centre(8, 6, 0, 1, 2).getChirality(0) & 0x18);
        assertEquals(S, centre(8, 1, 2, 6, 0).getChirality(0) & 0x18);
    }

    @Test
    void chiralityAfterStereoInvariants() {
        // the invariants module of the molecule must not keep the mode of its last call
        Molecule mol = centre(35, 17, 0, 9, 0);
        mol.getGrinv(new int[4], MoleculeGraph.GRINV_OLDSTEREO);
        assertEquals(R, mol.getChirality(0) & 0x18);
    }

    @Test
    void massRanksOnlyWhereAtomicNumbersTieInAllSpheres() throws IOException {
        // COOH outranks CH3 by its oxygens in the second sphere, whatever the methyl's mass
        assertEquals(R, MolImporter.importMol("C[C@@H](N)C(=O)O").getChirality(1) & 0x18);
        assertEquals(R, MolImporter.importMol("[13CH3][C@@H](N)C(=O)O").getChirality(1) & 0x18);
        // D over H, which tie by atomic number, keeps COOH over the labelled methyl
        assertEquals(R, MolImporter.importMol("[13CH3][C@@H]([2H])C(=O)O").getChirality(1) & 0x18);
    }
}
