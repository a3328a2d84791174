package beldetia.core.calculations.stereo;

import beldetia.formats.MolImporter;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * CIP labels of molecules drawn in 2D with wedges.
 */
class CIPStereoRecognizerTest {

    private static MolAtom atom(Molecule mol, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno, x, y, 0);
        mol.add(a);
        return a;
    }

    private static void bond(Molecule mol, MolAtom a1, MolAtom a2, int type, int wedge) {
        MolBond b = new MolBond(a1, a2, type);
        b.setFlags(wedge, MolBond.STEREO1_MASK);
        mol.add(b);
    }

    private static List<CIPValue> labels(Molecule mol) {
        mol.setDim(2);
        mol.valenceCheck();
        return values(mol);
    }

    private static List<CIPValue> values(Molecule mol) {
        List<CIPValue> values = new ArrayList<>();
        for (CIPStereoDescriptorIface d : CIPStereoRecognizer.calculateCIPStereoDescriptors(mol,
                EnumSet.allOf(CIPStereoDescriptorIface.CIPType.class))) {
            values.add(d.getStereoValue());
        }
        return values;
    }

    /** F up and wedged, Cl lower left, Br lower right, H implicit. */
    private static Molecule chfclbr(int wedge) {
        Molecule mol = new Molecule();
        MolAtom c = atom(mol, 6, 0, 0);
        bond(mol, c, atom(mol, 9, 0, 1.54), 1, wedge);
        bond(mol, c, atom(mol, 17, -1.33, -0.77), 1, 0);
        bond(mol, c, atom(mol, 35, 1.33, -0.77), 1, 0);
        return mol;
    }

    private static Molecule butene(double c4y) {
        Molecule mol = new Molecule();
        MolAtom c2 = atom(mol, 6, 0, 0);
        MolAtom c3 = atom(mol, 6, 1.54, 0);
        bond(mol, atom(mol, 6, -0.77, 1.33), c2, 1, 0);
        bond(mol, c2, c3, 2, 0);
        bond(mol, c3, atom(mol, 6, 2.31, c4y), 1, 0);
        return mol;
    }

    /** Methyl groups on ring atoms 0 and 3 of a cyclohexane. */
    private static Molecule dimethylcyclohexane(int wedge0, int wedge3) {
        Molecule mol = new Molecule();
        MolAtom[] ring = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * i / 3;
            ring[i] = atom(mol, 6, 1.54 * Math.cos(a), 1.54 * Math.sin(a));
        }
        for (int i = 0; i < 6; i++) {
            bond(mol, ring[i], ring[(i + 1) % 6], 1, 0);
        }
        bond(mol, ring[0], atom(mol, 6, 3.08, 0), 1, wedge0);
        bond(mol, ring[3], atom(mol, 6, -3.08, 0), 1, wedge3);
        return mol;
    }

    @Test
    void bromochlorofluoromethaneIsRWithFluorineUpAndSWithFluorineDown() {
        // Br > Cl > F with H behind: Br, Cl, F run clockwise
        assertEquals(List.of(CIPValue.TetrahedralStereoIUPACValue.R), labels(chfclbr(MolBond.UP)));
        assertEquals(List.of(CIPValue.TetrahedralStereoIUPACValue.S), labels(chfclbr(MolBond.DOWN)));
    }

    @Test
    void massRanksOnlyWhereAtomicNumbersTieInAllSpheres() throws IOException {
        // COOH outranks CH3 by its oxygens in the second sphere, whatever the methyl's mass
        assertEquals(List.of(CIPValue.TetrahedralStereoIUPACValue.R), values(MolImporter.importMol("C[C@@H](N)C(=O)O")));
        assertEquals(List.of(CIPValue.TetrahedralStereoIUPACValue.R), values(MolImporter.importMol("[13CH3][C@@H](N)C(=O)O")));
        // D and H tie by atomic number everywhere: mass decides
        assertEquals(List.of(CIPValue.TetrahedralStereoIUPACValue.S), values(MolImporter.importMol("C[C@H]([2H])O")));
    }

    @Test
    void butEneIsEWithTheMethylsOppositeAndZOnOneSide() {
        assertEquals(List.of(CIPValue.CisTransStereoIUPACValue.E), labels(butene(-1.33)));
        assertEquals(List.of(CIPValue.CisTransStereoIUPACValue.Z), labels(butene(1.33)));
    }

    @Test
    void dimethylcyclohexaneCentresArePseudoAsymmetric() {
        // the two ring branches differ only as mirror images: trans is (1r,4r), cis (1s,4s)
        assertEquals(List.of(CIPValue.TetrahedralStereoIUPACValue.r, CIPValue.TetrahedralStereoIUPACValue.r),
                labels(dimethylcyclohexane(MolBond.UP, MolBond.DOWN)));
        assertEquals(List.of(CIPValue.TetrahedralStereoIUPACValue.s, CIPValue.TetrahedralStereoIUPACValue.s),
                labels(dimethylcyclohexane(MolBond.UP, MolBond.UP)));
    }

    @Test
    void pentaDieneWithTheFarMethylUpIsP() {
        // seen along the axis, the near methyl at the top turns clockwise to the far one in front
        Molecule mol = new Molecule();
        MolAtom c2 = atom(mol, 6, 0, 0);
        MolAtom c3 = atom(mol, 6, 1.54, 0);
        MolAtom c4 = atom(mol, 6, 3.08, 0);
        bond(mol, atom(mol, 6, -1.33, 0.77), c2, 1, 0);
        bond(mol, c2, c3, 2, 0);
        bond(mol, c3, c4, 2, 0);
        bond(mol, c4, atom(mol, 6, 4.41, 0.77), 1, MolBond.UP);
        assertEquals(List.of(CIPValue.AxialStereoIUPACValue.P), labels(mol));
    }
}
