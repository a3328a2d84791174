/*
 * Decides whether the ends of an electron flow arrow are allowed within a molecule graph, and
 * lists the allowed ends. Membership in the molecule is always tested with indexOf being at least
 * 0. Source atoms need a lone pair, a radical or a negative charge, while any bond of the molecule
 * is a source. An atom pair is a source only when its atoms are bonded, and its flows are then
 * checked as flows of that bond. Each isValidFlow overload checks the source first, then looks for
 * the sink in the matching candidate list or tests membership directly.
 */
package beldetia.struc.graphics.util;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules for the ends of electron flow arrows.
 * <p>
 * A source gives electrons: an atom with a lone pair, a radical or a negative charge, a bond, or
 * a bonded atom pair (standing for its bond). A sink takes them: an atom, a bond next to the
 * source (a new multiple bond) or a pair of atoms not bonded yet with one atom of the source (a
 * new bond). Source and sink are different and belong to the given molecule.
 */
public class EFlowPlacementValidators {

    private EFlowPlacementValidators() {
    }

// ----------------------------------------------------------------------- sources

    public static boolean isValidSource(MolAtom a, MoleculeGraph mol) {
        // The lone pair count is asked of the graph by index, so the index is needed; an atom
        // outside the molecule gets a negative index and is rejected.
        int i = mol.indexOf(a);
        if (i < 0) {
            return false;
        }
        return mol.getLonePairCount(i) > 0 || a.getRadicalCount() > 0 || a.getCharge() < 0;
    }

    public static boolean isValidSource(MolBond b, MoleculeGraph mol) {
        return mol.indexOf(b) >= 0;
    }

    public static boolean isValidSource(MolAtom[] pair, MoleculeGraph mol) {
        // The length test comes first so that the indexing below cannot fail; an unbonded pair is
        // rejected even when both atoms are in the molecule.
        return pair.length == 2 && mol.indexOf(pair[0]) >= 0 && mol.indexOf(pair[1]) >= 0
                && pair[0].getBondTo(pair[1]) != null;
    }

    public static MolAtom[] getValidSourceAtoms(MoleculeGraph mol) {
        List<MolAtom> list = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (isValidSource(mol.getAtom(i), mol)) {
                list.add(mol.getAtom(i));
            }
        }
        return list.toArray(new MolAtom[list.size()]);
    }

    public static MolBond[] getValidSourceBonds(MoleculeGraph mol) {
        // Every bond of the molecule qualifies, which matches isValidSource for a bond, since that
        // test only asks for membership.
        return mol.getBondArray();
    }

    public static MolAtom[][] getValidSourceAtomPairs(MoleculeGraph mol) {
        MolBond[] bonds = mol.getBondArray();
        MolAtom[][] pairs = new MolAtom[bonds.length][];
        for (int i = 0; i < bonds.length; i++) {
            // One pair per bond, in bond array order, with the bond's first atom first.
            pairs[i] = new MolAtom[] {bonds[i].getAtom1(), bonds[i].getAtom2()};
        }
        return pairs;
    }

// ----------------------------------------------------------------------- sinks

    public static MolAtom[] getValidSinkAtoms(MoleculeGraph mol, MolAtom src) {
        List<MolAtom> list = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Compared by identity, so a source that is null or outside the molecule leaves every
            // atom in the list.
            if (mol.getAtom(i) != src) {
                list.add(mol.getAtom(i));
            }
        }
        return list.toArray(new MolAtom[list.size()]);
    }

    public static MolAtom[] getValidSinkAtoms(MoleculeGraph mol, MolBond src) {
        // For a bond source every atom qualifies, including the bond's own two atoms.
        MolAtom[] atoms = new MolAtom[mol.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = mol.getAtom(i);
        }
        return atoms;
    }

    public static MolBond[] getValidSinkBonds(MoleculeGraph mol, MolAtom src) {
        List<MolBond> list = new ArrayList<MolBond>();
        // Only the source atom's bonds that also belong to the molecule are kept.
        for (int i = 0; i < src.getBondCount(); i++) {
            if (mol.indexOf(src.getBond(i)) >= 0) {
                list.add(src.getBond(i));
            }
        }
        return list.toArray(new MolBond[list.size()]);
    }

    public static MolBond[] getValidSinkBonds(MoleculeGraph mol, MolBond src) {
        List<MolBond> list = new ArrayList<MolBond>();
        // Gathers the bonds at both ends of the source; the contains test keeps a bond from being
        // listed twice when it touches both ends.
        for (MolAtom a : new MolAtom[] {src.getAtom1(), src.getAtom2()}) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (b != src && mol.indexOf(b) >= 0 && !list.contains(b)) {
                    list.add(b);
                }
            }
        }
        return list.toArray(new MolBond[list.size()]);
    }

    public static MolAtom[][] getValidSinkAtomPairs(MoleculeGraph mol, MolAtom src) {
        List<MolAtom[]> list = new ArrayList<MolAtom[]>();
        // Passing null for the excluded atom means only the source atom itself is skipped.
        addNewBondPairs(mol, src, null, list);
        return list.toArray(new MolAtom[list.size()][]);
    }

    public static MolAtom[][] getValidSinkAtomPairs(MoleculeGraph mol, MolBond src) {
        List<MolAtom[]> list = new ArrayList<MolAtom[]>();
        // Each end is paired with the atoms it is not bonded to, leaving out the other end; for
        // example, end atom1 gives pairs {atom1, b}, and the second call gives {atom2, b}.
        addNewBondPairs(mol, src.getAtom1(), src.getAtom2(), list);
        addNewBondPairs(mol, src.getAtom2(), src.getAtom1(), list);
        return list.toArray(new MolAtom[list.size()][]);
    }

    /**
     * Adds the pairs of <code>a</code> with the atoms not bonded to it, except <code>other</code>.
     */
    private static void addNewBondPairs(MoleculeGraph mol, MolAtom a, MolAtom other, List<MolAtom[]> list) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom b = mol.getAtom(i);
            // The source atom always comes first in the stored pair.
            if (b != a && b != other && a.getBondTo(b) == null) {
                list.add(new MolAtom[] {a, b});
            }
        }
    }

// ----------------------------------------------------------------------- flows

    public static boolean isValidFlow(MolAtom src, MolAtom dst, MoleculeGraph mol) {
        // The sink may be any atom of the molecule other than the source.
        return isValidSource(src, mol) && src != dst && mol.indexOf(dst) >= 0;
    }

    public static boolean isValidFlow(MolAtom src, MolBond dst, MoleculeGraph mol) {
        return isValidSource(src, mol) && ArrayTools.contains(getValidSinkBonds(mol, src), dst);
    }

    public static boolean isValidFlow(MolAtom src, MolAtom[] dst, MoleculeGraph mol) {
        return isValidSource(src, mol) && containsPair(getValidSinkAtomPairs(mol, src), dst);
    }

    public static boolean isValidFlow(MolBond src, MolAtom dst, MoleculeGraph mol) {
        // Unlike the atom case, the bond's own atoms are allowed as sinks.
        return isValidSource(src, mol) && mol.indexOf(dst) >= 0;
    }

    public static boolean isValidFlow(MolBond src, MolBond dst, MoleculeGraph mol) {
        return isValidSource(src, mol) && ArrayTools.contains(getValidSinkBonds(mol, src), dst);
    }

    public static boolean isValidFlow(MolBond src, MolAtom[] dst, MoleculeGraph mol) {
        return isValidSource(src, mol) && containsPair(getValidSinkAtomPairs(mol, src), dst);
    }

    public static boolean isValidFlow(MolAtom[] src, MolAtom dst, MoleculeGraph mol) {
        // Checking the pair first guarantees two bonded atoms, so the bond looked up here is never
        // null.
        return isValidSource(src, mol) && isValidFlow(src[0].getBondTo(src[1]), dst, mol);
    }

    public static boolean isValidFlow(MolAtom[] src, MolBond dst, MoleculeGraph mol) {
        return isValidSource(src, mol) && isValidFlow(src[0].getBondTo(src[1]), dst, mol);
    }

    public static boolean isValidFlow(MolAtom[] src, MolAtom[] dst, MoleculeGraph mol) {
        return isValidSource(src, mol) && isValidFlow(src[0].getBondTo(src[1]), dst, mol);
    }

    private static boolean containsPair(MolAtom[][] pairs, MolAtom[] p) {
        // A null sink or one without exactly two atoms can never match.
        if (p == null || p.length != 2) {
            return false;
        }
        for (MolAtom[] x : pairs) {
            // Atoms are compared by identity, and both orders match because the candidate pairs
            // store the source atom first.
            if ((x[0] == p[0] && x[1] == p[1]) || (x[0] == p[1] && x[1] == p[0])) {
                return true;
            }
        }
        return false;
    }
}
