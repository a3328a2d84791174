package beldetia.calculations.clean.fixers.length;

import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.Vector2D;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.BitSet;

/**
 * Static utility only; the constructor throws so the class cannot be instantiated.
 */
public final class BondLengthFixer {

    private BondLengthFixer() {
        throw new AssertionError();
    }

    /**
     * Applies movements on the structure to fix the wrong bond lengths and returns the corrected coordinates.
     * If the given result forbids the fix (see the check result and the
     * {@link #isFixPossible(BondLengthChecker.Result)} method)
     * then this method throws {@code UnsupportedOperationException}.
     *
     * @param bondCheckResult the result of the bond length check.
     * @throws UnsupportedOperationException if the fix is not possible with the given check result.
     * @param <T> the structure type
     * @return coordinates of the fixed structure.
     */
    public static <T extends BasicStructure & Structure2D>
            Point2D[] calculateCorrectCoordinates(BondLengthChecker.Result<T> bondCheckResult) {
        T structure = bondCheckResult.getStructure();
        Point2D[] coordinates = FixerUtil.getCoordinates(structure);
        // Any zero-length bond blocks the whole fix, because the translation vector divides by the
        // bond length.
        if (!isFixPossible(bondCheckResult)) {
            throw new UnsupportedOperationException("BondLengthFixer can not perform structure fix on the given checker result");
        }
        BitSet movedAtoms = new BitSet(structure.getNodeCount());
        // Bonds are fixed one after another on the shared array. Each vector is computed from the
        // structure's unchanged coordinates, not from points already moved.
        for (int bond: bondCheckResult.getInvalidBonds()) {
            // the translation vector is calculated and the translation is applied on the smaller side of the fragment
            int atomA = structure.getEndPoint1(bond);
            int atomB = structure.getEndPoint2(bond);
            // get two fragments
            BitSet frag1 = FixerUtil.getFragment(structure, atomA, bond);
            // the second fragment is the complement of the first one
            BitSet frag2 = new BitSet(structure.getNodeCount());
            frag2.set(0, structure.getNodeCount());
            frag2.andNot(frag1);
            Vector2D translationVector = getTranslationVector(structure, atomA, atomB, bondCheckResult.getExpectedBondLength());
            AffineTransform translation = new AffineTransform();
            // The side with fewer atoms is moved, using +v for atomA's side and -v for the other.
            // When both sides are the same size, frag2 moves.
            if (frag1.cardinality() < frag2.cardinality()) {
                translation.setToTranslation(translationVector.x, translationVector.y);
                translateFragmentPart(coordinates, frag1, translation);
                movedAtoms.or(frag1);
            } else {
                translation.setToTranslation(-translationVector.x, -translationVector.y);
                translateFragmentPart(coordinates, frag2, translation);
                movedAtoms.or(frag2);
            }
        }

        return coordinates;
    }

    private static void translateFragmentPart(Point2D[] coordinates, BitSet fragmentPart, AffineTransform transformation) {
        // now there just need to be a loop iterating over the bits with these atom indices and translate them
        for (int pos = fragmentPart.nextSetBit(0); pos >= 0; pos = fragmentPart.nextSetBit(pos + 1)) {
            // The same point is passed as source and destination, so it is moved in place inside
            // coordinates.
            transformation.transform(coordinates[pos], coordinates[pos]);
        }
    }

    /**
     * Returns the translation vector along the bond that makes the bond length equal to the expected one. The
     * calculation uses the original coordinates of the structure.
     */
    private static <T extends BasicStructure & Structure2D> Vector2D getTranslationVector(T structure,
            Integer atomA, Integer atomB, double expectedBondLength) {
        return getTranslationVector(new Vector2D(structure.getLocation(atomA)), new Vector2D(structure.getLocation(atomB)), expectedBondLength);
    }

    /**
     * The factor is 1 - expected/current. For example, a length of 2.0 with 1.5 expected gives
     * 0.25, a quarter of the bond, which is the 0.5 excess. A bond that is too short gives a
     * negative factor and so the opposite direction.
     */
    private static Vector2D getTranslationVector(Vector2D atomA, Vector2D atomB, double expectedBondLength) {
        Vector2D bondVector = new Vector2D(atomA, atomB);
        double bondLength = atomA.distance(atomB);
        // This is an alias, not a copy: bondVector is scaled in place and returned.
        Vector2D translationVector = bondVector;
        // the translationVector according to the current coordinate should be entirely in the bondVector direction
        translationVector.x *= (1 - (expectedBondLength/(double)bondLength));
        translationVector.y *= (1 - (expectedBondLength/(double)bondLength));
        return translationVector;
    }

    /**
     * Returns true if this checker result allows the correction and false if it forbids it.
     * @param checkResult the result to be tested
     * @param <T> the structure type
     * @return true if this result does not contain a zero length bond, that is it can be corrected with this class
     */
    public static <T extends BasicStructure & Structure2D>
               boolean isFixPossible(BondLengthChecker.Result<T> checkResult) {
        // A bond of length zero would divide by zero in the translation vector and gives no
        // direction to move along.
        return checkResult.getZeroLengthBonds().isEmpty();
    }
}
