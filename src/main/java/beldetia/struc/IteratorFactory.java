/*
 * Creates iterators over a molecule's atoms and bonds, over one atom's neighbouring bonds or
 * atoms, and over the components of a reaction or R-group molecule. All of them follow
 * java.util.Iterator, and none supports remove. The flag constructor decodes the atom and bond
 * bitmasks into boolean skip fields on the factory. The inner iterators read those fields and the
 * shared molecule, so every iterator from one factory applies the same filters. The atom, bond and
 * neighbour iterators keep the index of their next element. A recursive helper steps past filtered
 * entries and returns the element count as the end sentinel, and next returns the current element
 * before advancing.
 */
package beldetia.struc;

import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p/>
 * IteratorFactory is a helper class to make iterations over several
 * structure elements.
 */
public class IteratorFactory {
    public static final int INCLUDE_ALL_BONDS = 0;
    public static final int SKIP_COORDINATE_BONDS = 1;
    public static final int SKIP_COVALENT_BONDS = 2;

    /**
     * Atom flags are bits combined with | and passed as aFlags. INCLUDE_CHEMICAL_ATOMS is 0|2|4|8
     * = 14, which sets every skip bit except SKIP_EXPLICIT_H.
     */
    public static final int INCLUDE_ALL_ATOMS = 0;
    public static final int SKIP_EXPLICIT_H = 1;
    public static final int SKIP_MULTICENTER = 2;
    public static final int SKIP_LONE_PAIR = 4;
    public static final int SKIP_PSEUDO_ATOM = 8;
    public static final int INCLUDE_CHEMICAL_ATOMS =
            INCLUDE_ALL_ATOMS | SKIP_MULTICENTER | SKIP_LONE_PAIR |
                    SKIP_PSEUDO_ATOM;

    private int atomFlags = 0;
    private int bondFlags = 0;
    private Molecule molecule = null;
    /**
     * Decoded skip switches shared by every iterator this factory creates. The single-argument
     * constructor leaves them false, so nothing is skipped.
     */
    private boolean skipMulticenter = false;
    private boolean skipLonePair = false;
    private boolean skipExplicitH = false;
    private boolean skipPseudoAtom = false;
    private boolean skipCoordinateBonds = false;

    /**
     * Bond flags come before atom flags in the argument order.
     */
    public IteratorFactory(Molecule mol, int bFlags, int aFlags) {
        molecule = mol;
        atomFlags = aFlags;
        bondFlags = bFlags;

        skipMulticenter = (atomFlags & SKIP_MULTICENTER) != 0;
        skipLonePair = (atomFlags & SKIP_LONE_PAIR) != 0;
        skipExplicitH = (atomFlags & SKIP_EXPLICIT_H) != 0;
        skipPseudoAtom = (atomFlags & SKIP_PSEUDO_ATOM) != 0;
        skipCoordinateBonds = (bondFlags & SKIP_COORDINATE_BONDS) != 0;
    }

    public IteratorFactory(Molecule mol) {
        molecule = mol;
    }

    public AtomIterator createAtomIterator() {
        return new AtomIterator();
    }

    public BondIterator createBondIterator() {
        return new BondIterator();
    }

    public AtomNeighbourIterator createAtomNeighbourIterator(MolAtom a) {
        return new AtomNeighbourIterator(a);
    }

    public BondNeighbourIterator createBondNeighbourIterator(MolAtom a) {
        return new BondNeighbourIterator(a);
    }

    public RxnComponentIterator createRxnComponentIterator() {
        return new RxnComponentIterator();
    }

    public RgComponentIterator createRgComponentIterator() {
        return new RgComponentIterator();
    }

    //------------------------------------------------------------------------------
    public class AtomIterator implements Iterator {
        int atomIndex;

        public AtomIterator() {
            atomIndex = 0;
            // nextAtomIndex(-1) yields the first kept index, or getAtomCount() when there is none.
            // So hasNext is false at once for an empty molecule or one whose atoms are all
            // filtered.
            int firstIdx = nextAtomIndex(atomIndex - 1);
            if (firstIdx != atomIndex) {
                atomIndex = firstIdx;
            }
        }

        public boolean hasNext() {
            // Reads the molecule's current atom count on each call.
            return (atomIndex < molecule.getAtomCount());
        }

        /**
         * Advances one step and recurses past each filtered atom, so recursion depth grows with a
         * run of consecutive skipped atoms. Example: with SKIP_EXPLICIT_H and atoms with getAtno()
         * values 6, 1, 1, 8, nextAtomIndex(0) recurses over indices 1 and 2 and returns 3.
         */
        private int nextAtomIndex(int index) {
            index++;
            if (index == molecule.getAtomCount()) {
                return index;
            }
            MolAtom atom = molecule.getAtom(index);

            if (atom.getAtno() == 118 &&
                    skipMulticenter) {
                return nextAtomIndex(index);
            }
            if (atom.isPseudo() && skipPseudoAtom) {
                return nextAtomIndex(index);
            }
            if (atom.getAtno() == 111 &&
                    skipLonePair) {
                return nextAtomIndex(index);
            }
            if (atom.getAtno() == 1 &&
                    skipExplicitH) {
                return nextAtomIndex(index);
            }

            return index;
        }

        /**
         * Returns the atom at the current index and only then advances, so the first call returns
         * the index the constructor found.
         */
        public MolAtom nextAtom() {
            int ret = atomIndex;
            atomIndex = nextAtomIndex(atomIndex);
            return molecule.getAtom(ret);
        }

        public Object next() {
            return nextAtom();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    //------------------------------------------------------------------------------
    public class BondIterator implements Iterator {
        protected int currentBond = 0;

        public BondIterator() {
            // Recomputes the shared factory field from bondFlags, which gives the same value the
            // flag constructor set.
            skipCoordinateBonds = (bondFlags & SKIP_COORDINATE_BONDS) != 0;
            currentBond = nextBondIndex2(currentBond - 1);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return (currentBond < molecule.getBondCount());
        }

        /**
         * Same scheme as nextAtomIndex: a coordinate bond is skipped only when skipCoordinateBonds
         * is set, and getBondCount() marks the end.
         */
        private int nextBondIndex2(int index) {
            index++;
            if (index == molecule.getBondCount()) {
                return index;
            }
            if (molecule.getBond(index).isCoordinate() &&
                    skipCoordinateBonds) {
                return nextBondIndex2(index);
            }
            return index;
        }

        public MolBond nextBond() {
            int ret = currentBond;
            currentBond = nextBondIndex2(currentBond);
            return molecule.getBond(ret);
        }

        public Object next() {
            return nextBond();

        }
    }

    //------------------------------------------------------------------------------
    public abstract class NeighbourIterator implements Iterator {
        protected MolAtom atom = null;
        /**
         * Index into one combined sequence: the atom's own bonds first, then virtualBonds.
         */
        protected int currentBond = 0;
        /**
         * Stays empty unless buildVirtualBonds runs, so totalBondCount then equals the atom's real
         * bond count.
         */
        protected MolBond[] virtualBonds = new MolBond[0];

        public NeighbourIterator(MolAtom a) {
            skipCoordinateBonds = (bondFlags & SKIP_COORDINATE_BONDS) != 0;
            atom = a;
            // atom must be set before buildVirtualBonds, and the virtual bonds must exist before
            // the first nextBondIndex, because totalBondCount and getBond include them. They are
            // built only when multicenter atoms are filtered but coordinate bonds are not.
            if (!skipCoordinateBonds && skipMulticenter) {
                buildVirtualBonds();
            }
            int firstIdx = nextBondIndex(currentBond - 1);
            if (firstIdx != currentBond) {
                currentBond = firstIdx;
            }
        }

        private int totalBondCount() {
            return atom.getBondCount() + virtualBonds.length;
        }

        /**
         * Example: with 3 real bonds and 2 virtual ones, indices 0-2 come from the atom, and index
         * 4 maps to virtualBonds[1].
         */
        protected MolBond getBond(int idx) {
            if (idx < atom.getBondCount()) {
                return atom.getBond(idx);
            }
            return virtualBonds[idx - atom.getBondCount()];
        }

        //Multicenter bonds should connect all the atoms in the
        //multicenter SGroup.
        private void buildVirtualBonds() {
            ArrayList bonds = new ArrayList();
            MolAtom center = findCentralAtom(atom);
            if (center != null) {
                //Connect atom to each others connected to the central atom.
                for (int i = 0; i < center.getBondCount(); ++i) {
                    if (center.getBond(i).isCoordinate()) {
                        MolAtom other = center.getBond(i).getOtherAtom(center);
                        // For each coordinate bond of the central atom, a new bond of type 9 joins
                        // this atom to the atom at that bond's other end.
                        bonds.add(new MolBond(atom, other, 9));
                    }
                }
            }
            //Connect each atom of a bonded multicenter to this atom with coordinate bond.
            for (int i = 0; i < atom.getBondCount(); ++i) {
                MolBond bond = atom.getBond(i);
                if (bond.isCoordinate()) {
                    MolAtom other = bond.getOtherAtom(atom);
                    // A coordinate partner with getAtno() 118 yields one new bond from each atom
                    // of its containing MulticenterSgroup to this atom.
                    if (other.getAtno() == 118) {
                        MulticenterSgroup mcs =
                                molecule.findContainingMulticenterSgroup(other);
                        for (int j = 0; j < mcs.getAtomCount(); ++j) {
                            bonds.add(new MolBond(mcs.getAtom(j), atom,
                                    9));
                        }
                    }
                }
            }
            // These fill the positions getBond serves after the real bond count.
            virtualBonds = new MolBond[bonds.size()];
            bonds.toArray(virtualBonds);
        }

        /**
         * Returns non-null only when the atom's smallest Sgroup has type 14 (then cast to
         * MulticenterSgroup), that group's central atom has bonds, and the group has no
         * non-coordinate bond.
         */
        private MolAtom findCentralAtom(MolAtom atom) {
            Sgroup sgroup = molecule.findSmallestSgroupContaining(atom);
            if (sgroup != null && sgroup.getType() == 14) {
                MulticenterSgroup mc = (MulticenterSgroup) sgroup;
                MolAtom central = mc.getCentralAtom();
                if (central != null && central.getBondCount() > 0 &&
                        !mc.hasNonCoordinateBond()) {
                    return central;
                }
            }
            return null;
        }

        public boolean hasNext() {
            return (currentBond < totalBondCount());
        }

        //Returns true if the atom should be skipped.
        private boolean shouldSkipAtom(MolAtom a) {
            if (a.getAtno() == 118 &&
                    skipMulticenter) {
                return true;
            }
            if (a.isPseudo() && skipPseudoAtom) {
                return true;
            }
            if (a.getAtno() == 111 &&
                    skipLonePair) {
                return true;
            }
            if (a.getAtno() == 1 &&
                    skipExplicitH) {
                return true;
            }
            return false;
        }

        /**
         * Only coordinate bonds are skipped here. One is passed over when coordinate bonds are
         * filtered, or when shouldSkipAtom rejects either its far atom or the iterating atom;
         * other bonds are returned even to filtered atoms. Example: with SKIP_EXPLICIT_H, a
         * coordinate bond to an atom with getAtno() 1 is skipped, while a non-coordinate bond to
         * it is kept.
         */
        protected int nextBondIndex(int index) {
            index++;
            if (index == totalBondCount()) {
                return index;
            }
            MolBond nextBond = getBond(index);
            if (nextBond.isCoordinate() &&
                    (skipCoordinateBonds ||
                            shouldSkipAtom(nextBond.getOtherAtom(atom)) ||
                            shouldSkipAtom(atom))) {
                //Follow the chain recursively
                //because we need to test all of the following
                //bonds for the attached atoms.
                return nextBondIndex(index);
            }

            return index;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    //------------------------------------------------------------------------------
    public class AtomNeighbourIterator extends NeighbourIterator {
        public AtomNeighbourIterator(MolAtom a) {
            super(a);
        }

        /**
         * Returns the atom across the current real or virtual bond, then advances past filtered
         * bonds.
         */
        public MolAtom nextAtom() {
            int ret = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(ret).getOtherAtom(atom);
        }

        public Object next() {
            return nextAtom();
        }
    }

    //------------------------------------------------------------------------------
    public class BondNeighbourIterator extends NeighbourIterator {
        public BondNeighbourIterator(MolAtom a) {
            super(a);
        }

        /**
         * Returns the current real or virtual bond, then advances past filtered bonds.
         */
        public MolBond nextBond() {
            int ret = currentBond;
            currentBond = nextBondIndex(currentBond);
            return getBond(ret);
        }

        public Object next() {
            return nextBond();
        }
    }

    public class RgComponentIterator implements Iterator {
        private RgMolecule rgMolecule;
        private int groupIndex;
        private int memberIndex;
        private int rgroupCount;

        public RgComponentIterator() {
            rgMolecule = null;
            groupIndex = 0;
            memberIndex = 0;
            rgroupCount = 0;
            // Any other molecule leaves rgroupCount at 0, so hasNext is false from the start.
            // Calling skipEmptyGroups here handles an empty first group.
            if (molecule instanceof RgMolecule) {
                rgMolecule = (RgMolecule) molecule;
                rgroupCount = rgMolecule.getRgroupCount();
                skipEmptyGroups();
            }
        }

        /**
         * Moves to the next group while the current one has no member at memberIndex, resetting
         * memberIndex. Example: with member counts 2, 0, 1 the iterator yields (0,0) and (0,1),
         * passes group 1, yields (2,0), and then groupIndex reaches 3.
         */
        private void skipEmptyGroups() {
            while (groupIndex < rgroupCount &&
                    memberIndex >= rgMolecule.getRgroupMemberCount(groupIndex)) {
                ++groupIndex;
                memberIndex = 0;
            }
        }

        public boolean hasNext() {
            return groupIndex < rgroupCount &&
                    memberIndex < rgMolecule.getRgroupMemberCount(groupIndex);
        }

        public Molecule nextComponent() {
            // Reads the member before advancing, so skipEmptyGroups can leave groupIndex on the
            // next non-empty group.
            Molecule ret = rgMolecule.getRgroupMember(groupIndex, memberIndex);

            ++memberIndex;
            skipEmptyGroups();
            return ret;
        }

        public Object next() {
            return nextComponent();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public class RxnComponentIterator implements Iterator {
        int index;
        private int reactantCount;
        private int reactantAndProductCount;
        private int componentCount;
        private RxnMolecule rxnMolecule;

        public RxnComponentIterator() {
            index = 0;
            reactantCount = 0;
            reactantAndProductCount = 0;
            componentCount = 0;
            rxnMolecule = null;
            // The counts are cached here, and hasNext compares against them rather than reading
            // the molecule again. A non-reaction molecule keeps componentCount at 0.
            if (molecule instanceof RxnMolecule) {
                rxnMolecule = (RxnMolecule) molecule;
                reactantCount = rxnMolecule.getReactantCount();
                int productCount = rxnMolecule.getProductCount();
                int agentCount = rxnMolecule.getAgentCount();
                reactantAndProductCount = reactantCount + productCount;
                componentCount = reactantAndProductCount + agentCount;
            }
        }

        /**
         * Maps the flat index onto reactants, then products, then agents. Example: with 2
         * reactants, 1 product and 3 agents, index 2 reads getProduct(0) and index 4 reads
         * getAgent(1).
         */
        public Molecule nextComponent() {
            Molecule ret = null;
            if (index < reactantCount) {
                ret = rxnMolecule.getReactant(index);
            } else if (index < reactantAndProductCount) {
                ret = rxnMolecule.getProduct(index - reactantCount);
            } else {
                ret = rxnMolecule.getAgent(index - reactantAndProductCount);
            }
            ++index;
            return ret;
        }

        public boolean hasNext() {
            return index < componentCount;
        }

        public Object next() {
            return nextComponent();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
