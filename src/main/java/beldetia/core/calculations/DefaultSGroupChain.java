/*
 * Models a chain of superatom sgroups linked through the left and right neighbours that
 * SGroupChainElement reports, and splits it into lanes for layout. buildChainFromSgroup walks left
 * from a starting sgroup and then, unless a ring was found, walks right. analyse then rotates the
 * element list to begin at the left end, sorts the sgroups through SgroupStereoInformation into
 * sgroupsInOrder, and gives each sgroup a lane index from the turns between consecutive superatom
 * locations. sgroupsInOrder and sgroupLanes are filled only by analyse, so getOrder and the lane
 * queries need it to have run. For a ring, both ends sit on either side of its longest bond.
 */
package beldetia.core.calculations;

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

public class DefaultSGroupChain
implements SGroupChain {
    /**
     * Elements in chain order; analyse moves the left end to the front.
     */
    List<SGroupChainElement> elements;
    /**
     * True when walking neighbours from the start sgroup returns to it.
     */
    boolean cyclic = false;
    /**
     * Transform applied to superatom locations before ordering and lane calculation; null means
     * the raw locations are used.
     */
    private CTransform3D transform;
    /**
     * Sgroups sorted by the SgroupStereoInformation ordering; getOrder is an index into this list.
     */
    private List<Sgroup> sgroupsInOrder;
    /**
     * Lane index for each sgroup, shifted so that the smallest is 0.
     */
    private Map<Sgroup, Integer> sgroupLanes;

    public DefaultSGroupChain() {
        this.elements = new ArrayList<SGroupChainElement>();
    }

    /**
     * The left walk runs first. If it comes back to the starting sgroup, the whole ring is already
     * in leftChain and the right walk is skipped. For an open chain, the elements end up ordered
     * from farthest left, through the central one, to farthest right.
     */
    public static DefaultSGroupChain buildChainFromSgroup(SuperatomSgroup sgroup) {
        DefaultSGroupChain chain = new DefaultSGroupChain();
        SGroupChainElement centralElement = new SGroupChainElement(sgroup);
        List<SGroupChainElement> leftChain = DefaultSGroupChain.buildLeftChain(centralElement, sgroup);
        if (DefaultSGroupChain.elementsStartFromSgroup(leftChain, sgroup)) {
            chain.setCyclic();
        }
        List<SGroupChainElement> rightChain = new ArrayList<SGroupChainElement>();
        if (chain.isACyclic()) {
            rightChain = DefaultSGroupChain.buildRightChain(centralElement, sgroup);
            if (DefaultSGroupChain.elementsEndsToSgroup(rightChain, sgroup)) {
                chain.setCyclic();
            }
        }
        ArrayList<SGroupChainElement> allElements = new ArrayList<SGroupChainElement>();
        allElements.addAll(leftChain);
        allElements.add(centralElement);
        allElements.addAll(rightChain);
        chain.setElements(allElements);
        chain.analyse();
        return chain;
    }

    /**
     * Rotates the list so that the left end comes first while keeping the cyclic order: [A, B, C,
     * D] with left end C becomes [C, D, A, B]. Nothing changes when the left end is already first
     * or has no element.
     */
    private void setStartFromLeftEnd() {
        SGroupChainElement leftEnd = this.findElementOfSuperAtomSgroup(this.getLeftEnd());
        if (leftEnd != null && this.elements.indexOf(leftEnd) > 0) {
            int i = this.elements.indexOf(leftEnd);
            List<SGroupChainElement> newList = new ArrayList<SGroupChainElement>();
            while (i < this.elements.size()) {
                newList.add(this.elements.get(i));
                // Removing at the same index shifts the next element into it, so the loop ends
                // once the list has shrunk to i items.
                this.elements.remove(i);
            }
            newList.addAll(this.elements);
            this.elements = newList;
        }
    }

    private SGroupChainElement findElementOfSuperAtomSgroup(SuperatomSgroup sgroup) {
        for (SGroupChainElement element : this.elements) {
            if (element.getSgroup() != sgroup) continue;
            return element;
        }
        return null;
    }

    /**
     * Prints one debugging line to standard output. It shows r or f for more than one element or
     * not, c or a for cyclic or not, the size, the lane count, and each subscript with its lane
     * and order. For rings it also shows the subscripts at both ends of the cyclic bond. It needs
     * analyse to have run.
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
        int i = 0;
        int chainSize = chain.getSize();
        System.out.print(String.valueOf(chainSize) + "\t" + chain.getLaneCount() + "\t" + "{");
        for (SGroupChainElement element : chain.elements) {
            System.out.print(String.valueOf(element.getSgroup().getSubscript()) + "(r " + chain.getLaneIndexOfSgroup(element.getSgroup()) + ", c " + chain.getOrder(element.getSgroup().getSuperAtom()) + ")");
            if (i < chainSize - 1) {
                System.out.print(" : ");
            }
            ++i;
        }
        System.out.print("}");
        if (chain.isCyclic()) {
            MolBond cyclicBond = chain.getCyclicBond();
            System.out.print(" cyclus: " + ((SgroupAtom)cyclicBond.getAtom1()).getSgroup().getSubscript() + " -- " + ((SgroupAtom)cyclicBond.getAtom2()).getSgroup().getSubscript());
        }
        System.out.println();
    }

    /**
     * A superatom sgroup seeds a new chain only when no earlier chain holds it, so each superatom
     * sgroup appears in exactly one chain; other sgroup kinds are ignored.
     */
    public static List<SGroupChain> getChainsOfMolecule(Molecule mol) {
        ArrayList<SGroupChain> result = new ArrayList<SGroupChain>();
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            if (!(mol.getSgroup(i) instanceof SuperatomSgroup) || DefaultSGroupChain.isSgroupPartOfAnyChain(mol.getSgroup(i), result)) continue;
            SGroupChain chain = DefaultSGroupChain.buildChainFromSgroup((SuperatomSgroup)mol.getSgroup(i));
            result.add(chain);
        }
        return result;
    }

    private static boolean isSgroupPartOfAnyChain(Sgroup sgroup, List<SGroupChain> chains) {
        for (SGroupChain chain : chains) {
            if (!chain.containsSgroup(sgroup)) continue;
            return true;
        }
        return false;
    }

    /**
     * Appends to the existing list rather than replacing it.
     */
    private void setElements(List<SGroupChainElement> elements) {
        this.elements.addAll(elements);
    }

    private static boolean elementsEndsToSgroup(List<SGroupChainElement> elements, SuperatomSgroup sgroup) {
        if (elements.isEmpty()) {
            return false;
        }
        return elements.get(elements.size() - 1).getRightGroup() == sgroup;
    }

    private static boolean elementsStartFromSgroup(List<SGroupChainElement> elements, SuperatomSgroup sgroup) {
        if (elements.isEmpty()) {
            return false;
        }
        return elements.get(0).getLeftGroup() == sgroup;
    }

    private void setCyclic() {
        this.cyclic = true;
    }

    private void setAcyclic() {
        this.cyclic = false;
    }

    /**
     * Recurses rightwards, with nearer elements first. It stops at an element with no right group
     * or whose right group is the starting sgroup.
     */
    private static List<SGroupChainElement> buildRightChain(SGroupChainElement ce, SuperatomSgroup sgroup) {
        List<SGroupChainElement> rv = new ArrayList<SGroupChainElement>();
        if (ce.hasRightGroup() && ce.getRightGroup() != sgroup) {
            SGroupChainElement rightElement = new SGroupChainElement(ce.getRightGroup());
            rv.add(rightElement);
            rv.addAll(DefaultSGroupChain.buildRightChain(rightElement, sgroup));
        }
        return rv;
    }

    /**
     * Recurses before adding, so the farthest-left element comes first and the one next to the
     * start comes last. It stops at a missing left group or on getting back to the starting
     * sgroup.
     */
    private static List<SGroupChainElement> buildLeftChain(SGroupChainElement ce, SuperatomSgroup sgroup) {
        List<SGroupChainElement> rv = new ArrayList<SGroupChainElement>();
        if (ce.hasLeftGroup() && ce.getLeftGroup() != sgroup) {
            SGroupChainElement element = new SGroupChainElement(ce.getLeftGroup());
            rv.addAll(DefaultSGroupChain.buildLeftChain(element, sgroup));
            rv.add(element);
        }
        return rv;
    }

    @Override
    public boolean containsSgroup(Sgroup sgroup) {
        for (SGroupChainElement element : this.elements) {
            if (element.getSgroup() != sgroup) continue;
            return true;
        }
        return false;
    }

    @Override
    public SuperatomSgroup getLeftEnd() {
        if (!this.cyclic) {
            return this.getSimpleLeftEnd();
        }
        return this.getCyclicLeftEnd();
    }

    /**
     * Cuts the ring at the longest bond. If that bond is the element's right bond, the sgroup
     * across it starts the chain; otherwise the element itself does. getCyclicRightEnd takes the
     * other side of the same bond, so the two ends meet there. Returns null for an empty chain.
     */
    private SuperatomSgroup getCyclicLeftEnd() {
        SGroupChainElement longest = this.getChainElementWithLongestBond();
        if (longest != null) {
            if (longest.getLongerBond() == longest.getRightBond()) {
                return longest.getRightGroup();
            }
            return longest.getSgroup();
        }
        return null;
    }

    /**
     * Compares each element's longer bond, and only a strictly longer one replaces the current
     * pick, so the first of equal lengths wins; an empty chain gives null.
     */
    private SGroupChainElement getChainElementWithLongestBond() {
        SGroupChainElement longest = null;
        for (SGroupChainElement current : this.elements) {
            if (longest == null) {
                longest = current;
                continue;
            }
            if (!(longest.getLongerBond().getLength() < current.getLongerBond().getLength())) continue;
            longest = current;
        }
        return longest;
    }

    private SuperatomSgroup getSimpleLeftEnd() {
        assert (!this.cyclic);
        for (SGroupChainElement element : this.elements) {
            // A lane starts where its left neighbour is missing or lies in another lane.
            if (!element.isLeftEnd() && this.containsSgroup(element.getLeftGroup())) continue;
            return element.getSgroup();
        }
        // Reached when every left neighbour is in this chain, as in a ring.
        throw new IllegalStateException("This method is only available in case of not cyclic chains.");
    }

    @Override
    public SuperatomSgroup getRightEnd() {
        if (!this.cyclic) {
            return this.getSimpleRightEnd();
        }
        return this.getCyclicRightEnd();
    }

    private SuperatomSgroup getCyclicRightEnd() {
        SGroupChainElement longest = this.getChainElementWithLongestBond();
        if (longest != null) {
            if (longest.getLongerBond() == longest.getLeftBond()) {
                return longest.getLeftGroup();
            }
            return longest.getSgroup();
        }
        return null;
    }

    /**
     * Mirrors getSimpleLeftEnd: returns the first element whose right neighbour is missing or lies
     * outside this chain.
     */
    private SuperatomSgroup getSimpleRightEnd() {
        assert (!this.cyclic);
        for (SGroupChainElement element : this.elements) {
            if (!element.isRightEnd() && this.containsSgroup(element.getRightGroup())) continue;
            return element.getSgroup();
        }
        throw new IllegalStateException("This method is only available in case of not cyclic chains.");
    }

    @Override
    public boolean isInChain(SgroupAtom atom) {
        return this.containsSgroup(atom.getSgroup());
    }

    @Override
    public MolBond getCyclicBond() {
        // The cyclic bond is the same longest bond at which getLeftEnd and getRightEnd cut the
        // ring.
        if (this.cyclic) {
            return this.getChainElementWithLongestBond().getLongerBond();
        }
        return null;
    }

    @Override
    public int getOrder(SgroupAtom atom) {
        // Gives -1 for an sgroup that is not in the chain.
        return this.sgroupsInOrder.indexOf(atom.getSgroup());
    }

    @Override
    public void setTransform(CTransform3D transform) {
        this.transform = transform;
        // Running analyse again makes the order and the lanes follow the new coordinates.
        this.analyse();
    }

    /**
     * Computes the ordering of the sgroups by location and assigns each sgroup a lane index.
     */
    private void analyse() {
        // Starting at the left end makes the lane walk below begin at one end of the chain.
        this.setStartFromLeftEnd();
        Queue<SgroupStereoInformation> queue = new PriorityQueue<SgroupStereoInformation>();
        for (SGroupChainElement element : this.elements) {
            DPoint3 location = element.getSgroup().getSuperAtom().getLocation();
            if (this.transform != null) {
                this.transform.transform(location);
            }
            SgroupStereoInformation superAtomPlace = new SgroupStereoInformation(element.getSgroup(), location);
            queue.add(superAtomPlace);
        }
        this.sgroupsInOrder = new ArrayList<Sgroup>();
        // Polling empties the queue in its comparison order, so sgroupsInOrder follows how
        // SgroupStereoInformation orders the locations.
        while (!queue.isEmpty()) {
            this.sgroupsInOrder.add(((SgroupStereoInformation)queue.poll()).getSgroup());
        }
        int spineLaneIndex = 0;
        this.sgroupLanes = new HashMap<Sgroup, Integer>();
        // Fewer than three elements all get lane 0. Otherwise each element's lane is the previous
        // lane plus 0, 1 or -1.
        if (this.elements.size() < 3) {
            for (SGroupChainElement element : this.elements) {
                this.sgroupLanes.put(element.getSgroup(), 0);
            }
        } else {
            this.sgroupLanes.put(this.elements.get(0).getSgroup(), 0);
            this.sgroupLanes.put(this.elements.get(1).getSgroup(), 0);
            for (int i = 2; i < this.elements.size(); ++i) {
                // The turn is measured at element i-1, going from its left neighbour through it to
                // element i.
                int diff = this.calculateSgroupLaneDifference(this.elements.get(i - 1), this.elements.get(i));
                // a lane holding a single sgroup is not left
                if (!(diff == 0 || this.getUnanalisedLane(spineLaneIndex) == null || this.getUnanalisedLane(spineLaneIndex).getSize() != 1)) {
                    diff = 0;
                }
                // spineLaneIndex may go negative here; the shift below brings it back to start at
                // 0.
                spineLaneIndex += diff;
                this.sgroupLanes.put(this.elements.get(i).getSgroup(), spineLaneIndex);
            }
        }
        // shift lane indexes so that the smallest one is 0
        int minLane = 0;
        for (Map.Entry<Sgroup, Integer> laneEntry : this.sgroupLanes.entrySet()) {
            if (laneEntry.getValue() >= minLane) continue;
            minLane = laneEntry.getValue();
        }
        // Example: lanes 0, 0, -1, -1 become 1, 1, 0, 0. Since every step is 0, 1 or -1, the final
        // indexes run without gaps from 0 to the lane count minus 1.
        for (Map.Entry<Sgroup, Integer> laneEntry : this.sgroupLanes.entrySet()) {
            laneEntry.setValue(laneEntry.getValue() + -minLane);
        }
    }

    /**
     * Returns 0 to stay in the lane, or 1 or -1 (by the side of the turn) to open a neighbouring
     * one. A new lane needs two things: the central-to-right step is at least twice the
     * left-to-central step, and the direction turns by 90 degrees or more. For example, steps of
     * 1.0 then 2.5 with a 120 degree turn give 1.
     */
    private int calculateSgroupLaneDifference(SGroupChainElement element1, SGroupChainElement element2) {
        int rv = 0;
        DPoint3 superLeft = this.getSuperAtomLocation(element1.getLeftGroup());
        DPoint3 superCentral = this.getSuperAtomLocation(element1.getSgroup());
        DPoint3 superRight = this.getSuperAtomLocation(element2.getSgroup());
        if (this.transform != null) {
            this.transform.transform(superLeft);
            this.transform.transform(superCentral);
            this.transform.transform(superRight);
        }
        double angle1 = superLeft.angle2D(superCentral.x, superCentral.y);
        double angle2 = superCentral.angle2D(superRight.x, superRight.y);
        double angleDiff = angle1 - angle2;
        // Brings the turn into the range from -pi to pi, so a 350 degree difference becomes -10
        // degrees.
        if (angleDiff > Math.PI) {
            angleDiff -= 2.0 * Math.PI;
        } else if (angleDiff < -Math.PI) {
            angleDiff += 2.0 * Math.PI;
        }
        // A full reversal of direction counts as no turn, so it never opens a lane.
        if (Math.abs(Math.abs(angleDiff) - Math.PI) < 1.0E-8 || Math.abs(Math.abs(angleDiff) - 6.283185307179586) < 1.0E-8) {
            angleDiff = 0.0;
        }
        if (2.0 * superLeft.distance2D(superCentral) > superCentral.distance2D(superRight)) {
            rv = 0;
        } else if (-1.5707963267948966 < angleDiff && angleDiff < 1.5707963267948966) {
            rv = 0;
        } else if (-1.5707963267948966 < angleDiff) {
            rv = 1;
        } else {
            rv = -1;
        }
        return rv;
    }

    /**
     * A missing sgroup or superatom yields a fresh origin point, so a chain end without a left
     * neighbour is measured against (0, 0, 0).
     */
    private DPoint3 getSuperAtomLocation(SuperatomSgroup sg) {
        if (sg == null || sg.getSuperAtom() == null) {
            return new DPoint3(0.0, 0.0, 0.0);
        }
        return sg.getSuperAtom().getLocation();
    }

    /**
     * Returns the first chain that holds the sgroup, or null.
     */
    public static SGroupChain findChainOfSgroup(Sgroup sgroup, List<SGroupChain> chains) {
        for (SGroupChain chain : chains) {
            if (!chain.containsSgroup(sgroup)) continue;
            return chain;
        }
        return null;
    }

    @Override
    public int getSize() {
        return this.elements.size();
    }

    @Override
    public boolean isRealChain() {
        return this.elements.size() > 1;
    }

    @Override
    public int getLaneIndexOfSgroup(Sgroup sgroup) {
        // The sgroup must have a lane; otherwise get returns null and unboxing it throws
        // NullPointerException.
        return this.sgroupLanes.get(sgroup);
    }

    @Override
    public boolean isInSameLane(Sgroup sgroup1, Sgroup sgroup2) {
        // Sgroups outside this chain are never in the same lane, and the check also avoids the
        // unboxing failure of getLaneIndexOfSgroup.
        if (this.containsSgroup(sgroup1) && this.containsSgroup(sgroup2)) {
            return this.getLaneIndexOfSgroup(sgroup1) == this.getLaneIndexOfSgroup(sgroup2);
        }
        return false;
    }

    @Override
    public int getLaneCount() {
        // Counts distinct lane values; when called from analyse, it reflects only the lanes
        // assigned so far.
        Set<Integer> laneIndexes = new HashSet<Integer>();
        for (Map.Entry<Sgroup, Integer> entry : this.sgroupLanes.entrySet()) {
            laneIndexes.add(entry.getValue());
        }
        return laneIndexes.size();
    }

    @Override
    public SGroupChain getLane(int index) {
        // The lane sub-chain keeps this chain's element order.
        DefaultSGroupChain rv = this.getUnanalisedLane(index);
        // A lane holding a whole ring is that ring, and is cut like it.
        rv.cyclic = this.cyclic && rv.getSize() == this.getSize();
        rv.analyse();
        return rv;
    }

    public DefaultSGroupChain getUnanalisedLane(int index) {
        // Only indexes above the lane count give null; an index equal to it, or any lane without
        // sgroups, yields an empty chain.
        if (index > this.getLaneCount()) {
            return null;
        }
        ArrayList<SGroupChainElement> subLaneElements = new ArrayList<SGroupChainElement>();
        for (SGroupChainElement element : this.elements) {
            // Elements not yet given a lane are skipped, which matters when analyse queries a lane
            // while it is still assigning lanes.
            if (!this.sgroupIsAlreadyInALane(element.getSgroup()) || this.getLaneIndexOfSgroup(element.getSgroup()) != index) continue;
            subLaneElements.add(element);
        }
        DefaultSGroupChain laneChain = new DefaultSGroupChain();
        laneChain.setElements(subLaneElements);
        return laneChain;
    }

    private boolean sgroupIsAlreadyInALane(SuperatomSgroup key) {
        return this.sgroupLanes.containsKey(key);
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
