package beldetia.struc.interfaces.chemicalgraph;

/**
 * A graph with nodes and connections, both addressed by index from 0.
 */
public interface Graph {

    int getNodeCount();

    int getConnectionCount();

    /**
     * @return the indexes of the nodes connected to the given node
     */
    int[] getNeighbors(int nodeIndex);

    /**
     * @return the index of the connection between the two nodes, -1 if they are not connected
     */
    int getConnectionBetween(int nodeIndex1, int nodeIndex2);

    /**
     * @return the indexes of the connections of the given node, in the order of its neighbors
     */
    int[] getConnectionIndexes(int nodeIndex);

    int getEndPoint1(int connectionIndex);

    int getEndPoint2(int connectionIndex);
}
