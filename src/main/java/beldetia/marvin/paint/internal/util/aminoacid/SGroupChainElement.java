/*
 * Finds, for one superatom S-group, its left and right neighbour groups and the bonds to them by
 * matching attachment point orders across each crossing bond. Both searches run in the
 * constructor, so the links are set when the element is built. DefaultSGroupChain then walks these
 * links to build chains and uses the bond lengths to pick a ring's ends.
 */
package beldetia.marvin.paint.internal.util.aminoacid;

import beldetia.struc.MolBond;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

public class SGroupChainElement {

	private final SuperatomSgroup sgroup;

	/**
	 * Left and right links stay null when no bond qualifies; when several bonds qualify, the last
	 * one in the superatom's bond order wins.
	 */
	private SuperatomSgroup leftGroup;
	private MolBond leftBond;

	private SuperatomSgroup rightGroup;
	private MolBond rightBond;

	public SGroupChainElement(SuperatomSgroup sgroup) {
		this.sgroup = sgroup;
		findLeftLinks();
		findRightLinks();
	}

	private void findLeftLinks() {
		MolBond bond;
		for (int i = 0; i < sgroup.getSuperAtom().getBondCount(); i++) {
			bond = sgroup.getSuperAtom().getBond(i);
			// The end that is not this superatom is the neighbour, and it is checked only if it is
			// an S-group atom.
			if (bond.getAtom1() != sgroup.getSuperAtom() && bond.getAtom1() instanceof SgroupAtom) {
				checkLeftBond(bond, (SgroupAtom) bond.getAtom1());
			} else if (bond.getAtom2() != sgroup.getSuperAtom() && bond.getAtom2() instanceof SgroupAtom) {
				checkLeftBond(bond, (SgroupAtom) bond.getAtom2());
			}
		}
	}

	private void checkLeftBond(MolBond bond, SgroupAtom atom) {
		AttachmentPoint atpCurrent = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroup, bond);
		AttachmentPoint atpLeft = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(atom.getSgroup(), bond);

		// A left link needs attachment point 1 on this group and point 2 on the neighbour, both
		// for this bond.
		if (atpCurrent != null && atpLeft != null && atpCurrent.getOrder() == Directions.RIGHT_TO_LEFT.getFrom()
				&& atpLeft.getOrder() == Directions.RIGHT_TO_LEFT.getTo()) {
			leftGroup = atom.getSgroup();
			leftBond = bond;
		}
	}

	private void findRightLinks() {
		MolBond bond;
		for (int i = 0; i < sgroup.getSuperAtom().getBondCount(); i++) {
			bond = sgroup.getSuperAtom().getBond(i);
			if (bond.getAtom1() != sgroup.getSuperAtom() && bond.getAtom1() instanceof SgroupAtom) {
				checkRightBond(bond, (SgroupAtom) bond.getAtom1());
			} else if (bond.getAtom2() != sgroup.getSuperAtom() && bond.getAtom2() instanceof SgroupAtom) {
				checkRightBond(bond, (SgroupAtom) bond.getAtom2());
			}
		}
	}

	private void checkRightBond(MolBond bond, SgroupAtom atom) {
		AttachmentPoint atpCurrent = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroup, bond);
		AttachmentPoint atpRight = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(atom.getSgroup(), bond);

		// A right link is the reverse, point 2 here and point 1 on the neighbour, so A's right
		// link and B's left link describe the same bond.
		if (atpCurrent != null && atpRight != null && atpCurrent.getOrder() == Directions.LEFT_TO_RIGHT.getFrom()
				&& atpRight.getOrder() == Directions.LEFT_TO_RIGHT.getTo()) {
			rightGroup = atom.getSgroup();
			rightBond = bond;
		}
	}

	public SuperatomSgroup getSgroup() {
		return sgroup;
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
	 * Returns the only bond when one exists, the longer of two, the right bond when both lengths
	 * are equal, and null for a group with no links.
	 */
	public MolBond getLongerBond() {
		if ((rightBond != null) && (leftBond == null)) {
			return rightBond;
		} else if ((leftBond != null) && (rightBond == null)) {
			return leftBond;
		} else if ((leftBond != null) && (rightBond != null)) {
			if (leftBond.getLength() > rightBond.getLength()) {
				return leftBond;
			} else {
				return rightBond;
			}
		}
		return null;
	}

	/**
	 * Attachment point orders per direction: RIGHT_TO_LEFT needs 1 on this group and 2 on the
	 * neighbour, LEFT_TO_RIGHT the reverse.
	 */
	private enum Directions {
		RIGHT_TO_LEFT(1, 2), LEFT_TO_RIGHT(2, 1),;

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
}
