package beldetia.calculations.clean.sequence;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.sgroup.SuperatomSgroup;

final class SequenceCleanerUtil {

    /** Mirrors the chemlinker over the horizontal line at {@code lineHeight}. */
    static void flip(MoleculeGraph mol, double lineHeight) {
        for (MolAtom a : mol.getAtomArray()) {
            // Mirrors the y coordinate as y' = 2h - y. Example: h = 1 and y = 3 give -1.
            a.setY(-a.getY() + 2 * lineHeight);
        }
        // Mirroring coordinates alone would invert the stereo read from wedge bonds.
        MoleculeUtil.flipWedges(mol);
    }

    /** Translates the {@code atoms} with {@code trl}. */
    static void translateAtoms(MolAtom[] atoms, DPoint3 trl) {
        for (MolAtom a : atoms) {
            translateAtom(a, trl);
        }
    }

    /** Translates the {@code atom} with {@code trl}. */
    static void translateAtom(MolAtom atom, DPoint3 trl) {
        // Only x and y change; z and trl.z are ignored.
        atom.setXY(atom.getX() + trl.x, atom.getY() + trl.y);
    }

    /** Returns a rotation around {@code receptor} that brings {@code connector} onto the
     * horizontal line through {@code receptor}. */
    static CTransform3D getRotationToAlignHorizontally(DPoint3 receptor, DPoint3 connector) {
        // The angle is the negative of the connector's direction from the receptor. Example: a
        // connector at 45° gives a rotation of -45°.
        double angle = -Math.atan2(connector.y - receptor.y, connector.x - receptor.x);
        CTransform3D rotMtx = new CTransform3D();
        rotMtx.setRotation(0, 0, 1, angle);
        rotMtx.setRotationCenter(receptor);
        return rotMtx;
    }

    /** Returns the visible atom of a sgroup, it either the attachment point's atom or the SuperAtom
     * of the Sgroup. */
    static MolAtom getVisibleAtom(SuperatomSgroup sgroup, int index) {
        // Index 1 is the left and index 2 the right attachment in this package.
        return sgroup.isExpanded() ? sgroup.getAttachmentPoint(index).getAtom() :
                sgroup.getSuperAtom();
    }
}
