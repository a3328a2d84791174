/*
 * Holds a finished atom-bond graph taken from a BasicGraphSettersImpl and answers neighbour, bond
 * and end-point queries by index. The constructor keeps the builder's atomic-number, bond-type and
 * end-point arrays and turns each atom's neighbour and bond-index vectors into int arrays. Per
 * atom, connections and bondsOfAtoms are parallel: position i of one names the neighbour reached
 * through the bond at position i of the other.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.BondType;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;

public class BasicGraph implements BasicStructure {

    private final int[] atomicNumbers;
    private final BondType[] bondTypes;
    protected final int[][] connections;
    private final int[][] bondsOfAtoms;
    /**
     * Row 0 holds the first atom passed to addBond for each bond, row 1 the second.
     */
    protected final int[][] endPoints;

    public BasicGraph(BasicGraphSettersImpl builder) {
        atomicNumbers = builder.atomicNumbers == null ? new int[0] : builder.atomicNumbers;
        bondTypes = builder.bondTypes == null ? new BondType[0] : builder.bondTypes;
        // A null builder field, as when setAtomCount or setBondCount was never called, leaves an
        // empty array so the count methods return zero.
        connections = builder.connections == null ? new int[0][0] : new int[builder.connections.length][];
        bondsOfAtoms = builder.bondsOfAtoms == null ? new int[0][0] : new int[builder.bondsOfAtoms.length][];
        endPoints = builder.endPoints == null ? new int[0][0] : builder.endPoints;

        for (int i = 0; i < connections.length; i++) {
            assert builder.connections != null;
            connections[i] = builder.connections[i].toArray();
            bondsOfAtoms[i] = builder.bondsOfAtoms[i].toArray();
        }
    }

    @Override
    public int getEndPoint1(int connectionIndex) {
        return endPoints[0][connectionIndex];
    }

    @Override
    public int getEndPoint2(int connectionIndex) {
        return endPoints[1][connectionIndex];
    }

    @Override
    public int getNodeCount() {
        return atomicNumbers.length;
    }

    @Override
    public int getAtomicNumber(int nodeIndex) {
        return atomicNumbers[nodeIndex];
    }

    @Override
    public int getConnectionCount() {
        // Counts the slots allotted by setBondCount, not how many addBond calls filled them.
        return bondTypes.length;
    }

    @Override
    public BondType getBondType(int connectionIndex) {
        return bondTypes[connectionIndex];
    }

    @Override
    public int[] getNeighbors(int nodeIndex) {
        return connections[nodeIndex];
    }

    @Override
    public int getConnectionBetween(int atom1, int atom2) {
        // For bonds (0,1) then (1,2), getConnectionBetween(1, 2) finds 2 at position 1 and returns
        // bondsOfAtoms[1][1] = 1; a pair with no bond gives -1.
        for(int i = 0; i < connections[atom1].length; ++i) {
            if(connections[atom1][i] == atom2) {
                return bondsOfAtoms[atom1][i];
            }
        }
        return -1;
    }

    @Override
    public int[] getConnectionIndexes(int atomIndex) {
        return bondsOfAtoms[atomIndex];
    }
}
