/*
 * Computes 2D coordinates for the atoms of one molecule graph and writes them back into the atoms.
 * The constructor turns the graph into parallel neighbour arrays, orders the SSSR rings into walks
 * and counts ring fusions; requireCisTrans records stereo requests and has to come before layout,
 * since it changes which hydrogens are placed last. layout first splits the atoms into components
 * and grows each one through the shared queue, drawing whole rings before single chain steps. It
 * then mirrors branches to meet the cis/trans requests, moves branches to reduce overlaps, and
 * finally places the terminal hydrogens. The arrays x, y, placed, turn and comp are working state
 * shared by all phases; the atoms receive their coordinates only at the very end.
 */
package beldetia.calculations.clean;

import beldetia.calculations.clean.hydrogenclean.HydrogenCleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 2D coordinates for the atoms of one graph. Rings are drawn as regular polygons: a ring that
 * shares atoms with the placed ones gets its other atoms on an arc between them (fused, bridged
 * and perifused rings), a ring that shares one atom goes into the free space of that atom (spiro
 * and ring substituents). Chains are zigzags with 120 degree angles, straight at triple bonds and
 * cumulated double bonds; branches spread evenly. Terminal hydrogens go into the free sectors of
 * their atoms. Overlaps are then reduced by mirroring or turning branches across chain bonds,
 * which keeps every bond length and the cis/trans stereo of the double bonds.
 * <p>
 * Atoms marked as fixed keep their coordinates; the rest of their component grows from them.
 */
final class Layout2D {

    /** The C-C bond length of 2D structures. */
    static final double BOND_LENGTH = MolBond.CCLENGTH;

    /** Non-bonded atoms nearer than this count as overlapping. */
    private static final double CLASH_DISTANCE = BOND_LENGTH;

    private static final double TWO_PI = 2 * Math.PI;

    /**
     * Turning 60 degrees away from the straight-on direction gives the 120 degree zigzag angle;
     * half of it, 30 degrees, is the smaller turn tried when overlaps are resolved.
     */
    private static final double DEG60 = Math.PI / 3;

    private final MoleculeGraph mol;
    private final int n;
    private final MolAtom[] atoms;
    /**
     * Keyed by object identity, not equals, so each atom object maps to exactly the position it
     * has in the atoms array.
     */
    private final Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
    /**
     * nbr[i][j] is a neighbour index of atom i, and nbrBond[i][j] is the bond to that same
     * neighbour; both arrays are filled in the same order.
     */
    private final int[][] nbr;
    private final MolBond[][] nbrBond;
    /**
     * The caller's array itself, not a copy, when one is given; it is expected to have one entry
     * per atom.
     */
    private final boolean[] fixed;
    private final boolean[] placed;
    /** Terminal hydrogens, placed last into the free sectors of their atoms. */
    private final boolean[] sectorH;
    /**
     * Working coordinates; fixed atoms start with their stored values, and the atoms are written
     * only at the end of layout.
     */
    private final double[] x;
    private final double[] y;
    /** Direction of the last turn of the zigzag at each chain atom: +1 or -1. */
    private final int[] turn;
    /**
     * Atom indices of each kept ring in walking order, so consecutive entries, and the last with
     * the first, are neighbours.
     */
    private final int[][] rings;
    /**
     * For each ring, the number of other rings that share at least two atoms with it; used to
     * prefer fused systems when seeding and when choosing the next ring.
     */
    private final int[] fusions;
    private final boolean[] ringDone;
    /**
     * Component id of each atom, -1 until assigned; sector hydrogens keep -1, as they belong to no
     * component.
     */
    private final int[] comp;
    /**
     * Bonds on the ring walks; they are never used as mirror lines or turning points, because
     * moving one side of a ring bond would tear the ring.
     */
    private final Set<MolBond> ringBonds = Collections.newSetFromMap(new IdentityHashMap<MolBond, Boolean>());
    /**
     * Each entry holds l1, a1, a2, l2 as indices and then 1 for cis or 0 for trans.
     */
    private final List<int[]> cisTrans = new ArrayList<int[]>();
    /**
     * Shared by layoutComponent and setPlaced: each newly placed atom is queued so its unplaced
     * neighbours are placed when it is polled.
     */
    private final ArrayDeque<Integer> queue = new ArrayDeque<Integer>();

    /**
     * @param mol the graph; only its own bonds are used
     * @param fixedAtoms atoms whose coordinates are kept, or null
     */
    Layout2D(MoleculeGraph mol, boolean[] fixedAtoms) {
        this.mol = mol;
        n = mol.getAtomCount();
        atoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            atoms[i] = mol.getAtom(i);
            index.put(atoms[i], i);
        }
        List<List<Integer>> nb = new ArrayList<List<Integer>>();
        List<List<MolBond>> bb = new ArrayList<List<MolBond>>();
        for (int i = 0; i < n; i++) {
            nb.add(new ArrayList<Integer>());
            bb.add(new ArrayList<MolBond>());
        }
        for (int k = 0; k < mol.getBondCount(); k++) {
            MolBond b = mol.getBond(k);
            Integer i1 = index.get(b.getAtom1());
            Integer i2 = index.get(b.getAtom2());
            // Bonds whose ends are not atoms of this graph, and bonds from an atom to itself, are
            // skipped, so the neighbour lists only ever hold in-graph atoms.
            if (i1 == null || i2 == null || i1.equals(i2)) {
                continue;
            }
            // The bond goes into both end lists at the same position as the neighbour index, which
            // keeps nbr and nbrBond parallel.
            nb.get(i1).add(i2);
            bb.get(i1).add(b);
            nb.get(i2).add(i1);
            bb.get(i2).add(b);
        }
        nbr = new int[n][];
        nbrBond = new MolBond[n][];
        for (int i = 0; i < n; i++) {
            nbr[i] = new int[nb.get(i).size()];
            for (int j = 0; j < nbr[i].length; j++) {
                nbr[i][j] = nb.get(i).get(j);
            }
            nbrBond[i] = bb.get(i).toArray(new MolBond[0]);
        }
        // Without an array, no atom is fixed and every component is seeded from scratch.
        fixed = fixedAtoms != null ? fixedAtoms : new boolean[n];
        placed = new boolean[n];
        x = new double[n];
        y = new double[n];
        turn = new int[n];
        sectorH = new boolean[n];
        for (int i = 0; i < n; i++) {
            // Fixed atoms count as placed from the start, and their components grow outward from
            // them.
            if (fixed[i]) {
                placed[i] = true;
                x[i] = atoms[i].getX();
                y[i] = atoms[i].getY();
            }
            // A non-fixed hydrogen with exactly one neighbour that is not a hydrogen; in H2 both
            // atoms bond to a hydrogen, so neither is a sector hydrogen and they are laid out as a
            // normal chain.
            sectorH[i] = !fixed[i] && atoms[i].getAtno() == 1 && nbr[i].length == 1
                    && atoms[nbr[i][0]].getAtno() != 1;
        }
        // The SSSR holds indices into the graph's atoms; findRings maps them through index and
        // drops rings it cannot walk.
        rings = findRings(mol.getSSSR());
        ringDone = new boolean[rings.length];
        fusions = new int[rings.length];
        // Compares every pair of rings; for example, in naphthalene the two rings share two atoms,
        // so each gets a fusion count of 1, while a spiro junction shares one atom and adds
        // nothing.
        for (int r = 0; r < rings.length; r++) {
            for (int s = 0; s < rings.length; s++) {
                if (s != r && sharedCount(rings[r], rings[s]) >= 2) {
                    fusions[r]++;
                }
            }
        }
        comp = new int[n];
    }

    /**
     * Asks for a cis/trans arrangement of a chain double bond: ligand l1 of end a1 and ligand l2
     * of end a2 on the same side (cis) or on opposite sides.
     */
    void requireCisTrans(MolAtom l1, MolAtom a1, MolAtom a2, MolAtom l2, boolean cis) {
        // A request naming any atom that is not in this graph is ignored as a whole.
        Integer[] i = {index.get(l1), index.get(a1), index.get(a2), index.get(l2)};
        if (i[0] != null && i[1] != null && i[2] != null && i[3] != null) {
            cisTrans.add(new int[] {i[0], i[1], i[2], i[3], cis ? 1 : 0});
            // a hydrogen ligand is laid out with the chain, so that it has its side
            sectorH[i[0]] = false;
            sectorH[i[3]] = false;
        }
    }

    /**
     * Calculates the coordinates and writes them into the atoms; fixed atoms are not touched.
     * Components without fixed atoms are put side by side, right of the fixed ones.
     */
    void layout() {
        // Sector hydrogens neither start a component nor join one; they are placed only by
        // placeHydrogens.
        Arrays.fill(comp, -1);
        List<int[]> components = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            if (comp[i] < 0 && !sectorH[i]) {
                components.add(collectComponent(i, components.size()));
            }
        }
        // -Double.MAX_VALUE means that no component has been laid out yet; otherwise this is the
        // largest x of the components laid out so far.
        double right = -Double.MAX_VALUE;
        for (int[] c : components) {
            if (hasFixed(c)) {
                layoutComponent(c);
                for (int a : c) {
                    right = Math.max(right, x[a]);
                }
            }
        }
        // Components with fixed atoms are laid out first, so that the free ones can be lined up to
        // their right.
        for (int[] c : components) {
            if (!hasFixed(c)) {
                layoutComponent(c);
                if (right > -Double.MAX_VALUE) {
                    double min = Double.MAX_VALUE;
                    for (int a : c) {
                        min = Math.min(min, x[a]);
                    }
                    // Shifts the component so its leftmost atom lies two bond lengths right of the
                    // previous edge; for example, with right = 5 and min = -2 the shift is 7 + 2L,
                    // and the new leftmost x is 5 + 2L.
                    double dx = right + 2 * BOND_LENGTH - min;
                    for (int a : c) {
                        x[a] += dx;
                    }
                }
                // From here on, right is the edge of this component alone, so the next free
                // component is placed just to its right.
                right = -Double.MAX_VALUE;
                for (int a : c) {
                    right = Math.max(right, x[a]);
                }
            }
        }
        // Cis/trans sides are corrected before overlaps are resolved, because resolveOverlaps
        // never mirrors across a recorded cis/trans bond; hydrogens come last so that their
        // sectors follow the final positions of their atoms.
        fixCisTrans();
        for (int[] c : components) {
            resolveOverlaps(c);
        }
        placeHydrogens();
        // Fixed atoms keep their stored coordinates; only the others are written, with z set to 0.
        for (int i = 0; i < n; i++) {
            if (!fixed[i]) {
                atoms[i].setXYZ(x[i], y[i], 0);
            }
        }
    }

    private boolean hasFixed(int[] c) {
        for (int a : c) {
            if (fixed[a]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first search from start; comp is set before an atom is queued, so each atom is
     * listed once, and the list starts with start.
     */
    private int[] collectComponent(int start, int id) {
        List<Integer> list = new ArrayList<Integer>();
        ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        todo.add(start);
        comp[start] = id;
        while (!todo.isEmpty()) {
            int a = todo.poll();
            list.add(a);
            for (int b : nbr[a]) {
                // Sector hydrogens are terminal, so skipping them never cuts a component in two.
                if (comp[b] < 0 && !sectorH[b]) {
                    comp[b] = id;
                    todo.add(b);
                }
            }
        }
        int[] r = new int[list.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = list.get(i);
        }
        return r;
    }

    /**
     * Puts the SSSR rings into walking order and marks their bonds.
     */
    private int[][] findRings(int[][] sssr) {
        List<int[]> list = new ArrayList<int[]>();
        // A null SSSR is treated as having no rings.
        for (int[] ring : sssr == null ? new int[0][] : sssr) {
            int[] order = new int[ring.length];
            boolean[] inRing = new boolean[n];
            for (int k : ring) {
                Integer i = index.get(mol.getAtom(k));
                if (i == null) {
                    // A ring with an atom that has no index is dropped, like rings with fewer than
                    // three atoms.
                    inRing = null;
                    break;
                }
                inRing[i] = true;
            }
            if (inRing == null || ring.length < 3) {
                continue;
            }
            // Walks from the first ring atom: each step moves to a ring neighbour that is neither
            // the previous atom nor the start, and clears its mark so that it is not visited
            // twice; for a hexagon 0-1-2-3-4-5 this yields 0, then one neighbour, and so on around
            // the ring.
            order[0] = index.get(mol.getAtom(ring[0]));
            int prev = -1;
            boolean ok = true;
            for (int k = 1; k < order.length && ok; k++) {
                // If no unvisited ring neighbour is found, the walk fails and the ring is not
                // kept.
                ok = false;
                for (int b : nbr[order[k - 1]]) {
                    if (inRing[b] && b != prev && b != order[0]) {
                        prev = order[k - 1];
                        order[k] = b;
                        inRing[b] = false;
                        ok = true;
                        break;
                    }
                }
            }
            // Every consecutive pair of the walk, including the closing pair, is recorded as a
            // ring bond.
            if (ok) {
                list.add(order);
                for (int k = 0; k < order.length; k++) {
                    ringBonds.add(bondBetween(order[k], order[(k + 1) % order.length]));
                }
            }
        }
        return list.toArray(new int[0][]);
    }

    /**
     * Linear search in the neighbour list of a; null when a and b are not bonded.
     */
    private MolBond bondBetween(int a, int b) {
        for (int j = 0; j < nbr[a].length; j++) {
            if (nbr[a][j] == b) {
                return nbrBond[a][j];
            }
        }
        return null;
    }

    //////////////////////////////// growing a component ////////////////////////////////

    private void layoutComponent(int[] c) {
        // The component's already placed atoms, which here are its fixed ones, start the queue;
        // without any, seed places a first ring or a first atom.
        queue.clear();
        boolean any = false;
        for (int a : c) {
            if (placed[a]) {
                queue.add(a);
                any = true;
            }
        }
        if (!any) {
            seed(c);
        }
        // nextRing is checked before every chain step, so any ring that touches a placed atom is
        // drawn as a whole before its atoms are handed to placeChildren as chain atoms; the loop
        // ends when the queue is empty and no ring touches the placed part.
        while (true) {
            int r = nextRing();
            if (r >= 0) {
                placeRing(r);
                continue;
            }
            Integer a = queue.poll();
            if (a == null) {
                break;
            }
            placeChildren(a);
        }
    }

    /**
     * The ring is chosen by fusion count first and size second: in a naphthalene with a cyclohexyl
     * substituent, a fused ring scores 1 * 100 + 6 = 106 and beats the substituent ring's 6.
     */
    private void seed(int[] c) {
        int best = -1;
        int bestScore = -1;
        for (int r = 0; r < rings.length; r++) {
            // A ring belongs to this component when its first atom has the same component id as
            // the component's first atom.
            if (comp[rings[r][0]] == comp[c[0]]) {
                int score = fusions[r] * 100 + rings[r].length;
                if (score > bestScore) {
                    bestScore = score;
                    best = r;
                }
            }
        }
        if (best >= 0) {
            int[] ring = rings[best];
            // The circumradius of a regular polygon with side BOND_LENGTH; for a hexagon sin(pi/6)
            // = 0.5, so the radius equals one bond length.
            double radius = BOND_LENGTH / (2 * Math.sin(Math.PI / ring.length));
            for (int k = 0; k < ring.length; k++) {
                // The polygon is centred at the origin, with its first atom straight up at 90
                // degrees.
                double phi = Math.PI / 2 + TWO_PI * k / ring.length;
                setPlaced(ring[k], radius * Math.cos(phi), radius * Math.sin(phi));
            }
            ringDone[best] = true;
            return;
        }
        // Two breadth-first searches give an atom at the end of a long path, so an acyclic
        // component grows its zigzag from one end.
        int start = farthest(farthest(c[0]));
        turn[start] = 1;
        setPlaced(start, 0, 0);
    }

    /**
     * Counts equal entries pairwise; a ring lists each atom once, so this is the number of shared
     * atoms.
     */
    private static int sharedCount(int[] r1, int[] r2) {
        int count = 0;
        for (int a : r1) {
            for (int b : r2) {
                if (a == b) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Breadth-first search that skips sector hydrogens; the last atom dequeued has the largest
     * distance from start.
     */
    private int farthest(int start) {
        int[] dist = new int[n];
        Arrays.fill(dist, -1);
        ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        todo.add(start);
        dist[start] = 0;
        int last = start;
        while (!todo.isEmpty()) {
            int a = todo.poll();
            last = a;
            for (int b : nbr[a]) {
                if (dist[b] < 0 && !sectorH[b]) {
                    dist[b] = dist[a] + 1;
                    todo.add(b);
                }
            }
        }
        return last;
    }

    /**
     * Every placement during growth goes through here, which marks the atom and queues it for its
     * own neighbours.
     */
    private void setPlaced(int a, double px, double py) {
        x[a] = px;
        y[a] = py;
        placed[a] = true;
        queue.add(a);
    }

    /**
     * The unfinished ring with the most placed atoms; rings sharing two or more atoms with the
     * placed part come before those attached by one atom.
     */
    private int nextRing() {
        // bestScore starts at 0, so any unfinished ring with at least one placed atom can be
        // chosen.
        int best = -1;
        int bestScore = 0;
        for (int r = 0; r < rings.length; r++) {
            if (ringDone[r]) {
                continue;
            }
            int count = 0;
            for (int a : rings[r]) {
                if (placed[a]) {
                    count++;
                }
            }
            // A ring whose atoms were all placed by other rings, as in a perifused system, is
            // marked done without being drawn again.
            if (count == rings[r].length) {
                ringDone[r] = true;
                continue;
            }
            if (count == 0) {
                continue;
            }
            // The count of placed atoms dominates: a ring with two placed atoms scores at least
            // 2000 and beats one with a single placed atom, 1000 plus fusions and size.
            int score = count * 1000 + fusions[r] * 10 + rings[r].length;
            if (score > bestScore) {
                bestScore = score;
                best = r;
            }
        }
        return best;
    }

    /**
     * Called only for rings with at least one placed atom, so the run loops below always reach a
     * placed atom and terminate.
     */
    private void placeRing(int r) {
        int[] ring = rings[r];
        int size = ring.length;
        int first = -1;
        int count = 0;
        for (int k = 0; k < size; k++) {
            if (placed[ring[k]]) {
                count++;
                first = k;
            }
        }
        // One placed atom means a spiro ring or a ring substituent, drawn as a whole polygon
        // around that atom.
        if (count == 1) {
            placePolygon(ring, first);
        } else {
            // each run of unplaced atoms between two placed ones becomes an arc
            for (int k = 0; k < size; k++) {
                int a = ring[k];
                int next = ring[(k + 1) % size];
                if (placed[a] && !placed[next]) {
                    List<Integer> run = new ArrayList<Integer>();
                    // The run ends at the next placed atom; for a hexagon with ring[0] and ring[1]
                    // placed, the run is ring[2] to ring[5], spanned from ring[1] to ring[0] with
                    // five chords.
                    int j = (k + 1) % size;
                    while (!placed[ring[j]]) {
                        run.add(ring[j]);
                        j = (j + 1) % size;
                    }
                    placeArc(a, ring[j], run);
                }
            }
        }
        ringDone[r] = true;
    }

    /**
     * Places a ring around its only placed atom as a regular polygon, its centre towards the
     * largest free angle of the atom.
     */
    private void placePolygon(int[] ring, int first) {
        // The centre lies one circumradius from a along the free direction, so the ring points
        // away from a's placed neighbours.
        int size = ring.length;
        int a = ring[first];
        double dir = freeDirection(a);
        double radius = BOND_LENGTH / (2 * Math.sin(Math.PI / size));
        double cx = x[a] + radius * Math.cos(dir);
        double cy = y[a] + radius * Math.sin(dir);
        // phi0 is the angle at which a is seen from the centre; the other atoms follow in steps of
        // 2 pi / size in ring order.
        double phi0 = dir + Math.PI;
        for (int k = 1; k < size; k++) {
            int b = ring[(first + k) % size];
            double phi = phi0 + TWO_PI * k / size;
            setPlaced(b, cx + radius * Math.cos(phi), cy + radius * Math.sin(phi));
        }
    }

    /**
     * Places the atoms of a run between the placed atoms a and b on a circular arc of equal
     * chords, on the side of the line a-b that is less crowded. Where the arc would put an atom
     * onto a placed one (cages), the chords are made longer until it does not.
     */
    private void placeArc(int a, int b, List<Integer> run) {
        // A run of m - 1 atoms between a and b needs m chords.
        int m = run.size() + 1;
        double[][] best = null;
        if (Math.hypot(x[b] - x[a], y[b] - y[a]) < 1e-4) {
            // coinciding ends: the run goes straight out into the free space
            double dir = freeDirection(a);
            best = new double[m - 1][2];
            for (int j = 1; j < m; j++) {
                best[j - 1][0] = x[a] + BOND_LENGTH * j * Math.cos(dir);
                best[j - 1][1] = y[a] + BOND_LENGTH * j * Math.sin(dir);
            }
        } else {
            // Chords are lengthened step by step until every arc point is more than half a bond
            // length away from the other placed atoms of the component; if no stretch achieves
            // this, the points for the 3-fold stretch are used.
            for (double stretch : new double[] {1, 1.25, 1.5, 2, 3}) {
                best = arc(a, b, m, BOND_LENGTH * stretch);
                if (nearestPlaced(best, a, b) > BOND_LENGTH / 2) {
                    break;
                }
            }
        }
        for (int j = 0; j < run.size(); j++) {
            setPlaced(run.get(j), best[j][0], best[j][1]);
        }
    }

    /**
     * The m - 1 points of an arc of m equal chords of length s from a to b, on the less crowded
     * side; a straight line when a and b are too far apart.
     */
    private double[][] arc(int a, int b, int m, double s) {
        // Works in two steps: the chord angle is solved for, then the arc is built on each side of
        // a-b and the side with the smaller crowding is returned.
        double dx = x[b] - x[a];
        double dy = y[b] - y[a];
        double c = Math.hypot(dx, dy);
        // When the ends are at least m chords apart, no arc fits, and the points divide the line
        // evenly, with chords of length c / m.
        if (c >= m * s * 0.999) {
            double[][] line = new double[m - 1][2];
            for (int j = 1; j < m; j++) {
                line[j - 1][0] = x[a] + dx * j / m;
                line[j - 1][1] = y[a] + dy * j / m;
            }
            return line;
        }
        double[][] best = null;
        double bestScore = Double.MAX_VALUE;
        // For a hexagon fused to a placed bond, c = s and m = 5: arcAngle gives pi / 3, the radius
        // is s / (2 sin(pi / 6)) = s, and h = sqrt(s^2 - s^2 / 4), about 0.866 s.
        double alpha = arcAngle(c, m, s);
        double radius = s / (2 * Math.sin(alpha / 2));
        double ux = dx / c;
        double uy = dy / c;
        double h = Math.sqrt(Math.max(0, radius * radius - c * c / 4));
        for (int side = -1; side <= 1; side += 2) {
            double nx = -uy * side;
            double ny = ux * side;
            double mx = (x[a] + x[b]) / 2;
            double my = (y[a] + y[b]) / 2;
            // When the arc spans more than pi, the centre lies on the same side as the arc;
            // otherwise on the opposite side; either way the points bulge towards the normal n. In
            // the hexagon example m * alpha = 5 pi / 3, so sign = 1.
            double sign = m * alpha > Math.PI ? 1 : -1;
            double cx = mx + nx * h * sign;
            double cy = my + ny * h * sign;
            double phiA = Math.atan2(y[a] - cy, x[a] - cx);
            double[][] pts = null;
            double bestEnd = Double.MAX_VALUE;
            // Stepping from a in either direction: the direction whose m-th step lands closest to
            // b runs towards b.
            for (int d = -1; d <= 1; d += 2) {
                double ex = cx + radius * Math.cos(phiA + d * m * alpha);
                double ey = cy + radius * Math.sin(phiA + d * m * alpha);
                double endError = Math.hypot(ex - x[b], ey - y[b]);
                double[][] p = new double[m - 1][2];
                for (int j = 1; j < m; j++) {
                    p[j - 1][0] = cx + radius * Math.cos(phiA + d * j * alpha);
                    p[j - 1][1] = cy + radius * Math.sin(phiA + d * j * alpha);
                }
                // both directions close the arc when it is a full polygon; take the bulging one
                if (endError < bestEnd - 1e-6 || (Math.abs(endError - bestEnd) <= 1e-6
                        && bulge(p, mx, my, nx, ny) > bulge(pts, mx, my, nx, ny))) {
                    bestEnd = endError;
                    pts = p;
                }
            }
            double score = crowding(pts, a, b);
            if (score < bestScore) {
                bestScore = score;
                best = pts;
            }
        }
        return best;
    }

    /**
     * Distance from the candidate points to the nearest placed atom of the component other than a
     * and b; Double.MAX_VALUE when no such atom exists, so the first stretch is accepted.
     */
    private double nearestPlaced(double[][] pts, int a, int b) {
        double min = Double.MAX_VALUE;
        for (double[] p : pts) {
            for (int q = 0; q < n; q++) {
                if (placed[q] && q != a && q != b && comp[q] == comp[a]) {
                    min = Math.min(min, Math.hypot(p[0] - x[q], p[1] - y[q]));
                }
            }
        }
        return min;
    }

    /**
     * Sum of the points' offsets along the normal; a missing point set gets the lowest value, so
     * any real candidate beats it.
     */
    private static double bulge(double[][] p, double mx, double my, double nx, double ny) {
        if (p == null) {
            return -Double.MAX_VALUE;
        }
        double s = 0;
        for (double[] q : p) {
            s += (q[0] - mx) * nx + (q[1] - my) * ny;
        }
        return s;
    }

    /**
     * The angle that each of m equal chords of length s subtends when together they span the
     * chord c.
     */
    private static double arcAngle(double c, int m, double s) {
        // The span of m chords falls from m * s as the angle nears 0 to 0 at 2 pi / m, so
        // bisection works: a span larger than c means the angle is too small.
        double lo = 1e-9;
        double hi = TWO_PI / m;
        for (int i = 0; i < 100; i++) {
            double mid = (lo + hi) / 2;
            double span = s * Math.sin(m * mid / 2) / Math.sin(mid / 2);
            if (span > c) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) / 2;
    }

    /**
     * Sum of inverse squared distances from the points to the component's other placed atoms; the
     * 1e-4 floor keeps a coinciding atom at a large but finite 1e4.
     */
    private double crowding(double[][] pts, int a, int b) {
        double s = 0;
        for (double[] p : pts) {
            for (int q = 0; q < n; q++) {
                if (placed[q] && q != a && q != b && comp[q] == comp[a]) {
                    double d2 = (p[0] - x[q]) * (p[0] - x[q]) + (p[1] - y[q]) * (p[1] - y[q]);
                    s += 1 / Math.max(d2, 1e-4);
                }
            }
        }
        return s;
    }

    /**
     * The bisector of the largest angle between the placed neighbours of an atom.
     */
    private double freeDirection(int a) {
        // With no placed neighbours the direction is 0, and with one it is straight away from it;
        // for neighbours at 0 and 90 degrees, the largest gap runs from 90 degrees over 270
        // degrees, so the result is 225 degrees.
        double[] angles = placedNeighbourAngles(a);
        if (angles.length == 0) {
            return 0;
        }
        if (angles.length == 1) {
            return angles[0] + Math.PI;
        }
        double[] gap = largestGap(angles);
        return gap[0] + gap[1] / 2;
    }

    /**
     * Sector hydrogens are skipped, so placeHydrogens sees only the directions of the atom's
     * laid-out neighbours.
     */
    private double[] placedNeighbourAngles(int a) {
        double[] angles = new double[nbr[a].length];
        int k = 0;
        for (int b : nbr[a]) {
            if (placed[b] && !sectorH[b]) {
                angles[k++] = Math.atan2(y[b] - y[a], x[b] - x[a]);
            }
        }
        return Arrays.copyOf(angles, k);
    }

    /**
     * @return the start and the size of the largest angle between the given directions
     */
    private static double[] largestGap(double[] angles) {
        // The angles are brought into [0, 2 pi) and sorted; the gap that wraps from the last angle
        // past 2 pi to the first is the starting candidate, so a single direction gives a full 2
        // pi gap starting at it.
        double[] sorted = angles.clone();
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = normalize(sorted[i]);
        }
        Arrays.sort(sorted);
        double start = sorted[sorted.length - 1];
        double size = sorted[0] + TWO_PI - start;
        for (int i = 1; i < sorted.length; i++) {
            if (sorted[i] - sorted[i - 1] > size) {
                size = sorted[i] - sorted[i - 1];
                start = sorted[i - 1];
            }
        }
        return new double[] {start, size};
    }

    /**
     * The remainder keeps the sign of the angle, so negative results are shifted up by one turn.
     */
    private static double normalize(double angle) {
        angle %= TWO_PI;
        return angle < 0 ? angle + TWO_PI : angle;
    }

    /**
     * Places the unplaced neighbours of a placed atom.
     */
    private void placeChildren(int a) {
        // Sector hydrogens are not children; they are placed by placeHydrogens at the end.
        List<Integer> children = new ArrayList<Integer>();
        for (int b : nbr[a]) {
            if (!placed[b] && !sectorH[b]) {
                children.add(b);
            }
        }
        if (children.isEmpty()) {
            return;
        }
        final int[] weight = new int[n];
        for (int c : children) {
            weight[c] = branchSize(c, a);
        }
        // Larger branches come first and so take the first angles; with four or more neighbours,
        // slot degree / 2 comes first.
        Collections.sort(children, (c1, c2) -> weight[c2] - weight[c1]);
        double[] parents = placedNeighbourAngles(a);
        int m = children.size();
        // Degree counts only neighbours that are laid out, placed ones plus the new children.
        int degree = parents.length + m;
        double[] angles = new double[m];
        int[] turns = new int[m];
        if (parents.length == 0) {
            for (int j = 0; j < m; j++) {
                // A start atom spreads its children evenly from -30 degrees: one child goes to -30
                // degrees, two to -30 and 150 degrees.
                angles[j] = -Math.PI / 6 + TWO_PI * j / m;
                turns[j] = -1;
            }
        } else if (parents.length == 1) {
            double in = parents[0] + Math.PI;
            // s is the opposite of the turn that led to a, so successive chain bonds turn left and
            // right alternately, which makes the zigzag; a turn of 0 counts as -1.
            int s = turn[a] == 0 ? 1 : -turn[a];
            if (degree == 2 && isLinear(a)) {
                angles[0] = in;
                turns[0] = -s;
            } else if (degree == 2) {
                // The chain continues 60 degrees off straight, giving the 120 degree angle at a.
                angles[0] = in + s * DEG60;
                turns[0] = s;
            } else if (degree == 3) {
                angles[0] = in + s * DEG60;
                turns[0] = s;
                angles[1] = in - s * DEG60;
                turns[1] = -s;
            } else {
                // the largest branch goes straight on, the others spread evenly
                List<Integer> positions = new ArrayList<Integer>();
                // For degree 4 with the parent at 0 degrees, the largest branch gets slot 2 at 180
                // degrees and the others get 90 and 270 degrees.
                positions.add(degree / 2);
                for (int k = 1; k < degree; k++) {
                    if (k != degree / 2) {
                        positions.add(k);
                    }
                }
                for (int j = 0; j < m; j++) {
                    angles[j] = parents[0] + TWO_PI * positions.get(j) / degree;
                    turns[j] = s;
                }
            }
        } else {
            // With two or more placed neighbours, as at a ring atom, the children split the
            // largest gap evenly: for neighbours at 0 and 120 degrees the gap starts at 120
            // degrees and spans 240 degrees, so a single child goes to 240 degrees.
            double[] gap = largestGap(parents);
            for (int j = 0; j < m; j++) {
                angles[j] = gap[0] + gap[1] * (j + 1) / (m + 1);
                turns[j] = 1;
            }
        }
        for (int j = 0; j < m; j++) {
            int c = children.get(j);
            // Each child's bond length follows from the two elements and the bond type, not from
            // the constant BOND_LENGTH.
            double len = bondLength(a, c);
            turn[c] = turns[j];
            setPlaced(c, x[a] + len * Math.cos(angles[j]), y[a] + len * Math.sin(angles[j]));
        }
    }

    /**
     * True for an atom with a triple bond or two double bonds.
     */
    private boolean isLinear(int a) {
        // Bond types 3 and 2 stand for triple and double bonds; any triple bond, or at least two
        // double bonds, keeps the chain straight through the atom.
        int doubles = 0;
        for (MolBond b : nbrBond[a]) {
            if (b.getType() == 3) {
                return true;
            }
            if (b.getType() == 2) {
                doubles++;
            }
        }
        return doubles >= 2;
    }

    /**
     * Both atoms are neighbours whenever this is called, so the bond exists.
     */
    private double bondLength(int a, int b) {
        MolBond bond = bondBetween(a, b);
        return MolBond.desiredLength(atoms[a].getAtno(), atoms[b].getAtno(), bond.getType(), 2);
    }

    /**
     * The number of unplaced atoms reached from c without passing through a.
     */
    private int branchSize(int c, int a) {
        // Breadth-first search stopped by a and by placed atoms; sector hydrogens are counted too.
        boolean[] seen = new boolean[n];
        seen[a] = true;
        seen[c] = true;
        ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        todo.add(c);
        int count = 0;
        while (!todo.isEmpty()) {
            int q = todo.poll();
            count++;
            for (int r : nbr[q]) {
                if (!seen[r] && !placed[r]) {
                    seen[r] = true;
                    todo.add(r);
                }
            }
        }
        return count;
    }

    //////////////////////////////// stereo and overlaps ////////////////////////////////

    /**
     * Mirrors one side of each chain double bond whose ligands lie on the wrong sides.
     */
    private void fixCisTrans() {
        // Runs on the grown layout; requests on ring bonds, or on atoms that are not bonded, are
        // skipped.
        for (int[] ct : cisTrans) {
            int l1 = ct[0];
            int a1 = ct[1];
            int a2 = ct[2];
            int l2 = ct[3];
            MolBond bond = bondBetween(a1, a2);
            if (bond == null || ringBonds.contains(bond)) {
                continue;
            }
            double s1 = side(a1, a2, l1);
            double s2 = side(a1, a2, l2);
            // Both ligands lie on the same side of a1-a2 exactly when their cross products have
            // the same sign; if either ligand is on the line, the product is 0 and nothing is
            // changed.
            boolean cis = s1 * s2 > 0;
            if (s1 * s2 != 0 && cis != (ct[4] == 1)) {
                // The side of a2 is mirrored first; when it holds a fixed atom, or the bond lies
                // in a cycle, the side of a1 is tried, and if both are blocked the bond stays as
                // it is.
                boolean[] moved = side(a2, a1);
                if (containsFixed(moved)) {
                    moved = side(a1, a2);
                }
                if (!containsFixed(moved)) {
                    reflect(moved, a1, a2);
                }
            }
        }
    }

    /**
     * The cross product of a-b and a-c: positive when c lies to the left of the direction from a
     * to b, negative to the right.
     */
    private double side(int a, int b, int c) {
        return (x[b] - x[a]) * (y[c] - y[a]) - (y[b] - y[a]) * (x[c] - x[a]);
    }

    /**
     * The atoms reached from b without the bond a-b, b excluded; sector hydrogens are left out.
     *
     * @return null if the bond is in a ring
     */
    private boolean[] side(int b, int a) {
        // A breadth-first search that reaches a from any atom other than b has found a cycle
        // through a-b, so the bond cannot split the graph and the method returns null.
        boolean[] seen = new boolean[n];
        seen[b] = true;
        ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        todo.add(b);
        while (!todo.isEmpty()) {
            int q = todo.poll();
            for (int r : nbr[q]) {
                if (r == a) {
                    if (q != b) {
                        return null;
                    }
                } else if (!seen[r] && !sectorH[r]) {
                    seen[r] = true;
                    todo.add(r);
                }
            }
        }
        seen[b] = false;
        return seen;
    }

    /**
     * A null set, that is a bond in a cycle, counts as containing a fixed atom, so callers treat
     * it as unmovable.
     */
    private boolean containsFixed(boolean[] set) {
        if (set == null) {
            return true;
        }
        for (int i = 0; i < n; i++) {
            if (set[i] && fixed[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each atom is replaced by its mirror image: the foot of its perpendicular on line a-b is
     * found, and the atom goes to the same distance on the other side.
     */
    private void reflect(boolean[] set, int a, int b) {
        double dx = x[b] - x[a];
        double dy = y[b] - y[a];
        double len2 = dx * dx + dy * dy;
        for (int i = 0; i < n; i++) {
            if (set[i]) {
                double t = ((x[i] - x[a]) * dx + (y[i] - y[a]) * dy) / len2;
                double px = x[a] + t * dx;
                double py = y[a] + t * dy;
                x[i] = 2 * px - x[i];
                y[i] = 2 * py - y[i];
            }
        }
    }

    /**
     * Zero from the clash distance outward, growing as the gap shrinks; at d = 0 it is
     * CLASH_DISTANCE^2 / 0.01, finite because of the 0.01.
     */
    private static double penalty(double d) {
        if (d >= CLASH_DISTANCE) {
            return 0;
        }
        double e = CLASH_DISTANCE - d;
        return e * e / (d * d + 0.01);
    }

    /**
     * Sorts the atoms of a component into square cells as large as the clash distance.
     */
    private Map<Long, List<Integer>> grid(int[] c) {
        // With cells as large as the clash distance, two atoms closer than it always lie in the
        // same or adjacent cells, so a 3 x 3 block of cells finds every clash.
        Map<Long, List<Integer>> grid = new HashMap<Long, List<Integer>>();
        for (int i : c) {
            grid.computeIfAbsent(cell(x[i], y[i]), k -> new ArrayList<Integer>()).add(i);
        }
        return grid;
    }

    /**
     * floor, not a cast alone, so negative coordinates fall into their own cells instead of
     * sharing cell 0.
     */
    private static long cell(double px, double py) {
        return cellKey((long) Math.floor(px / CLASH_DISTANCE), (long) Math.floor(py / CLASH_DISTANCE));
    }

    /**
     * Packs the two cell coordinates into one long key for the map.
     */
    private static long cellKey(long cx, long cy) {
        return cx * 1000003L + cy;
    }

    /**
     * The overlap penalty between the moved atoms, at the given positions, and the atoms of the
     * grid that do not move.
     */
    private double penalty(List<Integer> moved, boolean[] isMoved, double[] px, double[] py,
            Map<Long, List<Integer>> grid, int pivot) {
        // Only pairs of a moved atom and an unmoved one are summed, since a rigid mirror or turn
        // keeps the distances inside the moved set; the pivot is left out, as it is bonded to the
        // moved branch.
        double s = 0;
        for (int k = 0; k < moved.size(); k++) {
            long cx = (long) Math.floor(px[k] / CLASH_DISTANCE);
            long cy = (long) Math.floor(py[k] / CLASH_DISTANCE);
            for (long dx = -1; dx <= 1; dx++) {
                for (long dy = -1; dy <= 1; dy++) {
                    List<Integer> in = grid.get(cellKey(cx + dx, cy + dy));
                    if (in == null) {
                        continue;
                    }
                    for (int j : in) {
                        if (!isMoved[j] && j != pivot) {
                            s += penalty(Math.hypot(px[k] - x[j], py[k] - y[j]));
                        }
                    }
                }
            }
        }
        return s;
    }

    /**
     * Reduces the overlaps of a component: for the worst pair of overlapping atoms, the chain
     * bonds on the path between them are tried as mirror lines and as turning points, and the
     * best move is kept.
     */
    private void resolveOverlaps(int[] c) {
        // Components of fewer than four atoms are not processed.
        if (c.length < 4) {
            return;
        }
        Set<Long> given = new HashSet<Long>();
        // At least 400 passes, or twice the atom count for large components; each pass handles one
        // overlapping pair.
        int passes = Math.max(400, 2 * c.length);
        for (int pass = 0; pass < passes; pass++) {
            Map<Long, List<Integer>> grid = grid(c);
            int wi = -1;
            int wj = -1;
            double worst = 0;
            for (int i : c) {
                long cx = (long) Math.floor(x[i] / CLASH_DISTANCE);
                long cy = (long) Math.floor(y[i] / CLASH_DISTANCE);
                for (long dx = -1; dx <= 1; dx++) {
                    for (long dy = -1; dy <= 1; dy++) {
                        List<Integer> in = grid.get(cellKey(cx + dx, cy + dy));
                        for (int j : in == null ? Collections.<Integer>emptyList() : in) {
                            // j > i counts each pair once; bonded pairs are skipped, and pairs in
                            // the set given were already tried without success.
                            double pen = j > i ? penalty(Math.hypot(x[i] - x[j], y[i] - y[j])) : 0;
                            if (pen > worst && bondBetween(i, j) == null && !given.contains(pairKey(i, j))) {
                                worst = pen;
                                wi = i;
                                wj = j;
                            }
                        }
                    }
                }
            }
            // No overlapping pair is left to try.
            if (wi < 0) {
                return;
            }
            // A pair that no move improves is given up, so the next pass looks at the next worst
            // one.
            if (!improve(grid, path(wi, wj))) {
                given.add(pairKey(wi, wj));
            }
        }
    }

    /**
     * Unique for 0 <= i, j < n and independent of order: for n = 10, the pairs (3, 7) and (7, 3)
     * both give 37.
     */
    private long pairKey(int i, int j) {
        return (long) Math.min(i, j) * n + Math.max(i, j);
    }

    /**
     * Tries every allowed bond on the path between the overlapping atoms and applies only the
     * single best move; returns false when no move gains more than 1e-6.
     */
    private boolean improve(Map<Long, List<Integer>> grid, List<Integer> path) {
        double bestGain = 1e-6;
        List<Integer> bestMoved = null;
        double[][] bestPositions = null;
        for (int k = 0; k + 1 < path.size(); k++) {
            int a = path.get(k);
            int b = path.get(k + 1);
            // the bonds near the overlapping atoms
            if (ringBonds.contains(bondBetween(a, b)) || (k >= 4 && k < path.size() - 5)) {
                continue;
            }
            boolean[] sideA = side(a, b);
            boolean[] sideB = side(b, a);
            if (sideA == null || sideB == null) {
                continue;
            }
            // the smaller side moves, unless it holds a fixed atom
            boolean moveB = members(sideB).size() <= members(sideA).size();
            if (moveB ? containsFixed(sideB) || fixed[b] : containsFixed(sideA) || fixed[a]) {
                moveB = !moveB;
            }
            {
                int u = moveB ? a : b;
                int v = moveB ? b : a;
                boolean[] set = moveB ? sideB : sideA;
                // Both sides may hold fixed atoms, or the end atom at the bond may be fixed; then
                // the bond is skipped.
                if (containsFixed(set) || fixed[v]) {
                    continue;
                }
                // mirror the branch across the bond
                List<Integer> moved = members(set);
                double[][] now = positions(moved);
                double before = penalty(moved, set, now[0], now[1], grid, v);
                double[][] mirrored = reflected(moved, u, v);
                double gain = before - penalty(moved, set, mirrored[0], mirrored[1], grid, v);
                // Mirroring across a recorded cis/trans bond is not allowed.
                if (gain > bestGain && !isCisTransBond(u, v)) {
                    bestGain = gain;
                    bestMoved = moved;
                    bestPositions = mirrored;
                }
                // turn the branch, v included, around u
                boolean[] turnedSet = set.clone();
                // Turning moves v as well, so the turned set pivots at u instead of v.
                turnedSet[v] = true;
                List<Integer> turned = members(turnedSet);
                now = positions(turned);
                before = penalty(turned, turnedSet, now[0], now[1], grid, u);
                for (double angle : new double[] {-DEG60 / 2, DEG60 / 2, -DEG60, DEG60}) {
                    double[][] rotated = rotated(turned, u, angle);
                    double g = before - penalty(turned, turnedSet, rotated[0], rotated[1], grid, u)
                            - Math.abs(angle) * 0.05;
                    if (g > bestGain) {
                        bestGain = g;
                        bestMoved = turned;
                        bestPositions = rotated;
                    }
                }
            }
        }
        if (bestMoved == null) {
            return false;
        }
        // The best move gets applied to x and y; the grid is rebuilt at the next pass.
        for (int k = 0; k < bestMoved.size(); k++) {
            x[bestMoved.get(k)] = bestPositions[0][k];
            y[bestMoved.get(k)] = bestPositions[1][k];
        }
        return true;
    }

    private boolean isCisTransBond(int a, int b) {
        for (int[] ct : cisTrans) {
            if ((ct[1] == a && ct[2] == b) || (ct[1] == b && ct[2] == a)) {
                return true;
            }
        }
        return false;
    }

    private List<Integer> members(boolean[] set) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            if (set[i]) {
                list.add(i);
            }
        }
        return list;
    }

    private double[][] positions(List<Integer> atoms) {
        double[][] p = new double[2][atoms.size()];
        for (int k = 0; k < p[0].length; k++) {
            p[0][k] = x[atoms.get(k)];
            p[1][k] = y[atoms.get(k)];
        }
        return p;
    }

    /** The positions mirrored across the line a-b. */
    private double[][] reflected(List<Integer> atoms, int a, int b) {
        // The same mirror formula as reflect, but the results go into a new array and x and y stay
        // unchanged.
        double dx = x[b] - x[a];
        double dy = y[b] - y[a];
        double len2 = dx * dx + dy * dy;
        double[][] p = new double[2][atoms.size()];
        for (int k = 0; k < p[0].length; k++) {
            int i = atoms.get(k);
            double t = ((x[i] - x[a]) * dx + (y[i] - y[a]) * dy) / len2;
            p[0][k] = 2 * (x[a] + t * dx) - x[i];
            p[1][k] = 2 * (y[a] + t * dy) - y[i];
        }
        return p;
    }

    /** The positions turned around the centre. */
    private double[][] rotated(List<Integer> atoms, int center, double angle) {
        // A plain rotation of each offset from the centre by the angle; the centre itself, if
        // listed, stays put.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double[][] p = new double[2][atoms.size()];
        for (int k = 0; k < p[0].length; k++) {
            int i = atoms.get(k);
            double dx = x[i] - x[center];
            double dy = y[i] - y[center];
            p[0][k] = x[center] + dx * cos - dy * sin;
            p[1][k] = y[center] + dx * sin + dy * cos;
        }
        return p;
    }

    /**
     * Breadth-first search that skips sector hydrogens and stops once to is reached; -2 marks
     * unvisited atoms and -1 marks the start.
     */
    private List<Integer> path(int from, int to) {
        int[] prev = new int[n];
        Arrays.fill(prev, -2);
        prev[from] = -1;
        ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        todo.add(from);
        while (!todo.isEmpty() && prev[to] == -2) {
            int q = todo.poll();
            for (int r : nbr[q]) {
                if (prev[r] == -2 && !sectorH[r]) {
                    prev[r] = q;
                    todo.add(r);
                }
            }
        }
        List<Integer> path = new ArrayList<Integer>();
        // An empty path makes improve try no bonds.
        if (prev[to] == -2) {
            return path;
        }
        // Follows the predecessors from to back to the start, where prev is -1, and then reverses
        // the list.
        for (int q = to; q >= 0; q = prev[q]) {
            path.add(q);
        }
        Collections.reverse(path);
        return path;
    }

    //////////////////////////////// hydrogens ////////////////////////////////

    private void placeHydrogens() {
        for (int a = 0; a < n; a++) {
            if (sectorH[a]) {
                continue;
            }
            List<Integer> hs = new ArrayList<Integer>();
            for (int b : nbr[a]) {
                if (sectorH[b]) {
                    hs.add(b);
                }
            }
            if (hs.isEmpty()) {
                continue;
            }
            // The helper gets the directions of the atom's laid-out neighbours and the hydrogen
            // count, and returns one angle per hydrogen.
            double[] angles = HydrogenCleaner.getHydrogenAngles(placedNeighbourAngles(a), hs.size());
            for (int j = 0; j < hs.size(); j++) {
                int h = hs.get(j);
                // Sector hydrogens are never fixed, so all of them receive new coordinates here.
                double len = bondLength(a, h);
                x[h] = x[a] + len * Math.cos(angles[j]);
                y[h] = y[a] + len * Math.sin(angles[j]);
                placed[h] = true;
            }
        }
    }
}
