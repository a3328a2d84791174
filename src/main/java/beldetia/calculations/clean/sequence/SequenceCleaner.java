package beldetia.calculations.clean.sequence;

import beldetia.calculations.clean.fixers.MoleculeAdapter;
import beldetia.calculations.clean.fixers.collision.BondCollisionChecker;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Aligns sequences (linear chains of residues) and their chemical linkers. It is capable to wrap
 * sequences that has more than 20 residues. It does not work if there is a found branched sequence
 * where there is a residue that has more than 2 branches or branched sequence and it connects to a
 * space destroying residue.
 *
 */
public final class SequenceCleaner {

    private static final Logger LOGGER = Logger.getLogger(SequenceCleaner.class.getName());

    public static final double LINE_SPACING = 2.1;

    // number of residues on one line; longer sequences get wrapped.
    static final int MAX_LINE_LENGTH = 20;

    /** Caches the results of the discovery. */
    private final SequenceClassifier classifier;

    public SequenceCleaner(Molecule molecule) {
        classifier = new SequenceClassifier(molecule);
    }

    /** Aligns the linear sequences to a horizontal or vertical line depending on their structure. */
    public void clean() {
        // Reject before anything is measured or moved, so a molecule with an XC-state residue is
        // left untouched.
        if (hasGUIExpandedSgroup(classifier)) {
            throw new IllegalArgumentException("Sequence clean does not accept molecules "
                    + "with abbreviations in XC state.");
        }

        // When not cleanable, return without changes and without an exception.
        if (!cleanable()) {
            return;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Cleaning the sequences.");
        }

        // Every sequence gets its own layout first; alignSequences then moves whole sequences and
        // linkers relative to each other, reading those laid-out coordinates.
        for (int i = 0; i < classifier.getSequenceCount(); i++) {
            OneSequenceCleaner.cleanSequence(classifier, i);
        }
        alignSequences();

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Clean finished.");
        }
    }

    /** Checks whether sequences can be cleaned or not. */
    private boolean cleanable() {
        for (int i = 0; i < classifier.getSequenceCount(); i++) {
            List<SuperatomSgroup> sequence = classifier.getSequence(i);
            for (int j = 0; j < sequence.size(); j++) {
                SuperatomSgroup sgroup = sequence.get(j);
                for (AttachmentPoint ap : sgroup.getAttachmentPoints()) {
                    // Only bonded attachment points with order above 2 (branches) are checked;
                    // orders 1 and 2 are the chain's own left and right links.
                    if (ap.getOrder() > 2 && !ap.isFree()) {
                        MolBond bond = ap.getBond();
                        // The neighbor is the bond end that is neither inside the residue nor its
                        // super atom.
                        MolAtom neighbor =
                                !sgroup.contains(bond.getAtom1()) &&
                                !bond.getAtom1().equals(sgroup.getSuperAtom()) ?
                                        bond.getAtom1() : bond.getAtom2();
                        // A branch reaching any sequence or linker makes the whole molecule
                        // uncleanable.
                        if (isInLinkerOrSequence(neighbor)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /** Returns true if the given {@code atom} is in a linker or a sequence. */
    private boolean isInLinkerOrSequence(MolAtom atom) {
        for (int i = 0; i < classifier.getSequenceCount(); i++) {
            SelectionMolecule chemLinker = classifier.getChemLinker(i);
            if (chemLinker != null && chemLinker.contains(atom)) {
                return true;
            }
            for (SuperatomSgroup sgroup : classifier.getSequence(i)) {
                if (sgroup.contains(atom)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns the residues of the sequence if any of them collides with the part graph. */
    private List<SuperatomSgroup> getOverlappingResidues(SelectionMolecule mol,
            List<SuperatomSgroup> sequence) {
        List<SuperatomSgroup> rightOverlay = new ArrayList<>();
        for (SuperatomSgroup sgroup : sequence) {
            BondCollisionChecker<MoleculeAdapter> checker = new BondCollisionChecker<>();
            if (!checker.check(createAdapter(mol, sgroup))) {
                // Any single collision adds the whole sequence. The caller only tests for
                // emptiness, so duplicates from several colliding residues do not matter.
                rightOverlay.addAll(sequence);
            }
        }
        return rightOverlay;
    }

    /** Merges the sgroup, residue and the molecule and wraps it to a molecule adapter. */
    private MoleculeAdapter createAdapter(SelectionMolecule mol, SuperatomSgroup sgroup) {
        SelectionMolecule molRes = new SelectionMolecule();
        molRes.fuse(mol);
        // A contracted residue is checked as its super atom alone; an expanded one is checked with
        // its full graph.
        if (sgroup.isContracted()) {
            // a contracted residue is represented by its super atom
            molRes.add(sgroup.getSuperAtom());
        } else {
            molRes.fuse(sgroup.getSgroupGraph());
        }
        return new MoleculeAdapter(molRes);
    }

    /**
     * Aligns the linear sequences to a horizontal or vertical line depending on their structure.
     *
     * <p>A chemical linker is aligned to the previous sequence and the next sequence is aligned to
     * the linker. If a sequence is a multi-line sequence then it is tried to be aligned with as
     * many following chemical linkers and single line sequences as possible. If overlap is detected
     * due to the previous translation the overlapping parts are translated downwards.
     */
    private void alignSequences() {
        int lastSeqIndex = classifier.getSequenceCount() - 1;
        // Each step aligns sequence i's linker and sequence i + 1, so the last sequence is never a
        // start index. With zero or one sequence nothing is aligned.
        for (int i = 0; i < lastSeqIndex; i++) {
            // align the linker of the current sequence and the next sequence.
            alignNextChemLinkerAndSequence(i);

            // align further lines of wrapped sequences and following chemical linkers.
            if (isMultiLineSequence(i)) {
                // Valid only for wrapped sequences, which have more than MAX_LINE_LENGTH residues.
                double xLimit = getRightEndX(i);
                int nextSeqIndex = i + 1; // one ahead
                // This stops before the last sequence because aligning nextSeqIndex needs a
                // sequence after it. It also stops at a wrapped sequence or at one whose right end
                // passes xLimit.
                while (nextSeqIndex < lastSeqIndex && !isMultiLineSequence(nextSeqIndex) &&
                        isUnderSequenceLine(nextSeqIndex, xLimit)) {
                    alignNextChemLinkerAndSequence(nextSeqIndex);
                    nextSeqIndex++;
                }
                translateLastLineOfSequenceToFit(i, nextSeqIndex, xLimit);
                // The for loop's increment resumes at nextSeqIndex, so the sequence that stopped
                // the while loop has its own linker aligned next. Sequences already handled are
                // not aligned again.
                i = nextSeqIndex - 1;
            }
        }
    }

    /** Returns true if the next sequence is under the aligned sequences line. */
    private boolean isUnderSequenceLine(int sequenceIndex, double xLimit) {
        List<SuperatomSgroup> nextSequence = classifier.getSequence(sequenceIndex);
        SuperatomSgroup sgroup = nextSequence.get(nextSequence.size() - 1);
        MolAtom nextSequenceEnd = SequenceCleanerUtil.getVisibleAtom(sgroup, 2);
        // Attachment point 2 is the right side of the last residue.
        return nextSequenceEnd.getX() <= xLimit;
    }

    /** Returns the X coordinate of the right end of the first line of the sequence. */
    private double getRightEndX(int sequenceIndex) {
        MolAtom lineEnd = SequenceCleanerUtil.getVisibleAtom(
                classifier.getSequence(sequenceIndex).get(MAX_LINE_LENGTH - 1), 2);
        // The 1.54 offset is the same step used between an attachment atom and its bonded atom
        // elsewhere in this class.
        return lineEnd.getX() + 1.54;
    }

    /** Checks whether the given sequence is a wrapped sequence or not. */
    private boolean isMultiLineSequence(int sequenceIndex) {
        return classifier.getSequence(sequenceIndex).size() > MAX_LINE_LENGTH;
    }

    /** Aligns the chemical linker and the next sequence. */
    private void alignNextChemLinkerAndSequence(int sequenceIndex) {
        // translate the left end of the next linker to the right end of current sequence
        DPoint3 rightLineEnd = translateChemLinkerToLeftSequence(sequenceIndex);
        // rotate the linker to be parallel with the right end of the sequence.
        rotateChemLinker(sequenceIndex, rightLineEnd);
        // flip the linker so that its larger part is above the line, or back if it collides
        // with the residues.
        flipChemLinkerIfNecessary(sequenceIndex, rightLineEnd.y);
        // move the first residue of the next sequence to the right end of the linker.
        translateSequenceToLeftChemLinker(sequenceIndex + 1);
    }

    /**
     * Translates the last line of the sequence downwards, together with the linkers and
     * sequences in between.
     *
     * <p>The upper extent of the last line is compared with the upper extent of the following
     * chemical linkers and the first lines of the following sequences left of {@code xLimit}.
     * If the latter is larger, the parts are translated downwards by the difference.
     */
    private void translateLastLineOfSequenceToFit(int startIndex, int endIndex, double xLimit) {
        List<SuperatomSgroup> lastSeq = classifier.getSequence(startIndex);
        // Example: 45 residues gives 45 - 5 = 40, so the last line is 40..44. Exactly 40 gives 40,
        // which equals the size, so it drops to 20 (last line 20..39).
        int firstResidueOfLastLine = lastSeq.size() - lastSeq.size() % MAX_LINE_LENGTH;
        if (firstResidueOfLastLine == lastSeq.size()) {
            firstResidueOfLastLine -= MAX_LINE_LENGTH;
        }

        // using the 1 attachment point because it ignores the branched residues and this looks
        // to be better.
        double lowerEnd = SequenceCleanerUtil.getVisibleAtom(
                lastSeq.get(firstResidueOfLastLine), 1).getY();
        // get max upper exceeding length of the residues of 1 line.
        double maxUpperExtent =
                getMaxUpperExtent(startIndex, firstResidueOfLastLine, lastSeq.size(), lowerEnd);
        // The last line's own height is the baseline; only parts reaching higher than it cause a
        // shift.
        double maxTotalExtent = maxUpperExtent;
        for (int i = startIndex; i < endIndex; i++) {
            // get max upper exceeding length of the chemical linkers and the first line of
            // the next sequence.
            double extent =
                    Math.max(findMaxYWithXLimit(classifier.getChemLinker(i).getAtomArray(),xLimit) -
                            lowerEnd, getMaxUpperExtent(i + 1, 0, MAX_LINE_LENGTH, lowerEnd,
                            xLimit));
            maxTotalExtent = Math.max(maxTotalExtent, extent);
        }
        // moves the last line of the sequences to the bottom so that there won't be any
        // overlapping part.
        if (maxTotalExtent > maxUpperExtent) {
            // A negative y moves downward by the excess. Example: own extent 3.0 and linker extent
            // 5.0 give a shift of -2.0.
            DPoint3 trl = new DPoint3(0, maxUpperExtent - maxTotalExtent, 0);

            // The last line, the linkers and the following sequences (from residue 0) all get the
            // same shift, so their relative alignment is kept.
            translate(startIndex, firstResidueOfLastLine, trl);
            for (int i = startIndex; i < endIndex; i++) {
                SequenceCleanerUtil.translateAtoms(classifier.getChemLinker(i).getAtomArray(), trl);
                translate(i + 1, 0, trl);
            }
        }
    }

    /** Returns the upper exceeding part of the residue and its nucleobase in Y direction. */
    private double getMaxUpperExtent(int sequenceId, int firstIndexOnLine, int nextLineStart,
            double lowerEnd) {
        List<SuperatomSgroup> sequence = classifier.getSequence(sequenceId);
        // Starting from lowerEnd keeps the result at 0 or above, even when nothing is measured.
        double maxUpperExtent = lowerEnd;
        // nextLineStart may exceed the sequence size; the size bound stops the loop.
        for (int i = firstIndexOnLine; i < nextLineStart && i < sequence.size(); i++) {
            // When a cap exists, only its atoms are measured. A contracted residue without a cap
            // adds nothing.
            SelectionMolecule cap = classifier.getCap(sequenceId, i);
            if (cap == null) {
                if (sequence.get(i).isExpanded()) {
                    maxUpperExtent =
                            Math.max(maxUpperExtent, findMaxY(sequence.get(i).getAtomArray()));
                }
            } else {
                maxUpperExtent = Math.max(maxUpperExtent, findMaxY(cap.getAtomArray()));
            }
        }
        return maxUpperExtent - lowerEnd;
    }

    /** Returns the upper exceeding part under the <code>xLimit</code> of the residue and its
     * nucleobase in Y direction. */
    private double getMaxUpperExtent(int sequenceId, int firstIndexOnLine, int nextLineStart,
            double lowerEnd, double xLimit) {
        List<SuperatomSgroup> sequence = classifier.getSequence(sequenceId);
        double maxUpperExtent = lowerEnd;
        for (int i = firstIndexOnLine; i < nextLineStart && i < sequence.size(); i++) {
            SelectionMolecule cap = classifier.getCap(sequenceId, i);
            if (cap == null) {
                if (sequence.get(i).isExpanded()) {
                    maxUpperExtent = Math.max(maxUpperExtent,
                            findMaxYWithXLimit(sequence.get(i).getAtomArray(), xLimit));
                }
            } else {
                maxUpperExtent =
                        Math.max(maxUpperExtent, findMaxYWithXLimit(cap.getAtomArray(), xLimit));
            }
        }
        return maxUpperExtent - lowerEnd;
    }

    private static double findMaxYWithXLimit(MolAtom[] atomArray, double xLimit) {
        // -Double.MAX_VALUE, not Double.MIN_VALUE (which is positive), so any coordinate wins. An
        // empty or fully excluded array returns it unchanged.
        double max = -Double.MAX_VALUE;
        for (MolAtom a : atomArray) {
            if (a.getX() <= xLimit) {
                max = Math.max(a.getY(), max);
            }
        }
        return max;
    }

    private static double findMaxY(MolAtom[] atomArray) {
        double max = -Double.MAX_VALUE;
        for (MolAtom a : atomArray) {
            max = Math.max(a.getY(), max);
        }
        return max;
    }

    /** Flips the chemical linker over the horizontal line if necessary. */
    private void flipChemLinkerIfNecessary(int sequenceIndex, double lineHeight) {
        SelectionMolecule chemLinker = classifier.getChemLinker(sequenceIndex);
        DPoint3[] enclosingCube = chemLinker.getEnclosingCube();
        // This flips when more of the linker lies below the line than above it. Example: line at 0
        // and y from -3 to 1 gives 1 above and 3 below, so it flips.
        if (enclosingCube[1].y - lineHeight < lineHeight - enclosingCube[0].y) {
            SequenceCleanerUtil.flip(chemLinker, lineHeight);
        }

        // if the linker collides with the residues of the sequence, flip it back.
        if (!getOverlappingResidues(chemLinker, classifier.getSequence(sequenceIndex)).isEmpty()) {
            SequenceCleanerUtil.flip(chemLinker, lineHeight);
        }
    }

    /** Translates the first residue of the <code>sequence</code> to the right end of
     * the <code>chemLink</code>. */
    private void translateSequenceToLeftChemLinker(int sequenceIndex) {
        SuperatomSgroup firstResidue = classifier.getSequence(sequenceIndex).get(0);
        // the first residue available atom
        MolAtom sequenceStartResAttachment = SequenceCleanerUtil.getVisibleAtom(firstResidue, 1);
        MolAtom resAvailableLigand = firstResidue.getAttachmentPoint(1).getBond().
                getOtherAtom(sequenceStartResAttachment);

        // align the sequence with the chemical linker
        DPoint3 trl = DPoint3.subtract(new DPoint3(resAvailableLigand.getX()
                + 1.54, resAvailableLigand.getY(), 0),
                sequenceStartResAttachment.getLocation());
        translate(sequenceIndex, 0, trl);

        // Must follow the translation, since the distances are measured at the new position.
        fixCollisionAfterSequenceTranslation(sequenceStartResAttachment, resAvailableLigand);
    }

    /**
     * Rotates the ligands of <code>phosphatesLigand</code> that are too close to
     * <code>sequenceStartPm</code> around <code>phosphatesLigand</code> by -90 degrees.
     *
     * @param sequenceStartPm
     *         phosphate of the first residue of a sequence
     * @param phosphatesLigand
     *         the other atom of the phosphate (that also attached to the linker)
     */
    private void fixCollisionAfterSequenceTranslation(MolAtom sequenceStartPm,
            MolAtom phosphatesLigand) {
        for (MolAtom ligand : phosphatesLigand.getLigands()) {
            // Only other ligands of the linker atom are tested; the residue's own attachment atom
            // is skipped.
            if (ligand != sequenceStartPm &&
                    ligand.getLocation().distance(sequenceStartPm.getLocation()) < 0.77 * 0.5) {
                // 0.77 * 0.5 : minimum distance of two atoms (Oxygens)
                CTransform3D rot = new CTransform3D();
                // Rotates a quarter turn about the z axis around the linker atom.
                rot.setRotation(0, 0, 1, -Math.PI / 2);
                rot.setRotationCenter(phosphatesLigand.getLocation());
                ligand.transform(rot, false);
            }
        }
    }

    /** Translates the <code>phosphateAtom</code> bond to the right end of the
     * <code>chemLink</code>. */
    private DPoint3 translateChemLinkerToLeftSequence(int sequenceIndex) {
        List<SuperatomSgroup> currSequence = classifier.getSequence(sequenceIndex);
        SuperatomSgroup lastResidue = currSequence.get(currSequence.size() - 1);
        // the connection interface on the right side of the currSeq
        MolAtom phosphateAtom = SequenceCleanerUtil.getVisibleAtom(lastResidue, 2);
        MolAtom currSequenceEnd = lastResidue.getAttachmentPoint(2).getBond().
                getOtherAtom(phosphateAtom);

        // Example: an attachment atom at (10, 2) gives the point (11.54, 2). The linker's bonded
        // atom is moved there, and that point is also the rotation center and flip line.
        DPoint3 rightLineEnd =
                new DPoint3(phosphateAtom.getX() + 1.54,
                        phosphateAtom.getY(), 0);
        SequenceCleanerUtil.translateAtoms(classifier.getChemLinker(sequenceIndex).getAtomArray(),
                DPoint3.subtract(rightLineEnd, currSequenceEnd.getLocation()));
        return rightLineEnd;
    }

    /** Rotates the chemical linker so it gets parallel with the horizontal line of
     * the next aligned sequence. */
    private void rotateChemLinker(int sequenceIndex, DPoint3 rightLineEnd) {
        List<SuperatomSgroup> nextSequence = classifier.getSequence(sequenceIndex + 1);
        SuperatomSgroup nextSequenceFirstRes = nextSequence.get(0);
        MolAtom nextSequenceFirstResAvailable = SequenceCleanerUtil.getVisibleAtom(
                nextSequenceFirstRes, 1);
        MolAtom phosporusNexSequenceAtom = nextSequenceFirstRes.
                getAttachmentPoint(1).getBond().getOtherAtom(nextSequenceFirstResAvailable);
        // rotate the link so that when it moved to the right position to not destroy the
        // sequence alignment
        CTransform3D rotMtx = SequenceCleanerUtil.getRotationToAlignHorizontally(rightLineEnd,
                phosporusNexSequenceAtom.getLocation());
        // Must run after the translation, because the rotation center is the translated attachment
        // point. It must also run before translateSequenceToLeftChemLinker, which reads the final
        // linker position.
        classifier.getChemLinker(sequenceIndex).transform(rotMtx);
    }

    /**
     * Translates the searched part of a sequence.
     *
     * @param fromIndexInclusive the starting index of the sequence where it should be translated
     */
    private void translate(int sequenceIndex, int fromIndexInclusive, DPoint3 trl) {
        List<SuperatomSgroup> sequence = classifier.getSequence(sequenceIndex);
        for (int i = fromIndexInclusive; i < sequence.size(); i++) {
            SuperatomSgroup sgroup = sequence.get(i);
            // An expanded residue moves all its atoms; a contracted one moves only its super atom.
            if (sgroup.isExpanded()) {
                SequenceCleanerUtil.translateAtoms(sgroup.getAtomArray(), trl);
            } else {
                SequenceCleanerUtil.translateAtom(sgroup.getSuperAtom(), trl);
            }

            SelectionMolecule capLinker = classifier.getCap(sequenceIndex, i);
            if (capLinker != null) {
                SequenceCleanerUtil.translateAtoms(capLinker.getAtomArray(), trl);
            }
        }
        // The right cap belongs only to the last sequence and follows it even on a partial
        // translation.
        if (sequenceIndex == classifier.getSequenceCount() - 1) {
            // the last sequence
            SelectionMolecule rightCap = classifier.getRightCap();
            if (rightCap != null) {
                SequenceCleanerUtil.translateAtoms(rightCap.getAtomArray(), trl);
            }
        }
    }

    /** Checks if the sgroups of the sequences has GUI expanded part. */
    private static boolean hasGUIExpandedSgroup(SequenceClassifier cls) {
        for (int i = 0; i < cls.getSequenceCount(); i++) {
            List<SuperatomSgroup> sequence = cls.getSequence(i);
            for (SuperatomSgroup sgroup : sequence) {
                // 3: XC (GUI expanded) state
                if (sgroup.getXState() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSequences() {
        return classifier.getSequenceCount() > 0;
    }
}
