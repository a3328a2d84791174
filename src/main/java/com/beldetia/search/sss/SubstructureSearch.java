package com.beldetia.search.sss;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Objects;

/**
 * Finds a query structure in a target: each hit maps every query atom to its own target atom so
 * that the atoms match and each query bond has a matching target bond between the images of its
 * atoms. Hits are found one by one, by depth-first search over the query atoms.
 * <p>
 * Usage:
 * <pre>
 * SubstructureSearch search = new SubstructureSearch(new SssSearchOptions.Builder().build());
 * search.setTarget(target);
 * search.setQuery(query);
 * while (search.hasNextHit()) {
 *     int[] hit = search.nextHit(); // hit[i] is the target index of query atom i
 * }
 * </pre>
 */
public class SubstructureSearch {

    private final SssSearchOptions options;

    private Molecule query;
    private Molecule target;

    /** Query atom indices in search order: each atom after the first of its fragment is bound to an earlier one. */
    private int[] order;
    /** The next target atom index to try at each search depth. */
    private int[] candidate;
    /** Target atom index of each query atom, -1 if unmapped. */
    private int[] map;
    private boolean[] used;
    /** Search depth of the last hit, -1 before the first search step. */
    private int depth;
    private boolean hitReady;
    private boolean exhausted;

    public SubstructureSearch(SssSearchOptions options) {
        this.options = options;
    }

    /**
     * Sets the target and restarts the search. The target is read when the next hit is sought,
     * so changes made to it before that (such as aromatization) count.
     */
    public void setTarget(Molecule target) {
        this.target = target;
        restart();
    }

    public Molecule getTarget() {
        return target;
    }

    /**
     * Sets the query and restarts the search.
     */
    public void setQuery(Molecule query) {
        this.query = query;
        restart();
    }

    /**
     * @return true if there is a hit that nextHit has not returned yet
     */
    public boolean hasNextHit() {
        if (!hitReady && !exhausted) {
            hitReady = findNext();
            exhausted = !hitReady;
        }
        return hitReady;
    }

    /**
     * Returns the next hit.
     *
     * @return the target atom index of each query atom, indexed by query atom index, or null if
     *     there are no more hits
     */
    public int[] nextHit() {
        if (!hasNextHit()) {
            return null;
        }
        hitReady = false;
        return map.clone();
    }

    private void restart() {
        order = null;
        hitReady = false;
        exhausted = false;
    }

    private void init() {
        int n = query.getAtomCount();
        order = new int[n];
        candidate = new int[n];
        map = new int[n];
        Arrays.fill(map, -1);
        used = new boolean[target.getAtomCount()];
        depth = -1;
        // breadth-first order over each fragment of the query
        boolean[] seen = new boolean[n];
        int count = 0;
        for (int root = 0; root < n; root++) {
            if (seen[root]) {
                continue;
            }
            seen[root] = true;
            order[count++] = root;
            for (int k = count - 1; k < count; k++) {
                MolAtom a = query.getAtom(order[k]);
                for (int j = 0; j < a.getBondCount(); j++) {
                    int other = query.indexOf(a.getLigand(j));
                    if (other >= 0 && !seen[other]) {
                        seen[other] = true;
                        order[count++] = other;
                    }
                }
            }
        }
    }

    private boolean findNext() {
        if (query == null || target == null) {
            return false;
        }
        if (order == null) {
            init();
        }
        int n = order.length;
        if (n == 0 || n > target.getAtomCount()) {
            return false;
        }
        int d = depth;
        if (d < 0) {
            d = 0;
            candidate[0] = 0;
        } else {
            unmap(d);
        }
        int targetCount = target.getAtomCount();
        while (d >= 0) {
            int q = order[d];
            int t = candidate[d];
            while (t < targetCount && (used[t] || !isFeasible(q, t))) {
                t++;
            }
            if (t < targetCount) {
                candidate[d] = t + 1;
                map[q] = t;
                used[t] = true;
                if (d == n - 1) {
                    depth = d;
                    return true;
                }
                d++;
                candidate[d] = 0;
            } else {
                d--;
                if (d >= 0) {
                    unmap(d);
                }
            }
        }
        depth = 0;
        return false;
    }

    private void unmap(int d) {
        int q = order[d];
        used[map[q]] = false;
        map[q] = -1;
    }

    /**
     * The query atom may go to the target atom if the atoms match and every bond to an already
     * mapped query atom has a matching bond in the target.
     */
    private boolean isFeasible(int q, int t) {
        MolAtom qa = query.getAtom(q);
        MolAtom ta = target.getAtom(t);
        if (!atomsMatch(qa, ta)) {
            return false;
        }
        for (int j = 0; j < qa.getBondCount(); j++) {
            int other = query.indexOf(qa.getLigand(j));
            if (other >= 0 && map[other] >= 0) {
                MolBond tb = ta.getBondTo(target.getAtom(map[other]));
                if (tb == null || !bondsMatch(qa.getBond(j), tb)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean atomsMatch(MolAtom q, MolAtom t) {
        if (!elementsMatch(q, t)) {
            return false;
        }
        if (options.isChargeMatching() && !valuesMatch(q.getCharge(), t.getCharge())) {
            return false;
        }
        if (!valuesMatch(q.getMassno(), t.getMassno()) || !valuesMatch(q.getRadical(), t.getRadical())) {
            return false;
        }
        if (options.isImplicitHMatchingEnabled()) {
            int qh = q.getImplicitHcount();
            int th = t.getImplicitHcount();
            if (options.isExactQueryAtomMatching() ? qh != th : qh > th + t.getExplicitHcount()) {
                return false;
            }
        }
        return !options.isQueryPropertyMatching() || queryPropertiesMatch(q, t);
    }

    private boolean elementsMatch(MolAtom q, MolAtom t) {
        int qn = q.getAtno();
        int tn = t.getAtno();
        if (qn == tn) {
            // atom lists (128) and not-lists (129) are the same only with the same elements
            return (qn != 128 && qn != 129) || Arrays.equals(q.getList(), t.getList());
        }
        if (options.isExactQueryAtomMatching() || tn >= 128) {
            return false;
        }
        switch (qn) {
            case 128:
                return contains(q.getList(), tn);
            case 129:
                return !contains(q.getList(), tn);
            case 131: // any atom but hydrogen
                return tn != 1;
            case 132: // hetero atom
                return tn != 1 && tn != 6;
            default:
                return false;
        }
    }

    /**
     * Exact matching needs equal values; otherwise a query value of 0 (not set) matches any.
     */
    private boolean valuesMatch(int queryValue, int targetValue) {
        return queryValue == targetValue || (!options.isExactQueryAtomMatching() && queryValue == 0);
    }

    /**
     * The query string, the query properties and the query aromaticity of the query atom are
     * compared with those of the target atom. With exact atom matching they must be the same;
     * otherwise only those the query atom sets must be set to the same on the target atom, and
     * the query aromaticity (1 aromatic, 2 aliphatic) must be that of the target atom's bonds.
     */
    private boolean queryPropertiesMatch(MolAtom q, MolAtom t) {
        boolean exact = options.isExactQueryAtomMatching();
        if ((exact || q.getQueryString() != null) && !Objects.equals(q.getQueryString(), t.getQueryString())) {
            return false;
        }
        int targetAromaticity = exact ? t.getQueryAromaticity() : t.hasAromaticBond() ? 1 : 2;
        if (!valuesMatch(q.getQueryAromaticity(), targetAromaticity)) {
            return false;
        }
        String[] names = q.getQPropNames();
        if (exact && names.length != t.getQPropNames().length) {
            return false;
        }
        for (String name : names) {
            if (!Objects.equals(q.getQProp(name), t.getQProp(name))) {
                return false;
            }
        }
        return true;
    }

    private boolean bondsMatch(MolBond q, MolBond t) {
        int qt = q.getType();
        int tt = t.getType();
        if (options.isExactQueryBondMatching()) {
            return qt == tt && (q.getFlags() & MolBond.TOPOLOGY_MASK) == (t.getFlags() & MolBond.TOPOLOGY_MASK);
        }
        switch (qt) {
            case MolBond.ANY:
                return true;
            case MolBond.SINGLE_OR_DOUBLE:
                return tt == 1 || tt == 2 || tt == qt;
            case MolBond.SINGLE_OR_AROMATIC:
                return tt == 1 || tt == MolBond.AROMATIC || tt == qt;
            case MolBond.DOUBLE_OR_AROMATIC:
                return tt == 2 || tt == MolBond.AROMATIC || tt == qt;
            default:
                return qt == tt;
        }
    }

    private static boolean contains(int[] list, int value) {
        return list != null && ArrayTools.contains(list, value);
    }
}
