/*
 * Checks aromatize and dearomatize on rings built from coordinates: a benzene round trip, and
 * Kekulé forms for naphthalene, azulene and fulvene. It also covers heteroatoms that stay
 * single-bonded, the Hückel options, and an odd carbon ring with no Kekulé form. ring and
 * naphthalene build the molecules, while assertKekule and doubleBonds inspect the result. In the
 * cases that succeed, each carbon is expected to carry exactly one double bond.
 */
package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Aromatization of a Kekulé ring and the way back: Kekulé structures of fused and odd rings, the
 * Hückel check, and the cases without a Kekulé structure.
 */
class DearomatizePlusTest {

    /**
     * Adds a ring of atoms drawn on a regular polygon and bonds them with the given bond types.
     */
    static MolAtom[] ring(Molecule mol, int[] atnos, int[] types, double cx, double cy) {
        // The radius of a regular n-gon with side 1.54 is 1.54 / (2 sin(pi / n)); for n = 6 that
        // is 1.54 / (2 x 0.5) = 1.54.
        int n = atnos.length;
        double r = 1.54 / (2 * Math.sin(Math.PI / n));
        MolAtom[] atoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            atoms[i] = new MolAtom(atnos[i], cx + r * Math.cos(a), cy + r * Math.sin(a), 0);
            mol.add(atoms[i]);
        }
        // Bond i joins atom i to atom i + 1 mod n with types[i], so the last bond closes the ring.
        // In a molecule with no earlier bonds, getBond(i) is therefore ring bond i.
        for (int i = 0; i < n; i++) {
            mol.add(new MolBond(atoms[i], atoms[(i + 1) % n], types[i]));
        }
        return atoms;
    }

    static int[] same(int n, int v) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, v);
        return a;
    }

    /**
     * No bond is aromatic any more.
     */
    static void assertKekule(MoleculeGraph mol) {
        // Passes only if every bond is single (1) or double (2).
        for (int i = 0; i < mol.getBondCount(); i++) {
            int t = mol.getBond(i).getType();
            assertTrue(t == 1 || t == 2, "bond " + i + " has type " + t);
        }
    }

    static int doubleBonds(MolAtom a) {
        int n = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == 2) {
                n++;
            }
        }
        return n;
    }

    /**
     * Naphthalene with aromatic bonds, atoms 0 and 5 are the bridgeheads.
     */
    static Molecule naphthalene() {
        Molecule mol = new Molecule();
        MolAtom[] a = new MolAtom[10];
        for (int i = 0; i < 10; i++) {
            // The coordinates are a plain zigzag; only the bond list below defines the two rings,
            // 0-1-2-3-4-5 and 5-6-7-8-9-0, which share the bond 5-0.
            a[i] = new MolAtom(6, i, i % 2, 0);
            mol.add(a[i]);
        }
        int[][] bonds = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0}, {5, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 0}};
        for (int[] b : bonds) {
            mol.add(new MolBond(a[b[0]], a[b[1]], MolBond.AROMATIC));
        }
        return mol;
    }

    @Test
    void benzeneWithAlternatingBondsAromatizesAndDearomatizesBack() {
        Molecule mol = new Molecule();
        // Bond 0 is double, and the bonds alternate from there.
        MolAtom[] c = ring(mol, same(6, 6), new int[] {2, 1, 2, 1, 2, 1}, 0, 0);
        mol.aromatize();
        for (int i = 0; i < 6; i++) {
            assertEquals(MolBond.AROMATIC, mol.getBond(i).getType());
            assertEquals(1, c[i].getImplicitHcount());
        }
        assertTrue(mol.dearomatize());
        assertKekule(mol);
        for (int i = 0; i < 6; i++) {
            // Exactly one double bond per atom means the double bonds pair up all six carbons.
            assertEquals(1, doubleBonds(c[i]));
            assertEquals(1, c[i].getImplicitHcount());
        }
    }

    @Test
    void fusedAndOddRingSystemsGetAKekuleStructure() {
        Molecule naphthalene = naphthalene();
        assertTrue(naphthalene.dearomatize());
        assertKekule(naphthalene);
        for (int i = 0; i < 10; i++) {
            assertEquals(1, doubleBonds(naphthalene.getAtom(i)));
        }
        // Bridgehead atom 0 has three ring bonds and no hydrogen, while atom 1 keeps one.
        assertEquals(0, naphthalene.getAtom(0).getImplicitHcount());
        assertEquals(1, naphthalene.getAtom(1).getImplicitHcount());

        // azulene: a five and a seven membered ring, not bipartite
        Molecule azulene = new Molecule();
        // The seven-membered ring's bond 0 joins seven[0] and seven[1]; the three added atoms
        // connect those two atoms to close a five-membered ring that shares that bond, giving 10
        // atoms.
        MolAtom[] seven = ring(azulene, same(7, 6), same(7, MolBond.AROMATIC), 0, 0);
        MolAtom a = new MolAtom(6, 3, 1, 0);
        MolAtom b = new MolAtom(6, 4, 0, 0);
        MolAtom d = new MolAtom(6, 3, -1, 0);
        azulene.add(a);
        azulene.add(b);
        azulene.add(d);
        azulene.add(new MolBond(seven[0], a, MolBond.AROMATIC));
        azulene.add(new MolBond(a, b, MolBond.AROMATIC));
        azulene.add(new MolBond(b, d, MolBond.AROMATIC));
        azulene.add(new MolBond(d, seven[1], MolBond.AROMATIC));
        assertTrue(azulene.dearomatize());
        assertKekule(azulene);
        for (int i = 0; i < azulene.getAtomCount(); i++) {
            assertEquals(1, doubleBonds(azulene.getAtom(i)));
        }

        // fulvene drawn aromatic, atoms and bonds in an order that leaves the exocyclic carbon to
        // be reached only around the five membered ring (an odd cycle)
        Molecule fulvene = new Molecule();
        MolAtom[] f = new MolAtom[6];
        double[][] xy = {{0, 0}, {-0.5, 1.4}, {0.7, 2.3}, {1.9, 1.4}, {1.4, 0}, {-0.9, -1.2}};
        for (int i = 0; i < 6; i++) {
            f[i] = new MolAtom(6, xy[i][0], xy[i][1], 0);
            fulvene.add(f[i]);
        }
        int[][] bonds = {{0, 1}, {2, 3}, {1, 2}, {3, 4}, {4, 0}, {0, 5}};
        for (int[] bond : bonds) {
            fulvene.add(new MolBond(f[bond[0]], f[bond[1]], MolBond.AROMATIC));
        }
        assertTrue(fulvene.dearomatize());
        // Bond 5 is 0-5, and atom 5 has no other bond, so that bond must be double. That leaves
        // atoms 1 to 4 in the ring, which can only pair up as 1-2 and 3-4.
        assertEquals(2, fulvene.getBond(5).getType());
        for (int i = 0; i < 6; i++) {
            assertEquals(1, doubleBonds(f[i]));
        }
    }

    @Test
    void atomsWithALonePairOrHydrogenStaySingleBonded() {
        // pyrrole: the N takes a hydrogen and keeps two single bonds
        Molecule pyrrole = new Molecule();
        // The nitrogen is atom 0 and already counts one implicit hydrogen before dearomatizing.
        MolAtom[] p = ring(pyrrole, new int[] {7, 6, 6, 6, 6}, same(5, MolBond.AROMATIC), 0, 0);
        assertEquals(1, p[0].getImplicitHcount());
        assertTrue(pyrrole.dearomatize());
        // The nitrogen keeps its hydrogen and only single bonds, while the four carbons share two
        // double bonds.
        assertEquals(0, doubleBonds(p[0]));
        assertEquals(1, p[0].getImplicitHcount());
        assertEquals(1, doubleBonds(p[1]));
        // furan: the O gives a lone pair
        Molecule furan = new Molecule();
        MolAtom[] f = ring(furan, new int[] {8, 6, 6, 6, 6}, same(5, MolBond.AROMATIC), 0, 0);
        // The oxygen's lone pair plus two C=C bonds gives 2 + 4 = 6 pi electrons, which is 4n + 2
        // with n = 1, so the Hückel check passes.
        assertTrue(furan.dearomatize(MoleculeGraph.DEAROM_HUCKELCHECK));
        assertEquals(0, doubleBonds(f[0]));
        // With the oxygen single-bonded, the double bonds fall on 1-2 and 3-4, so atoms 1 and 2
        // have one each.
        assertEquals(2, doubleBonds(f[1]) + doubleBonds(f[2]));
    }

    @Test
    void huckelCheckRejectsARingWithout4nPlus2Electrons() {
        // cyclooctatetraene drawn aromatic: a Kekulé form exists, but 8 pi electrons
        Molecule cot = new Molecule();
        // Eight carbons and eight pi electrons, which is not of the form 4n + 2.
        ring(cot, same(8, 6), same(8, MolBond.AROMATIC), 0, 0);
        // A rejected ring returns false and keeps all of its aromatic bonds.
        assertFalse(cot.dearomatize(MoleculeGraph.DEAROM_HUCKELCHECK));
        for (int i = 0; i < 8; i++) {
            assertEquals(MolBond.AROMATIC, cot.getBond(i).getType());
        }
        // The _EX option reports the same rejection by throwing instead of returning false.
        assertThrows(RuntimeException.class, () -> cot.dearomatize(MoleculeGraph.DEAROM_HUCKELCHECK_EX));
        // The general option skips the electron count and takes the Kekulé form.
        assertTrue(cot.dearomatize(MoleculeGraph.DEAROM_GENERAL));
        assertKekule(cot);

        // the check accepts fused aromatic rings
        assertTrue(naphthalene().dearomatize(MoleculeGraph.DEAROM_HUCKELCHECK));
    }

    @Test
    void anOddRingOfCarbonsHasNoKekuleStructure() {
        Molecule mol = new Molecule();
        // Five carbons, each with one hydrogen. An odd number of atoms cannot be split into bonded
        // pairs, so no Kekulé form exists, dearomatize returns false, and the bonds stay aromatic.
        MolAtom[] c = ring(mol, same(5, 6), same(5, MolBond.AROMATIC), 0, 0);
        assertEquals(1, c[0].getImplicitHcount());
        assertFalse(mol.dearomatize());
        for (int i = 0; i < 5; i++) {
            assertEquals(MolBond.AROMATIC, mol.getBond(i).getType());
        }
    }
}
