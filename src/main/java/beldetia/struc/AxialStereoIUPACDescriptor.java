/*
 * Axial descriptor that carries an IUPAC-style value. equals and hashCode also take the central
 * atom into account. equals orders both sides' parts by active-atom index; equalsTo orders this
 * side by mapped indices and compares the mapped ligand arrays element by element. equalsTo checks
 * only the value and the ligands, not the central atom.
 */
package beldetia.struc;

import java.util.Arrays;

public class AxialStereoIUPACDescriptor extends AbstractAxialStereoDescriptor<CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue> {

    public AxialStereoIUPACDescriptor(CIPValue.AxialStereoIUPACValue stereoValue, int centralAtomIndex, StereoActivePart part1, StereoActivePart part2) {
        super(stereoValue, centralAtomIndex, part1, part2);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AxialStereoIUPACDescriptor) {
            AxialStereoIUPACDescriptor sd = (AxialStereoIUPACDescriptor) obj;
            // index1 selects the part with the smaller active atom; equal atoms give 1.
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
    public int hashCode() {
        // Values not named in the switch keep 659; each part's hash and the central atom index are
        // then added.
        int summand = 659;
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
        return summand + centralAtomIndex;
    }

    @Override
    public boolean equalsTo(Object obj, int[] atomMap) {
        if (obj != null && obj instanceof AxialStereoIUPACDescriptor) {
            AxialStereoIUPACDescriptor sd = (AxialStereoIUPACDescriptor) obj;
            // Ordering by mapped indices aligns this side with the other side's raw ordering; for
            // example, atomMap values 5 and 2 give index1=1.
            int index1 = atomMap[this.activeParts[0]
                    .getStereoActiveAtom()]
                    < atomMap[activeParts[1].getStereoActiveAtom()] ? 0 : 1;
            int index2 = 1 - index1;
            int sdindex1 = sd.activeParts[0]
                    .getStereoActiveAtom()
                    < sd.activeParts[1].getStereoActiveAtom() ? 0 : 1;

            // The values must be identical and the mapped ligand arrays must equal the other
            // side's arrays in the same positions.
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
     * Builds a new array holding atomMap of each index; an index outside atomMap throws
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
