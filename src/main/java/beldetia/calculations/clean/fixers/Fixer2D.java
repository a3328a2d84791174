/*
 * Repairs the 2D layout of a molecule in place. It checks ring shapes, bond lengths, bond angles
 * and atom or bond collisions, and moves atoms to correct them. When a repair is not possible or
 * leaves collisions, it falls back to Cleaner.clean. The public static fixStructure dispatches by
 * type: R-group molecules and reactions are split into their parts and each part is fixed
 * recursively, while a plain graph gets a Fixer2D instance. That instance fixes rings first, then
 * checks and fixes chains on the ring-corrected coordinates, checks collisions, restores parities
 * and finally fits the result back onto the original placement.
 */
package beldetia.calculations.clean.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.angle.AngleChecker;
import beldetia.calculations.clean.fixers.angle.AngleFixer;
import beldetia.calculations.clean.fixers.collision.AtomCollisionChecker;
import beldetia.calculations.clean.fixers.collision.BondCollisionChecker;
import beldetia.calculations.clean.fixers.length.BondLengthChecker;
import beldetia.calculations.clean.fixers.length.BondLengthFixer;
import beldetia.calculations.clean.fixers.ring.RingChecker;
import beldetia.calculations.clean.fixers.ring.RingFixer;
import beldetia.calculations.clean.fixers.transformer.Fragment;
import beldetia.calculations.clean.fixers.transformer.Fragmenter;
import beldetia.calculations.clean.fixers.transformer.WholeMoleculeTransformer;
import beldetia.calculations.clean.fixers.util.FixerUtil;
import beldetia.core.util.GeomUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.geom.Point2D;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

public class Fixer2D {

    private final MoleculeGraph moleculeGraph;
    /**
     * Adapter over the graph union of moleculeGraph. Every checker and fixer reads through it, so
     * all atom and bond indexes here are union indexes. It reads coordinates on each call rather
     * than caching them.
     */
    private final MoleculeAdapter structure;

    private static Logger logger =
        Logger.getLogger(Fixer2D.class.getName());

    private Fixer2D(MoleculeGraph moleculeGraph) {
        this.moleculeGraph = moleculeGraph;
        this.structure = new MoleculeAdapter(moleculeGraph);
    }

    /**
     * Fixes wrong ring shapes of the <code>MoleculeGraph</code> argument by modifying atom coordinates of its
     * rings. Other parts of the structure are also checked for geometrical errors: bond lengths, bond angles
     * and atom or bond collisions. If the structure cannot be fixed, it is cleaned instead.
     *
     * @param molecule a molecule object to be modified
     * @param cleaner_options options passed to the cleaner
     */
    public static void fixStructure(MoleculeGraph molecule, String cleaner_options) {
        // Molecules that FixerUtil rejects are cleaned instead of repaired. RgMolecule is tested
        // before RxnMolecule, and any other graph goes to the instance path.
        if (!FixerUtil.isFixableMolecule(molecule)) {
            Cleaner.clean(molecule, 2, cleaner_options); // WARNING: in case of collapsing atoms the parities may be changed
        } else if(molecule instanceof RgMolecule) {
            fixRgMolecule((RgMolecule) molecule, cleaner_options);
        } else if(molecule instanceof RxnMolecule) {
            fixRxnMolecule((RxnMolecule) molecule, cleaner_options);
        } else {
            new Fixer2D(molecule).fixStructure(cleaner_options);
        }
    }

    /**
     * Same as the two-argument form, with null cleaner options.
     */
    public static void fixStructure(MoleculeGraph molecule) {
        fixStructure(molecule, null);
    }

    /**
     * Fixes the components of type 0, then type 2, then type 1, each through the public
     * dispatcher. Afterwards it rearranges the components only if the combined reaction has
     * collisions.
     */
    private static void fixRxnMolecule(RxnMolecule molecule, String cleaner_options) {
        fixComponents(molecule, 0, cleaner_options);
        fixComponents(molecule, 2, cleaner_options);
        fixComponents(molecule, 1, cleaner_options);
        arrangeComponentsIfOverlapping(molecule);
    }

    private static void arrangeComponentsIfOverlapping(Molecule molecule) {
        MoleculeAdapter structureAdapter = new MoleculeAdapter(molecule);
        // Bond collisions are only checked when the atom check passes, because of the
        // short-circuit. Any failure triggers GeomUtil.arrangeComponents.
        boolean positionsValid = new AtomCollisionChecker().check(structureAdapter);
        // check bonds only if positions are valid
        positionsValid = positionsValid && new BondCollisionChecker().check(structureAdapter);
        boolean rearrangeComponents = !positionsValid;
        if (rearrangeComponents) {
            GeomUtil.arrangeComponents(molecule);
        }
    }

    private static void fixComponents(RxnMolecule molecule, int type, String cleaner_options) {
        // Each component goes through the full dispatch, so a single component may be cleaned
        // while its neighbours are repaired.
        for(int i = 0 ; i < molecule.getComponentCount(type); ++i) {
            fixStructure(molecule.getComponent(type, i), cleaner_options);
        }
    }

    private static void fixRgMolecule(RgMolecule molecule, String cleaner_options) {
        // The root is fixed first, then every member of every R-group. Components are arranged
        // only when at least one R-group exists, so a molecule with only a root keeps its layout.
        fixStructure(molecule.getRoot(), cleaner_options);
        for (int i = 0; i < molecule.getRgroupCount(); ++i) {
            for(int j = 0 ; j < molecule.getRgroupMemberCount(i); ++j) {
                fixStructure(molecule.getRgroupMember(i, j), cleaner_options);
            }
        }
        if(molecule.getRgroupCount() > 0) {
            GeomUtil.arrangeComponents(molecule);
        }
    }

    private void fixStructure(String cleaner_options) {
        // contract sgroups if not contracted; they are expanded again at the end
        boolean sgroupsContracted = contractSgroups();
        if(sgroupsContracted) {
            ((Molecule) moleculeGraph).setGUIContracted(true);
        }
        try {
            // The ring check runs on the current coordinates with 1.54 as its argument. If
            // RingFixer rejects the result, the whole graph is cleaned and no further step runs.
            RingChecker.Result ringResult = RingChecker.collectWrongRings(this.structure, 1.54);
            Collection wrongBonds = ringResult.getInvalidBonds();
            if (!RingFixer.isFixPossible(ringResult)) {
                Cleaner.clean(this.moleculeGraph, 2, cleaner_options); // WARNING: in case of collapsing atoms the parities may be changed
                return;
            }
            // save parities
            int[] parities = FixerUtil.getParities(this.moleculeGraph);
            // Coordinates are captured before the ring fix. transformTheWholeMolecule uses them to
            // fit the repaired molecule back onto its starting placement.
            final Point2D[] oldPositions = collectCoordinates(this.moleculeGraph);
            // fixing only ring structure
            if(!ringResult.getInvalidBonds().isEmpty()) {
                // Ring coordinates are written only when some ring bond was flagged.
                Point2D[] newPositions = RingFixer.calculateCorrectCoordinates(ringResult);
                setNewCoordinates(this.moleculeGraph, newPositions);
            }
            // Built after the ring fix, so the length and angle checks see the corrected ring
            // coordinates.
            ChainChecker chainChecker = new ChainChecker(this.structure);
            wrongBonds.addAll(chainChecker.getWrongBonds());
            // Fragments are computed before the chains move, and are later handed to the
            // whole-molecule transform.
            Collection fragments = Fragmenter.calculateConnectedFragments(this.structure, wrongBonds);
            if (chainChecker.isFixPossible()) {
                fixChains(chainChecker);
            }
            // collision checks are performed on the union of components
            boolean fixWentWell = new AtomCollisionChecker().check(this.structure);
            fixWentWell = fixWentWell && new BondCollisionChecker().check(this.structure);
            moleculeGraph.setParity(parities);
            // When a collision remains the graph is cleaned. The transform and bracket arrangement
            // below still run in both cases.
            if (!fixWentWell) {
                Cleaner.clean(moleculeGraph, 2, cleaner_options); // WARNING: in case of collapsing atoms the parities may be changed
            }
            transformTheWholeMolecule(oldPositions, fragments);
            GeomUtil.arrangeSgBrackets(moleculeGraph);
        } finally {
            if(sgroupsContracted) {
                ((Molecule) moleculeGraph).setGUIContracted(false);
            }
        }
    }

    /**
     * Returns true only for a Molecule that has at least one sgroup and no contracted sgroup yet.
     * Any other MoleculeGraph gives false.
     */
    private boolean contractSgroups() {
        boolean ret = false;
        if (moleculeGraph instanceof Molecule) {
            final Molecule mol = (Molecule) moleculeGraph;
            ret = mol.getSgroupCount() != 0 && !mol.hasContractedSgroup();
        }
        return ret;
    }

    private void fixChains(ChainChecker chainChecker) {
        // fix bond lengths, then bond angles
        BondLengthChecker.Result bondLengthResult = chainChecker.getWrongLengthBonds();
        if(!bondLengthResult.getInvalidBonds().isEmpty()) {
            Point2D[] newPositions = BondLengthFixer.calculateCorrectCoordinates(bondLengthResult);
            setNewCoordinates(this.moleculeGraph, newPositions);
        }
        AngleChecker.Result angleResult = chainChecker.getWrongAngleBonds();
        if (!angleResult.getInvalidBonds().isEmpty()) {
            Point2D[] newPositions = AngleFixer.calculateCorrectCoordinates(angleResult, true);
            setNewCoordinates(this.moleculeGraph, newPositions);
        }
    }

    /**
     * Copies the x and y of every union atom into new points, indexed the same way as the adapter.
     */
    private static Point2D[] collectCoordinates(MoleculeGraph moleculeGraph) {
        final MoleculeGraph molUnion = moleculeGraph.getGraphUnion();
        Point2D[] points = new Point2D[molUnion.getAtomCount()];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point2D.Double(molUnion.getAtom(i).getX(),
                                           molUnion.getAtom(i).getY());
        }
        return points;
    }

    private void transformTheWholeMolecule(Point2D[] oldPositions, Collection<Fragment> fragments) {
        try {
            WholeMoleculeTransformer.TransformationResult transformationResult
                    = WholeMoleculeTransformer.transformToFitOriginalPosition(structure, oldPositions, fragments);
            Point2D[] newPositions = transformationResult.getTransformedAtomLocations();
            setNewCoordinates(this.moleculeGraph, newPositions);
            if (transformationResult.isFlipped()) {
                MoleculeUtil.flipWedges(this.moleculeGraph);
            }
        } catch (UnsupportedOperationException e) {
            logger.fine(e.getMessage());
        }
    }

    /**
     * The loop length comes from newPositions, so the graph must have an atom at every index of
     * the array. Atom i receives newPositions[i].
     */
    private static void setNewCoordinates(MoleculeGraph moleculeGraph, Point2D[] newPositions) {
        for (int i = 0; i < newPositions.length; i++) {
            moleculeGraph.getAtom(i).setXY(newPositions[i].getX(), newPositions[i].getY());
        }
    }

    /**
     * Runs the length and angle checks once, at construction, and keeps their results. It also
     * collects the union of their flagged bond indexes and records whether both fixes can be
     * attempted.
     */
    private class ChainChecker {

        private BondLengthChecker.Result<MoleculeAdapter> wrongLengthBonds;
        private AngleChecker.Result<MoleculeAdapter> wrongAngleBonds;
        private Collection<Integer> wrongBonds;
        /**
         * Starts true and can only be turned false, either by BondLengthFixer or by a failing
         * angle check.
         */
        private boolean fixIsPossible = true;

        public ChainChecker(MoleculeAdapter structure) {
            this.wrongBonds = new HashSet<Integer>();
            wrongLengthBonds = BondLengthChecker
                    .collectWrongConnectionLengths(structure, 1.54);
            fixIsPossible &= BondLengthFixer.isFixPossible(wrongLengthBonds);
            wrongBonds.addAll(wrongLengthBonds.getInvalidBonds());

            // Sgroup atoms with exactly two bonds are passed to the angle check as ignorable.
            BitSet ignorableAtoms = collectSgroupAtoms();

            wrongAngleBonds = null;
            // If the angle check throws UnsupportedOperationException, wrongAngleBonds stays null
            // and fixing is marked impossible. Bonds already added by the length check remain in
            // wrongBonds.
            try {
                wrongAngleBonds = AngleChecker
                        .collectWrongConnectionAngles(structure, ignorableAtoms);
                wrongBonds.addAll(wrongAngleBonds.getInvalidBonds());
            } catch (UnsupportedOperationException e) {
                fixIsPossible = false;
            }
        }

        private BitSet collectSgroupAtoms() {
            BitSet ignorableAtoms = new BitSet();
            // Bit i refers to atom i of the graph union, matching the adapter indexes.
            MolAtom[] atoms = moleculeGraph.getGraphUnion().getAtomArray();
            for (int i = 0; i < atoms.length; i++) {
                if (atoms[i] instanceof SgroupAtom && atoms[i].getBondCount() == 2) {
                    ignorableAtoms.set(i);
                }
            }
            return ignorableAtoms;
        }

        public Collection<Integer> getWrongBonds() {
            return wrongBonds;
        }

        public BondLengthChecker.Result<MoleculeAdapter> getWrongLengthBonds() {
            return wrongLengthBonds;
        }

        public AngleChecker.Result<MoleculeAdapter> getWrongAngleBonds() {
            return wrongAngleBonds;
        }

        public boolean isFixPossible() {
            return fixIsPossible;
        }
    }
}
