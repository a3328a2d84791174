package beldetia.calculations.clean.fixers.util;

import beldetia.struc.BondType;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Graph;
import beldetia.struc.interfaces.chemicalgraph.RingSearch;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Collection;
import java.util.Queue;

/**
 *  Utilities used in structure fixers.
 */
public final class FixerUtil {

    /** Atomic number of the pseudo atom representing a multicenter. */
    private static final int MULTICENTER_ATOMIC_NUMBER = 137;

    /**
     *  Forces {@code FixerUtil} to be a non-instantiatable utility class.
     */
    private FixerUtil() {
        // Blocks instantiation through reflection as well, since the private constructor alone
        // does not stop it.
        throw new AssertionError();
    }

    /**
     * Returns the atoms of the fragment which the specified atom belongs to (after breaking the connectivity).
     * A fragment is maximal connected substructure of the molecule.
     * @param molecule The molecule.
     * @param atom An atom in {@code molecule}.
     * @param brokenBonds The bonds to be ignored, typically bonds departing from {@code atom}.
     * @return The atoms of the fragment which contains atom {@code atom} as a bitset.
     */
    public static BitSet getFragment(BasicStructure molecule, final int atom, final int... brokenBonds) {
        // Breadth-first walk that never crosses a bond in brokenBonds. The start atom is always in
        // the result, even when it has no other bonds.
        BitSet fragment = new BitSet(molecule.getNodeCount());
        Queue<Integer> atomQueue = new ArrayDeque<Integer>();
        atomQueue.add(atom);
        BitSet rotatedBonds = new BitSet(molecule.getConnectionCount());
        fillBitSet(rotatedBonds, brokenBonds);
        while (!atomQueue.isEmpty()) {
            Integer parentAtom = atomQueue.poll();
            for (Integer bond : molecule.getConnectionIndexes(parentAtom)) {
                // Each bond is crossed at most once, so the walk ends even in rings. A ring atom
                // may be queued twice, which is harmless because setting its bit again changes
                // nothing.
                if (!rotatedBonds.get(bond)) {
                    if (molecule.getEndPoint1(bond) == parentAtom) {
                        atomQueue.add(molecule.getEndPoint2(bond));
                    } else {
                        atomQueue.add(molecule.getEndPoint1(bond));
                    }
                    // Marking the bond stops the walk from crossing it back from the neighbour's
                    // side.
                    rotatedBonds.set(bond);
                }
            }
            fragment.set(parentAtom);
        }
        return fragment;
    }

    /**
     * Transforms all of the specified {@code point2Ds} with the specified {@code transformation}.
     *
     * @param point2Ds The coordinates to be transformed.
     * @param transformation The affine-transformation.
     */
    public static void transform(final Collection<Point2D> point2Ds,
                                         final AffineTransform transformation) {
        for (Point2D point2D : point2Ds) {
            // The source and destination are the same object, so every point in the collection is
            // changed in place.
            transformation.transform(point2D, point2D);
        }
    }

    /**
     * Gets a copy of atomic coordinates of the specified {@code structure}.
     * @param structure A structure-graph.
     * @param <T> The type of structure-graph.
     * @return The vertex locations indexed by node indices.
     */
    public static <T extends BasicStructure & Structure2D>
     Point2D[] getCoordinates(final T structure) {
        Point2D[] coordinates = new Point2D[structure.getNodeCount()];
        for (int atomIdx = 0; atomIdx < coordinates.length; atomIdx++) {
            coordinates[atomIdx] = structure.getLocation(atomIdx);
        }
        return coordinates;
    }

    /**
     * Returns index of the atom in the {@code structure} which is connected to the specified atom
     * with the specified bond.
     * 
     * @param structure A graph.
     * @param bond A bond in {@code structure}.
     * @param atom An atom index in {@code structure} connected by {@code bond}.
     * @return The other atom which is connected with {@code bond}. In case the graph does not
     * contain the specified parameters, it returns an invalid, negative atom index.
     * @param <T> The type of component.
     */
    public static <T extends BasicStructure> int getOtherAtom(final T structure,
                                                              final int bond, final int atom) {
        int endAtom1 = structure.getEndPoint1(bond);
        int endAtom2 = structure.getEndPoint2(bond);
        if (endAtom1 == atom) {
            return endAtom2;
        } else if (endAtom2 == atom) {
            return endAtom1;
        }
        // The same -1 is returned whether the bond is absent or the atom is not one of its end
        // points.
        return -1;
    }

    /**
     * Sets the specified {@code bit}s of the bitset.
     * @param bits A collection of bit index.
     * @param bitset The bitset in which the bits are set.
     */
    public static void fillBitSet(final BitSet bitset, final int... bits) {
        for (int rotatedBond : bits) {
            bitset.set(rotatedBond);
        }
    }

    /**
     * Returns the the other, non-specified bond among the two bonds which are connected to the
     * specified {@code atom} and forms part of ring.
     * @param molecule The molecular graph.
     * @param ringBond A ring-bond connected to {@code atom}.
     * @param atom The central atom of the two bonds.
     * @param ringBonds The bonds which are members of a ring.
     * @param <T> The type of structure-graph.
     * @return The other ring-bond which is connected to atom. In case, one of the input arguments
     * invalid, as the graph does not contain the specified bond-atom pair, this function throws an
     * exception.
     */
    public static <T extends BasicStructure & RingSearch>
    int getOtherRingBondOfAtom(final T molecule, final int ringBond,
                                final int atom, final BitSet ringBonds) {
            // Returns the first ring bond in connection order other than ringBond. On an atom
            // shared by fused rings this is just one of several candidates.
            for (int bond : molecule.getConnectionIndexes(atom)) {
                if (ringBonds.get(bond) && bond != ringBond) {
                    return bond;
                }
            }
            // Also thrown when ringBond is the only ring bond of the atom.
            throw new IllegalArgumentException(
                    "Every atom has to have two bonds in a ring");
    }

    /**
     * Returns the length of the specified bond squared.
     * @param molecule The graph what contains the specified bond.
     * @param bond The bond in the non-negative index in the specified {@code molecule}.
     * @param <T> The type of structure-graph.
     * @return The length of the specified bond squared.
     */
    public static <T extends Structure2D & BasicStructure>
    double getBondLengthSquare(final T molecule, final int bond) {
        // Squared distance skips the square root, so callers must compare it with squared lengths.
        return molecule.getLocation(molecule.getEndPoint1(bond))
                .distanceSq(molecule.getLocation(molecule.getEndPoint2(bond)));
    }

    /**
     * True when either end of the bond is a multicenter pseudo atom.
     */
    public static <T extends Structure2D & BasicStructure> boolean isConnectedToMultiCenter(
            final T molecule, final int bond) {
        if (molecule.getAtomicNumber(molecule.getEndPoint1(bond))
                == MULTICENTER_ATOMIC_NUMBER) {
            return true;
        }
        if (molecule.getAtomicNumber(molecule.getEndPoint2(bond))
                == MULTICENTER_ATOMIC_NUMBER) {
            return true;
        }
        return false;
    }

    /**
     * True for the multicenter pseudo atom itself or for any direct neighbour of it.
     */
    public static <T extends Structure2D & BasicStructure> boolean isRelatedToMultiCenter(
            final T molecule, final int atom) {
        if (molecule.getAtomicNumber(atom) == MULTICENTER_ATOMIC_NUMBER) {
            return true;
        }
        for (int nb : molecule.getNeighbors(atom)) {
            if (molecule.getAtomicNumber(nb) == MULTICENTER_ATOMIC_NUMBER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only 2D structures qualify. Any coordinate bond, or a multicenter S-group on a Molecule,
     * excludes the structure. The instanceof test runs before the cast.
     */
    public static boolean isFixableMolecule(final MoleculeGraph molecule) {
        return molecule.getDim() == 2
                && !hasCoordinateBond(molecule)
                && !(molecule instanceof Molecule && hasMulticenterSgroup((Molecule) molecule));
    }

    private static boolean hasCoordinateBond(final MoleculeGraph molecule) {
        for (MolBond mbond : molecule.getBondArray()) {
            if (mbond.getBondType() == BondType.COORDINATE) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMulticenterSgroup(final Molecule molecule) {
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof MulticenterSgroup) {
                return true;
            }
        }
        return false;
    }

    public static int[] getParities(MoleculeGraph moleculeGraph) {
        // The array is sized from the graph union's atom count, but each parity is read by index
        // from moleculeGraph itself.
        int[] parities = new int[moleculeGraph.getGraphUnion().getAtomCount()];
        for (int i = 0; i < parities.length; i++) {
            parities[i] = moleculeGraph.getParity(i);
        }
        return parities;
    }

}
