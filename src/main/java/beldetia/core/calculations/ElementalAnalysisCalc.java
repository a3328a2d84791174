package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Elemental analysis of a molecule: molecular formula, molar mass and exact (monoisotopic) mass,
 * from the element and isotope data of {@link PeriodicSystem}. Implicit and explicit hydrogens
 * are counted; atoms of contracted superatom S-groups are counted through their S-group atom.
 * Atoms that are no elements (lone pairs, pseudo atoms, query atoms) are left out.
 */
public class ElementalAnalysisCalc {

    private MoleculeGraph mol;

    public void setMolecule(MoleculeGraph mol) {
        this.mol = mol;
    }

    /**
     * Returns the molecular formula in Hill order: C, then H, then the other elements in
     * alphabetical order; without carbon all elements in alphabetical order.
     */
    public String formula() {
        int[] count = new int[PeriodicSystem.getElementCount() + 1];
        for (MolAtom atom : atoms()) {
            count[atom.getAtno()]++;
            count[1] += atom.getImplicitHcount();
        }
        List<Integer> elements = new ArrayList<Integer>();
        for (int atno = 1; atno < count.length; atno++) {
            if (count[atno] > 0 && (count[6] == 0 || (atno != 1 && atno != 6))) {
                elements.add(atno);
            }
        }
        Collections.sort(elements, new Comparator<Integer>() {
            @Override
            public int compare(Integer a1, Integer a2) {
                return PeriodicSystem.getSymbol(a1).compareTo(PeriodicSystem.getSymbol(a2));
            }
        });
        StringBuilder sb = new StringBuilder();
        if (count[6] > 0) {
            append(sb, 6, count[6]);
            append(sb, 1, count[1]);
        }
        for (int atno : elements) {
            append(sb, atno, count[atno]);
        }
        return sb.toString();
    }

    /**
     * Returns the molar mass: standard atomic masses, or the isotope mass of atoms with a mass
     * number.
     */
    public double mass() {
        double mass = 0;
        for (MolAtom atom : atoms()) {
            int atno = atom.getAtno();
            int massno = atom.getMassno();
            mass += massno > 0 ? PeriodicSystem.getMass(atno, massno) : PeriodicSystem.getMass(atno);
            mass += atom.getImplicitHcount() * PeriodicSystem.getMass(1);
        }
        return mass;
    }

    /**
     * Returns the exact mass: the mass of the most frequent natural isotope of each atom, or the
     * isotope mass of atoms with a mass number.
     */
    public double exactMass() {
        double mass = 0;
        double hydrogen = PeriodicSystem.getMass(1, PeriodicSystem.getMostFrequentNaturalIsotope(1));
        for (MolAtom atom : atoms()) {
            int atno = atom.getAtno();
            int massno = atom.getMassno();
            if (massno <= 0) {
                massno = PeriodicSystem.getMostFrequentNaturalIsotope(atno);
            }
            mass += PeriodicSystem.getMass(atno, massno);
            mass += atom.getImplicitHcount() * hydrogen;
        }
        return mass;
    }

    /**
     * Returns the element atoms of the molecule, with the members of contracted S-groups in
     * place of their S-group atoms.
     */
    private List<MolAtom> atoms() {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            collect(mol.getAtom(i), atoms);
        }
        return atoms;
    }

    private static void collect(MolAtom atom, List<MolAtom> atoms) {
        if (atom instanceof SgroupAtom) {
            MolAtom[] members = ((SgroupAtom) atom).getSgroup().getAtomArray();
            for (int i = 0; i < members.length; i++) {
                collect(members[i], atoms);
            }
        } else if (atom.getAtno() >= 1 && atom.getAtno() <= PeriodicSystem.getElementCount()) {
            atoms.add(atom);
        }
    }

    private static void append(StringBuilder sb, int atno, int n) {
        if (n > 0) {
            sb.append(PeriodicSystem.getSymbol(atno));
            if (n > 1) {
                sb.append(n);
            }
        }
    }
}
