package beldetia.marvin.modules.reaction;

import beldetia.common.util.IntVector;
import beldetia.core.builders.ReactionBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.util.moleculeutil.RxnMoleculeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Fuses fragments on one side of a reaction until that side has at most one component more than
 * its plus signs. For example, 2 plus signs allow 3 components.
 */
class ReactionComponentMerger {
    private Molecule[] molecules;
    private List<DPoint3> plusSignPositions;
    /** A list of component boxes.  */
    private List<ComponentBox> boxes;

    private static class Box {
        DPoint3 min, max;

        Box(DPoint3 min, DPoint3 max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Bounds are inclusive, so a plus sign lying exactly on a face counts as inside.
         */
        boolean contains(DPoint3 p) {
            return p.x >= min.x && p.x <= max.x &&
                        p.y >= min.y && p.y <= max.y &&
                        p.z >= min.z && p.z <= max.z;
        }

        static Box getEnclosingBox(Box bb1, Box bb2) {
            double x0 = Math.min(bb1.min.x, bb2.min.x);
            double y0 = Math.min(bb1.min.y, bb2.min.y);
            double z0 = Math.min(bb1.min.z, bb2.min.z);
            double x1 = Math.max(bb1.max.x, bb2.max.x);
            double y1 = Math.max(bb1.max.y, bb2.max.y);
            double z1 = Math.max(bb1.max.z, bb2.max.z);
            return new Box(new DPoint3(x0, y0, z0), new DPoint3(x1, y1, z1));
        }
    }

    private class ComponentBox {
        /** The enclosing box of the components.  */
        Box box;
        /** The indices of the components enclosed by the box.  */
        IntVector atomIndices;
        /** The total count of the atoms in the components enclosed by the box.  */
        int atomCount;

        ComponentBox(Box box, int index) {
            this.box = box;
            atomIndices = new IntVector();
            atomIndices.add(index);
            // atomIndices holds indices into molecules, while atomCount sums the atoms of those
            // molecules.
            atomCount = molecules[index].getAtomCount();
        }

        /**
         * Calculates the square of the shortest distance between two enclosing boxes.
         */
        double distanceTo(ComponentBox otherBox) {
            double xDelta = 0, yDelta = 0, zDelta = 0;
            DPoint3 thisMin = box.min;
            DPoint3 thisMax = box.max;
            DPoint3 otherMin = otherBox.box.min;
            DPoint3 otherMax = otherBox.box.max;
            // On each axis the gap is zero when the projections overlap. For example, x ranges
            // [0,2] and [5,6] give xDelta 3; with a y gap of 4 and no z gap the result is 25.
            if (thisMin.x > otherMax.x) {
                xDelta = thisMin.x - otherMax.x;
            } else {
                if (otherMin.x > thisMax.x) {
                    xDelta = otherMin.x - thisMax.x;
                }
            }
            if (thisMin.y > otherMax.y) {
                yDelta = thisMin.y - otherMax.y;
            } else {
                if (otherMin.y > thisMax.y) {
                    yDelta = otherMin.y - thisMax.y;
                }
            }
            if (thisMin.z > otherMax.z) {
                zDelta = thisMin.z - otherMax.z;
            } else {
                if (otherMin.z > thisMax.z) {
                    zDelta = otherMin.z - thisMax.z;
                }
            }
            return xDelta * xDelta + yDelta * yDelta + zDelta * zDelta;
        }

        /**
         * Puts all components under this box, which were under originalBox parameter's box.
         * If originalBox == this, nothing happens.
         */
        void absorb(ComponentBox originalBox) {
            // Without this guard a box absorbing itself would double its indices and atom count.
            if (this != originalBox) {
                box = Box.getEnclosingBox(box, originalBox.box);
                atomIndices.addAll(originalBox.atomIndices);
                atomCount += originalBox.atomCount;
            }
        }

    }

    /**
     * Represents a pairing between two boxes. A pair links two ComponentBox
     * instances by their indices. The natural ordering is by the distance of the boxes.
     */
    private class BoxPair implements Comparable<BoxPair> {
        /** The index of one of the boxes in the pair. (A non-negative value) */
        int first;
        /** The index of the other box in the pair. (A non-negative value) */
        int second;
        /** The squared distance of the two boxes */
        double distance;

        BoxPair(int a, int b) {
            first = a;
            second = b;
            distance = boxes.get(a).distanceTo(boxes.get(b));
        }

        @Override
        public int compareTo(BoxPair other) {
            // Pairs at equal distance are ordered by their indices, so a TreeSet keeps every
            // distinct pair.
            if (distance != other.distance) {
                return (int) Math.signum(distance - other.distance);
            }
            if (first != other.first) {
                return first < other.first ? -1 : 1;
            }
            return second < other.second ? -1 : (second == other.second ? 0 : 1);
        }

        /**
         * Calculates a heuristic value from a minimal atomic distance and from the number of atoms in the second element of the pair.
         * A smaller heuristic value means the pair is merged earlier.
         */
        public double heuristicDistance() {
            ComponentBox secondBox = boxes.get(second);
            // A second box of 2 molecules with 10 atoms in total subtracts 0.2 from the closest
            // atom distance.
            return minimalDistance() - ((double) secondBox.atomIndices.size() / secondBox.atomCount);
        }

        /**
        * Determines the distance between the two closest atoms between the two boxes.
        */
        private double minimalDistance() {
            IntVector atomIndices1 = boxes.get(this.first).atomIndices;
            IntVector atomIndices2 = boxes.get(this.second).atomIndices;
            double minDistance = Double.MAX_VALUE;

            for (int i = 0; i < atomIndices1.size(); i++) {
                Molecule m1 = molecules[atomIndices1.get(i)];
                for (int i1 = 0; i1 < atomIndices2.size(); i1++) {
                    int j = atomIndices2.get(i1);
                    Molecule m2 = molecules[j];
                    double distance = minimalAtomicDistance(m1, m2);
                    if (distance < minDistance) {
                        minDistance = distance;
                    }
                }
            }
            return minDistance;
        }
    }

    private ReactionComponentMerger(Molecule[] molecules_, List<DPoint3> plusSignPositions_) {
        molecules = molecules_;
        plusSignPositions = plusSignPositions_;
        createComponentBoxes();
    }

	private void createComponentBoxes() {
		boxes = new ArrayList<ComponentBox>();
		for (int i = 0; i < molecules.length; i++) {
			// Box i belongs to molecules[i], so box positions equal molecule indices until merging
			// removes boxes.
			DPoint3[] bbox = molecules[i].getEnclosingCube();
			ComponentBox cb = new ComponentBox(new Box(bbox[0], bbox[1]), i);
			boxes.add(cb);
		}
	}

    public static void mergeRelatedComponents(RxnMolecule rxn, List<DPoint3> plusSignPositions) {
    	List<DPoint3> reactantPlusSigns = new ArrayList<DPoint3>();
    	List<DPoint3> productPlusSigns = new ArrayList<DPoint3>();

    	splitPlusSignsByType(rxn, plusSignPositions, reactantPlusSigns, productPlusSigns);

    	// component type 0: reactants, 1: products
    	mergeComponentsByType(rxn, 0, reactantPlusSigns);
    	mergeComponentsByType(rxn, 1, productPlusSigns);
    }

	private static void mergeComponentsByType(RxnMolecule rxn, int type, List<DPoint3> plusSigns){
		// Merging runs only when the side has too many components. For example, 4 reactants with 2
		// plus signs call for one merge.
		if (rxn.getComponentCount(type) > plusSigns.size() + 1) {
            Molecule[] molecules;

            if (type == 0)
            	molecules = rxn.getReactants();
            else
            	molecules = rxn.getProducts();

            ReactionComponentMerger merger = new ReactionComponentMerger(molecules, plusSigns);
            int[][] groups = merger.groupComponents();
            mergeComponentsInRxnMolecule(rxn, type, groups);
        }
	}

    /**
     * Merges components of a <code>RxnMolecule</code> according to a
     * grouping scheme.
     * <p>
     * There should be no need to call this method outside of <code>ReactionComponentMerger</code>.
     * </p>
     */
    private static void mergeComponentsInRxnMolecule(RxnMolecule rxn, int type, int[][] groups) {
        // Collect the component molecules of the reaction.
        Molecule oldComponents[] = new Molecule[rxn.getComponentCount(type)];
        // Components are read before any is removed, because removal shifts the remaining indices.
        for (int i = 0; i < oldComponents.length; i++) {
            oldComponents[i] = rxn.getComponent(type, i);
        }
		// Removal goes from the highest index down, so each index is still valid when it is
		// removed.
		for (int i = oldComponents.length - 1; i >= 0; i--) {
			rxn.removeComponent(type, i);
		}

        // Reconstruct the components using the mapping.
        for (int[] group: groups) {
            Molecule component = new Molecule();
            // Group entries are positions in oldComponents.
            for (int iMolecule : group) {
                 component.fuse(oldComponents[iMolecule], false);
            }
 			rxn.addComponent(component, type);
         }
    }

	private static void splitPlusSignsByType(RxnMolecule rxn, List<DPoint3> plusSignPositions, List<DPoint3> reactantPlusSigns, List<DPoint3> productPlusSigns) {
    	MRArrow arrow = rxn.getItsArrow();
    	// Only the arrow's first two points are used to classify the plus signs.
    	DPoint3[] arrowPoints = {arrow.getPoint(0).getLocation(), arrow.getPoint(1).getLocation()};

    	for (DPoint3 plusSignPosition : plusSignPositions) {
			if (RxnMoleculeUtil.determineType(plusSignPosition, arrowPoints) == ReactionBuilder.ComponentType.REACTANT) {
				reactantPlusSigns.add(plusSignPosition);
    		}
    		else {
    			// Every plus sign not classified as a reactant is counted on the product side.
    			productPlusSigns.add(plusSignPosition);
    		}
    	}

	}




    /**
     * Groups together the components of a <code>Molecule</code> instance.
     */
    private int[][] groupComponents() {
        // Pairs are merged by plain box distance first; the heuristic pass runs only if too many
        // boxes remain.
        collectBoxPairs();
        if (boxes.size() > plusSignPositions.size() + 1) {
            mergeByHeuristic();
        }

        // One row per remaining box; each row lists the molecule indices to fuse into a single
        // component.
        int[][] result = new int[boxes.size()][];
        int iBox = 0;
        for (ComponentBox aBoxList : boxes) {
            result[iBox++] = aBoxList.atomIndices.toArray();
        }
        return result;
    }

    /**
     * Collects the pairs of boxes whose enclosing box contains no plus sign
     * and merges the closest ones.
     */
    private void collectBoxPairs() {
        // The set of pairs of component indices which potentially have to be merged.
        // The pair (i1, i2) stands for the pair of components whose corresponding
        // indices are contained in the ComponentBox instances boxes[i1] and boxes[i2].
        TreeSet<BoxPair> boxPairs = new TreeSet<BoxPair>();

        for (int i = 0; i < molecules.length; i++) {
            // This runs before any merge, so boxes still has one entry per molecule and index i is
            // molecule i's box.
            addCandidatePairs(boxPairs, i);
        }
        /**
         * All merge candidates are in boxPairs,
         * next step is merging the nearest boxes.
         **/

        mergeClosestBoxes(boxPairs);

    }

    /**
     * Merges the nearest boxes of BoxPairs into ComponentBoxes
     */

    private void mergeClosestBoxes(SortedSet<BoxPair> boxPairs) {
        int mergeCount = 0;
        // For example, 5 boxes and 1 plus sign give 3 merges, leaving 2 boxes.
        int targetMergeCount = boxes.size() - plusSignPositions.size() - 1;
        // Pair indices refer to the original positions while boxes shrinks, so this array maps
        // each original index to the box that now holds it.
        ComponentBox[] boxesByIndices = new ComponentBox[boxes.size()];
        int counter = 0;
        for (ComponentBox aBox : boxes) {
            boxesByIndices[counter++] = aBox;
        }
        // Pairs are visited in ascending distance, and the loop stops as soon as the target is
        // reached.
        for (Iterator<BoxPair> biter = boxPairs.iterator(); biter.hasNext() && mergeCount < targetMergeCount;) {
            BoxPair bp = biter.next();
            ComponentBox cb1 = boxesByIndices[bp.first];
            ComponentBox cb2 = boxesByIndices[bp.second];
			// Both molecules already sit in the same box through earlier merges.
			if (cb1== cb2){
				continue;
			}

			// Boxes have grown since the pair was created, so the plus-sign test is repeated on
			// the current extents.
			Box enclosingBox = Box.getEnclosingBox(cb1.box, cb2.box);
			if (overlapsPlusSign(enclosingBox)){
				continue;
			}


			cb1.absorb(cb2);
            boxes.remove(cb2);
            // Every molecule index held by cb2 is redirected so later pairs naming it find cb1.
            for (int i = 0; i < cb2.atomIndices.size(); ++i) {
                int molID = cb2.atomIndices.get(i);
                boxesByIndices[molID] = cb1;
            }
            mergeCount++;
        }
    }

    /**
     * Adds candidate pairs to a set of BoxPairs.
     */
    private void addCandidatePairs(Set<BoxPair> boxPairs, int index) {
        ComponentBox cb;
        cb = boxes.get(index);

            // Only j greater than index is paired, so each unordered pair is added once.
            for (int j = index + 1; j < molecules.length; j++) {
                ComponentBox cbj = boxes.get(j);
                Box bcb = Box.getEnclosingBox(cb.box, cbj.box);
                if (!overlapsPlusSign(bcb)){
                    boxPairs.add(new BoxPair(index, j));
                }
        }
    }

    private boolean overlapsPlusSign(Box bcb) {
        for(DPoint3 b:plusSignPositions){
			if (bcb.contains(b)){
				return true;
			}
		}
		return false;
    }

    /**
     * Merges fragments which are next to plus signs.
     */
    private void mergeByHeuristic() {

        // These indices are positions in the current, already shrunk boxes list, not molecule
        // indices.
        List<Integer> boxesNearByPlusSigns = findPlusSignBoxes();
		// heuristicDistance is recomputed on every comparison. Equal values fall back to the
		// natural order, so the set keeps every distinct pair.
		SortedSet<BoxPair> boxPairs = new TreeSet<BoxPair>(new Comparator<BoxPair>() {
			@Override
			public int compare(BoxPair bp1, BoxPair bp2) {
				int c = (int) Math.signum(bp1.heuristicDistance() - bp2.heuristicDistance());
				return c != 0 ? c : bp1.compareTo(bp2);
			}
		});

        		// Determine which boxes should be merged pairwise. We start with the
        		// neighboring pairs of boxes which contain plus signs.
		          for(Integer index: boxesNearByPlusSigns){
		        	  addBoxPairs(boxPairs, index);
				}


		 mergeAllBoxes(boxPairs);


    }

    private void addBoxPairs(Set<BoxPair> set, final int actualIter) {
    	ComponentBox actualBox = this.boxes.get(actualIter);

    	// distanceTo returns a squared value, so 3.08 admits boxes up to about 1.75 apart.
    	double minDistance = 3.08;
    	int iter = 0;

    	for(ComponentBox box:this.boxes){
    		if (iter != actualIter){

    			if (actualBox.distanceTo(box) <= minDistance){ /* distanceTo is square*/
    				set.add( new BoxPair(actualIter, iter));
			    }

			}
    		iter++;
    	}


	}

	/**
     * Collects all indices of boxes which enclose plus signs.
     */
    private List<Integer> findPlusSignBoxes() {
		List<Integer> boxesNearByPlusSign = new ArrayList<Integer>();
        int iter = 0;
		for (ComponentBox box : this.boxes) {
			// Tests each component box's own extent, not the extent of a pair.
			if (overlapsPlusSign(box.box)) {
                boxesNearByPlusSign.add(iter);
        }
              iter++;
		}
		return boxesNearByPlusSign;
    }

    /**
     * Merges the pairs in order until the target number of components is reached.
     */
    private void mergeAllBoxes(SortedSet<BoxPair> boxPairs) {
        int mergeCount = 0;
        int targetMergeCount = boxes.size() - plusSignPositions.size() - 1;

        // Built from the list as it is when this pass starts, matching the positions collected by
        // findPlusSignBoxes.
        ComponentBox[] boxesByIndices = new ComponentBox[boxes.size()];
        int counter = 0;
        for (ComponentBox aBox : boxes) {
            boxesByIndices[counter++] = aBox;
        }
        for (Iterator<BoxPair> biter = boxPairs.iterator(); biter.hasNext() && mergeCount < targetMergeCount;) {
        	BoxPair bp = biter.next();

        	ComponentBox cb1 = boxesByIndices[bp.first];
            ComponentBox cb2 = boxesByIndices[bp.second];
            if (cb1 == cb2){
            	continue;
            }

            cb1.absorb(cb2);
            boxes.remove(cb2);
            // The indices here are box positions, not molecule indices, so cb2.atomIndices cannot
            // be used and the whole array is scanned.
            for (int i = 0; i < boxesByIndices.length; ++i) {
                if (boxesByIndices[i] == cb2) {
                    boxesByIndices[i] = cb1;
                }
            }
            mergeCount++;
        }
    }

    /**
     * Calculates the distance between two molecules as the shortest distance
     * between their atoms.
     */
    private static double minimalAtomicDistance(Molecule m1, Molecule m2) {
        // A molecule without atoms yields Double.MAX_VALUE, which ranks such a pair last.
        double bestDistance = Double.MAX_VALUE;
        MolAtom[] atoms1 = m1.getAtomArray();
        MolAtom[] atoms2 = m2.getAtomArray();
        for (MolAtom atom1 : atoms1) {
            for (MolAtom atom2 : atoms2) {
                double distance = atom1.getLocation().distance(atom2.getLocation());
                if (distance < bestDistance) {
                    bestDistance = distance;
                }
            }
        }
        return bestDistance;
    }

}
