/*
 * Builds small molecules atom by atom and checks what the valence code derives from them. After
 * valenceCheck it checks implicit hydrogen counts and the valence error flag, it checks free
 * valence electron counts per atom from ValenceCalculator, and for aromatic rings it checks a
 * ValenceCollection over the whole molecule. The aromaticRing helper only places atoms evenly on a
 * unit circle and closes the ring with aromatic bonds, so all hydrogen placement is left to the
 * code under test.
 */
package beldetia.core.calculations.valencecheck;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Implicit hydrogens from the valence rules: plain, charged and hypervalent atoms, valence errors,
 * and aromatic systems whose hydrogens must give 4n+2 electrons.
 */
class ValenceCalculatorTest {

	private static MolAtom atom(Molecule mol, int atno, double x, double y) {
		MolAtom a = new MolAtom(atno, x, y, 0);
		mol.add(a);
		return a;
	}

	private static MolAtom[] aromaticRing(Molecule mol, int[] atnos) {
		int n = atnos.length;
		MolAtom[] atoms = new MolAtom[n];
		for (int i = 0; i < n; i++) {
			// Atom i sits at angle 2πi/n, so a five-ring steps 72 degrees.
			atoms[i] = atom(mol, atnos[i], Math.cos(2 * Math.PI * i / n), Math.sin(2 * Math.PI * i / n));
		}
		for (int i = 0; i < n; i++) {
			// The modulo bonds the last atom back to the first.
			mol.add(new MolBond(atoms[i], atoms[(i + 1) % n], MolBond.AROMATIC));
		}
		return atoms;
	}

	@Test
	void implicitHydrogensAndAValenceErrorOnACarbonWithFiveBonds() {
		Molecule ethanol = new Molecule();
		MolAtom c1 = atom(ethanol, 6, 0, 0);
		MolAtom c2 = atom(ethanol, 6, 1.54, 0);
		MolAtom o = atom(ethanol, 8, 2.31, 1.33);
		ethanol.add(new MolBond(c1, c2, 1));
		ethanol.add(new MolBond(c2, o, 1));
		ethanol.valenceCheck();
		// Worked counts: the terminal carbon has one bond, 4 - 1 = 3; the middle carbon has two, 4
		// - 2 = 2; the oxygen, with valence 2, has one, leaving 1.
		assertEquals(3, c1.getImplicitHcount());
		assertEquals(2, c2.getImplicitHcount());
		assertEquals(1, o.getImplicitHcount());
		assertFalse(c2.hasValenceError());

		Molecule mol = new Molecule();
		MolAtom c = atom(mol, 6, 0, 0);
		// Five single bonds to carbons on the unit circle exceed carbon's four, so the centre is
		// expected to be flagged and given no hydrogens.
		for (int i = 0; i < 5; i++) {
			mol.add(new MolBond(c, atom(mol, 6, Math.cos(i), Math.sin(i)), 1));
		}
		mol.valenceCheck();
		assertTrue(c.hasValenceError());
		assertEquals(0, c.getImplicitHcount());
	}

	@Test
	void chargesRadicalsAndHypervalentAtomsChangeTheFreeValence() throws ValenceException {
		Molecule mol = new Molecule();
		MolAtom n = atom(mol, 7, 0, 0);
		n.setCharge(1);
		MolAtom o = atom(mol, 8, 2, 0);
		o.setCharge(-1);
		MolAtom c = atom(mol, 6, 3, 0);
		mol.add(new MolBond(o, c, 1));
		MolAtom s = atom(mol, 16, 5, 0);
		for (int i = 0; i < 3; i++) {
			mol.add(new MolBond(s, atom(mol, 6, 6, i), 1));
		}
		MolAtom b = atom(mol, 5, 8, 0);
		MolAtom p = atom(mol, 15, 9, 0);
		// With its valence set to 5, the unbonded phosphorus is expected to have 5 free electrons.
		p.setValenceProp(5);
		ValenceCalculator calc = new ValenceCalculator();
		// ammonium, methoxide, a sulfur with three bonds (valence 4), borane, phosphorane
		assertEquals(4, calc.calculateFreeValenceElectronCount(mol, n).getFreeValenceElectronCount());
		assertEquals(0, calc.calculateFreeValenceElectronCount(mol, o).getFreeValenceElectronCount());
		// Sulfur with three bonds takes valence 4, leaving 4 - 3 = 1.
		assertEquals(1, calc.calculateFreeValenceElectronCount(mol, s).getFreeValenceElectronCount());
		assertEquals(3, calc.calculateFreeValenceElectronCount(mol, b).getFreeValenceElectronCount());
		assertEquals(5, calc.calculateFreeValenceElectronCount(mol, p).getFreeValenceElectronCount());
		// a fluorine with two bonds fits no valence
		MolAtom f = atom(mol, 9, 10, 0);
		mol.add(new MolBond(f, atom(mol, 6, 11, 0), 1));
		mol.add(new MolBond(f, atom(mol, 6, 11, 1), 1));
		assertEquals(Valence.Type.ERROR, calc.calculateFreeValenceElectronCount(mol, f).getType());
	}

	@Test
	void aromaticSystemsGetHydrogensGiving4nPlus2Electrons() throws ValenceException {
		// imidazole: one nitrogen takes the hydrogen, the other gives one electron
		Molecule imidazole = new Molecule();
		MolAtom[] im = aromaticRing(imidazole, new int[] {7, 6, 7, 6, 6});
		ValenceCollection valences = new ValenceCalculator().calculateFreeValenceElectronCount(imidazole);
		assertEquals(5, valences.getContainedAtoms().size());
		// Only the sum is fixed, so either nitrogen may carry the hydrogen as long as together
		// they give one.
		assertEquals(1, valences.getValence(im[0]).getFreeValenceElectronCount()
				+ valences.getValence(im[2]).getFreeValenceElectronCount());
		for (int i : new int[] {1, 3, 4}) {
			assertEquals(1, valences.getValence(im[i]).getFreeValenceElectronCount());
		}
		// pyridine: the nitrogen takes none
		Molecule pyridine = new Molecule();
		MolAtom[] py = aromaticRing(pyridine, new int[] {7, 6, 6, 6, 6, 6});
		assertEquals(0, py[0].getImplicitHcount());
		// 2-pyridone drawn aromatic: the carbonyl carbon takes none, the nitrogen one
		Molecule pyridone = new Molecule();
		MolAtom[] pn = aromaticRing(pyridone, new int[] {7, 6, 6, 6, 6, 6});
		MolAtom oxygen = atom(pyridone, 8, 2, 0);
		// The exocyclic C=O on the carbon next to the nitrogen uses that carbon's last valence, so
		// the carbon is expected to get no hydrogen and no error despite its two aromatic ring
		// bonds.
		pyridone.add(new MolBond(pn[1], oxygen, 2));
		pyridone.valenceCheck();
		assertEquals(0, pn[1].getImplicitHcount());
		assertEquals(1, pn[0].getImplicitHcount());
		assertFalse(pn[1].hasValenceError());
	}
}
