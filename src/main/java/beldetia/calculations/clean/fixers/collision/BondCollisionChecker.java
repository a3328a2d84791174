/*
 * Detects pairs of bonds whose drawn segments come closer than a minimum distance.
 * collectCollidingBonds tests each unordered pair of connection indices once through
 * areCollidingBonds. That method skips bonds that share an atom and otherwise measures the
 * segment-to-segment distance with GeomUtil. The colliding pairs go into a Result, which also
 * gathers the set of every bond involved. check applies the default distance and passes only when
 * no bond collides.
 */
package beldetia.calculations.clean.fixers.collision;

import beldetia.calculations.clean.fixers.interfaces.BondCheckerResult;
import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.common.util.Pair;
import beldetia.core.util.GeomUtil;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class BondCollisionChecker<T extends BasicStructure & Structure2D> implements Checker<T> {

    public static final double DEFAULT_MIN_DISTANCE = 0.5133333333333333;


    /**
     * {@link Result} stores all the information that has been received during the check.
     */
    public static class Result<T extends BasicStructure & Structure2D> implements BondCheckerResult<T> {
        private final T structure;
        private final Collection<Pair<Integer, Integer>> collidingBondPairs;
        private Set<Integer> allCollidingBonds;

        public Result(T structure, Collection<Pair<Integer, Integer>> collidingBondPairs) {
            this.structure = structure;
            this.collidingBondPairs = collidingBondPairs;
            // Sized by connection count because it holds bond indices rather than atoms; a bond
            // that appears in several pairs is stored once.
            this.allCollidingBonds = new SetWithBitSet(structure.getConnectionCount());
            for (Pair<Integer,Integer> pair: this.collidingBondPairs) {
                allCollidingBonds.add(pair.left());
                allCollidingBonds.add(pair.right());
            }
        }

        @Override
        public Set<Integer> getInvalidBonds() {
            return allCollidingBonds;
        }

        public Collection<Pair<Integer, Integer>> getCollidingBondPairs() {
            return collidingBondPairs;
        }

        @Override
        public T getStructure() {
            return structure;
        }
    }

    /**
     * Collects the bonds that are colliding with each other, that is to say, these bonds had less distance between
     * each other than the specified {@code minDistance} parameter.
     */
    public static <T extends BasicStructure & Structure2D> Result<T> collectCollidingBonds(T structure, double minDistance) {
        Collection<Pair<Integer, Integer>> collidingBondPairs = new ArrayList<Pair<Integer, Integer>>();
        for (int i = 0; i < structure.getConnectionCount(); ++i) {
            // Starting j at i + 1 compares each pair of bonds once and never a bond with itself,
            // so each pair has left < right.
            for (int j = i + 1; j < structure.getConnectionCount(); ++j) {
                if (areCollidingBonds(structure, i, j, minDistance)) {
                    collidingBondPairs.add(new Pair<Integer, Integer>(i, j));
                }
            }
        }
        return new Result<T>(structure, collidingBondPairs);
    }

    private static <T extends BasicStructure & Structure2D> boolean areCollidingBonds(T structure, int connectionIndex1,
            int connectionIndex2, double minDistance) {
        // test if the bonds have a common atom
        int ep11 = structure.getEndPoint1(connectionIndex1), ep12 = structure.getEndPoint2(connectionIndex1);
        int ep21 = structure.getEndPoint1(connectionIndex2), ep22 = structure.getEndPoint2(connectionIndex2);
        // Bonds meeting at a common atom touch there, so their segment distance is zero; without
        // this test every pair of adjacent bonds would be reported as colliding.
        if (ep11 == ep21 || ep11 == ep22 || ep12 == ep21 || ep12 == ep22) {
            return false;
        }
        // Unlike the atom checker, the plain distance is compared, not its square; the test is
        // strict, so bonds exactly minDistance apart pass.
        double dist = GeomUtil.dist2DSegmentToSegment(structure.getLocation(ep11),
                structure.getLocation(ep12), structure.getLocation(ep21), structure.getLocation(ep22));
        return dist < minDistance;
    }

    @Override
    public boolean check(T structure) {
        // Passes only when no pair of bonds was found.
        return collectCollidingBonds(structure, DEFAULT_MIN_DISTANCE).getInvalidBonds().size() == 0;
    }
}
