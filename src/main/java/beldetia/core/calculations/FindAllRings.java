package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Ring search for the aromatization. Finds the SSSR rings or all simple rings (cycles) of a
 * molecule graph up to a given size. Each ring is an array of atom indices in the order of a walk
 * around the ring, so consecutive atoms (and the last and the first) are bonded.
 */
public class FindAllRings {

    /**
     * Elements that can be members of an aromatic ring: B, C, N, O, P, S, As, Se, Te.
     */
    private static final int[] AROMATIC_ELEMENTS = {5, 6, 7, 8, 15, 16, 33, 34, 52};

    /**
     * Atomic number of atom lists.
     */
    private static final int LIST = 128;

    private final MoleculeGraph mol;

    private int[][] rings = new int[0][];

    public FindAllRings(MoleculeGraph mol) {
        this.mol = mol;
    }

    /**
     * Searches the rings.
     *
     * @param maxRingSize     the largest ring size to keep, 0 or negative for no limit
     * @param onlySSSR        only the rings of the smallest set of smallest rings, otherwise every
     *                        simple ring
     * @param ringNumberLimit the search stops after this many rings, 0 or negative for no limit
     */
    public void startRingSearch(int maxRingSize, boolean onlySSSR, int ringNumberLimit) {
        List<int[]> found = new ArrayList<int[]>();
        if (onlySSSR) {
            int[][] sssr = mol.getSSSR();
            for (int i = 0; i < sssr.length; i++) {
                if (maxRingSize <= 0 || sssr[i].length <= maxRingSize) {
                    found.add(sssr[i].clone());
                    if (ringNumberLimit > 0 && found.size() >= ringNumberLimit) {
                        break;
                    }
                }
            }
        } else {
            searchAllRings(maxRingSize <= 0 ? Integer.MAX_VALUE : maxRingSize, ringNumberLimit, found);
        }
        int[][] result = found.toArray(new int[found.size()][]);
        // stable sort: smaller rings first
        Arrays.sort(result, new Comparator<int[]>() {
            @Override
            public int compare(int[] r1, int[] r2) {
                return r1.length - r2.length;
            }
        });
        rings = result;
    }

    /**
     * Returns the rings of the last search as atom index arrays, smaller rings first.
     */
    public int[][] getRings() {
        return rings;
    }

    /**
     * Tells whether the atom can be a member of an aromatic ring.
     */
    public static boolean aromAtom(MolAtom atom) {
        int atno = atom.getAtno();
        if (atno == LIST) {
            int[] list = atom.getList();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (aromElements(list[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
        return aromElements(atno);
    }

    /**
     * Tells whether the element can be a member of an aromatic ring.
     */
    public static boolean aromElements(int atno) {
        for (int i = 0; i < AROMATIC_ELEMENTS.length; i++) {
            if (AROMATIC_ELEMENTS[i] == atno) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth first search of the simple cycles. A cycle is found from its smallest atom index, and
     * only in the direction where the second atom has a smaller index than the last one.
     */
    private void searchAllRings(int maxRingSize, int ringNumberLimit, List<int[]> found) {
        int[][] ctab = mol.getCtab();
        int n = ctab.length;
        boolean[] inRingPart = ringPart(ctab);
        int[] path = new int[n];
        boolean[] onPath = new boolean[n];
        for (int start = 0; start < n; start++) {
            if (!inRingPart[start]) {
                continue;
            }
            path[0] = start;
            onPath[start] = true;
            if (!extend(ctab, inRingPart, path, 1, onPath, maxRingSize, ringNumberLimit, found)) {
                return;
            }
            onPath[start] = false;
        }
    }

    /**
     * @return false if the ring number limit is reached
     */
    private static boolean extend(int[][] ctab, boolean[] inRingPart, int[] path, int length,
            boolean[] onPath, int maxRingSize, int ringNumberLimit, List<int[]> found) {
        int start = path[0];
        int last = path[length - 1];
        int[] nbs = ctab[last];
        for (int i = 0; i < nbs.length; i++) {
            int nb = nbs[i];
            if (nb == start) {
                if (length >= 3 && path[1] < last) {
                    found.add(Arrays.copyOf(path, length));
                    if (ringNumberLimit > 0 && found.size() >= ringNumberLimit) {
                        return false;
                    }
                }
            } else if (nb > start && !onPath[nb] && inRingPart[nb] && length < maxRingSize) {
                path[length] = nb;
                onPath[nb] = true;
                boolean go = extend(ctab, inRingPart, path, length + 1, onPath, maxRingSize,
                        ringNumberLimit, found);
                onPath[nb] = false;
                if (!go) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Marks the atoms that remain after the atoms with at most one neighbour are removed again
     * and again: only these can be ring members.
     */
    private static boolean[] ringPart(int[][] ctab) {
        int n = ctab.length;
        boolean[] in = new boolean[n];
        int[] degree = new int[n];
        int[] stack = new int[n];
        int sp = 0;
        for (int i = 0; i < n; i++) {
            in[i] = true;
            degree[i] = ctab[i].length;
            if (degree[i] <= 1) {
                stack[sp++] = i;
                in[i] = false;
            }
        }
        while (sp > 0) {
            int a = stack[--sp];
            for (int j = 0; j < ctab[a].length; j++) {
                int nb = ctab[a][j];
                if (in[nb] && --degree[nb] <= 1) {
                    in[nb] = false;
                    stack[sp++] = nb;
                }
            }
        }
        return in;
    }
}
