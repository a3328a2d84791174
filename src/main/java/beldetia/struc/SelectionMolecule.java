package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.SelectionMoleculeGearch;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Molecule graph that holds atoms and bonds without being their real parent.
 * It is used with the gearch system.
 */

public class SelectionMolecule extends MoleculeGraph {

    private static final long serialVersionUID = 234062772192819675L;

    /**
     * Reports that this graph is not the parent of the atoms it holds; the atoms belong to another
     * graph.
     */
    @Override
    protected boolean isRealAtomParent() {
        return false;
    }

    @Override
    @Deprecated
    public void setBond(int n, MolBond b) {
        // Replacing a bond changes the neighbour lists and bond table, so the cached connection
        // table is reset.
        theBonds[n] = b;
        resetCtab();
    }


    @Override
    public void add(MolBond b) {
        addBond0(b);
        resetCtab();
    }

    @Override
    public void add(MolBond b, boolean checkParallel) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // Parallel bonds are rejected only when checkParallel is true and neither end is an
        // S-group atom. Bonds touching an S-group atom are always let through.
        if (checkParallel && !(a1 instanceof SgroupAtom) && !(a2 instanceof SgroupAtom) && isBondParallelWith(b)) {
            throw new IllegalArgumentException("Parallel bonds between MolAtoms aren't supported.");
        }
        add(b);
    }

    @Override
    public void add(MolAtom a) {
        super.add(a);
    }

    /**
     * Adds the atom, with its bonds to atoms already in the molecule if
     * {@code copyBonds} is true, otherwise without bonds.
     */
    public void add(MolAtom a, boolean copyBonds) {
        if (copyBonds) {
            addAtomWithBonds(a);
        } else {
            add(a);
        }
    }

    /**
     * Adds atom and all bond(s) of it that starts from an atom already in the molecule.
     */
    protected void addAtomWithBonds(MolAtom a) {
        add(a);
        MolBond[] bonds = a.getBondArray();
        for (MolBond bond : bonds) {
            // Bonds whose other end is not in this graph are left out, so every added bond joins
            // two atoms of the selection.
            if (indexOf(bond.getOtherAtom(a)) == -1) {
                continue;
            }
            add(bond);
        }
    }

    /**
     * Only the two array slots are exchanged. The connection table is not reset here.
     */
    public void swapAtoms(int i, int j) {
        MolAtom aa = theAtoms[i];
        theAtoms[i] = theAtoms[j];
        theAtoms[j] = aa;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAtom(MolAtom atom) {
        // All removals go through the overloads that take a mode, with mode 0.
        removeAtom(atom, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAtom(int index) {
        removeAtom(index, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeBond(MolBond bond) {
        removeBond(bond, 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeBond(int index) {
        removeBond(index, 0);
    }

    @Override
    protected void addAtom0(MolAtom ma) {
        addAtomWithoutChangingIt(ma);
        // Every atom addition invalidates the cached connection table.
        resetCtab();
    }

    @Override
    protected void setAtom0(int idx, MolAtom ma) {
        // Unlike addAtom0, replacing an atom slot does not reset the connection table.
        theAtoms[idx] = ma;
    }


    @Override
    protected void addBond0(MolBond bond) {
        addBondWithoutChangingIt(bond);
        resetCtab();
    }


    /**
     * Creates the atom neighbor lists and the bond table from the bonds
     * of the atoms that are contained in this graph.
     */
    @Override
    protected void regenCtabs() {
        // Neighbours come from each atom's own bonds, kept only if the bond is listed in this
        // graph and its other end is also in this graph. For example, if atom A has bonds A-B and
        // A-C but C is not in the graph, A gets only B as a neighbour.
        final int n = atomCount;
        final int[][] ctab = new int[n][];
        final BondTable btab = BondTable.createBondTable(n);
        // Reused for every atom; only the first neighbourCount entries are copied out.
        final int[] helperArray = new int[n];

        // Maps each bond to its index, so bond membership and bond index each take one hash lookup
        // instead of a scan of theBonds.
        HashMap<MolBond, Integer> bondMap = createBondMap();


        // assign neighbours
        for (int h, i = 0; i < n; i++) {
            MolAtom ai = theAtoms[i];
            int neighbourCount = 0;
            MolBond[] bonds = getBonds(ai);
            for (MolBond b : bonds) {
                int pos = Arrays.asList(bonds).indexOf(b);
                MolAtom otherAtm = b.getOtherAtom(ai);

                // -1 marks a bond of the atom that is not listed in this graph.
                h = (bondMap.containsKey(b)) ? bondMap.get(b) : -1;
                if (h >= 0) {
                    // The other end must also be in this graph, otherwise the bond is ignored for
                    // this atom.
                    int otherIdx = findAtom(otherAtm);
                    if (otherIdx >= 0) {
                        helperArray[neighbourCount++] = otherIdx;
                        btab.setBondIndex(i, otherIdx, h);
                    }
                }
            }

            final int[] nghs = new int[neighbourCount];
            System.arraycopy(helperArray, 0, nghs, 0, neighbourCount);
            ctab[i] = nghs;
        }
        this.ctab = ctab;
        this.btab = btab;
    }

    /**
     * @return map with the bond index of all bonds
     */
    private HashMap<MolBond, Integer> createBondMap() {
        int bondCount = this.bondCount;
        HashMap<MolBond, Integer> bondMap = new HashMap<>(bondCount);
        // If the same bond object is stored twice, the later index wins.
        for (int i = 0; i < bondCount; i++) {
            bondMap.put(theBonds[i], i);
        }
        return bondMap;
    }


    @Override
    protected void fuse0(MoleculeGraph mg, boolean check) {
        if (mg instanceof MoleculeGraph) {
            updateDim(mg);
        }

        // The counts are taken before fusing, so the table is reset only when something was added.
        int na = atomCount;
        int nb = bondCount;
        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);
            // Without check, every atom and bond of mg is added even if it is already present, so
            // duplicates can appear.
            int ai = (check) ? indexOf(a) : -1;
            if (ai < 0) {
                addAtom0(a);
            }
        }
        for (int i = 0; i < mg.getBondCount(); i++) {
            MolBond b = mg.getBond(i);
            int bi = (check) ? indexOf(b) : -1;
            if (bi < 0) {
                addBond0(b);
            }
        }
        if (!(atomCount == na && bondCount == nb)) {
            resetCtab();
        }
    }

    @Override
    public void transform(CTransform3D transform) {
        transform(transform, true);
    }


    /**
     * Copies this graph into the given one, then resets the parent graph
     * and index of the atoms and bonds of the target.
     *
     * @param mg the target graph
     */
    @Override
    public void clonecopy(MoleculeGraph mg) {
        super.clonecopy(mg);
        // Runs after the copy because it walks the target's final atom and bond lists.
        fixParents(mg);
    }


    /**
     * Copies this graph without S-groups into the given one, then resets the
     * parent graph and index of the atoms and bonds of the target.
     */
    @Override
    protected boolean clonecopyMoleculeGraphWithoutSgroups(int[] amap, MolBond[] bmap, int noOfBondsCapacity, MoleculeGraph mg) {
        boolean ret = super.clonecopyMoleculeGraphWithoutSgroups(amap, bmap, noOfBondsCapacity, mg);
        fixParents(mg);
        return ret;
    }


    /**
     * Have to change the parent atoms and parent bonds as well containing parent
     * <p>
     * Use with every clonecopy method
     *
     * @param mg the graph whose atoms and bonds get it as parent
     */
    private void fixParents(MoleculeGraph mg) {
        // A SelectionMolecule target is left unchanged because it is not the real parent of its
        // atoms. Any other target becomes the parent, and the indexes follow its order.
        if (!(mg instanceof SelectionMolecule)) {
            for (int i = 0, l = mg.getAtomCount(); i < l; i++) {
                MolAtom ai = mg.getAtom(i);
                ai.parentGraph = mg;
                ai.index = i;
            }
            for (int i = 0, l = mg.getBondCount(); i < l; i++) {
                MolBond bi = mg.getBond(i);
                bi.setParent(mg);
                bi.setIndex(i);
            }
        }
    }

    @Override
    public SelectionMolecule clone() {
        SelectionMolecule g = new SelectionMolecule();
        this.clonecopy(g);
        return g;
    }

    @Override
    protected boolean isGrinvCCValid() {
        return false;
    }

    // no preliminary checks are needed in SelectionMolecule at addBond
    @Override
    protected void checkBondConsistency() {

    }


    /**
     * Creates the gearch used for selection molecules.
     */
    @Override
    protected MoleculeGraphGearch createGearch() {
        return new SelectionMoleculeGearch(this);
    }

    /**
     * Returns the indexes in this graph of the atom's ligands, in the order the atom lists them,
     * and skips ligands that are outside this graph. Gives an empty array if no ligand is in the
     * graph. A null atomIdx throws NullPointerException on unboxing.
     */
    public Integer[] getLigands(Integer atomIdx) {
        MolAtom sourceAtom = getAtom(atomIdx);
        MolAtom[] ligands = sourceAtom.getLigands();
        List<Integer> ligandIds = new LinkedList<>();
        for (int i = 0; i < ligands.length; i++) {
            MolAtom ligand = ligands[i];
            int ligandIndex = indexOf(ligand);
            if (ligandIndex > -1) {
                ligandIds.add(ligandIndex);
            }
        }
        return ligandIds.toArray(new Integer[ligandIds.size()]);
    }


    /**
     * Adds the atom as a simple atom, without changing it.
     * {@inheritDoc}
     */
    @Override
    protected final int addAtomWithoutChangingIt(MolAtom ma) {
        return addSimpleAtomWithoutChangingIt(ma);
    }
}
