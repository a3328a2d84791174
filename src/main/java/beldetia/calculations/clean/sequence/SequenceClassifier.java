package beldetia.calculations.clean.sequence;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Collects the traversed molecule into sequences.
 * A sequence of elements is actually a list of residues
 * which are connected with bonds.
 * The elements have an inherent order
 * according to the bonds.
 * Several element sequences contain also the caps of their residues
 * and chemical linkers between the elements.
 */
final class SequenceClassifier {

    private final Molecule molecule;

    /**
     * Filled before any recursion, so walks along cyclic linkages end.
     */
    private final Collection<SuperatomSgroup> traversedResidues = new HashSet<SuperatomSgroup>();

    /**
     * Stays empty when the molecule has no visible residue. Otherwise it is ordered from the
     * leftmost part.
     */
    private List<List<SuperatomSgroup>> sequences = new ArrayList<List<SuperatomSgroup>>();

    /**
     * Holds only residues whose attachment point 3 leads to a fragment outside residues.
     */
    private final Map<SuperatomSgroup, SelectionMolecule> caps = new HashMap<SuperatomSgroup, SelectionMolecule>();

    /**
     * Keyed by the last residue of the earlier sequence, so getChemLinker returns the linker that
     * follows a sequence.
     */
    private final Map<SuperatomSgroup, SelectionMolecule> chemLinkers = new HashMap<SuperatomSgroup, SelectionMolecule>();

    private SelectionMolecule leftCap;

    private SelectionMolecule rightCap;

    SequenceClassifier(Molecule molecule) {
        this.molecule = molecule;
        classifyMolecule();
    }

    List<SuperatomSgroup> getSequence(int sequenceIndex) {
        return sequences.get(sequenceIndex);
    }

    int getSequenceCount() {
        return sequences.size();
    }

    /**
     * Returns null when the last residue of the sequence has no linker after it.
     */
    SelectionMolecule getChemLinker(int sequenceIndex) {
        final List<SuperatomSgroup> sequence = sequences.get(sequenceIndex);
        final SuperatomSgroup lastNum = sequence.get(sequence.size() - 1);
        return chemLinkers.get(lastNum);
    }

    /**
     * @param sequenceIndex the index of the sequence.
     * @param resiNo        the index of the residue.
     */
    SelectionMolecule getCap(int sequenceIndex, int resiNo) {
        // Returns null for a residue without a cap.
        return caps.get(sequences.get(sequenceIndex).get(resiNo));
    }

    SelectionMolecule getLeftCap() {
        return leftCap;
    }

    SelectionMolecule getRightCap() {
        return rightCap;
    }

    private void classifyMolecule() {
        SuperatomSgroup sgroup = null;
        // Starts from the first visible residue in sgroup order. All other parts are reached
        // through linkers from it.
        for (final Sgroup sg : molecule.getSgroupArray()) {
            if (isVisibleResidue(sg)) {
                sgroup = (SuperatomSgroup) sg;
                break;
            }
        }
        if (sgroup != null) {
            // The starting part gets order 0 and parts found leftwards get negative orders, so
            // sorting yields left-to-right order.
            sequences = sortIntoList(buildSequencePart(sgroup, 0));
        }
    }

    /**
     * @param order the order of this part relative to the first built part.
     *              Orders of the parts can be negative as well.
     */
    private Map<List<SuperatomSgroup>, Integer> buildSequencePart(SuperatomSgroup start, int order) {
        Map<List<SuperatomSgroup>, Integer> sequences = new HashMap<List<SuperatomSgroup>, Integer>();

        List<SuperatomSgroup> sequenceElements = collectSequenceElements(start);
        sequences.put(sequenceElements, order);

        caps.putAll(collectCaps(sequenceElements));

        // Atoms between the first and the previous element
        final SelectionMolecule left = traverseFrom(sequenceElements.get(0), 1);

        if (left != null) {
            // The fragment counts as a linker only if it reaches another residue through that
            // residue's attachment point 2. Otherwise it is the molecule's left cap.
            final SuperatomSgroup prevResi = getConnectingResidue(left, 2);
            if (prevResi == null) {
                leftCap = left;
            } else {
                // prevResi ends the earlier part, so the linker is stored under it, the same as a
                // right-hand linker.
                chemLinkers.put(prevResi, left);
                // A traversed residue means its part is already built. Skipping it also ends
                // recursion on cyclic linkages.
                if (!traversedResidues.contains(prevResi)) {
                    sequences.putAll(buildSequencePart(prevResi, order - 1));
                }
            }
        }

        // Atoms between the last element and the next
        final SelectionMolecule right = traverseFrom(sequenceElements.get(sequenceElements.size() - 1), 2);

        if (right != null) {
            // Mirrors the left side: the linker must reach the next residue through its attachment
            // point 1.
            final SuperatomSgroup nextResi = getConnectingResidue(right, 1);
            if (nextResi == null) {
                rightCap = right;
            } else {
                chemLinkers.put(sequenceElements.get(sequenceElements.size() - 1), right);
                if (!traversedResidues.contains(nextResi)) {
                    sequences.putAll(buildSequencePart(nextResi, order + 1));
                }
            }
        }
        return sequences;
    }

    /**
     * Returns the visible residue bonded to the linker through the given attachment point, or null.
     */
    private SuperatomSgroup getConnectingResidue(SelectionMolecule chemLinker, int apNumberCondition) {
        for (final MolAtom atom : chemLinker.getAtomArray()) {
            for (int i = 0; i < atom.getBondCount(); ++i) {
                final MolBond bond = atom.getBond(i);
                final MolAtom other = bond.getOtherAtom(atom);

                SuperatomSgroup neighbor = null;
                // A contracted residue appears as its SgroupAtom. Otherwise the atom's attach
                // parent sgroup is taken.
                if (other instanceof SgroupAtom) {
                    neighbor = ((SgroupAtom) other).getSgroup();
                } else {
                    if (other.getAttachParentSgroup() instanceof SuperatomSgroup) {
                        neighbor = (SuperatomSgroup) other.getAttachParentSgroup();
                    }
                }
                if (neighbor != null) {
                    // The bond must be the very one at the requested attachment point. A bond to
                    // the same residue through another point, such as 3, does not match. The first
                    // match in atom and bond order is returned.
                    if (isVisibleResidue(neighbor)
                            && neighbor.getAttachmentPointOrders().contains(apNumberCondition)
                            && neighbor.getAttachmentPoint(apNumberCondition).getBond() == bond) {
                        return neighbor;
                    }
                }
            }
        }
        return null;
    }

    private Map<SuperatomSgroup, SelectionMolecule> collectCaps(List<SuperatomSgroup> sequenceElements) {
        final Map<SuperatomSgroup, SelectionMolecule> capMap = new HashMap<SuperatomSgroup, SelectionMolecule>();

        for (final SuperatomSgroup sgroup : sequenceElements) {
            // A residue without attachment point 3 has no cap. A null fragment, where point 3
            // bonds straight to a residue, leaves none either.
            if (sgroup.getAttachmentPointOrders().contains(3)) {
                final SelectionMolecule cap = traverseFrom(sgroup, 3);
                if (cap != null) {
                    capMap.put(sgroup, cap);
                }
            }
        }
        return capMap;
    }

    /**
     * @return the atoms between a residue and the next or previous element, not containing any atom that is
     * a member of a residue.
     */
    private SelectionMolecule traverseFrom(SuperatomSgroup sgroup, int attachmentPoint) {
        final MolAtom anchor = SequenceCleanerUtil.getVisibleAtom(sgroup, attachmentPoint);
        final MolBond breaker = sgroup.getAttachmentPoint(attachmentPoint).getBond();
        if (breaker != null) {
            // no bond at the attachment point means there is nothing to collect
            final MolAtom start = breaker.getOtherAtom(anchor);
            // A direct residue-to-residue bond yields no fragment.
            if (partOfSequence(start)) {
                return null;
            }
            // The anchor is excluded so the walk never crosses back over the breaker bond.
            return traverse(start, anchor);
        }
        return null;
    }

    // Breadth-first search
    private SelectionMolecule traverse(MolAtom start, MolAtom excludedAtom) {
        final SelectionMolecule fragment = new SelectionMolecule();
        final Queue<MolAtom> queue = new ArrayDeque<MolAtom>();
        queue.add(start);
        final Collection<MolAtom> visitedAtoms = new HashSet<MolAtom>();
        visitedAtoms.add(start);
        while (!queue.isEmpty()) {
            final MolAtom next = queue.poll();
            fragment.add(next, true);
            visitedAtoms.add(next);
            for (final MolAtom neighbor : next.getLigands()) {
                if (!visitedAtoms.contains(neighbor)) {
                    if (neighbor != excludedAtom) {
                        // Residue atoms stop the walk, so the fragment ends where the next residue
                        // begins.
                        if (!partOfSequence(neighbor)) {
                            queue.add(neighbor);
                            // Marked visited when queued, so each atom is queued once, even in
                            // rings.
                            visitedAtoms.add(neighbor);
                        }
                    }
                }
            }
        }
        return fragment;
    }

    /**
     * Checks whether the given atom belongs to a residue.
     */
    private boolean partOfSequence(MolAtom atom) {
        // True for the superatom of a visible residue or for an atom whose attach parent sgroup is
        // a visible residue.
        return (atom instanceof SgroupAtom && isVisibleResidue(((SgroupAtom) atom).getSgroup())) || isVisibleResidue(atom.getAttachParentSgroup());
    }

    /**
     * @return the elements of the sequence (not including their caps).
     */
    private List<SuperatomSgroup> collectSequenceElements(SuperatomSgroup start) {
        Map<SuperatomSgroup, Integer> sgroupMap = new HashMap<SuperatomSgroup, Integer>();
        // Walks right along attachment point 2 with orders 1, 2 and so on, then left along point 1
        // with -1, -2 and so on. The start keeps 0. For A-B-C started at B, sorting gives [A, B,
        // C].
        addSequenceElements(start, sgroupMap, 0, 2);
        addSequenceElements(start, sgroupMap, 0, 1);
        return sortIntoList(sgroupMap);
    }

    /**
     * @param sgroup   the sgroup to examine.
     * @param order    the order of the sgroup relative to the starting element.
     * @param leftOrRight the attachment point to follow: 2 goes to the right, 1 goes to the left.
     */
    private void addSequenceElements(Sgroup sgroup, Map<SuperatomSgroup, Integer> sgroupMap, int order, int leftOrRight) {
        if (isVisibleResidue(sgroup)) {
            final SuperatomSgroup elem = (SuperatomSgroup) sgroup;
            traversedResidues.add(elem);
            sgroupMap.put(elem, order);
            MolAtom elemAtom = SequenceCleanerUtil.getVisibleAtom(elem, leftOrRight);
            MolBond elemBond = elem.getAttachmentPoint(leftOrRight).getBond();
            if (elemBond != null) {
                MolAtom next = elemBond.getOtherAtom(elemAtom);
                Sgroup bondMember;
                if (next instanceof SgroupAtom) {
                    bondMember = ((SgroupAtom) next).getSgroup();
                } else {
                    bondMember = next.getAttachParentSgroup();
                }
                // A bond into an atom outside any superatom sgroup ends the walk. What lies beyond
                // it is left to the linker handling.
                if (bondMember instanceof SuperatomSgroup) {
                    // Stops at a residue already placed, so rings of residues end.
                    if (!traversedResidues.contains(bondMember)) {
                        addSequenceElements(bondMember, sgroupMap, leftOrRight == 2 ? order + 1 : order - 1, leftOrRight);
                    }
                }
            }
        }
    }

    private boolean isVisibleResidue(Sgroup sgroup) {
        // A residue is a visible superatom sgroup, with no superatom sgroup among its ancestors,
        // that has both attachment points 1 and 2. Null gives false.
        if (sgroup instanceof SuperatomSgroup
                && sgroup.isVisible()
                && !hasExpandableParent(sgroup)) {
            List<Integer> apOrders = ((SuperatomSgroup) sgroup).getAttachmentPointOrders();
            return apOrders.contains(1) && apOrders.contains(2);
        } else {
            return false;
        }
    }

    private boolean hasExpandableParent(Sgroup sgroup) {
        Sgroup parent = sgroup.getParentSgroup();
        // Checks every ancestor, not only the direct parent.
        return parent != null && (parent instanceof SuperatomSgroup || hasExpandableParent(parent));
    }

    /**
     * Sorts the keys of the map into a list according to their values.
     *
     * @param mapWithValuesAsOrders the map with the keys and their order as value.
     */
    private static <K> List<K> sortIntoList(final Map<K, Integer> mapWithValuesAsOrders) {
        final List<K> result = new ArrayList<K>(mapWithValuesAsOrders.keySet());
        // Collections.sort is stable, so equal orders keep the HashMap's iteration order, which is
        // not defined.
        Collections.sort(result, new Comparator<K>() {
            @Override
            public int compare(K o1, K o2) {
                return mapWithValuesAsOrders.get(o1).compareTo(mapWithValuesAsOrders.get(o2));
            }
        });
        return result;
    }

    /**
     * Marks the atoms of the molecule with atom properties according to their sequence,
     * residue, cap and linker, and returns the molecule.
     */
    Molecule getColoredMolecule() {
        for (int isequence = 0; isequence < getSequenceCount(); isequence++) {
            List<SuperatomSgroup> sequence = getSequence(isequence);
            for (int i = 0; i < sequence.size(); i++) {
                SuperatomSgroup sgroup = sequence.get(i);
                // Both the expanded graph and the superatom are tagged, so the tag holds in either
                // form. Residue 3 of sequence 0 gets "0,3", its cap "c:0,3", and the linker after
                // sequence 0 gets "l:0".
                mark(sgroup.getSgroupGraph(), isequence + "," + i);
                mark(sgroup.getSuperAtom(), isequence + "," + i);
                mark(getCap(isequence, i), "c:" + isequence + "," + i);
            }
            mark(getChemLinker(isequence), "l:" + isequence);
        }
        return molecule;
    }

    private void mark(final SelectionMolecule selection, final String prop) {
        if (selection == null) {
            return;
        }
        final MolAtom[] atoms = selection.getAtomArray();
        for (final MolAtom atom : atoms) {
            mark(atom, prop);
        }
    }

    private void mark(final MolAtom atom, final String prop) {
        String val = (String) atom.getProperty("s");
        if (val == null) {
            val = "";
        }
        // Appends with no separator. An atom tagged twice gets both tags run together, and calling
        // getColoredMolecule again appends every tag once more.
        atom.putProperty("s", val + prop);
    }
}
