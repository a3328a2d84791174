package beldetia.core.calculations;

import beldetia.struc.MolAtom;

/**
 * A node of the hierarchical digraph that {@link Parity} builds around a stereo centre to rank
 * its ligands (CIP rules). A node stands for an atom reached along a path from the centre; its
 * branches are the nodes of the next sphere.
 * <p>
 * The weight of a node is its atomic number times 10000, so the atomic numbers decide through
 * all spheres first; {@link #addMassNumbers()} adds the mass numbers (0 if unset) for ranking
 * again the ligands they leave tied. Nodes without an atom carry a weight only: an implicit
 * hydrogen (10000), an averaged aromatic neighbour, a missing ligand.
 * Duplicate nodes (for multiple bonds and ring closures) have the weight of their atom and are
 * never expanded. A phantom node has weight 0.
 * <p>
 * The order of a node is its rank among its siblings after the last comparison (1 is the
 * highest); it is 0 before the first one. The topology holds the stereo descriptor bits
 * (0x18) and the cis/trans bits (0x1c0) of the atom.
 */
class DiGraphElement {

    private static final int ATNO_FACTOR = 10000;
    private static final int ORDER_FACTOR = 1 << 24;

    private final MolAtom atom;
    private int idx;
    private int weight;
    private int topology;
    private int order;
    private final boolean duplicate;
    private DiGraphElement[] branches;

    /**
     * Creates the root node.
     *
     * @param atom the atom
     * @param idx  the index of the atom in the molecule
     */
    DiGraphElement(MolAtom atom, int idx) {
        this(atom, idx, 0, 0, false);
    }

    /**
     * Creates a node to be expanded.
     *
     * @param atom     the atom
     * @param idx      the index of the atom in the molecule
     * @param trusted  stereo descriptor bits of the atom
     * @param crossref cis/trans bits of the atom
     * @param parent   the node of the previous sphere
     */
    DiGraphElement(MolAtom atom, int idx, int trusted, int crossref, DiGraphElement parent) {
        this(atom, idx, trusted, crossref, false);
    }

    /**
     * @param atom      the atom
     * @param idx       the index of the atom in the molecule, -1 if the node is not expanded
     * @param trusted   stereo descriptor bits of the atom
     * @param crossref  cis/trans bits of the atom
     * @param duplicate the node duplicates an atom reached already
     */
    DiGraphElement(MolAtom atom, int idx, int trusted, int crossref, boolean duplicate) {
        this.atom = atom;
        this.idx = idx;
        this.weight = atom.getAtno() * ATNO_FACTOR;
        this.topology = trusted | crossref;
        this.duplicate = duplicate;
    }

    /**
     * Creates a node without stereo bits.
     *
     * @param atom      the atom
     * @param idx       the index of the atom in the molecule, -1 if the node is not expanded
     * @param duplicate the node duplicates an atom reached already
     */
    DiGraphElement(MolAtom atom, int idx, boolean duplicate) {
        this(atom, idx, 0, 0, duplicate);
    }

    /**
     * Creates a node without atom, not expanded.
     *
     * @param weight the weight of the node
     */
    DiGraphElement(int weight) {
        this.atom = null;
        this.idx = -1;
        this.weight = weight;
        this.duplicate = true;
    }

    DiGraphElement[] getBranches() {
        return branches;
    }

    void setBranches(DiGraphElement[] branches) {
        this.branches = branches;
    }

    /**
     * Returns the branch of the given atom; a branch that is no duplicate is preferred.
     *
     * @return the branch, or null if no branch belongs to the atom
     */
    DiGraphElement getBranch(MolAtom a) {
        DiGraphElement found = null;
        if (branches != null) {
            for (int i = 0; i < branches.length; i++) {
                DiGraphElement b = branches[i];
                if (b != null && b.atom == a) {
                    if (!b.duplicate) {
                        return b;
                    }
                    if (found == null) {
                        found = b;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns the index of the atom in the molecule, or -1 if the node is not (or no more)
     * expanded.
     */
    int getIdx() {
        return idx;
    }

    void setIdx(int idx) {
        this.idx = idx;
    }

    int getOrder() {
        return order;
    }

    void setOrder(int order) {
        this.order = order;
    }

    int getWeight() {
        return weight;
    }

    int getTopology() {
        return topology;
    }

    /**
     * Adds the mass numbers to the weights of the nodes below this one, which are ranked by
     * atomic number already; the rank of each branch stays the most significant part of its
     * weight, so that the mass numbers only order the branches of equal rank.
     *
     * @return the number of spheres below this node
     */
    int addMassNumbers() {
        int spheres = addMass();
        for (int i = 0; branches != null && i < branches.length; i++) {
            branches[i].weight += (branches.length - branches[i].order) * ORDER_FACTOR;
        }
        return spheres;
    }

    private int addMass() {
        if (atom != null && weight > 0) {
            weight += Math.max(atom.getMassno(), 0);
        }
        int spheres = 0;
        for (int i = 0; branches != null && i < branches.length; i++) {
            spheres = Math.max(spheres, branches[i].addMass() + 1);
        }
        return spheres;
    }

    /**
     * Makes this node a phantom atom: weight 0, no stereo bits, no branches, not expanded.
     */
    void setToPhantom() {
        weight = 0;
        topology = 0;
        idx = -1;
        branches = null;
    }
}
