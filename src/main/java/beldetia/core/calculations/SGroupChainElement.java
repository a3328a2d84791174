/*
 * Finds the neighbouring superatom groups of one superatom S-group in a chain, judged by the
 * attachment point orders on the bonds that join their superatoms. The constructor runs both scans
 * once, so the neighbours and bonds stay fixed afterwards and later changes to the molecule are
 * not seen. A link from this group's point 1 to the other group's point 2 gives the left
 * neighbour. A link from this group's point 2 to the other's point 1 gives the right neighbour.
 * Getters expose the neighbours, their bonds, end status and the longer of the two bonds.
 */
package beldetia.core.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

public class SGroupChainElement {
    private final SuperatomSgroup sasgroup;
    /**
     * Stay null when no bond matches; hasLeftGroup, isLeftEnd and their right-hand twins test
     * exactly this.
     */
    private SuperatomSgroup leftGroup, rightGroup;
    private MolBond leftBond, rightBond;

    /**
     * Pairs of orders a crossing bond must have, this group's first and the neighbour's second:
     * the left scan uses RIGHT_TO_LEFT (1 then 2), the right scan LEFT_TO_RIGHT (2 then 1).
     */
    private enum Directions {
        RIGHT_TO_LEFT(1, 2), LEFT_TO_RIGHT(2, 1);

        private final int from;
        private final int to;

        Directions(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }
    }

    public SGroupChainElement(SuperatomSgroup sasgroup) {
        this.sasgroup = sasgroup;
        initLeftGroup();
        initRightGroup();
    }

    private void initLeftGroup() {
        // Every bond is checked and each match overwrites the earlier one, so with several
        // matching bonds the last in bond order wins.
        for (int i = 0; i < sasgroup.getSuperAtom().getBondCount(); i++) {
            MolBond bond = sasgroup.getSuperAtom().getBond(i);
            // Takes the end that is not this superatom; a bond whose far end is an ordinary atom
            // is skipped, so only links between groups count.
            if ((bond.getAtom1() != sasgroup.getSuperAtom()) && (bond.getAtom1() instanceof SgroupAtom)) {
                initLeftFromOtherAtom(bond, (SgroupAtom) bond.getAtom1());
            } else if ((bond.getAtom2() != sasgroup.getSuperAtom()) && (bond.getAtom2() instanceof SgroupAtom)) {
                initLeftFromOtherAtom(bond, (SgroupAtom) bond.getAtom2());
            }
        }
    }

    private void initLeftFromOtherAtom(MolBond leftBond, SgroupAtom atom) {
        AttachmentPoint froma = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasgroup, leftBond);
        AttachmentPoint toa = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(atom.getSgroup(), leftBond);

        // A null point means the bond does not cross that group's boundary, and the bond is then
        // ignored.
        if (froma != null && toa != null) {

            if (froma.getOrder() == Directions.RIGHT_TO_LEFT.getFrom() && toa.getOrder() == Directions.RIGHT_TO_LEFT.getTo()) {
                leftGroup = atom.getSgroup();
                this.leftBond = leftBond;
            }
        }
    }

    private void initRightGroup() {
        // Same scan as initLeftGroup with the order test reversed; the two loops run independently
        // over all bonds.
        for (int i = 0; i < sasgroup.getSuperAtom().getBondCount(); i++) {
            MolBond bond = sasgroup.getSuperAtom().getBond(i);
            if ((bond.getAtom1() != sasgroup.getSuperAtom()) && (bond.getAtom1() instanceof SgroupAtom)) {
                initRightFromOtherAtom(bond, (SgroupAtom) bond.getAtom1());
            } else if ((bond.getAtom2() != sasgroup.getSuperAtom()) && (bond.getAtom2() instanceof SgroupAtom)) {
                initRightFromOtherAtom(bond, (SgroupAtom) bond.getAtom2());
            }
        }
    }

    private void initRightFromOtherAtom(MolBond rightBond, SgroupAtom atom) {
        AttachmentPoint froma = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sasgroup, rightBond);
        AttachmentPoint toa = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(atom.getSgroup(), rightBond);

        if (froma != null && toa != null) {
            if (froma.getOrder() == Directions.LEFT_TO_RIGHT.getFrom() && toa.getOrder() == Directions.LEFT_TO_RIGHT.getTo()) {
                rightGroup = atom.getSgroup();
                this.rightBond = rightBond;
            }
        }
    }

    public SuperatomSgroup getSgroup() {
        return sasgroup;
    }

    public SuperatomSgroup getLeftGroup() {
        return leftGroup;
    }

    public SuperatomSgroup getRightGroup() {
        return rightGroup;
    }

    public boolean hasLeftGroup() {
        return leftGroup != null;
    }

    public boolean hasRightGroup() {
        return rightGroup != null;
    }

    public boolean isLeftEnd() {
        return !hasLeftGroup();
    }

    public boolean isRightEnd() {
        return !hasRightGroup();
    }

    public MolBond getLeftBond() {
        return leftBond;
    }

    public MolBond getRightBond() {
        return rightBond;
    }

    /**
     * Compares by getLength; on equal lengths the right bond wins, e.g. 1.5 against 1.5 gives
     * rightBond. Null only when the group has neither neighbour, since each bond is set together
     * with its group.
     */
    public MolBond getLongerBond() {
        if (rightBond != null && leftBond == null) {
            return rightBond;
        } else if (leftBond != null && rightBond == null) {
            return leftBond;
        } else if (leftBond != null && rightBond != null) {
            if (leftBond.getLength() > rightBond.getLength()) {
                return leftBond;
            } else {
                return rightBond;
            }
        } else {
            return null;
        }
    }
}
