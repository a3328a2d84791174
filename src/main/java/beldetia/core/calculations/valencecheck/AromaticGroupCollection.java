/*
 * Groups the atoms of one or more aromatic systems into a graph of groups and searches that graph
 * for a choice of ambiguous atoms that leaves the electron count and pairing consistent. Between
 * calls to startNewSystem, every carbon-like atom joins one shared carbon group. Each boron-like
 * or nitrogen-like atom gets a group of its own, linked both ways to that carbon group (when
 * flagged) and to groups of ligands already added. findValidSet lists candidate subsets of
 * boron-like and nitrogen-like atoms, and isBalanced tests each one by temporarily retyping the
 * chosen groups and checking component sizes.
 */
package beldetia.core.calculations.valencecheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates and stores a collection of {@link GroupInAromaticSystem}s.
 */
class AromaticGroupCollection {
	/**
	 * Holds every group in creation order, and isBalanced scans it front to back to find the next
	 * unvisited group.
	 */
	private List groups;
	/**
	 * Set by startNewSystem so that the next addCarbonLike creates a fresh carbonGroup instead of
	 * growing the previous system's group.
	 */
	private boolean carbonGroupPending = true;
	private GroupInAromaticSystem carbonGroup = null;
	/**
	 * Only boron-like and nitrogen-like atoms become keys; carbon-like atoms never do, so links to
	 * carbon are made through carbonGroup and the isCarbonNeighbor flag.
	 */
	private HashMap/*<AtomWithValence, GroupInAromaticSystem>*/ groupByAtom;
	private MoleculeWithValence molecule;

	public AromaticGroupCollection(MoleculeWithValence molecule) {
		groups = new ArrayList();
		groupByAtom = new HashMap();
		this.molecule = molecule;
	}

	public void startNewSystem() {
		carbonGroupPending = true;
	}

	public void addBoronLike(Object atom, boolean isCarbonNeighbor) {
		addGroup(atom, isCarbonNeighbor, GroupInAromaticSystem.AromaticGroupType.BORON_LIKE);
	}

	public void addNitrogenLike(Object atom, boolean isCarbonNeighbor) {
		addGroup(atom, isCarbonNeighbor, GroupInAromaticSystem.AromaticGroupType.NITROGEN_LIKE);
	}
	
	private void addGroup(Object atom, 
			boolean isCarbonNeighbor, 
			GroupInAromaticSystem.AromaticGroupType type)
	{
		GroupInAromaticSystem group = new GroupInAromaticSystem(type);
		groupByAtom.put(atom, group);
		groups.add(group);
		// carbonGroup is dereferenced here, so a carbon-like atom must have been added before any
		// call that passes true.
		if (isCarbonNeighbor) {
			group.addNeighbor(carbonGroup);
			carbonGroup.addNeighbor(group);
		} 
		
		// Links only to ligands already added as boron-like or nitrogen-like; ligands added later
		// make the link from their own side.
		for (int i = 0; i < molecule.getLigandCount(atom); i++) {
			GroupInAromaticSystem neighbor = (GroupInAromaticSystem) groupByAtom.get(molecule.getLigand(atom, i));
			if(neighbor != null) {
				group.addNeighbor(neighbor);
				neighbor.addNeighbor(group);
			}
		}
	}
	
	public void addCarbonLike(Object atom) {
		// The first carbon-like atom after startNewSystem creates the group, and each later one
		// only raises its atom count.
		if(carbonGroupPending) {
			carbonGroup = new GroupInAromaticSystem(GroupInAromaticSystem.AromaticGroupType.CARBON_LIKE);
			groups.add(carbonGroup);
			carbonGroupPending = false;
		} else {
			carbonGroup.addAtom();
		}

		for (int i = 0; i < molecule.getLigandCount(atom); i++) {
			GroupInAromaticSystem neighbor = (GroupInAromaticSystem) groupByAtom.get(molecule.getLigand(atom, i));
			if(neighbor != null) {
				carbonGroup.addNeighbor(neighbor);
				neighbor.addNeighbor(carbonGroup);
			}
		}
	}
	
	/*
	 * Determines a possible set of atoms from {@code groupByAtom}s keys, those are three-connected 
	 * atoms (nitrogens and borons) that can switch between three- and two-connected valences, so that
	 * the number of electrons they provide is {@code nTwoConnected}.
	 */
	public List findValidSet(int nTwoConnected) {
		List nitrogens = new ArrayList();
		List borons = new ArrayList();
		// Splits the keys by type so that borons and nitrogens are chosen in separate
		// combinations.
		for(Iterator atoms = groupByAtom.keySet().iterator(); atoms.hasNext();) {
			Object atom = atoms.next();
			switch(((GroupInAromaticSystem) groupByAtom.get(atom)).getType()) {
			case BORON_LIKE:
				borons.add(atom);
				break;
			case NITROGEN_LIKE:
				nitrogens.add(atom);
				break;
			}
		}
		
		int nNitrogens = nitrogens.size();
		int nBorons = borons.size();
		int[] currentNitrogens = new int[nNitrogens];
		int[] currentBorons = new int[nBorons];

		// Unchosen nitrogens count 2 electrons, chosen atoms 1 and unchosen borons 0, so
		// nTwoConnected = 2*nNitrogens - choiceNitrogens + choiceBorons. With 2 nitrogens, 1 boron
		// and nTwoConnected 3, choiceBorons runs from 1 down to 0, giving choiceNitrogens 2 and
		// then 1.
		int lowerLimitBorons = Math.max(0, nTwoConnected - 2 * nNitrogens);
		int upperLimitBorons = Math.min(nBorons, nTwoConnected - nNitrogens);
		
		// Boron counts are tried from the largest down, and the first balanced combination is
		// returned.
		for(int choiceBorons = upperLimitBorons; choiceBorons >= lowerLimitBorons; choiceBorons--) {
			int choiceNitrogens = 2 * nNitrogens - nTwoConnected + choiceBorons;
			// Combination indexes are 1-based, matching what nextCombination expects.
			for (int currentCombB = 1; currentCombB <= combinations(nBorons, choiceBorons); currentCombB++) {
				nextCombination(currentBorons, nBorons, choiceBorons, currentCombB);
				for (int currentCombN = 1; currentCombN <= combinations(nNitrogens, choiceNitrogens); currentCombN++) {
					List chosenAtoms = new ArrayList();
					nextCombination(currentNitrogens, nNitrogens, choiceNitrogens, currentCombN);
					for(int i = 0; i < choiceBorons; i++) {
						chosenAtoms.add(borons.get(currentBorons[i]));
					}
					for(int i = 0; i < choiceNitrogens; i++) {
						chosenAtoms.add(nitrogens.get(currentNitrogens[i]));
					}
					if(isBalanced(chosenAtoms)) {
						return chosenAtoms;
					}
				}
			}
		}
		return null;
	}
	
	public boolean isBalanced(List atomsWithChangedType) {
		HashMap visitedGroups = new HashMap(groups.size());
		HashMap groupsInList = new HashMap(groups.size());  
		LinkedList groupList = new LinkedList();
		boolean result = true;

		// temporarily set atom types 
		int chosenAtomInd = 0;
		// Saves the original types in iteration order so the restore loop can put them back in the
		// same order.
		GroupInAromaticSystem.AromaticGroupType[] changedGroups = new GroupInAromaticSystem.AromaticGroupType[atomsWithChangedType.size()];
		for(Iterator atoms = atomsWithChangedType.iterator(); atoms.hasNext();) {
			Object atom = atoms.next();
			changedGroups[chosenAtomInd++] = ((GroupInAromaticSystem) groupByAtom.get(atom)).getType();
			((GroupInAromaticSystem) groupByAtom.get(atom)).setType(GroupInAromaticSystem.AromaticGroupType.CARBON_LIKE);
		}
		
		// Each pass handles one connected region of carbon-like groups, or marks a single
		// fixed-type group as visited with a count of zero.
		while (visitedGroups.size() != groups.size()) {
			int unvisitedCount = 0;
			// put the first unvisited group into groupList, or mark it visited if its type is fixed
			for (Iterator groupsIt = groups.iterator(); groupsIt.hasNext();) {
				GroupInAromaticSystem group = (GroupInAromaticSystem) groupsIt.next();
				if (!visitedGroups.containsKey(group)) {
					if (group.hasFixedType()) {
						visitedGroups.put(group, true);
					} else {
						groupList.offer(group);
						groupsInList.put(group, true);
					}
					break;
				}
			}

			// Breadth-first walk that sums the atom counts of connected carbon-like groups;
			// fixed-type neighbours are marked visited but not crossed.
			while (!groupList.isEmpty()) {
				GroupInAromaticSystem group = (GroupInAromaticSystem) groupList.poll();
				visitedGroups.put(group, true);
				unvisitedCount += group.getAtomCount();
				for (Iterator connections = group.getNeighbors().iterator(); connections.hasNext();) {
					GroupInAromaticSystem connection = (GroupInAromaticSystem) connections.next();
					if (!visitedGroups.containsKey(connection)) {
						if (!groupsInList.containsKey(connection)) {
							if (connection.hasFixedType()) {
								visitedGroups.put(connection, true);
							} else {
								groupList.offer(connection);
								groupsInList.put(connection, true);
							}
						}
					}
				}
			}

			// An odd-sized carbon-like region cannot be paired into double bonds; breaking still
			// reaches the restore step below.
			if (unvisitedCount % 2 != 0) {
				result = false;
				break;
			}
		}
		
		// restore atom types 
		chosenAtomInd = 0;
		for(Iterator atoms = atomsWithChangedType.iterator(); atoms.hasNext();) {
			Object atom = atoms.next();
			((GroupInAromaticSystem) groupByAtom.get(atom)).setType(changedGroups[chosenAtomInd++]);
		}
		
		return result;
	}
	
	/**
	{@code array} should contain {@code choiceCount} elements, can have arbitrary content.
	*/
	private static void nextCombination(int[] array, int arrayCount, int choiceCount, int index) {
		// Writes the index-th combination, counted from 1, of choiceCount positions out of
		// arrayCount in lexicographic order, as 0-based indexes. For 2 of 4, index 4 gives {1, 2}
		// after the 01, 02, 03 combinations.
		switch(choiceCount) {
		case 0:
			return;
		case 1:
			array[0] = index - 1;
			return;
		default:
			int ij = 0;
			for(int i = 0; i < choiceCount - 1; i++) {
				array[i] = i == 0 ? 0 : (array[i - 1]);
				while(true) {
					array[i]++;
					// delta is the number of combinations that remain once position i holds this
					// value, and it lets the loop skip whole blocks until the running total
					// reaches index.
					int delta = combinations(arrayCount - array[i], choiceCount - i - 1);
					ij += delta;
					if(ij >= index) {
						ij -= delta;
						break;
					}
				}
			}
			array[choiceCount - 1] = array[choiceCount - 2] + index - ij;		
			for(int i = 0; i < choiceCount; i++) {
				// The positions above are built 1-based, so each is shifted down to a 0-based list
				// index.
				array[i]--;
			}
		}
	}
	
	/**
	 * In the case of extremely large number of combinations, the method
	 * will give overflow.
	 */
	private static int combinations(int n, int k) {
		if (n == k || n == 0 || k == 0) {
			return 1;
		}
		int i1, i2, i3, res;
		// Multiplies and divides in steps using the larger of k and n-k. For n 4 and k 2 this
		// gives res 3, then 3*4/2 = 6.
		if (k < n - k) {
			i1 = n - k;
		} else {
			i1 = k;
		}
		i2 = n - i1;
		res = i1 + 1;
		for (i3 = 2; i3 <= i2; i3++) {
			res = (res * (i3 + i1)) / i3;
		}
		return res;
	}
	
}
