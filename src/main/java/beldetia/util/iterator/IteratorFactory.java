package beldetia.util.iterator;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class iterates on atoms and bonds
 * inside a molecule or reaction grpah.
 * Atoms and bonds iterator can be filtered for some
 * type of atoms and/or bonds.
 * Implementing the "isExcludedAtom" and/or "isExcludedBond" method,
 * atoms and bonds can be filtered in custom way. 
 * <pre>
 * Example:
 * {@code
 *     SgroupIterator it = factory.createSgroupIterator(); 
 *     while( it.hasNext() ) {
 *         Sgroup sgroup = it.next();   
 *         if( sgroup instanceof AbbreviationSgroup ) {
 *             // remove abbreviation Sgroups from molecule
 *             it.remove();
 *         }   
 *     }
 * }    
 * </pre>
 *
 * By default, iterates without filtering any atom/bond type.<br><br>
 * {@code new IteratorFactory( molecule, 0, 0 );}<br><br>
 *
 * Filter for atoms:<ul>
 *  <li>Skip pseudo atoms</li>
 *  <li>Skip lone pairs</li>
 *  <li>Skip multicenter atoms</li>
 *  <li>Skip hydrogens</li>
 *  <li>Filters can be combined by using OR (|) operator, e.g.:<br>
 *      {@code IteratorFactory.SKIP_LONE_PAIR |
 *              IteratorFactory.SKIP_PSEUDO_ATOM}</li>
 * </ul>
 *
 * Filter for bonds:<ul>
 *  <li>Skip coordination bonds<br>
 *      (all bonds marked as coordination will be filtered)</li>
 *  <li>Skip covalent bonds<br>
 *      (all bonds, except marked as coordination bonds are filtered)</li>
 *  <li>Replace coordination bond. Useful only for "Molecule"-s.<br>
 *      All bonds marked as coordination will be skipped except the one
 *      between two non multicenter atoms, or non multicenter atom and
 *      atom in a MulticenterSgroup context. The replacing bond marked
 *      as secondary bond. This serve to get bonds, which doesn't go
 *      to or from secondary bonds. To get also the secondary bonds it is
 *      necessery to get the Sgroup bonds at Multicenter groups or use
 *      SgroupGraph Interface.</li>
 * </ul>
 * 
 * Filter example: <br><br>
 * {@code IteratorFactory.SKIP_COVALENT_BONDS | 
 *          IteratorFactory.REPLACE_COORDINATE_BONDS}<br><br>
 *
 * @see MoleculeGraph
 */
public class IteratorFactory {

    /** Bond iteration behavior: all bonds (default). */
    public static final int INCLUDE_ALL_BONDS = 0;

    /** Bond iteration behavior: skip coordinate bond. */
    public static final int SKIP_COORDINATE_BONDS = 1;

    /** Bond iteration behavior: skip non coordinate bond. */
    public static final int SKIP_COVALENT_BONDS = 1 << 1;

    /** 
     * Bond iteration behavior: replace coordinate bond.
     * Only available for "beldetia.struc.Molecule"-s.
     */
    public static final int REPLACE_COORDINATE_BONDS = 1 << 2; 

    /** Atom iteration behavior: all atoms (default). */    
    public static final int INCLUDE_ALL_ATOMS = 0;

    /** Atom iteration behavior: skip H atoms. */        
    public static final int SKIP_EXPLICIT_H = 1;

    /** Atom iteration behavior: skip multicenter atoms. */    
    public static final int SKIP_MULTICENTER = 1 << 1;

    /** Atom iteration behavior: skip lone pairs. */    
    public static final int SKIP_LONE_PAIR = 1 << 2;

    /** Atom iteration behavior: skip pseudo atoms. */    
    public static final int SKIP_PSEUDO_ATOM = 1 << 3;

    /** 
     * Atom iteration behavior: iterate on chemical-like atoms only,
     * skip multicenter, pseudo atom and lone pair atoms.
     * @deprecated use {@link IteratorFactory#INCLUDE_CHEMICAL_ATOMS_ONLY}
     * instead
     */   
    @Deprecated
    public static final int INCLUDE_CHEMICAL_ATOMS = SKIP_MULTICENTER | SKIP_LONE_PAIR
        | SKIP_PSEUDO_ATOM;

    /** 
     * Atom iteration behavior: iterate on chemical-like atoms only,
     * skip multicenter, pseudo atom and lone pair atoms.
     */   
    public static final int INCLUDE_CHEMICAL_ATOMS_ONLY = SKIP_MULTICENTER
        | SKIP_LONE_PAIR | SKIP_PSEUDO_ATOM;

    /**
     * Atom and bond flags reuse the same bit values; SKIP_EXPLICIT_H and SKIP_COORDINATE_BONDS are
     * both 1. Each set must go in its own constructor argument, since a swap changes the filter
     * without any error.
     */
    private int bondRelatedBehavior = INCLUDE_ALL_BONDS;
    private int atomRelatedBehavior = INCLUDE_ALL_ATOMS;

    private MoleculeGraph molecule = null;

    // behavior flags decoded into booleans
    private boolean skip_multicenter = false;
    private boolean skip_lone_pair = false;
    private boolean skip_explicit_h = false;
    private boolean skip_pseudo_atom = false;
    private boolean skip_coordinate_bond = false;
    private boolean skip_covalent_bond = false;

    private boolean replace_bonds_to_multicenter_with_secondary = false;

    /**
     * Constructs a new IteratorFactory.
     * @param molecule iterated molecule
     * @param atomRelatedBehavior atom filter flags
     * @param bondRelatedBehavior bond filter flags 
     */
    public IteratorFactory(Molecule molecule, int atomRelatedBehavior, int bondRelatedBehavior) {
        // Only this constructor decodes the flags; the other two leave every filter off. Because
        // it takes a Molecule, the casts to Molecule in the secondary-bond code hold whenever
        // REPLACE_COORDINATE_BONDS is set.
        this.molecule = molecule;
        this.bondRelatedBehavior = bondRelatedBehavior;
        this.atomRelatedBehavior = atomRelatedBehavior;

        skip_multicenter = 0 != (atomRelatedBehavior & SKIP_MULTICENTER);
        skip_lone_pair   = 0 != (atomRelatedBehavior & SKIP_LONE_PAIR);
        skip_explicit_h  = 0 != (atomRelatedBehavior & SKIP_EXPLICIT_H); 
        skip_pseudo_atom = 0 != (atomRelatedBehavior & SKIP_PSEUDO_ATOM);

        skip_coordinate_bond = 0 != (bondRelatedBehavior & SKIP_COORDINATE_BONDS);
        skip_covalent_bond   = 0 != (bondRelatedBehavior & SKIP_COVALENT_BONDS);
        replace_bonds_to_multicenter_with_secondary = 
            0 != (bondRelatedBehavior & REPLACE_COORDINATE_BONDS);
    }

    /**
     * Constructs a new <tt>IteratorFactory</tt>.
     * No atom and bond filter.
     * @param molecule iterated molecule
     */
    public IteratorFactory(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Constructs a new <tt>IteratorFactory</tt>.
     * No atom and bond filter.
     * @param molecule iterated molecule
     */
    public IteratorFactory(MoleculeGraph molecule) {
        this.molecule = molecule;
    }

    /**
     * Instantiates a new (filtered) atom iterator.
     * @return an atom iterator
     */
    public AtomIterator createAtomIterator() {
        return new AtomIterator();
    }

    /**
     * Instantiates a new (filtered) bond iterator.
     * @return a bond iterator
     */
    public BondIterator createBondIterator() {
        return new BondIterator();
    }

    /**
     * Instantiates a new Sgroup iterator.
     * @return a Sgroup iterator
     */
    public SgroupIterator createSgroupIterator() {
        return new SgroupIterator();
    }

    /**
     * Instantiates a new neighbour atom iterator.
     * For coordination bonds atom-s in secondary environment
     * not included, see REPLACE_COORDINATE_BONDS.
     * @param atom starting atom
     * @return an atom iterator
     * @see IteratorFactory#REPLACE_COORDINATE_BONDS
     */
    public AtomNeighbourIterator createAtomNeighbourIterator(MolAtom atom) {
        return new AtomNeighbourIterator(atom);
    }

    /**
     * Instantiates a new bond iterator to iterate the neighbours of an atom.
     * @param atom atom where the bond iteration come from
     * @return a bond iterator
     */
    public BondNeighbourIterator createBondNeighbourIterator(MolAtom atom) {
        return new BondNeighbourIterator(atom);
    }    

    /**
     * Instantiates a new reaction component iterator.
     * @return molecule iterator
     */
    public RxnComponentIterator createRxnComponentIterator() {
        return new RxnComponentIterator();
    }

    /**
     * Instantiates a new Rgroup component iterator.
     * @return molecule iterator
     */
    public RgComponentIterator createRgComponentIterator() {
        return new RgComponentIterator();
    }    

    /**
     * Template method to overload custom atom filtering.
     * @param atom atom to find
     * @return true if atom should removed from iterator result
     */
    public boolean isExcludedAtom(MolAtom atom) {
        return false; // default bevhavior
    }

    /**
     * Template method to overload custom bond filtering.
     * @param bond bond to find
     * @return true if bond should removed from iterator result
     */
    public boolean isExcludedBond(MolBond bond) {
        return false; // default bevhavior
    }

    /**
     * Counts the number of iterated atoms.
     * @return number of atoms
     */
    public int numberOfAtoms() {
        return numberOf(new AtomIterator());
    }

    /**
     * Counts the number of iterated bonds.
     * @return number of bonds
     */
    public int numberOfBonds() {
        return numberOf(new BondIterator());
    }

    /**
     * Counts the number of iterated bonds connecting the
     * given atom to another atom.
     * @param atom starting atom of iteration
     * @return number of neighbours
     */
    public int numberOfNeighbours(MolAtom atom) {
        // When replacement is active, secondary bonds are counted as well.
        return numberOf(new BondNeighbourIterator(atom));
    }

    /**
     * Walks a fresh iterator to the end, so each count costs a full filtered scan. It also
     * reflects any isExcludedAtom or isExcludedBond override.
     */
    private int numberOf(final Iterator<?> iterator) {
        int i = 0;
        while (iterator.hasNext()) {
            iterator.next();
            i++;
        }
        return i;
    }

    private boolean isExcludedAtomPrivate(MolAtom atom) {
        // The built-in flags are tested before the isExcludedAtom hook, so an override sees only
        // atoms the flags let through. With no flags set, the hook alone decides.
        if (atomRelatedBehavior != 0) {
            if (skip_multicenter) {
                // 137: multicenter atom
                if (atom.getAtno() == 137) {
                    return true;
                }
            }
            if (skip_pseudo_atom && atom.isPseudo()) {
                return true;
            }
            // 130: lone pair
            if (skip_lone_pair && atom.getAtno() == 130) {
                return true;
            }
            if (skip_explicit_h) {
                if (atom.getAtno() == 1) {
                    return true; 
                }
            }
        }
        return isExcludedAtom(atom);
    }
    
    private boolean isExcludedBondPrivate(MolBond bond) {
        // The built-in flags come before the isExcludedBond hook. Setting both
        // SKIP_COORDINATE_BONDS and SKIP_COVALENT_BONDS excludes every bond.
        if (bondRelatedBehavior != 0) {
            if (skip_coordinate_bond) {
                if (bond.isCoordinate()) {
                    return true;
                }
            }
            if (skip_covalent_bond) {
                if (!bond.isCoordinate()) {
                    return true;
                }   
            }
            // Under replacement, coordinate bonds with a multicenter end are dropped here, and the
            // iterators add secondary bonds in their place.
            if (replace_bonds_to_multicenter_with_secondary) {
                if (bond.isCoordinate() && (bond.getAtom1().getAtno() == 137 
                       || bond.getAtom2().getAtno() == 137)) 
                {
                    return true;
                }
            }
        }
        return isExcludedBond(bond);
    }

    /**
     * An atom iterator of a molecule. See IteratorFactory.
     * @see IteratorFactory
     */
    public class AtomIterator implements java.util.Iterator<MolAtom> {

        // next buffer
        private int currentAtom;

        private boolean nextCalled = false;

        public AtomIterator() {
            currentAtom = -1;
        }

        /*
         * hasNext is idempotent
         */
        @Override
        public boolean hasNext() {
            // Looks ahead from currentAtom without moving it, so repeated calls give the same
            // answer. next() then repeats this scan.
            return this.nextAtomIndex(currentAtom) < molecule.getAtomCount();
        }

        private int nextAtomIndex(int curr) {
            do {
                curr++;
            } while (curr < molecule.getAtomCount()
                  && isExcludedAtomPrivate(molecule.getAtom(curr)));
            return curr;
        }

        /**
         * Returns the next atom in the molecule.
         * @return the next atom
         * @deprecated use {@link AtomIterator#next()} instead
         */
        @Deprecated
        public MolAtom nextAtom() {
            // Unlike next(), this skips the hasNext() check and leaves nextCalled unchanged.
            currentAtom = nextAtomIndex(currentAtom);
            return molecule.getAtom(currentAtom);
        }

        /**
         * Returns the next item in the iteration. If there is no next item
         * in the iteration, throws <tt>NoSuchElementException</tt>.
         * @return the next atom in the iteration
         * @throws NoSuchElementException if there is no next item in the iteration
         */
        @Override
        public MolAtom next() {

            if (hasNext()) {
                currentAtom = nextAtomIndex(currentAtom);
                nextCalled = true;
                return molecule.getAtom(currentAtom);
            } else {
                throw new NoSuchElementException();
            }

        }

        /**
         * Removes the last atom returned by next() from the molecule.
         * The leaving group atoms following it are skipped when the
         * iteration position is adjusted.
         * It can only be called once per call to next.
         * @throws IllegalStateException if you attempt to call remove without having
         * called next first, or to call it more than once.
         */
        @Override
        public void remove() {
            if (nextCalled) {
                int nextAtom = currentAtom + 1; //after deleting the next atom is currentPosition+1
                int i = nextAtom;
                MolAtom atomToRemove = null;

                // LeavingGroupAtom entries are passed over, so the reference atom is the first one
                // after the removed atom that is not a LeavingGroupAtom. Its index before and
                // after removal gives the shift. If no such atom exists, currentAtom is not
                // adjusted.
                while (i < molecule.getAtomCount() && molecule.getAtom(i) instanceof LeavingGroupAtom) {
                    ++i;
                }
                if (i < molecule.getAtomCount()) {
                    // i is the first non-'L' atom after the current atom.
                    atomToRemove = molecule.getAtom(i);
                }
                
                // The atom is fetched and detached from its parent graph while currentAtom still
                // indexes it, before removeAtom below changes the selection.
                if (molecule instanceof SelectionMolecule) {
                    // detach the atom from selection graph
                    MolAtom matom = molecule.getAtom(currentAtom);
                    MoleculeGraph matomParent = matom.getParent();
                    if (matomParent != null) {
                        matomParent.removeAtom(matom);
                    }
                }

                molecule.removeAtom(currentAtom);

                // adjust the currentAtom position according to delta
                if (atomToRemove != null) {
                    // Moves currentAtom back by how far the reference atom shifted during removal,
                    // so the following next() resumes at whatever slid into the freed slot.
                    // Example: currentAtom 3 with a plain atom at index 4 that sits at 3
                    // afterwards gives a delta of 1, so currentAtom becomes 2 and next() scans
                    // from index 3.
                    currentAtom -= (i - molecule.indexOf(atomToRemove));
                }

                // the adjustment above can leave currentAtom below -1,
                // restart from the first atom in that case
                if (currentAtom < -1) {
                    currentAtom = -1;
                }

                //the next atom for sure is not the atom currently referenced
                nextCalled = false;
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * An bond iterator of a molecule. See IteratorFactory.
     * @see IteratorFactory
     */
    public class BondIterator implements java.util.Iterator<MolBond> {

        // next buffer
        private int currentBond;

        private boolean nextCalled = false;

        /**
         * These follow the molecule's own bonds in iteration order and go through the same
         * filters.
         */
        protected List<MolBond> secondaryBonds = new ArrayList<MolBond>();

        public BondIterator() {

            // generates secondary bond for Molecule only
            if (molecule instanceof Molecule) {
                // Secondary bonds are computed once, here; later changes to the molecule are not
                // reflected in this list.
                generateSecondaryBonds();
            }
            currentBond = -1;
        }

        private int getBondCount() {
            return molecule.getBondCount() + secondaryBonds.size();
        }
        
        /**
         * Indices below the molecule's current bond count map to real bonds and the rest to
         * secondaryBonds, so the two ranges stay adjacent after a bond is removed.
         */
        protected MolBond getBond(int i) {
            if (i < molecule.getBondCount()) {
                return molecule.getBond(i);
            } else {
                return secondaryBonds.get(i - molecule.getBondCount());
            }
        }

        private void generateSecondaryBonds() {

            // Secondary bonds are built only when replacement is on and coordinate bonds are not
            // skipped outright. Otherwise the list stays empty and only the molecule's own bonds
            // are iterated.
            if (!replace_bonds_to_multicenter_with_secondary
                || skip_coordinate_bond)
            {
                // nothing to do
                return;
            }

            // Each coordinate bond with a multicenter end is replaced by new bonds to every member
            // of that end's MulticenterSgroup.
            for (int i = 0; i < molecule.getBondCount(); i++) {
                MolBond bond = molecule.getBond(i);
                if (bond.isCoordinate()) {
                    MolAtom a1 = bond.getAtom1();
                    MolAtom a2 = bond.getAtom2();

                    // The MulticenterSgroup lookups are used without a null check, so every
                    // multicenter atom on a coordinate bond must lie in such an Sgroup.
                    if (a1.getAtno() == 137 ||
                        a2.getAtno() == 137)
                    {
                        // When both ends are multicenter atoms, one bond is made per pair of
                        // members; groups of 3 and 2 atoms give 6 bonds.
                        if (a1.getAtno() == 137 && a2.getAtno() == 137) {
                            MulticenterSgroup mc1 =
                                ((Molecule) molecule).findContainingMulticenterSgroup(a1);
                            MulticenterSgroup mc2 =
                                ((Molecule) molecule).findContainingMulticenterSgroup(a2);
                            for (int k = 0; k < mc1.getAtomCount(); k++) {
                                for (int l = 0; l < mc2.getAtomCount(); l++) {
                                    MolBond newBond = new MolBond(mc1.getAtom(k), mc2.getAtom(l), 9);
                                    secondaryBonds.add(newBond);
                                }
                            }
                        } else if (a1.getAtno() == 137) {
                            MulticenterSgroup mc1 = ((Molecule) molecule).findContainingMulticenterSgroup(a1);
                            for (int k = 0; k < mc1.getAtomCount(); k++) {
                                MolBond newBond = new MolBond(mc1.getAtom(k), a2, 9);
                                secondaryBonds.add(newBond);
                            }
                        } else if (a2.getAtno() == 137) {
                            MulticenterSgroup mc1 = ((Molecule) molecule).findContainingMulticenterSgroup(a2);
                            for (int k = 0; k < mc1.getAtomCount(); k++) {
                                MolBond newBond = new MolBond(a1, mc1.getAtom(k), 9);
                                secondaryBonds.add(newBond);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Removes the last bond returned by next() from the molecule.
         * It can only be called once per call to next.
         * @throws IllegalStateException if you attempt to call remove without having
         * called next first, or to call it more than once on the same bond
         */
        @Override
        public void remove() {
            if (nextCalled) {

                // A generated secondary bond is not part of the molecule; drop it from the list.
                if (currentBond >= molecule.getBondCount()) {
                    secondaryBonds.remove(currentBond - molecule.getBondCount());
                    currentBond--;
                    nextCalled = false;
                    return;
                }

                // The bond is looked up and detached from its parent graph before removeBond below
                // changes the selection's indices.
                if (molecule instanceof SelectionMolecule) {
                    MolBond mbond = molecule.getBond(currentBond);
                    MoleculeGraph mbondParent = mbond.getParent();
                    if (mbondParent != null) {
                        mbondParent.removeBond(mbond);
                    }
                }

                molecule.removeBond(currentBond);
                // Stepping back one makes the following next() scan from this index again, so a
                // bond that moves into the freed slot is not passed over.
                currentBond--;
                nextCalled = false;

            } else {
                throw new IllegalStateException();
            }
        }

        /*
         * hasNext is idempotent
         */
        @Override
        public boolean hasNext() {
            return nextBondIndex(currentBond) < getBondCount();
        }

        private int nextBondIndex(final int curr) {
            int next = curr;
            do {
                next++;
                if (next >= getBondCount()) {
                    return next;
                }
                MolBond bond = getBond(next);
                if (isExcludedBondPrivate(bond)) {
                    continue;
                }
                // A bond is also dropped when either end atom fails the atom filter, so
                // SKIP_EXPLICIT_H also removes the bonds to H atoms.
                if (isExcludedAtomPrivate(bond.getAtom1()) ||
                    isExcludedAtomPrivate(bond.getAtom2())) {
                    continue;
                }
                break;

            } while (true);

            return next;
        }

        /**
         * Returns the next bond in the molecule.
         * @return the next bond
         * @deprecated use {@link BondIterator#next()} instead
         */
        @Deprecated
        public MolBond nextBond() {
            currentBond = nextBondIndex(currentBond);
            return getBond(currentBond);
        }

        /**
         * Returns the next item in the iteration. If there is no next item
         * in the iteration, throws <tt>NoSuchElementException</tt>.
         * @return the next item in the iteration
         * @throws NoSuchElementException if there is no next item in the iteration
         */
        @Override
        public MolBond next() {
            if (hasNext()) {
                currentBond = nextBondIndex(currentBond);
                nextCalled = true;
                return getBond(currentBond);
            } else {
                throw new NoSuchElementException();
            }

        }
    }

    /**
     * An Sgroup iterator of a molecule. See IteratorFactory.
     * @see IteratorFactory
     */
    public class SgroupIterator implements java.util.Iterator<Sgroup> {

        // next buffer
        private int currentSgroup;

        private boolean nextCalled = false;

        private Molecule mol;

        public SgroupIterator() {
            currentSgroup = -1;
            
            // Graphs other than a Molecule get an empty Molecule, so the iteration is empty and
            // remove() never reaches the caller's graph.
            if( molecule instanceof Molecule ) {
                this.mol = (Molecule) molecule;
            } else {
                this.mol = new Molecule();
            }
        }

        /**
         * No filter applies to Sgroups; this only steps one index.
         */
        private int nextSgroupIndex(int curr) {
            do {
                curr++;
            } while (false);
            return curr;
        }

        /*
         * hasNext is idempotent
         */
        @Override
        public boolean hasNext() {
            return nextSgroupIndex(currentSgroup) < mol.getSgroupCount();
        }

        /**
         * Returns the next item in the iteration. If there is no next item
         * in the iteration, throws <tt>NoSuchElementException</tt>.
         * @return the next Sgroup in the iteration
         * @throws NoSuchElementException if there is no next item in the iteration
         */
        @Override
        public Sgroup next() {

            if (hasNext()) {
                currentSgroup = nextSgroupIndex(currentSgroup);
                nextCalled = true;
                return mol.getSgroup(currentSgroup);
            } else {
                throw new NoSuchElementException();
            }

        }

        /**
         * Ungroups the last Sgroup returned by next() in the molecule.
         * It can only be called once per call to next.
         * @throws IllegalStateException if you attempt to call remove without having
         * called next first, or to call it more than once.
         */
        @Override
        public void remove() {
            if (nextCalled) {
                mol.ungroupSgroup(currentSgroup, 0);
                // Stepping back one makes the following next() read this index again. That is
                // where the next Sgroup sits if ungrouping removes just this one from the list.
                currentSgroup--;
                nextCalled = false;
            } else {
                throw new IllegalStateException();
            }
        }
    }

    public abstract class NeighbourIterator<E> implements java.util.Iterator<E> {

        protected MolAtom atom = null;
        /**
         * Unlike in AtomIterator and BondIterator, currentBond holds the index of the bond the
         * next call returns, not the one last returned.
         */
        protected int currentBond = 0;

        // secondary bonds from secondary atoms at multicenter sgroups
        protected List<MolBond> secondaryBonds = new ArrayList<MolBond>();

        public NeighbourIterator(MolAtom atom) {
            this.atom = atom;

            // generates secondary bonds for Molecule only
            if (molecule instanceof Molecule) {
                generateSecondaryBonds();
            }

            // An excluded start atom gives an empty iteration. Otherwise the scan starts from
            // index -1 and stops at the first accepted bond.
            if (isExcludedAtomPrivate(atom)) {
                currentBond = getBondCount();
            } else {
                currentBond = nextBondIndex(currentBond - 1);
            }
        }

        private int getBondCount() {
            return atom.getBondCount() + secondaryBonds.size();
        }

        protected MolBond getBond(int i) {
            if (i < atom.getBondCount()) {
                return atom.getBond(i);
            } else {
                return secondaryBonds.get(i - atom.getBondCount());
            }
        }

        private void generateSecondaryBonds() {

            // Same preconditions as the bond iterator: replacement must be on and coordinate bonds
            // not skipped.
            if (!replace_bonds_to_multicenter_with_secondary || skip_coordinate_bond) {
                // nothing to do
                return;
            }

            { // find if current atom is member of multicenter sgroup
                // find secondary bonds from multicenter secondary atom/atoms

                MolAtom secAtom = getSecondaryNeighbour(atom);
                // Applies when the atom is in a multicenter Sgroup whose central atom has bonds
                // and which has no non-coordinate bond. Each coordinate bond of the central atom
                // then gives a bond from this atom to that bond's other end.
                if (secAtom != null) {
                    for (int i = 0; i < secAtom.getBondCount(); i++) {
                        if (secAtom.getBond(i).isCoordinate()) {
                            MolAtom sa = secAtom.getBond(i).getOtherAtom(secAtom);
                            MolBond newBond = new MolBond(atom, sa, 9);
                            secondaryBonds.add(newBond);
                        }
                    }
                }
            }

            { // find secondary bonds from coordinate bonds of current atom
                // which goes to a multicenter atom 

                for (int i = 0; i < atom.getBondCount(); i++) {
                    MolBond bond = atom.getBond(i);
                    if (bond.isCoordinate()) {
                        MolAtom ia = bond.getOtherAtom(atom);
                        // Each coordinate bond to a multicenter atom gives one bond from every
                        // member of that atom's MulticenterSgroup to this atom; a three-member
                        // group adds 3 bonds. isExcludedBondPrivate drops the original bond under
                        // the same flag, so these stand in for it. The Sgroup is used without a
                        // null check, so the multicenter atom must belong to one.
                        if (ia.getAtno() == 137) {
                            MulticenterSgroup mc1 = ((Molecule) molecule).findContainingMulticenterSgroup(ia);
                            // convert bonds
                            for (int j = 0; j < mc1.getAtomCount(); j++) {
                                MolBond newBond = new MolBond(mc1.getAtom(j), atom, 9);
                                secondaryBonds.add(newBond);
                            }
                        }
                    }
                }
            }
        }

        private MolAtom getSecondaryNeighbour(MolAtom atom) {
            // The cast holds because this runs only from generateSecondaryBonds, which the
            // constructor calls only for a Molecule. Only the smallest Sgroup containing the atom
            // is examined.
            Sgroup sgroup = ((Molecule) molecule).findSmallestSgroupContaining(atom);
            if (sgroup != null && sgroup.getType() == Sgroup.ST_MULTICENTER) {
                MulticenterSgroup mc1 = (MulticenterSgroup) sgroup;
                MolAtom centralAtom = mc1.getCentralAtom();
                if (centralAtom != null && centralAtom.getBondCount() > 0) {
                    if (!mc1.hasNonCoordinateBond()){
                        return centralAtom;
                    }
                }
            }
            return null;
        }

        /*
         * hasNext is idempotent
         * */
        @Override
        public boolean hasNext() {
            return currentBond < getBondCount();
        }

        /**
         * Returns the index of the next non-excluded bond after the given index.
         * Secondary bonds are not filtered.
         * @param curr current bond index
         * @return the next bond index
         */
        protected int nextBondIndex(final int curr) {

            int next = curr;
            do {
                next++;
                // The scan stops at the atom's own bond count. Every secondary bond index after it
                // is therefore returned in turn, and hasNext() counts all of them.
                if (next >= atom.getBondCount()) {
                    return next;
                }
                MolBond bond = getBond(next);
                if (isExcludedBondPrivate(bond)) {
                    continue;
                }
                if (isExcludedAtomPrivate(bond.getOtherAtom(atom))) {
                    continue;
                }
                break;
            } while (true);

            return next;
        }

        /**
         * Not supported operation in a neighbbour iteration.
         * @throws UnsupportedOperationException
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Atom iterator going trough the neighbours of an atom.
     */
    public class AtomNeighbourIterator extends NeighbourIterator<MolAtom> {

        public AtomNeighbourIterator(MolAtom atom) {
            super(atom);
        }

        /**
         * Returns the next atom in neighbourhood iteration.
         * @return the next atom in the iteration
         * @deprecated use {@link AtomNeighbourIterator#next()} instead
         */
        @Deprecated
        public MolAtom nextAtom() {
            int tmp = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(tmp).getOtherAtom(atom);
        }

        /**
         * Returns the next item in the iteration. If there is no next item
         * in the iteration, throws <tt>NoSuchElementException</tt>.
         * @return the next item in the iteration
         * @throws NoSuchElementException if there is no next item in the iteration
         */
        @Override
        public MolAtom next() {
            if (hasNext()) {
                int tmp = currentBond;
                currentBond = nextBondIndex(currentBond);
                return getBond(tmp).getOtherAtom(atom);
            } else {
                throw new NoSuchElementException();
            }
        }
    }

    /**
     * Bond iterator going trough the bonds of an atom.
     */
    public class BondNeighbourIterator extends NeighbourIterator<MolBond> {

        public BondNeighbourIterator(MolAtom atom) {
            super(atom);
        }

        /**
         * Returns the next bond in neighbourhood iteration.
         * @return the next bond in the iteration
         * @deprecated use {@link BondNeighbourIterator#next()} instead
         */
        @Deprecated
        public MolBond nextBond() {
            int tmp = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(tmp);
        }

        /**
         * Returns the next item in the iteration. If there is no next item
         * in the iteration, throws <tt>NoSuchElementException</tt>.
         * @return the next item in the iteration
         * @throws NoSuchElementException if there is no next item in the iteration
         */
        @Override
        public MolBond next() {
            if (hasNext()) {
                int tmp = currentBond;
                currentBond = nextBondIndex(currentBond);
                return getBond(tmp);
            } else {
                throw new NoSuchElementException();
            }
        }
    }

    /**
     * Iteration through reactants, products and agents of reaction
     * For non reaction-s an empty iterator created.
     */
    public class RxnComponentIterator implements Iterator<Molecule> {

        int index = 0;
        private int reactantCount = 0;
        private int agentStartIndex = 0;
        private int componentEndIndex = 0;
        private RxnMolecule rxn = null;

        public RxnComponentIterator() {
            // For anything other than an RxnMolecule all bounds stay 0 and hasNext() is always
            // false.
            if (molecule instanceof RxnMolecule) {
                rxn = (RxnMolecule) molecule;
                reactantCount = rxn.getReactantCount();
                int prodCount = rxn.getProductCount();
                int agentCount = rxn.getAgentCount();
                
                // Components are numbered reactants, then products, then agents. With 2 reactants,
                // 1 product and 1 agent, agentStartIndex is 3 and componentEndIndex is 4. Index 2
                // maps to product 0 and index 3 to agent 0. The counts are read only once, here.
                agentStartIndex = reactantCount + prodCount;
                componentEndIndex = agentStartIndex + agentCount;
            }
        }

        /**
         * Returns the next reactant, product or agent of the reaction.
         * @return the next component in the iteration
         * @deprecated use {@link RxnComponentIterator#next()} instead
         */
        @Deprecated
        public Molecule nextComponent() {
            Molecule mol = null;

            if (index < reactantCount) {
                mol = rxn.getReactant(index);
            } else if (index < agentStartIndex) {
                mol = rxn.getProduct(index - reactantCount);
            } else {
                mol = rxn.getAgent(index - agentStartIndex);
            }
            index++;

            return mol;
        }

        @Override
        public boolean hasNext() {
            return (index < componentEndIndex);
        }

        /**
         * Returns the next item in the iteration. If there is no next item
         * in the iteration, throws <tt>NoSuchElementException</tt>.
         * @return the next item in the iteration
         * @throws NoSuchElementException if there is no next item in the iteration
         */
        @Override
        public Molecule next() {
            if (hasNext()) {
                Molecule mol = null;
                if (index < reactantCount) {
                    mol = rxn.getReactant(index);
                } else if (index < agentStartIndex) {
                    mol = rxn.getProduct(index - reactantCount);
                } else {
                    mol = rxn.getAgent(index - agentStartIndex);
                }
                index++;
                return mol;
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Iteration through RGroup-s.
     * For non rgroupamolecule-s an empty iterator created.
     */
    public class RgComponentIterator implements Iterator<Molecule> {

        private RgMolecule rgm = null;
        private int current_rgroup = 0;
        private int current_member = 0;
        private int rgroup_count = 0;

        public RgComponentIterator() {
            if (molecule instanceof RgMolecule) {
                rgm = (RgMolecule) molecule;
                rgroup_count = rgm.getRgroupCount();
            }
        }

        @Override
        public boolean hasNext() {
            // The count test runs first. For a non-RgMolecule, rgroup_count is 0 and rgm stays
            // null, so the member count is never requested.
            while (current_rgroup < rgroup_count
                && current_member >= rgm.getRgroupMemberCount(current_rgroup)) {
                current_rgroup ++;
                current_member = 0;
            }
            if (current_rgroup < rgroup_count
                && current_member < rgm.getRgroupMemberCount(current_rgroup)) 
            {
                return true;
            } else {
                return false;
            }
        }
        
        @Deprecated
        public Molecule nextComponent() {
            Molecule mol = rgm.getRgroupMember(current_rgroup, current_member);
            current_member ++;
            if (current_member >= rgm.getRgroupMemberCount(current_rgroup)) {
                current_rgroup ++;
                current_member = 0;
            }

            return mol;
        }
        
        @Override
        public Molecule next() {
            if (hasNext()) {
                Molecule mol = rgm.getRgroupMember(current_rgroup, current_member);
                current_member ++;
                // After the last member of an Rgroup, the position rolls over to member 0 of the
                // next one. Groups of 2 and 1 members yield (0,0), (0,1) and (1,0); current_rgroup
                // then reaches 2 and hasNext() turns false.
                if (current_member >= rgm.getRgroupMemberCount(current_rgroup)) {
                    current_rgroup ++;
                    current_member = 0;
                }
                return mol;
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
}
