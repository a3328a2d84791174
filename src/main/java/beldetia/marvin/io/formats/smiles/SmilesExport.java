package beldetia.marvin.io.formats.smiles;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.GraphInvariants;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.util.atomutil.LabelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exporter for SMILES and SMARTS, one line a molecule or reaction ("reactants>agents>products").
 * The atoms are written in depth-first order with branches in parentheses and ring closure
 * digits; tetrahedral centers get "@" or "@@", and stereo double bonds get '/' and '\' marks on
 * their neighbouring single bonds, read as {@link SmilesImport} reads them.
 * <p>
 * Options, besides those of {@link MolExportModule}: 'u' writes the unique form, with the atoms
 * ordered by their graph invariants; "T:name:name..." (as MolExporter appends it) writes a
 * header line and the values of the named properties after each string, separated by tabs.
 */
public class SmilesExport extends MolExportModule implements StereoConstants {
    /**
     * Elements that may be written without brackets, and their normal valences.
     */
    private static final int[] ORGANIC = {5, 6, 7, 8, 9, 15, 16, 17, 35, 53};
    private static final int[][] VALENCES = {{3}, {4}, {3, 5}, {2}, {1}, {3, 5}, {2, 4, 6}, {1}, {1}, {1}};
    /**
     * Elements written in lower case when aromatic; only the first six outside brackets.
     */
    private static final int[] AROMATIC = {5, 6, 7, 8, 15, 16, 14, 33, 34, 52};
    /**
     * Bond symbols by bond type; types 1 and 4 may also be written as nothing.
     */
    private static final String[] BOND_SYMBOLS = {"~", "-", "=", "#", ":", "-,=", "-,:", "=,:", "~", "-", "~"};
    /**
     * The key of an implicit hydrogen, a lone pair or a hydrogen atom in the neighbour order of a
     * chiral center: such a neighbour counts as the highest numbered one.
     */
    private static final int HYDROGEN_KEY = Integer.MAX_VALUE;

    private boolean smarts;
    private boolean unique;
    /**
     * Property names of the 'T' option, null without it.
     */
    private String[] fields;

    // the molecule being written
    private Molecule graph;
    private int[] rank;
    /**
     * Set in SMARTS when the molecule has query features or was read from SMARTS; an element
     * with no aromaticity condition is then written by its atomic number, and hydrogen counts
     * only as query properties.
     */
    private boolean query;
    private boolean smartsInput;
    private int[] parity;
    private int[] position;
    private int[] parent;
    private IntVector[] children;
    /**
     * Ring closure bonds by atom: the ones that end at the atom and the ones that start there.
     */
    private IntVector[] closings;
    private IntVector[] openings;
    private boolean[] treeBond;
    /**
     * By bond: +1 if its second atom lies up from its first one, -1 if down, 0 if not marked.
     */
    private int[] direction;
    private int[] ringDigit;
    private boolean[] usedDigits = new boolean[100];
    private String[] atomText;
    /**
     * Atoms written as aromatic ones (lower case or 'a'), and in SMARTS the ones that also match
     * aromatic atoms ("#6", '*'), for which an implicit bond is not a single bond.
     */
    private boolean[] lower;
    private boolean[] loose;
    private boolean[] inRing;

    @Override
    public Object open(String spec, MPropertyContainer mpc) throws MolExportException {
        unique = false;
        fields = null;
        super.open(spec, mpc);
        String format = getFormat();
        smarts = format != null && format.endsWith("smarts");
        if (fields == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer("#");
        sb.append(format != null && format.startsWith("cx") ? "Cx" : "");
        sb.append(smarts ? "SMARTS" : "SMILES");
        for (int i = 0; i < fields.length; i++) {
            sb.append('\t').append(fields[i]);
        }
        sb.append('\n');
        return sb.toString();
    }

    @Override
    protected int parseOption(String options, int index) throws IllegalArgumentException {
        int count = super.parseOption(options, index);
        if (count != index) {
            return count;
        }
        char ch = options.charAt(index);
        if (ch == 'u') {
            unique = true;
            return index + 1;
        }
        // "T:name:name" takes the rest of the options.
        if (ch == 'T') {
            List<String> names = new ArrayList<String>();
            for (String name : options.substring(index + 1).split(":")) {
                if (name.length() != 0) {
                    names.add(name);
                }
            }
            fields = names.toArray(new String[names.size()]);
            return options.length();
        }
        return index;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        stringBuffer.setLength(0);
        smartsInput = mol.getInputFormat() != null && mol.getInputFormat().endsWith("smarts");
        List<MolAtom> written = new ArrayList<MolAtom>();
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        if (rxn != null) {
            int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
            for (int t = 0; t < types.length; t++) {
                if (t != 0) {
                    stringBuffer.append('>');
                }
                for (int k = 0; k < rxn.getComponentCount(types[t]); k++) {
                    if (k != 0) {
                        stringBuffer.append('.');
                    }
                    writeMolecule(rxn.getComponent(types[t], k), written);
                }
            }
        } else {
            writeMolecule(m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m, written);
        }
        writeExtension(m, written);
        for (int i = 0; fields != null && i < fields.length; i++) {
            String value = MPropHandler.convertToString(mol.properties(), fields[i]);
            stringBuffer.append('\t');
            if (value != null) {
                stringBuffer.append(value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
            }
        }
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    /**
     * Writes what follows the string in an extended format. The atoms are given in the order of
     * the string.
     */
    protected void writeExtension(Molecule mol, List<MolAtom> atoms) {
    }

    /**
     * Appends one molecule, its fragments separated by '.', and adds its atoms to written in the
     * order of the string.
     */
    private void writeMolecule(Molecule mol, List<MolAtom> written) throws MolExportException {
        graph = mol;
        Arrays.fill(usedDigits, false);
        int n = mol.getAtomCount();
        if (n == 0) {
            return;
        }
        int bondCount = mol.getBondCount();
        rank = new int[n];
        parity = new int[n];
        position = new int[n];
        parent = new int[n];
        children = new IntVector[n];
        closings = new IntVector[n];
        openings = new IntVector[n];
        atomText = new String[n];
        lower = new boolean[n];
        loose = new boolean[n];
        inRing = new boolean[n];
        treeBond = new boolean[bondCount];
        direction = new int[bondCount];
        ringDigit = new int[bondCount];
        int[][] sssr = mol.getSSSRIdxesForAtoms();
        for (int i = 0; i < n; i++) {
            rank[i] = i;
            position[i] = -1;
            parent[i] = -1;
            children[i] = new IntVector();
            closings[i] = new IntVector();
            openings[i] = new IntVector();
            inRing[i] = sssr[i].length != 0;
            MolAtom a = mol.getAtom(i);
            int bonds = a.getBondCount();
            if (bonds == 4 || bonds == 3 && a.getImplicitHcount() <= 1) {
                parity[i] = mol.getParity(i);
            }
        }
        query = smarts && (smartsInput || hasQueryFeatures(mol));
        if (unique) {
            rank = canonicalRanks();
        }

        // the spanning forest; a fragment starts at its lowest ranked atom that is no stereo center
        IntVector roots = new IntVector();
        int[][] neighbours = sortedNeighbours(mol);
        boolean[] bondDone = new boolean[bondCount];
        long[] starts = new long[n];
        for (int i = 0; i < n; i++) {
            starts[i] = (isStereoCenter(i) ? 1L << 62 : 0) | (long) rank[i] << 31 | i;
        }
        Arrays.sort(starts);
        int[] next = new int[n];
        int count = 0;
        for (int s = 0; s < n; s++) {
            int root = (int) (starts[s] & 0x7fffffff);
            if (position[root] >= 0) {
                continue;
            }
            roots.add(root);
            position[root] = count++;
            IntVector stack = new IntVector();
            stack.add(root);
            while (!stack.isEmpty()) {
                int a = stack.lastElement();
                if (next[a] == neighbours[a].length) {
                    stack.removeLast();
                    continue;
                }
                int b = neighbours[a][next[a]++];
                int bi = mol.getBondTable().getBondIndex(a, b);
                if (bondDone[bi]) {
                    continue;
                }
                bondDone[bi] = true;
                if (position[b] >= 0) {
                    closings[a].add(bi);
                    openings[b].add(bi);
                } else {
                    treeBond[bi] = true;
                    parent[b] = a;
                    children[a].add(b);
                    position[b] = count++;
                    stack.add(b);
                }
            }
        }
        orderBranches(roots);
        markDoubleBonds();
        for (int i = 0; i < n; i++) {
            atomText[i] = atomText(i);
        }
        for (int r = 0; r < roots.size(); r++) {
            if (r != 0) {
                stringBuffer.append('.');
            }
            writeTree(roots.get(r), written);
        }
    }

    /**
     * Puts the branches of each atom in the order of their size, so that the largest one goes on
     * without parentheses, and numbers the atoms again in the order of the string. Ring closures
     * stay between an atom and one before it.
     */
    private void orderBranches(IntVector roots) {
        int n = graph.getAtomCount();
        int[] size = new int[n];
        int[] order = new int[n];
        int count = 0;
        for (int r = 0; r < roots.size(); r++) {
            IntVector stack = new IntVector();
            stack.add(roots.get(r));
            while (!stack.isEmpty()) {
                int a = stack.removeLast();
                order[count++] = a;
                for (int k = children[a].size() - 1; k >= 0; k--) {
                    stack.add(children[a].get(k));
                }
            }
        }
        for (int k = n - 1; k >= 0; k--) {
            int a = order[k];
            size[a]++;
            if (parent[a] >= 0) {
                size[parent[a]] += size[a];
            }
        }
        for (int a = 0; a < n; a++) {
            IntVector c = children[a];
            for (int j = 1; j < c.size(); j++) {
                int v = c.get(j);
                int k = j - 1;
                for (; k >= 0 && size[c.get(k)] > size[v]; k--) {
                    c.set(k + 1, c.get(k));
                }
                c.set(k + 1, v);
            }
        }
        count = 0;
        for (int r = 0; r < roots.size(); r++) {
            IntVector stack = new IntVector();
            stack.add(roots.get(r));
            while (!stack.isEmpty()) {
                int a = stack.removeLast();
                position[a] = count++;
                for (int k = children[a].size() - 1; k >= 0; k--) {
                    stack.add(children[a].get(k));
                }
            }
        }
    }

    private boolean isStereoCenter(int i) {
        return parity[i] == 1 || parity[i] == 2;
    }

    /**
     * The neighbours of each atom, by rank.
     */
    private int[][] sortedNeighbours(MoleculeGraph mol) {
        int[][] ctab = mol.getCtab();
        int[][] sorted = new int[ctab.length][];
        for (int i = 0; i < ctab.length; i++) {
            int[] nb = ctab[i].clone();
            for (int j = 1; j < nb.length; j++) {
                int v = nb[j];
                int k = j - 1;
                for (; k >= 0 && rank[nb[k]] > rank[v]; k--) {
                    nb[k + 1] = nb[k];
                }
                nb[k + 1] = v;
            }
            sorted[i] = nb;
        }
        return sorted;
    }

    /**
     * Ranks all different: the graph invariants with stereo, with ties broken one at a time at
     * the lowest shared rank and refined again. Of the atoms in a tie, the one is taken that gives
     * the lowest stereo relative to the ranks, so that mirror-image choices in a molecule with
     * stereo centers end in the same string. The invariants come from an own GraphInvariants,
     * since the modes it sets stay on the one the molecule keeps.
     */
    private int[] canonicalRanks() {
        int n = graph.getAtomCount();
        int[] r = new int[n];
        int count = new GraphInvariants().calculate(graph, r, MoleculeGraph.GRINV_STEREO);
        int[][] ctab = graph.getCtab();
        IntVector doubles = new IntVector();
        boolean stereo = false;
        for (int bi = 0; bi < graph.getBondCount(); bi++) {
            MolBond b = graph.getBond(bi);
            int e1 = graph.indexOf(b.getAtom1());
            int e2 = graph.indexOf(b.getAtom2());
            if (b.getType() == 2 && graph.canBeCT(e1, e2) && doubleBondStereo(e1, e2, r) >= 0) {
                doubles.add(bi);
                stereo = true;
            }
        }
        for (int i = 0; i < n; i++) {
            stereo |= isStereoCenter(i);
        }
        while (count < n) {
            int[] size = new int[n];
            for (int i = 0; i < n; i++) {
                size[r[i]]++;
            }
            int tie = 0;
            while (size[tie] < 2) {
                tie++;
            }
            int[] best = null;
            int[] bestStereo = null;
            int bestCount = 0;
            for (int t = 0; t < n; t++) {
                if (r[t] != tie) {
                    continue;
                }
                long[] labels = new long[n];
                int[] rt = new int[n];
                for (int i = 0; i < n; i++) {
                    labels[i] = 2L * r[i] + (i == t ? 0 : 1);
                }
                int c = GraphInvariants.makeRanks(ctab, labels, rt, false);
                int[] st = stereo ? stereoByRank(rt, doubles) : null;
                if (best == null || st != null && compare(st, bestStereo) < 0) {
                    best = rt;
                    bestStereo = st;
                    bestCount = c;
                }
                if (!stereo) {
                    break;
                }
            }
            r = best;
            count = bestCount;
        }
        return r;
    }

    /**
     * Indexed by rank: the parity of each stereo center relative to the ranks of its neighbours,
     * then the cis (2) or trans (1) of each stereo double bond at its lower ranked end; 0 where
     * the ranks do not yet tell.
     */
    private int[] stereoByRank(int[] r, IntVector doubles) {
        int n = r.length;
        int[] st = new int[2 * n];
        for (int i = 0; i < n; i++) {
            if (!isStereoCenter(i)) {
                continue;
            }
            MolAtom a = graph.getAtom(i);
            IntVector byIndex = new IntVector();
            IntVector byRank = new IntVector();
            if (a.getBondCount() == 3) {
                byIndex.add(HYDROGEN_KEY);
                byRank.add(HYDROGEN_KEY);
            }
            for (int k = 0; k < a.getBondCount(); k++) {
                int j = graph.indexOf(a.getLigand(k));
                int key = key(j);
                int pos = 0;
                while (pos < byIndex.size() && byIndex.get(pos) < key) {
                    pos++;
                }
                byIndex.add(pos, key);
                byRank.add(pos, key == HYDROGEN_KEY ? HYDROGEN_KEY : r[j]);
            }
            int inversions = 0;
            boolean tied = false;
            for (int j = 0; j < byRank.size(); j++) {
                for (int k = j + 1; k < byRank.size(); k++) {
                    tied |= byRank.get(j) == byRank.get(k);
                    if (byRank.get(j) > byRank.get(k)) {
                        inversions++;
                    }
                }
            }
            if (!tied) {
                st[r[i]] = (inversions & 1) == 0 ? parity[i] : 3 - parity[i];
            }
        }
        for (int k = 0; k < doubles.size(); k++) {
            MolBond b = graph.getBond(doubles.get(k));
            int e1 = graph.indexOf(b.getAtom1());
            int e2 = graph.indexOf(b.getAtom2());
            st[n + Math.min(r[e1], r[e2])] = Math.max(doubleBondStereo(e1, e2, r), 0);
        }
        return st;
    }

    /**
     * 2 for cis and 1 for trans of the highest ranked neighbours of the two ends, 0 if the ranks
     * of the neighbours of an end are equal, -1 if the bond has no stereo.
     */
    private int doubleBondStereo(int e1, int e2, int[] r) {
        int l1 = highestNeighbour(e1, e2, r);
        int l2 = highestNeighbour(e2, e1, r);
        if (l1 == -1 || l2 == -1) {
            return -1;
        }
        int stereo = graph.getStereo2(graph.getAtom(Math.abs(l1) - 1), e1, e2, graph.getAtom(Math.abs(l2) - 1))
                & 0x1c0;
        if (stereo != 64 && stereo != 128) {
            return -1;
        }
        return l1 < 0 || l2 < 0 ? 0 : stereo == 128 ? 2 : 1;
    }

    /**
     * The highest ranked neighbour of e other than f, plus 1; negative if another one has the
     * same rank, -1 if there is none.
     */
    private int highestNeighbour(int e, int f, int[] r) {
        MolAtom a = graph.getAtom(e);
        int best = -1;
        boolean tied = false;
        for (int k = 0; k < a.getBondCount(); k++) {
            int j = graph.indexOf(a.getLigand(k));
            if (j == f) {
                continue;
            }
            if (best < 0 || r[j] > r[best]) {
                best = j;
                tied = false;
            } else if (r[j] == r[best]) {
                tied = true;
            }
        }
        return best < 0 ? -1 : tied ? -(best + 1) : best + 1;
    }

    private static int compare(int[] a, int[] b) {
        for (int k = 0; k < a.length; k++) {
            if (a[k] != b[k]) {
                return a[k] < b[k] ? -1 : 1;
            }
        }
        return 0;
    }

    private static boolean hasQueryFeatures(MoleculeGraph mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            if (a.getQuerystr() != null || atno == 128 || atno == 129 || atno == 132
                    || a.getQueryAromaticity() != 0 || hasQueryProps(a)) {
                return true;
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            if (mol.getBond(i).isQuery()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Query properties other than "c", the component group of SMARTS.
     */
    private static boolean hasQueryProps(MolAtom a) {
        String[] names = a.getQPropNames();
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals("c")) {
                return true;
            }
        }
        return false;
    }

    //======= stereo =============================================================

    /**
     * Gives 1 for "@", 2 for "@@", 0 for none. The neighbours are taken in the order of the
     * string: the atom before, the implicit hydrogen or lone pair, the ring closures and the
     * branches; an odd parity means the other three ascend clockwise seen from the opposite side
     * of the highest, and "@" means they go anticlockwise seen from the first one.
     */
    private int chirality(int i) {
        if (!isStereoCenter(i)) {
            return 0;
        }
        MolAtom a = graph.getAtom(i);
        IntVector keys = new IntVector();
        if (parent[i] >= 0) {
            keys.add(key(parent[i]));
        }
        if (a.getBondCount() == 3) {
            keys.add(HYDROGEN_KEY);
        }
        for (int k = 0; k < closings[i].size(); k++) {
            keys.add(key(otherAtom(closings[i].get(k), i)));
        }
        for (int k = 0; k < openings[i].size(); k++) {
            keys.add(key(otherAtom(openings[i].get(k), i)));
        }
        for (int k = 0; k < children[i].size(); k++) {
            keys.add(key(children[i].get(k)));
        }
        int inversions = 0;
        for (int j = 0; j < keys.size(); j++) {
            for (int k = j + 1; k < keys.size(); k++) {
                if (keys.get(j) > keys.get(k)) {
                    inversions++;
                }
            }
        }
        return ((inversions & 1) == 1) == (parity[i] == 1) ? 1 : 2;
    }

    private int key(int i) {
        MolAtom a = graph.getAtom(i);
        return a.getAtno() == 1 && a.getMassno() == 0 ? HYDROGEN_KEY : i;
    }

    private int otherAtom(int bi, int i) {
        MolBond b = graph.getBond(bi);
        return graph.indexOf(b.getAtom1()) == i ? graph.indexOf(b.getAtom2()) : graph.indexOf(b.getAtom1());
    }

    /**
     * Sets '/' and '\' directions on single tree bonds next to stereo double bonds, in the order
     * of the string. Double bonds in rings smaller than 8 are left alone; their import makes them
     * cis.
     */
    private void markDoubleBonds() {
        int bondCount = graph.getBondCount();
        boolean[] smallRing = new boolean[bondCount];
        int[][] rings = graph.getSSSRBonds();
        for (int r = 0; r < rings.length; r++) {
            for (int k = 0; rings[r].length < 8 && k < rings[r].length; k++) {
                smallRing[rings[r][k]] = true;
            }
        }
        // the double bonds by the position of their earlier atom
        int doubleCount = 0;
        for (int bi = 0; bi < bondCount; bi++) {
            if (graph.getBond(bi).getType() == 2) {
                doubleCount++;
            }
        }
        long[] doubles = new long[doubleCount];
        for (int bi = 0, j = 0; bi < bondCount; bi++) {
            MolBond b = graph.getBond(bi);
            if (b.getType() == 2) {
                int first = Math.min(position[graph.indexOf(b.getAtom1())], position[graph.indexOf(b.getAtom2())]);
                doubles[j++] = (long) first << 31 | bi;
            }
        }
        Arrays.sort(doubles);
        for (int j = 0; j < doubles.length; j++) {
            int bi = (int) (doubles[j] & 0x7fffffff);
            MolBond b = graph.getBond(bi);
            int e1 = graph.indexOf(b.getAtom1());
            int e2 = graph.indexOf(b.getAtom2());
            if (position[e2] < position[e1]) {
                int t = e1;
                e1 = e2;
                e2 = t;
            }
            if (smallRing[bi] || !graph.canBeCT(e1, e2)) {
                continue;
            }
            int l1 = ligandBond(e1, bi);
            int l2 = ligandBond(e2, bi);
            if (l1 < 0 || l2 < 0) {
                continue;
            }
            int stereo = graph.getStereo2(graph.getAtom(otherAtom(l1, e1)), e1, e2, graph.getAtom(otherAtom(l2, e2)))
                    & 0x1c0;
            if (stereo != 64 && stereo != 128) {
                continue;
            }
            boolean cis = stereo == 128;
            int p1 = requiredSide(e1, l1);
            int p2 = requiredSide(e2, l2);
            if (p1 == 2 || p2 == 2) {
                continue;
            }
            if (p1 == 0 && p2 == 0) {
                // the first mark written is '/'
                p1 = parent[e1] == otherAtom(l1, e1) ? -1 : 1;
            }
            if (p1 == 0) {
                p1 = cis ? p2 : -p2;
            } else if (p2 == 0) {
                p2 = cis ? p1 : -p1;
            }
            if ((p1 == p2) != cis) {
                continue;
            }
            setSide(e1, l1, p1);
            setSide(e2, l2, p2);
        }
    }

    /**
     * The single tree bond of atom e that carries the mark for double bond db: one already
     * marked, else the first in the string; -1 if none.
     */
    private int ligandBond(int e, int db) {
        int first = -1;
        MolAtom a = graph.getAtom(e);
        for (int k = 0; k < a.getBondCount(); k++) {
            int bi = graph.indexOf(a.getBond(k));
            if (bi == db || !treeBond[bi] || a.getBond(k).getType() != 1) {
                continue;
            }
            if (direction[bi] != 0) {
                return bi;
            }
            if (first < 0 || position[otherAtom(bi, e)] < position[otherAtom(first, e)]) {
                first = bi;
            }
        }
        return first;
    }

    /**
     * The side (+1 up, -1 down) the marks already set at atom e give to the neighbour through
     * bond l: 0 if none is set, 2 if they disagree.
     */
    private int requiredSide(int e, int l) {
        int side = 0;
        MolAtom a = graph.getAtom(e);
        for (int k = 0; k < a.getBondCount(); k++) {
            int bi = graph.indexOf(a.getBond(k));
            int s = side(e, bi);
            if (s != 0) {
                int want = bi == l ? s : -s;
                if (side != 0 && side != want) {
                    return 2;
                }
                side = want;
            }
        }
        return side;
    }

    /**
     * Whether the other end of bond bi lies up (+1) or down (-1) from atom e.
     */
    private int side(int e, int bi) {
        return graph.indexOf(graph.getBond(bi).getAtom1()) == e ? direction[bi] : -direction[bi];
    }

    private void setSide(int e, int bi, int s) {
        direction[bi] = graph.indexOf(graph.getBond(bi).getAtom1()) == e ? s : -s;
    }

    //======= atoms ==============================================================

    /**
     * The atom as written: an organic subset symbol, '*', or a bracket atom.
     */
    private String atomText(int i) {
        MolAtom a = graph.getAtom(i);
        String querystr = a.getQuerystr();
        if (querystr != null) {
            loose[i] = true;
            return querystr.startsWith("[") ? querystr : "[" + querystr + "]";
        }
        int atno = a.getAtno();
        int aromaticity = a.getQueryAromaticity();
        boolean aromatic = a.hasAromaticBond() || aromaticity == 1;
        int chirality = chirality(i);
        int hcount = a.getImplicitHcount();
        List<String> primitives = new ArrayList<String>();
        String symbol;
        boolean organic = false;
        if (atno == 128 || atno == 129) {
            symbol = listSymbol(a, atno == 129, aromatic ? 1 : aromaticity, i);
        } else if (atno == 132) {
            symbol = "!#1!#6";
            loose[i] = true;
        } else if (atno == 0 || atno >= 128) {
            // any atom, R-atom, pseudo atom and the other special atoms
            symbol = aromaticity == 1 ? "a" : aromaticity == 2 ? "A" : "*";
            organic = true;
            lower[i] = aromaticity == 1;
            loose[i] = aromaticity != 2;
        } else {
            int k = ArrayTools.indexOf(AROMATIC, atno);
            String element = MolAtom.symbolOf(atno);
            if (aromatic && k >= 0) {
                symbol = element.toLowerCase();
                organic = k < 6;
                lower[i] = true;
            } else if (aromatic && smarts) {
                symbol = "#" + atno;
                primitives.add("a");
                lower[i] = true;
            } else if (smarts && (atno == 1 || query && aromaticity == 0 && readsAsAliphatic(a))) {
                symbol = "#" + atno;
            } else {
                symbol = element;
                organic = ArrayTools.indexOf(ORGANIC, atno) >= 0 && !aromatic;
            }
            loose[i] = lower[i] || symbol.startsWith("#");
            if (organic && (!smarts || !query)) {
                organic = hcount == normalHcount(a, VALENCES[ArrayTools.indexOf(ORGANIC, atno)], aromatic);
            }
        }
        addQueryPrimitives(a, primitives);
        int charge = a.getCharge();
        int map = a.getAtomMap();
        if (organic && chirality == 0 && charge == 0 && a.getMassno() == 0 && map == 0 && a.getRadical() == 0
                && primitives.isEmpty()) {
            return symbol;
        }
        StringBuffer sb = new StringBuffer("[");
        if (a.getMassno() != 0) {
            sb.append(a.getMassno());
        }
        sb.append(symbol);
        if (chirality != 0) {
            sb.append(chirality == 1 ? "@" : "@@");
        }
        if (smarts && query) {
            // the hydrogen of a chiral center with three bonds
            hcount = chirality != 0 && a.getBondCount() == 3 && atno != 7 && atno != 15 && atno != 16 ? 1 : 0;
        }
        if (hcount > 0 && atno != 0 && atno < 128) {
            sb.append('H');
            if (hcount > 1) {
                sb.append(hcount);
            }
        }
        if (charge != 0) {
            sb.append(charge > 0 ? '+' : '-');
            if (Math.abs(charge) > 1) {
                sb.append(Math.abs(charge));
            }
        }
        for (int k = 0; k < primitives.size(); k++) {
            sb.append(';').append(primitives.get(k));
        }
        if (map != 0) {
            sb.append(':').append(map);
        }
        return sb.append(']').toString();
    }

    /**
     * "C,N" or "#6,#7" for a list, "!#6!#7" for a not-list.
     */
    private String listSymbol(MolAtom a, boolean not, int aromaticity, int i) {
        int[] list = a.getList();
        StringBuffer sb = new StringBuffer();
        for (int k = 0; list != null && k < list.length; k++) {
            String element = MolAtom.symbolOf(list[k]);
            if (not) {
                sb.append('!');
            } else if (k != 0) {
                sb.append(',');
            }
            if (aromaticity == 1 && ArrayTools.indexOf(AROMATIC, list[k]) >= 0) {
                sb.append(element.toLowerCase());
                lower[i] = true;
            } else if (list[k] == 1 || not || aromaticity != 2 && smarts) {
                sb.append('#').append(list[k]);
                loose[i] = true;
            } else {
                sb.append(element);
            }
        }
        loose[i] |= lower[i] || not;
        return sb.length() != 0 ? sb.toString() : "*";
    }

    /**
     * Whether a SMARTS element symbol makes the atom aliphatic: for all but the halogens, which
     * are never aromatic. Such an atom without aromaticity condition is written by its atomic
     * number.
     */
    private static boolean readsAsAliphatic(MolAtom a) {
        int atno = a.getAtno();
        return atno != 9 && atno != 17 && atno != 35 && atno != 53 && atno != 85;
    }

    /**
     * The query properties as SMARTS primitives; "rb" is written as 'x' and "s" as 'D', with -2
     * ("as drawn") counted from the structure.
     */
    private void addQueryPrimitives(MolAtom a, List<String> primitives) {
        int[] values = {a.getQPropAsInt("H"), a.getQPropAsInt("h"), a.getQPropAsInt("X"), a.getQPropAsInt("D"),
            a.getQPropAsInt("R"), a.getQPropAsInt("r"), a.getQPropAsInt("rb"), a.getQPropAsInt("s")};
        char[] tags = {'H', 'h', 'X', 'D', 'R', 'r', 'x', 'D'};
        for (int k = 0; k < values.length; k++) {
            int value = values[k];
            if (value == -2 && k == 6) {
                value = countRingBonds(a);
            } else if (value == -2 && k == 7) {
                value = a.getBondCount() - a.getExplicitHcount();
            }
            StringBuffer sb = new StringBuffer();
            if (LabelHelper.appendQProp(sb, tags[k], value)) {
                primitives.add(sb.toString());
            }
        }
        if (smarts && a.getValenceProp() >= 0 && (query || a.isQuery())) {
            primitives.add("v" + a.getValenceProp());
        }
        if (a.getQPropAsInt("u") == 1) {
            primitives.add("$([*,#1]=,#,:[*,#1])");
        }
        if ((a.getAtno() == 129 || a.getAtno() == 132) && a.getQueryAromaticity() != 0) {
            primitives.add(a.getQueryAromaticity() == 1 ? "a" : "A");
        }
    }

    private int countRingBonds(MolAtom a) {
        int count = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            if (graph.isRingBond(graph.indexOf(a.getBond(k)))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The hydrogen count that the import gives an atom written without brackets: the lowest
     * normal valence not below the bond order sum, less that sum; an aromatic bond counts 1 and
     * an aromatic atom has one more bond.
     */
    private static int normalHcount(MolAtom a, int[] valences, boolean aromatic) {
        int sum = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            int type = a.getBond(k).getType();
            sum += type == 2 || type == 3 ? type : 1;
        }
        for (int k = 0; k < valences.length; k++) {
            if (valences[k] >= sum) {
                return Math.max(0, valences[k] - sum - (aromatic ? 1 : 0));
            }
        }
        return 0;
    }

    //======= writing ============================================================

    /**
     * Writes the tree from root: each atom with its ring closures, then its branches, all but
     * the last in parentheses.
     */
    private void writeTree(int root, List<MolAtom> written) throws MolExportException {
        IntVector stack = new IntVector();
        int[] next = new int[graph.getAtomCount()];
        boolean[] branch = new boolean[graph.getAtomCount()];
        writeAtom(root, written);
        stack.add(root);
        while (!stack.isEmpty()) {
            int a = stack.lastElement();
            if (next[a] < children[a].size()) {
                int c = children[a].get(next[a]++);
                branch[c] = next[a] < children[a].size();
                if (branch[c]) {
                    stringBuffer.append('(');
                }
                stringBuffer.append(bondSymbol(graph.getBondTable().getBondIndex(a, c), a, c, false));
                writeAtom(c, written);
                stack.add(c);
            } else {
                stack.removeLast();
                if (branch[a]) {
                    stringBuffer.append(')');
                }
            }
        }
    }

    private void writeAtom(int i, List<MolAtom> written) throws MolExportException {
        stringBuffer.append(atomText[i]);
        written.add(graph.getAtom(i));
        for (int k = 0; k < closings[i].size(); k++) {
            appendDigit(ringDigit[closings[i].get(k)]);
        }
        for (int k = 0; k < openings[i].size(); k++) {
            int bi = openings[i].get(k);
            int d = 1;
            while (d < 100 && usedDigits[d]) {
                d++;
            }
            if (d == 100) {
                throw new MolExportException("More than 99 open rings in SMILES");
            }
            usedDigits[d] = true;
            ringDigit[bi] = d;
            stringBuffer.append(bondSymbol(bi, i, otherAtom(bi, i), true));
            appendDigit(d);
        }
        for (int k = 0; k < closings[i].size(); k++) {
            usedDigits[ringDigit[closings[i].get(k)]] = false;
        }
    }

    private void appendDigit(int d) {
        if (d > 9) {
            stringBuffer.append('%');
        }
        stringBuffer.append(d);
    }

    /**
     * The symbol of bond bi written from atom "from" to atom "to"; empty for a bond the import
     * gives from the atoms alone.
     */
    private String bondSymbol(int bi, int from, int to, boolean closure) {
        MolBond b = graph.getBond(bi);
        String querystr = b.getQuerystr();
        if (querystr != null && !querystr.equals("NONAROMATIC")) {
            return querystr;
        }
        int type = b.getType();
        String s = type < BOND_SYMBOLS.length ? BOND_SYMBOLS[type] : "~";
        boolean bothLower = lower[from] && lower[to];
        if (type == 1 || type == 9) {
            if (direction[bi] != 0 && !closure) {
                int up = graph.indexOf(b.getAtom1()) == from ? direction[bi] : -direction[bi];
                s = up > 0 ? "/" : "\\";
            } else if (smarts ? !(loose[from] && loose[to]) : !bothLower) {
                s = "";
            }
        } else if (type == 4 && bothLower && (!smarts || closure || inRing[from] && inRing[to])) {
            s = "";
        }
        int topology = b.getFlags() & MolBond.TOPOLOGY_MASK;
        if (topology != 0) {
            if (type == 0 || type == 8 || type == 10) {
                s = "";
            } else if (s.length() == 0) {
                s = type == 4 ? ":" : "-";
            }
            s = (topology == MolBond.TOPOLOGY_RING ? "@" : "!@") + s;
        }
        return s;
    }
}
