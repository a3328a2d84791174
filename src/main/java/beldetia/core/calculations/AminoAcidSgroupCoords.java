/*
 * Repositions the atoms around an amino-acid superatom sgroup on contract and expand, so that
 * neighbouring residues of a sequence follow it. Both operations go to translateUnconnectedParts,
 * which uses canBePartOfSequence to check the attachment points and otherwise defers to the
 * superclass. For each of the first two sgroup bonds, a SequenceFragmenter splits off the
 * neighbouring fragment, and translate shifts it to the stored or default bond length. A cyclic
 * sequence goes instead to translateCyclicSequence, which may first turn the sgroup with
 * rotateEnd.
 */
package beldetia.core.calculations;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.List;

public class AminoAcidSgroupCoords extends SuperatomSgroupCoords {

    @Override
    protected void translateAndSkipAtomsContract(SgroupAtom sAtom) {
        this.translateUnconnectedParts(sAtom);
    }

    @Override
    protected void translateAndSkipAtomExpand(SgroupAtom sAtom) {
        this.translateUnconnectedParts(sAtom);
    }

    @Override
    protected void rotateGroup(SgroupAtom sAtom, CTransform3D trans) {
        // Rotation is skipped when the sgroup has fewer than two bonds to the rest of the
        // molecule.
        if (this.sgroupBonds.length < 2) {
            return;
        }
        rotate(sAtom, trans);
    }

    @Override
    protected List<MolBond> translateUnconnectedParts(SgroupAtom sAtom) {
        if (!canBePartOfSequence((AminoAcidSgroup)sAtom.getSgroup())) {
            return super.translateUnconnectedParts(sAtom);
        }
        // The bonds are collected before any fragment moves, and this list is what the sequence
        // path returns.
        List unconnBonds = this.findBondsToSameFragment(sAtom);
        // One transform object serves every fragment; translate sets a new translation on it
        // before each use.
        CTransform3D trans = new CTransform3D();
        // only the first two sgroup bonds can continue a sequence
        for (int i = 0; i < this.sgroupBonds.length; ++i) {
            MolBond mb = this.sgroupBonds[i];
            if (i > 1) break;
            // a is the atom just outside the sgroup across mb, and the fragmenter explores the
            // sequence from there.
            MolAtom a = mb.getOtherAtom(this.getAtomInSgroup(mb, sAtom));
            SequenceFragmenter sf = new SequenceFragmenter(a, mb);
            if (!sf.isSequence()) {
                // If either of the first two neighbours does not lead into a sequence, the
                // superclass handling decides the result instead.
                return super.translateUnconnectedParts(sAtom);
            }
            if (sf.isCyclic()) {
                // A ring is handled once for both bonds, so the loop stops after it.
                this.translateCyclicSequence(sf, trans, sAtom);
                break;
            }
            MolBond rightBond = mb;
            // Only the first fragment found across this bond is moved.
            this.translate(rightBond, (SelectionMolecule)sf.getFragments().get(0), trans, sAtom);
        }
        return unconnBonds;
    }

    /**
     * Returns true unless an attachment point is bonded to an atom that has exactly one bond and
     * is neither hydrogen nor oxygen. Attachment points without a bond are ignored, and an sgroup
     * with no attachment points gives true. For example, a terminal nitrogen with one bond gives
     * false, while a terminal oxygen or any atom with two bonds lets the scan continue.
     */
    boolean canBePartOfSequence(AminoAcidSgroup aasg) {
        boolean b = true;
        for (AttachmentPoint ap : aasg.getAttachmentPoints()) {
            MolBond b2 = ap.getBond();
            if (b2 == null) continue;
            // The far atom is looked up from the superatom first; when the bond does not end
            // there, the attachment point's own atom is used as the reference.
            MolAtom otherAtom = b2.getOtherAtom(aasg.getSuperAtom());
            if (otherAtom == null) {
                otherAtom = b2.getOtherAtom(ap.getAtom());
            }
            // a terminal neighbour other than H or O prevents sequence handling
            if (otherAtom.getBondCount() != 1 || otherAtom.getAtno() == 1 || otherAtom.getAtno() == 8) continue;
            b = false;
            break;
        }
        return b;
    }

    /**
     * Moves the fragment so that its bond to the sgroup gets the stored (or default) bond length.
     */
    private void translate(MolBond mb, SelectionMolecule part, CTransform3D trans, SgroupAtom sAtom) {
        DPoint3 sGroupLocation = sAtom.getLocation();
        MolAtom fragmentAtom = this.getAtomInSgroup(mb, sAtom);
        MolAtom a2 = mb.getOtherAtom(fragmentAtom);
        DPoint3 p1 = fragmentAtom.getLocation();
        DPoint3 p2 = a2.getLocation();
        // (dx, dy, dz) is the vector from the superatom location to the outside atom.
        double dx = p2.x - sGroupLocation.x;
        double dy = p2.y - sGroupLocation.y;
        double dz = p2.z - sGroupLocation.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double minBondLength = 0.0015400000000000001;
        double dmin = minBondLength * minBondLength;
        // dist is compared with the square of the minimum length, so only near-zero distances are
        // skipped; this also keeps the division below finite.
        if (!(dist > dmin)) {
            return;
        }
        // The first sgroup bond uses stored length index 0, and any other bond uses index 1.
        int l = this.sgroupBonds[0] == mb ? 0 : 1;
        // Scaling by target/dist - 1 and then adding the in-sgroup atom's offset moves the outside
        // atom to p1 plus the target length, along the superatom-to-outside direction. Example:
        // superatom at the origin, p1 = (0.5, 0, 0), p2 = (3, 0, 0) and length 1.54 give a shift
        // of -1.46 + 0.5 = -0.96, so p2 lands at x = 2.04 = 0.5 + 1.54.
        double ratio = this.sgroupBondLength != null ? this.sgroupBondLength.get(l).doubleValue() / dist - 1.0 : 1.54 / dist - 1.0;
        dx *= ratio;
        dy *= ratio;
        dz *= ratio;
        dx += p1.x - sGroupLocation.x;
        dy += p1.y - sGroupLocation.y;
        dz += p1.z - sGroupLocation.z;
        trans.setTranslation(dx, dy, dz);
        part.transform(trans);
    }

    /**
     * Needs at least two sgroup bonds and at least two fragments from the fragmenter. The first
     * fragment is aligned along the first sgroup bond and the second along the second. When the
     * ring closes through one of these bonds, the sgroup is first rotated by rotateEnd with the
     * matching end number.
     */
    private void translateCyclicSequence(SequenceFragmenter sf, CTransform3D trans, SgroupAtom sAtom) {
        MolBond mb1 = this.sgroupBonds[0];
        MolBond mb2 = this.sgroupBonds[1];
        MolBond cb = sf.getCyclicBond();
        if (mb1 == cb) {
            this.rotateEnd(sAtom, 1);
        } else if (mb2 == cb) {
            this.rotateEnd(sAtom, 2);
        }
        List fragments = sf.getFragments();
        this.translate(mb1, (SelectionMolecule)fragments.get(0), trans, sAtom);
        this.translate(mb2, (SelectionMolecule)fragments.get(1), trans, sAtom);
    }

    /**
     * Rotates the sgroup graph about the z axis, around its centre. The angle is the difference
     * between the angle2D of the outer atoms o1 to o2 and that of the inner atoms a1 to a2, with
     * the chosen end's angle replaced by pi minus it. The graph is then shifted so that the centre
     * of its bound attachment points lands on the superatom location.
     */
    private void rotateEnd(SgroupAtom sAtom, int part) {
        CTransform3D trans = new CTransform3D();
        MolAtom a1 = this.getAtomInSgroup(this.sgroupBonds[0], sAtom);
        MolAtom a2 = this.getAtomInSgroup(this.sgroupBonds[1], sAtom);
        MolAtom o1 = this.sgroupBonds[0].getOtherAtom(a1);
        MolAtom o2 = this.sgroupBonds[1].getOtherAtom(a2);
        DPoint3 p1 = a1.getLocation();
        double oa1 = o1.getLocation().angle2D(o2.getX(), o2.getY());
        double oa2 = p1.angle2D(a2.getX(), a2.getY());
        if (part == 1) {
            oa1 = Math.PI - oa1;
        } else {
            oa2 = Math.PI - oa2;
        }
        trans.setRotation(0.0, 0.0, 1.0, oa1 - oa2);
        trans.setRotationCenter(this.sgroupGraph.calcCenter());
        this.sgroupGraph.transform(trans);
        DPoint3 center = this.getBoundAttachmentPointCenter(sAtom.getSgroup());
        p1 = sAtom.getLocation();
        double dx = p1.x - center.x;
        double dy = p1.y - center.y;
        double dz = p1.z - center.z;
        // Resetting to identity keeps the rotation from being applied a second time along with the
        // translation.
        trans.setIdentity();
        trans.setTranslation(dx, dy, dz);
        this.sgroupGraph.transform(trans);
    }

    @Override
    protected DPoint3 calculateLocationCenter(List<AttachmentPoint> attachmentPoints) {
        // Averages the locations of attachment-point atoms whose order is below 3. For example,
        // order 1 and order 2 atoms at (0,0,0) and (2,0,0) give (1,0,0), and an order 3 point is
        // ignored. With no such points, the newly constructed DPoint3 is returned without any
        // division.
        DPoint3 d = new DPoint3();
        int bondAP1Count = 0;
        for (AttachmentPoint ap2 : attachmentPoints) {
            if (ap2.getOrder() >= 3) continue;
            d.add(ap2.getAtom().getLocation());
            ++bondAP1Count;
        }
        if (bondAP1Count > 0) {
            d.x /= (double)bondAP1Count;
            d.y /= (double)bondAP1Count;
            d.z /= (double)bondAP1Count;
        }
        return d;
    }
}
