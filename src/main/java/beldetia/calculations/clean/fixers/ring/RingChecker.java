package beldetia.calculations.clean.fixers.ring;

import beldetia.calculations.clean.fixers.interfaces.BondCheckerResult;
import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.common.util.IntVector;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Checks ring bond lengths against an expected length. Only SSSR ring bonds are visited, so bonds
 * outside rings are never reported.
 */
public final class RingChecker<T extends BasicStructure & Structure2D & RingSearch> implements Checker<T> {

    private final static double DEFAULT_LENGTH = 1.54;
    private final static double EPSILON_ZERO_LENGTH = 0.01;

    @Override
    public boolean check(T structure) {
        // True only when no SSSR ring bond deviates from DEFAULT_LENGTH beyond the tolerance used
        // in collectWrongRings.
        return collectWrongRings(structure, DEFAULT_LENGTH).getInvalidBonds().isEmpty();
    }

    /**
     * Check the bonds of all existing rings of the structure, and detect if their length differs from the expected connection length.
     * Only bonds that belong to rings are considered.
     * @param structure the analyzed structure. It should have coordinates already calculated.
     * @param expectedConnectionLength the expected connection length. Only bonds that have a different length are returned
     * @return the capsulated calculation result.
     */
    public static <T extends BasicStructure & Structure2D & RingSearch> Result<T> collectWrongRings(T structure,
        double expectedConnectionLength) {
        // Lengths are compared squared, so no square root is taken per bond. The tolerance is 4%
        // of the squared length, about ±2% of the length: for 1.54 the square is 2.3716 and
        // epsilon is about 0.0949, so lengths from about 1.509 to 1.571 pass.
        double expectedLengthSquare = Math.pow(expectedConnectionLength, 2);
        double epsilon = 0.04 * expectedLengthSquare;

        Set<Integer> wrongBonds = new SetWithBitSet(structure.getConnectionCount());
        BitSet zeroLengthBonds = new BitSet(structure.getConnectionCount());
        Map<Integer, Integer> ringsWithoutReferenceBond = new HashMap<>();
        Map<Integer, Integer> ringsAndNumberOfFusedBonds = new HashMap<>();

        // These ring indexes must match the ones in findFusedBonds, which reads the same SSSR
        // array.
        BitSet[] SSSRBonds = structure.getSSSRBondsAsBitSet();
        Map<Integer, IntVector> fusedBonds = findFusedBonds(structure);

        for (int i = 0; i < SSSRBonds.length; i++) {
            boolean hasAbnormalBond = false;
            BitSet ring = SSSRBonds[i];
            int firstNormalBond = -1;
            int numberOfFusedBonds = 0;
            for (int bond = ring.nextSetBit(0); bond >= 0; bond = ring.nextSetBit(bond + 1)) {
                double distance = FixerUtil.getBondLengthSquare(structure, bond);
                // Every fused bond overwrites the reference, so it ends as the highest-index fused
                // bond of the ring. Without fused bonds it stays the lowest-index bond. The
                // reference bond's own length is not checked here.
                if (fusedBonds.containsKey(bond)) {
                    //atomic coordinates might be accidentally correct for a fused bond
                    numberOfFusedBonds++;
                    firstNormalBond = bond;
                } else {
                    if (firstNormalBond == -1) {
                        firstNormalBond = bond;
                    }
                }

                if (Math.abs(distance - expectedLengthSquare) > epsilon) {
                    wrongBonds.add(bond);
                    hasAbnormalBond = true;

                    // The threshold applies to the squared length, so it flags bonds shorter than
                    // 0.1. Only bonds already out of tolerance can be flagged.
                    if (distance < EPSILON_ZERO_LENGTH) {
                        //very high values are normal, since the distance is the square of the length
                        zeroLengthBonds.set(bond);
                    }
                }
            }

            // Only rings with a wrong bond get entries, and both maps always receive the same
            // keys. The reference is never -1 here, because any ring with a bond sets it.
            if (hasAbnormalBond) {
                ringsWithoutReferenceBond.put(i, firstNormalBond);
                ringsAndNumberOfFusedBonds.put(i, numberOfFusedBonds);
            }
        }

        return new Result<>(structure, expectedConnectionLength, ringsWithoutReferenceBond,
            fusedBonds, ringsAndNumberOfFusedBonds, wrongBonds, zeroLengthBonds);
    }

    //find out which bonds are the part of more than one ring
    private static <T extends BasicStructure & Structure2D & RingSearch> Map<Integer, IntVector> findFusedBonds(T structure) {
        Map<Integer, IntVector> ringsWithFusedBonds = new HashMap<>();
        BitSet[] SSRBonds = structure.getSSSRBondsAsBitSet();
        BitSet fusedBonds = new BitSet(structure.getConnectionCount());
        BitSet sumRingBonds = new BitSet(structure.getConnectionCount());
        for (BitSet ring : SSRBonds) {
            // A bond is marked as fused when it occurs in a ring after already being seen in an
            // earlier one, whatever the number of rings sharing it.
            BitSet sharedBonds = (BitSet) ring.clone();
            sharedBonds.and(sumRingBonds);
            fusedBonds.or(sharedBonds);
            sumRingBonds.or(ring);
        }
        // Without shared bonds the returned map stays empty.
        if (!fusedBonds.isEmpty()) {
            for (int i = 0; i < SSRBonds.length; i++) {
                // Cloned because and() modifies the set it is called on, which would alter the
                // SSSR ring itself.
                BitSet fusedBondsOfRing = (BitSet) SSRBonds[i].clone();
                fusedBondsOfRing.and(fusedBonds);//keep fused items only
                for (int bond = fusedBondsOfRing.nextSetBit(0); bond >= 0; bond = fusedBondsOfRing.nextSetBit(bond + 1)) {
                    // Ring indexes are appended in ascending order, since rings are visited by
                    // index.
                    addRingIndex(ringsWithFusedBonds, bond, i);
                }
            }
        }
        return ringsWithFusedBonds;
    }

    private static void addRingIndex(Map<Integer, IntVector> ringIndexMap, int bond, int ring) {
        IntVector rings = ringIndexMap.get(bond);
        if (rings == null) {
            rings = new IntVector();
            ringIndexMap.put(bond, rings);
        }
        rings.add(ring);
    }

    public static final class Result<T extends BasicStructure & Structure2D & RingSearch> implements BondCheckerResult<T> {

        private final T structure;
        private final double expectedConnectionLength;
        //key: index of a ring having a bond with wrong length, value: the reference bond of the ring
        //(the last fused bond of the ring if it has any, else its first bond)
        private final Map<Integer, Integer> referenceBonds;
        private final Map<Integer, IntVector> fusedBonds;
        private final Map<Integer, Integer> fusedBondCounts;
        private final Set<Integer> invalidBonds;
        private final BitSet zeroLengthBonds;

        /**
         * The given maps and sets are kept without copying, and the getters hand out these same
         * objects.
         */
        Result(T structure, double expectedConnectionLength, Map<Integer, Integer> ringsWithoutReferenceBond,
            Map<Integer, IntVector> fusedBonds, Map<Integer, Integer> ringsAndNumberOfFusedBonds,
            Set<Integer> wrongBonds, BitSet zeroLengthBonds) {
            this.structure = structure;
            this.expectedConnectionLength = expectedConnectionLength;
            this.referenceBonds = ringsWithoutReferenceBond;
            this.fusedBonds = fusedBonds;
            this.fusedBondCounts = ringsAndNumberOfFusedBonds;
            this.invalidBonds = wrongBonds;
            this.zeroLengthBonds = zeroLengthBonds;
        }

        @Override
        public Set<Integer> getInvalidBonds() {
            return invalidBonds;
        }

        Map<Integer, Integer> getReferenceBonds() {
            return referenceBonds;
        }

        public double getExpectedConnectionLength() {
            return expectedConnectionLength;
        }

        @Override
        public T getStructure() {
            return structure;
        }

        BitSet getZeroLengthBonds() {
            return zeroLengthBonds;
        }

        Map<Integer, IntVector> getFusedBonds() {
            return fusedBonds;
        }

        Map<Integer, Integer> getFusedBondCounts() {
            return fusedBondCounts;
        }
    }

}
