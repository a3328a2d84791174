/*
 * Splits a chain of superatom sgroups reachable from a start atom into selection molecules, and
 * wraps bare carbon atoms that match an N–C–C(=O) pattern in temporary groups so they can join the
 * chain. The constructor first builds those temporary groups from the whole parent molecule, then
 * walks attachment points 1 and 2 recursively from the start atom. Each crossed bond and the group
 * it enters are recorded in matching lists until the walk reaches a terminal or leaving-group atom
 * or meets a bond it already recorded. A repeated bond marks the chain cyclic, and getFragments
 * cuts it at the longest recorded bond into two parts; otherwise it returns one part. getFragments
 * also empties the temporary groups, so it is called after construction.
 */
package beldetia.core.calculations;

import beldetia.core.switcher.FeatureSwitcher;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.List;

public class SequenceFragmenter {

	/**
	 * Kept parallel with chainGroups: chainBonds.get(i) is the bond through which
	 * chainGroups.get(i) was entered.
	 */
	private final List<MolBond> chainBonds = new ArrayList<MolBond>();
	private final List<SuperatomSgroup> chainGroups = new ArrayList<SuperatomSgroup>();
	/**
	 * Set once the walk reaches a bond already in chainBonds; the walk then stops.
	 */
	private boolean isCyclic = false;
	private MolAtom destinationAtom;
	/**
	 * Temporary groups for matching carbon atoms that belong to no sgroup; getFragments strips
	 * their atoms.
	 */
	private final List<SuperatomSgroup> ungrupedElements;
	private boolean isSequence = true;

	public SequenceFragmenter(MolAtom destinationAtom, MolBond bond) {
		this.destinationAtom = destinationAtom;
		ungrupedElements = findUngroupedElements((Molecule) destinationAtom
				.getParent());
		findFragment(destinationAtom, bond);
	}

	public List<SelectionMolecule> getFragments() {
		List<SelectionMolecule> fragments = new ArrayList<SelectionMolecule>();
		if (isCyclic) {
			MolBond cyclicBond = getCyclicBond();
			// Example: groups [g0,g1,g2,g3] and a longest bond at index 2 give part1 [g0,g1] and
			// part2 [g2,g3] minus the last group g3, so [g2].
			SuperatomSgroup sgroup = chainGroups.get(chainGroups.size() - 1);
			int cyclicIndex = chainBonds.indexOf(cyclicBond);
			List<SuperatomSgroup> part1 = new ArrayList<SuperatomSgroup>(
					chainGroups.subList(0, cyclicIndex));
			part1.remove(sgroup);
			List<SuperatomSgroup> part2 = new ArrayList<SuperatomSgroup>(
					chainGroups.subList(cyclicIndex, chainGroups.size()));
			part2.remove(sgroup);
			fragments.add(createMolecule(part1));
			fragments.add(createMolecule(part2));
		} else {
			fragments.add(createMolecule(chainGroups));
		}
		// Removes every atom from the temporary groups, leaving them empty after the fragments are
		// built.
		for (SuperatomSgroup sgroup : ungrupedElements) {
			MolAtom[] atomArray = sgroup.getAtomArray();
			for (MolAtom atom : atomArray) {
				sgroup.removeAtom(atom);
			}
		}
		return fragments;
	}

	/**
	 * Adds the superatom for contracted groups or every member atom otherwise, then the group's
	 * leaving atoms or terminal neighbours depending on the feature switch.
	 */
	private SelectionMolecule createMolecule(List<SuperatomSgroup> list) {
		SelectionMolecule molecule = new SelectionMolecule();
		for (SuperatomSgroup sgroup : list) {
			if (sgroup.isContracted()) {
				molecule.add(sgroup.getSuperAtom());
			} else {
				MolAtom[] atomArray = sgroup.getAtomArray();
				for (MolAtom atom : atomArray) {
					molecule.add(atom);
				}
			}
			if (FeatureSwitcher.isLeavingGroupAllowed) {
				for (MolAtom atom : SuperatomSgroupUtil.getLeavingAtoms(sgroup)) {
					molecule.add(atom);
				}
			} else {
				for (MolAtom atom : SuperatomSgroupUtil
						.getTerminalAtoms(sgroup)) {
					molecule.add(atom);
				}
			}
		}
		// The start atom is not part of any walked group, so it is added only when it is itself a
		// leaving or terminal atom.
		if (FeatureSwitcher.isLeavingGroupAllowed) {
			if (destinationAtom instanceof LeavingGroupAtom) {
				molecule.add(destinationAtom);
			}
		} else {
			if (isTerminalAtom(destinationAtom)) {
				molecule.add(destinationAtom);
			}
		}
		return molecule;
	}

	/**
	 * Depth-first walk: records the group that owns the atom, then leaves through attachment
	 * points 1 and 2, never back through the bond it came in on.
	 */
	private void findFragment(MolAtom atom, MolBond bond) {
		if (FeatureSwitcher.isLeavingGroupAllowed) {
			if (atom instanceof LeavingGroupAtom) {
				return;
			}
		} else {
			if (isTerminalAtom(atom)) {
				return;
			}
		}
		SuperatomSgroup sgroup;
		if (atom instanceof SgroupAtom) {
			sgroup = ((SgroupAtom) atom).getSgroup();
		} else {
			sgroup = (SuperatomSgroup) atom.getAttachParentSgroup();
		}
		if (sgroup != null) {
			storeElement(sgroup, bond);
			if (isCyclic) {
				return;
			}
			if (sgroup.getAttachmentPointOrders().contains(1)) {
				AttachmentPoint attachmentPoint = sgroup
						.getAttachmentPoint(1);
				MolBond nextBond = attachmentPoint.getBond();
				if (nextBond != null && nextBond != bond) {
					// A contracted group's bonds end at its superatom; if the superatom is not on
					// nextBond, the walk continues from the attachment atom instead.
					if (nextBond.getOtherAtom(sgroup.getSuperAtom()) != null) {
						findFragment(nextBond.getOtherAtom(sgroup
								.getSuperAtom()), nextBond);
					} else {
						if (nextBond.getOtherAtom(attachmentPoint
								.getAtom()) != null) {
							findFragment(nextBond
									.getOtherAtom(attachmentPoint.getAtom()),
									nextBond);
						} else {
							// Ends this call without trying attachment point 2.
							return;
						}
					}
				}
			}
			if (sgroup.getAttachmentPointOrders().contains(2)) {
				AttachmentPoint attachmentPoint = sgroup
						.getAttachmentPoint(2);
				MolBond nextBond = attachmentPoint.getBond();
				if (nextBond != null && nextBond != bond) {
					if (nextBond.getOtherAtom(sgroup.getSuperAtom()) != null) {
						findFragment(nextBond.getOtherAtom(sgroup
								.getSuperAtom()), nextBond);
					} else {
						if (nextBond.getOtherAtom(attachmentPoint
								.getAtom()) != null) {
							findFragment(nextBond
									.getOtherAtom(attachmentPoint.getAtom()),
									nextBond);
						} else {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * A bond seen twice means the walk came round to its start, so nothing is appended.
	 */
	private void storeElement(SuperatomSgroup sgroup, MolBond bond) {
		if (chainBonds.contains(bond)) {
			isCyclic = true;
		} else {
			chainBonds.add(bond);
			chainGroups.add(sgroup);
		}
	}

	/**
	 * Returns the longest recorded bond; for lengths 1.3, 1.5 and 1.4 it picks the 1.5 bond.
	 */
	public MolBond getCyclicBond() {
		MolBond bond = null;
		double maxLength = 0;
		for (MolBond chainBond : chainBonds) {
			if (chainBond.getLength() > maxLength) {
				maxLength = chainBond.getLength();
				bond = chainBond;
			}
		}
		// No bond was longer than zero, so the first recorded bond is used.
		if ((maxLength < 0.01) && (bond == null)) {
			bond = chainBonds.get(0);
		}
		return bond;
	}

	public boolean isCyclic() {
		return isCyclic;
	}

	/**
	 * True for an atom outside any group with exactly one bond to a grouped atom, or for the sole
	 * atom of a one-atom group.
	 */
	private boolean isTerminalAtom(MolAtom atom) {
		boolean z = false;
		SuperatomSgroup sgroup = getSgroup(atom);
		if (sgroup == null && atom.getBondCount() == 1
				&& getSgroup(atom.getBond(0).getOtherAtom(atom)) != null) {
			z = true;
		} else if (sgroup != null && sgroup.getAtomCount() == 1) {
			z = true;
		}
		return z;
	}

	private SuperatomSgroup getSgroup(MolAtom atom) {
		Object o = null;
		SuperatomSgroup sgroup;
		if (atom instanceof SgroupAtom) {
			sgroup = ((SgroupAtom) atom).getSgroup();
		} else {
			sgroup = (SuperatomSgroup) atom.getAttachParentSgroup();
		}
		return sgroup;
	}

	/**
	 * For each ungrouped carbon with an N–C–C(=O) backbone, builds a group from the backbone plus
	 * any side chain and sets attachment point 1 on the nitrogen and 2 on the carbonyl carbon.
	 */
	private List<SuperatomSgroup> findUngroupedElements(Molecule molecule) {
		List<SuperatomSgroup> result = new ArrayList<SuperatomSgroup>();
		for (MolAtom atom : molecule.getAtomArray()) {
			if (getSgroup(atom) == null && atom.getAtno() == 6) {
				MolAtom[] backbone = getBackbone(atom);
				if (isBackBone(backbone)) {
					SuperatomSgroup sgroup = new SuperatomSgroup(null);
					// The fifth slot holds the other carbon neighbour; when it is null there is no
					// side chain to collect.
					if (backbone[backbone.length - 1] == null) {
						for (int i = 0; i < backbone.length - 1; i++) {
							sgroup.add(backbone[i]);
						}
					} else {
						for (int i = 0; i < backbone.length; i++) {
							sgroup.add(backbone[i]);
						}
						// Explores the side chain through every bond of that neighbour except the
						// one back to the central carbon, using each bond's own length as
						// reference.
						for (MolBond bond : backbone[backbone.length - 1]
								.getBondArray()) {
							if (bond != backbone[backbone.length - 1]
									.getBondTo(backbone[0])) {
								findMissingParts(sgroup, bond
										.getOtherAtom(backbone[backbone.length - 1]),
										bond,
										bond.getLength());
							}
						}
					}
					// The first nitrogen bond not leading to the central carbon becomes attachment
					// point 1.
					for (MolBond bond : backbone[1].getBondArray()) {
						if (bond != backbone[1].getBondTo(backbone[0])) {
							sgroup.addAttachmentPoint(backbone[1], 1, bond);
							break;
						}
					}
					// The first carbonyl-carbon bond to neither the central carbon nor the oxygen
					// becomes attachment point 2.
					for (MolBond bond : backbone[2].getBondArray()) {
						if (bond != backbone[2].getBondTo(backbone[0])
								&& bond != backbone[2].getBondTo(backbone[3])) {
							sgroup.addAttachmentPoint(backbone[2], 2, bond);
							break;
						}
					}
					result.add(sgroup);
				}
			}
		}
		return result;
	}

	/**
	 * Floods along bonds whose length is within 0.001 of the reference; with reference 1.54 a 1.20
	 * bond differs by 0.34, so the atom on the near side is added as attachment point 3 and that
	 * branch stops.
	 */
	private void findMissingParts(SuperatomSgroup sgroup, MolAtom atom,
			MolBond bond, double referenceLength) {
		if (Math.abs(bond.getLength() - referenceLength) > 0.001) {
			sgroup.add(bond.getOtherAtom(atom));
			sgroup.addAttachmentPoint(bond.getOtherAtom(atom), 3, bond);
			return;
		}
		// Stops at atoms already collected or owned by another group, which also prevents loops in
		// rings.
		if (sgroup.contains(atom) || getSgroup(atom) != null) {
			return;
		}
		sgroup.add(atom);
		for (MolBond nextBond : atom.getBondArray()) {
			// Once attachment point 3 exists, the whole search stops.
			if (sgroup.getAttachmentPointOrders().contains(3)) {
				return;
			}
			if (nextBond != bond) {
				findMissingParts(sgroup, nextBond.getOtherAtom(atom),
						nextBond, referenceLength);
			}
		}
	}

	/**
	 * Requires slots 0 to length-2 to be filled; the last slot, the side-chain carbon, may be
	 * null.
	 */
	private boolean isBackBone(MolAtom[] atoms) {
		boolean z = true;
		for (int i = 0; i < atoms.length - 1; i++) {
			if (atoms[i] == null) {
				z = false;
				break;
			}
		}
		return z;
	}

	/**
	 * Only carbons with two or three bonds are tried; others return an all-null array that
	 * isBackBone rejects.
	 */
	private MolAtom[] getBackbone(MolAtom atom) {
		MolAtom[] atoms = new MolAtom[5];
		if (atom.getBondCount() == 3 || atom.getBondCount() == 2) {
			atoms[0] = atom;
			MolAtom[] attachmentAtoms = findAttachmentAtoms(atom);
			for (int i = 0; i < attachmentAtoms.length; i++) {
				atoms[i + 1] = attachmentAtoms[i];
			}
		}
		return atoms;
	}

	// Result: [0] nitrogen, [1] carbonyl carbon, [2] carbonyl oxygen, [3] other carbon neighbour
	private MolAtom[] findAttachmentAtoms(MolAtom atom) {
		MolAtom[] atoms = new MolAtom[4];
		MolBond[] bondArray = atom.getBondArray();
		for (MolBond bond : bondArray) {
			MolAtom otherAtom = bond.getOtherAtom(atom);
			if (otherAtom.getAtno() == 7) {
				atoms[0] = otherAtom;
			} else if (otherAtom.getAtno() == 6) {
				MolAtom[] secondAttachmentAtoms = getSecondAttachmentAtoms(atom, otherAtom);
				if (secondAttachmentAtoms[0] != null) {
					atoms[1] = secondAttachmentAtoms[0];
					atoms[2] = secondAttachmentAtoms[1];
				} else {
					atoms[3] = otherAtom;
				}
			}
		}
		return atoms;
	}

	/**
	 * Returns the neighbour and its oxygen when the neighbour has a double bond to an oxygen, else
	 * two nulls.
	 */
	private MolAtom[] getSecondAttachmentAtoms(MolAtom atom, MolAtom atom1) {
		MolAtom[] atoms = new MolAtom[2];
		for (MolBond bond : atom1.getBondArray()) {
			if (bond.getOtherAtom(atom1).getAtno() == 8
					&& bond.getType() == BondType.DOUBLE.ordinal()) {
				atoms[0] = atom1;
				atoms[1] = bond.getOtherAtom(atom1);
				break;
			}
		}
		return atoms;
	}

	/**
	 * False as soon as any atom in the parent molecule belongs to no group and is not terminal;
	 * once false it stays false.
	 */
	public boolean isSequence() {
		for (MolAtom atom : destinationAtom.getParent().getAtomArray()) {
			if (getSgroup(atom) == null && !isTerminalAtom(atom)) {
				isSequence = false;
				break;
			}
		}
		return isSequence;
	}
}
