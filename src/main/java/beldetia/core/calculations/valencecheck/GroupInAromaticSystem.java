package beldetia.core.calculations.valencecheck;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a cluster in aromatic system that has a defined
 * type(see {@link AromaticGroupType}) and contain some atoms with the same type
 */
class GroupInAromaticSystem {
	/**
	 * Neighbor links are symmetric only when callers add both directions; duplicates are allowed.
	 */
	private List neighbors;
	private AromaticGroupType type;
	/*
	 * A group can contain arbitrary number of adjacent atoms of the same type.
	 * When {@code type} is set to something other than {@code AromaticGroupType.CARBON_LIKE}
	 * {@code atomCount} gets fixed, its value does not change. 
	 */
	private int atomCount;

	public GroupInAromaticSystem(AromaticGroupType type) {
		this.type = type;
		this.neighbors = new ArrayList(3);
		atomCount = 1;
	}

	public void setType(AromaticGroupType type) {
		// Multi-atom groups may only become CARBON_LIKE, so restoring a boron or nitrogen type
		// works only on single-atom groups.
		if (atomCount == 1 || type == AromaticGroupType.CARBON_LIKE) {
			this.type = type;
		} else {
			throw new IllegalArgumentException("Group with more than one atoms can not be of ambiguous type.");
		}
	}

	public AromaticGroupType getType() {
		return type;
	}

	public void addAtom() throws IllegalArgumentException {
		// Only CARBON_LIKE groups may grow.
		if (!hasFixedType()) {
			atomCount++;
		} else {
			throw new IllegalArgumentException("Atoms can be added only to not ambiguous aromatic groups.");
		}
	}

	public void addNeighbor(GroupInAromaticSystem neighbor) {
		neighbors.add(neighbor);
	}

	public void removeNeighbor(GroupInAromaticSystem neighbor) {
		// Removes one occurrence; a duplicated link stays once.
		neighbors.remove(neighbor);
	}

	public List getNeighbors() {
		return neighbors;
	}

	public boolean hasFixedType() {
		// Any non-carbon type counts as fixed.
		return type != AromaticGroupType.CARBON_LIKE;
	}

	public int getAtomCount() {
		return atomCount;
	}
	
	public static enum AromaticGroupType {

		CARBON_LIKE, NITROGEN_LIKE, BORON_LIKE;
	}

}
