/*
 * Moves and, if needed, mirrors a cleaned 2D molecule so that one chosen fragment lands back on
 * its original atom coordinates. The public static entry checks its inputs, then a private
 * instance picks the greatest fragment by Fragment.compareTo and chooses three reference atoms
 * from its bonds, or from its largest ring when it has rings. It then applies a flip, a rotation
 * and a translation to the shared result locations. transformationBase must be filled before
 * transformToFitNicePart runs, since the flip test and both superimposing steps read it.
 */
package beldetia.calculations.clean.fixers.transformer;

import beldetia.calculations.clean.fixers.util.Vector2D;
import beldetia.struc.interfaces.chemicalgraph.BasicStructure;
import beldetia.struc.interfaces.chemicalgraph.Structure2D;

import com.google.common.primitives.Ints;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Iterator;

public final class WholeMoleculeTransformer<T extends BasicStructure & Structure2D> {

    /**
     * Two unit vectors whose dot product has absolute value 0.99 or more count as lying on one
     * line, about 8 degrees from parallel or antiparallel.
     */
    private static final double PARALLEL_VECTOR_COSINE = 0.99;

    private final Point2D[] originalAtomLocations;
    private T cleanedMolecule;
    private Collection<Fragment> niceParts;

    /**
     * Holds the two endpoints of a reference bond and a third atom off their line, or -1 in the
     * third slot when none was found.
     */
    int[] transformationBase = new int[3];

    /**
     * The result of this transformation is the updated atom locations of the cleaned molecule.
     */
    WholeMoleculeTransformer<T>.TransformationResult result = new TransformationResult();

    public class TransformationResult {
        private boolean isFlipped = false;
        private Point2D[] transformedLocations;

        public Point2D[] getTransformedAtomLocations() {
            return transformedLocations;
        }

        public boolean isFlipped() {
            return isFlipped;
        }
    }

    private WholeMoleculeTransformer(T cleanedMolecule, Point2D[] originalAtomLocations, Collection<Fragment> fragments) {
        this.cleanedMolecule = cleanedMolecule;
        this.originalAtomLocations = originalAtomLocations;

        // Starts from the cleaned layout; every later transform rewrites the points in this array
        // in place.
        result.transformedLocations = new Point2D[cleanedMolecule.getNodeCount()];
        this.niceParts = fragments;
        for(int i = 0; i < cleanedMolecule.getNodeCount(); i++){
            result.transformedLocations[i] = cleanedMolecule.getLocation(i);
        }
    }

    /**
     * Will try to transform the molecule in a way that one of the <i>safe</i> parts
     * (i.e. parts of the molecule that remained unchanged during the cleaning - except for a potential rotation/translation/flip)
     * will match the original layout. The safe part chosen for the fit will be the bigger ring if there was a least one ring
     * in the given fragments, otherwise the largest connected fragment by number of bonds.
     * Note that if the molecule contains multiple safe parts, we can't ensure that all of them were match up with the original.
     * @param cleanedMolecule A clean 2D molecule
     * @param initialAtomLocations original atom locations
     * @param fragments the division of the molecule to fragments. Fragments that contains at least one ring should be registered during the fragmentation
     * @return the updated atom positions
     */
     public static <T extends BasicStructure & Structure2D> WholeMoleculeTransformer<T>.TransformationResult transformToFitOriginalPosition(T cleanedMolecule, Point2D[] initialAtomLocations, Collection<Fragment> fragments) {
         if (initialAtomLocations.length != cleanedMolecule.getNodeCount()) {
             throw new IllegalArgumentException("Number of given atom locations does not match number of atoms in the molecule.");
         }
         if(fragments.size() == 0){
             throw new UnsupportedOperationException("There should be at least one part of the moleculethat remained the same (except for translation, rotation and flip) to find a fit.");
         }
         return new WholeMoleculeTransformer<T>(cleanedMolecule, initialAtomLocations, fragments).transformToFitOriginalPosition();
    }

    private WholeMoleculeTransformer<T>.TransformationResult transformToFitOriginalPosition() {
        Fragment biggestPart = findMax(niceParts);
        findAtomTripletForTransformationBase(biggestPart);
        transformToFitNicePart();
        return result;
    }

    /**
     * Returns the first fragment that no later one exceeds, since only a strictly greater
     * comparison replaces it; the caller's non-empty check keeps next() from failing.
     */
    private Fragment findMax(Collection<Fragment> list) {
        Iterator<Fragment> nicePartsIterator = list.iterator();
        Fragment maxList = nicePartsIterator.next();
        while(nicePartsIterator.hasNext()){
            Fragment tmp = nicePartsIterator.next();
            if(tmp.compareTo(maxList) > 0){
                maxList = tmp;
            }
        }
        return maxList;
    }

    private Point2D[] transformToFitNicePart() {

        // Mirroring about the x axis comes first, so rotation and translation are computed from
        // the already mirrored points.
        if (isBaseTripletFlipped()) {
            result.isFlipped = true;
            AffineTransform flip = AffineTransform.getScaleInstance(1, -1);
            flip.transform(result.transformedLocations, 0, result.transformedLocations, 0, result.transformedLocations.length);
        }

        // translate is concatenated after rotate, so each point is shifted first and rotated
        // second. The shift puts reference atom one on its original spot, and rotating about that
        // spot leaves it there.
        AffineTransform superimpose = new AffineTransform();
        setRotation(superimpose);
        setTranslation(superimpose);

        superimpose.transform(result.transformedLocations, 0, result.transformedLocations, 0, result.transformedLocations.length);

        return result.transformedLocations;
    }

    /**
     * Offset that moves reference atom one from its current, possibly mirrored, position onto its
     * original one; e.g. moving from (2,3) to (5,1) gives (3,-2).
     */
    private void setTranslation(AffineTransform transformToSuperimpose) {
        int i = transformationBase[0];
        Point2D transformedAtom = result.transformedLocations[i];
        Point2D originalAtom = originalAtomLocations[i];
        transformToSuperimpose.translate(originalAtom.getX() - transformedAtom.getX(), originalAtom.getY() - transformedAtom.getY());
    }

    /**
     * Turns by the angle Vector2D.getAngle returns between the current and the original direction
     * of the reference bond, pivoting on original atom one.
     */
    private void setRotation(AffineTransform transformToSuperimpose) {
        int i1 = transformationBase[0];
        int i2 = transformationBase[1];

        Point2D originalAtom1 = originalAtomLocations[i1];
        Point2D originalAtom2 = originalAtomLocations[i2];
        Point2D transformedAtom1 = result.transformedLocations[i1];
        Point2D transformedAtom2 = result.transformedLocations[i2];

        Vector2D desiredOrientation = new Vector2D(originalAtom2.getX() - originalAtom1.getX(), originalAtom2.getY() - originalAtom1.getY());
        Vector2D currentOrientation = new Vector2D(transformedAtom2.getX() - transformedAtom1.getX(), transformedAtom2.getY() - transformedAtom1.getY());

        transformToSuperimpose.rotate(Vector2D.getAngle(currentOrientation, desiredOrientation), originalAtom1.getX(), originalAtom1.getY());
    }

    /**
     * Ringed fragments take their reference atoms from the largest ring's bonds, others from all
     * their bonds. Both paths need at least one bond, which Fragmenter guarantees for the
     * fragments it builds.
     */
    private void findAtomTripletForTransformationBase(Fragment bitSet) {
        int[][] rings = bitSet.getRings();
        if (rings.length > 0) {
            findTripletInBiggestRing(rings);
        } else {
            Collection<Integer> bonds = bitSet.getBondReferences();
            findTripletInNotAlignedBonds(bonds);
        }
    }

    private void findTripletInBiggestRing(int[][] rings) {
        int[] ring = selectBiggestRing(rings);
        findTripletInNotAlignedBonds(Ints.asList(ring));
    }

    /**
     * Picks the ring with the most bonds; on ties the earliest ring is kept.
     */
    private int[] selectBiggestRing(int[][] rings) {
        int[] ringWithLongestEdge = rings[0];
        for (int i = 1; i < rings.length; i++) {
            if (rings[i].length > ringWithLongestEdge.length) {
                ringWithLongestEdge = rings[i];
            }
        }
        return ringWithLongestEdge;
    }

    /**
     * Find a point that is not in the same line with the atoms connected to the connection, i.e. the angle is neither 0 nor 180.
     */
    private void findTripletInNotAlignedBonds(Collection<Integer> bonds) {
        // The first bond's endpoints form the base pair. Later bonds are scanned in iteration
        // order until one of their endpoints lies off that pair's line, and endpoint one is tried
        // before endpoint two.
        Iterator<Integer> b = bonds.iterator();
        int n = b.next();
        transformationBase[0] = cleanedMolecule.getEndPoint1(n);
        transformationBase[1] = cleanedMolecule.getEndPoint2(n);
        // -1 marks that no third atom has been found; if it stays so, isBaseTripletFlipped reports
        // no flip.
        transformationBase[2] = -1;

        while (b.hasNext() && transformationBase[2] < 0) {
            n = b.next();
            int one = cleanedMolecule.getEndPoint1(n);
            int two = cleanedMolecule.getEndPoint2(n);
            if (isNotAligned(one, transformationBase[0], transformationBase[1])) {
                transformationBase[2] = one;
            } else {
                if (isNotAligned(two, transformationBase[0], transformationBase[1])) {
                    transformationBase[2] = two;
                }
            }
        }
    }

    private boolean isNotAligned(int atom, int i1, int i2) {
        // An endpoint of the base bond cannot serve as the third atom.
        if (atom == i1 || atom == i2) {
            return false;
        }
        Point2D p = cleanedMolecule.getLocation(atom);
        Point2D p1 = cleanedMolecule.getLocation(i1);
        Point2D p2 = cleanedMolecule.getLocation(i2);
        Vector2D v1 = new Vector2D(p.getX() - p1.getX(), p.getY() - p1.getY());
        Vector2D v2 = new Vector2D(p.getX() - p2.getX(), p.getY() - p2.getY());
        double l1 = v1.length();
        double l2 = v2.length();
        // A zero vector means the atom sits on a base atom's position, which gives no direction to
        // test.
        if (l1 == 0 || l2 == 0) {
            return false;
        }
        v1.multiply(1 / l1);
        v2.multiply(1 / l2);
        return Math.abs(Vector2D.dotProduct(v1, v2)) < PARALLEL_VECTOR_COSINE;
    }

    private boolean isBaseTripletFlipped() {
        // Without a third atom the handedness cannot be compared, so the layout is left
        // unmirrored.
        if (transformationBase[2] < 0) {
            return false;
        }
        int i1 = transformationBase[0];
        int i2 = transformationBase[1];
        int i3 = transformationBase[2];

        double originalOrientation = getCrossProductOrientation(originalAtomLocations[i1], originalAtomLocations[i2], originalAtomLocations[i3]);
        double transformedOrientation = getCrossProductOrientation(result.transformedLocations[i1], result.transformedLocations[i2], result.transformedLocations[i3]);
        // Opposite signs mean the triplet runs clockwise in one layout and counterclockwise in the
        // other, which no rotation can undo.
        return Math.signum(originalOrientation) != Math.signum(transformedOrientation);
    }

    /**
     * Returns the z component of (p1 - p2) x (p1 - p3); e.g. p1=(0,0), p2=(-1,0), p3=(0,-1) gives
     * v1=(1,0), v2=(0,1) and a result of 1.
     */
    private double getCrossProductOrientation(Point2D p1, Point2D p2, Point2D p3) {
        Vector2D v1 = new Vector2D(p1.getX() - p2.getX(), p1.getY() - p2.getY());
        Vector2D v2 = new Vector2D(p1.getX() - p3.getX(), p1.getY() - p3.getY());
        return v1.getX() * v2.getY() - v1.getY() * v2.getX();
    }

}
