package beldetia.struc;

import java.util.Arrays;

/**
 * Cis/trans descriptor with IUPAC values (E, Z, seqCis, seqTrans). equalsTo requires identical
 * values and applies no flip for reordered ligands.
 */
public class CisTransStereoIUPACDescriptor extends AbstractCisTransStereoDescriptor<CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue> {

    /**
     * @param stereoValue the stereo value
     * @param part1 the first active part
     * @param part2 the second active part
     */
    public CisTransStereoIUPACDescriptor(CIPValue.CisTransStereoIUPACValue stereoValue, StereoActivePart part1, StereoActivePart part2) {
        super(stereoValue, part1, part2);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CisTransStereoIUPACDescriptor) {
            CisTransStereoIUPACDescriptor sd = (CisTransStereoIUPACDescriptor) obj;
            // The parts are ordered by stereo active atom index, so the constructor argument
            // order does not matter.
            int index1 = activeParts[0].getStereoActiveAtom() < activeParts[1].getStereoActiveAtom() ? 0 : 1;
            int sdindex1 = sd.activeParts[0].getStereoActiveAtom() < sd.activeParts[1].getStereoActiveAtom() ? 0 : 1;
            return stereoValue == sd.stereoValue && activeParts[index1].equals(sd.activeParts[sdindex1])
                    && activeParts[1 - index1].equals(sd.activeParts[1 - sdindex1]);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int summand = 571 * (stereoValue.ordinal() + 1);
        for (StereoActivePart ap : activeParts) {
            summand += ap.hashCode();
        }
        return summand;
    }

    @Override
    public boolean equalsTo(Object obj, int[] atomMap) {
        if (obj instanceof CisTransStereoIUPACDescriptor) {
            CisTransStereoIUPACDescriptor sd = (CisTransStereoIUPACDescriptor) obj;
            int index1 = atomMap[activeParts[0].getStereoActiveAtom()] < atomMap[activeParts[1].getStereoActiveAtom()] ? 0 : 1;
            int sdindex1 = sd.activeParts[0].getStereoActiveAtom() < sd.activeParts[1].getStereoActiveAtom() ? 0 : 1;
            // The mapped ligand arrays are compared element by element.
            return stereoValue == sd.stereoValue
                    && Arrays.equals(getMapped(activeParts[index1].getLigands(), atomMap), sd.activeParts[sdindex1].getLigands())
                    && Arrays.equals(getMapped(activeParts[1 - index1].getLigands(), atomMap), sd.activeParts[1 - sdindex1].getLigands());
        }
        return false;
    }

    /**
     * Translates each index through atomMap.
     */
    private int[] getMapped(int[] a, int[] atomMap) {
        int[] res = new int[a.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = atomMap[a[i]];
        }
        return res;
    }
}
