/*
 * Splits the amino acid S-groups of a molecule into sequences by following each group's attachment
 * point 2 bond to the next group, and lays each sequence out in rows by y coordinate.
 * collectSequences first walks open chains from groups whose point 1 is free. findCyclicSequences
 * then builds sequences from the amino acids left over and rotates each to start at its longest
 * linking bond. Finally findSpikes merges later rows into an earlier one at nearly the same height
 * and drops emptied rows. All state lives in the Sequence objects passed around.
 */
package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.sgroup.sequence.Sequence;
import beldetia.struc.sgroup.sequence.SequenceContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequenceCollector {

    /**
     * Largest y difference at which two amino acids still share a row; e.g. y 1.0 and 1.3 differ
     * by 0.3 and stay together, while 1.0 and 1.5 differ by 0.5 and split.
     */
    private static double THRESHOLD = 0.4;

    /**
     * True only when the molecule has S-groups and each is a top-level amino acid group or has an
     * amino acid group as parent; a single other group makes it false.
     */
    public static boolean isSequence(Molecule molecule) {
        boolean sequence = molecule.getSgroupCount() != 0;

        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (!(sgroup instanceof AminoAcidSgroup) || sgroup.getParentSgroup() != null) {
                if (!(sgroup.getParentSgroup() != null && sgroup.getParentSgroup() instanceof AminoAcidSgroup)) {
                    sequence = false;
                    break;
                }
            }
        }
        return sequence;
    }

    public static SequenceContainer collectSequences(Molecule molecule) {
        SequenceContainer sequences = new SequenceContainer();

        List<AminoAcidSgroup> firstElements = findFirstElements(molecule);
        for (AminoAcidSgroup firstElement : firstElements) {
            Sequence sequence = new Sequence();
            findNextSequenceElement(firstElement, sequence);
            sequences.addSequence(sequence);
        }

        // Must follow the open-chain walks, since it compares the total amino acid count with what
        // they already cover.
        findCyclicSequences(molecule, sequences);

        for (Sequence sequenceItem : sequences) {
            findSpikes(sequenceItem);
            sequenceItem.sortRows();
        }

        return sequences;
    }

    /**
     * Takes the longest occupied bond at point 1 or 2 across all acids; the strict comparison
     * keeps the first of equal bonds and never picks a zero-length one.
     */
    private static MolBond findCyclicBond(Sequence sequence) {
        MolBond cyclicBond = null;
        double longestBondLength = 0;

        for (AminoAcidSgroup acid : sequence.getRowsList()) {
            if (acid.getAttachmentPointOrders().contains(1)) {
                AttachmentPoint ap1 = acid.getAttachmentPoint(1);
                if (!ap1.isFree() && (ap1.getBond().getLength() > longestBondLength)) {
                    longestBondLength = ap1.getBond().getLength();
                    cyclicBond = ap1.getBond();
                }
            }
            if (acid.getAttachmentPointOrders().contains(2)) {
                AttachmentPoint ap2 = acid.getAttachmentPoint(2);
                if (!ap2.isFree() && (ap2.getBond().getLength() > longestBondLength)) {
                    longestBondLength = ap2.getBond().getLength();
                    cyclicBond = ap2.getBond();
                }
            }
        }

        return cyclicBond;
    }

    private static void findCyclicSequences(Molecule molecule, SequenceContainer sequences) {
        int aminoAcidNumber = 0;
        for (Sgroup group : molecule.getSgroupArray()) {
            if (group instanceof AminoAcidSgroup) {
                aminoAcidNumber++;
            }
        }

        // Equal counts mean every amino acid already sits in an open chain.
        if (sequences.getAminoAcidCount() != aminoAcidNumber) {
            for (Sgroup group : molecule.getSgroupArray()) {
                // Skips groups the container already holds, including those reached by walks
                // earlier in this loop.
                if (group instanceof AminoAcidSgroup && !sequences.contains((AminoAcidSgroup) group)) {
                    Sequence sequence = new Sequence();
                    findNextSequenceElement((AminoAcidSgroup) group, sequence);
                    sequences.addSequence(sequence);
                    sortCyclicSequence(sequence);
                }
            }
        }
    }

    private static List<AminoAcidSgroup> findFirstElements(Molecule molecule) {
        List<AminoAcidSgroup> firstElements = new ArrayList<AminoAcidSgroup>();

        for (Sgroup sgroup : molecule.getSgroupArray()) {
            // A free point 1 marks a chain start, since no earlier group links into it.
            if (sgroup instanceof AminoAcidSgroup && ((AminoAcidSgroup) sgroup).getFreeAttachmentPointOrders().contains(1)) {
                firstElements.add((AminoAcidSgroup) sgroup);
            }
        }
        return firstElements;
    }

    private static void findNextSequenceElement(AminoAcidSgroup sgroup, Sequence sequence) {
        // Stops on a missing neighbour, on a group already in this sequence, which closes a ring,
        // and on a group lacking point 2, which is then not added. Recursion depth grows with
        // chain length.
        if (sgroup == null || sequence.contains(sgroup) || !sgroup.getAttachmentPointOrders().contains(2)) {
            return;
        }

        // The first group always opens a row; later ones open one only when their y jumps past
        // THRESHOLD from the previous group.
        if (sequence.getLastAminoAcid() == null || isNewRow(sequence.getLastAminoAcid(), sgroup)) {
            sequence.addEmptyRow();
        }

        sequence.addAminoAcid(sgroup);

        AttachmentPoint point = sgroup.getAttachmentPoint(2);

        if (!point.isFree()) {
            MolAtom otherAtom;
            // A contracted group's crossing bond ends at its superatom, an expanded one's at the
            // attachment atom, so the far end is taken from whichever is bonded.
            if (sgroup.isContracted()) {
                otherAtom = point.getBond().getOtherAtom(sgroup.getSuperAtom());
            } else {
                otherAtom = point.getBond().getOtherAtom(point.getAtom());
            }

            AminoAcidSgroup nextElement;
            if (otherAtom instanceof SgroupAtom) {
                nextElement = (AminoAcidSgroup) ((SgroupAtom) otherAtom).getSgroup();
            } else {
                nextElement = (AminoAcidSgroup) otherAtom.getAttachParentSgroup();
            }
            findNextSequenceElement(nextElement, sequence);
        }
    }

    private static boolean isNewRow(AminoAcidSgroup firstElement, AminoAcidSgroup secondElement) {
        boolean isNewRow = false;
        if (Math.abs(getYCoordinate(firstElement) - getYCoordinate(secondElement)) > THRESHOLD) {
            isNewRow = true;
        }

        return isNewRow;
    }

    private static double getYCoordinate(AminoAcidSgroup group) {
        double y;
        // An expanded group is placed by its point 1 atom, a contracted one by its superatom.
        if (group.isExpanded()) {
            assert (group.getAttachmentPointOrders().contains(1));
            AttachmentPoint point = group.getAttachmentPoint(1);
            y = point.getAtom().getY();
        } else {
            y = group.getSuperAtom().getY();
        }
        return y;
    }

    /**
     * Starts from the group whose point 1 holds the cyclic bond, so the walk along point 2 links
     * ends at the bond's other side; if atom1's group uses another order, atom2's group is taken.
     */
    private static void sortCyclicSequence(Sequence sequence) {
        MolBond cyclicBond = findCyclicBond(sequence);
        sequence.setCyclicBond(cyclicBond);
        if (cyclicBond == null) {
            return;
        }

        AminoAcidSgroup firstElement = getElement(cyclicBond.getAtom1());
        if (firstElement == null || SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(firstElement, cyclicBond).getOrder() != 1) {
            firstElement = getElement(cyclicBond.getAtom2());
        }

        // Without clearing, the walk would find the first group already present and stop at once.
        sequence.clearRows();

        findNextSequenceElement(firstElement, sequence);
    }

    private static AminoAcidSgroup getElement(MolAtom atom) {
        AminoAcidSgroup element;
        if (atom instanceof SgroupAtom) {
            element = (AminoAcidSgroup) ((SgroupAtom) atom).getSgroup();
        } else {
            element = (AminoAcidSgroup) atom.getAttachParentSgroup();
        }
        return element;
    }

    private static void findSpikes(Sequence sequence) {
        if (sequence.getRowCount() < 2) {
            return;
        }

        for (int rowIndex = 0; rowIndex < sequence.getRowCount(); rowIndex++) {
            List<AminoAcidSgroup> row = sequence.getRow(rowIndex);
            if (row.isEmpty()) {
                continue;
            }
            AminoAcidSgroup firstInRow = row.get(0);
            for (int secondIndex = rowIndex + 1; secondIndex < sequence.getRowCount(); secondIndex++) {
                List<AminoAcidSgroup> secondRow = sequence.getRow(secondIndex);
                if (secondRow.isEmpty()) {
                    continue;
                }
                // E.g. with rows 0, 1 and 2 where row 2 starts within THRESHOLD of row 0, rows 1
                // and 2 are appended to row 0 and emptied; the isEmpty checks skip them later.
                if (!isNewRow(firstInRow, secondRow.get(0))) {
                    joinRows(sequence, row, rowIndex, secondIndex + 1);
                }
            }
        }
        cleanSequence(sequence);
    }

    /**
     * Removes empty rows through the iterator; this relies on the Sequence iterator supporting
     * remove.
     */
    private static void cleanSequence(Sequence sequence) {
        Iterator<List<AminoAcidSgroup>> iterator = sequence.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Moves each row after firstRowIndex and before lastRowIndex into sequenceRow, then empties
     * it; rows keep their indices so the caller's loops stay valid.
     */
    private static void joinRows(Sequence sequence, List<AminoAcidSgroup> sequenceRow, int firstRowIndex, int lastRowIndex) {
        for (int nextRowIndex = firstRowIndex + 1; nextRowIndex < lastRowIndex; nextRowIndex++) {
            List<AminoAcidSgroup> nextRow = sequence.getRow(nextRowIndex);
            for (AminoAcidSgroup acid : nextRow) {
                sequence.addAminoAcidToRow(acid, sequenceRow);
            }
            nextRow.clear();
        }
    }
}
