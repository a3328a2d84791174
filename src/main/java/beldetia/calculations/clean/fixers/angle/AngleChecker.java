/*
 * Computes, for each atom of a 2D structure, how far each bond must be turned about that atom so
 * the bonds sit at ideal angles, with rotations in radians. checkAngles first builds ring
 * membership from the SSSR, then visits every atom. It skips atoms related to a multi-center or
 * with fewer than two bonds, sends ring atoms to a handler chosen by how many rings hold them and
 * how those rings share bonds, and spreads chain atoms evenly or makes them linear. Every handler
 * writes into one Result, which holds the rotation map, a bit set of atoms with a ligand inside a
 * ring's angle, and a flag for atoms whose angles cannot be judged.
 */
package beldetia.calculations.clean.fixers.angle;

import beldetia.calculations.clean.fixers.interfaces.BondCheckerResult;
import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.calculations.clean.fixers.util.Vector2D;
import beldetia.struc.BondType;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * For a given structure, checks the 2D coordinates of all potential connections.
 */
public final class AngleChecker<T extends BasicStructure & Structure2D & RingSearch>
        implements Checker<T> {
    
    /**
     * Tolerance in radians: rotations no larger than this are not reported. It is also the match
     * window when comparing angle gaps and re-basing angles.
     */
    private static final double EPSILON = 0.1;
    
    static final double ANGLE_RATIO = 0.2833333333333333;
    
    private final T structure;
    
    /**
     * Atoms whose two bonds must be collinear, whatever their bond types.
     */
    private final BitSet sequenceElements;
    
    /**
     * One Result per checker; every check method adds to it, so a checker instance serves a single
     * run.
     */
    private final Result<T> result;

    /**
     * Uses a fresh checker with no sequence elements and succeeds only if no atom needs a
     * rotation. An atom whose angles cannot be judged adds nothing to the map, so it does not make
     * this return false.
     */
    @Override
    public boolean check(T structure) {
        return new AngleChecker<T>(structure, new BitSet())
                .checkAngles()
                .getRequiredRotationAngles()
                .isEmpty();
    }
    
    private AngleChecker(T structure, BitSet sequenceElements) {
        this.structure = structure;
        this.sequenceElements = sequenceElements;
        // ringInformation stays null here; checkAngles fills it before any ring atom is examined.
        this.result = new Result<T>(structure);
    }

    /**
     * Calculates the required rotation angles for each bond that is connected to an 
     * atom by its source atom.
     *
     * @param structure structure
     * @param sequenceElements atoms of the structure with sequence elements
     */
    public static <T extends BasicStructure & Structure2D & RingSearch>
    Result<T> collectWrongConnectionAngles(T structure, BitSet sequenceElements) {
        // The returned Result also carries the ring information and the inside-of-ring atom flags
        // for package callers.
        return new AngleChecker<T>(structure, sequenceElements).checkAngles();
    }
    
    /**
     * Iterates over all the general atoms and collects the wrong connections and
     * required rotation angles (if necessary).
     * @return result
     */
    private Result<T> checkAngles() {
        // Must run before the loop: calculateAnglesAroundRingAtom reads result.ringInformation for
        // every ring atom.
        result.ringInformation = initRingInfo();
        for (int atomIndex = 0;
                atomIndex < structure.getNodeCount(); atomIndex++) {
            if (FixerUtil.isRelatedToMultiCenter(structure, atomIndex)) {
                continue;
            }
            final int[] connectionIndexes =
                    structure.getConnectionIndexes(atomIndex);
            // A single bond has no angle to compare against, so terminal and isolated atoms are
            // skipped.
            if (connectionIndexes.length < 2) {
                continue;
            }
            // Stays empty when a ring atom throws, so that atom adds no rotations and only raises
            // the unknown-angles flag.
            Map<Integer, Double> angles = Collections.emptyMap();
            if (result.ringInformation.containsKey(atomIndex)) {
                // Only atoms in more than two rings that carry a chain ligand throw here.
                try {
                    angles = calculateAnglesAroundRingAtom(
                            atomIndex, connectionIndexes);
                } catch (final UnsupportedOperationException ex) {
                    result.setHasUnknownAngles(true);
                }
            } else {
                // Linear when the atom is a sequence element, or when it has exactly two bonds and
                // one is triple or both are double, e.g. the middle atom of C=C=C.
                angles = calculateAnglesAroundChainAtom(atomIndex,
                        connectionIndexes, sequenceElements.get(atomIndex)
                                || ((connectionIndexes.length == 2)
                                && (hasTripleBond(connectionIndexes)
                                        || bothBondsAreDouble(connectionIndexes))));
            }
            // Atoms whose bonds are all within tolerance get no entry, so the map's key set is
            // exactly the atoms needing work.
            if (!angles.isEmpty()) {
                result.requiredRotationAngles.put(atomIndex, angles);
            }
        }
        return result;
    }
    
    /**
     * Returns true for an empty array; it is only called with two bonds.
     */
    private boolean bothBondsAreDouble(final int[] bondIndexes) {
        for (final int bondIndex : bondIndexes) {
            if (structure.getBondType(bondIndex) != BondType.DOUBLE) {
                return false;
            }
        }
        return true;
    }
    
    private boolean hasTripleBond(final int[] bondIndexes) {
        for (final int bondIndex : bondIndexes) {
            if (structure.getBondType(bondIndex) == BondType.TRIPLE) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Creates a map that contains information regarding the rings of the structure.
     * The keys of the returned map are the indexes of the atoms that are
     * members of some ring. Each value is a list that contains integer arrays.
     * The length of these arrays is 3, having the index of the ring (in the
     * ring set) as first element, and having 2 edge connected neighbours that are
     * members of the ring.
     *
     * @return ring information, see description
     */
    private Map<Integer, List<int[]>> initRingInfo() {
        // An atom in k rings gets k entries, one per SSSR ring, in ring order. Atoms in no ring
        // get no key, which is how checkAngles tells ring atoms from chain atoms.
        final Map<Integer, List<int[]>> ringInfo = new HashMap<Integer, List<int[]>>();
        
        final int[][] sssr = ((RingSearch) structure).getSSSR();
        final BitSet[] sssrBondsAsBitSet =
                ((RingSearch) structure).getSSSRBondsAsBitSet();
        for (int ringIndex = 0; ringIndex < sssr.length; ringIndex++) {
            for (final int atomIndex : sssr[ringIndex]) {
                List<int[]> ringList = ringInfo.get(atomIndex);
                if (ringList == null) {
                    ringList = new ArrayList<int[]>();
                    ringInfo.put(atomIndex, ringList);
                }
                // Picks the atom's two bonds that lie in this ring; these become elements 1 and 2
                // of the entry.
                final int[] ringBonds = calculateIntersection(
                        structure.getConnectionIndexes(atomIndex),
                        sssrBondsAsBitSet[ringIndex]);
                ringList.add(new int[] { ringIndex, ringBonds[0], ringBonds[1] });
            }
        }
        return ringInfo;
    }
    
    /**
     * Keeps, in connection order, the bonds found in the ring's bond set. The array has two slots
     * because a member of a simple ring is joined to it by two bonds.
     */
    private static int[] calculateIntersection(
            final int[] connectionIndexes, final BitSet set) {
        final int[] result = new int[2];
        int count = 0;
        for (final int bondIndex : connectionIndexes) {
            if (set.get(bondIndex)) {
                result[count++] = bondIndex;
            }
        }
        return result;
    }
    
    /**
     * The first bond is the fixed reference and is never reported; only the other bonds get
     * rotations.
     */
    private Map<Integer, Double> calculateAnglesAroundChainAtom(final int atomIndex,
            final int[] connectionIndexes, boolean linear) {
        Map<Integer, Double> angles = new HashMap<Integer, Double>();
        if (connectionIndexes.length == 2) {
            final Vector2D reference =
                    calculateReferenceVector(structure, atomIndex, connectionIndexes[0]);
            final double angle = calculateAngle(
                        structure, reference, atomIndex, connectionIndexes[1]);
            final double rotation;
            // Linear targets π. Otherwise the target is 2π/3 or 4π/3, whichever keeps the bond on
            // its current side. For example, angle 1.9 gives 2.094 − 1.9 = 0.194 and is stored,
            // while angle 3.5 (above π + 0.1) gives 4.189 − 3.5 = 0.689.
            if (linear) {
                rotation = Math.PI - angle;
            } else if ((angle - Math.PI) > EPSILON) {
                // 4 * PI / 3
                rotation = 4.1887902047863905 - angle;
            } else {
                // 2 * PI / 3
                rotation = 2.0943951023931953 - angle;
            }
            if (Math.abs(rotation) > EPSILON) {
                angles.put(connectionIndexes[1], rotation);
            }
        } else {
            // With n bonds the ideal gap is 2π/n, e.g. 2.094 for three bonds.
            final double step = 2 * Math.PI / connectionIndexes.length;
            final int firstBond = connectionIndexes[0];
            final Vector2D refVector =
                    calculateReferenceVector(structure, atomIndex, firstBond);
            // An empty exclusion set means every bond is measured, the first one against itself.
            SortedMap<Double, Integer> sorted =
                    calculateAnglesOfConnections(structure, atomIndex,
                            ((Structure2D) structure).getLocation(atomIndex),
                            refVector, new BitSet());
            // Chooses as new reference the bond whose angle agrees with the most other bonds at
            // whole multiples of step, so a single misplaced bond is the one rotated rather than
            // the others.
            Double referenceAngle =
                    recalculateReferenceVector(sorted, step);
            // The first bond measured against itself gives exactly zero; if it was chosen it is
            // dropped and the remaining angles already count from it.
            if (referenceAngle == 0.0d) {
                sorted.remove(referenceAngle);
            } else {
                sorted = modifyAngles(sorted, referenceAngle);
            }
            // k starts at 1 because the reference bond holds slot 0. Example with three bonds at
            // 0, 2.0 and 4.3: bond 2.0 needs 2.094 − 2.0 = 0.094 (ignored), bond 4.3 needs 4.189 −
            // 4.3 = −0.111 (stored).
            int k = 1;
            for (final Map.Entry<Double, Integer> entry : sorted.entrySet()) {
                final double key = entry.getKey();
                final Integer value = entry.getValue();
                final double rotation = step * k++ - key;
                if (Math.abs(rotation) > EPSILON) {
                    angles.put(value, rotation);
                }
            }
        }
        return angles;
    }

    /**
     * Re-measures each angle counterclockwise from offset: a key below it becomes 2π − (offset −
     * key), a key above becomes key − offset. Keys within EPSILON of offset, the chosen bond among
     * them, are dropped.
     */
    private static SortedMap<Double, Integer> modifyAngles(
            SortedMap<Double, Integer> angles, Double offset) {
        SortedMap<Double, Integer> result =
                new TreeMap<Double, Integer>();
        for (Map.Entry<Double, Integer> entry : angles.entrySet()) {
            Double key = entry.getKey();
            Integer value = entry.getValue();
            double diff = offset - key;
            if (diff > EPSILON) {
                result.put(2 * Math.PI - diff, value);
            } else if (diff < -EPSILON) {
                result.put(-diff, value);
            }
        }
        return result;
    }

    /**
     * Returns an angle, not a vector. The list keeps the map's ascending order, so an index maps
     * back to a sorted key.
     */
    private static Double recalculateReferenceVector(
            SortedMap<Double, Integer> angles, double step) {
        // Only an initial capacity sized for the key count.
        final List<Double> list = new ArrayList<Double>(
                (int) (angles.size() / 0.75 + 2));
        for (Double angle : angles.keySet()) {
            list.add(angle);
        }
        return list.get(maximalSearch(calculateProperAngleCount(list, step)));
    }

    /**
     * Ties go to the lowest index, and if every count is zero index 0 is returned, i.e. the
     * smallest angle.
     */
    private static int maximalSearch(final int[] counts) {
        int maxIndex = 0;
        int maxCount = counts[0];
        for (int k = 1; k < counts.length; k++) {
            if (counts[k] > maxCount) {
                maxCount = counts[k];
                maxIndex = k;
            }
        }
        return maxIndex;
    }

    /**
     * Both branches test the same rule: angle(a) − angle(b) ≈ (a − b)·step, since n·step = 2π
     * cancels the added 2π in the wrap-around branch. For [0, 2.0, 4.3] and step 2.094 the counts
     * are [1, 1, 0]; the 0/2.0 pair matches within 0.094, the pairs with 4.3 miss by 0.111 and
     * 0.206.
     */
    private static int[] calculateProperAngleCount(
            final List<Double> angles, final double step) {
        final int[] counts = new int[angles.size()];
        for (int a = 0; a < angles.size(); a++) {
            for (int b = 0; b < angles.size(); b++) {
                if (a < b) {
                    if (Math.abs(angles.get(b) - angles.get(a)
                            - (b - a) * step) < EPSILON) {
                        counts[a]++;
                    }
                } else if (a > b) {
                    if (Math.abs(2 * Math.PI + angles.get(a) - angles.get(b)
                            - (angles.size() - b + a) * step) < EPSILON) {
                        counts[a]++;
                    }
                }
            }
        }
        return counts;
    }
    
    /**
     * Angle from the reference vector to the vector from the atom to the bond's other atom.
     */
    private static <T extends BasicStructure & Structure2D> double calculateAngle(final T structure,
            final Vector2D reference, final int atomIndex, final int bondIndex) {
        return Vector2D.getAngle(reference, new Vector2D(
                ((Structure2D) structure).getLocation(atomIndex),
                ((Structure2D) structure).getLocation(
                        FixerUtil.getOtherAtom(structure, bondIndex, atomIndex))));
    }

    private static <T extends BasicStructure & Structure2D> Vector2D calculateReferenceVector(
            final T structure, final int atomIndex, final int bondIndex) {
        int otherAtom = FixerUtil.getOtherAtom(structure, bondIndex, atomIndex);
        return new Vector2D(
                ((Structure2D) structure).getLocation(atomIndex), 
                ((Structure2D) structure).getLocation(otherAtom));
    }
    
    /**
     * Called only for atoms with ring entries, so ringList is never null here.
     */
    private Map<Integer, Double> calculateAnglesAroundRingAtom(
            final int atomIndex, final int[] connectionIndexes) {
        final List<int[]> ringList = result.ringInformation.get(atomIndex);
        // Two connections in one ring leave no ligand to place; the ring's own angle is not judged
        // here.
        if (ringList.size() == 1) {
            /* member of one ring (with 2 or more connections) */
            if (connectionIndexes.length == 2) {
                return Collections.emptyMap();
            } else {
                return checkAtomInOneRing(atomIndex, ringList.get(0));
            }
        } else if (ringList.size() == 2) {
            /* member of two rings */
            BitSet ringBonds = collectRingBonds(ringList);
            // Two rings give 3 distinct bonds when they share one bond (fused), 2 when they share
            // both, and 4 when they share none, which is the spiro case handled last.
            if (ringBonds.cardinality() == 3) {
                /* fused atom: the two rings share one bond of the atom */
                if (connectionIndexes.length == 3) {
                    /* an atom with three connections shared between two fused
                     * rings has no ligand outside the two rings */
                    return Collections.emptyMap();
                } else {
                    return checkAtomInFusedRings(
                            atomIndex, connectionIndexes,
                            ringList, ringBonds);
                }
            } else if (ringBonds.cardinality() == 2) {
                /* the two rings share both bonds of the atom, so it is
                 * checked as a member of one ring */
                if (connectionIndexes.length == 2) {
                    return Collections.emptyMap();
                } else {
                    return checkAtomInOneRing(atomIndex, ringList.get(0));
                }
            } else {
                return checkSpiroAtom(atomIndex, connectionIndexes, ringList, ringBonds);
            }
        } else if (ringList.size() > 2) {
            // With three or more rings only the ring bonds are known to be fixed, so an atom with
            // no bond outside them needs nothing.
            if (hasChainLigand(atomIndex, collectRingBonds(ringList))) {
                throw new UnsupportedOperationException(
                        "The checker can not tell whether a chain ligand of an "
                                + "atom in more than 3 rings angles the required "
                                + "angle as it depends on the whole (ring) system"); 
            } else {
                return Collections.emptyMap();
            }
        } else {
            // initRingInfo adds an entry for every ring membership, so checkAngles never reaches
            // this branch with an empty list.
            throw new IllegalArgumentException(
                    "An atom contained by zero rings should not be checked here");
        }
    }
    
    /**
     * Re-reads the atom's bonds and is true as soon as one lies outside the given ring bonds.
     */
    private boolean hasChainLigand(int atomIndex, BitSet ringBonds) {
        int[] connectionIndexes = structure.getConnectionIndexes(atomIndex);
        for (int bondIndex : connectionIndexes) {
            if (!ringBonds.get(bondIndex)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Union of both ring bonds of every entry; its cardinality is what
     * calculateAnglesAroundRingAtom uses to tell fused, shared and spiro atoms apart.
     */
    private BitSet collectRingBonds(List<int[]> ringList) {
        BitSet bits = new BitSet(structure.getConnectionCount());
        for (int[] ringInfo : ringList) {
            bits.set(ringInfo[1]);
            bits.set(ringInfo[2]);
        }
        return bits;
    }
    
    /**
     * Measures from a base chosen among the two rings' own base vectors. The sector up to the
     * farthest ring bond counts as occupied, and the chain ligands are spread evenly over the rest
     * of the circle.
     */
    private Map<Integer, Double> checkAtomInFusedRings(
            int atomIndex, int[] connectionIndexes,
            List<int[]> ringList, BitSet ringBonds) {
        final Point2D location =
                ((Structure2D) structure).getLocation(atomIndex);
        final int[] ring1 = ringList.get(0);
        final int[] ring2 = ringList.get(1);
        final Vector2D baseForSmallerPositiveAngle =
                getBaseForSmallerPositiveAngle(
                        calculateRingReferenceBond(
                                structure, atomIndex, location, ring1[1], ring1[2]),
                        calculateRingReferenceBond(
                                structure, atomIndex, location, ring2[1], ring2[2]));
        final SortedMap<Double, Integer> chainAngles =
                calculateChainLigandAngles(structure, atomIndex, connectionIndexes,
                        ringBonds, baseForSmallerPositiveAngle);
        final double referenceAngle = getReferenceAngle(
                structure, atomIndex, location, ringBonds, baseForSmallerPositiveAngle);
        // Any chain ligand measured below the ring sector's end lies inside the fused rings.
        if (checkWrongOrientedConnections(chainAngles.keySet(), referenceAngle)) {
            result.atomsWithBondInsideOfRing.set(atomIndex);
        }
        // The free arc is divided into one more gap than there are chain ligands. Example:
        // reference angle 4.0 and one ligand give step (6.283 − 4.0) / 2 = 1.142, target 5.142; a
        // ligand at 5.0 needs 0.142.
        final double step = (2 * Math.PI - referenceAngle)
                / (connectionIndexes.length - ringBonds.cardinality() + 1);
        final Map<Integer, Double> angles = new HashMap<Integer, Double>();
        int k = 1;
        for (Map.Entry<Double, Integer> entry : chainAngles.entrySet()) {
            final double angle = entry.getKey();
            final Integer bondIndex = entry.getValue();
            final double rotation = referenceAngle + step * k++ - angle;
            if (Math.abs(rotation) > EPSILON) {
                angles.put(bondIndex, rotation);
            }
        }
        return angles;
    }
    
    /**
     * Largest angle from the reference to any bond in the set, never below zero; it marks where
     * the occupied sector ends.
     */
    private static <T extends BasicStructure & Structure2D & RingSearch>
    double getReferenceAngle(T structure, int atomIndex,
            Point2D atomLocation, BitSet ringBonds, Vector2D reference) {
        double maxAngle = 0.0d;
        for (int bondIndex = ringBonds.nextSetBit(0);
                bondIndex >= 0; bondIndex = ringBonds.nextSetBit(bondIndex + 1)) {
            Point2D location = ((Structure2D) structure).getLocation(
                    FixerUtil.getOtherAtom(structure, bondIndex, atomIndex));
            final double angle = Vector2D.getAngle(reference,
                    new Vector2D(atomLocation, location));
            if (angle > maxAngle) {
                maxAngle = angle;
            }
        }
        return maxAngle;
    }
    
    /**
     * Measures only bonds outside ringBonds.
     */
    private static <T extends BasicStructure & Structure2D & RingSearch>
    SortedMap<Double, Integer> calculateChainLigandAngles(T structure,
            int atomIndex, int[] connectionIndexes, BitSet ringBonds, Vector2D reference) {
        SortedMap<Double, Integer> angles = new TreeMap<Double, Integer>();
        for (final int bondIndex : connectionIndexes) {
            if (!ringBonds.get(bondIndex)) {
                double angle = calculateAngle(
                        structure, reference, atomIndex, bondIndex);
                // Equal angles would overwrite each other in the TreeMap, so a duplicate is nudged
                // up by one ulp until its key is free.
                while (angles.containsKey(angle)) {
                    angle += Math.ulp(angle);
                }
                angles.put(angle, bondIndex);
            }
        }
        return angles;
    }
    
    /**
     * Two rings that share no bond meet at this atom, and the atom has four ring bonds. Ring 2 is
     * expected to sit straight across from ring 1.
     */
    private Map<Integer, Double> checkSpiroAtom(int atomIndex,
            int[] connectionIndexes, List<int[]> ringList, BitSet ringBonds) {
        final Point2D location =
                ((Structure2D) structure).getLocation(atomIndex);
        final int[] ring1 = ringList.get(0);
        final int[] ring2 = ringList.get(1);
        final int ringSize1 = ((RingSearch) structure).getSSSR()[ring1[0]].length;
        final int ringSize2 = ((RingSearch) structure).getSSSR()[ring2[0]].length;
        // Interior angle of a regular polygon with that many atoms: 6 gives 2π/3 ≈ 2.094, 5 gives
        // 3π/5 ≈ 1.885.
        final double interior1 = Math.PI * (ringSize1 - 2) / ringSize1;
        final double interior2 = Math.PI * (ringSize2 - 2) / ringSize2;
        final Vector2D reference =
                calculateRingReferenceBond(structure, atomIndex, location, ring1[1], ring1[2]);
        final double angle =
                Vector2D.getAngle(reference,
                    calculateRingReferenceBond(structure, atomIndex, location, ring2[1], ring2[2]));
        // Puts ring 2's bisector at angle + interior2/2 exactly π past ring 1's bisector at
        // interior1/2. For two six-membered rings this is π.
        final double expectedAngle = Math.PI + interior1 / 2 - interior2 / 2;
        final Map<Integer, Double> angles = new HashMap<Integer, Double>();
        final double rotation = expectedAngle - angle;
        if (Math.abs(rotation) > EPSILON) {
            // The correction for the whole second ring is stored under its first recorded ring
            // bond.
            angles.put(ring2[1], rotation);
        }
        // Four of the connections are ring bonds, so this many are chain ligands.
        int chainCount = connectionIndexes.length - 4;
        if (chainCount == 0) {
            return angles;
        }
        final SortedMap<Double, Integer> chainAngles =
                calculateChainLigandAngles(
                        structure, atomIndex, connectionIndexes, ringBonds, reference);
        // Checks against the measured angle of ring 2, not the expected one.
        if (checkWrongOrientedConnectionsAroundSpiroAtom(
                chainAngles.keySet(), interior1, interior2, angle)) {
            result.atomsWithBondInsideOfRing.set(atomIndex);
        }
        // Keys are ascending, so the ligands below expectedAngle form a prefix. Those sit in the
        // gap between the rings, and the rest sit after ring 2.
        int k = 0;
        for (double a : chainAngles.keySet()) {
            if (a < expectedAngle) {
                k++;
            } else {
                break;
            }
        }
        double[] expected = calculateExpectedAnglesAroundSpiroAtom(
                interior1, expectedAngle, interior2, k, chainCount - k);
        int j = 0;
        // expected is filled in the same two-part ascending order, so the j-th sorted ligand pairs
        // with the j-th target.
        for (Map.Entry<Double, Integer> entry : chainAngles.entrySet()) {
            final double doubleValue = entry.getKey();
            final Integer value = entry.getValue();
            final double diff = expected[j++] - doubleValue;
            if (Math.abs(diff) > EPSILON) {
                angles.put(value, diff);
            }
        }
        return angles;
    }

    /**
     * True if any chain ligand lies inside ring 1's sector [0, interior1) or inside ring 2's
     * sector between angle and angle + interior2.
     */
    private static boolean checkWrongOrientedConnectionsAroundSpiroAtom(
            Set<Double> set, double interior1, double interior2, double angle) {
        for (double doubleValue : set) {
            if ((doubleValue < interior1)
                    || ((doubleValue > angle) && (doubleValue < angle + interior2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spreads countBefore targets evenly between start and end, then countAfter targets evenly
     * between end + secondAngle and 2π. Example with two six-rings and one ligand before: step
     * (3.142 − 2.094) / 2 = 0.524, target 2.618.
     */
    private static double[] calculateExpectedAnglesAroundSpiroAtom(
            final double start, final double end, double secondAngle,
            int countBefore, int countAfter) {
        final double[] expected = new double[countBefore + countAfter];
        double current = start;
        double step = (end - current) / (countBefore + 1);
        for (int k = 0; k < countBefore; k++) {
            expected[k] = current + step * (k + 1);
        }
        current = end + secondAngle;
        step = (2 * Math.PI - current) / (countAfter + 1);
        for (int k = 0; k < countAfter; k++) {
            expected[k + countBefore] = current + step * (k + 1);
        }
        return expected;
    }
    
    /**
     * The larger angle from the base vector to the two ring bonds becomes the ring sector; the
     * other bonds are spread over what remains.
     */
    private Map<Integer, Double> checkAtomInOneRing(int atomIndex, int[] ringInfo) {
        final Point2D location =
                ((Structure2D) structure).getLocation(atomIndex);
        final int bond1 = ringInfo[1];
        final int bond2 = ringInfo[2];
        final Vector2D reference =
                calculateRingReferenceBond(structure, atomIndex, location, bond1, bond2);
        final BitSet bonds = new BitSet(structure.getConnectionCount());
        bonds.set(bond1);
        bonds.set(bond2);
        final double referenceAngle =
                getReferenceAngle(structure, atomIndex, location, bonds, reference);
        final SortedMap<Double, Integer> sorted =
                calculateAnglesOfConnections(
                        structure, atomIndex, location, reference, bonds);
        // A ligand measured below the sector's end points into the ring.
        if (checkWrongOrientedConnections(sorted.keySet(), referenceAngle)) {
            result.atomsWithBondInsideOfRing.set(atomIndex);
        }
        final Map<Integer, Double> atomAngles = new HashMap<Integer, Double>();
        final double[] expected = calculateExpectedAnglesSorted(
                referenceAngle, sorted.size());
        int k = 0;
        for (Map.Entry<Double, Integer> entry : sorted.entrySet()) {
            final double rotation = expected[k++] - entry.getKey();
            // This tolerance is 0.11, slightly looser than EPSILON, for atoms in one ring.
            if (Math.abs(rotation) > 0.11000000000000001) {
                atomAngles.put(entry.getValue(), rotation);
            }
        }
        return atomAngles;
    }
    
    /**
     * True as soon as one angle falls below referenceAngle; an empty set gives false.
     */
    private static boolean checkWrongOrientedConnections(
            Set<Double> angles, double referenceAngle) {
        for (final Double angle : angles) {
            if (angle < referenceAngle) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Picks, of the two vectors toward the ring neighbours, the one from which the other is
     * reached by a positive cross product.
     */
    private static <T extends BasicStructure & Structure2D>
    Vector2D calculateRingReferenceBond(T structure,
            int atomIndex, Point2D atomLocation, int bond1, int bond2) {
        final Point2D neighbour1 = ((Structure2D) structure).getLocation(
                FixerUtil.getOtherAtom(structure, bond1, atomIndex));
        final Vector2D vector1 = new Vector2D(atomLocation, neighbour1);
        final Point2D neighbour2 = ((Structure2D) structure).getLocation(
                FixerUtil.getOtherAtom(structure, bond2, atomIndex));
        return getBaseForSmallerPositiveAngle(vector1,
                new Vector2D(atomLocation, neighbour2));
    }
    
    /**
     * The cross product of (first, second) is non-negative when second lies counterclockwise of
     * first by at most π in an x-right, y-up frame; collinear vectors keep first.
     */
    private static Vector2D getBaseForSmallerPositiveAngle(
            Vector2D first, Vector2D second) {
        final Vector2D base;
        if (calculateCrossProductSign(first, second) > 0) {
            base = first;
        } else {
            base = second;
        }
        return base;
    }
    
    /**
     * Example for count 1 with a six-ring: π + 2.094/2 = 4.189, the middle of the free arc.
     */
    private static double[] calculateExpectedAnglesSorted(
            double referenceAngle, int count) {
        final double[] expected = new double[count];
        if (count == 1) {
            // a single ligand bisects the remaining angle
            expected[0] = Math.PI + referenceAngle / 2;
        } else if (count == 2) {
            // two ligands placed symmetrically around the bisector
            double remaining = 2 * Math.PI - referenceAngle;
            // The factors are 1 − ANGLE_RATIO and 1 + ANGLE_RATIO, so both ligands sit
            // remaining·ANGLE_RATIO/2 either side of the bisector. With reference 2.094 the
            // targets are 3.595 and 4.782.
            expected[0] = referenceAngle + remaining * 0.7166666666666667 / 2;
            expected[1] = referenceAngle + remaining * 1.2833333333333332 / 2;
        } else {
            // Three or more ligands split the free arc into count + 1 equal gaps.
            final double step = (2 * Math.PI - referenceAngle) / (count + 1);
            for (int k = 0; k < count; k++) {
                expected[k] = referenceAngle + step * (k + 1);
            }
        }
        return expected;
    }
    
    /**
     * Bonds set in the bits argument are skipped, and equal angles are nudged by one ulp so no
     * bond is lost from the TreeMap.
     */
    private static <T extends BasicStructure & Structure2D>
    SortedMap<Double, Integer> calculateAnglesOfConnections(T structure,
            final int atomIndex, Point2D atomLocation, Vector2D reference, BitSet bonds) {
        SortedMap<Double, Integer> angles =
                new TreeMap<Double, Integer>();
        for (final int bondIndex : structure.getConnectionIndexes(atomIndex)) {
            if (!bonds.get(bondIndex)) {
                Point2D neighbour = ((Structure2D) structure).getLocation(
                        FixerUtil.getOtherAtom(structure, bondIndex, atomIndex));
                double angle = Vector2D.getAngle(
                        reference, new Vector2D(atomLocation, neighbour));
                while (angles.containsKey(angle)) {
                    angle += Math.ulp(angle);
                }
                angles.put(angle, bondIndex);
            }
        }
        return angles;
    }

    /**
     * Zero counts as positive, so collinear vectors give 1.
     */
    private static int calculateCrossProductSign(Vector2D first, Vector2D second) {
        return (first.getX() * second.getY() - first.getY() * second.getX())
                >= 0.0d ? 1 : -1;
    }
    
    /**
     * The result of {@link AngleChecker#checkAngles()}.
     *
     */
    public static final class Result<T extends BasicStructure & Structure2D>
            implements BondCheckerResult<T> {
        
        /**
         * The structure that every index in this result refers to.
         */
        private final T structure;
        
        /**
         * The key of the map is the atom index in the structure.
         * The key of angles is the bond index that is connected to the atom by
         * its source atom. Double values of the map is the rotation angle
         * that must be done to get an ideal depiction.
         */
        private final Map<Integer, Map<Integer, Double>> requiredRotationAngles;
        
        /**
         * Set by checkAngles before any atom is examined; the layout is the one described on
         * initRingInfo.
         */
        private Map<Integer, List<int[]>> ringInformation;
        
        /**
         * Bit per atom index, set when a ligand was measured inside a ring sector.
         */
        private final BitSet atomsWithBondInsideOfRing;
        
        /**
         * Built on the first getInvalidBonds call and cached, so it reflects the rotation map as
         * it was then.
         */
        private Set<Integer> invalidBonds = null;
        
        /**
         * Set when an atom in more than two rings has a chain ligand, whose angle this checker
         * cannot judge.
         */
        private boolean hasUnknownAngles = false;

        private Result(T structure) {
            this.structure = structure;
            requiredRotationAngles = new HashMap<Integer, Map<Integer, Double>>();
            atomsWithBondInsideOfRing = new BitSet(structure.getNodeCount());
        }
         
        Map<Integer, List<int[]>> getRingInformation() {
            return ringInformation;
        }
        
        public Map<Integer, Map<Integer, Double>> getRequiredRotationAngles() {
            return requiredRotationAngles;
        }
        
        @Override
        public Set<Integer> getInvalidBonds() {
            if (invalidBonds == null) {
                // Lazy: computed only once, from requiredRotationAngles.
                invalidBonds = collectInvalidBonds(requiredRotationAngles);
            }
            return invalidBonds;
        }
        
        /**
         * Union of the bond keys of every atom's map; a bond needing rotation at both of its atoms
         * appears once.
         */
        private Set<Integer> collectInvalidBonds(
                final Map<Integer, Map<Integer, Double>> angles) {
            final Set<Integer> bonds =
                    new SetWithBitSet(structure.getConnectionCount());
            for (final Map<Integer, Double> atomAngles : angles.values()) {
                bonds.addAll(atomAngles.keySet());
            }
            return bonds;
        }
        
        @Override
        public T getStructure() {
            return structure;
        }
        
        BitSet getAtomsWithBondInsideOfRing() {
            return atomsWithBondInsideOfRing;
        }

        public boolean hasUnknownAngles() {
            return hasUnknownAngles;
        }

        void setHasUnknownAngles(boolean hasUnknownAngles) {
            this.hasUnknownAngles = hasUnknownAngles;
        }
    }
    
}
