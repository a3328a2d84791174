/*
 * Represents one tetrahedral stereo center labelled with a TetrahedralStereoIUPACValue, stored as
 * a stereo-active part plus an optional explicit-hydrogen index. equals compares the value and the
 * first active part directly. equalsTo removes each side's explicit hydrogen from its ligands,
 * matches the parts under an atom-index permutation, and then requires identical values without
 * any parity reasoning. hashCode combines a value-dependent factor with the active parts' hashes.
 */
package beldetia.struc;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;

public class TetrahedralStereoIUPACDescriptor extends
        AbstractTetrahedralStereoDescriptor<CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue> {

    public TetrahedralStereoIUPACDescriptor(TetrahedralStereoIUPACValue stereoValue, StereoActivePart stereoActivePart) {
        // -1 means no explicit hydrogen, because equalsTo only strips a ligand when the index is
        // >= 0.
        this(stereoValue, stereoActivePart, -1);
    }

    public TetrahedralStereoIUPACDescriptor(TetrahedralStereoIUPACValue stereoValue, StereoActivePart stereoActivePart, int atomHIdx) {
        super(stereoValue, stereoActivePart, atomHIdx);
    }

    public boolean equals(Object other) {
        if (other == null || !(other instanceof TetrahedralStereoIUPACDescriptor)) return false;
        TetrahedralStereoIUPACDescriptor otherAbstractTetrahedralStereoDescriptor = (TetrahedralStereoIUPACDescriptor) other;
        // Both first active parts must be non-null and the values must be the same enum constant.
        return stereoValue == otherAbstractTetrahedralStereoDescriptor.getStereoValue() && activeParts[0] != null
                && otherAbstractTetrahedralStereoDescriptor.activeParts[0] != null
                && activeParts[0].equals(otherAbstractTetrahedralStereoDescriptor.activeParts[0]);
    }

    public boolean equalsTo(Object other, int[] permutation) {
        if (other == null || !(other instanceof TetrahedralStereoIUPACDescriptor)) return false;
        TetrahedralStereoIUPACDescriptor otherAbstractTetrahedralStereoDescriptor = (TetrahedralStereoIUPACDescriptor) other;
        StereoActivePart activeParts1;
        int[] ligands = activeParts[0].getLigands();
        // Builds a ligand list one shorter that omits the explicit hydrogen, so the hydrogen index
        // must occur exactly once among the ligands.
        if (explicitHindex >= 0) {
            int[] ligandsNib = new int[ligands.length - 1];
            int i = 0;
            for (int ligand : ligands) {
                if (ligand != explicitHindex) ligandsNib[i++] = ligand;
            }
            activeParts1 = new StereoActivePart(activeParts[0].getStereoActiveAtom(), ligandsNib);
        } else
            activeParts1 = activeParts[0];
        StereoActivePart activeParts2;
        ligands = otherAbstractTetrahedralStereoDescriptor.activeParts[0].getLigands();
        // The other descriptor is reduced by its own hydrogen index, independent of this one's.
        if (otherAbstractTetrahedralStereoDescriptor.explicitHindex >= 0) {
            int[] ligandsNib = new int[ligands.length - 1];
            int i = 0;
            for (int ligand : ligands) {
                if (ligand != otherAbstractTetrahedralStereoDescriptor.explicitHindex) ligandsNib[i++] = ligand;
            }
            activeParts2 = new StereoActivePart(otherAbstractTetrahedralStereoDescriptor.activeParts[0].getStereoActiveAtom(), ligandsNib);
        } else
            activeParts2 = otherAbstractTetrahedralStereoDescriptor.activeParts[0];
        // Structural correspondence under the permutation is required first; a mismatch returns
        // false without looking at the values.
        if (!activeParts1.equalsTo(activeParts2, permutation))
            return false;
        // Unlike TetrahedralStereoDescriptor.equalsTo, no inversion parity is computed: the labels
        // must simply be identical once the parts correspond.
        return stereoValue == otherAbstractTetrahedralStereoDescriptor.stereoValue;
    }

    public int hashCode() {
        // Seed 97 is multiplied by 2, 3, 4 or 5 for S, r, s or UNKNOWN, any other value leaves 97,
        // and each active part's hash is then added.
        int result = 97;
        switch (stereoValue) {
            case S:
                result *= 2;
                break;
            case r:
                result *= 3;
                break;
            case s:
                result *= 4;
                break;
            case UNKNOWN:
                result *= 5;
        }
        for (StereoActivePart activePart : activeParts)
            result += activePart.hashCode();
        return result;
    }
}
