/*
 * Assigns attachment point orders to the crossing bonds of an amino acid superatom, and checks
 * whether an atom's amino acid neighbours demand conflicting orders. The public adjuster builds
 * one checker per sgroup atom. It first gives each bond whose far end belongs to another amino
 * acid the order that mirrors that neighbour's own order. Geometry decides everything only when no
 * bond matched; otherwise it fills in the bonds that are left around the matched one. Geometric
 * rules give order 3 to a long bond or to the only terminal bond, then split orders 1 and 2
 * left/right or up/down. The finished bond-to-order map is passed to
 * SuperatomSgroupUtil.setCrossingBonds.
 */
package beldetia.struc.util.moleculeutil;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AttachmentOrderChecker {
    /**
     * Coordinate tolerance below which a lone leftover neighbour counts as level with the sgroup
     * atom on the tested axis, making it a candidate for order 3.
     */
    private static final double EPSILON = 0.001;

    private final SgroupAtom sgroupAtom;
    private final AminoAcidSgroup group;

    /**
     * Result of the checker, mapping each crossing bond to the order it must take; insertions go
     * through putIntoMap so that the two unmapped lists shrink in step.
     */
    private final Map<MolBond, Integer> requiredOrderMap = new HashMap<>();
    /**
     * Only attachment points that have a bond contribute, so this list can be shorter than the
     * attachment point count.
     */
    private final List<MolBond> crossingBonds;
    private final List<MolBond> unmappedCrossingBonds;
    private final List<Integer> unmappedOrders;

    private AttachmentOrderChecker(SgroupAtom sgroupAtom) {
        this.sgroupAtom = sgroupAtom;
        this.group = (AminoAcidSgroup) sgroupAtom.getSgroup();

        this.crossingBonds = new ArrayList<MolBond>();
        for (AttachmentPoint ap : group.getAttachmentPoints()) {
            MolBond bond = ap.getBond();
            if (bond != null) {
                crossingBonds.add(bond);
            }
        }

        // Working lists of bonds and orders still waiting to be paired; the mapping steps remove
        // entries from both as they assign.
        this.unmappedCrossingBonds = new ArrayList<MolBond>(crossingBonds);
        this.unmappedOrders = group.getAttachmentPointOrders();
    }

    /**
     * Does nothing unless isAdjustmentRequired holds, so the constructor's cast to AminoAcidSgroup
     * runs only on amino acid groups.
     */
    public static void adjustAttachmentOrdersToNeighbors(SgroupAtom sgroupAtom) {
        if (isAdjustmentRequired(sgroupAtom)) {
            new AttachmentOrderChecker(sgroupAtom).adjustAttachmentOrdersToNeighbors();
        }
    }

    /**
     * Returns the first error found, or an empty string when every amino acid next to atom has
     * valid orders and no two of atom's bonds require the same order; the loop stops as soon as a
     * message is set. Example: two neighbouring amino acids that both attach through order 1 each
     * require order 2, so the second one collides in the bit set.
     */
    public static String checkAminoAcidReplacement(final MolAtom atom) {
        String errorMessage = "";
        // Indexed directly by orders 1 to 3, leaving index 0 unused.
        BitSet reservedOrders = new BitSet(3);
        for (int i = 0; i < atom.getBondCount() && errorMessage.isEmpty(); ++i) {
            final MolBond bond = atom.getBond(i);
            final MolAtom neighbor = bond.getOtherAtom(atom);
            AminoAcidSgroup correspondingAminoAcid = findCorrespondingAminoAcid(neighbor);
            if (correspondingAminoAcid != null) {
                errorMessage = checkAminoAcidOrders(correspondingAminoAcid);
                if (errorMessage.isEmpty()) {
                    int correspondingOrder = findRequiredOrderOfConnection(correspondingAminoAcid, bond);
                    if (reservedOrders.get(correspondingOrder)) {
                        errorMessage = "Connection to attachment with order " + correspondingOrder +
                                " is required for several attachment bonds.";
                    } else {
                        reservedOrders.set(correspondingOrder);
                    }
                }
            }
        }
        return errorMessage;
    }

    private static boolean isAminoAcid(MolAtom atom) {
        return atom instanceof SgroupAtom && ((SgroupAtom) atom).getSgroup() instanceof AminoAcidSgroup;
    }

    /**
     * Accepts 2 or 3 attachment points, each with an order in 1..3.
     */
    private static String checkAminoAcidOrders(AminoAcidSgroup aminoAcid) {
        if (aminoAcid.getAttachmentPointCount() > 3 || aminoAcid.getAttachmentPointCount() < 2) {
            return "Illegal number of attachment points in amino acid (" + aminoAcid.getSubscript() +
                    "), " + ": it should be 2 or 3.";
        }
        for (int order : aminoAcid.getAttachmentPointOrders()) {
            if (order < 1 || order > 3) {
                return "Illegal attachment point orders in amino acid (" + aminoAcid.getSubscript() +
                        "), " + ": it should be between 1 and 3.";
            }
        }
        return "";
    }

    /**
     * True only for amino acid groups that have fewer free attachment points than attachment
     * points, meaning at least one point is in use.
     */
    private static boolean isAdjustmentRequired(SgroupAtom sgroupAtom) {
        SuperatomSgroup sgroup = sgroupAtom.getSgroup();
        return sgroup instanceof AminoAcidSgroup &&
                sgroup.getFreeAttachmentPointCount() < sgroup.getAttachmentPointCount();
    }

    /**
     * Mapping by neighbour runs first; geometry alone decides only when that pass mapped nothing.
     */
    private void adjustAttachmentOrdersToNeighbors() {
        adjustToNeighborAttachmentOrders();
        if (requiredOrderMap.isEmpty()) {
            adjustToNeighborLocations();
        }
        SuperatomSgroupUtil.setCrossingBonds(sgroupAtom, requiredOrderMap);
    }

    /**
     * With two orders, only the primaries are placed. With more, order 3 goes to a bond at or
     * above the length threshold. Next, when there are at least as many bonds as orders, it goes
     * to the only bond whose neighbour is terminal. Failing both, the layout around a non-terminal
     * neighbour decides, or else a plain left/right split.
     */
    private void adjustToNeighborLocations() {
        if (unmappedOrders.size() == 2) {
            mapPrimaryAttachmentsByLocation();
            return;
        }

        MolBond longCrossingBond = findLongCrossingBond();
        if (longCrossingBond != null) {
            putIntoMap(longCrossingBond, 3);
            mapPrimaryAttachmentsByLocation();
            return;
        }

        if (unmappedCrossingBonds.size() < unmappedOrders.size()) {
            mapPrimaryAttachmentsByLocation();
            return;
        }

        MolBond terminalLongCrossing = findOneAndOnlyTerminalUnmappedCrossingBond();
        if (terminalLongCrossing != null) {
            putIntoMap(terminalLongCrossing, 3);
            mapPrimaryAttachmentsByLocation();
            return;
        }

        MolAtom cycleEdgeNeighbor = findNonTerminalNeighbor(sgroupAtom);
        if (cycleEdgeNeighbor != null) {
            mapByLocationAtChainAtom(cycleEdgeNeighbor);
            return;
        }
        addHorizontalMapping();
    }

    /**
     * Chooses the vertical split when the chain atom's first two neighbours lie on the same side
     * in x, or when all three atoms share the same x; otherwise it chooses the horizontal split.
     * Example: x values 0, 1, 2 give (0-1)*(0-2)=2>0, so vertical; 0, -1, 1 give -1, so
     * horizontal. The chain atom needs at least two bonds.
     */
    private void mapByLocationAtChainAtom(MolAtom chainAtom) {
        DPoint3 loc = chainAtom.getLocation();
        DPoint3 loc0 = chainAtom.getBond(0).getOtherAtom(chainAtom).getLocation();
        DPoint3 loc1 = chainAtom.getBond(1).getOtherAtom(chainAtom).getLocation();

        if ((loc.x == loc0.x && loc.x == loc1.x) || (loc.x - loc0.x) * (loc.x - loc1.x) > 0) {
            addVerticalMapping();
        } else {
            addHorizontalMapping();
        }
    }

    /**
     * Returns the first neighbour with more than one bond in bond array order, or null when all
     * neighbours are terminal.
     */
    private MolAtom findNonTerminalNeighbor(MolAtom chainAtom) {
        for (MolBond bond : chainAtom.getBondArray()) {
            MolAtom neighbor = bond.getOtherAtom(chainAtom);
            if (neighbor.getBondCount() > 1) {
                return neighbor;
            }
        }
        return null;
    }

    /**
     * With several bonds, the leftmost neighbour gets 1, the rightmost gets 2, and a single
     * remaining bond takes the last order. A lone bond gets 3 when its neighbour is within EPSILON
     * in x and 3 is still free; otherwise it gets 1 if it lies to the left and 2 if not.
     */
    private void addHorizontalMapping() {
        if (unmappedCrossingBonds.size() > 1) {
            putIntoMap(findBondWithMost(new LeftComparator()), 1);
            putIntoMap(findBondWithMost(new RightComparator()), 2);
            addOneMissingMap();
        } else {
            final MolBond singleLeftOverCrossingBond = unmappedCrossingBonds.get(0);
            DPoint3 crossLocation = singleLeftOverCrossingBond.getOtherAtom(sgroupAtom).getLocation();
            DPoint3 thisLocation = sgroupAtom.getLocation();

            double deltaX = (crossLocation.x - thisLocation.x);
            if (Math.abs(deltaX) < EPSILON && unmappedOrders.contains(3)) {
                putIntoMap(singleLeftOverCrossingBond, 3);
            } else if (deltaX < 0) {
                putIntoMap(singleLeftOverCrossingBond, 1);
            } else {
                putIntoMap(singleLeftOverCrossingBond, 2);
            }
        }
    }

    /**
     * Vertical counterpart of the horizontal split: the highest y gets 1 and the lowest y gets 2.
     * A lone bond below the atom gets 2, one above gets 1, and a level one gets 3 if that order is
     * free.
     */
    private void addVerticalMapping() {
        if (unmappedCrossingBonds.size() > 1) {
            putIntoMap(findBondWithMost(new UpComparator()), 1);
            putIntoMap(findBondWithMost(new DownComparator()), 2);
            addOneMissingMap();
        } else {
            final MolBond singleLeftOverCrossingBond = unmappedCrossingBonds.get(0);
            DPoint3 crossLocation = singleLeftOverCrossingBond.getOtherAtom(sgroupAtom).getLocation();
            DPoint3 thisLocation = sgroupAtom.getLocation();

            double deltaY = (crossLocation.y - thisLocation.y);
            if (Math.abs(deltaY) < EPSILON && unmappedOrders.contains(3)) {
                putIntoMap(singleLeftOverCrossingBond, 3);
            } else if (deltaY < 0) {
                putIntoMap(singleLeftOverCrossingBond, 2);
            } else {
                putIntoMap(singleLeftOverCrossingBond, 1);
            }
        }
    }

    /**
     * When the neighbour pass mapped some bonds but not all, a single leftover bond and order are
     * paired directly; otherwise the rest is placed by location.
     */
    private void adjustToNeighborAttachmentOrders() {
        mapAttachmentOrdersByNeighborOrder();
        if (!requiredOrderMap.isEmpty() && !unmappedCrossingBonds.isEmpty()) {
            if (unmappedCrossingBonds.size() == 1 && unmappedOrders.size() == 1) {
                addOneMissingMap();
            } else {
                addMissingAttachmentsByLocation();
            }
        }
    }

    /**
     * Reached with exactly one mapped bond on a three-point group; if that bond already took order
     * 3, only the primaries remain.
     */
    private void addMissingAttachmentsByLocation() {
        assert requiredOrderMap.size() == 1;
        assert group.getAttachmentPointCount() == 3;
        int requiredOrder = requiredOrderMap.values().iterator().next();

        if (requiredOrder == 3) {
            mapPrimaryAttachmentsByLocation();
        } else {
            mapPrimaryAndThirdAttachmentByLocation();
        }
    }

    /**
     * Fills in order 3 and the missing primary around an already mapped primary. A long bond gets
     * 3. A single leftover bond gets the free primary, and clearing the orders leaves 3
     * unassigned. Otherwise the only terminal bond gets 3; if there is none, the free primary is
     * placed relative to the neighbour across the mapped bond. addOneMissingMap then pairs the
     * last bond if exactly one is left.
     */
    private void mapPrimaryAndThirdAttachmentByLocation() {
        MolBond longCrossingBond = findLongCrossingBond();
        if (longCrossingBond != null) {
            putIntoMap(longCrossingBond, 3);
            addOneMissingMap();
            return;
        }

        if (unmappedCrossingBonds.size() == 1) {
            putIntoMap(unmappedCrossingBonds.get(0), findUnmappedPrimaryOrder());
            unmappedOrders.clear();
            return;
        }

        MolBond terminalLongCrossing = findOneAndOnlyTerminalUnmappedCrossingBond();
        if (terminalLongCrossing != null) {
            putIntoMap(terminalLongCrossing, 3);
        } else {
            MolAtom crossingNeighbor = requiredOrderMap.keySet().iterator().next().getOtherAtom(sgroupAtom);
            if (crossingNeighbor.getBondCount() > 1) {
                addMissingByOrderAndLocationAtChainNeighbor(crossingNeighbor);
            } else {
                addMissingForAllTerminals();
            }
        }
        addOneMissingMap();
    }

    /**
     * Applies the same-side test from mapByLocationAtChainAtom to the neighbour. In a vertical
     * chain, the unmapped bond whose far atom is farthest in y from the neighbour gets the free
     * primary; otherwise the one farthest in x gets it.
     */
    private void addMissingByOrderAndLocationAtChainNeighbor(MolAtom neighbor) {
        DPoint3 loc = neighbor.getLocation();
        DPoint3 loc0 = neighbor.getBond(0).getOtherAtom(neighbor).getLocation();
        DPoint3 loc1 = neighbor.getBond(1).getOtherAtom(neighbor).getLocation();

        if ((loc.x == loc0.x && loc.x == loc1.x) || (loc.x - loc0.x) * (loc.x - loc1.x) > 0) {
            MolBond farthest = findFarthestBond(loc.y, Dim.Y);
            putIntoMap(farthest, findUnmappedPrimaryOrder());
        } else {
            MolBond farthest = findFarthestBond(loc.x, Dim.X);
            putIntoMap(farthest, findUnmappedPrimaryOrder());
        }
    }

    private enum Dim {
        X, Y
    }

    /**
     * Measures distance along one axis only. Only a strictly greater distance replaces the
     * candidate, so ties keep the earlier bond, and the result is null when every far atom sits at
     * origo on that axis.
     */
    private MolBond findFarthestBond(double origo, Dim dim) {
        MolBond farthest = null;
        double maxLength = 0;
        for (MolBond crossingBond : unmappedCrossingBonds) {
            DPoint3 loc = crossingBond.getOtherAtom(sgroupAtom).getLocation();
            double l = Math.abs((dim == Dim.X ? loc.x : loc.y) - origo);
            if (l > maxLength) {
                maxLength = l;
                farthest = crossingBond;
            }
        }
        return farthest;
    }

    /**
     * When all neighbours are terminal, a free order 1 goes to the leftmost neighbour and a free
     * order 2 to the rightmost.
     */
    private void addMissingForAllTerminals() {
        if (findUnmappedPrimaryOrder() == 1) {
            putIntoMap(findBondWithMost(new LeftComparator()), 1);
        } else {
            putIntoMap(findBondWithMost(new RightComparator()), 2);
        }
    }

    /**
     * Keeps the current best and replaces it whenever compare(best, candidate) is negative. The
     * comparators return only -1 or 0, so ties keep the earlier bond. The list must not be empty.
     */
    private MolBond findBondWithMost(Comparator<MolAtom> comparator) {
        MolBond best = unmappedCrossingBonds.get(0);
        for (int i = 1; i < unmappedCrossingBonds.size(); ++i) {
            final MolBond candidate = unmappedCrossingBonds.get(i);
            if (comparator.compare(best.getOtherAtom(sgroupAtom), candidate.getOtherAtom(sgroupAtom)) < 0) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns the one unmapped bond whose far atom has a single bond, or null when there are none
     * or several.
     */
    private MolBond findOneAndOnlyTerminalUnmappedCrossingBond() {
        MolBond result = null;
        for (MolBond crossingBond : unmappedCrossingBonds) {
            if (crossingBond.getOtherAtom(sgroupAtom).getBondCount() == 1) {
                if (result == null) {
                    result = crossingBond;
                } else {
                    return null;
                }
            }
        }
        return result;
    }

    private MolBond findLongCrossingBond() {
        for (MolBond crossingBond : unmappedCrossingBonds) {
            if (crossingBond.getLength() >= 3.079) {
                return crossingBond;
            }
        }
        return null;
    }

    /**
     * Returns the first 1 or 2 in unmapped list order, and throws when neither remains.
     */
    private int findUnmappedPrimaryOrder() {
        for (int order : unmappedOrders) {
            if (order == 1 || order == 2) {
                return order;
            }
        }
        throw new IllegalArgumentException("Primary attachment orders (1st and 2nd) are missing from amino acid.");
    }

    /**
     * Acts only when exactly one bond is left: it pairs that bond with the first remaining order,
     * then clears both lists.
     */
    private void addOneMissingMap() {
        if (unmappedCrossingBonds.size() == 1) {
            requiredOrderMap.put(unmappedCrossingBonds.get(0), unmappedOrders.get(0));
            unmappedCrossingBonds.clear();
            unmappedOrders.clear();
        }
    }

    /**
     * With two bonds left, the orientation comes from the sgroup atom's own first two bonds. With
     * one bond left, it comes from a non-terminal neighbour, or else a horizontal split is used.
     */
    private void mapPrimaryAttachmentsByLocation() {
        assert unmappedCrossingBonds.size() <= 2;
        if (unmappedCrossingBonds.size() == 2) {
            mapByLocationAtChainAtom(sgroupAtom);
        } else {
            MolAtom cycleEdgeNeighbor = findNonTerminalNeighbor(sgroupAtom);
            if (cycleEdgeNeighbor != null) {
                mapByLocationAtChainAtom(cycleEdgeNeighbor);
            } else {
                addHorizontalMapping();
            }
        }
    }

    /**
     * Skips an order that is already taken or larger than this group's attachment point count, for
     * example a neighbour needing 3 on a two-point group.
     */
    private void mapAttachmentOrdersByNeighborOrder() {
        for (MolBond bond : crossingBonds) {
            AminoAcidSgroup correspondingAminoAcid = findCorrespondingAminoAcid(bond.getOtherAtom(sgroupAtom));

            if (correspondingAminoAcid != null) {
                int correspondingOrder = findRequiredOrderOfConnection(correspondingAminoAcid, bond);
                if (!requiredOrderMap.containsValue(correspondingOrder) &&
                        correspondingOrder <= group.getAttachmentPointCount()) {
                    putIntoMap(bond, correspondingOrder);
                }
            }
        }
    }

    /**
     * An atom counts when it is itself an amino acid superatom or when its attach parent sgroup is
     * an amino acid.
     */
    private static AminoAcidSgroup findCorrespondingAminoAcid(MolAtom atom) {
        if (isAminoAcid(atom)) {
            return (AminoAcidSgroup) ((SgroupAtom) atom).getSgroup();
        }

        Sgroup attachParentSgroup = atom.getAttachParentSgroup();
        if (attachParentSgroup != null && attachParentSgroup instanceof AminoAcidSgroup) {
            return (AminoAcidSgroup) attachParentSgroup;
        }
        return null;
    }

    private void putIntoMap(MolBond crossingBond, int order) {
        requiredOrderMap.put(crossingBond, order);
        unmappedCrossingBonds.remove(crossingBond);
        // The Integer cast makes List.remove delete by value rather than by index; with orders [1,
        // 2, 3], removing int 3 would be an out-of-range index.
        unmappedOrders.remove((Integer) order);
    }

    /**
     * Finds the amino acid's required attachment point order for the given MolBond.
     *
     * @param group    amino acid sgroup
     * @param mBond    the bond which is between the crossing bonds of the sgroup
     * @return order of the corresponding attachment point on the amino acid
     */
    private static int findRequiredOrderOfConnection(AminoAcidSgroup group, MolBond mBond) {
        // Matches the attachment bond by reference identity, then converts the neighbour's order
        // into the order this side needs.
        for (AttachmentPoint ap : group.getAttachmentPoints()) {
            if (ap.getBond() == mBond) {
                return getConnectedAminoAcidOrder(ap.getOrder());
            }
        }
        throw new IllegalArgumentException("Bond should be between crossing bonds of the given group.");
    }

    /**
     * Pairs the orders of two joined amino acids: 1 with 2, 2 with 1 and 3 with 3; any other value
     * throws.
     */
    static int getConnectedAminoAcidOrder(int attachmentOrder) {
        switch (attachmentOrder) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
            default:
                throw new IllegalArgumentException("Amino acid should have attachment orders between 1 and 3.");
        }
    }

    /**
     * A negative result means atom2 lies further left, so findBondWithMost moves to it and ends on
     * the smallest x.
     */
    static class LeftComparator implements Comparator<MolAtom> {
        @Override
        public int compare(MolAtom atom1, MolAtom atom2) {
            DPoint3 loc2 = atom2.getLocation();
            DPoint3 loc1 = atom1.getLocation();
            if (loc2.x < loc1.x) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Moves to a candidate with larger x, so findBondWithMost ends on the largest x.
     */
    static class RightComparator implements Comparator<MolAtom> {
        @Override
        public int compare(MolAtom atom1, MolAtom atom2) {
            DPoint3 loc2 = atom2.getLocation();
            DPoint3 loc1 = atom1.getLocation();
            if (loc1.x < loc2.x) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Moves to a candidate with larger y, ending on the largest y, which the vertical split treats
     * as up.
     */
    static class UpComparator implements Comparator<MolAtom> {
        @Override
        public int compare(MolAtom atom1, MolAtom atom2) {
            DPoint3 loc2 = atom2.getLocation();
            DPoint3 loc1 = atom1.getLocation();
            if (loc1.y < loc2.y) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Moves to a candidate with smaller y, ending on the smallest y.
     */
    static class DownComparator implements Comparator<MolAtom> {
        @Override
        public int compare(MolAtom atom1, MolAtom atom2) {
            DPoint3 loc2 = atom2.getLocation();
            DPoint3 loc1 = atom1.getLocation();
            if (loc2.y < loc1.y) {
                return -1;
            }
            return 0;
        }
    }
}
