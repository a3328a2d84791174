package beldetia.core.calculations.stereo;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * Stereo helper methods.
 */
public class StereoUtil implements StereoConstants {

    /**
     * Checks the absolute/relative stereo definitions: the molecule is flagged absolute when its
     * stereocenters with a configuration belong to the absolute group only, and not absolute
     * when any of them belongs to an "or" or "and" group. Without grouped stereocenters the flag
     * stays.
     * @param molecule molecule to check
     */
    public static void checkAbsolute(Molecule molecule) {
        boolean hasAbs = false;
        boolean hasRel = false;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            int parity = molecule.getLocalParity(i);
            if (parity == 1 || parity == 2) {
                // group type 1 is the absolute group, 2 and 3 are the "or" and "and" groups
                if (a.getStereoGroupType() == 1) {
                    hasAbs = true;
                } else if (a.getStereoGroupType() != 0) {
                    hasRel = true;
                }
            }
        }
        if (hasRel) {
            molecule.setAbsStereo(false);
        } else if (hasAbs) {
            molecule.setAbsStereo(true);
        }
    }
}
