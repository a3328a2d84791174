/*
 * Splits a molecule into pieces held together by bonds outside an excluded set, using a
 * breadth-first search from each atom not yet visited. Each piece with at least one bond becomes a
 * Fragment carrying its bond indexes and each SSSR ring whose bonds it holds. Rings are converted
 * from BitSets to arrays of bond indexes in ascending order.
 */
package beldetia.calculations.clean.fixers.transformer;

import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Queue;

public final class Fragmenter {


    public static <T extends BasicStructure & RingSearch> Collection<Fragment> calculateConnectedFragments(T cleanedMol, Collection<Integer> badBonds) {
        Collection<Fragment> niceParts = new ArrayList<>();
        int nodeCount = cleanedMol.getNodeCount();
        BitSet remainderAtoms = new BitSet(nodeCount);
        remainderAtoms.set(0, nodeCount);
        // Each pass starts at the lowest unvisited atom; atoms are cleared as they are polled, so
        // every atom is processed once and the loop ends.
        while (remainderAtoms.cardinality() > 0) {

            Queue<Integer> nodeQueue = new ArrayDeque<>();
            Integer nextNode = remainderAtoms.nextSetBit(0);
            nodeQueue.add(nextNode);

            SetWithBitSet bonds = new SetWithBitSet(cleanedMol.getConnectionCount());
            BitSet nodesContainedInBonds = new BitSet(nodeCount);
            nodesContainedInBonds.set(nextNode);
            while (!nodeQueue.isEmpty()) {
                Integer node = nodeQueue.poll();
                for (int c : cleanedMol.getConnectionIndexes(node)) {
                    if (!badBonds.contains(c) && !bonds.contains(c)) {
                        Integer otherNode = getOtherNode(cleanedMol, c, node);
                        // Marks atoms already queued so a bond closing a ring back onto a reached
                        // atom is still recorded without queuing that atom twice.
                        if (!nodesContainedInBonds.get(otherNode)) {
                            nodeQueue.add(otherNode);
                            nodesContainedInBonds.set(otherNode);
                        }

                        bonds.add(c);
                    }
                }
                remainderAtoms.clear(node);
            }

            // An atom whose bonds are all excluded, or that has no bonds, gives a pass with an
            // empty bond set and yields no fragment.
            if (!bonds.isEmpty()) {
                niceParts.add(createFragment(cleanedMol.getSSSRBondsAsBitSet(), bonds));
            }
        }
        return niceParts;
    }

    private static Fragment createFragment(BitSet[] rings, SetWithBitSet bonds) {
        Fragment.Builder builder = Fragment.builder();
        builder.setOKBonds(bonds);
        for (BitSet ring : rings) {
            // Keeps a ring only when the fragment's bond set reports containing that ring's bond
            // bits.
            if (bonds.contains(ring)) {
                builder.addContainedRing(convertToIntArray(ring));
            }
        }
        return builder.build();
    }

    private static int[] convertToIntArray(BitSet ring) {
        int[] array = new int[ring.cardinality()];
        int i = 0;
        for (int j = ring.nextSetBit(0); j >= 0; j = ring.nextSetBit(j + 1)) {
            array[i++] = j;
        }
        return array;
    }

    /**
     * Throws when the connection does not touch the node, so callers must pass a bond taken from
     * that node's own connection list.
     */
    private static <T extends BasicStructure> Integer getOtherNode(T pcg, int connectionIndex, Integer node) {
        int n1 = pcg.getEndPoint1(connectionIndex);
        int n2 = pcg.getEndPoint2(connectionIndex);
        if (n1 == node) {
            return n2;
        }
        if (n2 == node) {
            return n1;
        }
        throw new IllegalArgumentException("The given connection does not contain the given node");
    }

}
