/*
 * Builds a force field over one molecule graph and minimizes it with the inherited
 * conjugate-gradient routine, on a flat array holding x, y and z for each atom. The constructor
 * turns each bond into a target length and each pair of a centre's neighbours into a 1-3 target
 * from the law of cosines. Every constrained pair goes into excluded, so it never gets a repulsion
 * term, and trigonal centres with three neighbours are also held flat. Callers may then add
 * cis/trans 1-4 targets and volume signs before minimize, which rebuilds the repelling pairs from
 * the current coordinates before each run. f and df both evaluate energy, and df zeroes the
 * gradient of frozen atoms.
 */
package beldetia.calculations.clean;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 3D coordinates by minimizing a small force field from a starting geometry: bond lengths
 * (the 3D lengths of {@link MolBond#desiredLength}), bond angles as 1-3 distances (linear,
 * trigonal or tetrahedral by the bonds of the centre atom), flat trigonal centres, 1-4 distances
 * that keep the cis/trans arrangement of double bonds, repulsion of non-bonded atoms and the sign
 * of the volume at stereo centres.
 */
final class Clean3D extends FRPRMinimalization {

    /**
     * The weights multiply squared deviations; the bond weight is the largest of these fixed
     * constants.
     */
    private static final double K_BOND = 100;
    private static final double K_ANGLE = 30;
    private static final double K_CIS_TRANS = 10;
    private static final double K_FLAT = 5;
    private static final double K_REPULSION = 10;
    /**
     * Non-bonded pairs closer than this are pushed apart; a pair that includes a hydrogen uses
     * REPULSION_H instead.
     */
    private static final double REPULSION_HEAVY = 2.6;
    private static final double REPULSION_H = 2.0;
    /**
     * The volume a required sign must reach; below it the chiral term adds chiralForce times the
     * squared shortfall.
     */
    private static final double MIN_VOLUME = 1.0;

    private final int n;
    private final boolean[] frozen;
    private final boolean[] hydrogen;
    /**
     * Each entry is {atom i, atom j, target distance, force constant}, with the indexes stored as
     * doubles and cast back in energy.
     */
    private final List<double[]> distances = new ArrayList<double[]>();
    /**
     * A centre followed by its three neighbours; the signed volume of these four is pushed toward
     * zero.
     */
    private final List<int[]> flat = new ArrayList<int[]>();
    private final List<int[]> volumes = new ArrayList<int[]>();
    /**
     * Parallel to volumes: entry k is the wanted sign for the centre at position k there.
     */
    private final List<Double> volumeSigns = new ArrayList<Double>();
    /**
     * Pair keys that already have a distance target; these pairs get no repulsion term and no
     * second target.
     */
    private final Set<Long> excluded = new HashSet<Long>();
    private final Map<Long, Double> length = new HashMap<Long, Double>();
    /**
     * Repelling pairs as a flat list with two indexes per pair, rebuilt by updatePairs.
     */
    private int[] pairs = new int[0];
    private double chiralForce = 10;

    /**
     * @param mol the graph
     * @param frozen atoms that do not move, or null
     */
    Clean3D(MoleculeGraph mol, boolean[] frozen) {
        n = mol.getAtomCount();
        MolAtom[] atoms = new MolAtom[n];
        // A null array becomes all false, so df can index it without a check.
        this.frozen = frozen != null ? frozen : new boolean[n];
        hydrogen = new boolean[n];
        // Identity keys match the bond ends by reference rather than by equals.
        Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < n; i++) {
            atoms[i] = mol.getAtom(i);
            index.put(atoms[i], i);
            hydrogen[i] = atoms[i].getAtno() == 1;
        }
        List<List<Integer>> nbr = new ArrayList<List<Integer>>();
        for (int i = 0; i < n; i++) {
            nbr.add(new ArrayList<Integer>());
        }
        for (int k = 0; k < mol.getBondCount(); k++) {
            MolBond b = mol.getBond(k);
            Integer i1 = index.get(b.getAtom1());
            Integer i2 = index.get(b.getAtom2());
            // Skips bonds to atoms outside the graph, bonds from an atom to itself and repeated
            // bonds; the first bond of a pair wins.
            if (i1 == null || i2 == null || i1.equals(i2) || excluded.contains(key(i1, i2))) {
                continue;
            }
            double d = MolBond.desiredLength(atoms[i1].getAtno(), atoms[i2].getAtno(), b.getType(), 3);
            if (b.getType() == MolBond.AROMATIC) {
                // the table reads aromatic as single; order 1.5 by Pauling's d(n) = d(1) - c log n,
                // c set by the single and double lengths
                double d2 = MolBond.desiredLength(atoms[i1].getAtno(), atoms[i2].getAtno(), 2, 3);
                // With log 1.5 / log 2 = 0.585, a single length of 1.54 and a double length of
                // 1.34 give 1.54 - 0.585 * 0.20 = 1.423.
                d -= (d - d2) * Math.log(1.5) / Math.log(2);
            }
            nbr.get(i1).add(i2);
            nbr.get(i2).add(i1);
            length.put(key(i1, i2), d);
            excluded.add(key(i1, i2));
            distances.add(new double[] {i1, i2, d, K_BOND});
        }
        for (int c = 0; c < n; c++) {
            List<Integer> nb = nbr.get(c);
            double angle = Math.toRadians(idealAngle(atoms[c], nb.size()));
            for (int p = 0; p < nb.size(); p++) {
                for (int q = p + 1; q < nb.size(); q++) {
                    int a = nb.get(p);
                    int b = nb.get(q);
                    // A pair that is bonded, or already constrained from another centre as in
                    // small rings, keeps its first target.
                    if (excluded.contains(key(a, b))) {
                        continue;
                    }
                    // Both lookups succeed because nbr and length are filled together for every
                    // accepted bond.
                    double la = length.get(key(a, c));
                    double lb = length.get(key(b, c));
                    // Law of cosines: la = lb = 1.54 at the tetrahedral angle (cos = -1/3) gives
                    // sqrt(4.743 * 4/3) = 2.515.
                    double d = Math.sqrt(la * la + lb * lb - 2 * la * lb * Math.cos(angle));
                    excluded.add(key(a, b));
                    distances.add(new double[] {a, b, d, K_ANGLE});
                }
            }
            // Only a centre with exactly three neighbours and a 120 degree ideal angle is held
            // flat.
            if (nb.size() == 3 && Math.abs(angle - 2 * Math.PI / 3) < 1e-6) {
                flat.add(new int[] {c, nb.get(0), nb.get(1), nb.get(2)});
            }
        }
    }

    private long key(int i, int j) {
        // Unique for indexes below n, and the same for either order; with n = 10, (7, 3) gives 37.
        return (long) Math.min(i, j) * n + Math.max(i, j);
    }

    /**
     * Any triple bond makes the centre linear, as do two or more double bonds on a two-neighbour
     * atom. A double bond or a type 4 bond with at most three neighbours gives 120 degrees;
     * anything else is tetrahedral.
     */
    private static double idealAngle(MolAtom atom, int neighbours) {
        int doubles = 0;
        boolean trigonal = false;
        for (int i = 0; i < atom.getBondCount(); i++) {
            int type = atom.getBond(i).getType();
            if (type == 3) {
                return 180;
            }
            if (type == 2) {
                doubles++;
            }
            trigonal |= type == 2 || type == 4;
        }
        if (doubles >= 2 && neighbours == 2) {
            return 180;
        }
        return trigonal && neighbours <= 3 ? 120 : 109.4712206;
    }

    /**
     * Keeps ligand l1 of end a1 and ligand l2 of end a2 of a double bond cis or trans.
     */
    void requireCisTrans(int l1, int a1, int a2, int l2, boolean cis) {
        Double l1a1 = length.get(key(l1, a1));
        Double a1a2 = length.get(key(a1, a2));
        Double a2l2 = length.get(key(a2, l2));
        // Adds nothing unless all three bonds have lengths and the end ligands have no target yet.
        if (l1a1 == null || a1a2 == null || a2l2 == null || excluded.contains(key(l1, l2))) {
            return;
        }
        // the 1-4 distance of the flat arrangement with 120 degree angles
        double ax = -l1a1 * Math.cos(Math.PI / 3);
        double ay = l1a1 * Math.sin(Math.PI / 3);
        double bx = a1a2 + a2l2 * Math.cos(Math.PI / 3);
        double by = (cis ? 1 : -1) * a2l2 * Math.sin(Math.PI / 3);
        double d = Math.hypot(bx - ax, by - ay);
        excluded.add(key(l1, l2));
        distances.add(new double[] {l1, l2, d, K_CIS_TRANS});
    }

    /**
     * Asks for the sign of the volume (a-c).((b-c)x(d-c)) at a stereo centre c.
     */
    void requireVolumeSign(int c, int a, int b, int d, double sign) {
        volumes.add(new int[] {c, a, b, d});
        volumeSigns.add(sign);
    }

    void clearVolumeSigns() {
        volumes.clear();
        volumeSigns.clear();
    }

    /**
     * Scales only the volume-sign term and takes effect at the next energy evaluation.
     */
    void setChiralForce(double force) {
        chiralForce = force;
    }

    /**
     * Minimizes the energy from the given coordinates.
     *
     * @param point x, y and z of each atom, changed in place
     * @param rounds the number of conjugate gradient runs
     */
    void minimize(double[] point, int rounds) {
        for (int r = 0; r < rounds; r++) {
            // The repelling pairs are picked from the coordinates at the start of each run, so
            // they are refreshed before it.
            updatePairs(point);
            try {
                double before = f(point);
                // The returned value is compared with the energy before the run.
                double after = frprmin(point, null, 1e-6, new int[1], null, System.currentTimeMillis());
                // Stops when a run lowers the energy by less than a relative millionth; before =
                // 99 gives a threshold of 1e-4.
                if (Math.abs(before - after) < 1e-6 * (1 + Math.abs(before))) {
                    break;
                }
            } catch (Exception e) {
                // Any failure of the minimizer ends the rounds without rethrowing.
                break;
            }
        }
    }

    /**
     * Signed triple product; it changes sign when the four atoms are mirrored and is zero when
     * they are coplanar.
     */
    static double volume(double[] p, int c, int a, int b, int d) {
        double ux = p[3 * a] - p[3 * c], uy = p[3 * a + 1] - p[3 * c + 1], uz = p[3 * a + 2] - p[3 * c + 2];
        double vx = p[3 * b] - p[3 * c], vy = p[3 * b + 1] - p[3 * c + 1], vz = p[3 * b + 2] - p[3 * c + 2];
        double wx = p[3 * d] - p[3 * c], wy = p[3 * d + 1] - p[3 * c + 1], wz = p[3 * d + 2] - p[3 * c + 2];
        return ux * (vy * wz - vz * wy) + uy * (vz * wx - vx * wz) + uz * (vx * wy - vy * wx);
    }

    /**
     * Collects the non-bonded pairs near enough to repel each other, on a grid of cells.
     */
    private void updatePairs(double[] p) {
        // Cells are as wide as the cutoff, so any pair within reach lies in the same cell or in
        // one of the 26 adjacent cells checked.
        double cell = 1.5 * REPULSION_HEAVY;
        Map<Long, List<Integer>> grid = new HashMap<Long, List<Integer>>();
        for (int i = 0; i < n; i++) {
            long k = cellKey((int) Math.floor(p[3 * i] / cell), (int) Math.floor(p[3 * i + 1] / cell),
                    (int) Math.floor(p[3 * i + 2] / cell));
            grid.computeIfAbsent(k, q -> new ArrayList<Integer>()).add(i);
        }
        List<Integer> list = new ArrayList<Integer>();
        double reach = 1.5 * REPULSION_HEAVY;
        for (int i = 0; i < n; i++) {
            int cx = (int) Math.floor(p[3 * i] / cell);
            int cy = (int) Math.floor(p[3 * i + 1] / cell);
            int cz = (int) Math.floor(p[3 * i + 2] / cell);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        List<Integer> in = grid.get(cellKey(cx + dx, cy + dy, cz + dz));
                        if (in == null) {
                            continue;
                        }
                        for (int j : in) {
                            // j > i lists each pair once; pairs with a hydrogen are collected with
                            // the heavy cutoff, and energy drops them beyond REPULSION_H.
                            if (j > i && !excluded.contains(key(i, j)) && dist(p, i, j) < reach) {
                                list.add(i);
                                list.add(j);
                            }
                        }
                    }
                }
            }
        }
        pairs = new int[list.size()];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = list.get(i);
        }
    }

    private static long cellKey(int x, int y, int z) {
        // Packs the three cell indexes into one long using their low 21 bits each, so negative
        // indexes keep distinct keys.
        return ((long) (x & 0x1fffff) << 42) | ((long) (y & 0x1fffff) << 21) | (z & 0x1fffff);
    }

    private static double dist(double[] p, int i, int j) {
        double dx = p[3 * i] - p[3 * j];
        double dy = p[3 * i + 1] - p[3 * j + 1];
        double dz = p[3 * i + 2] - p[3 * j + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    double f(double[] p) {
        return energy(p, null);
    }

    @Override
    double[] df(double[] p, double[] planes) {
        // Gradient of the full energy; frozen atoms get zero entries so the gradient gives them no
        // push.
        double[] g = new double[p.length];
        energy(p, g);
        for (int i = 0; i < n; i++) {
            if (frozen[i]) {
                g[3 * i] = 0;
                g[3 * i + 1] = 0;
                g[3 * i + 2] = 0;
            }
        }
        return g;
    }

    /**
     * The energy; its gradient is added to g when g is not null.
     */
    private double energy(double[] p, double[] g) {
        double e = 0;
        for (double[] t : distances) {
            e += distanceTerm(p, g, (int) t[0], (int) t[1], t[2], t[3], false);
        }
        for (int k = 0; k < pairs.length; k += 2) {
            int i = pairs[k];
            int j = pairs[k + 1];
            // For example, C with H repels below 2.0 and C with C below 2.6.
            double r0 = hydrogen[i] || hydrogen[j] ? REPULSION_H : REPULSION_HEAVY;
            e += distanceTerm(p, g, i, j, r0, K_REPULSION, true);
        }
        for (int[] t : flat) {
            // The squared volume is zero when the centre and its three neighbours are coplanar;
            // its derivative 2*K_FLAT*v scales the volume gradient.
            double v = volume(p, t[0], t[1], t[2], t[3]);
            e += K_FLAT * v * v;
            if (g != null) {
                addVolumeGradient(p, g, t, 2 * K_FLAT * v);
            }
        }
        for (int k = 0; k < volumes.size(); k++) {
            int[] t = volumes.get(k);
            double s = volumeSigns.get(k);
            double v = volume(p, t[0], t[1], t[2], t[3]);
            // With s = 1 and v = -0.5, miss is 1.5 and the energy is 2.25 * chiralForce; any v of
            // 1 or more costs nothing.
            double miss = MIN_VOLUME - s * v;
            if (miss > 0) {
                e += chiralForce * miss * miss;
                if (g != null) {
                    // The derivative of chiralForce*(MIN_VOLUME - s*v)^2 with respect to v is
                    // -2*chiralForce*miss*s.
                    addVolumeGradient(p, g, t, -2 * chiralForce * miss * s);
                }
            }
        }
        return e;
    }

    private static double distanceTerm(double[] p, double[] g, int i, int j, double d0, double k, boolean repulsive) {
        double dx = p[3 * i] - p[3 * j];
        double dy = p[3 * i + 1] - p[3 * j + 1];
        double dz = p[3 * i + 2] - p[3 * j + 2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Repulsive terms act only inside d0; beyond it they add neither energy nor gradient.
        if (repulsive && d >= d0) {
            return 0;
        }
        double diff = d - d0;
        // Coincident atoms get no gradient, which avoids dividing by zero, but the energy k*d0^2
        // still counts.
        if (g != null && d > 1e-9) {
            // The derivative of k*(d-d0)^2 by the coordinates of i is 2k(d-d0)/d times the
            // difference vector; j gets the opposite.
            double c = 2 * k * diff / d;
            g[3 * i] += c * dx;
            g[3 * i + 1] += c * dy;
            g[3 * i + 2] += c * dz;
            g[3 * j] -= c * dx;
            g[3 * j + 1] -= c * dy;
            g[3 * j + 2] -= c * dz;
        }
        return k * diff * diff;
    }

    /**
     * Adds factor times the gradient of the volume (a-c).((b-c)x(d-c)).
     */
    private static void addVolumeGradient(double[] p, double[] g, int[] t, double factor) {
        int c = t[0];
        double[] u = new double[3];
        double[] v = new double[3];
        double[] w = new double[3];
        for (int k = 0; k < 3; k++) {
            u[k] = p[3 * t[1] + k] - p[3 * c + k];
            v[k] = p[3 * t[2] + k] - p[3 * c + k];
            w[k] = p[3 * t[3] + k] - p[3 * c + k];
        }
        // The gradient of u.(v x w) is v x w for a, w x u for b and u x v for d; c enters all
        // three differences, so it gets minus their sum.
        double[] vw = cross(v, w);
        double[] wu = cross(w, u);
        double[] uv = cross(u, v);
        for (int k = 0; k < 3; k++) {
            g[3 * t[1] + k] += factor * vw[k];
            g[3 * t[2] + k] += factor * wu[k];
            g[3 * t[3] + k] += factor * uv[k];
            g[3 * c + k] -= factor * (vw[k] + wu[k] + uv[k]);
        }
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
