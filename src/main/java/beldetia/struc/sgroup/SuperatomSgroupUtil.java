package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.util.atomutil.LeavingAtomUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SuperatomSgroupUtil {

    /**
     * Sets leaving group for the given attachment point.
     */

    public static void setLeavingGroup(SuperatomSgroup sgroup, int attachmentPointOrder, int atomIndexInParent, String atomAlias, BondType bondType) {
        sgroup.setLeavingGroupAtAttachment(attachmentPointOrder, atomIndexInParent, atomAlias, bondType);
    }

    @Deprecated
    public static LeavingGroupAtom createLeavingGroupAtom(int atno) {
        return new LeavingGroupAtom(atno);
    }

    /**
     * Sets leaving group for the given attachment point.
     */
    @Deprecated
    public static void setLeavingGroup(AttachmentPoint attachmentPoint, LeavingGroupAtom leavingGroupAtom, int crossingBondType) {
        // Only single, double or triple bonds pass. Aromatic and other types are rejected.
        if (!BondType.createBondType(crossingBondType).isNonAromaticCovalentBond()) {
            throw new IllegalArgumentException("The type of the given bond is not single, double or triple.");
        }
        attachmentPoint.setLeavingGroup(leavingGroupAtom, leavingGroupAtom.getAlternativeName(), crossingBondType);
    }

    /**
     * Returns the attachment point whose crossing bond is the given bond.
     * @return the attachment point of the given crossing bond. If the bond is null or
     * no attachment point has this bond, returns null.
     */
    public static AttachmentPoint getAttachmentPointOfCrossingBond(SuperatomSgroup sgroup, MolBond bond) {
        if (bond == null) {
            return null;
        }
        int order = sgroup.apContainer.getAttachmentPointOrder(bond);
        // An order of -1 means that no attachment point holds the bond.
        return order > -1 ? sgroup.apContainer.getAttachmentPoint(order) : null;
    }

    public static void addAttachmentPoint(SuperatomSgroup sgroup, AttachmentPoint attachmentPoint){
        sgroup.apContainer.addAttachmentPoint(attachmentPoint);
    }

    @Deprecated
    public static boolean checkCrossingBondType(MolAtom atom, SuperatomSgroup sgroup, int bType) {
        boolean mixed = false;
        int order = -1;
        // For a superatom atom, the sgroup argument is replaced by the atom's own group, and its
        // first free order is used. For other atoms, the smallest free order on that atom is used.
        if (atom instanceof SgroupAtom) {
            sgroup = ((SgroupAtom) atom).sgroup;
            if (sgroup.apContainer.getFreeAttachmentPointOrders().size() > 0) {
                order = sgroup.apContainer.getFreeAttachmentPointOrders().get(0);
            }
        } else {
            order = sgroup.apContainer.getSmallestFreeAttachmentOrder(atom);
        }
        if (order != -1) {
            AttachmentPoint attachmentPoint = sgroup.apContainer.getAttachmentPoint(order);
            if (attachmentPoint.hasLeavingGroup()) {
                // The result is true only when the chosen attachment point has a leaving group
                // whose bond type differs from bType. It is false when no free order exists.
                if (attachmentPoint.getCrossingBondType() != bType) {
                    mixed = true;
                }
            }
        }
        return mixed;
    }

    public static List<AttachmentPoint> getAttachmentPointsFromAllDepth(Sgroup sgroup){
        List<AttachmentPoint> aps = new ArrayList<AttachmentPoint>();
        // Own attachment points come first, then those of the children, depth first. A
        // non-superatom group contributes only through its children.
        if(sgroup instanceof SuperatomSgroup){
             for(AttachmentPoint ap : ((SuperatomSgroup)sgroup).getAttachmentPoints())
                 aps.add(ap);
        }
        for(int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            aps.addAll(getAttachmentPointsFromAllDepth(sgroup.getChildSgroup(i)));
        }
        return aps;
    }

    /**
     * Replaces the given leaving group atom in the given attachment point's crossing bond.
     * @param sgroup the SuperatomS-group
     * @param leavingGroupAtom the leaving group atom to be replaced
     * @return the added new leaving group atom which has the parent class MolAtom
     */
    @Deprecated
    public static MolAtom replaceLeavingGroupAtom(SuperatomSgroup sgroup, LeavingGroupAtom leavingGroupAtom) {
        MolAtom res = null;
        Molecule mol = sgroup.getParentMolecule();
        if (mol == null || mol.indexOf(sgroup) == -1) {
            return null;
        }
        for (AttachmentPoint ap : sgroup.apContainer.getAttachmentPoints()) {
            if (ap.getLeavingGroupAtom() == leavingGroupAtom) {
                MolAtom newAtom = new MolAtom(leavingGroupAtom.getAtno(), leavingGroupAtom.getX(), leavingGroupAtom.getY(), leavingGroupAtom.getZ());
                newAtom.set(leavingGroupAtom);
                // A leaving group atom is expected to have exactly one bond, the crossing bond, so
                // only bond 0 is used.
                MolBond bond = leavingGroupAtom.getBond(0);
                res = newAtom;
                if (bond == null) {
                    throw new IllegalArgumentException("Leaving group atom is not in the molecule");
                }
                MolBond newBond = null;
                // In these states the new bond starts at the inner attachment atom. Otherwise it
                // starts at the super atom.
                if (sgroup.getXState() == 1 || sgroup.getXState() == 3 || sgroup.isExpanded()) {
                    newBond = new MolBond(ap.getAtom(), newAtom, bond.getFlags());
                } else {
                    newBond = new MolBond(sgroup.getSuperAtom(), newAtom, bond.getFlags());
                }
                // setAtom keeps the atom index, so anything that refers to atoms by index still
                // matches. The old bond is removed only after the atom swap.
                mol.setAtom(mol.indexOf(leavingGroupAtom), newAtom);
                mol.removeBond(bond);
                mol.add(newBond);
            }
        }
        return res;
    }
    /**
     * Replaces all leaving group atoms in the given S-group.
     * @param sgroup the SuperatomS-group
     */
    @Deprecated
    public static void replaceAllLeavingGroupAtoms(SuperatomSgroup sgroup) {

        for (AttachmentPoint ap : sgroup.getAttachmentPoints()) {

            LeavingGroupAtom leavingGroupAtom = ap.getLeavingGroupAtom();
            // Attachment points are skipped when they have no leaving group, no bond, or a bond
            // that does not end in their leaving group atom.
            if (!ap.hasLeavingGroup() || ap.getBond() == null || (ap.getBond().getAtom1() != leavingGroupAtom && ap.getBond().getAtom2() != leavingGroupAtom)) {
                continue;
            }
            replaceLeavingGroupAtom(sgroup, leavingGroupAtom);
        }
    }

    /**
     * Substitutes a normal atom to a leaving group atom.
     * The new atom inherits the location of the old one.
     * @param sgroup the SuperatomS-group
     * @param atom the atom to be replaced
     * @return the new leaving group atom
     */
    @Deprecated
    public static LeavingGroupAtom replaceAtom(SuperatomSgroup sgroup, MolAtom atom) {
        LeavingGroupAtom res = null;
        Molecule mol = sgroup.getParentMolecule();
        if (mol == null || mol.indexOf(sgroup) == -1) {
            return null;
        }
        // Only a terminal atom with exactly one bond can become a leaving group atom, and that
        // bond must be a crossing bond of the group (checked below).
        if (atom.getBondCount() != 1) {
            return null;
        }
        MolBond bond = atom.getBond(0);
        int apo = sgroup.apContainer.getAttachmentPointOrder(bond);
        if (apo != -1) {
            AttachmentPoint attachmentPoint = sgroup.apContainer.getAttachmentPoint(apo);
            res = new LeavingGroupAtom(atom.getAtno());
            res.setLocation(atom.getLocation());
            res.set(atom);
            MolAtom endAtom = attachmentPoint.getAtom();
            // For a contracted group the new bond starts at the super atom, not at the inner
            // attachment atom.
            if (sgroup.isContracted()) {
                endAtom = sgroup.getSuperAtom();
            }
            MolBond newBond = new MolBond(endAtom, res, bond.getFlags());
            mol.setAtom(mol.indexOf(atom), res);
            // The attachment point is moved to the new bond before the old bond leaves the
            // molecule.
            attachmentPoint.setBond(newBond);
            attachmentPoint.setLeavingGroup(res, res.getAlternativeName(), newBond.getType());
            mol.removeBond(bond);
            mol.add(newBond);
        }
        return res;
    }

    /**
     * Sets an established connection between the connection atom of the attachment point and the not lgroup atom.
     * This occurs for example when the sgroup is contracted back to superatom.
     * @param sgroup
     * @param attachmentPointOrder
     * @param crossingBond
     * @throws NoFreeAttachmentPointException This exception is thrown if the attachment point with the given order is not free.
     */
      public static void setCrossingBond(SuperatomSgroup sgroup, int attachmentPointOrder, MolBond crossingBond) {
        AttachmentPoint ap = sgroup.apContainer.getAttachmentPoint(attachmentPointOrder);
        // Setting the bond an attachment point already holds does nothing. This check comes before
        // the free check, so repeating the call does not throw.
        if (crossingBond == ap.getBond()) {
            return;
        }
        if (!ap.isFree()) {
            throw new NoFreeAttachmentPointException("The attachment point with the given order is not free.");
        }
        Molecule mol = sgroup.getParentMolecule();
        // getOtherAtom gives null when the leaving group atom is not an end of the new bond. In
        // that case the new bond replaces the leaving group, and its atom is dropped from the
        // molecule.
        if (ap.hasLeavingGroup()  && crossingBond.getOtherAtom(ap.getLeavingGroupAtom()) == null) {
            // The leaving group atom is removed only when the S-group is registered in its parent
            // molecule and the atom is still there.
            if (mol != null && mol.indexOf(sgroup) != -1 && mol.contains(ap.getLeavingGroupAtom())) {
                MoleculeUtil.removeAtom(mol, ap.getLeavingGroupAtom(), -161);
            }
        }
        sgroup.apContainer.setAttachmentBond(attachmentPointOrder, crossingBond);
    }

    /**
     * Gets the first unused attachment point order.
     * @return the first unused attachment point order
     */
    public static int getFirstUnusedAttachmentPointOrder(SuperatomSgroup sgroup) {
        return sgroup.apContainer.getFirstUnusedAttachmentPointOrder();
    }

    public static boolean isUsedOrder(SuperatomSgroup sgroup, int order) {
        return sgroup.apContainer.isExistingOrder(order);
    }

    public static AminoAcidSgroup convert(SuperatomSgroup sgroup) {
        // Unlike transform, the result has no parent molecule or parent S-group, and it is not put
        // into any molecule.
        AminoAcidSgroup as = new AminoAcidSgroup(sgroup, null, null, null);
        as.setOneLetterName(sgroup.getSubscript());
        return as;
    }

    /* Transforms a superatom into an aminoacid.
    *
    * @param SuperatomSgroup sgroup  the Sgroup to morph.
    */
    public static AminoAcidSgroup transform(SuperatomSgroup sgroup) {
        Molecule mol = sgroup.getParentMolecule();
        AminoAcidSgroup as = new AminoAcidSgroup(sgroup, mol, sgroup.getParentSgroup(), null);
        as.setOneLetterName(sgroup.getSubscript());

        if (mol != null) {
            // The new S-group takes the old one's index in the molecule's S-group list.
            MoleculeUtil.setSgroup(mol, as, mol.indexOf(sgroup));
        }

        as.setSgroupGraph(sgroup.getSgroupGraph());
        // The attachment points and the super atom are shared, not copied. The super atom is
        // re-pointed so that it refers to the new group.
        as.apContainer = sgroup.apContainer;
        as.superAtom = sgroup.superAtom;
        as.superAtom.sgroup = as;
        return as;
    }

    public static boolean isConnected( SuperatomSgroup from, SuperatomSgroup to,
                                      MolAtom atomInFrom, MolAtom atomInTo) {
        // The result is true when an attachment point of from sits on atomInFrom and its bond is
        // also a crossing bond of to at atomInTo.
        for (AttachmentPoint ap : from.apContainer) {
            if (ap.getAtom().equals(atomInFrom)) {
                AttachmentPoint apInTo =  getAttachmentPointOfCrossingBond(to, ap.getBond());
                if(ap.getBond() != null && apInTo != null){
                    if(apInTo.getAtom().equals(atomInTo)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds a bond to connect to sgroup atoms representing two inner atoms of a superatom, with two bonds.
     * @param mol the parent molecule of the sgroups, where the bond will ne added.
     * @param fromSgroupAtom the from atom.
     * @param toSgroupAtom the to atom.
     * @param fromAtom the inner atom of the superatom, that will be attached to the from atom.
     * @param toAtom the inner atom of the superatom, that will be attached to the to atom.
     * @see  beldetia.struc.sgroup.SgroupAtom#\<init\>(beldetia.struc.sgroup.SuperatomSgroup)
     */
     public static void addBondToSgroupAtoms(Molecule mol, SgroupAtom fromSgroupAtom, SgroupAtom toSgroupAtom, MolAtom fromAtom, MolAtom toAtom) {
        MolBond bond = new MolBond(fromSgroupAtom, toSgroupAtom);
        // Each side records which inner atom the shared bond attaches to. The bond joins the
        // molecule last.
        fromSgroupAtom.add(bond, fromAtom);
        toSgroupAtom.add(bond, toAtom);
        mol.add(bond);
     }

    @Deprecated
    public static List<LeavingGroupAtom> getLeavingAtoms(SuperatomSgroup sgroup) {
        List<LeavingGroupAtom> leavingGroupAtomList = new ArrayList<LeavingGroupAtom>();
        for (AttachmentPoint ap : sgroup.apContainer.getAttachmentPoints()) {
            if (ap.hasLeavingGroup() && ap.isFree()) {
                leavingGroupAtomList.add(ap.getLeavingGroupAtom());
            }
        }
        return leavingGroupAtomList;
    }

    /**
     * Sets all the crossing bonds of the given sgroup atom. Each bond will have the given attachment point order.
     * If after calling this function a crossing bond already has an assigned attachment point order,
     * then the set up procedure does not take place and an <code>UnsupportedOperationException</code> is thrown.
     * @param sgroupAtom
     * @param bondAPOrderMap
     * @throws UnsupportedOperationException
     */
    public static void setCrossingBonds(SgroupAtom sgroupAtom, Map<MolBond, Integer> bondAPOrderMap) throws UnsupportedOperationException {
        // The whole map is validated before any attachment point changes, so a rejected map leaves
        // the S-group exactly as it was.
        checkCrossingBondSetPossibility(sgroupAtom.getSgroup(), bondAPOrderMap);
        // a bond already attached to another attachment point is detached from it first
        SuperatomSgroup sgroup = sgroupAtom.getSgroup();
        // A bond is first cleared from the attachment point that held it, so that one bond never
        // ends up in two attachment points.
        for (Map.Entry<MolBond, Integer> entry : bondAPOrderMap.entrySet()) {
            AttachmentPoint fromAP = getAttachmentPointOfCrossingBond(sgroup, entry.getKey());
            if (fromAP != null) {
                fromAP.setBond(null);
            }
            sgroup.getAttachmentPoint(entry.getValue()).setBond(entry.getKey());
        }
    }

    /**
     * Checks whether all other crossing bonds and their attachment point orders, what have been already set have also been defined by the input map or not.
     * If there are other crossing bonds and their attachment point order remains undefined by the input map then it throws UnsupportedOperationException exception.
     * @param sgroup
     * @param bondAPOrderMap
     * @throws UnsupportedOperationException
     */
    private static void checkCrossingBondSetPossibility(SuperatomSgroup sgroup, Map<MolBond, Integer> bondAPOrderMap) throws UnsupportedOperationException {
        Set<MolBond> bondSet = bondAPOrderMap.keySet();
        // Every target order is checked. If order 2 currently holds bond b, then the map {c->2}
        // throws, while {c->2, b->1} passes because b is given a new order too.
        for (int order : bondAPOrderMap.values()) {
            MolBond alreadySetBond = sgroup.getAttachmentPoint(order).getBond();
            if (alreadySetBond != null && !bondSet.contains(alreadySetBond)) {
                throw new UnsupportedOperationException("If a crossing bond is owerwritten then it's attachment point order has to be defined explicitely");
            }
        }
    }

    public static MolAtom getMolAtomInstanceInSgroupAtom(SgroupAtom sgroupAtom, MolBond bond){
        MolAtom molAtom = sgroupAtom;
        AttachmentPoint ap = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroupAtom.sgroup, bond);
        // When the bond is not a crossing bond, the superatom atom itself is returned. Nested
        // superatom atoms are descended into until a plain inner atom is reached.
        if(ap != null){
            molAtom = ap.getAtom();
            if(molAtom instanceof SgroupAtom){
                molAtom = getMolAtomInstanceInSgroupAtom((SgroupAtom)molAtom, bond);
            }
        }
        return molAtom;
    }

    /**
     * Removes the attachment points of the given atom.
     */
    public static void removeAttachmentPoints(SuperatomSgroup sgroup, MolAtom atom) {
        sgroup.removeAttachmentPoints(atom, true);
    }
    /**
     * Removes the atttachemnt point with the given order.
     */
    public static void removeAttachmentPoint(SuperatomSgroup sgroup, int i){
        sgroup.removeAttachmentPoint(i, true);
    }

    public static void getBoundAttachmentPointsFromAllDepth(SuperatomSgroup ssg, List<MolBond> otherSaBondSet, List<AttachmentPoint> foundAps){
        List<AttachmentPoint> bAps = ssg.apContainer.getBoundAttachmentPoints();
        // The caller's list is copied, so it is never changed. Each bond matches at most one
        // attachment point at this level.
        List<MolBond> bSet = new ArrayList<MolBond>(otherSaBondSet);
        for (AttachmentPoint ap : bAps) {
            MolBond bond = ap.getBond();
            if(bSet.contains(bond)){
                bSet.remove(bond);
                foundAps.add(ap);
            }
        }
        // The search stops descending as soon as every bond has been matched.
        if(bSet.isEmpty()){
            return;
        }
        for(int i = 0; i < ssg.getChildSgroupCount(); i++){
            Sgroup sg = ssg.getChildSgroup(i);
            if(sg instanceof SuperatomSgroup){
                getBoundAttachmentPointsFromAllDepth((SuperatomSgroup)sg, bSet, foundAps);
            }
        }
    }

    public static void clearBondsFromAttachmentPoints(SuperatomSgroup sg){
        for(AttachmentPoint ap : sg.getAttachmentPoints()){
            ap.setBond(null);
        }
    }

    /**
     * Removes the bonds and the representing leavingGroup atoms from the molecule of the parent sgroup of the given one.
     */
    @Deprecated
    public static void removeCrossingBonds(SuperatomSgroup sgroup) {
        Molecule mol = sgroup.getParentMolecule();
        if (mol == null || mol.indexOf(sgroup) == -1) {
            sgroup.apContainer.removeCrossingBonds();
            return;
        }
        for (AttachmentPoint attachmentPoint : sgroup.apContainer) {
            if (attachmentPoint.hasLeavingGroup()) {
                removeLeavingGroupFromMolecule(mol, attachmentPoint.getLeavingGroupAtom());
            }
        }
    }

    /**
     * Clears the given crossing bond from the attachment point that holds it.
     */
    public static void removeCrossingBondFromAP(SuperatomSgroup sgroup, MolBond bond) {
        AttachmentPoint ap = getAttachmentPointOfCrossingBond(sgroup, bond);
        if (ap != null) {
            ap.setBond( null );
        }
    }


    /**
     * Removes a crossing bond.
     * @param sgrp the Sgroup that has the specified bond e.i. the parent Sgroup.
     * @param atom, the atom to remove the bond from.
     * @param bond the crossing bond to remove from the specified atom.
     */
     public static void removeCrossingBond(SuperatomSgroup sgrp, MolAtom atom, MolBond bond) {
        // A contracted group exposes its crossing bonds on the super atom, and an expanded group
        // exposes them on the inner atom. The bond is checked against whichever atom applies.
        if ((sgrp.isContracted() && sgrp.superAtom.indexOf(bond) == -1)) {
            throw new IllegalArgumentException("The given bond is not a bond of the super atom.");
        }
        if(sgrp.isExpanded() && atom.indexOf(bond) == -1) {
            throw new IllegalArgumentException("The given bond is not a bond of the given atom.");
        }
        MolAtom cmpAtom = null;
        // If the bond touches the super atom, the far end is taken relative to it. Otherwise it is
        // taken relative to the given inner atom.
        if (bond.getAtom1() == sgrp.superAtom || bond.getAtom2() == sgrp.superAtom) {
            cmpAtom = bond.getOtherAtom(sgrp.superAtom);
        } else {
            cmpAtom = bond.getOtherAtom(atom);
        }
        // Only a bond whose far end lies outside the S-group graph is a crossing bond. Inner bonds
        // are left alone.
        if (!sgrp.getSgroupGraph().contains(cmpAtom)) {
            // the removed bond is replaced by a bond to the leaving group atom of the attachment point
            int apo = sgrp.apContainer.getAttachmentPointOrder(atom, bond);
            int bondType = bond.getType();
            sgrp.apContainer.removeCrossingBond(atom, bond);

            if (sgrp.apContainer.hasLeavingGroup(apo)) {
                // If the removed bond already led to the leaving group atom, there is nothing to
                // restore.
                if (!(cmpAtom instanceof LeavingGroupAtom)) {
                    AttachmentPoint attachmentPoint = sgrp.apContainer.getAttachmentPoint(apo);
                    Molecule mol = sgrp.getParentMolecule();
                    LeavingGroupAtom leavingGroupAtom = attachmentPoint.getLeavingGroupAtom();
                    MolBond newCrossingBond = null;
                    if (sgrp.isContracted()) {
                        newCrossingBond = new MolBond(sgrp.superAtom, leavingGroupAtom, bondType);
                    } else {
                        newCrossingBond = new MolBond(atom, leavingGroupAtom, bondType);
                    }
                    // The leaving group atom and its bond are put into the molecule only when the
                    // S-group belongs to that molecule. Otherwise only the container changes.
                    if (mol != null && mol.indexOf(sgrp) > -1) {
                        // Coordinates are generated only for a graph with a nonzero dimension. A
                        // contracted group places the atom from the attachment point, and an
                        // expanded one places it at a default distance along the old bond.
                        if (sgrp.getSgroupGraph().getDim() != 0) {
                            if (sgrp.isContracted()) {
                                LeavingAtomUtil.generateLGRPCoordinate(leavingGroupAtom, sgrp, apo);
                            } else {
                                leavingGroupAtom.setLocation(LeavingAtomUtil.generateDefaultDistanceCoords(atom, bond));
                            }
                        }
                        mol.add(leavingGroupAtom);
                        sgrp.getParentMolecule().add(newCrossingBond);
                        // The attachment point was freed just above, so this call does not throw
                        // NoFreeAttachmentPointException.
                        setCrossingBond(sgrp, apo, newCrossingBond);
                    }
                }
            }
        }
    }

    /**
     * Adds a bond to connection with the given order.
     * @param sgrp The s-group that has the specified bond.
     * @param atom the inner atom to attach the bond to.
     * @param bond the bond to be added both to the s-group and to delete from the parent molecule if needed.
     * @throws IllegalArgumentException if the given bond is not attached to the given atom.
     */
     public static void addCrossingBond(SuperatomSgroup sgrp, MolAtom atom, MolBond bond) {
        // A bond that already has an attachment point is left as it is, so repeated calls change
        // nothing.
        if (sgrp.apContainer.getAttachmentPointOrder(bond) != -1) {
            return;
        }
        if ((sgrp.isContracted() && sgrp.superAtom.indexOf(bond) == -1)) {
            throw new IllegalArgumentException("The given bond is not a bond of the super atom.");
        }
        if(sgrp.isExpanded() && atom.indexOf(bond) == -1) {
            throw new IllegalArgumentException("The given bond is not a bond of the given atom.");
        }
        // This runs after the bond checks, so a bond foreign to the atom is reported before an
        // atom foreign to the group.
        if (!sgrp.hasAtom(atom)) {
            throw new IllegalArgumentException("The given atom is not part of the superatom s-group.");
        }
        if (sgrp.apContainer.getAttachmentPointOrder(atom, bond) != -1) {
            return;
        }
        MolAtom cmpAtom = null;
        if (bond.getAtom1() == sgrp.superAtom || bond.getAtom2() == sgrp.superAtom) {
            cmpAtom = bond.getOtherAtom(sgrp.superAtom);
        } else {
            cmpAtom = bond.getOtherAtom(atom);
        }
        // A bond between two atoms of the group is not a crossing bond and is ignored.
        if (sgrp.hasAtom(cmpAtom)) {
            return;
        }
        int apo;
        // A bond to a leaving group atom reuses that atom's own attachment point. Any other bond
        // takes the smallest free order on the atom.
        if (cmpAtom instanceof LeavingGroupAtom) {
            apo = sgrp.apContainer.getAttachmentPointOrder((LeavingGroupAtom) cmpAtom);
        } else {
            apo = sgrp.apContainer.getSmallestFreeAttachmentOrder(atom);
        }
        // When no order fits, a new attachment point is created with the first unused order.
        if (apo == -1) {
            apo = sgrp.addAttachmentPoint(atom, sgrp.apContainer.getFirstUnusedAttachmentPointOrder());
        }
        //REMOVE original attached leaving group atom
        AttachmentPoint placedAp = sgrp.apContainer.getAttachmentPoint(apo);
        LeavingGroupAtom matchedLGRPatom = placedAp.getLeavingGroupAtom();
        Molecule mol = sgrp.getParentMolecule();
        if (matchedLGRPatom != null) {
            // The previous leaving group atom is removed unless it is the very atom being bonded,
            // because removing it would also drop the incoming bond.
            if (cmpAtom != matchedLGRPatom && mol != null && mol.indexOf(sgrp) != -1) {
                if (mol.indexOf(matchedLGRPatom) >= 0) {
                    MoleculeUtil.removeAtom(mol, matchedLGRPatom, -161);
                }
            }
        }
        sgrp.apContainer.addCrossingBond(bond, atom, apo);
    }

    /**
     * Returns the atoms on the other side of the bound attachment points of the sgroup
     * that are not part of a superatom or belong to a single-atom superatom.
     * @param sgroup The s-group what is checked.
     * @return a list of the terminal atoms.
     */
    public static List<MolAtom> getTerminalAtoms(SuperatomSgroup sgroup){
        List<MolAtom> expandedNotConnectedAtoms = new ArrayList<MolAtom>();
        for (AttachmentPoint ap : sgroup.apContainer.getAttachmentPoints()) {
            // Free attachment points have no bond and are skipped.
            if (ap.isFree()) {
                continue;
            }
            MolAtom cmpAtom;
            if(sgroup.isContracted()){
                cmpAtom = ap.getBond().getOtherAtom(sgroup.getSuperAtom());
            } else {
                cmpAtom = ap.getBond().getOtherAtom(ap.getAtom());
            } 

            SuperatomSgroup childSuperatomSgroup;
            if(cmpAtom instanceof SgroupAtom){
                childSuperatomSgroup = ((SgroupAtom)cmpAtom).getSgroup();
            } else {
                // An atom outside any superatom atom is cast to the superatom type of its attach
                // parent group.
                childSuperatomSgroup = (SuperatomSgroup)cmpAtom.getAttachParentSgroup();
            }
            // Atoms outside any superatom, or in a one-atom superatom, count as terminal.
            if (childSuperatomSgroup == null){
                expandedNotConnectedAtoms.add(cmpAtom);
            } else if(childSuperatomSgroup.getAtomCount()==1){
                expandedNotConnectedAtoms.add(cmpAtom);
            }
        }
        return expandedNotConnectedAtoms;
    }

    /**
     * Removes the given leaving group atom from the molecule.
     */
    @Deprecated
    public static void removeLeavingGroupFromMolecule(MoleculeGraph mol, LeavingGroupAtom lg) {
        MoleculeUtil.removeAtom((Molecule)mol, lg, -161);
    }

    /**
     * Removes the leaving group atoms of its parent sgroup that are connected to the given mol parameter.
     */
    @Deprecated
    public static void removeLeavingGroupsFromMolecule(MoleculeGraph mol, SuperatomSgroup sgroup) {
        for (AttachmentPoint attachmentPoint : sgroup.getAttachmentPoints()) {
            if (!attachmentPoint.hasLeavingGroup()) {
                continue;
            }
            // Leaving group atoms that are not in the given molecule are skipped.
            if (mol.indexOf(attachmentPoint.getLeavingGroupAtom()) >= 0) {
                removeLeavingGroupFromMolecule(mol, attachmentPoint.getLeavingGroupAtom());
            }
        }
    }

    /**
     * Removes all the leaving group atoms from the given molecule.
     */
    @Deprecated
    public static void removeLeavingGroupsFromMolecule(MoleculeGraph mol) {
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom instanceof LeavingGroupAtom) {
                removeLeavingGroupFromMolecule(mol, (LeavingGroupAtom) atom);
            }
        }
    }

    /**
     * Removes the leaving groups of the attachment points.
     */
    @Deprecated
    public static void removeLeavingGroups(SuperatomSgroup sgroup) {
        for (int apo : sgroup.getAttachmentPointOrders()) {
            sgroup.removeLeavingGroup(apo);
        }
    }

    /**
     * Returns the superatom that has an attachment point with the corresponding attachemnt point order than the specified one, from the given leaving group atom.
     * @param lg
     * @return the superatom
     */
     @Deprecated
    public static SuperatomSgroup getConnectedSgroup(LeavingGroupAtom lg) {
        // An unbonded leaving group atom has no connected group. Otherwise only its first bond is
        // followed.
        if (lg.getBondCount() == 0) {
            return null;
        }
        MolAtom atom = lg.getBond(0).getOtherAtom(lg);
        if (atom instanceof SgroupAtom) {
            return ((SgroupAtom) atom).getSgroup();
        } else {
            return (SuperatomSgroup) atom.getAttachParentSgroup();
        }
    }
    
    public static SelectionMolecule getExactSgroupGraph(SuperatomSgroup ssg){
        return ssg.getParentSgroupGraph();
    }

    public static boolean sequenceExpand() {
        return false;
    }

    public static boolean sequenceContract() {
        return false;
    }

    /**
     * Sets the superatom representation that contain the leaving atoms points to the atom where the bonds were defined.
     */
    @Deprecated
    public static void fixClonedLeavingGroups(MoleculeGraph from, MoleculeGraph to) {
        // Reaction and R-group molecules are left untouched.
        if ((from instanceof RxnMolecule) || (from instanceof RgMolecule)) {
            return;
        }
        // Atoms are paired by index, so the clone must keep the original atom order.
        for (int i = 0; i < from.getAtomCount(); i++) {
            if (!(from.getAtom(i) instanceof LeavingGroupAtom)) {
                continue;
            }
            LeavingGroupAtom lgFrom = (LeavingGroupAtom) from.getAtom(i);
            LeavingGroupAtom lgTo = (LeavingGroupAtom) to.getAtom(i);

            // Each leaving group atom in the source is expected to have a bond.
            MolAtom connectedToLGFrom = lgFrom.getBond(0).getOtherAtom(lgFrom);
            MolAtom connectedToLGTo = to.getAtom(from.indexOf(connectedToLGFrom));
            SuperatomSgroup connectedSgFrom = null;
            if(connectedToLGFrom instanceof SgroupAtom){
                connectedSgFrom = ((SgroupAtom) connectedToLGFrom).getSgroup();
            } else {
                connectedSgFrom = (SuperatomSgroup)connectedToLGFrom.getAttachParentSgroup();
            }
            if (connectedSgFrom == null) {
                continue;
            }
            // The same attachment point order is used in the source group and in the cloned group.
            int apo = connectedSgFrom.apContainer.getAttachmentPointOrder(lgFrom);
            AttachmentPoint aFrom = connectedSgFrom.getAttachmentPoint(apo);
            SuperatomSgroup connectedSgTo = null;
            // The type test uses the source atom. The clone's atom at the same index is assumed to
            // be of the same kind.
            if(connectedToLGFrom instanceof SgroupAtom){
                connectedSgTo = ((SgroupAtom) connectedToLGTo).getSgroup();
            } else {
                connectedSgTo = (SuperatomSgroup)connectedToLGTo.getAttachParentSgroup();
            }
            if (connectedSgTo == null) {
                continue;
            }
            connectedSgTo.apContainer.getAttachmentPoint(apo).setLeavingGroup(lgTo, lgTo.getAlternativeName(), aFrom.getCrossingBondType());
        }
    }

    /**
     * Sets the superatom representation the attachment points defined in the original molecule for the new (clone) bonds and leaving group atoms represented attachemnt ponits.
     */
    public static void fixClonedAttachmentBonds(MoleculeGraph fromGraph, MoleculeGraph toGraph) {
        if ((fromGraph instanceof RxnMolecule) || (fromGraph instanceof RgMolecule)) {
            return;
        }
        for (int i = 0; i < fromGraph.getAtomCount(); i++) {
            if (!(fromGraph.getAtom(i) instanceof SgroupAtom)) {
                continue;
            }
            SgroupAtom sgaFrom = (SgroupAtom) fromGraph.getAtom(i);
            SgroupAtom sgaTo = (SgroupAtom) toGraph.getAtom(i);
            SuperatomSgroup ssgFrom = sgaFrom.getSgroup();
            SuperatomSgroup ssgTo = sgaTo.getSgroup();
            // Bonds are paired by their index on the superatom atom, so the clone must keep bond
            // order.
            for (int bIdx = 0; bIdx < sgaFrom.getBondCount(); bIdx++) {
                setClonedCrossingBond(ssgFrom, ssgTo, sgaFrom.getBond(bIdx), toGraph.getAtom(i).getBond(bIdx));
            }
            // The recursion repeats the pairing inside the nested S-group graphs.
            fixClonedAttachmentBonds(getExactSgroupGraph(sgaFrom.getSgroup()), getExactSgroupGraph(sgaTo.getSgroup()));
        }
    }

    /**
     * Sets the new (cloned) bonds in the cloned (this) s-groups instead of the original ones if the original one is connected to an attachment point.
     */
    public static void setClonedCrossingBond(SuperatomSgroup original, SuperatomSgroup cloned, MolBond originalBond, MolBond clonedBond) {
        for (int i = 0; i < original.getAttachmentPointCount(); i++) {
            // Attachment points are paired by position, which assumes the clone kept their order.
            if (original.apContainer.get(i).getBond() == originalBond) {
                cloned.apContainer.get(i).setBond(clonedBond);
            }
        }
        findCrossingBond(originalBond, clonedBond, original, cloned);
    }

    /**
     * Finds recursively the proper Sgroup where the attachment point is contained and sets the crossing bond of the original attachnment point to the cloned bond.
     */
    public static void findCrossingBond(MolBond originalBond, MolBond clonedBond, SuperatomSgroup original, SuperatomSgroup cloned) {
        // Child S-groups are paired by index at every depth. Non-superatom children and their
        // subtrees are skipped.
        for (int i = 0; i < original.getChildSgroupCount(); i++) {
            Sgroup sg = original.getChildSgroup(i);
            if (!(sg instanceof SuperatomSgroup)) {
               continue;
            }
            for (int j = 0; j < ((SuperatomSgroup) sg).getAttachmentPointCount(); j++) {
                if (((SuperatomSgroup) sg).apContainer.get(j).getBond() == originalBond) {
                    ((SuperatomSgroup) cloned.getChildSgroup(i)).apContainer.get(j).setBond(clonedBond);
                }
            }
            findCrossingBond(originalBond, clonedBond, (SuperatomSgroup) sg, (SuperatomSgroup) cloned.getChildSgroup(i));
        }
    }
    
    /**
     * Clones the leaving groups of the original atom in the cloned molecule represented atom.
     */    
    @Deprecated
    public static void cloneLGRP(SuperatomSgroup original, SuperatomSgroup cloned){
        for (int i = 0; i < original.getAttachmentPointCount(); i++) {
            AttachmentPoint originalAP = original.apContainer.get(i);
            // Leaving group atoms present in the parent molecule are skipped. Only detached ones
            // get a fresh copy in the clone.
            if(!originalAP.hasLeavingGroup() || isLeavingGroupAtomInParentMol(original, originalAP.getLeavingGroupAtom()) != -1){
                continue;
            }
            LeavingGroupAtom clonedAtom = originalAP.getLeavingGroupAtom().clone();
            cloned.apContainer.getAttachmentPoint(originalAP.getOrder()).setLeavingGroup(clonedAtom, clonedAtom.getAlternativeName(), originalAP.getCrossingBondType());
        }
    }

    /**
     * @return -1 if the atom is not in the connectivity table, otherwise the atom's index is returned.
     */
    @Deprecated
    private static int isLeavingGroupAtomInParentMol(SuperatomSgroup sgroup, LeavingGroupAtom atom){
        Molecule mol = sgroup.getParentMolecule();
        if(mol!=null){
            return mol.indexOf(atom);
        }       
        return -1;
    }

}
