/*
 * Places the residues of one sequence into rows of at most 20, left to right, with each row below
 * the previous one, moving the atoms in place. For each residue it gathers the residue and its
 * caps into one selection. It moves attachment point 1 to the current row position, turns the
 * residue so attachment point 2 lies on the row's horizontal line, turns its caps, and may mirror
 * it about that line. The vertical extents of a row's residues are merged; the finished row is
 * lowered by its largest upper extent, and the next base line is set below it. The chainLeftEndX
 * and yShift fields carry this layout state from row to row.
 */
package beldetia.calculations.clean.sequence;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lays out the residues of one sequence in horizontal rows.
 */
final class OneSequenceCleaner {

    /**
     * Because we deal with residues of different size,
     * we have to go through them twice: 1st set their orientation and collect their extents,
     * and then shift them in possibly different distances according to the collected extents.
     */
    private static class Extent {
        /**
         * Small tolerance so that rounding errors at the base line do not trigger the alignment
         * exception.
         */
        private static final double NEGATIVE_EPSILON = -0.01;

        // extent towards higher y coordinates
        double upper;

        // extent towards lower y coordinates
        double lower;

        Extent(double upper, double lower) {
            // Both distances are measured from the base line, so a value below -0.01 means the
            // base line does not lie within the residue's vertical span.
            if (upper < NEGATIVE_EPSILON
                    || lower < NEGATIVE_EPSILON) {
                throw new IllegalStateException("SequenceElement should be aligned with the backbone.");
            }
            this.upper = upper;
            this.lower = lower;
        }

        /**
         * Takes the maximum of each component separately, which folds each residue's extent into
         * the row's extent. Starting from (0, 0) keeps the results non-negative.
         */
        public static Extent max(Extent a, Extent b) {
            return new Extent(Math.max(a.upper, b.upper), Math.max(a.lower, b.lower));
        }
    }

    /**
     * Horizontal gap between one residue's attachment point 2 atom and the next residue's left
     * position. It is also the distance at which the carbonyl oxygen is placed below its carbon.
     */
    private static final double X_SHIFT = 1.54;

    private static final double EPSILON = 0.001;

    private final int sequenceIndex;

    private final List<SuperatomSgroup> sequence;

    private final SequenceClassifier classifier;

    /**
     * Every row starts at this x, which is read from the first residue's left atom before anything
     * is moved.
     */
    private double chainLeftEndX;

    /**
     * Base line y of the row being laid out; it is lowered after each row.
     */
    private double yShift;

    /**
     * Entry point. The sequence must not be empty, because its first residue gives the starting
     * point.
     */
    static void cleanSequence(SequenceClassifier classifier, int sequenceIndex) {
        new OneSequenceCleaner(classifier, sequenceIndex).cleanSequence();
    }

    private OneSequenceCleaner(SequenceClassifier classifier, int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
        this.sequence = classifier.getSequence(sequenceIndex);
        this.classifier = classifier;
    }

    private void cleanSequence() {
        MolAtom leftEnd = SequenceCleanerUtil.getVisibleAtom(sequence.get(0), 1);
        yShift = leftEnd.getY();
        chainLeftEndX = leftEnd.getX();
        // Each row holds 20 residues; for example, 45 residues give rows starting at indexes 0, 20
        // and 40.
        for (int i = 0; i < sequence.size(); i += 20) {
            cleanARow(i);
        }
    }

    /**
     * @param firstRowIndex the index of the leftmost element to clean.
     */
    private void cleanARow(int firstRowIndex) {
        double xShift = chainLeftEndX;
        Extent maxExtent = new Extent(0.0, 0.0);

        final Collection<SelectionMolecule> residuesFromLine = new ArrayList<SelectionMolecule>();

        for (int resiIndex = firstRowIndex; resiIndex < firstRowIndex + 20 && resiIndex < sequence.size(); ++resiIndex) {
            SelectionMolecule residueWithCaps = createResidueWithCaps(resiIndex);
            // The order matters. The residue is moved before its caps are turned, because the turn
            // is centered on the residue's moved attachment atom. The extent is taken after both
            // steps, so the caps count toward it.
            transformResidueWithCaps(resiIndex, xShift, residueWithCaps);
            transformCaps(resiIndex);
            final Extent extent = getExtentAndFlipIfNecessary(resiIndex, residueWithCaps, yShift);
            maxExtent = Extent.max(extent, maxExtent);
            residuesFromLine.add(residueWithCaps);
            // Read from the moved and possibly mirrored attachment point 2 atom, so a wider
            // residue pushes the next one further right.
            xShift = getNextResidueLeftEnd(resiIndex);
        }
        // Lowering the row by its highest upper extent keeps its top at the old base line. For
        // example, with base y 0, upper 1.0 and lower 0.5, the row's line moves to -1.0 and the
        // next base goes to -3.6. This leaves 2.1 between this row's bottom and the next row's top
        // once that row is lowered too.
        shiftLine(residuesFromLine, -maxExtent.upper);
        yShift -= 2.1 + maxExtent.upper + maxExtent.lower;
    }

    /**
     * @param resiIndex Index of the residue inside the sequence (not line)
     */
    private void transformCaps(int resiIndex) {
        final SuperatomSgroup sgroup = sequence.get(resiIndex);

        // cap of a contracted residue
        if (sgroup.isContracted()) {
            final SelectionMolecule cap = classifier.getCap(sequenceIndex, resiIndex);
            if (cap != null) {
                // Applies to contracted residues only. An expanded residue's cap has already
                // followed the residue's rotation, because it was fused into the same selection.
                // Here the cap bond is turned to point straight up.
                rotateCap(sgroup, cap, 3, Math.PI / 2);
            }
        }
        // very first or last cap
        if (isVeryFirstResidue(resiIndex)) {
            final SelectionMolecule leftCap = classifier.getLeftCap();
            if (leftCap != null) {
                // The left cap is turned to point left (angle PI) and the right cap to point right
                // (angle 0), continuing the row's horizontal line.
                rotateCap(sgroup, leftCap, 1, Math.PI);
            }
        }
        if (isVeryLastResidue(resiIndex)) {
            SelectionMolecule rightCap = classifier.getRightCap();
            if (rightCap != null) {
                rotateCap(sgroup, rightCap, 2, 0.0);
            }
        }
    }

    private void transformResidueWithCaps(int resiIndex, double xShift, SelectionMolecule residue) {
        final SuperatomSgroup sgroup = sequence.get(resiIndex);
        final DPoint3 targetLeftPosition = new DPoint3(xShift, yShift, 0.0);
        if (sgroup.isExpanded()) {
            final DPoint3 sgroupLeftPosition = sgroup.getAttachmentPoint(1).getAtom().getLocation();
            // Translation comes first, so attachment point 1 sits on the target. The rotation
            // about that target then brings attachment point 2 to the same y.
            SequenceCleanerUtil.translateAtoms(residue.getAtomArray(), DPoint3.subtract(targetLeftPosition, sgroupLeftPosition));
            final CTransform3D rotation = SequenceCleanerUtil.getRotationToAlignHorizontally(targetLeftPosition, sgroup.getAttachmentPoint(2).getAtom().getLocation());
            residue.transform(rotation);
        } else {
            // A contracted residue is moved by its superatom, which is its only atom apart from
            // the caps.
            SequenceCleanerUtil.translateAtoms(residue.getAtomArray(), DPoint3.subtract(targetLeftPosition, sgroup.getSuperAtom().getLocation()));
        }

    }

    private SelectionMolecule createResidueWithCaps(int resiIndex) {
        final SelectionMolecule residue = new SelectionMolecule();
        final SuperatomSgroup sgroup = sequence.get(resiIndex);
        if (sgroup.isExpanded()) {
            residue.fuse(sgroup.getSgroupGraph(), false);
        } else {
            // a contracted residue is represented by its superatom only
            residue.add(sgroup.getSuperAtom());
        }

        // cap of the residue
        final SelectionMolecule cap = classifier.getCap(sequenceIndex, resiIndex);
        if (cap != null) {
            residue.fuse(cap, false);
            // The bond at the attachment point is added together with the cap, so the selection
            // holds the bond as well as its two ends.
            residue.add(sgroup.getAttachmentPoint(3).getBond());
        }
        // very first or last cap
        if (isVeryFirstResidue(resiIndex)) {
            final SelectionMolecule leftCap = classifier.getLeftCap();
            if (leftCap != null) {
                residue.fuse(leftCap, false);
                residue.add(sgroup.getAttachmentPoint(1).getBond());
            }
        }
        if (isVeryLastResidue(resiIndex)) {
            SelectionMolecule rightCap = classifier.getRightCap();
            if (rightCap != null) {
                residue.fuse(rightCap, false);
                residue.add(sgroup.getAttachmentPoint(2).getBond());
            }
        }
        return residue;
    }

    private boolean isVeryLastResidue(int resiIndex) {
        // The left and right caps belong to the whole molecule. They are therefore attached only
        // to the first residue of sequence 0 and the last residue of the last sequence.
        return sequenceIndex == (classifier.getSequenceCount() - 1) && resiIndex == sequence.size() - 1;
    }

    private boolean isVeryFirstResidue(int resiIndex) {
        return sequenceIndex == 0 && resiIndex == 0;
    }

    private double getNextResidueLeftEnd(int resiIndex) {
        MolAtom rightAnchor = SequenceCleanerUtil.getVisibleAtom(sequence.get(resiIndex), 2);
        return rightAnchor.getX() + X_SHIFT;
    }

    /**
     * For amino acids it also moves the carbonyl oxygen to be below the carbon of the carbonyl group.
     *
     * @param baseY      the y coordinate of the base line (containing the anchor atoms).
     */
    private Extent getExtentAndFlipIfNecessary(int resiIndex, SelectionMolecule residue, double baseY) {
        final SuperatomSgroup sgroup = sequence.get(resiIndex);

        // A contracted residue without caps is a single atom, so it adds nothing above or below
        // the line.
        if (residue.getAtomCount() == 1) {
            // a single atom has no extent
            return new Extent(0.0, 0.0);
        }
        final DPoint3[] enclosingCube = residue.getEnclosingCube();
        final double topY = enclosingCube[0].y;
        final double bottomY = enclosingCube[1].y;
        // A contracted amino acid goes the general way, because only its superatom is in the
        // selection.
        if (sgroup.isExpanded() && sgroup instanceof AminoAcidSgroup) {
            return fixAminoAcid(residue, baseY, (AminoAcidSgroup) sgroup, topY, bottomY);
        } else {
            return fixGeneralResidue(residue, baseY, topY, bottomY);
        }
    }

    private Extent fixGeneralResidue(SelectionMolecule residue, double baseY, double topY, double bottomY) {
        // The residue is mirrored when more of it lies on the topY side of the line than on the
        // bottomY side. In both branches, upper receives the larger of the two distances. For
        // example, with base 0, topY -2 and bottomY 1, the distances are 2 and 1, so the residue
        // is mirrored and the extent is (2, 1).
        if (baseY - topY > bottomY - baseY) {
            SequenceCleanerUtil.flip(residue, baseY);
            return new Extent(baseY - topY, bottomY - baseY);
        } else {
            return new Extent(bottomY - baseY, baseY - topY);
        }
    }

    private Extent fixAminoAcid(SelectionMolecule residue, double baseY, AminoAcidSgroup sgroup, double topY, double bottomY) {
        MolAtom downwardsOxygen = findDownwardsOxygen(sgroup);
        if (downwardsOxygen == null) {
            return fixGeneralResidue(residue, baseY, topY, bottomY);
        } else {
            double htDownExtent = bottomY - baseY;
            // If the oxygen is the only atom beyond the base line, the residue stays as it is;
            // otherwise it is mirrored about the line. The oxygen is then set directly below its
            // carbon, which makes the lower extent exactly X_SHIFT.
            if (hasOtherAtomBelowBackbone(sgroup, downwardsOxygen, baseY)) {
                SequenceCleanerUtil.flip(residue, baseY);
                htDownExtent = baseY - topY;
            }
            // The oxygen's first bond is taken as its bond to the carbonyl carbon.
            final MolAtom c = downwardsOxygen.getBond(0).getOtherAtom(downwardsOxygen);
            downwardsOxygen.setXY(c.getX(), c.getY() - X_SHIFT);
            return new Extent(htDownExtent, X_SHIFT);
        }
    }

    private static boolean hasOtherAtomBelowBackbone(AminoAcidSgroup sgroup, MolAtom downwardsOxygen, double baseY) {
        for (MolAtom atom : sgroup.getAtomArray()) {
            // EPSILON keeps atoms that lie on the base line from counting as below it. Only the
            // sgroup's own atoms are checked, not its caps.
            if (atom != downwardsOxygen
                    && atom.getY() < baseY - EPSILON) {
                return true;
            }
        }
        return false;
    }

    private static MolAtom findDownwardsOxygen(final AminoAcidSgroup sgroup) {
        // The carbonyl carbon is the attachment point 2 atom. Its bond through that point is
        // skipped, and the first double bond to an atom with atomic number 8 gives the result; if
        // there is none, the result is null.
        final MolAtom carbonylC = sgroup.getAttachmentPoint(2).getAtom();
        final MolBond carbonylBond = sgroup.getAttachmentPoint(2).getBond();
        for (MolBond bond : carbonylC.getBondArray()) {
            // double bond
            if (bond != carbonylBond
                    && bond.getType() == 2) {
                final MolAtom o = bond.getOtherAtom(carbonylC);
                if (o.getAtno() == 8) {
                    return o;
                }
            }
        }
        return null;
    }

    /**
     * Only y changes, so horizontal positions are kept.
     */
    private static void shiftLine(Collection<SelectionMolecule> residues, double yShift) {
        for (final SelectionMolecule residue : residues) {
            for (final MolAtom atom : residue.getAtomArray()) {
                atom.setY(atom.getY() + yShift);
            }
        }
    }

    private static void rotateCap(SuperatomSgroup sgroup, SelectionMolecule cap, final int attPointNo, double angleOfVectorAfterRotation) {
        final AttachmentPoint contractedCapAP = sgroup.getAttachmentPoint(attPointNo);
        // For a contracted residue the center is the superatom; otherwise it is the residue atom
        // at the attachment point. The other end of that point's bond is the cap atom.
        final MolAtom rotationCenter = sgroup.isContracted() ? sgroup.getSuperAtom() : contractedCapAP.getAtom();
        final MolAtom left = contractedCapAP.getBond().getOtherAtom(rotationCenter);
        final CTransform3D rotation = new CTransform3D();
        final DPoint3 vector = DPoint3.subtract(left.getLocation(), rotationCenter.getLocation());
        // Rotates about the z axis by the target angle minus the current angle of the
        // center-to-cap vector. For example, a cap straight below (vector (0, -1), angle -PI/2)
        // with target PI/2 is rotated by PI, which puts it straight above.
        rotation.setRotation(0.0, 0.0, 1.0, angleOfVectorAfterRotation - Math.atan2(vector.y, vector.x));
        rotation.setRotationCenter(rotationCenter.getLocation());
        cap.transform(rotation);
    }
}
