package beldetia.marvin.sketch.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * S-group helpers of the sketcher.
 */
public class SgroupUtil {

    private SgroupUtil() {
    }

    /**
     * Returns the orders of the free attachment points on an atom: the points of the superatom
     * S-group the atom belongs to that no bond uses yet.
     *
     * @param atom the atom
     * @return the attachment point orders (Integer), empty if the atom has none
     */
    public static List<Integer> getFreeAttachmentPoints(MolAtom atom) {
        Sgroup sg = atom.getAttachParentSgroup();
        if (sg instanceof SuperatomSgroup && sg.contains(atom)) {
            return ((SuperatomSgroup) sg).getFreeAttachmentPointOrders(atom);
        }
        return new ArrayList<Integer>();
    }
}
