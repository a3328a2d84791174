/*
 * Represents one tetrahedral stereo center whose value comes from TetrahedralStereoValue, held as
 * a stereo-active part (center atom plus ligand indices) and an optional explicit-hydrogen index.
 * equals compares the value and the first active part directly. equalsTo compares two descriptors
 * under an atom-index permutation: it first removes each side's explicit hydrogen from its ligand
 * list, then matches the parts, then uses the inversion parity of the permuted ligands to decide
 * whether the values must be equal or opposite. hashCode mixes a value-dependent factor with the
 * hashes of the active parts.
 */
package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;

import java.util.Arrays;

public class TetrahedralStereoDescriptor extends
        AbstractTetrahedralStereoDescriptor<CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue> {
    public TetrahedralStereoDescriptor(TetrahedralStereoValue stereoValue, StereoActivePart stereoActivePart) {
        // Passes -1 as the hydrogen index; equalsTo strips a hydrogen only when the index is >= 0,
        // so this means no explicit hydrogen.
        this(stereoValue, stereoActivePart, -1);
    }

    public TetrahedralStereoDescriptor(TetrahedralStereoValue stereoValue, StereoActivePart stereoActivePart, int atomHIdx) {
        super(stereoValue, stereoActivePart, atomHIdx);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof TetrahedralStereoDescriptor)) return false;
        TetrahedralStereoDescriptor otherAbstractTetrahedralStereoDescriptor = (TetrahedralStereoDescriptor) other;
        // Enum values are compared by identity, and both first active parts must be non-null, so a
        // descriptor with a null part is never equal even to itself.
        return stereoValue == otherAbstractTetrahedralStereoDescriptor.getStereoValue() && activeParts[0] != null
                && otherAbstractTetrahedralStereoDescriptor.activeParts[0] != null
                && activeParts[0].equals(otherAbstractTetrahedralStereoDescriptor.activeParts[0]);
    }

    @Override
    public boolean equalsTo(Object other, int[] permutation) {
        if (other == null || !(other instanceof TetrahedralStereoDescriptor)) return false;
        TetrahedralStereoDescriptor otherAbstractTetrahedralStereoDescriptor = (TetrahedralStereoDescriptor) other;
        StereoActivePart activeParts1;
        int[] ligands = activeParts[0].getLigands();
        // With an explicit hydrogen, a reduced ligand list without it is built, e.g. four ligands
        // become three; the array is sized one smaller, which requires the hydrogen index to
        // appear exactly once among the ligands.
        if (explicitHindex >= 0) {
            int[] ligandsNib = new int[ligands.length - 1];
            int i = 0;
            for (int j = 0; j < ligands.length; j++) {
                if (ligands[j] != explicitHindex) ligandsNib[i++] = ligands[j];
            }
            activeParts1 = new StereoActivePart(activeParts[0].getStereoActiveAtom(), ligandsNib);
        } else
            activeParts1 = activeParts[0];
        StereoActivePart activeParts2;
        // The other descriptor is reduced by its own hydrogen index, so the two sides are compared
        // on the same footing whether or not each one lists its hydrogen.
        ligands = otherAbstractTetrahedralStereoDescriptor.activeParts[0].getLigands();
        if (otherAbstractTetrahedralStereoDescriptor.explicitHindex >= 0) {
            int[] ligandsNib = new int[ligands.length - 1];
            int i = 0;
            for (int j = 0; j < ligands.length; j++) {
                if (ligands[j] != otherAbstractTetrahedralStereoDescriptor.explicitHindex) ligandsNib[i++] = ligands[j];
            }
            activeParts2 = new StereoActivePart(otherAbstractTetrahedralStereoDescriptor.activeParts[0].getStereoActiveAtom(), ligandsNib);
        } else
            activeParts2 = otherAbstractTetrahedralStereoDescriptor.activeParts[0];
        // Centers and ligands must correspond under the permutation before the stereo values are
        // consulted at all.
        if (!activeParts1.equalsTo(activeParts2, permutation))
            return false;
        // UNKNOWN and WIGGLY carry no handedness, so they match only the identical value and the
        // parity step is skipped.
        if (stereoValue == TetrahedralStereoValue.UNKNOWN || otherAbstractTetrahedralStereoDescriptor.stereoValue == TetrahedralStereoValue.UNKNOWN
                || stereoValue == TetrahedralStereoValue.WIGGLY || otherAbstractTetrahedralStereoDescriptor.stereoValue == TetrahedralStereoValue.WIGGLY) {
            return stereoValue == otherAbstractTetrahedralStereoDescriptor.stereoValue;
        }
        // This side's ligands are sorted, mapped through the permutation and their inversions
        // counted; e.g. ligands {3,1,5} sort to {1,3,5}, and with 1→2, 3→0, 5→4 the mapped {2,0,4}
        // has one inversion (2>0). The inner loop starting at k=j only compares an element with
        // itself, which never counts.
        int[] otherParseArray = activeParts1.getLigands().clone();
        int[] parseArray = new int[otherParseArray.length];
        Arrays.sort(otherParseArray);
        for (int j = 0; j < otherParseArray.length; j++)
            parseArray[j] = permutation[otherParseArray[j]];
        int parity = 0;
        for (int j = 0; j < parseArray.length - 1; j++)
            for (int k = j; k < parseArray.length; k++)
                if (parseArray[j] > parseArray[k])
                    parity++;
        // An even inversion count keeps the ligand order, so the same value is required; an odd
        // count swaps handedness, so the values must differ, as in the one-inversion example
        // above.
        if (parity % 2 == 0)
            return stereoValue == otherAbstractTetrahedralStereoDescriptor.stereoValue;
        else
            return stereoValue != otherAbstractTetrahedralStereoDescriptor.stereoValue;
    }

    @Override
    public int hashCode() {
        // Seed 97 is multiplied by 2, 3 or 4 for EVEN, UNKNOWN or WIGGLY, any other value leaves
        // 97, and then each active part's hash is added.
        int result = 97;
        switch (stereoValue) {
            case EVEN:
                result *= 2;
                break;
            case UNKNOWN:
                result *= 3;
                break;
            case WIGGLY:
                result *= 4;
        }
        for (StereoActivePart activePart : activeParts)
            result += activePart.hashCode();
        return result;
    }
}
