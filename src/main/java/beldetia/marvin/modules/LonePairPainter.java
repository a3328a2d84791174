/*
 * Computes, stores and paints an atom's radical dots and lone pairs, then draws its charge sign,
 * and keeps the document's electron containers and electron flows in line with those dots.
 * paintLonePairsAndRadicals is the entry point. calcDotCoords places each dot group by repeatedly
 * splitting the widest free angle around the atom, where bonds, an implicit-H label and a charge
 * label already take up directions, and records the results as atom temporary objects. For atoms
 * with a nonzero atomic number, the positions are mapped back through the inverted painter
 * transform to update, add or remove MElectronContainer objects, and flows that no longer fit are
 * rebound or removed. Dots are then painted directly only when the atom has no containers.
 */
package beldetia.marvin.modules;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class paints the (nonlabel) electron groups of an atom: radical dots and lone pairs, and its charge sign.
 */
public class LonePairPainter {

    /**
     * Fraction of the painter scale used as the distance from the atom centre to each dot;
     * calcRadius floors the product to two decimals, so a scale of 25 gives 25 * 0.4 * 100 = 1000
     * and a radius of 10.0.
     */
    private static final double SCALE_MULTIPLIER_TO_RADIUS = 0.4;
    /**
     * Serves two roles: a tolerance in radians for angle comparisons, and in paint the ratio of
     * dot radius to dot distance, so a distance of 10.0 gives dots of radius 1.0 and diameter 2.
     */
    private static final double TRESHOLD = 0.1;

    /**
     * Paint lone pairs and radicals as dots close to atom.
     *
     * @param atom               atom being painted
     * @param atomScreenCoords   screen coordinate offsets of the atom, added to the calculated dot positions
     * @param painter            the molecule painter
     * @param g                  the graphics content where painting takes place
     * @param bondCount          number of dot groups to paint besides the radical dependent ones
     * @param hasImplicitHLabel  if {@code true} the atom has an implicit H label
     */
    public static void paintLonePairsAndRadicals(
            MolAtom atom, double[] atomScreenCoords, MolPainter painter, Graphics2D g, int bondCount, boolean hasImplicitHLabel) {
        // lonePairRadius
        double radius = calcRadius(painter);

        // reset atomic temporary data
        atom.storeTemporaryObject("lonePairCoords", null);
        // Clears positions left by an earlier paint; calcDotCoords writes these keys only when it
        // has points, so an atom that lost its dots keeps no stale positions.
        atom.storeTemporaryObject("radicalCoords", null);
        atom.storeTemporaryObject("lonePairRealCoords", null);
        CTransform3D transform = new CTransform3D();
        transform.set(painter.getTransformMatrix());
        // The inverse maps painter-transformed positions back to the space of the atom's location,
        // for the stored temporary coordinates and for the containers.
        transform.invert();
        // One array per dot group in screen space without the atom offset: length 1 marks a
        // radical dot, length 2 a lone pair.
        DPoint3[][] dotCoords = calcDotCoords(atom, painter, bondCount, hasImplicitHLabel, atomScreenCoords, transform);

        // Atoms with atomic number 0 get no container syncing, so paint draws their dots directly
        // unless containers already exist.
        if (atom.getAtno() != 0) {
            storeMElectrons(dotCoords, atom, transform);
        }
        // Runs after the containers have changed, so every flow from the atom is rebound to the
        // current container set.
        setUpArrows(atom);

        // Draws the dots only if the atom has no electron containers; otherwise it only sets the
        // containers' radius and line style.
        paint(dotCoords, atomScreenCoords, atom, g, painter);

        // paint charge sign
        if (atom.getCharge() != 0 && ChargePainter.isChargeVisible(atom)) {
            new ChargePainter(
                    g, radius, painter.getTransformMatrix(),
                    painter.getSmallFont(), painter.getCircledChargeFont(),
                    painter.getCommon().isChargeWithCircle()
            ).paintChargeToAtom(atom, atomScreenCoords);
        } else if (atom.getAtno() == 0 &&
                (atom.getElectronProp() == -1 || atom.getElectronProp() == -2 || atom.getElectronProp() == -4)) {
            // With no visible charge, an atomic-number-0 atom with one of the listed electron
            // property values gets its sign painted through the cursor variant.
            new ChargePainter(
                    g, radius, painter.getTransformMatrix(),
                    painter.getSmallFont(), painter.getCircledChargeFont(),
                    painter.getCommon().isChargeWithCircle()
            ).paintChargeSignToCursor(atom, atomScreenCoords);
        }
    }

    private static double calcRadius(final MolPainter painter) {
        // Dropping digits beyond two decimals keeps the dot distance steady against tiny changes
        // in scale.
        return Math.floor(painter.getScale() * SCALE_MULTIPLIER_TO_RADIUS * 100) / 100;
    }

        /*
        MElectrons
         */

    private static void storeMElectrons(
            DPoint3[][] dotCoords, MolAtom atom, final CTransform3D transform) {
        // The groups are copied because updateAndAddContainers transforms points in place, and
        // paint still needs the original screen positions in dotCoords.
        List<DPoint3[]> lonePairs = dotsToLonePairs(dotCoords);
        List<DPoint3[]> radicals = dotsToLRadical(dotCoords);

        MDocument document = MDocumentUtil.getDocumentOfAtom(atom);
        // Existing containers are matched to the new groups by list position: the i-th lone pair
        // updates the i-th lone-pair-like container.
        List<MElectronContainer> containerLonePairs = MElectronContainer.collectLonePairsLikeContainersOfAtom(atom);
        List<MElectronContainer> containerRadicals = MElectronContainer.collectRadicalsLikeContainersOfAtom(atom);

        // Trailing containers with no matching group are removed from the document first; the
        // local lists still hold them, but the update loop stops at the group count.
        removeCoordinateLessMElectronContainers(document, containerLonePairs, lonePairs);
        removeCoordinateLessMElectronContainers(document, containerRadicals, radicals);

        // Lone pairs and radicals are synced separately, so a change in the number of one kind
        // leaves the other kind's containers matched as before.
        updateAndAddContainers(atom, lonePairs, document, containerLonePairs, transform);
        updateAndAddContainers(atom, radicals, document, containerRadicals, transform);

        // Flow validation comes last because container counts and point counts may just have
        // changed.
        updateInvalidEFlows(atom);
    }

    private static void updateAndAddContainers(
            MolAtom atom, List<DPoint3[]> coords, MDocument document, List<MElectronContainer> containers, CTransform3D transform) {
        // Mutates the copied points in place to model space before they are written into
        // containers.
        transformGraphicalCoordsToAtomicCoords(coords, transform);
        for (int i = 0; i < coords.size(); i++) {
            if (i < containers.size()) {
                updateContainer(coords.get(i), containers.get(i));
                updateContainerOccupancy(containers.get(i));
            } else {
                // New containers are created only past the existing count; the flag is true only
                // for index 0, which is reached here only when the atom had no container of this
                // kind.
                addContainer(atom, coords.get(i), document, i == 0);
            }
        }
    }

    /**
     * Rebuilds occupancy from scratch: the container is marked free, then every flow whose base
     * index equals this container's position in the atom's full container list reapplies its
     * electrons.
     */
    private static void updateContainerOccupancy(MElectronContainer container) {
        List<MEFlow> allEFlow = MEFlow.getEFlowsFromAtom(container.getAtom());
        List containerList = MElectronContainer.collectMElectronContainersOfAtom(container.getAtom());
        int indexOfContainer = containerList.indexOf(container);
        // A container not found in the atom's list is left untouched.
        if (indexOfContainer > -1) {
            container.setContainerFree();
            for (MEFlow flow : allEFlow) {
                if (flow.getBaseElectronContainerIndex() == indexOfContainer) {
                    updateContainerOccupancyAccordingToEflow(container, flow);
                }
            }
        }
    }

    private static void updateContainerOccupancyAccordingToEflow(MElectronContainer container, MEFlow flow) {
        // A one-electron flow occupies a single slot and is ignored when its index is past the
        // container's points; for example, index 1 in a two-point container marks slot 1 and index
        // 2 does nothing. Any other electron count fills the whole container.
        if (flow.getNumElectrons() == 1) {
            if (flow.getBaseElectronIndexInContainer() < container.getPointRefCount()) {
                container.setOccupied(flow.getBaseElectronIndexInContainer());
            }
        } else {
            container.setContainerFull();
        }
    }
    
    /**
     * Walks the atom's flows in order and marks a flow invalid by setting its base container index
     * to -1. Invalid flows are rebound to the atom and, when the atom has containers, those still
     * at -1 are removed from the document at the end.
     */
    private static void updateInvalidEFlows(MolAtom atom){
        // collect valid electron flows
        List<MEFlow> allEFlow = MEFlow.getEFlowsFromAtom(atom);
        List<MEFlow> validEflows = new ArrayList<>();
        List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(atom);
            // flow spoiled up or broken
        for (MEFlow flow : allEFlow) {
            // The out-of-range check is skipped when the atom has no containers, so such flows
            // keep their index and are never removed below.
            if (flow.getBaseElectronContainerIndex() >= containers.size() && containers.size() != 0) {
                flow.setBaseElectronContainerIndex(-1);
            }
            if (flow.getBaseElectronContainerIndex() > -1 && flow.getBaseElectronContainerIndex() < containers.size()) {
                MElectronContainer container = containers.get(flow.getBaseElectronContainerIndex());
                // A container with fewer points than the flow moves, or without the referenced
                // electron slot, cannot be the flow's base.
                if (container.getPointRefCount() < flow.getNumElectrons()) {
                    flow.setBaseElectronContainerIndex(-1);
                } else if (container.getPointRefCount() <= flow.getBaseElectronIndexInContainer()) {
                    flow.setBaseElectronContainerIndex(-1);
                }
            }
                // more flow from the same electron
            if (flow.getBaseElectronContainerIndex() != -1) {
                // Compares against earlier flows: a two-electron flow may not share a container
                // with any earlier flow.
                for (MEFlow validFlow : validEflows) {
                    if (flow.getNumElectrons() == 2 && flow.getBaseElectronContainerIndex() == validFlow.getBaseElectronContainerIndex()) {
                        flow.setBaseElectronContainerIndex(-1);
                    }
                    if (flow.getNumElectrons() == 1 && flow.getBaseElectronContainerIndex() == validFlow.getBaseElectronContainerIndex()) {
                        // Two one-electron flows clash when they name the same electron, or when
                        // the shared container has fewer than two points; for example, two flows
                        // on container 0 with electron index 1 leave the second invalid at index 0
                        // and reset the first to index 0.
                        if (flow.getBaseElectronIndexInContainer() == validFlow.getBaseElectronIndexInContainer()
                                || (containers.size() != 0 && containers.get(flow.getBaseElectronContainerIndex()).getPointRefCount() < 2)) {
                            flow.setBaseElectronContainerIndex(-1);
                            flow.setBaseElectronIndexInContainer(0);
                            if (validFlow.getBaseElectronIndexInContainer() != 0) {
                                validFlow.setBaseElectronIndexInContainer(0);
                            }
                        }
                    }
                }
            }
            if (flow.getBaseElectronContainerIndex() == -1) {
                // An invalid flow is bound again to the atom's document; if it still reports -1
                // afterwards, the loop after this one removes it.
                flow.setBaseElectronContainer(atom, MDocumentUtil.getDocumentOfAtom(atom));
            }
            flow.setBaseElectronContainerIndex(flow.getBaseElectronContainerIndex());
            flow.setBaseElectronIndexInContainer(flow.getBaseElectronIndexInContainer());
            // Invalid flows are added too; with index -1 they never match a later flow in the
            // clash checks.
            validEflows.add(flow);
        }
        // Removal happens only when the atom has containers, so flows on a container-less atom
        // survive.
        if (containers.size() != 0) {
            for (MEFlow flow : validEflows) {
                if (flow.getBaseElectronContainerIndex() == -1) {
                    MDocumentUtil.getDocumentOfAtom(atom).removeObject(flow);
                }
            }
        }
    }
    
    /**
     * Transforms every point in place, so callers must pass copies they no longer need in screen
     * space.
     */
    private static void transformGraphicalCoordsToAtomicCoords(List<DPoint3[]> coords, CTransform3D transform) {
        for (DPoint3[] arr : coords) {
            for (DPoint3 coord : arr) {
                transform.transform(coord);
            }
        }
    }
    
    private static void addContainer(MolAtom atom, DPoint3[] coords, MDocument document, boolean isFirstElectronContainer) {
        // With no document, nothing is added and the group stays without a container.
        if (document != null) {
            document.addObject(MElectronContainer.createMElectronContainer(coords, atom, isFirstElectronContainer));
        }
    }
    
    private static void updateContainer(DPoint3[] coords, MElectronContainer container) {
        container.updateDifLoc(coords);
    }

    /**
     * Removes containers from index coords.size() upward; for example, three containers and two
     * groups remove only the one at index 2.
     */
    private static void removeCoordinateLessMElectronContainers(MDocument document, List<MElectronContainer> containers,
            List<DPoint3[]> coords) {
        if (containers.size() > coords.size()) {
            for (int i = coords.size(); i < containers.size(); i++) {
                document.removeObject(containers.get(i));
            }
        }
    }

    private static List<DPoint3[]> dotsToLRadical(DPoint3[][] dotCoords) {
        return dotsToSpecialisedDots(dotCoords, 1);
    }

    private static List<DPoint3[]> dotsToLonePairs(DPoint3[][] dotCoords) {
        return dotsToSpecialisedDots(dotCoords, 2);
    }

    /**
     * Keeps groups with exactly the requested length and deep-copies them, so later in-place
     * transforms do not touch dotCoords.
     */
    private static List<DPoint3[]> dotsToSpecialisedDots(DPoint3[][] dotCoords, int lengthOfTheSpecialisedDot) {
        List<DPoint3[]> result = new ArrayList<>();
        for (DPoint3[] dots : dotCoords) {
            if (dots.length == lengthOfTheSpecialisedDot) {
                result.add(dotsCopy(dots));
            }
        }
        return result;
    }

    private static DPoint3[] dotsCopy(DPoint3[] dots) {
        DPoint3[] result = new DPoint3[dots.length];
        for (int i = 0; i < dots.length; i++) {
            result[i] = new DPoint3(dots[i]);
        }
        return result;
    }
    
    private static void setUpArrows(MolAtom atom) {
        for (MEFlow flow : MEFlow.getEFlowsFromAtom(atom)) {
            // Each flow is rebound before its end points are set, so both steps see the current
            // containers.
            flow.setBaseElectronContainer(atom, MDocumentUtil.getDocumentOfAtom(atom));
            flow.setSkipsToEndPoints();
        }
    }
        /*
        Temporary store
         */
    
    private static void storeCoords(MolAtom atom, double[] atomPaintCoords, List<DPoint3> coords, String name, final CTransform3D transform) {
        // An empty list stores nothing, which leaves the null set at the start of
        // paintLonePairsAndRadicals.
        if (coords.size() > 0) {
            atom.storeTemporaryObject(name, generateTransformedCoords(atomPaintCoords, coords, transform).toArray(new DPoint3[0]));
        }
    }

    /**
     * Each point is copied, shifted by the atom's screen offset in x and y only, then
     * inverse-transformed, so the input points are left unchanged.
     */
    private static List<DPoint3> generateTransformedCoords(double[] atomPaintCoords, List<DPoint3> coords, final CTransform3D transform) {
        List<DPoint3> result = new ArrayList<>();
        for (DPoint3 coord : coords) {
            DPoint3 newCoord = new DPoint3(coord);
            newCoord.x += atomPaintCoords[0];
            newCoord.y += atomPaintCoords[1];
            transform.transform(newCoord);
            result.add(newCoord);
        }
        return result;
    }

        /*
        Painting
         */

    private static void paint(DPoint3[][] dotCoords, double[] atomPaintCoords, MolAtom atom, Graphics2D g, MolPainter painter) {
        List<MElectronContainer> containerList = MElectronContainer.collectMElectronContainersOfAtom(atom);
        // Dot radius is the fraction TRESHOLD of the dot distance; the diameter is rounded and at
        // least 1, so a radius of 0.3 gives max(0.6, 1) = 1.
        double radius = LonePairPainter.TRESHOLD * LonePairPainter.calcRadius(painter);
        int diameter = (int) Math.round(Math.max(radius * 2, 1));
        // When containers exist they draw themselves, so this method only passes them the radius
        // and line style.
        if (containerList.size() > 0) {
            for (MElectronContainer container : containerList) {
                container.setRadius(radius);
                container.setLonePairsAsLines(painter.getCommon().isLonePairsAsLine());
            }
        } else {
            for (int i = 0; i < dotCoords.length; i++) {
                DPoint3[] dots = dotCoords[i];
                if (dots.length == 2 && painter.getCommon().isLonePairsAsLine()) {
                    Stroke oldStroke = g.getStroke();
                    // Lone-pair lines use the dot radius as stroke width; the previous stroke is
                    // restored so later drawing is unaffected.
                    g.setStroke(new BasicStroke((float) radius, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.drawLine(
                            (int) (dots[0].x + atomPaintCoords[0]), (int) (dots[0].y + atomPaintCoords[1]),
                            (int) (dots[1].x + atomPaintCoords[0]), (int) (dots[1].y + atomPaintCoords[1]));
                    g.setStroke(oldStroke);
                } else {
                    for (int j = 0; j < dots.length; j++) {
                        DPoint3 coord = dots[j];
                        // Each dot is a filled oval centred on its point after the atom offset is
                        // added.
                        g.fillOval(
                                (int) Math.round(coord.x + atomPaintCoords[0] - radius),
                                (int) Math.round(coord.y + atomPaintCoords[1] - radius),
                                diameter, diameter);
                    }
                }
            }
        }
    }

    /*
        Calculation
    */

    private static DPoint3[][] calcDotCoords(MolAtom atom, MolPainter painter, int bondCount, boolean hasImplicitHLabel, double[] atomScreenCoords, CTransform3D transform) {
        // angles and labelIndexes are parallel lists of taken directions: ligands first, then the
        // implicit-H label, then the charge label.
        ArrayList<Integer> labelIndexes = setupLigandAndImplicitHLabelIndicesList(atom, hasImplicitHLabel);
        ArrayList<Double> angles = bondAngles(atom, painter, hasImplicitHLabel);
        addChargeAngle(atom, angles, labelIndexes);
        GeomUtil.sortAngles(angles, labelIndexes);
        // Group count is the caller's bondCount plus the count implied by the atom's radical code.
        int totalDots = bondCount + countLonePairsToPaint(atom);
        DPoint3[][] dotCoords = new DPoint3[totalDots][];
        ArrayList<DPoint3> mElectronCoord = new ArrayList<>();
        ArrayList<DPoint3> lonePairCoord = new ArrayList<>();
        ArrayList<DPoint3[]> lonePairCoordBackup = new ArrayList<>();
        for (int i = 0; i < totalDots; ++i) {
            // The code treats a[0] as the start and a[1] as the width of the widest free gap, and
            // places the group inside it.
            double[] largestAngle2D = GeomUtil.getLargestBondAngle2D(labelIndexes, angles);
            double angle;
            if (i == 0) {
                angle = getBestAngleForFirstElement(atom, largestAngle2D, totalDots);
            } else {
                angle = getBestAngleForOtherElement(largestAngle2D);
            }
            // Must run in index order: index 0 stores lonePairState, which later indexes read.
            boolean isRadicalDot = calculatRaddot(atom, i, largestAngle2D, totalDots);

            DPoint3 atomCoord = atom.getLocation();
            painter.getTransformMatrix().transform(atomCoord);
            if (isRadicalDot) {
                DPoint3 radicalDot = calcRadicalDot(atomCoord, calcRadius(painter), angle);
                mElectronCoord.add(radicalDot);
                dotCoords[i] = new DPoint3[]{radicalDot};
            } else {
                dotCoords[i] = calcLonePair(atomCoord, calcRadius(painter), angle);
                // A lone pair is recorded by its midpoint under "lonePairCoords", while both of
                // its dots go to the backup list for "lonePairRealCoords".
                lonePairCoord.add(new DPoint3((dotCoords[i][0].x + dotCoords[i][1].x) / 2, (dotCoords[i][0].y + dotCoords[i][1].y) / 2, (dotCoords[i][0].z + dotCoords[i][1].z) / 2));
                lonePairCoordBackup.add(dotCoords[i]);
            }
            // Adding the chosen angle as a taken direction makes the next iteration split a
            // different or narrower gap.
            angles.add(angle);
            labelIndexes.add(labelIndexes.size());
        }
        if (dotCoords.length != 0) {
            if (mElectronCoord.size() > 0) {
                storeCoords(atom, atomScreenCoords, mElectronCoord, "radicalCoords", transform);
            }
            if (lonePairCoord.size() > 0) {
                storeCoords(atom, atomScreenCoords, lonePairCoord, "lonePairCoords", transform);
            }
            if (lonePairCoordBackup.size() > 0) {
                // Flattens the pairs: i / 2 picks the pair and i % 2 the dot, so two pairs give
                // four points in order.
                DPoint3[] lonePairBackups = new DPoint3[lonePairCoordBackup.size() * 2];
                for (int i = 0; i < lonePairBackups.length; i++) {
                    int dotPairIndex = i / 2;
                    int modulusOfPairIndex = i % 2;
                    lonePairBackups[i] = lonePairCoordBackup.get(dotPairIndex)[modulusOfPairIndex];
                }
                storeCoords(atom, atomScreenCoords, Arrays.asList(lonePairBackups), "lonePairRealCoords", transform);

            }
            // Clears the per-calculation state so it cannot leak into the next paint.
            atom.storeTemporaryObject("lonePairState", null);
            atom.storeTemporaryObject("radicalState", null);
        }
        return dotCoords;
    }
    
    private static void addChargeAngle(MolAtom atom, ArrayList<Double> angles, ArrayList<Integer> labelIndexes){
        // A charge label placed earlier counts as one more taken direction, so dots avoid it.
        if (atom.getTemporaryObject("chargeCoords") != null) {
            DPoint3 chargeCoords = (DPoint3) atom.getTemporaryObject("chargeCoords");
            angles.add(atom.getLocation().angle2D(chargeCoords.x, chargeCoords.y));
            labelIndexes.add(labelIndexes.size());
        }
    }

    /**
     * Decides whether group index is a single radical dot: code 1 or radical count 3 makes only
     * index 0 one, code 11 makes indexes 0 to 2 radical dots, and code 4 makes indexes 0 to 3
     * radical dots.
     */
    private static boolean calculatRaddot(MolAtom atom, int index, double[] forbiddenAngle, int lastIndex) {
        if ((atom.getRadical() == 1 || atom.getRadicalCount() == 3) && index == 0) {
            return true;
        } else if (atom.getRadical() == 11 && index < 3) {
            return true;
        } else if (atom.getRadical() == 4 && index < 4) {
            return true;
        } else if (atom.getRadical() == 10 || atom.getRadical() == 2) {
            boolean lonePairs3_0 = false;
            if (index == 0) {
                // For codes 10 and 2, the first choice holds when the first gap's width lies
                // between π + 0.1 and 4π/3 + 0.1, or when there are exactly two groups.
                lonePairs3_0 = lonePairs3_0 || (forbiddenAngle[1] - (Math.PI) >= LonePairPainter.TRESHOLD) && (forbiddenAngle[1] - (Math.PI * 4 / 3) <= LonePairPainter.TRESHOLD);
                lonePairs3_0 = lonePairs3_0 || lastIndex == 2;
                atom.storeTemporaryObject("lonePairState", lonePairs3_0);
                return lonePairs3_0;
            } else {
                lonePairs3_0 = Boolean.TRUE.equals(atom.getTemporaryObject("lonePairState"));
                if (lonePairs3_0) {
                    // With the first choice, indexes 0 and 2 are radical dots, and index 1 is one
                    // only when there are two groups; otherwise the last two indexes are radical
                    // dots, so with four groups indexes 2 and 3 are dots and 0 and 1 are lone
                    // pairs.
                    return index == 1 && lastIndex == 2 || index == 2;
                } else {
                    return index == lastIndex - 2 || index == lastIndex - 1;
                }
            }
        }
        return false;
    }
    
    /**
     * Indexes 0 to bondCount-1 stand for ligands; when there is an implicit-H label, it takes
     * index bondCount.
     */
    private static ArrayList<Integer> setupLigandAndImplicitHLabelIndicesList(MolAtom atom, boolean hasImplicitHLabel) {
        int bondCount = atom.getBondCount();
        ArrayList<Integer> ligandIndexes = new ArrayList<>();
        for (int i = 0; i < bondCount; ++i) {
            ligandIndexes.add(i);
        }
        if (hasImplicitHLabel) {
            ligandIndexes.add(bondCount);
            bondCount++;
        }
        return ligandIndexes;
    }

    private static int countLonePairsToPaint(MolAtom atom) {
        // Group counts per radical code; any code not listed adds no groups.
        if (atom.getRadical() == 10 || atom.getRadical() == 2) {
            return 2;
        } else if (atom.getRadical() == 1 || atom.getRadical() == 6) {
            return 1;
        } else if (atom.getRadical() == 3 || atom.getRadical() == 7) {
            return 2;
        } else if (atom.getRadical() == 11) {
            return 3;
        } else if (atom.getRadical() == 4) {
            return 4;
        }
        return 0;
    }

    private static double getPreferredHLabelAngle(MolAtom atom, final CTransform3D transform) {
        // Label direction codes 0, 2 and 1 map to 0, π/2 and π; any other code maps to 3π/2.
        int labelDir = atom.getPreferredLabelDir(transform, atom.getImplicitHcount());
        double result;
        if (labelDir == 0) {
            result = 0.0;
        } else if (labelDir == 2) {
            result = Math.PI / 2;
        } else if (labelDir == 1) {
            result = Math.PI;
        } else {
            result = Math.PI * 3 / 2;
        }
        return result;
    }

    private static double getBestAngleForOtherElement(double[] a) {
        // Bisects the widest gap.
        double phi = a[0] + a[1] / 2;
        return normalizePhi(phi);
    }

    private static double normalizePhi(double phi) {
        double result = phi;
        // Subtracts 2π once, only when phi exceeds π by more than 0.1: 3.3 becomes about -2.983,
        // while 3.2 is unchanged.
        if (phi - Math.PI > LonePairPainter.TRESHOLD) {
            result -= 2 * Math.PI;
        }
        return result;
    }

    private static double getBestAngleForFirstElement(MolAtom atom, double[] a, int lastIndex) {
        double phi;
        // The first group goes one third into the gap in the listed cases, one fifth for code 4
        // with a single bond, and otherwise at the middle; for example, start 0 and width 3π/2
        // with two groups give π/2.
        if (lastIndex == 2 && a[1] >= 3.7699111843077517) {
            phi = a[0] + a[1] / 3;
        } else if (lastIndex > 2 && atom.getRadical() != 4 &&
                ((a[1] >= Math.PI && a[1] < Math.PI * 4 / 3) || (atom.getRadical() == 11 && atom.getBondCount() == 2 && a[1] < Math.PI * 3 / 2))) {
            phi = a[0] + a[1] / 3;
        } else if (atom.getRadical() == 4 && atom.getBondCount() == 1) {
            phi = a[0] + a[1] / 5;
        } else {
            phi = a[0] + a[1] / 2;
        }
        return normalizePhi(phi);
    }

    private static DPoint3[] calcLonePair(DPoint3 atomCoord, double radius, double angle) {
        DPoint3[] result = new DPoint3[2];
        // The two dots of a pair sit at the same distance, π/12 on either side of the group angle.
        double alpha = Math.PI / 12;
        result[0] = calcRadicalDot(atomCoord, radius, angle - alpha);
        result[1] = calcRadicalDot(atomCoord, radius, angle + alpha);
        return result;
    }

    private static DPoint3 calcRadicalDot(DPoint3 atomCoord, double radius, double angle) {
        double x = atomCoord.x + radius * Math.cos(angle);
        // The sine term is subtracted, so growing angles turn counterclockwise in screen space,
        // where y points down; z is kept from the atom.
        double y = atomCoord.y - radius * Math.sin(angle);
        double z = atomCoord.z;
        return new DPoint3(x, y, z);
    }

    private static ArrayList<Double> bondAngles(MolAtom atom, MolPainter painter, boolean hasImplicitHLabel) {
        MolAtom[] connectedAtoms = atom.getLigands();
        ArrayList<Double> result = new ArrayList<>();
        DPoint3 atomCoord = atom.getLocation();
        // Angles use the painter's R transform; each ligand gives one angle in getLigands order,
        // with the H-label angle appended last to match the index list.
        CTransform3D t = painter.getRTransform();
        t.transform(atomCoord);
        DPoint3 ligandCoord;
        for (int i = 0; i < connectedAtoms.length; ++i) {
            ligandCoord = connectedAtoms[i].getLocation();
            t.transform(ligandCoord);
            result.add(atomCoord.angle2D(ligandCoord.x, ligandCoord.y));
        }
        if (hasImplicitHLabel) {
            result.add(getPreferredHLabelAngle(atom, t));

        }
        return result;
    }

    /**
     * Returns the first electron flow starting from the given atom, or {@code null} if there is none.
     */
    public static MEFlow getFirstEFlowFrom(MolAtom atom) {
        // Scans the document's objects in order and returns the first flow whose first point
        // reference contains the atom; an atom without a parent or document gets null.
        MoleculeGraph molGraph = atom.getParent();
        if (molGraph != null) {
            MDocument doc = molGraph.getDocument();
            if (doc != null) {
                for (int i = 0; i < doc.getObjectCount(); ++i) {
                    MObject obj = doc.getObject(i);
                    if (obj instanceof MEFlow) {
                        MEFlow mEFlow = (MEFlow) obj;
                        if (mEFlow.getPointRef(0, null).containsAtom(atom)) {
                            return mEFlow;
                        }
                    }
                }
            }
        }
        return null;
    }

}
