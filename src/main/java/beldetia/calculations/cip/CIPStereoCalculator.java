package beldetia.calculations.cip;

import beldetia.calculations.cip.CIPRules.CIPRulesCollection;
import beldetia.calculations.cip.CIPRules.Rule;
import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.AxialStereoIUPACDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CisTransStereoDescriptor;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoDescriptor;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates the CIP descriptors of a molecule: R/S (r/s) for tetrahedral centres, E/Z (seqCis,
 * seqTrans) for double bonds and M/P (m/p) for allenes. The stereo elements and their parity
 * come from the molecule's local parities and cis/trans flags, the ranking of their ligands from
 * the hierarchical digraph and the sequence rules.
 */
public final class CIPStereoCalculator {

    /** The ligands of an end rank the same. */
    private static final int TIE = -1;
    /** The top ranked ligand is not the highest indexed one at an odd number of ends. */
    private static final int INVERTED = 1;
    /** An end is ranked by rule 5. */
    private static final int UNSTABLE = 2;

    private final MoleculeGraph molecule;
    /** The parity based descriptor of each stereo element, under each of its stereo atoms. */
    private final Map<Integer, CIPStereoDescriptorIface> descriptors = new HashMap<>();
    /** The stereo elements in the order they were found. */
    private final List<CIPStereoDescriptorIface> elements = new ArrayList<>();
    private final Map<CIPStereoDescriptorIface, CIPStereoDescriptorIface> resolved = new IdentityHashMap<>();
    private final Map<CIPStereoDescriptorIface, Boolean> inProgress = new IdentityHashMap<>();
    final DigraphConstructor constructor;

    CIPStereoCalculator(final MoleculeGraph molecule) {
        this.molecule = molecule;
        findStereoElements();
        constructor = new DigraphConstructor(this, molecule, descriptors);
    }

    /**
     * Calculates the CIP descriptors of the given types. Stereo elements whose ligands the rules
     * cannot tell apart get no descriptor.
     *
     * @param molecule the molecule, with coordinates and wedges or with stored parities
     * @param types the descriptor types wanted
     * @return the descriptors
     */
    public static Collection<CIPStereoDescriptorIface> calculateDescriptors(final MoleculeGraph molecule,
                                                                            final EnumSet<CIPType> types) {
        final CIPStereoCalculator calculator = new CIPStereoCalculator(molecule);
        final List<CIPStereoDescriptorIface> result = new ArrayList<>();
        for (final CIPStereoDescriptorIface element : calculator.elements) {
            if (!types.contains(element.getType())) {
                continue;
            }
            final int atom = element.getStereoActiveParts()[0].getStereoActiveAtom();
            final CIPStereoDescriptorIface descriptor;
            if (element.getType() == CIPType.TETRAHEDRAL) {
                descriptor = calculator.calculateTetrahedral(atom);
            } else if (element.getType() == CIPType.CISTRANS) {
                descriptor = calculator.calculateCisTrans(atom);
            } else {
                descriptor = calculator.calculateAxial(atom);
            }
            final CIPValue value = descriptor.getStereoValue();
            if (value != CIPValue.TetrahedralStereoIUPACValue.UNKNOWN && value != CIPValue.CisTransStereoIUPACValue.UNKNOWN
                    && value != CIPValue.AxialStereoIUPACValue.UNKNOWN) {
                result.add(descriptor);
            }
        }
        return result;
    }

    /**
     * Counts the pairs of the ligand indexes that stand in decreasing order. The explicit
     * hydrogen counts as the highest index, as in the parity.
     *
     * @param ids ligand atom indexes, highest ranked first
     * @param explicitH index of the explicit hydrogen, negative if none
     */
    static int inversionCount(final int[] ids, final int explicitH) {
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            for (int j = i + 1; j < ids.length; j++) {
                final long ki = ids[i] == explicitH ? Integer.MAX_VALUE : ids[i];
                final long kj = ids[j] == explicitH ? Integer.MAX_VALUE : ids[j];
                if (ki > kj) {
                    count++;
                }
            }
        }
        return count;
    }

    private void findStereoElements() {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final int parityType = molecule.getParityType(i);
            if (parityType == 0) {
                continue;
            }
            final int parity = molecule.getLocalParity(i);
            if (parity != 1 && parity != 2) {
                continue;
            }
            if (parityType == 1) {
                final int[] ligands = molecule.getCtab()[i].clone();
                int explicitH = -1;
                for (final int l : ligands) {
                    if (isPlainHydrogen(l)) {
                        explicitH = l;
                    }
                }
                add(new TetrahedralStereoDescriptor(parity == 1 ? CIPValue.TetrahedralStereoValue.ODD
                        : CIPValue.TetrahedralStereoValue.EVEN, new StereoActivePart(i, ligands), explicitH));
            } else {
                final int[] end1 = chainEnd(i, molecule.getCtab()[i][0]);
                final int[] end2 = chainEnd(i, molecule.getCtab()[i][1]);
                final int[] ligands1 = otherLigands(end1[1], end1[0]);
                final int[] ligands2 = otherLigands(end2[1], end2[0]);
                if (ligands1.length > 0 && ligands2.length > 0) {
                    // The local parity orders the four ligands by index, hydrogens last, the one
                    // at the first end after the one at the second. The axial value is the parity
                    // of the highest indexed ligand and the other one at each end in turn: ODD
                    // is P with those as the top ranked ligands.
                    final long[] keys = {ligandKey(Ints.max(ligands1), 1), ligandKey(other(ligands1), 1),
                            ligandKey(Ints.max(ligands2), 2), ligandKey(other(ligands2), 2)};
                    int inversions = 0;
                    for (int j = 0; j < keys.length; j++) {
                        for (int k = j + 1; k < keys.length; k++) {
                            inversions += keys[j] > keys[k] ? 1 : 0;
                        }
                    }
                    final boolean p = (parity == 2) == (inversions % 2 == 0);
                    add(new AxialStereoDescriptor(p ? CIPValue.AxialStereoValue.ODD : CIPValue.AxialStereoValue.EVEN,
                            i, new StereoActivePart(end1[1], ligands1), new StereoActivePart(end2[1], ligands2)));
                }
            }
        }
        for (int i = 0; i < molecule.getBondCount(); i++) {
            final MolBond b = molecule.getBond(i);
            final int a1 = molecule.indexOf(b.getAtom1());
            final int a2 = molecule.indexOf(b.getAtom2());
            if (b.getType() != 2 || !molecule.canBeCT(a1, a2)
                    || molecule.getParityType(a1) == 2 || molecule.getParityType(a2) == 2) {
                continue;
            }
            final int[] ligands1 = otherLigands(a1, a2);
            final int[] ligands2 = otherLigands(a2, a1);
            if (ligands1.length == 0 || ligands2.length == 0) {
                continue;
            }
            final int stereo = molecule.getStereo2(b, molecule.getAtom(Ints.max(ligands1)),
                    molecule.getAtom(Ints.max(ligands2))) & 0xc0;
            // 128: cis, 64: trans, relative to the highest indexed ligands
            if (stereo == 128 || stereo == 64) {
                add(new CisTransStereoDescriptor(stereo == 128 ? CIPValue.CisTransStereoValue.CIS
                        : CIPValue.CisTransStereoValue.TRANS, new StereoActivePart(a1, ligands1),
                        new StereoActivePart(a2, ligands2)));
            }
        }
    }

    private void add(final CIPStereoDescriptorIface element) {
        elements.add(element);
        for (final StereoActivePart part : element.getStereoActiveParts()) {
            if (!descriptors.containsKey(part.getStereoActiveAtom())) {
                descriptors.put(part.getStereoActiveAtom(), element);
            }
        }
    }

    /**
     * Follows cumulated double bonds from the central atom.
     *
     * @return the last atom of the chain before its end, and the end
     */
    private int[] chainEnd(final int central, final int first) {
        int previous = central;
        int current = first;
        int[] ctab = molecule.getCtab()[current];
        while (ctab.length == 2 && molecule.getAtom(current).getBond(0).getType() == 2
                && molecule.getAtom(current).getBond(1).getType() == 2) {
            final int next = ctab[0] == previous ? ctab[1] : ctab[0];
            previous = current;
            current = next;
            ctab = molecule.getCtab()[current];
        }
        return new int[]{previous, current};
    }

    /**
     * The ligand other than the highest indexed one, -1 for an implicit hydrogen.
     */
    private static int other(final int[] ligands) {
        return ligands.length < 2 ? -1 : ligands[0] == Ints.max(ligands) ? ligands[1] : ligands[0];
    }

    /**
     * The place of an allene ligand in the order of the local parity.
     */
    private long ligandKey(final int ligand, final int end) {
        if (ligand < 0 || isPlainHydrogen(ligand)) {
            return end == 1 ? Integer.MAX_VALUE : Integer.MAX_VALUE - 1;
        }
        return ligand;
    }

    private int[] otherLigands(final int atom, final int exclude) {
        final List<Integer> ligands = new ArrayList<>();
        for (final int l : molecule.getCtab()[atom]) {
            if (l != exclude) {
                ligands.add(l);
            }
        }
        return Ints.toArray(ligands);
    }

    private boolean isPlainHydrogen(final int atom) {
        final MolAtom a = molecule.getAtom(atom);
        return a.getAtno() == 1 && a.getMassno() == 0;
    }

    /**
     * The R/S descriptor of the tetrahedral centre, UNKNOWN if two ligands rank the same.
     */
    CIPStereoDescriptorIface calculateTetrahedral(final int atom) {
        final CIPStereoDescriptorIface element = descriptors.get(atom);
        if (!(element instanceof TetrahedralStereoDescriptor)) {
            return new TetrahedralStereoIUPACDescriptor(CIPValue.TetrahedralStereoIUPACValue.UNKNOWN,
                    new StereoActivePart(atom, new int[0]));
        }
        final TetrahedralStereoDescriptor th = (TetrahedralStereoDescriptor) element;
        final StereoActivePart part = new StereoActivePart(atom, th.getStereoActiveParts()[0].getLigands().clone());
        CIPStereoDescriptorIface ret = resolved.get(element);
        if (ret != null) {
            return ret;
        }
        if (inProgress.containsKey(element)) {
            return new TetrahedralStereoIUPACDescriptor(CIPValue.TetrahedralStereoIUPACValue.UNKNOWN, part,
                    th.getExplicitHydrogenIndex());
        }
        inProgress.put(element, Boolean.TRUE);
        final CIPObject root = constructor.createRoot(atom);
        constructor.next(root);
        final CIPRulesCollection rules = new CIPRulesCollection(constructor);
        final boolean unstable = CIPSorting.sortChildren(root, rules.getComparators());
        final CIPObject[] children = root.getChildren();
        CIPValue.TetrahedralStereoIUPACValue value = CIPValue.TetrahedralStereoIUPACValue.UNKNOWN;
        if (root.getHydrogenCount() <= 1 && !hasTie(children, rules)) {
            final List<Integer> ids = new ArrayList<>();
            for (final CIPObject child : children) {
                if (child.getIndex() < molecule.getAtomCount()) {
                    ids.add(child.getIndex());
                }
            }
            final boolean odd = inversionCount(Ints.toArray(ids), th.getExplicitHydrogenIndex()) % 2 == 1;
            final boolean r = odd == (th.getStereoValue() == CIPValue.TetrahedralStereoValue.EVEN);
            value = r ? (unstable ? CIPValue.TetrahedralStereoIUPACValue.r : CIPValue.TetrahedralStereoIUPACValue.R)
                    : (unstable ? CIPValue.TetrahedralStereoIUPACValue.s : CIPValue.TetrahedralStereoIUPACValue.S);
        }
        ret = new TetrahedralStereoIUPACDescriptor(value, part, th.getExplicitHydrogenIndex());
        inProgress.remove(element);
        resolved.put(element, ret);
        return ret;
    }

    /**
     * The E/Z descriptor of the double bond the atom is an end of, UNKNOWN if the two ligands of
     * an end rank the same.
     */
    CIPStereoDescriptorIface calculateCisTrans(final int atom) {
        final CIPStereoDescriptorIface element = descriptors.get(atom);
        if (!(element instanceof CisTransStereoDescriptor)) {
            return new CisTransStereoIUPACDescriptor(CIPValue.CisTransStereoIUPACValue.UNKNOWN,
                    new StereoActivePart(atom, new int[0]), new StereoActivePart(atom, new int[0]));
        }
        final StereoActivePart[] parts = copyParts(element);
        CIPStereoDescriptorIface ret = resolved.get(element);
        if (ret != null) {
            return ret;
        }
        if (inProgress.containsKey(element)) {
            return new CisTransStereoIUPACDescriptor(CIPValue.CisTransStereoIUPACValue.UNKNOWN, parts[0], parts[1]);
        }
        inProgress.put(element, Boolean.TRUE);
        final int inversion = rankEnds(parts);
        CIPValue.CisTransStereoIUPACValue value = CIPValue.CisTransStereoIUPACValue.UNKNOWN;
        if (inversion != TIE) {
            final boolean z = (element.getStereoValue() == CIPValue.CisTransStereoValue.CIS) == ((inversion & INVERTED) == 0);
            final boolean unstable = (inversion & UNSTABLE) != 0;
            value = z ? (unstable ? CIPValue.CisTransStereoIUPACValue.seqCis : CIPValue.CisTransStereoIUPACValue.Z)
                    : (unstable ? CIPValue.CisTransStereoIUPACValue.seqTrans : CIPValue.CisTransStereoIUPACValue.E);
        }
        ret = new CisTransStereoIUPACDescriptor(value, parts[0], parts[1]);
        inProgress.remove(element);
        resolved.put(element, ret);
        return ret;
    }

    /**
     * The M/P descriptor of the allene the atom is an end of, UNKNOWN if the two ligands of an
     * end rank the same.
     */
    CIPStereoDescriptorIface calculateAxial(final int atom) {
        final CIPStereoDescriptorIface element = descriptors.get(atom);
        if (!(element instanceof AxialStereoDescriptor)) {
            return new AxialStereoIUPACDescriptor(CIPValue.AxialStereoIUPACValue.UNKNOWN, atom,
                    new StereoActivePart(atom, new int[0]), new StereoActivePart(atom, new int[0]));
        }
        final int central = ((AxialStereoDescriptor) element).getCentralAtomIndex();
        final StereoActivePart[] parts = copyParts(element);
        CIPStereoDescriptorIface ret = resolved.get(element);
        if (ret != null) {
            return ret;
        }
        if (inProgress.containsKey(element)) {
            return new AxialStereoIUPACDescriptor(CIPValue.AxialStereoIUPACValue.UNKNOWN, central, parts[0], parts[1]);
        }
        inProgress.put(element, Boolean.TRUE);
        final int inversion = rankEnds(parts);
        CIPValue.AxialStereoIUPACValue value = CIPValue.AxialStereoIUPACValue.UNKNOWN;
        if (inversion != TIE) {
            final boolean p = (element.getStereoValue() == CIPValue.AxialStereoValue.ODD) == ((inversion & INVERTED) == 0);
            final boolean unstable = (inversion & UNSTABLE) != 0;
            value = p ? (unstable ? CIPValue.AxialStereoIUPACValue.p : CIPValue.AxialStereoIUPACValue.P)
                    : (unstable ? CIPValue.AxialStereoIUPACValue.m : CIPValue.AxialStereoIUPACValue.M);
        }
        ret = new AxialStereoIUPACDescriptor(value, central, parts[0], parts[1]);
        inProgress.remove(element);
        resolved.put(element, ret);
        return ret;
    }

    /**
     * Ranks the ligands at both ends of a double bond or an allene.
     *
     * @return TIE, or INVERTED and UNSTABLE as they hold
     */
    private int rankEnds(final StereoActivePart[] parts) {
        boolean inverted = false;
        boolean unstable = false;
        for (final StereoActivePart part : parts) {
            final int[] ligands = part.getLigands();
            final int top;
            if (ligands.length == 1) {
                if (isPlainHydrogen(ligands[0])) {
                    return TIE;
                }
                top = ligands[0];
            } else if (isPlainHydrogen(ligands[0]) || isPlainHydrogen(ligands[1])) {
                if (isPlainHydrogen(ligands[0]) && isPlainHydrogen(ligands[1])) {
                    return TIE;
                }
                top = isPlainHydrogen(ligands[0]) ? ligands[1] : ligands[0];
            } else {
                final CIPObject root = constructor.createRoot(part.getStereoActiveAtom());
                constructor.next(root);
                final CIPObject x = findChild(root, ligands[0]);
                final CIPObject y = findChild(root, ligands[1]);
                final CIPRulesCollection rules = new CIPRulesCollection(constructor);
                final int r = rules.compare(x, y);
                if (r == 0) {
                    return TIE;
                }
                top = r < 0 ? ligands[0] : ligands[1];
                unstable |= rules.getDecidingRule(x, y) == Rule.RULE_5;
            }
            inverted ^= top != Ints.max(ligands);
        }
        return (inverted ? INVERTED : 0) | (unstable ? UNSTABLE : 0);
    }

    private static CIPObject findChild(final CIPObject root, final int index) {
        for (final CIPObject child : root.getChildren()) {
            if (!child.isPhantom() && child.getIndex() == index) {
                return child;
            }
        }
        return null;
    }

    private static StereoActivePart[] copyParts(final CIPStereoDescriptorIface element) {
        final StereoActivePart[] parts = element.getStereoActiveParts();
        return new StereoActivePart[]{
                new StereoActivePart(parts[0].getStereoActiveAtom(), parts[0].getLigands().clone()),
                new StereoActivePart(parts[1].getStereoActiveAtom(), parts[1].getLigands().clone())};
    }

    private static boolean hasTie(final CIPObject[] children, final CIPRulesCollection rules) {
        for (int i = 1; i < children.length; i++) {
            if (rules.compare(children[i - 1], children[i]) == 0) {
                return true;
            }
        }
        return false;
    }
}
