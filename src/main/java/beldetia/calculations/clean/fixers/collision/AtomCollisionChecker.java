/*
 * Finds every pair of atoms whose 2D locations lie closer than a minimum distance.
 * collectCollidingAtoms walks each unordered pair of atom indices once and records the close
 * pairs. It wraps them in a Result, which also builds the set of all atoms taking part in any
 * collision. check runs this with the default distance and passes only when no atom collides.
 */
package beldetia.calculations.clean.fixers.collision;

import beldetia.calculations.clean.fixers.interfaces.Checker;
import beldetia.calculations.clean.fixers.util.SetWithBitSet;
import beldetia.common.util.Pair;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class AtomCollisionChecker<T extends BasicStructure & Structure2D> implements Checker<T> {

    public static final double DEFAULT_MIN_DISTANCE = 0.5133333333333333;

    public static class Result<T extends BasicStructure & Structure2D> {
        private final T structure;
        private final Collection<Pair<Integer, Integer>> collidingAtomPairs;
        private final Set<Integer> allCollidingAtoms;

        public Result(T structure, Collection<Pair<Integer, Integer>> collidingAtomPairs) {
            this.structure = structure;
            this.collidingAtomPairs = collidingAtomPairs;
            // The set is sized by node count and holds atom indices; an atom found in several
            // colliding pairs is stored once.
            this.allCollidingAtoms = new SetWithBitSet(structure.getNodeCount());
            for (Pair<Integer,Integer> pair: this.collidingAtomPairs) {
                allCollidingAtoms.add(pair.left());
                allCollidingAtoms.add(pair.right());
            }
        }

        public Set<Integer> getInvalidAtoms() {
            return allCollidingAtoms;
        }

        public Collection<Pair<Integer, Integer>> getCollidingAtomPairs() {
            return collidingAtomPairs;
        }

        public T getStructure() {
            return structure;
        }
    }

    public static <T extends BasicStructure & Structure2D> Result<T> collectCollidingAtoms(T structure, double minDistance) {
        Collection<Pair<Integer, Integer>> collidingAtomPairs = new ArrayList<Pair<Integer, Integer>>();
        // Squaring the threshold once lets the loop compare squared distances and skip square
        // roots; for example, minDistance 0.5 gives 0.25, so two atoms 0.4 apart (0.16) collide.
        final double minDistanceSq = minDistance * minDistance;
        for (int i = 0; i < structure.getNodeCount(); ++i) {
            Point2D coord1 = structure.getLocation(i);
            // Starting j at i + 1 tests each unordered pair once and never an atom against itself,
            // so every stored pair has left < right.
            for (int j = i + 1; j < structure.getNodeCount(); ++j) {
                double distSq = coord1.distanceSq(structure.getLocation(j));
                // The comparison is strict, so atoms exactly minDistance apart are not reported.
                if (distSq < minDistanceSq) {
                    collidingAtomPairs.add(new Pair<Integer, Integer>(i, j));
                }
            }
        }
        return new Result<T>(structure, collidingAtomPairs);
    }

    @Override
    public boolean check(T structure) {
        // Passes only when the pair scan found nothing, since the invalid set is filled from the
        // pairs alone.
        return collectCollidingAtoms(structure, DEFAULT_MIN_DISTANCE).getInvalidAtoms().size() == 0;
    }
}
