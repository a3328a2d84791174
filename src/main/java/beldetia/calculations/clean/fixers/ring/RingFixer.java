package beldetia.calculations.clean.fixers.ring;

import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.Vector2D;
import beldetia.common.util.IntVector;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Corrects the coordinates of atoms that are belong to rings with abnormal bond lengths. If a fragment is connected to the  atom, it keeps its overall shape and connections, while moving to the correct position.
 * However internal angles and connection lengths of the fragment may be deformed due to the process.
 * @param <T> the type of the fixed structure
 */
public final class RingFixer<T extends BasicStructure & Structure2D & RingSearch> {

    private static final double EPSILON = 0.0001; // used in comparison of floating point arithmetics where 0 value is expected

    private final RingChecker.Result<T> ringCheckerResult;
    private final T structure;
    private final double expectedConnectionLength;
    /**
     * key: ring index
     * value: reference bond used for the ring
     */
    private final Map<Integer, Integer> ringIndexesAndReferenceConnections;
    private final Point2D[] currentCoordinates;
    /**
     * key: connection index,
     * value: indexes of rings the given connection is part of
     */
    private final Map<Integer, IntVector> fusedConnections;

    private RingFixer(RingChecker.Result<T> ringCheckerResult) {
        this.ringCheckerResult = ringCheckerResult;
        this.structure = ringCheckerResult.getStructure();
        this.expectedConnectionLength = ringCheckerResult.getExpectedConnectionLength();
        this.ringIndexesAndReferenceConnections = ringCheckerResult.getReferenceBonds();
        // These points are moved in place, and this same array is returned as the result.
        this.currentCoordinates = FixerUtil.getCoordinates(this.structure);
        this.fusedConnections = ringCheckerResult.getFusedBonds();
    }

    private Point2D[] calculateCorrectCoordinates() {
        // Checked before any coordinate changes, so a rejected result leaves the coordinates
        // untouched.
        if (!isFixPossible(ringCheckerResult)) {
            throw new UnsupportedOperationException("RingFixer can not perform structure fix on the given checker result");
        }

        // Each ring is rebuilt from coordinates already shifted by the rings handled before it, so
        // the map's iteration order affects the result.
        for (Map.Entry<Integer, Integer> entry : ringIndexesAndReferenceConnections.entrySet()) {
            int ringIndex = entry.getKey();
            Map<Integer, Point2D> oldAndNewCoordinates = calculateRingCoordinates(ringIndex, entry.getValue());
            //calculate differences between old and new coordinates
            for (Map.Entry<Integer, Point2D> oldAndNewCoordinate : oldAndNewCoordinates.entrySet()) {
                Integer atom = oldAndNewCoordinate.getKey();
                Point2D newCoordinate = oldAndNewCoordinate.getValue();
                Point2D oldCoordinate = currentCoordinates[atom];
                double x = newCoordinate.getX() - oldCoordinate.getX();
                double y = newCoordinate.getY() - oldCoordinate.getY();
                // The first atom of the reference bond keeps its old point object, so its
                // difference is zero and it is always skipped.
                if (Math.abs(x) < EPSILON && Math.abs(y) < EPSILON) {
                    continue;
                }
                //move fragment and keep it connected
                int[] excludedConnections = collectExcludedConnections(ringIndex, atom);
                // Ring bonds at this atom are cut, so the fragment holds only what hangs off the
                // atom outside the barrier rings.
                BitSet fragmentAtoms = FixerUtil.getFragment(structure, atom, excludedConnections);
                List<Point2D> coordinatesToBeMoved = new ArrayList<>();
                for (int fragmentAtom = fragmentAtoms.nextSetBit(0); fragmentAtom >= 0; fragmentAtom = fragmentAtoms.nextSetBit(fragmentAtom + 1)) {
                    coordinatesToBeMoved.add(currentCoordinates[fragmentAtom]);
                }
                //handle coordinates as value objects, and rearrange them by just changing array elements
                FixerUtil.transform(coordinatesToBeMoved, AffineTransform.getTranslateInstance(x, y));
            }
        }
        return currentCoordinates;
    }

    /**
     * Connections that are members of other rings have to be kept intact. They form a barrier to respect when moving the ring atoms.
     *
     * @param ringIndex the processed ring index
     * @param atom the processed atom index
     * @return the indexes of such connections, where the atom is connected to the rest of the fragment.
     */
    private int[] collectExcludedConnections(int ringIndex, int atom) {
        //aggregating ring indexes
        BitSet ringIndexes = collectRingIndexesOfFusedConnections(atom);
        // The processed ring is always included, so its own bonds bound the fragment even when the
        // atom has no fused bond.
        ringIndexes.set(ringIndex);
        //then aggregating the indexes of connections which belong to the collected rings
        int[] connectionsToExclude = new int[structure.getConnectionIndexes(atom).length];
        int index = 0;
        for (int connection : structure.getConnectionIndexes(atom)) {
            //if the given connection is in one of the collected rings, it is excluded
            if (structure.isRingBond(connection) && contains(ringIndexes, connection)) {
                connectionsToExclude[index++] = connection;
            }
        }
        return Arrays.copyOf(connectionsToExclude, index);
    }

    private BitSet collectRingIndexesOfFusedConnections(int atom) {
        BitSet ringIndexes = new BitSet();
        for (int connection : structure.getConnectionIndexes(atom)) {
            if (fusedConnections.containsKey(connection)) {
                IntVector fusedRingIndexes = fusedConnections.get(connection);
                for (int i = 0; i < fusedRingIndexes.size(); i++) {
                    ringIndexes.set(fusedRingIndexes.get(i));
                }
            }
        }
        return ringIndexes;
    }

    private boolean contains(BitSet ringIndexes, int bond) {
        BitSet[] SSSRBonds = structure.getSSSRBondsAsBitSet();
        for (int ringIndex = ringIndexes.nextSetBit(0); ringIndex >= 0; ringIndex = ringIndexes.nextSetBit(ringIndex + 1)) {
            if (SSSRBonds[ringIndex].get(bond)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find out the coordinates of the atoms in the rings which have at least one bond with abnormal length. There is a special condition which has to be fulfilled to be able to perform the fix,
     * else an UnsupportedOperationException is thrown.
     *
     * @param <T> the type of the checked structure
     * @param ringsWithAbnormalBonds it is the return value of the RingChecker
     * @return the coordinates of all atoms. Atoms being the part of a fixed ring have their new coordinates, other atoms have their previous coordinates
     */
    public static <T extends BasicStructure & Structure2D & RingSearch> Point2D[] calculateCorrectCoordinates(RingChecker.Result<T> ringsWithAbnormalBonds) {
        return new RingFixer<>(ringsWithAbnormalBonds).calculateCorrectCoordinates();
    }

    /**
     * The fix is not possible, if the reference bond of a ring has zero length, or the ring has more than one bond fused with other rings.
     * @param ringsWithAbnormalBonds the output of the RingChecker
     * @return false if any ring has a zero length reference bond or more than one fused bond, true otherwise.
     */
    public static <T extends BasicStructure & Structure2D & RingSearch> boolean isFixPossible(RingChecker.Result<T> ringsWithAbnormalBonds) {
        for (Map.Entry<Integer, Integer> entry : ringsWithAbnormalBonds.getReferenceBonds().entrySet()) {
            int ringIndex = entry.getKey();
            int referenceBond = entry.getValue();
            // A zero-length reference bond has no direction to scale, and calculateRingCoordinates
            // divides by its length.
            if (ringsWithAbnormalBonds.getZeroLengthBonds().get(referenceBond)) {
                return false;
            }
            // This map has the same keys as the reference-bond map, so get never returns null
            // here.
            if ((Integer) ringsWithAbnormalBonds.getFusedBondCounts().get(ringIndex) > 1) {
                return false;
            }
        }
        return true;
    }

    private Map<Integer, Point2D> calculateRingCoordinates(Integer ringIndex, Integer referenceBond) {
        // -1 marks a ring without a usable reference bond.
        if (referenceBond == -1) {
            throw new UnsupportedOperationException("Ring does not have a reference bond having correct length,fixer can not fix it.");
        }
        Map<Integer, Point2D> newCoordinates = new HashMap<>();
        BitSet processedAtoms = new BitSet(structure.getNodeCount());
        BitSet currentRing = structure.getSSSRBondsAsBitSet()[ringIndex];
        // A ring's atom count equals its bond count. The walk below stops once this many atoms are
        // placed.
        int ringSize = structure.getSSSR()[ringIndex].length;
        Integer atom1OfReferenceBond = structure.getEndPoint1(referenceBond);
        Integer atom2OfReferenceBond = structure.getEndPoint2(referenceBond);

        //Calculate corrected new coordinate of the second atom of the reference bond

        //Rotate reference bond with the expected angle
        //The third point belongs to the common part of a sector and circle, while the corresponding angle of the sector is equal with the expected angle
        double expAngle = calculateExpectedAngle(ringIndex, atom1OfReferenceBond, atom2OfReferenceBond);

        Point2D oldCoordinateOfAtom1 = currentCoordinates[atom1OfReferenceBond];
        newCoordinates.put(atom1OfReferenceBond, oldCoordinateOfAtom1);
        Point2D oldCoordinateOfAtom2 = currentCoordinates[atom2OfReferenceBond];
        Vector2D vector = new Vector2D(oldCoordinateOfAtom2.getX() - oldCoordinateOfAtom1.getX(), oldCoordinateOfAtom2.getY() - oldCoordinateOfAtom1.getY());
        //keep the direction of the reference bond and scale it to the expected length from the first atom
        double x = oldCoordinateOfAtom1.getX() + vector.getX() * expectedConnectionLength / vector.length();
        double y = oldCoordinateOfAtom1.getY() + vector.getY() * expectedConnectionLength / vector.length();

        Point2D correctAtom2Coordinate = new Point2D.Double(x, y);
        newCoordinates.put(atom2OfReferenceBond, correctAtom2Coordinate);

        processedAtoms.set(atom1OfReferenceBond);
        processedAtoms.set(atom2OfReferenceBond);
        // a and b always hold the two most recently placed atoms, and b is the atom whose next
        // ring neighbour is placed.
        Point2D a = correctAtom2Coordinate;
        Point2D b = oldCoordinateOfAtom1;

        Integer processedAtom = atom1OfReferenceBond;
        Integer previousBond = referenceBond;

        //fill the rest of the fix ring from that coordinate
        while (processedAtoms.cardinality() < ringSize) {
            //the only bond (except the reference bond) of the atom, which has not been processed yet
            Integer nextBond = FixerUtil.getOtherRingBondOfAtom(structure, previousBond, processedAtom, currentRing);
            //the other atom of the bond
            Integer nextAtom = FixerUtil.getOtherAtom(structure, nextBond, processedAtom);
            //old coordinate of a part of a next bond is known, since it occurs as the new coordinate of the second atom of a previous bond

            //rotating the previous point around the last placed point by the expected angle
            AffineTransform rotation = AffineTransform.getRotateInstance(expAngle, b.getX(), b.getY());
            //new atom coordinates are changed from old ones
            Point2D coordinate = new Point2D.Double(a.getX(), a.getY());
            //rotate coordinate and change the value
            rotation.transform(coordinate, coordinate);
            // Rotating a around b keeps their distance, so every new bond gets the expected
            // length. After ringSize - 2 steps the last atom closes back onto the second reference
            // atom, forming a regular polygon.
            newCoordinates.put(nextAtom, coordinate);
            processedAtoms.set(nextAtom);
            a = b;
            b = coordinate;
            processedAtom = nextAtom;
            previousBond = nextBond;
        }
        return newCoordinates;
    }

    private double calculateExpectedAngle(Integer ringIndex, Integer atom1OfReferenceBond, Integer atom2OfReferenceBond) {
        int[] atomIndexesInRing = structure.getSSSR()[ringIndex];
        int ringSize = atomIndexesInRing.length;
        // This is the interior angle of a regular polygon: 6 atoms give 2π/3 (120°) and 5 give
        // 3π/5 (108°).
        double result = Math.PI * (ringSize - 2) / ringSize;
        Point2D ringCenter = calculateRingCenter(ringIndex);

        Point2D centerVector = currentCoordinates[atom1OfReferenceBond];
        Point2D otherVector = currentCoordinates[atom2OfReferenceBond];
        if (Vector2D.getAngle(new Vector2D(otherVector.getX() - centerVector.getX(), otherVector.getY() - centerVector.getY()), new Vector2D(ringCenter.getX() - centerVector.getX(),
                ringCenter.getY() - centerVector.getY())) > Math.PI) {//handle the case when the center is placed to the right side of the bond
            // Negating reverses the rotation direction, so the rebuilt ring turns toward the side
            // where the old centre lies.
            result *= -1;
        }
        return result;
    }

    /**
     * Centroid of the ring atoms' current coordinates, which may already include shifts from rings
     * fixed earlier.
     */
    private Point2D calculateRingCenter(Integer ringIndex) {
        double x = 0;
        double y = 0;
        int[] atomIndexes = structure.getSSSR()[ringIndex];
        for (int atom : atomIndexes) {
            Point2D coordinate = currentCoordinates[atom];
            x += coordinate.getX();
            y += coordinate.getY();
        }
        return new Point2D.Double(x / atomIndexes.length, y / atomIndexes.length);
    }

}
