package beldetia.calculations.clean.fixers.angle;

import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.struc.ParityValue;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;
import beldetia.struc.interfaces.chemicalgraph.StructureWithParity;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A configurable angle fixer - it uses the results of an AngleChecker to correct the wrong coordinates of the structure.
 */
public final class AngleFixer {

    /**
     * Static utility only; the constructor throws so the class cannot be instantiated, even
     * through reflection.
     */
    private AngleFixer() {
        throw new AssertionError();
    }

    /**
     * Applies rotations on the structure to fix the found mistakes and returns the corrected coordinates. If the given
     * check result forbids the fix (see the check result and canFixChangeParity method) then this method throws
     * {@code UnsupportedOperationException} unless the {@code force} parameter is set to {@code true}.
     *
     * @param checkResult the check result which was returned by AngleChecker
     * @param force if true, the fixer will perform the correction even if a structure parity change is detected
     * @param <T> structure type
     * @throws UnsupportedOperationException if the given check result forbids the fix
     * @return the array of fixed coordinates
     */
    public static <T extends BasicStructure & Structure2D & RingSearch>
            Point2D[] calculateCorrectCoordinates(AngleChecker.Result<T> checkResult, boolean force) {
        // The parity test runs before any coordinate is read, so a forbidden fix changes nothing;
        // force skips the test entirely.
        if (!force && !canFixChangeParity(checkResult)) {
            throw new UnsupportedOperationException("AngleFixer can not perform structure fix on the given checker result");
        }
        T structure = checkResult.getStructure();
        Point2D[] coordinates = FixerUtil.getCoordinates(structure);
        final Map<Integer, List<int[]>> ringInfo = checkResult.getRingInformation();
        for (Map.Entry<Integer, Map<Integer, Double>> atomEntry : checkResult.getRequiredRotationAngles().entrySet()) {
            Integer atom = atomEntry.getKey();
            // This is the point object stored in the array, so if an earlier rotation moved this
            // atom, the new pivot position is used.
            Point2D coordinate = coordinates[atom];
            for (Map.Entry<Integer, Double> neighbourEntry : atomEntry.getValue().entrySet()) {
                Integer neighbour = neighbourEntry.getKey();
                double angle = neighbourEntry.getValue();
                // Angles are in radians, as setToRotation expects; rotations under 0.01 are
                // treated as negligible and skipped.
                if (Math.abs(angle) < 0.01) {
                    continue;
                }
                AffineTransform transformation = new AffineTransform();
                // rotation around atom preserves its coordinates
                transformation.setToRotation(angle, coordinate.getX(), coordinate.getY());
                // When the atom-neighbour pair matches a ring entry, the two values from that
                // entry bound the fragment instead of neighbour alone.
                int[] ringBonds = getRingBondsOfAtom(ringInfo, atom, neighbour);
                BitSet fragment;
                if (ringBonds == null) {
                    fragment = FixerUtil.getFragment(structure, FixerUtil.getOtherAtom(structure, neighbour, atom), neighbour);
                } else {
                    fragment = FixerUtil.getFragment(structure, FixerUtil.getOtherAtom(structure, neighbour, atom), ringBonds);
                }
                //the points of the fragment are collected into a new array; they are shared with
                //the coordinates array, so the transformation updates them in place
                Point2D[] fragmentCoordinates = new Point2D[fragment.cardinality()];
                // i counts filled slots while pos walks the set bits, so exactly cardinality()
                // slots are filled.
                for (int i = 0, pos = fragment.nextSetBit(0); pos >= 0; pos = fragment.nextSetBit(pos + 1), ++i) {
                    fragmentCoordinates[i] = coordinates[pos];
                }
                // Source and destination are the same array of shared points, so each rotated
                // point also changes in coordinates.
                transformation.transform(fragmentCoordinates, 0, fragmentCoordinates, 0, fragmentCoordinates.length);
            }
        }
        // Only the returned array holds the fix; the structure itself is not written here.
        return coordinates;
    }


    /**
     * Returns slots 1 and 2 of the first ring entry of startAtom where either slot equals endAtom.
     * Returns null when startAtom has no entry or none of its entries matches; slot 0 is not read.
     */
    private static int[] getRingBondsOfAtom(Map<Integer, List<int[]>> ringInfo, Integer startAtom, int endAtom) {
        int[] ringBonds = null;
        if (ringInfo.containsKey(startAtom)) {
            for (int[] ringBond : ringInfo.get(startAtom)) {
                if (ringBond[1] == endAtom || ringBond[2] == endAtom) {
                    ringBonds = new int[]{ringBond[1], ringBond[2]};
                    break;
                }
            }
        }
        return ringBonds;
    }

    /**
     * Returns true if this checker result allows the correction and false if it forbids it. This method returns false
     * when the structure has parity information and one of the atoms with a bond inside of a ring has a parity.
     *
     * @param acheckResult the check result to be tested
     * @param <T> the structure type
     * @return true if this checker result allows the correction, false if it forbids it
     */
    public static <T extends BasicStructure & Structure2D>
               boolean canFixChangeParity(AngleChecker.Result<T> acheckResult) {
        T structure = acheckResult.getStructure();
        // A structure without parity support can always be fixed.
        return !(structure instanceof StructureWithParity)
                       || !hasWedge((StructureWithParity)structure, acheckResult.getAtomsWithBondInsideOfRing());
    }

    /**
     * True as soon as one atom in the set has a global parity other than NONE; an empty set gives
     * false.
     */
    private static <T extends StructureWithParity> boolean hasWedge(T structure, BitSet atomsWithBondInsideRing) {
        for (int i = atomsWithBondInsideRing.nextSetBit(0); i > -1; i = atomsWithBondInsideRing.nextSetBit(i + 1)) {
            if (structure.getGlobalParity(i).value() != ParityValue.NONE) return true;
        }
        return false;
    }
}
