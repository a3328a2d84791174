package beldetia.core.calculations;

import beldetia.core.calculations.valencecheck.MoleculeWithValence;
import beldetia.core.calculations.valencecheck.Valence;
import beldetia.core.calculations.valencecheck.ValenceCalculator;
import beldetia.core.calculations.valencecheck.ValenceException;
import beldetia.core.util.BondTable;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Dearomatization: turns the aromatic bonds of a molecule into a Kekulé structure of single and
 * double bonds.
 * <p>
 * Each atom of an aromatic bond gets a double bond if its valence (with its hydrogens as they
 * are) leaves exactly one bond free when all its aromatic bonds are single, and none if it leaves
 * no bond free. The double bonds are a matching of the aromatic bond graph that covers every atom
 * needing one; it is found with augmenting paths (Edmonds' blossom search), so fused systems with
 * odd rings are handled too.
 */
public class DearomatizePlus {

    private static final int AROMATIC = 4;

    /** the atom needs no double bond */
    private static final int NONE = 0;
    /** the atom needs exactly one double bond */
    private static final int MUST = 1;
    /** the atom may get a double bond (more than one free valence, or a special atom) */
    private static final int MAY = 2;

    /**
     * Converts the aromatic bonds into single and double bonds.
     *
     * @return false, with the molecule unchanged, if no Kekulé structure exists
     */
    public boolean dearomatize(MoleculeGraph mol) {
        return kekulize(mol, false);
    }

    /**
     * Converts the aromatic bonds into single and double bonds, if a Kekulé structure exists and
     * every aromatic bond lies in a ring, or in a pair of fused rings, with 4n+2 pi electrons.
     *
     * @return false, with the molecule unchanged, if the aromatic bonds fail the check
     */
    public boolean huckelCheck(MoleculeGraph mol) {
        return kekulize(mol, true);
    }

    private boolean kekulize(MoleculeGraph mol, boolean huckel) {
        int atomCount = mol.getAtomCount();
        int bondCount = mol.getBondCount();
        BitSet aromaticBonds = new BitSet(bondCount);
        List<int[]>[] adjacency = new List[atomCount];
        for (int i = 0; i < bondCount; i++) {
            MolBond b = mol.getBond(i);
            if (b.getType() == AROMATIC) {
                aromaticBonds.set(i);
                int a1 = mol.indexOf(b.getAtom1());
                int a2 = mol.indexOf(b.getAtom2());
                addEdge(adjacency, a1, a2, i);
                addEdge(adjacency, a2, a1, i);
            }
        }
        if (aromaticBonds.isEmpty()) {
            return true;
        }
        int[] need = new int[atomCount];
        MoleculeWithValence<MolAtom> singleView = new SingleBondView(mol);
        ValenceCalculator calculator = new ValenceCalculator();
        for (int i = 0; i < atomCount; i++) {
            if (adjacency[i] != null) {
                need[i] = need(calculator, singleView, mol.getAtom(i));
            }
        }
        int[][] adj = new int[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            List<int[]> edges = adjacency[i];
            int n = 0;
            int[] nbs = new int[edges == null ? 0 : edges.size()];
            if (need[i] != NONE && edges != null) {
                for (int[] e : edges) {
                    if (need[e[0]] != NONE) {
                        nbs[n++] = e[0];
                    }
                }
            }
            adj[i] = Arrays.copyOf(nbs, n);
        }
        Matching matching = new Matching(adj);
        for (int i = 0; i < atomCount; i++) {
            if (need[i] == MUST && !matching.augmentFrom(i)) {
                return false;
            }
        }
        BitSet doubleBonds = new BitSet(bondCount);
        for (int i = 0; i < atomCount; i++) {
            int m = matching.mate(i);
            if (m > i) {
                doubleBonds.set(bondIndex(adjacency[i], m));
            }
        }
        if (huckel && !huckelRule(mol, aromaticBonds, matching)) {
            return false;
        }
        for (int i = aromaticBonds.nextSetBit(0); i >= 0; i = aromaticBonds.nextSetBit(i + 1)) {
            mol.getBond(i).setType(doubleBonds.get(i) ? 2 : 1);
        }
        return true;
    }

    private static void addEdge(List<int[]>[] adjacency, int from, int to, int bond) {
        if (adjacency[from] == null) {
            adjacency[from] = new ArrayList<int[]>(3);
        }
        adjacency[from].add(new int[] {to, bond});
    }

    private static int bondIndex(List<int[]> edges, int to) {
        for (int[] e : edges) {
            if (e[0] == to) {
                return e[1];
            }
        }
        return -1;
    }

    /**
     * Tells how many double bonds the atom needs among its aromatic bonds: the free valence it
     * has with all aromatic bonds single, less its implicit hydrogens.
     */
    private static int need(ValenceCalculator calculator, MoleculeWithValence<MolAtom> view, MolAtom atom) {
        if (!isElement(atom.getAtno())) {
            return MAY;
        }
        try {
            Valence v = calculator.calculateFreeValenceElectronCount(view, atom);
            int free = v.getFreeValenceElectronCount() - view.getImplicitHCount(atom);
            return free == 1 ? MUST : free > 1 ? MAY : NONE;
        } catch (ValenceException ex) {
            // no free valence count (erroneous or undetermined valence)
            return MAY;
        }
    }

    private static boolean isElement(int atno) {
        return atno >= 1 && atno <= PeriodicSystem.getElementCount();
    }

    /**
     * Checks that every aromatic bond lies in an SSSR ring of aromatic bonds, or in the union of
     * two such fused rings, with 4n+2 pi electrons in the Kekulé structure of the matching.
     */
    private static boolean huckelRule(MoleculeGraph mol, BitSet aromaticBonds, Matching matching) {
        int[][] sssr = mol.getSSSR();
        BondTable bondTable = mol.getBondTable();
        List<BitSet> ringAtoms = new ArrayList<BitSet>();
        List<BitSet> ringBonds = new ArrayList<BitSet>();
        for (int r = 0; r < sssr.length; r++) {
            int[] ring = sssr[r];
            BitSet atoms = new BitSet();
            BitSet bonds = new BitSet();
            for (int j = 0; j < ring.length; j++) {
                atoms.set(ring[j]);
                bonds.set(bondTable.getBondIndex(ring[j], ring[(j + 1) % ring.length]));
            }
            BitSet nonAromatic = (BitSet) bonds.clone();
            nonAromatic.andNot(aromaticBonds);
            if (nonAromatic.isEmpty()) {
                ringAtoms.add(atoms);
                ringBonds.add(bonds);
            }
        }
        int n = ringAtoms.size();
        BitSet covered = new BitSet();
        for (int r = 0; r < n; r++) {
            if (isHuckel(mol, ringAtoms.get(r), matching)) {
                covered.or(ringBonds.get(r));
            }
            for (int s = r + 1; s < n; s++) {
                if (ringBonds.get(r).intersects(ringBonds.get(s))) {
                    BitSet atoms = (BitSet) ringAtoms.get(r).clone();
                    atoms.or(ringAtoms.get(s));
                    if (isHuckel(mol, atoms, matching)) {
                        covered.or(ringBonds.get(r));
                        covered.or(ringBonds.get(s));
                    }
                }
            }
        }
        BitSet uncovered = (BitSet) aromaticBonds.clone();
        uncovered.andNot(covered);
        return uncovered.isEmpty();
    }

    private static boolean isHuckel(MoleculeGraph mol, BitSet atoms, Matching matching) {
        int electrons = 0;
        for (int i = atoms.nextSetBit(0); i >= 0; i = atoms.nextSetBit(i + 1)) {
            int e = matching.mate(i) >= 0 ? 1 : piElectrons(mol.getAtom(i));
            if (e < 0) {
                return false;
            }
            electrons += e;
        }
        return electrons % 4 == 2;
    }

    /**
     * Electrons given to the ring by an atom without a double bond in it: a lone pair, an empty
     * orbital, or -1 if the atom breaks the conjugation.
     */
    private static int piElectrons(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            int type = atom.getBond(i).getType();
            if (type == 2 || type == 3) {
                // an exocyclic multiple bond takes the p orbital
                return 0;
            }
        }
        int electrons = LonePairCounter.valenceElectrons(atom.getAtno()) - atom.getCharge();
        if (electrons == 3) {
            return 0;
        } else if (electrons == 5 || electrons == 6) {
            return 2;
        }
        return -1;
    }

    /**
     * The molecule as the valence calculation sees it with all aromatic bonds single.
     */
    private static final class SingleBondView implements MoleculeWithValence<MolAtom> {
        private final MoleculeGraph mol;

        SingleBondView(MoleculeGraph mol) {
            this.mol = mol;
        }

        @Override
        public List<MolAtom> getAtomReferenceList() {
            return mol.getAtomReferenceList();
        }

        @Override
        public int getLigandCount(MolAtom atom) {
            return mol.getLigandCount(atom);
        }

        @Override
        public MolAtom getLigand(MolAtom atom, int i) {
            return mol.getLigand(atom, i);
        }

        @Override
        public BondType getLigandBondType(MolAtom atom, int i) {
            BondType type = mol.getLigandBondType(atom, i);
            return type == BondType.AROMATIC ? BondType.SINGLE : type;
        }

        @Override
        public int getLigandAtno(MolAtom atom, int i) {
            return mol.getLigandAtno(atom, i);
        }

        @Override
        public int getCharge(MolAtom atom) {
            return mol.getCharge(atom);
        }

        @Override
        public int getAtomicNumber(MolAtom atom) {
            return mol.getAtomicNumber(atom);
        }

        @Override
        public int getRadicalCount(MolAtom atom) {
            return mol.getRadicalCount(atom);
        }

        @Override
        public int getValenceProperty(MolAtom atom) {
            return mol.getValenceProperty(atom);
        }

        @Override
        public int getImplicitHCount(MolAtom atom) {
            return mol.getImplicitHCount(atom);
        }

        @Override
        public boolean isAtomInRing(MolAtom atom) {
            return mol.isAtomInRing(atom);
        }

        @Override
        public boolean isAcceptedSpecialLigand(MolAtom ligand) {
            return mol.isAcceptedSpecialLigand(ligand);
        }

        @Override
        public int getFreeAttachmentPoints(MolAtom atom) {
            return mol.getFreeAttachmentPoints(atom);
        }
    }

    /**
     * Matching of a general graph, grown by augmenting paths with Edmonds' blossom contraction.
     * A matched vertex stays matched after later augmentations.
     */
    private static final class Matching {
        private final int[][] adj;
        private final int[] match;
        private final int[] parent;
        private final int[] base;
        private final int[] queue;
        private final boolean[] used;
        private final boolean[] blossom;

        Matching(int[][] adj) {
            int n = adj.length;
            this.adj = adj;
            match = new int[n];
            parent = new int[n];
            base = new int[n];
            queue = new int[n];
            used = new boolean[n];
            blossom = new boolean[n];
            Arrays.fill(match, -1);
        }

        int mate(int v) {
            return match[v];
        }

        /**
         * Matches the vertex through an augmenting path.
         *
         * @return false if the vertex is unmatched and no augmenting path starts from it
         */
        boolean augmentFrom(int root) {
            if (match[root] >= 0) {
                return true;
            }
            int v = findPath(root);
            if (v < 0) {
                return false;
            }
            while (v >= 0) {
                int pv = parent[v];
                int ppv = match[pv];
                match[v] = pv;
                match[pv] = v;
                v = ppv;
            }
            return true;
        }

        private int findPath(int root) {
            int n = adj.length;
            Arrays.fill(used, false);
            Arrays.fill(parent, -1);
            for (int i = 0; i < n; i++) {
                base[i] = i;
            }
            used[root] = true;
            int head = 0;
            int tail = 0;
            queue[tail++] = root;
            while (head < tail) {
                int v = queue[head++];
                for (int to : adj[v]) {
                    if (base[v] == base[to] || match[v] == to) {
                        continue;
                    }
                    if (to == root || (match[to] >= 0 && parent[match[to]] >= 0)) {
                        int b = lowestCommonAncestor(v, to);
                        Arrays.fill(blossom, false);
                        markPath(v, b, to);
                        markPath(to, b, v);
                        for (int i = 0; i < n; i++) {
                            if (blossom[base[i]]) {
                                base[i] = b;
                                if (!used[i]) {
                                    used[i] = true;
                                    queue[tail++] = i;
                                }
                            }
                        }
                    } else if (parent[to] < 0) {
                        parent[to] = v;
                        if (match[to] < 0) {
                            return to;
                        }
                        used[match[to]] = true;
                        queue[tail++] = match[to];
                    }
                }
            }
            return -1;
        }

        private int lowestCommonAncestor(int a, int b) {
            boolean[] onPath = new boolean[adj.length];
            while (true) {
                a = base[a];
                onPath[a] = true;
                if (match[a] < 0) {
                    break;
                }
                a = parent[match[a]];
            }
            while (true) {
                b = base[b];
                if (onPath[b]) {
                    return b;
                }
                b = parent[match[b]];
            }
        }

        private void markPath(int v, int b, int child) {
            while (base[v] != b) {
                blossom[base[v]] = true;
                blossom[base[match[v]]] = true;
                parent[v] = child;
                child = match[v];
                v = parent[match[v]];
            }
        }
    }
}
