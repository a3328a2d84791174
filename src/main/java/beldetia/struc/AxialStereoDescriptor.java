/*
 * Descriptor of a stereogenic axis that has a central atom. equals requires the same value and the
 * same central atom, and matches the parts after ordering them by active atom. equalsTo first
 * checks the mapped central atom, then matches the parts in either order. It then compares values
 * through the parity of ligand-order swaps under the mapping, counting only parts that have
 * exactly two ligands.
 */
package beldetia.struc;

/**
 * Stereo descriptor of a stereogenic axis, e.g. in allenes.
 */
public class AxialStereoDescriptor extends AbstractAxialStereoDescriptor<CIPStereoDescriptorIface.CIPValue.AxialStereoValue> {

    
    /**
     * Creates CIP representation from a given input.
     *
     * @param stereoValue the stereo value
     * @param centralAtomIndex index of the central atom
     * @param part1 the first active part
     * @param part2 the second active part
     */
    public AxialStereoDescriptor(CIPValue.AxialStereoValue stereoValue, int centralAtomIndex, StereoActivePart part1, StereoActivePart part2) {
        super(stereoValue, centralAtomIndex, part1, part2);
    }
    

    @Override
    public int hashCode() {
        // The base of 101 is scaled by value, each part's hash is added, and the central atom
        // index is added at the end.
        int summand = 101;
        switch (stereoValue) {
            case EVEN:
                summand *= 2;
                break;
            case ODD:
                break;
            case UNKNOWN:
                summand *= 3;
                break;
            case WIGGLY:
                summand *= 4;
                break;
            default:
                break;
        }
        for (StereoActivePart ap : activeParts) {
            summand += ap.hashCode();
        }
        return summand + centralAtomIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AxialStereoDescriptor) {
            AxialStereoDescriptor sd = (AxialStereoDescriptor) obj;
            // index1 picks the part with the smaller active atom; equal atoms give 1.
            int index1 = activeParts[0]
                    .getStereoActiveAtom()
                    < activeParts[1].getStereoActiveAtom() ? 0 : 1;
            int index2 = 1 - index1;
            
            int sdindex1 = sd.activeParts[0]
                    .getStereoActiveAtom()
                    < sd.activeParts[1].getStereoActiveAtom() ? 0 : 1;
            
            return this.stereoValue == sd.stereoValue &&
                    this.centralAtomIndex == sd.centralAtomIndex &&
                    this.activeParts[index1].equals(sd.activeParts[sdindex1])
                    && this.activeParts[index2].equals(sd.activeParts[1 - sdindex1]);
        }
        return false;
    }

    @Override
    public boolean equalsTo(Object obj, int[] atomMap) {
        if (obj != null && obj instanceof AxialStereoDescriptor) {
            AxialStereoDescriptor sobj = (AxialStereoDescriptor) obj;
            // The cheapest test runs first: the mapped central atom must equal the other
            // descriptor's central atom.
            if (atomMap[centralAtomIndex] != sobj.centralAtomIndex) {
                return false;
            }
            if (getStereoActiveParts()[0].equalsTo(sobj.getStereoActiveParts()[0], atomMap)
                    && getStereoActiveParts()[1].equalsTo(sobj.getStereoActiveParts()[1], atomMap)
                    || getStereoActiveParts()[1].equalsTo(sobj.getStereoActiveParts()[0], atomMap)
                    && getStereoActiveParts()[0].equalsTo(sobj.getStereoActiveParts()[1], atomMap)) {
                // If either side is UNKNOWN or WIGGLY, the descriptors match only when the values
                // are identical; no parity is considered.
                if (stereoValue == CIPValue.AxialStereoValue.UNKNOWN || sobj.stereoValue == CIPValue.AxialStereoValue.UNKNOWN || stereoValue == CIPValue.AxialStereoValue.WIGGLY || sobj.stereoValue == CIPValue.AxialStereoValue.WIGGLY) {
                    return stereoValue == sobj.stereoValue;
                }
                int[] lignads1 = getStereoActiveParts()[0].getLigands();
                int[] lignads2 = getStereoActiveParts()[1].getLigands();
                int i = 0;
                // If neither part has two ligands, no order can flip, so the values are compared
                // directly.
                if (lignads1.length < 2 && lignads2.length < 2) {
                    return getStereoValue() == sobj.getStereoValue();
                }
                // Only a part with exactly two ligands adds to the count. For example, {2,7} with
                // atomMap[7]=0 and atomMap[2]=5 adds 1.
                if (lignads1.length == 2) {
                    int lgen1 = lignads1[0] > lignads1[1] ? lignads1[0] : lignads1[1];
                    int lgenid1 = lignads1[0] > lignads1[1] ? lignads1[1] : lignads1[0];
                    if (atomMap[lgen1] < atomMap[lgenid1]) {
                        i++;
                    }
                }
                if (lignads2.length == 2) {
                    int lgen2 = lignads2[0] > lignads2[1] ? lignads2[0] : lignads2[1];
                    int lgenid2 = lignads2[0] > lignads2[1] ? lignads2[1] : lignads2[0];
                    if (atomMap[lgen2] < atomMap[lgenid2]) {
                        i++;
                    }
                }
                // An even count needs identical values; an odd count needs differing values, such
                // as EVEN against ODD.
                if (i % 2 == 0) {
                    // atom mapping changes numbering of ligands,
                    // although it doesn't change spatial order

                    return getStereoValue() == sobj.getStereoValue();
                } else {
                    return getStereoValue() != sobj.getStereoValue();
                }
            }
        }
        return false;
    }
}
