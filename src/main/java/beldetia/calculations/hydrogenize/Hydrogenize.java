package beldetia.calculations.hydrogenize;

import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds and removes explicit hydrogen atoms and explicit lone pairs (atoms with atomic number
 * 130).
 * <p>
 * New atoms are placed around their atom: in 2D in the largest free angles between the existing
 * bonds, in 3D in the free directions of the linear, trigonal or tetrahedral arrangement of the
 * atom.
 * <p>
 * Only plain hydrogens are removed: those the hydrogen atom allows
 * ({@link MolAtom#isImplicitizableH(int)}: no isotope, charge, radical, atom map or wedge, one
 * single bond to a heavy atom). The mode of
 * {@link #removeHAtoms(MoleculeGraph, MolAtom[], int, boolean)} may keep more of them:
 * {@link #KEEP_SGROUP_H} (4096) keeps the hydrogens of S-groups; other bits are not used.
 */
public class Hydrogenize {

    /**
     * Keeps hydrogens that belong to an S-group.
     */
    private static final int KEEP_SGROUP_H = 4096;

    private static final int LONE_PAIR = 130;

    /**
     * Length of a bond to a lone pair, relative to the bond length.
     */
    private static final double LONE_PAIR_DISTANCE = 0.5;

    private static final double TETRAHEDRAL = Math.toRadians(109.4712206);

    private Hydrogenize() {
    }

    /**
     * Adds the implicit hydrogens of all atoms as explicit ones.
     *
     * @return true if a hydrogen was added
     */
    public static boolean addHAtoms(MoleculeGraph m) {
        return addHAtoms(m, null, 0);
    }

    /**
     * Adds the implicit hydrogens of the atoms as explicit ones.
     *
     * @param atoms the atoms, null for all atoms
     * @return true if a hydrogen was added
     */
    public static boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms) {
        return addHAtoms(m, atoms, 0);
    }

    /**
     * Adds the implicit hydrogens of the atoms as explicit ones. The mode selects only which
     * hydrogens a later removal keeps; every implicit hydrogen is added.
     *
     * @param atoms the atoms, null for all atoms
     * @param mode  the hydrogen mode
     * @return true if a hydrogen was added
     */
    public static boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms, int mode) {
        MolAtom[] targets = atoms != null ? atoms : m.getAtomArray();
        double bondLength = m.bondlength();
        boolean changed = false;
        for (MolAtom atom : targets) {
            int h = atom.getImplicitHcount();
            MoleculeGraph owner = atom.getParent();
            if (h <= 0 || atom.getAtno() == LONE_PAIR || owner == null) {
                continue;
            }
            double length = bondLength / MolBond.CCLENGTH
                    * MolBond.desiredLength(atom.getAtno(), 1, 1, m.getDim());
            List<DPoint3> places = place(m, atom, h, length, h);
            for (DPoint3 p : places) {
                MolAtom hydrogen = new MolAtom(1, p.x, p.y, p.z);
                owner.add(hydrogen);
                owner.add(new MolBond(atom, hydrogen, 1));
            }
            if (!owner.isValenceCheckEnabled()) {
                atom.setImplicitHcount(0);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Removes plain explicit hydrogens, keeping the ones the mode tells.
     *
     * @param atoms the hydrogens or their atoms, null for all
     * @param mode  the flags of the hydrogens to keep
     * @return true if a hydrogen was removed
     */
    public static boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int mode) {
        return removeHAtoms(m, atoms, mode, true);
    }

    /**
     * Removes plain explicit hydrogens, keeping the ones the mode tells.
     *
     * @param atoms               the hydrogens or their atoms, null for all
     * @param mode                the flags of the hydrogens to keep
     * @param changeKnownX2Stereo if false, hydrogens on atoms of double bonds with a cis/trans
     *                            stereo flag stay, so the flag keeps its reference atoms
     * @return true if a hydrogen was removed
     */
    public static boolean removeHAtoms(MoleculeGraph m, MolAtom[] atoms, int mode, boolean changeKnownX2Stereo) {
        Set<MolAtom> given = atoms == null ? null : new HashSet<MolAtom>(Arrays.asList(atoms));
        List<MolAtom> removed = new ArrayList<MolAtom>();
        List<MolAtom> heavy = new ArrayList<MolAtom>();
        for (MolAtom h : m.getAtomArray()) {
            if (h.getAtno() != 1 || h.getBondCount() != 1) {
                continue;
            }
            MolAtom x = h.getLigand(0);
            if (given != null && !given.contains(h) && !given.contains(x)) {
                continue;
            }
            if (isRemovable(m, h, x, mode, changeKnownX2Stereo)) {
                removed.add(h);
                heavy.add(x);
            }
        }
        for (MolAtom h : removed) {
            h.getParent().removeAtom(h);
        }
        for (MolAtom x : heavy) {
            if (x.getParent() != null && x.getParent().isValenceCheckEnabled()) {
                x.valenceCheck();
            } else {
                // several hydrogens of the same atom: the count grows once for each
                x.setImplicitHcount(x.getImplicitHcount() + 1);
            }
        }
        return !removed.isEmpty();
    }

    private static boolean isRemovable(MoleculeGraph m, MolAtom h, MolAtom x, int mode, boolean changeKnownX2Stereo) {
        if (x.getAtno() == LONE_PAIR || !h.isImplicitizableH(x.getImplicitHcount())) {
            return false;
        }
        if ((mode & KEEP_SGROUP_H) != 0 && m instanceof Molecule
                && ((Molecule) m).findSmallestSgroupContaining(h) != null) {
            return false;
        }
        if (!changeKnownX2Stereo) {
            for (int i = 0; i < x.getBondCount(); i++) {
                MolBond b = x.getBond(i);
                if (b.getType() == 2 && (b.getFlags() & 0x1c0) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds explicit lone pairs to the atoms, as many as each lacks.
     *
     * @param atoms the atoms, null for all atoms
     * @return true if a lone pair was added
     */
    public static boolean addLonePairs(MoleculeGraph m, MolAtom[] atoms) {
        LonePairCounter counter = new LonePairCounter();
        int[] total = counter.getLonePairCount(m);
        int[] explicit = counter.getExplicitLonePairCount(m);
        Set<MolAtom> given = atoms == null ? null : new HashSet<MolAtom>(Arrays.asList(atoms));
        double length = LONE_PAIR_DISTANCE * m.bondlength();
        boolean changed = false;
        for (int i = 0; i < total.length; i++) {
            MolAtom atom = m.getAtom(i);
            MoleculeGraph owner = atom.getParent();
            int n = total[i] - explicit[i];
            if (n <= 0 || atom.getAtno() == LONE_PAIR || owner == null
                    || (given != null && !given.contains(atom))) {
                continue;
            }
            for (DPoint3 p : place(m, atom, n, length, atom.getImplicitHcount() + n)) {
                MolAtom lp = new MolAtom(LONE_PAIR, p.x, p.y, p.z);
                owner.add(lp);
                owner.add(new MolBond(atom, lp, 1));
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Removes all explicit lone pairs.
     *
     * @return true if a lone pair was removed
     */
    public static boolean removeLonePairs(MoleculeGraph m) {
        boolean changed = false;
        for (MolAtom atom : m.getAtomArray()) {
            if (atom.getAtno() == LONE_PAIR && atom.getParent() != null) {
                atom.getParent().removeAtom(atom);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns the places of new ligands around an atom in 3D. The new ligands and the existing
     * ones take the directions of a linear (2), trigonal (3) or tetrahedral (4) arrangement.
     *
     * @param count   the number of new ligands
     * @param m       the molecule
     * @param atom    the atom
     * @param domains the number of directions of the arrangement
     * @param length  the distance of the new ligands from the atom
     * @return the DPoint3 places of the new ligands
     */
    public static ArrayList hydr3d(int count, MoleculeGraph m, MolAtom atom, int domains, double length) {
        double[][] existing = ligandDirections(atom, true);
        double[][] dirs = directions3D(existing, domains, atom);
        ArrayList<DPoint3> places = new ArrayList<DPoint3>();
        for (int i = 0; i < count; i++) {
            double[] d = i < dirs.length ? dirs[i] : rotate(dirs.length > 0 ? dirs[0] : new double[] {1, 0, 0}, i);
            places.add(new DPoint3(atom.getX() + length * d[0], atom.getY() + length * d[1],
                    atom.getZ() + length * d[2]));
        }
        return places;
    }

    /**
     * Places the new ligands of an atom in the dimension of the molecule.
     *
     * @param domainsExtra the new ligands and lone pairs that are not explicit yet
     */
    private static List<DPoint3> place(MoleculeGraph m, MolAtom atom, int count, double length, int domainsExtra) {
        if (m.getDim() == 3) {
            return hydr3d(count, m, atom, domains(atom, domainsExtra), length);
        }
        List<DPoint3> places = new ArrayList<DPoint3>();
        double[] angles = angles2D(atom, count);
        for (int i = 0; i < count; i++) {
            places.add(new DPoint3(atom.getX() + length * Math.cos(angles[i]),
                    atom.getY() + length * Math.sin(angles[i]), atom.getZ()));
        }
        return places;
    }

    /**
     * Returns the angles of new ligands in 2D: each goes to the free angle between two bonds
     * that is the largest after its share (the larger free angle on a tie), and the ligands of a
     * free angle divide it evenly.
     */
    static double[] angles2D(MolAtom atom, int count) {
        double[][] dirs = ligandDirections(atom, false);
        int n = dirs.length;
        double[] result = new double[count];
        if (n == 0) {
            for (int i = 0; i < count; i++) {
                result[i] = 2 * Math.PI * i / count;
            }
            return result;
        }
        double[] bond = new double[n];
        for (int i = 0; i < n; i++) {
            bond[i] = Math.atan2(dirs[i][1], dirs[i][0]);
        }
        Arrays.sort(bond);
        double[] gap = new double[n];
        for (int i = 0; i < n; i++) {
            gap[i] = (i + 1 < n ? bond[i + 1] : bond[0] + 2 * Math.PI) - bond[i];
        }
        int[] share = new int[n];
        for (int k = 0; k < count; k++) {
            int best = 0;
            for (int i = 1; i < n; i++) {
                double d = gap[i] / (share[i] + 1) - gap[best] / (share[best] + 1);
                // on a tie the larger free angle takes it
                if (d > 1e-9 || (d > -1e-9 && gap[i] > gap[best])) {
                    best = i;
                }
            }
            share[best]++;
        }
        int k = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 1; j <= share[i]; j++) {
                result[k++] = bond[i] + gap[i] * j / (share[i] + 1);
            }
        }
        return result;
    }

    /**
     * Returns the unit vectors from the atom to its ligands, lone pairs left out.
     */
    private static double[][] ligandDirections(MolAtom atom, boolean threeD) {
        List<double[]> dirs = new ArrayList<double[]>();
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom l = atom.getLigand(i);
            if (l.getAtno() == LONE_PAIR) {
                continue;
            }
            double[] d = {l.getX() - atom.getX(), l.getY() - atom.getY(),
                          threeD ? l.getZ() - atom.getZ() : 0};
            double len = norm(d);
            if (len > 1e-6) {
                dirs.add(scale(d, 1 / len));
            }
        }
        return dirs.toArray(new double[dirs.size()][]);
    }

    /**
     * Returns the number of directions of the atom: 4 less its pi bonds, between 2 and 4.
     */
    private static int domains(MolAtom atom, int extra) {
        int sigma = extra;
        int pi = 0;
        boolean aromatic = false;
        for (int i = 0; i < atom.getBondCount(); i++) {
            int type = atom.getBond(i).getType();
            sigma++;
            if (type == 2 || type == 3) {
                pi += type - 1;
            } else if (type == 4) {
                aromatic = true;
            }
        }
        if (aromatic) {
            pi = Math.max(pi, 1);
        }
        int domains = Math.max(2, Math.min(4, 4 - pi));
        return atom.getAtno() == 1 ? 2 : Math.max(domains, Math.min(sigma, 4));
    }

    /**
     * Returns the free directions of the arrangement, given the directions of the existing
     * ligands.
     */
    private static double[][] directions3D(double[][] v, int domains, MolAtom atom) {
        int k = v.length;
        if (k == 0) {
            switch (domains) {
                case 2:
                    return new double[][] {{1, 0, 0}, {-1, 0, 0}};
                case 3:
                    return new double[][] {{1, 0, 0}, {-0.5, Math.sqrt(3) / 2, 0}, {-0.5, -Math.sqrt(3) / 2, 0}};
                default:
                    double s = 1 / Math.sqrt(3);
                    return new double[][] {{s, s, s}, {s, -s, -s}, {-s, s, -s}, {-s, -s, s}};
            }
        }
        double[] sum = new double[3];
        for (double[] d : v) {
            sum = add(sum, d, 1);
        }
        double[] back = norm(sum) > 1e-6 ? scale(sum, -1 / norm(sum)) : perpendicular(v[0]);
        if (k >= domains - 1 || domains <= 2) {
            return new double[][] {back};
        }
        if (k == 1) {
            // the other directions make the arrangement angle with the existing ligand
            double angle = domains == 3 ? Math.toRadians(120) : TETRAHEDRAL;
            double[] p = planeReference(v[0], atom);
            int n = domains - 1;
            double[][] dirs = new double[n][];
            for (int i = 0; i < n; i++) {
                double[] q = rotateAround(p, v[0], 2 * Math.PI * i / n);
                dirs[i] = add(scale(v[0], Math.cos(angle)), q, Math.sin(angle));
            }
            return dirs;
        }
        // two existing ligands of a tetrahedron: the other two around their back bisector
        double[] normal = cross(v[0], v[1]);
        double nl = norm(normal);
        normal = nl > 1e-6 ? scale(normal, 1 / nl) : perpendicular(back);
        double half = TETRAHEDRAL / 2;
        return new double[][] {
            add(scale(back, Math.cos(half)), normal, Math.sin(half)),
            add(scale(back, Math.cos(half)), normal, -Math.sin(half))
        };
    }

    /**
     * Returns a unit vector perpendicular to the bond direction, in the plane of the bond and a
     * bond of the ligand if there is one, so that trigonal atoms stay planar with their
     * neighbours.
     */
    private static double[] planeReference(double[] dir, MolAtom atom) {
        MolAtom ligand = null;
        for (int i = 0; i < atom.getBondCount() && ligand == null; i++) {
            if (atom.getLigand(i).getAtno() != LONE_PAIR) {
                ligand = atom.getLigand(i);
            }
        }
        if (ligand != null) {
            for (int i = 0; i < ligand.getBondCount(); i++) {
                MolAtom next = ligand.getLigand(i);
                if (next != atom) {
                    double[] d = {next.getX() - ligand.getX(), next.getY() - ligand.getY(),
                                  next.getZ() - ligand.getZ()};
                    double[] p = add(d, dir, -dot(d, dir));
                    if (norm(p) > 1e-6) {
                        return scale(p, 1 / norm(p));
                    }
                }
            }
        }
        return perpendicular(dir);
    }

    private static double[] perpendicular(double[] d) {
        double[] axis = Math.abs(d[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        double[] p = cross(d, axis);
        return scale(p, 1 / norm(p));
    }

    /**
     * Rotates p around the unit axis by the angle (Rodrigues' formula).
     */
    private static double[] rotateAround(double[] p, double[] axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double[] r = add(scale(p, c), cross(axis, p), s);
        return add(r, axis, dot(axis, p) * (1 - c));
    }

    private static double[] rotate(double[] d, int i) {
        return rotateAround(d, perpendicular(d), Math.PI * i / 4);
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    private static double[] scale(double[] a, double s) {
        return new double[] {a[0] * s, a[1] * s, a[2] * s};
    }

    private static double[] add(double[] a, double[] b, double s) {
        return new double[] {a[0] + b[0] * s, a[1] + b[1] * s, a[2] + b[2] * s};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
