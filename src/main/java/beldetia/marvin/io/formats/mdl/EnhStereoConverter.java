package beldetia.marvin.io.formats.mdl;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

/**
 * Converts stereocenters with 'absolute' stereochemistry to the enhanced stereo representation.
 * The enhanced stereo of MDL ctfiles allow to assign a configuration to a group of stereocenters.
 */
public class EnhStereoConverter implements StereoConstants {

    /**
     * Converts the stereocenters of the molecule from the 'absolute' representation to the
     * enhanced stereo representation, using group type 3 for a newly created group.
     * Stereocenters already having group-type set are not changed and they do not join this group.
     * @param mol the molecule to convert. It must have the stereocenters with 'absolute' stereochemistry.
     * @param force when true and no stereocenter has a group type yet, the ungrouped stereocenters
     * get the absolute group type even if the molecule is not flagged as absolute.
     * If the molecule has no ungrouped stereocenter with a configuration, nothing is done.
     */
    public static void convert(Molecule mol, boolean force) {
        // Uses 3 as the new group type.
        convert(mol, force, 3);
    }
    
    /**
     * Converts the stereocenters of the molecule from the 'absolute' representation to the
     * enhanced stereo representation.
     * Stereocenters already having group-type set are not changed and they do not join the new group.
     * @param mol the molecule to convert. It must have the stereocenters with 'absolute' stereochemistry.
     * @param force when true and no stereocenter has a group type yet, the ungrouped stereocenters
     * get the absolute group type even if the molecule is not flagged as absolute.
     * If the molecule has no ungrouped stereocenter with a configuration, nothing is done.
     * @param newGroupType the type of the new config group created for the stereocenters.
     * It can be STEREO_AND or STEREO_OR.
     */
    public static void convert(Molecule mol, boolean force, int newGroupType) {
        // The root and every R-group member are converted separately. The largest new group number
        // is carried forward, so later fragments number their new group above it. A fragment that
        // creates no group returns -1, and Math.max then keeps the previous value.
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)mol;
            int maxGroupNum = 0;
            maxGroupNum = Math.max(maxGroupNum, convert(rg.getRoot(),force,newGroupType,maxGroupNum));
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    maxGroupNum = Math.max(maxGroupNum, convert(rg.getRgroupMember(i, j),force,newGroupType,maxGroupNum));
                }
            }
        }
        else {
            convert(mol,force,newGroupType,0);
        }
    }
    
    /**
     * @return the number of the newly created group, or -1 if no new group was created
     */
    private static int convert(Molecule mol, boolean force, int newGroupType, int maxGroupNum) {
        boolean absolute = false;
        boolean flexible = false;
        int newGroupNum = -1;
        // Clamps a negative incoming maximum to 0.
        maxGroupNum = Math.max(maxGroupNum,0);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom a = mol.getAtom(i);
            final int stereoType = a.getStereoGroupType();
            final int parity = mol.getLocalParity(i);
            // Atoms that already have a group type are never changed. Only the numbers of groups
            // of newGroupType raise the maximum.
            if (stereoType != 0) {
                flexible = true;
                final int stereoGroupNumber = a.getStereoGroupNumber();
                if (stereoType == newGroupType && maxGroupNum < stereoGroupNumber) {
                    maxGroupNum = stereoGroupNumber;
                }
            }
            // local parity 1 or 2: the stereocenter has a configuration
            else if (parity == 1 || parity == 2) {
                absolute = true;
            }
        }
        // No ungrouped atom with parity 1 or 2, so nothing is changed and no group number is used.
        if (!absolute) {
            return -1;
        }
        final int groupType;
        // A numbered group of newGroupType is created if the molecule already uses groups, or if
        // it is neither forced nor flagged absolute. Otherwise the atoms get type 1 with no
        // number.
        if (flexible || (!force && !mol.isAbsStereo())) {
            // Example: existing type-3 groups 1 and 2 give new group 3.
            newGroupNum = maxGroupNum + 1;
            groupType = newGroupType;
        }
        else {
            // absolute group type
            groupType = 1;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom a = mol.getAtom(i);
            final int stereoType = a.getStereoGroupType();
            final int parity = mol.getLocalParity(i);
            if (stereoType == 0 && (parity == 1 || parity == 2)) {
                a.setStereoGroupType(groupType);
                // Type-1 atoms get no group number.
                if (newGroupNum != -1) {
                    a.setStereoGroupNumber(newGroupNum);
                }
            }
        }
        return newGroupNum;
    }
}
