/*
 * Offers separate check and fix steps for bond lengths and bond angles, so callers can inspect the
 * flagged bonds before deciding to fix. The check methods wrap the checker results together with
 * the flagged MolBond objects. The fix methods take such a wrapper, recover the graph union from
 * the adapter stored in the result, and write new coordinates into it in place. Each fix method
 * reports true only when its fix ran and no atom or bond collision remains.
 */
package beldetia.calculations.clean.fixers;

import beldetia.calculations.clean.fixers.angle.AngleChecker;
import beldetia.calculations.clean.fixers.angle.AngleFixer;
import beldetia.calculations.clean.fixers.collision.AtomCollisionChecker;
import beldetia.calculations.clean.fixers.collision.BondCollisionChecker;
import beldetia.calculations.clean.fixers.length.BondLengthChecker;
import beldetia.calculations.clean.fixers.length.BondLengthFixer;
import beldetia.calculations.clean.fixers.ring.RingChecker;
import beldetia.calculations.clean.fixers.ring.RingFixer;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import com.google.common.collect.Lists;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoleculeCheckerFixer {

    public static WrongLengthBonds checkBondLengths(MoleculeGraph moleculeGraph) {
        MoleculeAdapter moleculeAdapter = new MoleculeAdapter(moleculeGraph);
        // Both checks run on the same unchanged coordinates, each with 1.54 as the argument.
        RingChecker.Result ringChecker = RingChecker.collectWrongRings(moleculeAdapter, 1.54);
        BondLengthChecker.Result bondLengthChecker = BondLengthChecker
                .collectWrongConnectionLengths(moleculeAdapter, 1.54);
        return new WrongLengthBonds(ringChecker, bondLengthChecker);
    }

    public static boolean fixBondLengths(WrongLengthBonds wrongBonds) {
        // Ring coordinates are written whenever the molecule is fixable and the ring fix is
        // possible, even if the length fix is then skipped. The length result dates from check
        // time, before the ring fix moved any atom. Parities are restored whenever atoms moved.
        // The method returns true only when the length fix also ran and the collision checks pass.
        boolean wellFixed = false;
        RingChecker.Result ringChecker = wrongBonds.getRingResult();
        MoleculeGraph moleculeGraph = ((MoleculeAdapter) ringChecker.getStructure()).getMoleculeGraph();
        if (FixerUtil.isFixableMolecule(moleculeGraph) && RingFixer.isFixPossible(ringChecker)) {
            int[] parities = FixerUtil.getParities(moleculeGraph);
            // fixing only ring structure
            Point2D[] coords = RingFixer.calculateCorrectCoordinates(ringChecker);
            setNewCoordinates(moleculeGraph, coords);

            BondLengthChecker.Result bondLengthChecker = wrongBonds.getBondLengthResult();
            if (BondLengthFixer.isFixPossible(bondLengthChecker)) {
                coords = BondLengthFixer.calculateCorrectCoordinates(bondLengthChecker);
                setNewCoordinates(moleculeGraph, coords);
                wellFixed = checkAtomAndBondCollision((MoleculeAdapter) bondLengthChecker.getStructure());
            }

            moleculeGraph.setParity(parities);
        }
        return wellFixed;
    }

    private static boolean checkAtomAndBondCollision(MoleculeAdapter molecule) {
        // Bond collisions are checked only when atoms do not collide.
        boolean fixWentWell = new AtomCollisionChecker().check(molecule);
        fixWentWell = fixWentWell && new BondCollisionChecker().check(molecule);
        return fixWentWell;
    }

    public static WrongAngleBonds checkBondAngles(MoleculeGraph moleculeGraph) {
        // Sgroup atoms with exactly two bonds are excluded from the angle check.
        return new WrongAngleBonds(AngleChecker
                .collectWrongConnectionAngles(new MoleculeAdapter(moleculeGraph), collectSgroupAtoms(moleculeGraph)));
    }

    public static boolean fixBondAngles(WrongAngleBonds wrongBonds) {
        boolean wellFixed = false;
        AngleChecker.Result angleChecker = wrongBonds.getAngleResult();
        MoleculeGraph moleculeGraph = ((MoleculeAdapter) angleChecker.getStructure()).getMoleculeGraph();

        // Gated by AngleFixer.canFixChangeParity rather than a parity save and restore. It passes
        // false where Fixer2D passes true, and returns false whenever the fix does not run.
        if (FixerUtil.isFixableMolecule(moleculeGraph) && AngleFixer.canFixChangeParity(angleChecker)) {
            Point2D[] coords = AngleFixer.calculateCorrectCoordinates(angleChecker, false);
            setNewCoordinates(moleculeGraph, coords);
            wellFixed = checkAtomAndBondCollision((MoleculeAdapter) angleChecker.getStructure());
        }

        return wellFixed;
    }

    private static void setNewCoordinates(MoleculeGraph moleculeGraph, Point2D[] newPositions) {
        // Writes newPositions[i] to atom i. The graph must have an atom at every index of the
        // array.
        for (int i = 0; i < newPositions.length; i++) {
            moleculeGraph.getAtom(i).setXY(newPositions[i].getX(), newPositions[i].getY());
        }
    }

    private static BitSet collectSgroupAtoms(MoleculeGraph moleculeGraph) {
        BitSet ignorableAtoms = new BitSet();
        MolAtom[] atoms = moleculeGraph.getGraphUnion().getAtomArray();
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i] instanceof SgroupAtom && atoms[i].getBondCount() == 2) {
                ignorableAtoms.set(i);
            }
        }
        return ignorableAtoms;
    }

    /**
     * Holds the ring and length results, plus the deduplicated set of bonds that either check
     * flagged.
     */
    public static class WrongLengthBonds {
        RingChecker.Result<MoleculeAdapter> ringResult;
        BondLengthChecker.Result<MoleculeAdapter> bondLengthResult;

        // merge results to one list
        Set<MolBond> wrongBonds;

        public WrongLengthBonds(RingChecker.Result<MoleculeAdapter> ringResult,
                BondLengthChecker.Result<MoleculeAdapter> bondLengthResult) {
            this.ringResult = ringResult;
            this.bondLengthResult = bondLengthResult;

            // Union bond indexes from both results are turned into MolBond objects through the
            // length result's graph.
            MoleculeGraph moleculeGraph = bondLengthResult.getStructure().getMoleculeGraph();
            wrongBonds = new HashSet<MolBond>();
            for (Integer bondN : ringResult.getInvalidBonds()) {
                wrongBonds.add(moleculeGraph.getBond(bondN));
            }
            for (Integer bondN : bondLengthResult.getInvalidBonds()) {
                wrongBonds.add(moleculeGraph.getBond(bondN));
            }
        }

        public RingChecker.Result<MoleculeAdapter> getRingResult() {
            return ringResult;
        }

        public BondLengthChecker.Result<MoleculeAdapter> getBondLengthResult() {
            return bondLengthResult;
        }

        public List<MolBond> getWrongBonds() {
            // Returns a new list on each call. Its order follows HashSet iteration, so it is
            // unspecified.
            return Lists.newArrayList(wrongBonds);
        }

        public int getWrongBondCount() {
            return wrongBonds.size();
        }
    }

    /**
     * Records two bonds per wrong angle: the flagged bond, and the center atom's bond that lies
     * closest to it.
     */
    public static class WrongAngleBonds {
        final AngleChecker.Result<MoleculeAdapter> angleResult;
        final List<MolBond> wrongBonds;

        public WrongAngleBonds(AngleChecker.Result<MoleculeAdapter> angleResult) {
            this.angleResult = angleResult;

            wrongBonds = new ArrayList<MolBond>();
            final MoleculeGraph moleculeGraph = angleResult.getStructure().getMoleculeGraph();
            // The map is keyed by center atom index, and each value maps bond indexes. Only the
            // keys of both levels are used here.
            for (Map.Entry entry : angleResult.getRequiredRotationAngles().entrySet()) {
                int centerAtomN = (Integer) entry.getKey();
                for (Map.Entry bondEntry : (Set<Map.Entry>) ((Map) entry.getValue()).entrySet()) {
                    int bondN = (Integer) bondEntry.getKey();
                    wrongBonds.add(moleculeGraph.getBond(bondN));
                    // The closest-bond lookup gives null when the center atom has no other bond,
                    // and that null is still added. This keeps two entries per angle.
                    wrongBonds.add(
                            getClosestBondOfAtom(moleculeGraph.getAtom(centerAtomN), moleculeGraph.getBond(bondN)));
                }
            }
        }

        /**
         * Among the atom's other bonds, it picks the one whose far atom lies nearest to the given
         * bond's far atom. Example: C bonded to A, B and D with bond C–A given; if B–A is 1.3 and
         * D–A is 2.1, it returns C–B. On a tie the first bond wins, because of the strict
         * comparison.
         */
        private MolBond getClosestBondOfAtom(MolAtom atom, MolBond bond) {
            final MolAtom secondAtom = bond.getOtherAtom(atom);
            double minLength = Double.MAX_VALUE;
            MolBond bondToRet = null;
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolBond tmpBond = atom.getBond(i);
                MolAtom tmpAtom = tmpBond.getOtherAtom(atom);
                if (tmpAtom == secondAtom) {
                    continue;
                }
                double tmpLength = Point2D
                        .distance(tmpAtom.getX(), tmpAtom.getY(), secondAtom.getX(), secondAtom.getY());
                if (tmpLength < minLength) {
                    minLength = tmpLength;
                    bondToRet = tmpBond;
                }
            }
            return bondToRet;
        }

        public AngleChecker.Result<MoleculeAdapter> getAngleResult() {
            return angleResult;
        }

        public List<MolBond> getWrongBonds() {
            // Returns the internal list itself, not a copy.
            return wrongBonds;
        }

        public int getWrongAngleCount() {
            // Each wrong angle added two entries, so halving the list size gives the angle count.
            return wrongBonds.size() / 2;
        }
    }
}
