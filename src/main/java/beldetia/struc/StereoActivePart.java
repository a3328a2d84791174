/*
 * Pairs the index of a stereo-active atom with the indexes of its ligand atoms. Objects of this
 * class can be compared as values, compared through an atom index map, hashed, and printed as
 * text.
 */
package beldetia.struc;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;

import java.util.Arrays;

public class StereoActivePart {
    private final int stereoActiveAtomIndex;
    private int[] ligandAtomIndexes = null;

    /**
     * Keeps the given array itself, not a copy, and getLigands returns that same array, so changes
     * made by callers show up here.
     */
    public StereoActivePart(int stereoAtomIdx, int[] ligands) {
        this.stereoActiveAtomIndex = stereoAtomIdx;
        this.ligandAtomIndexes = ligands;
    }

    public int getStereoActiveAtom() {
        return stereoActiveAtomIndex;
    }

    public int[] getLigands() {
        return ligandAtomIndexes;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof StereoActivePart)) {
            return false;
        }
        StereoActivePart p = (StereoActivePart) o;
        // The ligand arrays are compared with ArrayTools.compareArrays on copies of both arrays.
        return stereoActiveAtomIndex == p.stereoActiveAtomIndex //same atom
               && ArrayTools.compareArrays(Arrays.copyOf(p.ligandAtomIndexes, p.ligandAtomIndexes.length), //same ligands indexes
                                           Arrays.copyOf(ligandAtomIndexes, ligandAtomIndexes.length));

    }

    /**
     * Compares this stereo part to another through the given atom map:
     * the mapped stereo active atom has to be the other's, and every mapped
     * ligand has to be among the other's ligands.
     */
    public boolean equalsTo(Object o, int[] atmMap) {
        if (o == null || !(o instanceof StereoActivePart)) {
            return false;
        }
        StereoActivePart p = (StereoActivePart) o;
        if (atmMap[this.stereoActiveAtomIndex] != p.stereoActiveAtomIndex) {
            return false;
        }
        // Ligands that the map sends to a negative index are skipped: with ligands {2,3}, 2 mapped
        // to 6 and 3 to -1, only 6 has to be among the other part's ligands.
        IntVector vld = new IntVector(this.ligandAtomIndexes.length);
        for (int ld : this.ligandAtomIndexes) {
            if (atmMap[ld] >= 0)
                vld.add(atmMap[ld]);
        }
        for (int i = 0; i < vld.size(); i++) {
            if (!ArrayTools.contains(p.ligandAtomIndexes, vld.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Produces text such as "3{1,4,5}", or "3{}" when there are no ligands.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(stereoActiveAtomIndex);
        b.append("{");
        for (int i : ligandAtomIndexes) {
            b.append(i).append(",");
        }
        if (ligandAtomIndexes.length > 0) {
            b.deleteCharAt(b.lastIndexOf(","));
        }
        b.append("}");
        return b.toString();
    }

    public int hashCode() {
        // The ligand sum does not depend on ligand order: atom 2 with ligands {5,7} gives 17*2+5+7
        // = 46.
        int hash = 17 * stereoActiveAtomIndex;
        for (int ld : ligandAtomIndexes) {
            hash += ld;
        }
        return hash;
    }

}
