package beldetia.calculations.clean;

import beldetia.calculations.clean.sequence.SequenceCleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.calculations.AminoAcidSgroupCoords;
import beldetia.core.calculations.SuperatomSgroupCoords;
import beldetia.core.util.GeomUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Calculates 2D or 3D coordinates (clean).
 * <p>
 * 2D: rings, chains and substituents are laid out with 1.54 long bonds ({@link Layout2D}),
 * residue sequences are aligned by {@link SequenceCleaner}, fragments are spread by
 * {@link GeomUtil#arrangeComponents(MoleculeGraph, boolean, boolean)}, reactions and R-group
 * members are cleaned one by one and arranged. The stereo is kept: the parities of the stereo
 * centres are set back as wedges, and the chain double bonds keep their cis/trans arrangement.
 * <p>
 * 3D: the 2D layout is lifted into space, the wedged neighbours out of the plane, and a force
 * field is minimized ({@link Clean3D}) so that every stereo centre gets the parity it had.
 * <p>
 * Options: "S{fast}" and "S{fine}" make the 3D minimization shorter or longer.
 */
public class Cleaner {

    private static final Logger logger = Logger.getLogger(Cleaner.class.getName());

    private static final int PARITY_ODD = 1;
    private static final int PARITY_EVEN = 2;
    private static final int CIS = 128;
    private static final int TRANS = 64;

    private Cleaner() {
    }

    /**
     * Cleans the molecule in 2D or 3D.
     *
     * @param mol the molecule
     * @param dim 2 or 3
     * @param options clean options, may be null
     * @return false if the dimension is not 2 or 3
     */
    public static boolean clean(MoleculeGraph mol, int dim, String options) {
        return clean(mol, dim, options, null);
    }

    /**
     * Cleans the molecule in 2D or 3D.
     *
     * @param mol the molecule
     * @param dim 2 or 3
     * @param options clean options, may be null
     * @param pmon progress monitor, may be null; cancelling stops the clean
     * @return false if the dimension is not 2 or 3 or the clean was cancelled
     */
    public static boolean clean(MoleculeGraph mol, int dim, String options, MProgressMonitor pmon) {
        return clean(mol, dim, null, options, pmon);
    }

    /**
     * Cleans the molecule, keeping the coordinates of the given atoms.
     *
     * @param mol the molecule
     * @param dim 2 or 3
     * @param atomlist indexes of the atoms that keep their coordinates
     * @param options clean options, may be null
     * @return false if the dimension is not 2 or 3
     */
    public static boolean partialClean(MoleculeGraph mol, int dim, int[] atomlist, String options) {
        Set<MolAtom> fixed = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        if (atomlist != null) {
            for (int i : atomlist) {
                if (i >= 0 && i < mol.getAtomCount()) {
                    fixed.add(mol.getAtom(i));
                }
            }
        }
        return clean(mol, dim, fixed, options, null);
    }

    /**
     * Cleans the molecule around a scaffold: the atoms matching the scaffold get its coordinates
     * and keep them, the others are cleaned.
     *
     * @param mol the molecule
     * @param scaffold the scaffold; its dimension is the dimension of the clean
     * @param atoms for each scaffold atom the index of the matching atom of mol, or -1
     * @param options clean options, may be null
     * @return false if the scaffold has no coordinates
     */
    public static boolean partialClean(MoleculeGraph mol, MoleculeGraph scaffold, int[] atoms, String options) {
        int dim = scaffold.getDim() == 3 ? 3 : 2;
        if (scaffold.getDim() == 0) {
            return false;
        }
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < atoms.length && i < scaffold.getAtomCount(); i++) {
            if (atoms[i] >= 0 && atoms[i] < mol.getAtomCount()) {
                MolAtom s = scaffold.getAtom(i);
                mol.getAtom(atoms[i]).setXYZ(s.getX(), s.getY(), dim == 3 ? s.getZ() : 0);
                list.add(atoms[i]);
            }
        }
        int[] atomlist = new int[list.size()];
        for (int i = 0; i < atomlist.length; i++) {
            atomlist[i] = list.get(i);
        }
        return partialClean(mol, dim, atomlist, options);
    }

    private static boolean clean(MoleculeGraph mol, int dim, Set<MolAtom> fixed, String options,
            MProgressMonitor pmon) {
        if (dim != 2 && dim != 3) {
            return false;
        }
        if (pmon != null && pmon.isCanceled()) {
            return false;
        }
        boolean ok = true;
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            ok = clean(rg.getRoot(), dim, fixed, options, pmon);
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    ok &= clean(rg.getRgroupMember(i, j), dim, fixed, options, pmon);
                }
            }
            if (ok && dim == 2 && fixed == null) {
                GeomUtil.arrangeComponents(rg);
            }
        } else if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol;
            for (int type : new int[] {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS}) {
                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    ok &= clean(rxn.getComponent(type, i), dim, fixed, options, pmon);
                }
            }
            if (ok && dim == 2 && fixed == null) {
                GeomUtil.arrangeComponents(rxn);
            }
        } else if (mol.getAtomCount() > 0) {
            boolean[] fx = null;
            if (fixed != null) {
                fx = new boolean[mol.getAtomCount()];
                for (int i = 0; i < fx.length; i++) {
                    fx[i] = fixed.contains(mol.getAtom(i));
                }
            }
            Stereo stereo = new Stereo(mol);
            clean2D(mol, fx, stereo);
            if (dim == 3) {
                ok = clean3D(mol, fx, stereo, options);
            }
            if (mol instanceof Molecule) {
                placeSuperatoms((Molecule) mol);
            }
        }
        return ok;
    }

    /**
     * Puts the superatom of each expanded superatom group where a contraction with coordinates
     * puts it, without moving any atom, so that an expansion lays the group out around its
     * cleaned atoms.
     */
    private static void placeSuperatoms(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isExpanded()) {
                SuperatomSgroupCoords sc = sg instanceof AminoAcidSgroup ? new AminoAcidSgroupCoords() {
                    @Override
                    protected void translateAndSkipAtomsContract(SgroupAtom superAtom) {
                        // the neighbours stay where the clean put them
                    }
                } : new SuperatomSgroupCoords() {
                    @Override
                    protected void translateAndSkipAtomsContract(SgroupAtom superAtom) {
                    }
                };
                sc.setSgroupGraph(sg.getSgroupGraph());
                sc.setSgroupBonds(sg.findCrossingBonds());
                sc.contract(sg);
            }
        }
    }

    /**
     * The stereo of a graph before the clean: the local parities of its stereo centres and the
     * cis/trans arrangement of its double bonds.
     */
    private static final class Stereo {
        final List<Integer> centres = new ArrayList<Integer>();
        final List<Integer> parities = new ArrayList<Integer>();
        final List<MolAtom[]> doubleBonds = new ArrayList<MolAtom[]>();
        final List<Boolean> cis = new ArrayList<Boolean>();

        Stereo(MoleculeGraph mol) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                if (mol.getParityType(i) != 0 && mol.getParity(i) != 0) {
                    int p = mol.getLocalParity(i);
                    if (p == PARITY_ODD || p == PARITY_EVEN) {
                        centres.add(i);
                        parities.add(p);
                    }
                }
            }
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                MolAtom l1 = b.getCTAtom1();
                MolAtom l2 = b.getCTAtom4();
                if (b.getType() == 2 && l1 != null && l2 != null) {
                    int ct = mol.getStereo2(b, l1, l2) & (CIS | TRANS);
                    if (ct == CIS || ct == TRANS) {
                        doubleBonds.add(new MolAtom[] {l1, b.getAtom1(), b.getAtom2(), l2});
                        cis.add(ct == CIS);
                    }
                }
            }
        }

        int[] centreArray() {
            int[] a = new int[centres.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = centres.get(i);
            }
            return a;
        }

        int[] parityArray() {
            int[] a = new int[parities.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = parities.get(i);
            }
            return a;
        }
    }

    private static void clean2D(MoleculeGraph mol, boolean[] fixed, Stereo stereo) {
        Layout2D layout = new Layout2D(mol, fixed);
        for (int i = 0; i < stereo.doubleBonds.size(); i++) {
            MolAtom[] a = stereo.doubleBonds.get(i);
            layout.requireCisTrans(a[0], a[1], a[2], a[3], stereo.cis.get(i));
        }
        layout.layout();
        mol.setDim(2);
        if (!stereo.centres.isEmpty() && !mol.setLocalParity(stereo.centreArray(), stereo.parityArray(), true)) {
            logger.fine("Could not set the parities after the clean.");
        }
        if (mol instanceof Molecule && ((Molecule) mol).getSgroupCount() > 0) {
            try {
                SequenceCleaner sequenceCleaner = new SequenceCleaner((Molecule) mol);
                if (sequenceCleaner.hasSequences()) {
                    sequenceCleaner.clean();
                }
            } catch (IllegalArgumentException e) {
                logger.fine(e.getMessage());
            }
        }
        GeomUtil.arrangeComponents(mol, true, fixed == null && mol.getFragCount(MoleculeGraph.FRAG_BASIC) > 1);
    }

    /**
     * Lifts the 2D layout into space: wedged neighbours of the stereo centres go up or down,
     * then the force field is minimized. Centres that come out with the wrong parity are turned
     * over by the sign of their volume.
     */
    private static boolean clean3D(MoleculeGraph mol, boolean[] fixed, Stereo stereo, String options) {
        int n = mol.getAtomCount();
        int rounds = options != null && options.contains("S{fast}") ? 2
                : options != null && options.contains("S{fine}") ? 10 : 5;
        double[] p = new double[3 * n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            p[3 * i] = a.getX();
            p[3 * i + 1] = a.getY();
            p[3 * i + 2] = fixed != null && fixed[i] ? a.getZ() : 0.05 * ((i * 7 % 11) - 5) / 5.0;
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int wedge = b.getFlags() & MolBond.WEDGE_MASK;
            int end = mol.indexOf(b.getAtom2());
            if ((wedge == MolBond.UP || wedge == MolBond.DOWN) && !(fixed != null && fixed[end])) {
                p[3 * end + 2] += wedge == MolBond.UP ? 0.8 : -0.8;
            }
        }
        Clean3D field = new Clean3D(mol, fixed);
        for (int i = 0; i < stereo.doubleBonds.size(); i++) {
            MolAtom[] a = stereo.doubleBonds.get(i);
            field.requireCisTrans(mol.indexOf(a[0]), mol.indexOf(a[1]), mol.indexOf(a[2]), mol.indexOf(a[3]),
                    stereo.cis.get(i));
        }
        field.minimize(p, rounds);
        setCoordinates(mol, p, fixed);
        mol.setDim(3);
        int[] centres = stereo.centreArray();
        int[] parities = stereo.parityArray();
        boolean[] match = new boolean[centres.length];
        int matching = countMatching(mol, centres, parities, match);
        if (fixed == null && matching * 2 < centres.length) {
            // the wedges were read the other way round: take the mirror image
            for (int i = 0; i < n; i++) {
                p[3 * i + 2] = -p[3 * i + 2];
            }
            setCoordinates(mol, p, fixed);
            matching = countMatching(mol, centres, parities, match);
        }
        double force = 10;
        for (int attempt = 0; attempt < 4 && matching < centres.length; attempt++) {
            field.clearVolumeSigns();
            for (int k = 0; k < centres.length; k++) {
                MolAtom c = mol.getAtom(centres[k]);
                if (c.getBondCount() < 3) {
                    continue;
                }
                int a1 = mol.indexOf(c.getLigand(0));
                int a2 = mol.indexOf(c.getLigand(1));
                int a3 = mol.indexOf(c.getLigand(2));
                double v = Clean3D.volume(p, centres[k], a1, a2, a3);
                double sign = (v >= 0) == match[k] ? 1 : -1;
                if (!match[k] && c.getBondCount() == 3 && !(fixed != null && fixed[centres[k]])) {
                    reflectThroughLigands(p, centres[k], a1, a2, a3);
                }
                field.requireVolumeSign(centres[k], a1, a2, a3, sign);
            }
            field.setChiralForce(force);
            field.minimize(p, rounds);
            setCoordinates(mol, p, fixed);
            matching = countMatching(mol, centres, parities, match);
            force *= 10;
        }
        mol.stereoClean();
        if (matching < centres.length) {
            logger.fine("Could not keep the parity of every stereo centre in 3D.");
        }
        return true;
    }

    private static int countMatching(MoleculeGraph mol, int[] centres, int[] parities, boolean[] match) {
        int count = 0;
        for (int k = 0; k < centres.length; k++) {
            match[k] = mol.getLocalParity(centres[k]) == parities[k];
            if (match[k]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Mirrors a centre through the plane of its three ligands.
     */
    private static void reflectThroughLigands(double[] p, int c, int a1, int a2, int a3) {
        double[] u = new double[3];
        double[] v = new double[3];
        for (int k = 0; k < 3; k++) {
            u[k] = p[3 * a2 + k] - p[3 * a1 + k];
            v[k] = p[3 * a3 + k] - p[3 * a1 + k];
        }
        double nx = u[1] * v[2] - u[2] * v[1];
        double ny = u[2] * v[0] - u[0] * v[2];
        double nz = u[0] * v[1] - u[1] * v[0];
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-9) {
            return;
        }
        double d = ((p[3 * c] - p[3 * a1]) * nx + (p[3 * c + 1] - p[3 * a1 + 1]) * ny
                + (p[3 * c + 2] - p[3 * a1 + 2]) * nz) / len;
        p[3 * c] -= 2 * d * nx / len;
        p[3 * c + 1] -= 2 * d * ny / len;
        p[3 * c + 2] -= 2 * d * nz / len;
    }

    private static void setCoordinates(MoleculeGraph mol, double[] p, boolean[] fixed) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (fixed == null || !fixed[i]) {
                mol.getAtom(i).setXYZ(p[3 * i], p[3 * i + 1], p[3 * i + 2]);
            }
        }
    }
}
