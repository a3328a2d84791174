package beldetia.struc;

/**
 * Cis/trans descriptor of a double bond with one of the CisTransStereoValue values, relative to
 * the highest indexed ligand of each stereo active part.
 */
public class CisTransStereoDescriptor extends AbstractCisTransStereoDescriptor<CIPStereoDescriptorIface.CIPValue.CisTransStereoValue> {

    /**
     * @param stereoValue the stereo value
     * @param part1 the first active part
     * @param part2 the second active part
     */
    public CisTransStereoDescriptor(CIPValue.CisTransStereoValue stereoValue, StereoActivePart part1, StereoActivePart part2) {
        super(stereoValue, part1, part2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Equal when the values are identical and the parts match in either order.
        if (obj instanceof CisTransStereoDescriptor) {
            CisTransStereoDescriptor sobj = (CisTransStereoDescriptor) obj;
            return stereoValue == sobj.stereoValue
                    && ((activeParts[0].equals(sobj.activeParts[0]) && activeParts[1].equals(sobj.activeParts[1]))
                    || (activeParts[1].equals(sobj.activeParts[0]) && activeParts[0].equals(sobj.activeParts[1])));
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equalsTo(Object obj, int[] atomMap) {
        if (obj instanceof CisTransStereoDescriptor) {
            CisTransStereoDescriptor sobj = (CisTransStereoDescriptor) obj;
            if (activeParts[0].equalsTo(sobj.activeParts[0], atomMap) && activeParts[1].equalsTo(sobj.activeParts[1], atomMap)
                    || activeParts[1].equalsTo(sobj.activeParts[0], atomMap) && activeParts[0].equalsTo(sobj.activeParts[1], atomMap)) {
                if ((stereoValue == CIPValue.CisTransStereoValue.UNKNOWN && sobj.stereoValue == CIPValue.CisTransStereoValue.UNKNOWN)
                        || (stereoValue == CIPValue.CisTransStereoValue.WIGGLY && sobj.stereoValue == CIPValue.CisTransStereoValue.WIGGLY)) {
                    return true;
                }
                // Each part whose reference ligand changes under the map flips cis and trans.
                int flips = 0;
                for (StereoActivePart part : activeParts) {
                    int[] ligands = part.getLigands();
                    if (ligands.length > 1) {
                        int high = ligands[0] > ligands[1] ? ligands[0] : ligands[1];
                        int low = ligands[0] > ligands[1] ? ligands[1] : ligands[0];
                        if (atomMap[high] < atomMap[low]) {
                            flips++;
                        }
                    }
                }
                if (flips % 2 == 0) {
                    return stereoValue == sobj.stereoValue
                            && (stereoValue == CIPValue.CisTransStereoValue.CIS || stereoValue == CIPValue.CisTransStereoValue.TRANS);
                }
                return stereoValue == CIPValue.CisTransStereoValue.CIS && sobj.stereoValue == CIPValue.CisTransStereoValue.TRANS
                        || stereoValue == CIPValue.CisTransStereoValue.TRANS && sobj.stereoValue == CIPValue.CisTransStereoValue.CIS;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The part hashes are summed, so the hash does not depend on the order of the parts.
        int summand = 113 * (stereoValue.ordinal() + 1);
        for (StereoActivePart ap : activeParts) {
            summand += ap.hashCode();
        }
        return summand;
    }
}
