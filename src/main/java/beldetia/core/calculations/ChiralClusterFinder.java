/*
 * Groups candidate atoms into connected clusters. An atom takes part when its targets value is
 * positive and not 3. The atomDeg array holds each eligible atom's count of neighbours with a
 * positive target and doubles as the visited flag, with -1 meaning excluded or taken. The list
 * version seeds each cluster at the highest remaining degree, while the other version grows from a
 * given atom; both grow through findChiralAtoms.
 */
package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

import java.util.Vector;

public class ChiralClusterFinder {

    static Vector<int[]> findChiralClusters(int[] targets, int[][] neighList, MoleculeGraph mg) {
        Vector<int[]> rvCluster = new Vector<int[]>();
        int[] atomDeg = new int[mg.getAtomCount()];
        for (int i = 0; i < atomDeg.length; ++i) {
            if (targets[i] <= 0 || targets[i] == 3) {
                atomDeg[i] = -1;
                continue;
            }
            int actNeigh = 0;
            for (int j = 0; j < neighList[i].length; ++j) {
                // Neighbours with target 3 still count toward the degree, although they never join
                // a cluster.
                if (targets[neighList[i][j]] <= 0) continue;
                ++actNeigh;
            }
            atomDeg[i] = actNeigh;
        }
        // findMaxIndex gives -1 once every atom is marked, which ends the loop; each cluster is
        // one connected group of eligible atoms.
        while (ChiralClusterFinder.findMaxIndex(atomDeg) > -1) {
            int a = ChiralClusterFinder.findMaxIndex(atomDeg);
            atomDeg[a] = -1;
            int[] cluster = new int[]{a};
            // cluster.length is reread on each pass, so atoms appended by findChiralAtoms are
            // processed later in the same loop, which gives breadth-first order.
            for (int calc = 0; calc < cluster.length; ++calc) {
                cluster = ChiralClusterFinder.findChiralAtoms(calc, atomDeg, cluster, neighList);
            }
            rvCluster.addElement(cluster);
        }
        return rvCluster;
    }

    protected static int[] findChiralAtoms(int calc, int[] atomDeg, int[] cluster, int[][] neighList) {
        int atom = cluster[calc];
        int nT = 0;
        for (int i = 0; i < neighList[atom].length; ++i) {
            if (atomDeg[neighList[atom][i]] <= -1) continue;
            ++nT;
        }
        int[] rv = new int[cluster.length + nT];
        System.arraycopy(cluster, 0, rv, 0, cluster.length);
        int k = 0;
        for (int i = 0; i < neighList[atom].length; ++i) {
            int neighbor = neighList[atom][i];
            if (atomDeg[neighbor] <= -1) continue;
            atomDeg[neighbor] = -1;
            rv[cluster.length + k] = neighbor;
            ++k;
        }
        return rv;
    }

    protected static int[] findChiralClusters(int[] targets, int atomIndex, MoleculeGraph mg, int[][] neighList) {
        int[] rv;
        int[] atomDeg = new int[mg.getAtomCount()];
        for (int i = 0; i < atomDeg.length; ++i) {
            if (targets[i] <= 0 || targets[i] == 3) {
                atomDeg[i] = -1;
                continue;
            }
            int actNeigh = 0;
            for (int j = 0; j < neighList[i].length; ++j) {
                if (targets[neighList[i][j]] <= 0) continue;
                ++actNeigh;
            }
            atomDeg[i] = actNeigh;
        }
        // The seed is marked visited and used as the start even when its own target would exclude
        // it.
        atomDeg[atomIndex] = -1;
        int[] result = new int[]{atomIndex};
        for (int calc = 0; calc < result.length; ++calc) {
            result = ChiralClusterFinder.findChiralAtoms(calc, atomDeg, result, neighList);
        }
        rv = result;
        return rv;
    }

    /**
     * Only a strictly larger value replaces the max, so ties go to the lowest index: {2, -1, 3, 3}
     * gives 2, and an array holding only -1 values gives -1.
     */
    private static int findMaxIndex(int[] array) {
        int max = -1;
        int index = -1;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] <= max) continue;
            max = array[i];
            index = i;
        }
        return index;
    }
}
