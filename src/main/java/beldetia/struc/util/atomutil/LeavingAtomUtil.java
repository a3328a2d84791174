package beldetia.struc.util.atomutil;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

@Deprecated
public class LeavingAtomUtil {

    /**
     * Returns the direction of the leaving group with respect to a 1D coordinate system. Only the X axis is used here
     * so the return value is the increase/decrease in the X coordinate.
     * @param sgroup The sgroup this leaving group is attached to
     * @param order The order of the leaving group(this is not the order of the attachment point!)
     * @return X>0: left XG,,,,<br> X<0: right ,,,,XG 
     */
    @Deprecated
    private static double getDirectionOfLeavingGroup(final SuperatomSgroup sgroup, final int order) {
        // Order 3 always gets +1.54; generateLGRPCoordinate uses only its absolute value as a
        // vertical offset, so the sign never matters for it.
        if (order == 3) {
            return 1.54;
        }
        // The side of the other chain-end attachment point decides the direction. Order 1 looks at
        // AP 2, and every other order looks at AP 1.
        final int multipleAPorder = order == 1 ? 2 : 1;

        int xstate = sgroup.getXState();
        MolAtom shiftedAtom;
        if (xstate == 3) {
            shiftedAtom = sgroup.getAttachmentPoint(order).getAtom();
        } else {
            shiftedAtom = sgroup.getSuperAtom();
        }
        // With a single attachment point, or an unbonded other AP, the result is +1.54.
        if (sgroup.getAttachmentPointCount() > 1) {
            MolBond bond = sgroup.getAttachmentPoint(multipleAPorder).getBond();
            if (bond != null) {
                MolAtom base;
                if (xstate == 3) {
                    base = bond.getOtherAtom(sgroup.getAttachmentPoint(multipleAPorder).getAtom());
                    Sgroup parant = base.getAttachParentSgroup();
                    // this means we have a case of nested sgroup-s and the multiple-AP
                    // side is inside another sgroup, so the base coordinate is not
                    // the base-atom but the atom that expands the inner-sgroups
                    if (parant != null && parant instanceof SuperatomSgroup) {
                        SuperatomSgroup sgr = (SuperatomSgroup)parant;
                        base = sgr.getSuperAtom();
                    }
                    // In xstate 3 the comparison is made against the super atom, not the
                    // attachment atom chosen above.
                    shiftedAtom = sgroup.getSuperAtom();
                } else {
                    base = bond.getOtherAtom(sgroup.getSuperAtom());
                    Sgroup parant = base.getAttachParentSgroup();
                    // Unlike the xstate 3 branch, base is replaced only when its parent superatom
                    // sgroup is itself in xstate 3.
                    if (parant != null && parant instanceof SuperatomSgroup && parant.getXState() == 3) {
                        SuperatomSgroup sgr = (SuperatomSgroup)parant;
                        base = sgr.getSuperAtom();
                    }
                }
                // The leaving group goes to the negative X side when the bonded neighbour lies at
                // larger X. Equal X values fall through to +1.54.
                if (base.getX() > shiftedAtom.getX()) {
                    return -1.54;
                }
            }
        }
        return 1.54;
    }

    /**
     * Generates Leaving group coordinate.
     * @param apcoord The leaving group atom whose coordinates are set
     * @param sgroup The sgroup whose super atom location is used as base
     * @param order The order of the leaving group(NOT the AP!)
     */
    @Deprecated
    public static void generateLGRPCoordinate(LeavingGroupAtom apcoord, SuperatomSgroup sgroup, int order) {
        DPoint3 location = sgroup.getSuperAtom().getLocation();

        double shift = getDirectionOfLeavingGroup(sgroup, order);
        // Orders 1 and 2 are placed the same way: horizontally, at the super atom's Y. For
        // example, a super atom at (2, 0) with shift -1.54 gives (0.46, 0). Orders other than 1 to
        // 3 leave the atom untouched.
        if (order == 1) {
            apcoord.setX(location.x + shift);
            apcoord.setY(location.y);
        } else if (order == 2) {
            apcoord.setX(location.x + shift);
            apcoord.setY(location.y);
        } else if (order == 3) {
            apcoord.setX(location.x);
            apcoord.setY(location.y + Math.abs(shift));
        }
    }

    private static void cleanAPS(AttachmentPoint ap1, AttachmentPoint ap2) {
        // Acts only when at least one of the two APs is free and both have leaving atoms.
        if ((ap1.isFree() || ap2.isFree()) && ap1.hasLeavingGroup() && ap2.hasLeavingGroup()) {
            cleanOverLappingAtoms(ap1.getLeavingGroupAtom(), ap2.getLeavingGroupAtom(), 0.2);
        }
    }

    /**
     * Moves apart overlapping leaving group atoms of the crosswise attachment points (1-2 and 2-1)
     * of two sgroups, if both sgroups have more than one attachment point.
     */
    @Deprecated
    public static void cleanOverLappingLeavingGroups( SuperatomSgroup sgroup1, SuperatomSgroup sgroup2) {
        if (sgroup1.getAttachmentPointCount() > 1 && sgroup2.getAttachmentPointCount() > 1) {
            // The pairing is crosswise: AP 1 of one sgroup against AP 2 of the other, and the
            // reverse.
            cleanAPS(sgroup1.getAttachmentPoint(1), sgroup2.getAttachmentPoint(2));
            cleanAPS(sgroup1.getAttachmentPoint(2), sgroup2.getAttachmentPoint(1));
        }
    }

    @Deprecated
    protected static void cleanOverLappingAtoms(MolAtom atom, MolAtom atom2, double threshold) {
        // Skipping the same object prevents one atom from being moved up and then back down. Both
        // axes must lie within the threshold. Example: (0, 0) and (0.1, 0.1) become (0, 0.7) and
        // (0.1, -0.6).
        if (atom!=atom2 && equals(atom.getX(), atom2.getX(), threshold) && equals(atom.getY(), atom2.getY(), threshold)) {
            atom.setY(atom.getY() + 0.7);
            atom2.setY(atom2.getY() - 0.7);
        }
    }

    private static boolean equals(double x, double x2, double threshold) {
        // The comparison is strict, so a difference exactly equal to the threshold counts as
        // distinct.
        return (Math.abs(x-x2)<threshold);
    }


    /**
     * Shifts free leaving group atoms of the sgroup of apSgAtom vertically if they overlap with sgAtom.
     * The coords of the leaving group attachment point will be altered!
     */
    @Deprecated
    public static void cleanSgAtomLeavingGroup(final SgroupAtom sgAtom,  final SgroupAtom apSgAtom) {
        List<AttachmentPoint> aplist = apSgAtom.getSgroup().getAttachmentPoints();
        for (AttachmentPoint ap: aplist) {
            if (ap.isFree() && ap.hasLeavingGroup()) {
                LeavingGroupAtom lgrpAtom = ap.getLeavingGroupAtom();
                if (equals(sgAtom.getX(), lgrpAtom.getX(), 0.2) && equals(sgAtom.getY(), lgrpAtom.getY(), 0.2)) {
                    // Order 1 moves down and all other orders move up, so two overlapping leaving
                    // atoms end up on opposite sides.
                    if (ap.getOrder() == 1) {
                        lgrpAtom.setY(lgrpAtom.getY() - 0.7);
                    } else {
                        lgrpAtom.setY(lgrpAtom.getY() + 0.7);
                    }
                }
            }
        }
    }


    /**
     * puts a coordinate to the end in the same direction of bondlength 1.54
     * @param molatom
     * @param bond
     * @return the shifted location of molatom
     */
    @Deprecated
    public static DPoint3 generateDefaultDistanceCoords(MolAtom molatom,  MolBond bond) {
        DPoint3 dp = molatom.getLocation();
        MolAtom otheratom = bond.getOtherAtom(molatom);
        // The point returned by getLocation is itself shifted and returned. Example: an angle of 0
        // adds 1.54 to x only.
        double angle = dp.angle2D(otheratom.getX(), otheratom.getY());
        double lengthX = 1.54 * Math.cos(angle);
        double lengthY = 1.54 * Math.sin(angle);
        dp.x = dp.x + lengthX;
        dp.y = dp.y + lengthY;
        return dp;
    }

    /**
     * Sets the coordinates of the leaving atoms of all free attachment points.
     * Returns immediately if the sgroup has no free attachment point at all.
     *
     * @param sgroup The sgroup whose free attachment points lead to leaving atoms.
     */
    @Deprecated
    public static void setLeavingAtomCoordinates(SuperatomSgroup sgroup) {

        if (sgroup.getFreeAttachmentPointCount() == 0) {
            return;
        }
        for (Integer order : sgroup.getFreeAttachmentPointOrders()) {
            setLeavingAtomCoordinates(sgroup, order);
        }
    }

    /**
     * Sets the leaving atom coordinates for a given sgroup and attachmet point.
     * @param ap attachment point order
     * @param sgroup
     */
    @Deprecated
    public static void setLeavingAtomCoordinates(SuperatomSgroup sgroup, int ap) {

        if (!sgroup.getAttachmentPoint(ap).isFree()) {
            return;
        }
        // The xstate 3 check comes before isExpanded, so it wins over it. A sgroup that is neither
        // contracted, in xstate 3 nor expanded is left unchanged.
        if (sgroup.isContracted() || sgroup.getXState() == 3) {
            setLeavingAtomCoordsContractedAP(sgroup, sgroup.getAttachmentPoint(ap));
        } else if (sgroup.isExpanded()) {
            setLeavingAtomCoordsExpandedAP(sgroup, sgroup.getAttachmentPoint(ap));
        }
    }

    /**
     * Set Leaving atom coordinates for a leads to leaving atom type of attachment point.
     * @param sgroup
     * @param ap
     */
    private static void setLeavingAtomCoordsContractedAP(SuperatomSgroup sgroup, AttachmentPoint ap) {
        LeavingGroupAtom lgrpatom = ap.getLeavingGroupAtom();
        if (lgrpatom != null) {
            LeavingAtomUtil.generateLGRPCoordinate(lgrpatom, sgroup, ap.getOrder());
        }
    }

    /**
     * Set Leaving atom coordinates for a leads to atom type of attachment point.
     * @param sgroup
     * @param ap
     */
    private static void setLeavingAtomCoordsExpandedAP(SuperatomSgroup sgroup, AttachmentPoint ap) {
        List<Integer> freeOrders = sgroup.getFreeAttachmentPointOrders();
        boolean hasOnly12 = false;
        // The XOR is true only when exactly one of orders 1 and 2 is free.
        if (freeOrders.contains(1) ^  freeOrders.contains(2)) {
            hasOnly12 = true;
        }
        LeavingGroupAtom lgrpatom = ap.getLeavingGroupAtom();
        if (lgrpatom != null) {
            // Order 3, and the cases where both or neither of 1 and 2 are free, use the generic
            // placement instead.
            if (ap.getOrder() != 3 && hasOnly12) {
                placeChainEndLeavingAtomExpanded(sgroup, ap);
            } else {
                placeLeavingAtomExpanded(ap.getAtom(), lgrpatom);
            }
        }
    }

    /**
     * If an Sgroup is expanded and only one of the two AP's 12 only is free then place/update
     * leaving atom coordinate.
     * Leaving atom is placed to the left or to the right of the attached atom such that it is not place
     * inside the Sgroup (if possible) contained atoms.
     * If the one of the sgroups other chain end exists, the algorythm will try to place the leaving atom
     * so that it is in the opposite x direction from the exisiting A.P.
     * @param sgroup
     * @param ap
     */
    private static void placeChainEndLeavingAtomExpanded(SuperatomSgroup sgroup, AttachmentPoint ap) {
        int order = ap.getOrder();
        int otherchain = order == 1 ? 2 : 1;
        // The order of the other chain end counts whether or not it is free. At equal X the
        // leaving atom goes to +1.54.
        MolAtom lgrpatom = (MolAtom) ap.getLeavingGroupAtom();
        MolAtom rootAtom = ap.getAtom();
        if (sgroup.getAttachmentPointOrders().contains(otherchain)) {
            MolAtom otherAtom = sgroup.getAttachmentPoint(otherchain).getAtom();
            if (rootAtom.getX() < otherAtom.getX()) {
                lgrpatom.setX((rootAtom.getX() - 1.54));
            } else {
                lgrpatom.setX((rootAtom.getX() + 1.54));
            }
            lgrpatom.setY((rootAtom.getY()));
        } else { // only one chain
            // place it to the left
            lgrpatom.setX((rootAtom.getX() - 1.54 ));
            lgrpatom.setY( rootAtom.getY());
        }
    }

    /**
     * Place one leaving atom such that it is not placed inside the sgroup if possible.
     * @param rootatom
     * @param lgrpatom
     */
    private static void placeLeavingAtomExpanded(MolAtom rootatom, LeavingGroupAtom lgrpatom) {
        //place it to the left so sgroup contents are not overwritten
        // place to free site
        int ligandnr =  rootatom.getBondCount();
        if (ligandnr == 1) {
            lgrpatom.setX((rootatom.getX() - 1.54 ));
            lgrpatom.setY( rootatom.getY());
        } else if (ligandnr == 2) {
            // get the other ligand and place lgrp 120 deg bond rotated
            MolAtom other = rootatom.getLigand(0) == lgrpatom ? rootatom.getLigand(1) : rootatom.getLigand(0);
            DPoint3 rootloc = rootatom.getLocation();
            // 120 deg rotated from other
            double angle = rootloc.angle2D(other.getX(), other.getY()) + 2 * Math.PI / 3;
            double lengthX =  1.54 * Math.cos(angle);
            double lengthY =  1.54 * Math.sin(angle);
            lgrpatom.setX(rootatom.getX() + lengthX );
            lgrpatom.setY( rootatom.getY() + lengthY);
        } else {
            DPoint3 rootLoc = rootatom.getLocation();
            DPoint3 sum = new DPoint3();
            // Sized by bond count; because the leaving atom is skipped, counter can end below
            // ligandnr.
            DPoint3[] others = new DPoint3[ligandnr];
            int counter = 0;
            for (MolAtom other: rootatom.getLigands()) {
                if (other == lgrpatom) {
                    continue;
                }
                DPoint3 otherDir = other.getLocation();
                otherDir.subtract(rootLoc);
                sum.add(otherDir);
                others[counter++] = new DPoint3(otherDir);
            }

            double length = Math.sqrt(sum.lengthSquare());
            // The leaving atom is placed opposite the summed ligand directions, at length 1.54.
            // Example: a sum of (1, 1) gives ratio -1.089 and an offset of about (-1.089, -1.089).
            if (Math.abs(length) > 0.00000001 ) {
                // opposite and normalize
                double ratio = -1.54 / length;
                sum.x = sum.x * ratio;
                sum.y = sum.y * ratio;
            } else {
                // place it to one of the other 2
                if (counter == 2) {
                    // Rotating the first direction by 90 degrees gives a perpendicular site, for
                    // example (1, 0) becomes (0, 1).
                    sum = (new DPoint3(others[0]));
                    double tmp = sum.x;
                    sum.x = -sum.y;
                    sum.y = tmp;
                } else {
                    sum = new DPoint3(others[0]);
                    sum.add(others[1]);
                }
                double ratio = 1.54 / Math.sqrt(sum.lengthSquare());
                sum.x *= ratio;
                sum.y *= ratio;

            }
            lgrpatom.setX(rootatom.getX() + sum.x);
            lgrpatom.setY(rootatom.getY() + sum.y);
        }
    }
}
