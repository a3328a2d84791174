/*
 * Atropisomer descriptor that carries an IUPAC-style value. equals puts both descriptors' parts in
 * order by active-atom index before comparing them. equalsTo orders this side by mapped indices,
 * maps its ligand arrays and compares them element by element with the other side's arrays.
 * hashCode adds the part hashes, so part order does not affect it.
 */
package beldetia.struc;

import java.util.Arrays;

public class AtropStereoIUPACDescriptor extends AbstractAtropStereoDescriptor<CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue> {

    /**
     * Creates a CIP descriptor for atropisomeric pairs.
     *
     * @param stereoValue the stereo value
     * @param part1 first part
     * @param part2 second part
     */
    public AtropStereoIUPACDescriptor(CIPValue.AtropStereoIUPACValue stereoValue,
            StereoActivePart part1, StereoActivePart part2) {
        super(stereoValue, part1, part2);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AtropStereoIUPACDescriptor) {
            AtropStereoIUPACDescriptor sd = (AtropStereoIUPACDescriptor) obj;
            // index1 selects the part with the smaller active atom; equal atoms give 1. For
            // example, active atoms 8 and 3 give index1=1 and index2=0.
            int index1 = activeParts[0]
                    .getStereoActiveAtom()
                    < activeParts[1].getStereoActiveAtom() ? 0 : 1;
            int index2 = 1 - index1;
            
            int sdindex1 = sd.activeParts[0]
                    .getStereoActiveAtom()
                    < sd.activeParts[1].getStereoActiveAtom() ? 0 : 1;
            
            return this.stereoValue == sd.stereoValue && this.activeParts[index1].equals(sd.activeParts[sdindex1])
                    && this.activeParts[index2].equals(sd.activeParts[1 - sdindex1]);
        }
        return false;
    }

    

    @Override
    public int hashCode() {
        // Values not named in the switch keep the base of 733.
        int summand = 733;
        switch (stereoValue) {
            case P:
                summand *= 2;
                break;
            case UNKNOWN:
                summand *= 3;
                break;
            case m:
                summand *= 4;
                break;
            case p:
                summand *= 5;
                break;
            default:
                break;
        }
        for (StereoActivePart ap : activeParts) {
            summand += ap.hashCode();
        }
        return summand;
    }

    @Override
    public boolean equalsTo(Object obj, int[] atomMap) {
        if (obj != null && obj instanceof AtropStereoIUPACDescriptor) {
            AtropStereoIUPACDescriptor sd = (AtropStereoIUPACDescriptor) obj;
            // This side is ordered by mapped indices so it lines up with the other side, which is
            // ordered by its own raw indices. For example, with active atoms 2 and 6, atomMap[2]=9
            // and atomMap[6]=4 give index1=1.
            int index1 = atomMap[activeParts[0]
                    .getStereoActiveAtom()]
                    < atomMap[activeParts[1].getStereoActiveAtom()] ? 0 : 1;
            int index2 = 1 - index1;
            
            int sdindex1 = sd.activeParts[0]
                    .getStereoActiveAtom()
                    < sd.activeParts[1].getStereoActiveAtom() ? 0 : 1;
            
            // The values must be identical, with no parity adjustment, and the ligands are
            // compared position by position, so the same ligands listed in a different order do
            // not match.
            return this.stereoValue == sd.stereoValue && 
                    Arrays.equals(getMapped(this.activeParts[index1].getLigands(), atomMap), 
                    sd.activeParts[sdindex1]
                            .getLigands()) &&
                    Arrays.equals(getMapped(this.activeParts[index2].getLigands(), atomMap), 
                    sd.activeParts[1 - sdindex1]
                            .getLigands());
        }
        return false;
    }

    /**
     * Returns a new array of mapped indices; any index outside atomMap throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] getMapped(int[] a, int[] atomMap) {
        int[] res = new int[a.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = atomMap[a[i]];
        }
        return res;
    }

}
