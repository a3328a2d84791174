package beldetia.struc.gearch;

import beldetia.common.util.IntVector;
import beldetia.struc.Smolecule;

import java.util.HashMap;

/**
 * Stores a list of connected components of a molecule 
 *
 */
public final class ConnectedComponents {
    /**
     * Dense component id per atom, from 0 to count()-1, numbered in the order of each component's
     * lowest atom index.
     */
    private int[] connCompIds; // connCompIds[atomidx]
    private int numConnComps;
    private IntVector connCompSizes; // (connCompSizes[ccidx] = #atoms in connCompidx)

    // union-find over the bonds, each root points to the smaller atom index
    private static void findConnections(Smolecule mol, int[] connComps) {
        for (int i = mol.getBondCount() - 1; i >= 0; --i) {
            int beg = mol.getAtom1(i);
            // A negative entry keeps the bond out of every union; setComponentIds never seeds
            // negative values, so there every bond counts.
            if (connComps[beg] < 0) {
                continue;
            }
            int end = mol.getAtom2(i);
            if (connComps[end] < 0) {
                continue;
            }
            while (connComps[beg] != beg) {
                beg = connComps[beg];
            }
            while (connComps[end] != end) {
                end = connComps[end];
            }
            // The larger root goes under the smaller, so every root is the lowest atom index of
            // its tree.
            if (beg > end) {
                connComps[beg] = end;
            } else {
                connComps[end] = beg;
            }
        }
    }


    /**
     * Builds connCompIds and connCompSizes. Example: atoms 0 and 1 bonded and atom 2 alone give
     * ids [0,0,1], sizes [2,1] and count 2. With no atoms both stay empty and count is 0.
     */
    private void setComponentIds(Smolecule mol) {
        int[] tmpConnComps = new int[mol.getAtomCount()];
        for (int i = 0; i < tmpConnComps.length; i++) {
            tmpConnComps[i] = i;
        }
        ConnectedComponents.findConnections(mol, tmpConnComps);
        HashMap cMap = new HashMap();

        // renumbering components
        connCompSizes = new IntVector();
        int currentComponentNum = 0;
        for (int i = 0; i < tmpConnComps.length; ++i) {
            int tmpConnComp = i;
            // There is no path compression, so this walk is as long as the tree is tall.
            while (tmpConnComps[tmpConnComp] != tmpConnComp) {
                tmpConnComp = tmpConnComps[tmpConnComp];
            }
            // cMap maps a root atom to its dense id; the first atom met for a root opens the next
            // id with size 1.
            Integer cusize = (Integer)cMap.get(tmpConnComp);
            if (cusize == null) {
                cMap.put(tmpConnComp, currentComponentNum);
                assert connCompSizes.size() == currentComponentNum;
                connCompSizes.add(1);
                ++currentComponentNum;
            } else {
                connCompSizes.set(cusize, connCompSizes.get(cusize) + 1);
            }
            // Holds the root for now; the next loop swaps it for the dense id from cMap.
            tmpConnComps[i] = tmpConnComp;
        }
        for (int i = 0; i < tmpConnComps.length; ++i) {
            tmpConnComps[i] = ((Integer)cMap.get(tmpConnComps[i]));
        }
        connCompIds = tmpConnComps;
        numConnComps = connCompSizes.size();
        connCompSizes.trimToSize();
    }

    /**
     * Find connected components of the given Smolecule.
     * The result can be retrieve later using {@link #getCC(int)}
     * and {@link #count()} respectively.
     * @param mol molecule
     */
    public ConnectedComponents(Smolecule mol) {
        setComponentIds(mol);
    }

    /**
     * Copies the id array and the size list, so a merge on one object leaves the other unchanged.
     */
    public ConnectedComponents(ConnectedComponents cc) {
        this.connCompIds = new int[cc.connCompIds.length];
        System.arraycopy(cc.connCompIds, 0, connCompIds, 0, cc.connCompIds.length);
        this.connCompSizes = new IntVector(cc.connCompSizes.toArray());
        this.numConnComps = cc.numConnComps;
    }


    /**
     * Get connected component id of an atom.
     * @see #getCCArray()   
     * @param atomid id of atom, connected component of which to return
     * @return connected component id of the given atom
     */
    public int getCC(int atomid) {
        return connCompIds[atomid];
    }

    /**
     * Returns the live array; mergeFrags changes it in place.
     */
    int[] getCCArray() {
        return connCompIds;
    }

    /**
     * Number of connected components of the molecule.
     * @return number of connected components of the molecule.
     */
    public int count() {
        return numConnComps;
    }

    /**
     * Number of atoms in a connected component.
     * @return number of atoms in a connected component.
     */
    public int getSize(int cc) {
        return connCompSizes.get(cc);
    }

    /**
     * Joins components frag1 and frag2 and keeps ids dense: the larger id takes the smaller one
     * and every id above it drops by one. Example: ids [0,1,2,1], merging 2 and 0, give [0,1,0,1].
     * The ids must differ and be valid; returns the surviving id.
     */
    int mergeFrags(int frag1, int frag2) {
        int maxf = Math.max(frag1, frag2);
        int minf = Math.min(frag1, frag2);
        int[] connComps = connCompIds;

        for (int i = 0; i < connComps.length; i++) {
            if (connComps[i] == maxf) {
                connComps[i] = minf;
            } else if (connComps[i] > maxf) {
                connComps[i]--;
            }
        }
        numConnComps--;

        // Both sizes are read before remove shifts the list, so they use the old indices.
        int upsize = connCompSizes.get(frag1);
        int downsize = connCompSizes.get(frag2);
        connCompSizes.remove(maxf);
        connCompSizes.set(minf, new Integer(upsize + downsize));
        connCompSizes.trimToSize();
        return minf;
    }
}
