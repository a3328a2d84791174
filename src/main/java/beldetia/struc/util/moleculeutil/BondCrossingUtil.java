package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * Tells which bonds cross the border of a superatom S-group.
 */
public final class BondCrossingUtil {

    private BondCrossingUtil() {
    }

    /**
     * Tells whether a bond is a crossing bond of a superatom S-group: it is bound to an
     * attachment point of the group of one of its atoms, or it joins an atom of such a group
     * to an atom outside.
     *
     * @param bond the bond
     * @return true for a crossing bond
     */
    public static boolean isCrossingBond(MolBond bond) {
        return isCrossingAt(bond, bond.getAtom1(), bond.getAtom2())
                || isCrossingAt(bond, bond.getAtom2(), bond.getAtom1());
    }

    private static boolean isCrossingAt(MolBond bond, MolAtom atom, MolAtom other) {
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
        return SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroup, bond) != null
                || (sgroup.contains(atom) && !sgroup.hasAtom(other));
    }
}
