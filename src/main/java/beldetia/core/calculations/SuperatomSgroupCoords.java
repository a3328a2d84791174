package beldetia.core.calculations;

import beldetia.core.util.AtomDistanceMeasure;
import beldetia.core.util.GeomUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calculates the coordinates of a superatom sgroup while it is expanded or
 * contracted.
 */
public class SuperatomSgroupCoords {

    /**
     * Pairs the transform that was applied to the sgroup graph with the distance measure of the
     * resulting position.
     */
    private class SgroupTransformationResult {
        private final AtomDistanceMeasure atomDistanceMeasure;
        private final CTransform3D transformation;

        SgroupTransformationResult(AtomDistanceMeasure atomDistanceMeasure, CTransform3D transformation) {
            this.atomDistanceMeasure = atomDistanceMeasure;
            this.transformation = transformation;
        }

        CTransform3D getTransformation() {
            return transformation;
        }

        AtomDistanceMeasure getAtomDistanceMeasure() {
            return atomDistanceMeasure;
        }
    }

    // atoms and bonds of the groups
    protected MoleculeGraph molecule = null;
    protected MolBond[] sgroupBonds = null;
    protected List<Double> sgroupBondLength = null;
    /**
     * Expanded form of the Sgroup, which coordinates need to be calculated.
     */
    protected MoleculeGraph sgroupGraph = null;
    /**
     * Options of the calculation. If bit 8 is set, coordinates are not saved
     * or restored and new positions are not filtered by their badness.
     */
    private int options = 0;
    // movable part not belonging to the sgroup (used only in expand)
    private SelectionMolecule otherSgroup = null;

    /*
    * How many rotation around points to find a better solution, on the failure
    * of the regular solution.
    */
    private static final int MAX_ROTATION_TRY = 3;
    /*
    * The angle increment each rotation performed, when trying to spread
    * atoms apart.
    */
    private static final double ROTATION_TRY_ANGLE = Math.PI / 9;

    /**
     * Empty constructor
     */
    public SuperatomSgroupCoords() {
    }

    public void setMolecule(MoleculeGraph mol) {
        this.molecule = mol;
    }

    public void setSgroupGraph(MoleculeGraph sgGr) {
        this.sgroupGraph = sgGr;
    }

    /**
     * Sets the bonds of the Sgroup.
     */
    public void setSgroupBonds(MolBond[] bonds) {
        this.sgroupBonds = bonds;
    }

    /**
     * Sets flags of the calculation.
     */
    public void setOptions(int opt) {
        options = opt;

        // bit 1 implies bit 8
        if ((options & 1) != 0) {
            // All other checks test only bit 8, so setting bit 1 gives the same unsaved,
            // unfiltered behaviour.
            options |= 8;
        }
    }

    public void setOtherSgroup(SelectionMolecule sgr) {
        otherSgroup = sgr;
    }

    public void setSgroupBondLength(List<Double> bondsLen) {
        this.sgroupBondLength = bondsLen;
    }

    public void contract(Sgroup sgroup) {
        SgroupAtom sgroupAtom = ((SuperatomSgroup) sgroup).getSuperAtom();

        if (sgroupBonds.length == 1) {
            SuperatomSgroup superatomSgroup = (SuperatomSgroup) sgroupAtom.getSgroup();
            List<AttachmentPoint> bondPoints = new ArrayList<AttachmentPoint>();
            SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(superatomSgroup, Arrays.asList(sgroupBonds),
                    bondPoints);
            // With a single crossing bond the superatom takes the position of that bond's
            // attachment atom, and no outer fragment is moved. At least one bound attachment point
            // must be found here.
            sgroupAtom.setLocation(bondPoints.get(0).getAtom().getLocation());
        } else {
            if (sgroupBonds.length == 0) {
                // With no crossing bonds the superatom goes to the center of the sgroup graph.
                sgroupAtom.setLocation(sgroupGraph.calcCenter());
            } else {
                sgroupAtom.setLocation(getBoundAttachmentPointCenter((SuperatomSgroup) sgroupAtom.getSgroup()));
            }

            // With several crossing bonds, outer fragments are moved next to the new superatom
            // position.
            translateAndSkipAtomsContract(sgroupAtom);
        }

    }

    /**
     * While we are contracting the superAtom the location of the two
     * non-superAtom if they have tree-graph bonds, has to be changed.
     */
    protected void translateAndSkipAtomsContract(SgroupAtom superAtom) {
        List<MolBond> atomPairs = translateUnconnectedParts(superAtom);

        // find atom pairs, which moved to the same place
        int[] fragno = molecule.getFragIds(1);
        for (int i = atomPairs.size() - 1; i >= 0; --i) {
            MolBond bond1 = atomPairs.get(i);
            MolAtom connectingAtom1 = (MolAtom) bond1.getOtherAtom(superAtom);
            int fragno_connectingAtom1 = fragno[molecule.indexOf(connectingAtom1)];

            MolBond bond2 = null;
            int count = 1;
            int j_bond2 = -1;

            for (int j = i - 1; j >= 0; --j) {
                MolBond tmpBond = atomPairs.get(j);
                MolAtom sameGraphAtom = (MolAtom) tmpBond.getOtherAtom(superAtom);
                if (fragno_connectingAtom1 == fragno[molecule.indexOf(sameGraphAtom)]) {
                    bond2 = tmpBond;
                    j_bond2 = j;
                    ++count;
                }
            }

            // if count is 2 then they moved to the same place
            if (count == 2) {
                // Only a fragment reached by exactly two crossing bonds is handled. A fragment
                // reached by three or more is left as it is.
                contract2ConnectedAtoms(superAtom, bond1, bond2);
                // Remove index i first: j_bond2 < i, so removing j_bond2 first would shift the
                // element at i.
                atomPairs.remove(i);
                atomPairs.remove(j_bond2);
                // Together with the loop's own decrement this continues at i − 2. After the two
                // removals that index holds the next unvisited bond.
                --i; // bond1 is removed => --i in the loop
            }
        }
    }

    protected DPoint3 getBoundAttachmentPointCenter(SuperatomSgroup sgroup) {
        DPoint3 boundAttachmentPointCenter = new DPoint3();

        List<AttachmentPoint> bondPoints = new ArrayList<AttachmentPoint>();
        SuperatomSgroupUtil.getBoundAttachmentPointsFromAllDepth(sgroup, Arrays.asList(sgroupBonds), bondPoints);

        // Falling back to the graph center means calculateLocationCenter never receives an empty
        // list from here.
        if (bondPoints.isEmpty()) {
            boundAttachmentPointCenter = sgroupGraph.calcCenter();
        } else {
            boundAttachmentPointCenter = calculateLocationCenter(bondPoints);
        }

        return boundAttachmentPointCenter;
    }

    protected DPoint3 calculateLocationCenter(List<AttachmentPoint> bondPoints) {
        DPoint3 center = new DPoint3();
        int atomCount = 0;
        for (AttachmentPoint bondPoint : bondPoints) {
            center.add(bondPoint.getAtom().getLocation());
            ++atomCount;
        }
        // The result is the average position. Example: (0,0,0), (2,0,0) and (1,3,0) give (1,1,0).
        // An empty list would make every coordinate 0/0.
        center.x /= atomCount;
        center.y /= atomCount;
        center.z /= atomCount;
        return center;
    }

    public void expand(SgroupAtom superAtom) {
        // Exactly one crossing bond means rotation about the attachment point. Every other count,
        // including zero, takes the multi-connection path.
        if (sgroupBonds.length == 1) {
            transformSgroupWithOneConnection(superAtom);
        } else {
            transformSgroupWithMoreConnections(superAtom);
        }
    }

    /**
     * Calculates the new position of the sgroup, when there is only one bond
     * between the sgroup and the parent molecule. According to this bond the
     * sgroup have to be transformed, with trying to spread the atoms by finding
     * the rotation angle of the sgroup around the attachment point.
     */
    private void transformSgroupWithOneConnection(SgroupAtom superAtom) {
        MolAtom endAtom = getAtomInSgroup(sgroupBonds[0], superAtom);
        DPoint3 endPoint = endAtom.getLocation();

        // move the rotation center to the superAtom position.
        DPoint3 superAtomPos = superAtom.getLocation();

        CTransform3D translation = new CTransform3D();
        translation.setTranslation(superAtomPos.x - endPoint.x, superAtomPos.y - endPoint.y, superAtomPos.z
                - endPoint.z);
        // Translates the sgroup so that its bound atom sits on the superatom. The other sgroup
        // gets the same shift so the two parts keep their relative geometry.
        sgroupGraph.transform(translation);
        if (otherSgroup != null)
            otherSgroup.transform(translation);

        // change the rotation center
        endPoint.x = superAtomPos.x;
        endPoint.y = superAtomPos.y;
        endPoint.z = superAtomPos.z;

        // find the angle of the position
        MolAtom neighboringAtom = (MolAtom) sgroupBonds[0].getOtherAtom(endAtom);

        double targetAngle = (endPoint.angle2D(neighboringAtom.getX(), neighboringAtom.getY()));

        // find the angle of the group
        double bondAnglePointBound[] = GeomUtil.getLargestBondAngle2D(endAtom);
        // Element 0 is used as a starting angle and element 1 as a span, so this is the middle of
        // that span. Example: 30° and 120° give 90°.
        double endBondCenterAngle = bondAnglePointBound[0] + bondAnglePointBound[1] / 2;

        // find the rotation angle that minimizes atom-atom distances
        final double rotAngle = targetAngle - endBondCenterAngle;

        final int bondCount = endAtom.getBondCount();

        CTransform3D rotation = new CTransform3D();
        // With bit 8 set, the rotation is applied without measuring distances and no alternative
        // is tried.
        if ((options & 8) != 0) {
            rotation = GeomUtil.getRotation(rotAngle, endPoint);
            sgroupGraph.transform(rotation);
            if (otherSgroup != null)
                otherSgroup.transform(rotation);
        }

        else if (bondCount == 1) {
            // if only one bond is at the endPoint position
            double angleMod = rotAngle - Math.PI / 3;
            // With a single bond at the end atom, the rotation is offset by π/3 (60°) from the
            // direction alignment.
            rotation = GeomUtil.getRotation(angleMod, endPoint);
            final AtomDistanceMeasure atomDistanceMeasure = performRotation(rotation);
            if (otherSgroup != null)
                otherSgroup.transform(rotation);

            boolean isValidPosition = atomDistanceMeasure.isDistanceBigEnough();
            if (!isValidPosition) {
                tryMinorRotations(atomDistanceMeasure, endPoint);
            }
        } else {
            findPositionWithSeveralBonds(rotAngle, endPoint, targetAngle, bondAnglePointBound[1], bondCount);
        }

    }

    /**
     * Calculates the new position of the sgroup, when there are several bonds
     * between the sgroup and the parent molecule. Tries to rotate the sgroup
     * around the attachment point with 2*pi/bondCount angle in a safety manner.
     */
    private void findPositionWithSeveralBonds(double rotAngle, DPoint3 endPoint, double targetAngle,
            double largestBondAngle, int bondCount) {
        CTransform3D rotation = null;
        SgroupTransformationResult transformationResult = null;

        // decide if the sgroup is cycles
        if (isBondAnglesSimilar(largestBondAngle, bondCount)) {
            // found the angle what minimize the atom-atom distances
            final double cycleAngle = (2 * Math.PI) / bondCount;
            double angleMod = rotAngle;

            // Tries bondCount rotations spaced a full cycle angle apart. Example: 3 bonds try
            // rotAngle, rotAngle + 120° and rotAngle + 240°.
            transformationResult = findBestRotation(angleMod, endPoint, bondCount, cycleAngle);
        } else {
            rotation = GeomUtil.getRotation(rotAngle, endPoint);
            final AtomDistanceMeasure atomDistanceMeasure = performRotation(rotation);
            transformationResult = new SgroupTransformationResult(atomDistanceMeasure, rotation);
        }

        if (otherSgroup != null) {
            otherSgroup.transform(transformationResult.getTransformation());
        }

        AtomDistanceMeasure atomDistanceMeasure = transformationResult.getAtomDistanceMeasure();

        boolean isValidPosition = atomDistanceMeasure.isDistanceBigEnough();

        // This method is reached only with bit 8 clear, so coordinates and bond flags really are
        // saved and can be restored.
        if (!isValidPosition) {
            // save coordinates
            double[] savedCoords = createSavedCoordsArray(sgroupGraph);
            int[] savedBondFlags = createSavedBondFlagsArray(sgroupGraph);
            saveCoords(sgroupGraph, savedCoords);
            saveBondFlags(sgroupGraph, savedBondFlags);

            // trying another possibility
            rotation = GeomUtil.getMirrorRotation(targetAngle, endPoint);

            AtomDistanceMeasure newAtomDistanceMeasure = performRotation(rotation);

            // check neighboring atoms
            boolean isOriginalStructureBetter = atomDistanceMeasure.isBiggerDistance(newAtomDistanceMeasure);
            // The mirrored position is kept only if it is not worse. The other sgroup is mirrored
            // only in that case, so both parts stay consistent.
            if (isOriginalStructureBetter) {
                // in case of not better new position restore the original coords
                // and bond flags
                restoreCoords(sgroupGraph, savedCoords);
                restoreBondFlags(sgroupGraph, savedBondFlags);
            } else {
                atomDistanceMeasure = newAtomDistanceMeasure;
                // the mirroring reverses the wedges: flip up/down bonds
                flipUpDownWedges(sgroupGraph);
                if (otherSgroup != null) {
                    otherSgroup.transform(rotation);
                    flipUpDownWedges(otherSgroup);
                }
            }

            isValidPosition = atomDistanceMeasure.isDistanceBigEnough();
            if (!isValidPosition) {
                tryMinorRotations(atomDistanceMeasure, endPoint);
            }
        }
    }

    private boolean isBondAnglesSimilar(double largestBondAngle, int bondCount) {
        final double cycleAngle = (2 * Math.PI) / bondCount;
        // The largest angle must lie within 10% of 2π/bondCount. Example: with 3 bonds (120°) the
        // tolerance is 12°, so 110° passes and 130° does not.
        final boolean isBondAnglesSimilar = Math.abs(largestBondAngle - cycleAngle) < (cycleAngle * 0.1);
        return isBondAnglesSimilar;
    }

    /**
     * Return the measure of the new position.
     */
    private AtomDistanceMeasure performRotation(CTransform3D rotation) {
        // Only the sgroup graph is moved here. Callers apply the same transform to the other
        // sgroup themselves.
        sgroupGraph.transform(rotation);
        final AtomDistanceMeasure newAtomDistanceMeasure = GeomUtil.calcAtomDistanceMeasure(molecule, sgroupGraph,
                sgroupBonds);
        return newAtomDistanceMeasure;
    }

    /**
     * If the rotation around attachment points is failed, tries to perform
     * minor rotations around the points, to spread the atoms (1/3*pi angle per
     * tries).
     * 
     * @param endPoint
     *            The point to perform rotation around.
     */
    private void tryMinorRotations(AtomDistanceMeasure atomDistanceMeasure, DPoint3 endPoint) {
        // save coordinates
        double[] savedCoords = createSavedCoordsArray(sgroupGraph);
        saveCoords(sgroupGraph, savedCoords);

        final double rotationIncrement = Math.PI / 3;
        double angleMod = 0;
        AtomDistanceMeasure bestAtomDistanceMeasure = AtomDistanceMeasure.createWorstMeasure();
        CTransform3D bestRotation = null;

        // The loop stops at the first pass whose best position is far enough from the rest. That
        // position has already been applied by findBestRotation.
        while (!atomDistanceMeasure.isDistanceBigEnough() && angleMod < (2 * Math.PI)) {
            // restore the original position
            restoreCoords(sgroupGraph, savedCoords);

            // Each pass tests three angles 20° (π/9) apart, starting at 0, 60°, 120° and so on.
            // Over the six passes this covers 0° to 340° in 20° steps.
            SgroupTransformationResult transformationResult = findBestRotation(angleMod, endPoint, MAX_ROTATION_TRY,
                    ROTATION_TRY_ANGLE);

            // perform the transformation
            atomDistanceMeasure = transformationResult.getAtomDistanceMeasure();
            final boolean isNewPositionBetter = atomDistanceMeasure.isBiggerDistance(bestAtomDistanceMeasure);
            if (isNewPositionBetter) {
                bestAtomDistanceMeasure = atomDistanceMeasure;
                bestRotation = transformationResult.getTransformation();
            }

            angleMod += rotationIncrement;
        }

        // apply the best transformation
        if (angleMod >= (2 * Math.PI)) {
            // Reached only when all six passes failed: the starting coordinates are restored and
            // the best rotation seen is applied to them.
            restoreCoords(sgroupGraph, savedCoords);
            sgroupGraph.transform(bestRotation);
        }

        // in case of the sgroup is not the only part which moved
        if (otherSgroup != null && bestRotation != null) {
            otherSgroup.transform(bestRotation);
        }
    }

    /**
     * Tries several rotations in a position to find the best solution for our
     * problem.
     * 
     * @param startAngleMod
     *            The start angle of the rotation.
     * @param maxRotationTry
     *            How many times to rotate.
     * @param rotationAngleIncrement
     *            By which angle to rotate each time
     */
    private SgroupTransformationResult findBestRotation(double startAngleMod, DPoint3 endPoint, int maxRotationTry,
            double rotationAngleIncrement) {
        // Reached only with bit 8 clear, so the save and restore calls here do take effect.
        double[] savedCoords = createSavedCoordsArray(sgroupGraph);
        saveCoords(sgroupGraph, savedCoords);

        AtomDistanceMeasure bestAtomDistanceMeasure = AtomDistanceMeasure.createWorstMeasure();
        double angleMod = startAngleMod;
        CTransform3D filteredTransformation = new CTransform3D();
        CTransform3D rotation = new CTransform3D();
        filteredTransformation.setIdentity();
        for (int i = 0; i < maxRotationTry; ++i) {
            rotation = GeomUtil.getRotation(angleMod, endPoint);
            final AtomDistanceMeasure atomDistanceMeasure = performRotation(rotation);
            if (atomDistanceMeasure.isBiggerDistance(bestAtomDistanceMeasure)) {
                bestAtomDistanceMeasure = atomDistanceMeasure;
                filteredTransformation.set(rotation);
            }

            // restore the original position
            restoreCoords(sgroupGraph, savedCoords);
            angleMod += rotationAngleIncrement;
        }

        // Every rotation was tried from the saved coordinates, so angles are absolute and not
        // cumulative. If no rotation beat the worst measure, the identity is applied.
        sgroupGraph.transform(filteredTransformation);

        SgroupTransformationResult transformationResult = new SgroupTransformationResult(bestAtomDistanceMeasure,
                filteredTransformation);
        return transformationResult;
    }

    private void flipUpDownWedges(MoleculeGraph g) {
        MolBond bonds[] = g.getBondArray();
        for (int i = 0; i < bonds.length; i++) {
            // Only UP and DOWN are swapped within WEDGE_MASK. Any other wedge value and all other
            // flag bits stay as they are.
            int dir = bonds[i].getFlags() & MolBond.WEDGE_MASK;
            if (dir == MolBond.UP) {
                bonds[i].setFlags(MolBond.DOWN, MolBond.WEDGE_MASK);
            } else if (dir == MolBond.DOWN) {
                bonds[i].setFlags(MolBond.UP, MolBond.WEDGE_MASK);
            }
        }
    }

    private void transformSgroupWithMoreConnections(SgroupAtom superAtom) {
        // rotate the sgroup pefore the translation
        CTransform3D rotation = new CTransform3D();
        // The rotation turns about the sgroup's own center, so it must come before the
        // translation. Otherwise it would move the attachment center away from the superatom.
        rotateGroup(superAtom, rotation);

        // translate the sgroup to the attachment point position
        DPoint3 attachmentPointsCenter = getBoundAttachmentPointCenter((SuperatomSgroup) superAtom.getSgroup());

        DPoint3 superAtomLocation = superAtom.getLocation();

        /**
         * x, y, z distance of the transform to the translation
         */
        double dx = superAtomLocation.x - attachmentPointsCenter.x;
        double dy = superAtomLocation.y - attachmentPointsCenter.y;
        double dz = superAtomLocation.z - attachmentPointsCenter.z;
        // The same transform object held the rotation, so it is reset first. Otherwise the
        // translation step would rotate the group a second time.
        rotation.setIdentity();
        rotation.setTranslation(dx, dy, dz);
        sgroupGraph.transform(rotation);

        translateAndSkipAtomExpand(superAtom);
    }

    /**
     * Finds the bonds what cross to the parent molecule. If two atoms of
     * corssing bonds arr in the same fragment, their positions are give back to
     * the expand2ConnectedAtoms method to find their best positions
     * 
     * @param superAtom
     *            An atom of the SuperatomSgroup which is the representation of
     *            the Sgroup when it is contracted.
     */
    protected void translateAndSkipAtomExpand(SgroupAtom superAtom) {
        // translates the atoms of the group in the relative position
        // of the compacted group
        List<MolBond> sameFragBonds = translateUnconnectedParts(superAtom);

        // determine if two connected atoms moved to the same place
        // or two connected atoms are in the same fragment on the outer
        // part of the expanded group
        int[] fragno = molecule.getFragIds(1);

        for (int i = sameFragBonds.size() - 1; i >= 0; --i) {
            MolBond bond1 = sameFragBonds.get(i);

            MolAtom atom1_sgroup_inside = bond1.getAtom1();
            MolAtom atom2_sgroup_inside = bond1.getAtom2();

            // find which atom is on the outside
            if (sgroupGraph.contains(atom2_sgroup_inside)) {
                MolAtom buf = atom2_sgroup_inside;
                atom2_sgroup_inside = atom1_sgroup_inside;
                atom1_sgroup_inside = buf;
            }

            int fragno_atom2_sgr_inside = fragno[molecule.indexOf(atom2_sgroup_inside)];

            MolAtom atom1_sgroup_outside = null;
            MolBond bond2 = null;
            int count = 1;
            int j_bond2 = -1;

            for (int j = i - 1; j >= 0; --j) {
                MolBond tmpBond = sameFragBonds.get(j);

                MolAtom atom1_sgroup_outside_tmp = tmpBond.getAtom1();
                MolAtom atom2_sgroup_inside_tmp = tmpBond.getAtom2();

                // found which atom is on the outside
                if (sgroupGraph.contains(atom2_sgroup_inside_tmp)) {
                    MolAtom buf = atom2_sgroup_inside_tmp;
                    atom2_sgroup_inside_tmp = atom1_sgroup_outside_tmp;
                    atom1_sgroup_outside_tmp = buf;
                }

                int fragno_atom2_sgr_inside_tmp = fragno[molecule.indexOf(atom2_sgroup_inside_tmp)];
                if (fragno_atom2_sgr_inside == fragno_atom2_sgr_inside_tmp) {
                    bond2 = tmpBond;
                    atom1_sgroup_outside = atom1_sgroup_outside_tmp;
                    j_bond2 = j;
                    ++count;
                }
            }

            // Exactly two crossing bonds must lead into the same outer fragment. Larger groups are
            // not repositioned.
            if (count == 2) { // two connected atoms moved to the same place
                              // or two connected atoms are in the same sgroup
                              // on the outer part
                expand2ConnectedAtoms(atom1_sgroup_inside, bond1, atom1_sgroup_outside, bond2);
                sameFragBonds.remove(i);
                sameFragBonds.remove(j_bond2);

                // As in the contract case, the extra decrement accounts for the two removed
                // entries below the loop index.
                --i; // bond1 is removed => --i in the loop
            }
        }
    }

    /**
     * If only two bonds crosses the two different part of the Sgroup, the
     * method is called, which tries to correct their position.
     */
    protected void rotateGroup(SgroupAtom superAtom, CTransform3D rotation) {
        // Requires exactly two crossing bonds, because rotate reads sgroupBonds[0] and
        // sgroupBonds[1].
        if (sgroupBonds.length == 2)
            rotate(superAtom, rotation);
    }

    /**
     * Roatates the Sgroup in the new position.
     */
    protected void rotate(SgroupAtom superAtom, CTransform3D rotation) {

        // the atoms attached to the bond in the sgr
        MolAtom attachedAtomInside0 = getAtomInSgroup(sgroupBonds[0], superAtom);
        MolAtom attachedAtomInside1 = getAtomInSgroup(sgroupBonds[1], superAtom);

        MolAtom attachedAtomOutside0 = (MolAtom) sgroupBonds[0].getOtherAtom(attachedAtomInside0);
        MolAtom attachedAtomOutside1 = (MolAtom) sgroupBonds[1].getOtherAtom(attachedAtomInside1);

        DPoint3 attachedPoint0 = attachedAtomInside0.getLocation();
        // Rotating by the difference of the two pair directions makes the inner pair parallel to
        // the outer pair. Example: an outer pair at 90° and an inner pair at 30° give a 60°
        // rotation about z.
        double intBoundAtom0lAngle = attachedAtomOutside0.getLocation().angle2D(attachedAtomOutside1.getX(),
                attachedAtomOutside1.getY());

        double intBoundAngle = intBoundAtom0lAngle - attachedPoint0.angle2D(attachedAtomInside1.getX(),
                attachedAtomInside1.getY());

        // rotation around the z axis aligning the inner atom pair with the
        // outer atom pair
        rotation.setRotation(0, 0, 1, intBoundAngle);

        // rotates the molecule around the center
        rotation.setRotationCenter(sgroupGraph.calcCenter());

        sgroupGraph.transform(rotation);

    }

    /**
     * The method to transform the contracted form of the Sgroup to extended
     * form.
     * 
     * @param superAtom
     *            The superatom of the sgroup what has to be transformed.
     */
    public void expandSgroups(SgroupAtom superAtom) {

        // Acts only when there is exactly one crossing bond. Other counts leave the group
        // unchanged.
        if (sgroupBonds.length == 1) {
            transformSgroupWithOneConnection(superAtom);
        }
    }

    /**
     * The method to transform the contracted form of the Sgroup to extended
     * form.
     * 
     * @param sgroup
     *            The sgroup what has to be transformed.
     */
    public void expand(SuperatomSgroup sgroup) {
        expand(sgroup.getSuperAtom());
    }

    /**
     * If two bonds crosses the two different part of the Sgroup and their atoms
     * are in the same fragment, this method repositions the fragment and tries
     * to spread the atoms on the best way.
     * 
     * @param attachedAtomInside0
     *            End of bond0.
     * @param bond0
     *            Bond from attachedAtomInside0 to its outside atom.
     * @param attachedAtomInside1
     *            End of bond1.
     * @param bond1
     *            Bond from attachedAtomInside1 to its outside atom.
     */
    private void expand2ConnectedAtoms(MolAtom attachedAtomInside0, MolBond bond0, MolAtom attachedAtomInside1,
            MolBond bond1) {

        MolAtom attachedAtomOutside0 = (MolAtom) bond0.getOtherAtom(attachedAtomInside0);
        MolAtom attachedAtomOutside1 = (MolAtom) bond1.getOtherAtom(attachedAtomInside1);

        DPoint3 point1 = attachedAtomInside0.getLocation();
        DPoint3 point2 = attachedAtomInside1.getLocation();

        // positions of the outside atoms
        DPoint3 point1_out = attachedAtomOutside0.getLocation();
        DPoint3 point2_out = attachedAtomOutside1.getLocation();

        // length of the vectors
        double vx1 = point1_out.x - point1.x;
        double vy1 = point1_out.y - point1.y;
        double vz1 = point1_out.z - point1.z;

        double vx2 = point2_out.x - point2.x;
        double vy2 = point2_out.y - point2.y;
        double vz2 = point2_out.z - point2.z;

        double length1 = vx1 * vx1 + vy1 * vy1 + vz1 * vz1;
        double length2 = vx2 * vx2 + vy2 * vy2 + vz2 * vz2;

        double bondLength0 = MolBond.desiredLength(bond0.getAtom1().getAtno(), bond0.getAtom2().getAtno(),
                bond0.getType(), molecule.getDim());

        double bondLength1 = MolBond.desiredLength(bond1.getAtom1().getAtno(), bond1.getAtom2().getAtno(),
                bond1.getType(), molecule.getDim());

        // The outer fragment is sought as a translation t with |v1 + t| = bondLength0 and |v2 + t|
        // = bondLength1, where v1 and v2 are the inside-to-outside vectors. Subtracting the two
        // squared equations gives the line c4·x + c3·y = c5. Despite their names, length1 and
        // length2 are squared lengths.
        double c5 = bondLength0 * bondLength0 - bondLength1 * bondLength1 - length1 + length2;
        double c4 = 2 * (vx1 - vx2);
        double c3 = 2 * (vy1 - vy2);

        // The line is solved for y, so it needs c3 ≠ 0. When c3 is 0 the fragment is left where it
        // is, and not even the baseline position is recorded.
        if (c3 == 0)
            return;

        // Putting y = (c5 − c4·x) / c3 into the first equation gives the quadratic c0·x² + c1·x +
        // c2 = 0. Its two roots are the two candidate translations, found in the xy plane with z =
        // 0.
        double c2 = c3 * c3 * (bondLength0 * bondLength0 - length1) - c5 * c5 - 2 * c3 * c5 * vy1;
        double c1 = 2 * (c5 * c4 - c3 * c3 * vx1 + c4 * c3 * vy1);
        double c0 = -c4 * c4 - c3 * c3;

        double d = c1 * c1 - 4 * c2 * c0;

        double eps = 2.37160e-12;

        SelectionMolecule sgr = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(attachedAtomOutside0), 1,
                sgr);

        // default transformation ( no transformation )
        double[] savedCoords = createSavedCoordsArray(sgr);
        double[] bestAverageBadness = new double[] { Double.MAX_VALUE };
        // A zero translation is tried first so that the current badness becomes the value that
        // every computed candidate has to beat.
        tryNewPosition(bestAverageBadness, new DPoint3(), sgr, null, savedCoords);

        // Candidates are tried only when bit 8 is clear, the discriminant is clearly positive and
        // c0 is not close to 0. Under those conditions there are two distinct roots and the
        // division by 2·c0 is well defined.
        if ((options & 8) == 0 && d >= eps * eps * eps && Math.abs(c0) > eps) // filtered && two different
                                                      // solutions
        {
            d = Math.sqrt(d);
            double newAttachedAtomOut0X = (-c1 - d) / (2 * c0);
            double newAttachedAtomOut0Y = (c5 - c4 * newAttachedAtomOut0X) / c3;
            // can increase the badness, so we have to test
            DPoint3 newAttachedAtomOut0Location = new DPoint3(newAttachedAtomOut0X, newAttachedAtomOut0Y, 0);
            tryNewPosition(bestAverageBadness, newAttachedAtomOut0Location, sgr, null, savedCoords);

            newAttachedAtomOut0X = (-c1 + d) / (2 * c0);
            newAttachedAtomOut0Y = (c5 - c4 * newAttachedAtomOut0X) / c3;
            newAttachedAtomOut0Location = new DPoint3(newAttachedAtomOut0X, newAttachedAtomOut0Y, 0);
            tryNewPosition(bestAverageBadness, newAttachedAtomOut0Location, sgr, null, savedCoords);
        }

    }

    /**
     * Moves the outer fragments that are connected to the Sgroup by only one
     * crossing bond next to their Sgroup atom.
     * 
     * @return Returns a list of crossing bonds whose outer atoms are in the
     *         same fragment as the outer atom of another crossing bond.
     */
    protected List<MolBond> translateUnconnectedParts(SgroupAtom superAtom) {
        List<MolBond> sameFragBonds = findBondsToSameFragment(superAtom);
        // When every crossing bond shares its outer fragment with another crossing bond, there is
        // no lone fragment to move.
        if (sameFragBonds.size() != sgroupBonds.length) {
            DPoint3 superAtomLocation = superAtom.getLocation();
            CTransform3D transform = new CTransform3D();
            for (int i = 0; i < sgroupBonds.length; ++i) {
                MolBond bond = sgroupBonds[i];

                if (!sameFragBonds.contains(bond)) {
                    MolAtom atom1_sgroup = getAtomInSgroup(bond, superAtom);
                    MolAtom atom2_out = (MolAtom) bond.getOtherAtom(atom1_sgroup);
                    DPoint3 atom1_sgroupLocation = atom1_sgroup.getLocation();
                    DPoint3 atom2_outLocation = atom2_out.getLocation();

                    SelectionMolecule tmp = new SelectionMolecule();
                    molecule.findFrag(molecule.indexOf(atom2_out), 1, tmp);

                    // move the outer fragment so that its atom is at 1.54
                    // from the sgroup atom, keeping its direction from the
                    // superatom
                    double dx = atom2_outLocation.x - superAtomLocation.x;
                    double dy = atom2_outLocation.y - superAtomLocation.y;
                    double dz = atom2_outLocation.z - superAtomLocation.z;

                    double bondLengthSquare = dx * dx + dy * dy + dz * dz;
                    double minDistance = 0.0015400000000000001;
                    double bondLength = Math.sqrt(bondLengthSquare);
                    // Outer atoms sitting essentially on the superatom are skipped, because they
                    // have no usable direction from it.
                    if (bondLength > minDistance * minDistance) {
                        // With this factor the outer atom lands at sgroup atom + 1.54·d/|d|.
                        // Example: superatom at (0,0,0), outer atom at (3,0,0) and sgroup atom at
                        // (1,1,0) give a translation of (−0.46,1,0), so the outer atom moves to
                        // (2.54,1,0).
                        double norm = 1.54 / (bondLength) - 1;
                        transform.setTranslation((atom1_sgroupLocation.x - superAtomLocation.x) + dx * norm,
                                (atom1_sgroupLocation.y - superAtomLocation.y) + dy * norm, (atom1_sgroupLocation.z - superAtomLocation.z)
                                        + dz * norm);

                        tmp.transform(transform);
                    }
                }
            }
        }
        return sameFragBonds;
    }

    /**
     * Finds the crossing bonds whose outer atoms are in the same fragment as
     * the outer atom of another crossing bond.
     */
    protected List<MolBond> findBondsToSameFragment(SgroupAtom superAtom) {
        int[] fragno = molecule.getFragIds(1);
        List<MolBond> sameFragBonds = new ArrayList<MolBond>();

        for (int i = 0; i < sgroupBonds.length; ++i) {
            MolBond bond_i = sgroupBonds[i];
            MolAtom atom_i_sgroup = getAtomInSgroup(bond_i, superAtom);
            MolAtom atom_i_out = (MolAtom) bond_i.getOtherAtom(atom_i_sgroup);
            // These variables hold atom indices. The fragment ids are looked up in fragno at the
            // comparison.
            int fragno_atom_i_out = molecule.indexOf(atom_i_out);

            for (int j = i + 1; j < sgroupBonds.length; ++j) {
                MolBond bond_j = sgroupBonds[j];
                MolAtom atom_j_sgroup = getAtomInSgroup(bond_j, superAtom);
                MolAtom atom_j_out = (MolAtom) bond_j.getOtherAtom(atom_j_sgroup);

                int fragno_atom_j_out = molecule.indexOf(atom_j_out);

                if (fragno[fragno_atom_i_out] == fragno[fragno_atom_j_out]) {
                    // A bond shared by several pairs is listed only once.
                    if (!sameFragBonds.contains(bond_i)) {
                        sameFragBonds.add(bond_i);
                    }

                    if (!sameFragBonds.contains(bond_j)) {
                        sameFragBonds.add(bond_j);
                    }
                }
            }
        }

        return sameFragBonds;
    }

    /**
     * Calculates a new position for the outer fragment connected by bond1 and
     * bond2, if their outer atoms moved to the same place while contracting.
     * 
     * @param superAtom
     *            The superatom of the contracted group.
     * @param bond1
     *            Crossing bond.
     * @param bond2
     *            The other crossing bond.
     */
    private void contract2ConnectedAtoms(SgroupAtom superAtom, MolBond bond1, MolBond bond2) {

        SuperatomSgroup sgroup = (SuperatomSgroup) superAtom.getSgroup();
        AttachmentPoint crossBond1 = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroup, bond1);
        MolAtom atom1 = crossBond1.getAtom();
        AttachmentPoint crossBond2 = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sgroup, bond2);
        MolAtom atom2 = crossBond2.getAtom();

        MolAtom atom_out1 = (MolAtom) bond1.getOtherAtom(superAtom);
        MolAtom atom_out2 = (MolAtom) bond2.getOtherAtom(superAtom);

        SelectionMolecule tmp_sgr = new SelectionMolecule();
        molecule.findFrag(molecule.indexOf(atom_out1), 1, tmp_sgr);

        DPoint3 atom1Location = atom1.getLocation();
        DPoint3 atom2Location = atom2.getLocation();
        DPoint3 superAtomLoction = superAtom.getLocation();

        // one possible and next best possible solution
        DPoint3 newSuperAtomLocation = new DPoint3(0.5 * (atom1Location.x + atom2Location.x), 0.5 * (atom1Location.y + atom2Location.y),
                0.5 * (atom1Location.z + atom2Location.z));

        // atom movement
        double[] savedCoords = createSavedCoordsArray(tmp_sgr);
        double[] bestAverageBadness = new double[] { Double.MAX_VALUE };

        // The first candidate moves the fragment by the same amount the midpoint of the two
        // attachment atoms would have to move to reach the superatom.
        tryNewPosition(bestAverageBadness, minus(superAtomLoction, newSuperAtomLocation), tmp_sgr, superAtom,
                savedCoords);

        if ((options & 8) != 0) {
            return; // compact solution was not filtered
        }

        // particular solution

        // distance between a1 and a2:
        atom_out1.getLocation(atom1Location);
        atom_out2.getLocation(atom2Location);
        double vx = atom2Location.x - atom1Location.x;
        double vy = atom2Location.y - atom1Location.y;
        double vz = atom2Location.z - atom1Location.z;
        double lambda = Math.sqrt(vx * vx + vy * vy + vz * vz);

        // alternative solution
        newSuperAtomLocation = new DPoint3(0.5 * (atom1Location.x + atom2Location.x), 0.5 * (atom1Location.y + atom2Location.y),
                0.5 * (atom1Location.z + atom2Location.z));

        // The alternative candidate puts the midpoint of the two outer atoms on the superatom.
        tryNewPosition(bestAverageBadness, minus(superAtomLoction, newSuperAtomLocation), tmp_sgr, superAtom,
                savedCoords);

        // normalized, orthogonal vector to the line
        double length = Math.sqrt(vx * vx + vy * vy); // the end vector and
                                                      // normal vector is at
                                                      // right angle
        double dx = -vy / length;
        // (dx, dy) is the unit normal in the xy plane to the line joining the two outer atoms. The
        // z coordinate is left unchanged.
        double dy = vx / length;

        // transformation
        if (lambda / 2 < 1.54) { // if there is possibility for the atoms
                                 // to be at the same place
            double resultDistance = Math.sqrt((2.3716 - 0.25 * lambda * lambda));
            DPoint3 shiftedLocation = new DPoint3(newSuperAtomLocation.x + resultDistance * dx, newSuperAtomLocation.y
                    + resultDistance * dy, newSuperAtomLocation.z);

            tryNewPosition(bestAverageBadness, minus(superAtomLoction, shiftedLocation), tmp_sgr, superAtom,
                    savedCoords);

            shiftedLocation = new DPoint3(newSuperAtomLocation.x - resultDistance * dx, newSuperAtomLocation.y
                    - resultDistance * dy, newSuperAtomLocation.z);

            tryNewPosition(bestAverageBadness, minus(superAtomLoction, shiftedLocation), tmp_sgr, superAtom,
                    savedCoords);
        }
    }

    /**
     * Saves the fragment's current coordinates and then applies the translation. A rejected
     * candidate is undone. An accepted one stays and becomes the starting point for the next call.
     * With bit 8 set, every call is kept and no badness is computed.
     */
    private boolean tryNewPosition(double[] bestAverageBadness, DPoint3 trans, SelectionMolecule sgr,
            SgroupAtom superAtom, double[] savedCoords) {
        saveCoords(sgr, savedCoords);

        CTransform3D rotation = new CTransform3D();
        rotation.setTranslation(trans.x, trans.y, trans.z);
        sgr.transform(rotation);

        /* no filtering if bit 8 is set */
        if ((options & 8) != 0) {
            return true;
        }

        double badness = GeomUtil.calcBadness(molecule, sgr, superAtom, sgroupBonds);

        if (badness < bestAverageBadness[0]) {
            bestAverageBadness[0] = badness;
            return true; // try successful
        }

        restoreCoords(sgr, savedCoords);
        return false; // worst solution

    }

    // Utility functions

    /**
     * Returns the end of the bond that is the superatom or belongs to the
     * sgroup graph, or null if there is no such end.
     */
    protected MolAtom getAtomInSgroup(MolBond bond, SgroupAtom atom) {
        // The superatom takes precedence over sgroup graph members. Null is returned when neither
        // end qualifies, and callers that use the result assume a non-null end.
        MolAtom a1 = (MolAtom) bond.getAtom1();
        MolAtom a2 = (MolAtom) bond.getAtom2();
        if (a1 == atom || a2 == atom) {
            return atom;
        } else if (sgroupGraph.contains(a1)) {
            return a1;
        } else if (sgroupGraph.contains(a2)) {
            return a2;
        } else {
            return null;
        }
    }


    // difference of two vertors p1-p2
    private static DPoint3 minus(DPoint3 p1, DPoint3 p2) {
        return new DPoint3(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
    }

    /**
     * With bit 8 set, no array is created and every save and restore below does nothing, so moves
     * made under that bit cannot be undone.
     */
    private double[] createSavedCoordsArray(MoleculeGraph g) {
        if ((options & 8) == 0) {
            return GeomUtil.createSavedCoordsArray(g);
        } else {
            return (null);
        }
    }

    private void saveCoords(MoleculeGraph g, double[] savedCoords) {
        if ((options & 8) == 0) {
            GeomUtil.saveCoords(g, savedCoords);
        }
    }

    private void restoreCoords(MoleculeGraph g, double[] savedCoords) {
        if ((options & 8) == 0) {
            GeomUtil.restoreCoords(g, savedCoords);
        }
    }

    private int[] createSavedBondFlagsArray(MoleculeGraph g) {
        if ((options & 8) == 0) {
            // The array is sized by the current bond count, so the graph must not gain bonds
            // between saving and restoring.
            return new int[g.getBondCount()];
        } else {
            return null;
        }
    }

    private void saveBondFlags(MoleculeGraph g, int flags[]) {
        if ((options & 8) == 0) {
            int natoms = g.getBondCount();
            for (int i = 0; i < natoms; ++i) {
                flags[i] = g.getBond(i).getFlags();
            }
        }
    }

    private void restoreBondFlags(MoleculeGraph g, int flags[]) {
        if ((options & 8) == 0) {
            int natoms = g.getBondCount();
            for (int i = 0; i < natoms; ++i) {
                g.getBond(i).setFlags(flags[i]);
            }
        }
    }

}
