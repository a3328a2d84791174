/*
 * Builds and queries a chain of superatom S-groups linked left to right through their attachment
 * points, and splits it into lanes. buildChainFromSgroup walks left and right from one group along
 * SGroupChainElement links and marks a ring when the walk returns to the start group. refresh then
 * rotates the element list to the left end, sorts the groups by (optionally transformed) location
 * and gives each group a lane from the turns between consecutive groups. orderedSgroups and
 * laneByGroup are filled only by refresh, so getOrder and the lane queries need it to have run;
 * buildChainFromSgroup, setTransform and getLane all call it.
 */
package beldetia.marvin.paint.internal.util.aminoacid;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

/**
 * Representation of an ordered and connected sequence of s-groups.
 * 
 */
public class DefaultSGroupChain implements SGroupChain {

	/**
	 * Elements in chain order, left to right; refresh rotates the list so the left end comes
	 * first.
	 */
	List<SGroupChainElement> elements;

	/**
	 * Set while building when the walk returns to its start group; when set, the ends and the cut
	 * bond come from the longest bond.
	 */
	boolean cyclic = false;

	/**
	 * May be null, in which case refresh and laneStep use untransformed locations.
	 */
	private CTransform3D transform;
	/**
	 * Groups sorted by the SgroupStereoInformation order of their locations; getOrder returns
	 * positions in this list.
	 */
	private List<Sgroup> orderedSgroups;
	/**
	 * Lane per group, shifted by refresh so the lowest lane is 0. Each step moves the lane by at
	 * most one, so the lanes run from 0 to getLaneCount() - 1.
	 */
	private Map<Sgroup, Integer> laneByGroup;

	public DefaultSGroupChain() {
		this.elements = new ArrayList<>();
	}

	public static DefaultSGroupChain buildChainFromSgroup(SuperatomSgroup sgroup) {
		DefaultSGroupChain result = new DefaultSGroupChain();
		SGroupChainElement startElement = new SGroupChainElement(sgroup);

		// The left walk stops at a group with no left link, or when it would reach the start group
		// again; in the second case the farthest element links back to the start, which marks a
		// ring.
		List<SGroupChainElement> leftElements = buildLeftChain(startElement, sgroup);
		if (elementsStartFromSgroup(leftElements, sgroup)) {
			result.markCyclic();
		}
		List<SGroupChainElement> rightElements = new ArrayList<SGroupChainElement>();
		// The left walk already covers a whole ring, so the right walk runs only for an open
		// chain.
		if (result.isACyclic()) {
			rightElements = buildRightChain(startElement, sgroup);
			if (elementsEndsToSgroup(rightElements, sgroup)) {
				result.markCyclic();
			}
		}
		// For A-B-C-D started at C, the left walk gives [A, B] and the right walk gives [D], so
		// the list is [A, B, C, D].
		List<SGroupChainElement> allElements = new ArrayList<SGroupChainElement>();
		allElements.addAll(leftElements);
		allElements.add(startElement);
		allElements.addAll(rightElements);
		result.addElements(allElements);
		result.refresh();
		return result;
	}

	/**
	 * Moves the left end and everything after it to the front, keeping cyclic order: [A, B, C, D]
	 * with left end C becomes [C, D, A, B]. Nothing changes when the left end is already first or
	 * is not found.
	 */
	private void rotateToLeftEnd() {
		SGroupChainElement leftEnd = findElement(getLeftEnd());
		if (leftEnd == null) {
			return;
		}
		int startIndex = elements.indexOf(leftEnd);
		if (elements.indexOf(leftEnd) <= 0) {
			return;
		}
		List<SGroupChainElement> newElementList = new ArrayList<SGroupChainElement>();
		while (startIndex < elements.size()) {
			newElementList.add(elements.get(startIndex));
			// Removing at startIndex shifts the next element down, so the loop keeps reading the
			// same index until the tail is empty.
			elements.remove(startIndex);
		}
		newElementList.addAll(elements);
		elements = newElementList;
	}

	private SGroupChainElement findElement(SuperatomSgroup sgroup) {
		for (SGroupChainElement element : elements) {
			if (element.getSgroup() == sgroup) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Prints one line: r for two or more elements or f otherwise, c or a for cyclic or not, the
	 * size, the lane count, then each subscript with its lane and order, and for a ring the
	 * subscripts at both ends of the cut bond.
	 */
	private static void prettyprintChain(DefaultSGroupChain chain) {
		if (chain.isRealChain()) {
			System.out.print("r ");
		} else {
			System.out.print("f ");
		}
		if (chain.isCyclic()) {
			System.out.print("c\t");
		} else {
			System.out.print("a\t");
		}
		int size = chain.getSize();
		System.out.print(size + "\t" + chain.getLaneCount() + "\t{");
		int i = 0;
		for (SGroupChainElement element : chain.elements) {
			System.out.print(element.getSgroup().getSubscript() + "(r " + chain.getLaneIndexOfSgroup(element.getSgroup()) + ", c "
					+ chain.getOrder(element.getSgroup().getSuperAtom()) + ")");
			if (i < size - 1) {
				System.out.print(" : ");
			}
			i++;
		}
		System.out.print("}");
		if (chain.isCyclic()) {
			MolBond cyclicBond = chain.getCyclicBond();
			System.out.print(" cyclus: " + ((SgroupAtom) cyclicBond.getAtom1()).getSgroup().getSubscript() + " -- "
					+ ((SgroupAtom) cyclicBond.getAtom2()).getSgroup().getSubscript());
		}
		System.out.println();
	}

	/**
	 * Scans superatom S-groups in molecule order and builds a chain only from a group that no
	 * earlier chain holds, so a group already reached through an earlier chain does not start
	 * another.
	 */
	public static List<SGroupChain> getChainsOfMolecule(Molecule mol) {
		List<SGroupChain> chains = new ArrayList<SGroupChain>();
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			if (!(mol.getSgroup(i) instanceof SuperatomSgroup)) {
				continue;
			}
			SuperatomSgroup superatom = (SuperatomSgroup) mol.getSgroup(i);
			if (isSgroupPartOfAnyChain(mol.getSgroup(i), chains)) {
				continue;
			}
			chains.add(DefaultSGroupChain.buildChainFromSgroup(superatom));
		}
		return chains;
	}

	private static boolean isSgroupPartOfAnyChain(Sgroup sgroup, List<SGroupChain> chains) {
		for (SGroupChain chain : chains) {
			if (chain.containsSgroup(sgroup)) {
				return true;
			}
		}
		return false;
	}

	private void addElements(List<SGroupChainElement> newElements) {
		elements.addAll(newElements);
	}

	/**
	 * True when the last element links right to the start group, meaning the right walk went round
	 * a ring.
	 */
	private static boolean elementsEndsToSgroup(List<SGroupChainElement> elementList, SuperatomSgroup sgroup) {
		return !elementList.isEmpty() && (elementList.get(elementList.size() - 1).getRightGroup() == sgroup);
	}

	/**
	 * True when the farthest-left element links left to the start group, meaning the left walk
	 * went round a ring.
	 */
	private static boolean elementsStartFromSgroup(List<SGroupChainElement> elementList, SuperatomSgroup sgroup) {
		return !elementList.isEmpty() && (elementList.get(0).getLeftGroup() == sgroup);
	}

	private void markCyclic() {
		this.cyclic = true;
	}

	private void markAcyclic() {
		this.cyclic = false;
	}

	/**
	 * Recursively follows right links, making one new element per group, and stops at a group
	 * without a right link or before the start group; the result reads left to right.
	 */
	private static List<SGroupChainElement> buildRightChain(SGroupChainElement currentElement, SuperatomSgroup sgroupToAvoidCycle) {
		List<SGroupChainElement> elementsToRight = new ArrayList<SGroupChainElement>();
		if (currentElement.hasRightGroup() && currentElement.getRightGroup() != sgroupToAvoidCycle) {
			SGroupChainElement rightElement = new SGroupChainElement(currentElement.getRightGroup());
			elementsToRight.add(rightElement);
			elementsToRight.addAll(buildRightChain(rightElement, sgroupToAvoidCycle));
		}
		return elementsToRight;
	}

	/**
	 * Same walk leftwards; each deeper result is added before its own element, so the list still
	 * reads left to right.
	 */
	private static List<SGroupChainElement> buildLeftChain(SGroupChainElement currentElement, SuperatomSgroup sgroupToAvoidCycle) {
		List<SGroupChainElement> elementsToLeft = new ArrayList<SGroupChainElement>();
		if (currentElement.hasLeftGroup() && currentElement.getLeftGroup() != sgroupToAvoidCycle) {
			SGroupChainElement leftElement = new SGroupChainElement(currentElement.getLeftGroup());
			elementsToLeft.addAll(buildLeftChain(leftElement, sgroupToAvoidCycle));
			elementsToLeft.add(leftElement);
		}
		return elementsToLeft;
	}

	@Override
	public boolean containsSgroup(Sgroup sgroup) {
		for (SGroupChainElement element : elements) {
			if (element.getSgroup() == sgroup) {
				return true;
			}
		}
		return false;
	}

	@Override
	public SuperatomSgroup getLeftEnd() {
		if (!cyclic) {
			return acyclicLeftEnd();
		} else {
			return cyclicLeftEnd();
		}
	}

	/**
	 * A ring is cut at the longest bond of any element. If that bond is the element's right bond,
	 * the group across it starts the chain; otherwise the element itself does. For ring A-B-C with
	 * B–C longest, C is the left end and cyclicRightEnd gives B as the right end.
	 */
	private SuperatomSgroup cyclicLeftEnd() {
		SGroupChainElement longestElement = longestElement();
		if (longestElement != null) {
			if (longestElement.getLongerBond() == longestElement.getRightBond()) {
				return longestElement.getRightGroup();
			} else {
				return longestElement.getSgroup();
			}
		}
		return null;
	}

	/**
	 * Keeps the first element whose longer bond is strictly the longest; returns null for an empty
	 * chain.
	 */
	private SGroupChainElement longestElement() {
		SGroupChainElement longestOne = null;
		for (SGroupChainElement element : elements) {
			if (longestOne == null) {
				longestOne = element;
			} else if (longestOne.getLongerBond().getLength() < element.getLongerBond().getLength()) {
				longestOne = element;
			}
		}
		return longestOne;
	}

	/**
	 * Returns the first element whose left neighbour is missing or outside this chain, as at the
	 * start of a lane, and throws if every left neighbour is in it.
	 */
	private SuperatomSgroup acyclicLeftEnd() {
		assert !cyclic;
		for (SGroupChainElement element : elements) {
			if (element.isLeftEnd() || !containsSgroup(element.getLeftGroup())) {
				return element.getSgroup();
			}
		}
		throw new IllegalStateException("This method is only available in case of not cyclic chains.");
	}

	@Override
	public SuperatomSgroup getRightEnd() {
		if (!cyclic) {
			return acyclicRightEnd();
		} else {
			return cyclicRightEnd();
		}
	}

	private SuperatomSgroup cyclicRightEnd() {
		SGroupChainElement longestElement = longestElement();
		if (longestElement != null) {
			if (longestElement.getLongerBond() == longestElement.getLeftBond()) {
				return longestElement.getLeftGroup();
			} else {
				return longestElement.getSgroup();
			}
		}
		return null;
	}

	/**
	 * Mirror of acyclicLeftEnd: returns the first element whose right neighbour is missing or
	 * outside this chain, so a lane sub-chain finds its own end.
	 */
	private SuperatomSgroup acyclicRightEnd() {
		assert !cyclic;
		for (SGroupChainElement element : elements) {
			if (element.isRightEnd() || !containsSgroup(element.getRightGroup())) {
				return element.getSgroup();
			}
		}
		throw new IllegalStateException("This method is only available in case of not cyclic chains.");
	}

	@Override
	public boolean isInChain(SgroupAtom sgroupAtom) {
		return containsSgroup(sgroupAtom.getSgroup());
	}

	@Override
	public MolBond getCyclicBond() {
		// The same bond at which getLeftEnd and getRightEnd cut the ring.
		if (cyclic) {
			return longestElement().getLongerBond();
		}
		return null;
	}

	@Override
	public int getOrder(SgroupAtom sgroupAtom) {
		// Position of the atom's group in location order; List.indexOf gives -1 for a group
		// outside this chain.
		return orderedSgroups.indexOf(sgroupAtom.getSgroup());
	}

	@Override
	public void setTransform(CTransform3D transform) {
		this.transform = transform;
		refresh();
	}

	private void refresh() {
		// Lanes are assigned along the list, so the list must start at the left end first.
		rotateToLeftEnd();
		// The queue polls groups by descending y, then ascending x, then descending z, with a
		// tolerance of 1e-5 per coordinate.
		Queue<SgroupStereoInformation> sorterQueue = new PriorityQueue<>();
		for (SGroupChainElement element : elements) {
			DPoint3 location = element.getSgroup().getSuperAtom().getLocation();
			if (this.transform != null) {
				this.transform.transform(location);
			}
			sorterQueue.add(new SgroupStereoInformation(element.getSgroup(), location));
		}
		orderedSgroups = new ArrayList<Sgroup>();
		while (!sorterQueue.isEmpty()) {
			orderedSgroups.add(sorterQueue.poll().getSgroup());
		}

		int currentLane = 0;
		laneByGroup = new HashMap<Sgroup, Integer>();
		// Two or fewer groups make no turn, so all of them stay in lane 0.
		if (this.elements.size() < 3) {
			for (SGroupChainElement element : this.elements) {
				laneByGroup.put(element.getSgroup(), currentLane);
			}
		} else {
			// The first two groups set the starting direction and share lane 0; each later group
			// gets a step from the turn at its predecessor.
			laneByGroup.put(this.elements.get(0).getSgroup(), currentLane);
			laneByGroup.put(this.elements.get(1).getSgroup(), currentLane);

			for (int i = 2; i < this.elements.size(); i++) {
				int laneStep = laneStep(this.elements.get(i - 1), this.elements.get(i));
				// A step out of a lane that so far holds only one group is dropped, so no lane is
				// left with a single group. For example, lanes 0, 0, then a turn puts the third
				// group in lane 1, and a further turn keeps the fourth in lane 1 too.
				if (laneStep != 0 && getUnanalisedLane(currentLane) != null && getUnanalisedLane(currentLane).getSize() == 1) {
					laneStep = 0;
				}
				currentLane += laneStep;
				laneByGroup.put(this.elements.get(i).getSgroup(), currentLane);
			}
		}

		// Turns to the negative side give negative lanes; shifting by the minimum maps, for
		// example, {-1, 0, 1} to {0, 1, 2}.
		int minLane = 0;
		for (Map.Entry<Sgroup, Integer> entry : laneByGroup.entrySet()) {
			if (entry.getValue() < minLane) {
				minLane = entry.getValue();
			}
		}

		for (Map.Entry<Sgroup, Integer> entry : laneByGroup.entrySet()) {
			entry.setValue(entry.getValue() + -minLane);
		}
	}

	/**
	 * Compares the direction into firstOfTheThree from its left group with the direction from it
	 * to the next group. A turn within ±π/4 keeps the lane; otherwise the result is 1 or -1 by the
	 * side of the turn.
	 */
	private int laneStep(SGroupChainElement firstOfTheThree, SGroupChainElement secondOfTheThree) {
		// A first element with no left group uses the origin through locationOf.
		DPoint3 thirdPoint = locationOf(firstOfTheThree.getLeftGroup());
		DPoint3 firstPoint = locationOf(firstOfTheThree.getSgroup());
		DPoint3 secondPoint = locationOf(secondOfTheThree.getSgroup());

		if (this.transform != null) {
			this.transform.transform(thirdPoint);
			this.transform.transform(firstPoint);
			this.transform.transform(secondPoint);
		}
		double angle = thirdPoint.angle2D(firstPoint.x, firstPoint.y) - firstPoint.angle2D(secondPoint.x, secondPoint.y);
		// Wraps the difference into [-π, π].
		if (angle > Math.PI) {
			angle -= 2 * Math.PI;
		} else if (angle < -Math.PI) {
			angle += 2 * Math.PI;
		}
		// An exact reversal counts as no turn.
		if (Math.abs(Math.abs(angle) - Math.PI) < 1e-8 || Math.abs(Math.abs(angle) - 2 * Math.PI) < 1e-8) {
			angle = 0;
		}
		// For example, a turn of π/2 gives 1 and one of -π/2 gives -1; exactly ±π/4 already counts
		// as a step.
		return -Math.PI / 4 < angle && angle < Math.PI / 4 ? 0 : -Math.PI / 4 < angle ? 1 : -1;
	}

	private DPoint3 locationOf(SuperatomSgroup sgroup) {
		// Returns the origin for a null group or a group without a superatom.
		return sgroup == null || sgroup.getSuperAtom() == null ? new DPoint3(0, 0, 0) : sgroup.getSuperAtom().getLocation();
	}

	/**
	 * Returns the chain which contains the given s-group, <code>null</code> otherwise.
	 */
	public static SGroupChain findChainOfSgroup(Sgroup sgroup, List<SGroupChain> allChains) {
		for (SGroupChain chain : allChains) {
			if (chain.containsSgroup(sgroup)) {
				return chain;
			}
		}
		return null;
	}

	@Override
	public int getSize() {
		return elements.size();
	}

	@Override
	public boolean isRealChain() {
		return elements.size() > 1;
	}

	@Override
	public int getLaneIndexOfSgroup(Sgroup sgroup) {
		// Unboxing throws NullPointerException for a group with no lane; isInSameLane checks
		// membership first.
		return laneByGroup.get(sgroup);
	}

	@Override
	public boolean isInSameLane(Sgroup sgroup1, Sgroup sgroup2) {
		if (containsSgroup(sgroup1) && containsSgroup(sgroup2)) {
			return getLaneIndexOfSgroup(sgroup1) == getLaneIndexOfSgroup(sgroup2);
		}
		return false;
	}

	@Override
	public int getLaneCount() {
		Set<Integer> lanes = new HashSet<Integer>();
		for (Map.Entry<Sgroup, Integer> laneEntry : laneByGroup.entrySet()) {
			lanes.add(laneEntry.getValue());
		}
		return lanes.size();
	}

	/**
	 * The new lane has no transform, so its refresh uses untransformed locations. A lane holding a
	 * whole ring is that ring, and is cut like it.
	 */
	@Override
	public SGroupChain getLane(int laneIndex) {
		DefaultSGroupChain unanalised = getUnanalisedLane(laneIndex);
		unanalised.cyclic = cyclic && unanalised.getSize() == getSize();
		unanalised.refresh();
		return unanalised;
	}

	/**
	 * Copies this chain's elements in one lane, in chain order, into a new chain that is not
	 * refreshed and not cyclic, so it has no order or lanes until getLane refreshes it. Indexes
	 * above the lane count give null, while the lane count itself gives an empty chain.
	 */
	public DefaultSGroupChain getUnanalisedLane(int laneIndex) {
		if (laneIndex > getLaneCount()) {
			return null;
		} else {
			List<SGroupChainElement> laneElements = new ArrayList<SGroupChainElement>();
			for (SGroupChainElement element : elements) {
				if (isLaned(element.getSgroup()) && getLaneIndexOfSgroup(element.getSgroup()) == laneIndex) {
					laneElements.add(element);
				}
			}
			DefaultSGroupChain lane = new DefaultSGroupChain();
			lane.addElements(laneElements);
			return lane;
		}
	}

	/**
	 * During refresh, only groups that already have a lane are found.
	 */
	private boolean isLaned(SuperatomSgroup superatom) {
		return laneByGroup.containsKey(superatom);
	}

	@Override
	public boolean isCyclic() {
		return this.cyclic;
	}

	@Override
	public boolean isACyclic() {
		return !this.cyclic;
	}
}
