package beldetia.calculations.clean.fixers.length;

import beldetia.calculations.clean.fixers.interfaces.BondCheckerResult;
import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.util.BitSet;
import java.util.Set;

/**
 * A bond length checker. It finds the bonds whose length differs from the expected one.
 */
public final class BondLengthChecker<T extends BasicStructure & Structure2D> implements Checker<T> {

    //2d length of the C-C average bonds
    private static final double CC_LENGTH = 1.54;
    /**
     * Compared with the squared length, so this marks bonds shorter than 0.1.
     */
    private static final double EPSILON_ZERO_LENGTH = 0.01;

    /**
     * {@link Result} stores all the information that has been received during the check.
     */
    public static final class Result<T extends BasicStructure & Structure2D> implements BondCheckerResult<T> {
        private final T structure;
        private final Set<Integer> invalidBonds;
        private final double expectedBondLength;
        private final BitSet zeroLengthBonds;

        private Result(T structure, Set<Integer> invalidBonds, double expectedBondLength, BitSet zeroLengthBonds) {
            this.structure = structure;
            this.invalidBonds = invalidBonds;
            this.expectedBondLength = expectedBondLength;
            this.zeroLengthBonds = zeroLengthBonds;
        }

        /**
         * Read by BondLengthFixer, which refuses to fix any result with a zero-length bond.
         */
        BitSet getZeroLengthBonds() {
            return zeroLengthBonds;
        }

        @Override
        public Set<Integer> getInvalidBonds() {
            return invalidBonds;
        }

        @Override
        public T getStructure() {
            return structure;
        }

        public double getExpectedBondLength() {
            return expectedBondLength;
        }
    }

    /**
     * Collects the bonds that has different length than the specified one. The bond will be stored in the checker result
     * if the difference between the square of the specified {@code expectedBondLength} and the bond length square
     * is bigger than 2 percent of the square of the specified {@code expectedBondLength}.
     */
    public static <T extends Structure2D & BasicStructure> Result<T> collectWrongConnectionLengths(T structure, double expectedBondLength) {
        Set<Integer> invalidBonds = new SetWithBitSet(structure.getConnectionCount());
        final double expectendBondLengthSquare = expectedBondLength * expectedBondLength;
        // The tolerance is 2% of the squared length. For 1.54 the square is 2.3716 and the
        // tolerance 0.0474, so lengths of about 1.5245 to 1.5553 pass.
        final double tolerance = 0.02 * expectendBondLengthSquare;
        BitSet zeroLengthBonds = new BitSet(structure.getConnectionCount());
        for (int i = 0; i < structure.getConnectionCount(); i++) {
            // a connection to a multi center could normally have a very tiny and a very long bond
            if (FixerUtil.isConnectedToMultiCenter(structure, i)) continue;
            double lengthSquare = FixerUtil.getBondLengthSquare(structure, i);
            // No continue follows, so for expected lengths above about 0.1 a zero-length bond is
            // also put in invalidBonds.
            if (lengthSquare < EPSILON_ZERO_LENGTH) {
                zeroLengthBonds.set(i);
            }
            if (Math.abs(lengthSquare - expectendBondLengthSquare) > tolerance) {
                invalidBonds.add(i);
            }
        }
        return new Result<T>(structure, invalidBonds, expectedBondLength, zeroLengthBonds);
    }

    @Override
    public boolean check(T structure) {
        // The plain check always uses the C-C length 1.54 as the expected length.
        return collectWrongConnectionLengths(structure, CC_LENGTH)
                    .getInvalidBonds().size() == 0;
    }

}
