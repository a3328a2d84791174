package beldetia.struc.util.atomutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * Atom related helper methods.
 */
public class MolAtomUtil {

    /**
     * Tells whether the atom has a wiggly (either up or down) bond.
     *
     * @param atom the atom
     * @return true if one of its bonds is wiggly
     */
    public static boolean hasAtomWigglyBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if ((atom.getBond(i).getFlags() & MolBond.WAVY) == MolBond.WAVY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the bond is a crossing bond of a superatom S-group whose attachment point
     * has a leaving group.
     *
     * @param bond the bond
     * @return true if the attachment point of the bond has a leaving group
     */
    public static boolean hasLeavingGroup(MolBond bond) {
        return hasLeavingGroup(bond, bond.getAtom1()) || hasLeavingGroup(bond, bond.getAtom2());
    }

    private static boolean hasLeavingGroup(MolBond bond, MolAtom atom) {
        SuperatomSgroup sgroup = null;
        if (atom instanceof SgroupAtom) {
            sgroup = ((SgroupAtom) atom).getSgroup();
        } else {
            Sgroup parent = atom.getAttachParentSgroup();
            if (parent instanceof SuperatomSgroup) {
                sgroup = (SuperatomSgroup) parent;
            }
        }
        if (sgroup == null) {
            return false;
        }
        AttachmentPoint ap = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroup, bond);
        return ap != null && ap.hasLeavingGroup();
    }
}
