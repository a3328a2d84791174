package beldetia.struc.gearch;

import beldetia.core.calculations.GraphInvariants;
import beldetia.core.calculations.SSSR;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * MoleculeGraph gearch implementation
 *
 */
public class MoleculeGraphGearch extends SmoleculeGearch {

    MoleculeGraph molecule;
    private transient GraphInvariants grinvModule = null;
    /* Grinvariants caching */
    protected transient int[] grinv;
    /**
     * Options of the cached grinv; only bits 0x27 decide whether the cache fits a request.
     */
    protected int grinvOptions; // grinv invariants's
    protected transient int nGrinv; // grinv invariants's

    public MoleculeGraphGearch(MoleculeGraph mg) {
        super(mg.smol());
        this.molecule = mg;
        this.grinv = null;
        this.grinvOptions = mg.getGrinvOptions();
        this.nGrinv = 0;
    }

    /**
     * The invariant array is copied by value. The parent builds the SSSR data from scratch when
     * reset is true, otherwise from the source's SSSR module.
     */
    public MoleculeGraphGearch(MoleculeGraphGearch gearch, MoleculeGraph mg,
            boolean reset) {
        super(gearch, mg.smol(), reset);
        this.molecule = mg;
        if (gearch.grinv != null) {
            this.grinv = new int[gearch.grinv.length];
            System.arraycopy(gearch.grinv, 0, grinv, 0, gearch.grinv.length);
        } else {
            this.grinv = null;
        }
        this.grinvOptions = gearch.grinvOptions;
        this.nGrinv = gearch.nGrinv;
    }





    /**
     * {@inheritDoc}
     */
    public final int[][] getSSSR() {
        return this.sssrModule.getSSSR();
    }

    /**
     * {@inheritDoc}
     */
    public final int[][] getCSSR() {
        return this.sssrModule.getCSSR();
    }

    /**
     * {@inheritDoc}
     */
    public final int[][] getSSSRBonds() {
        return this.sssrModule.getSSSRBonds();
    }

    /**
     * {@inheritDoc}
     */
    public final BitSet[] getSSSRBondsAsBitSet() {
        return this.sssrModule.getSSSRBondsAsBitSet();
    }

    /**
     * Returns SSSR indexes for each atom
     * @return SSSR for each atoms
     */
    public int[][] getSSSRIdxesForAtoms() {
        return sssrModule.getSSSRForAtoms();
    }


    /**
     * Collects SSSRs in a BitSet
     * @return 1-s for each bond which is in a ring 
     */
    public BitSet getSSSRBondSet() {
        return this.sssrModule.getBondBitSet();
    }

    /**
     * @return return sssr in a long array
     * @deprecated
     */
    @Deprecated
    public long[] getSSSRBondSetInLong() {
        return this.sssrModule.getBondSet();
    }

    /**
     * Collect the smallest ring size for each atoms
     * @return for each atom the smallest ring size,
     * or zero if the atom is not in any ring.
     */
    public int[] getSmallestRingSizeForIdx() {
        return sssrModule.getSmallestRingSizeForAtoms();
    }

    /**
     * Whether a Bond is in a Ring or not.
     * @param bidx Bond index
     * @return whether the bond is in a ring (SSSR).
     */
    public boolean isRingBond(int bidx) {
        // Indexes past the bit set's length read as false; a negative index throws.
        return this.getSSSRBondSet().get(bidx);
    }

    protected MoleculeGraph getMoleculeGraphForGrinv() {
        return this.molecule;
    }

    /**
     * Return invariants.
     * @param  atomInvariants The calculated invariants (iff atomInvariants != null).
     * @param options Invariant calculation options. If bit 8 is set then result is
     * not cached.
     * @return # of invariants
     */
    @Override
    public synchronized final int getGrinv(int[] atomInvariants, int options) {
        // graph invariants
        MoleculeGraph mg = getMoleculeGraphForGrinv();

        // A cache hit needs only the 0x27 bits to match; other bits, such as 8, play no part. The
        // cached length is copied, so atomInvariants must hold at least that many entries.
        if (grinv != null
                && (grinvOptions & 0x27) == (options & 0x27)) {
            if (atomInvariants != null) {
                System.arraycopy(grinv, 0, atomInvariants, 0, grinv.length);
            }
            return nGrinv;
        }

        // Without a caller array the result goes into a fresh one that is only kept through the
        // cache.
        if (atomInvariants == null) {
            // alloc memory
            atomInvariants = new int[mg.getAtomCount()];
        }

        GraphInvariants invman = this.getGrinvModule();
        int invcnt = invman.calculate(mg, atomInvariants, options);
        // Bit 8 skips caching, so a one-off calculation leaves the stored invariants and options
        // as they were.
        if ((options & 8) == 0) {
            if (grinv == null) {
                grinv = new int[mg.getAtomCount()];
            }
            System.arraycopy(atomInvariants, 0, grinv, 0, grinv.length);
            grinvOptions = options;
            nGrinv = invcnt;
        }
        return invcnt;
    }

    /**
     * Gets the cached invariants, calculating them if needed.
     */
    public final int[] getGrinv() {
        // If grinvOptions has bit 8 set nothing is cached and this returns null.
        if (grinv == null) {
            getGrinv(null, grinvOptions);
        }

        return grinv;
    }

    /**
     * Clears all cached data
     */
    public void clearResults() {

        for (int i = 0; i < connComps.length; i++) {
            connComps[i] = null;
        }

        grinv = null;
        nGrinv = 0;
        sssrModule = new SSSR(molecule.smol());
    }

    /**
     * Saves cache, and returns cache object.
     */
    public final Object saveCache() {
        List cache = new ArrayList();
        saveCache(cache);
        return cache;
    }



    /**
     * Restores cached resulted identified by cacheId
     * @param cache result of {@link #saveCache()}.
     */
    public final void restoreCache(Object cache) {
        restoreCache((List)cache);
    }

    /**
     * Fixed order: each connComps slot, then grinv, then nGrinv, then the SSSR data; restoreCache
     * reads in the same order. Arrays and component objects go in by reference.
     */
    protected void saveCache(List<Object> cache) {

        for (int i = 0; i < connComps.length; i++) {
            cache.add(connComps[i]);
        }

        cache.add(grinv);
        cache.add(new Integer(nGrinv));

        sssrModule.saveCache(cache);
    }


    /**
     * Expects a list from saveCache; a shorter list throws NoSuchElementException. Always returns
     * 0.
     */
    protected int restoreCache(List<Object> cache) {
        int flags = 0;
        Iterator it = cache.iterator();
        for (int i = 0; i < connComps.length; i++) {
            connComps[i] = (ConnectedComponents)it.next();
        }

        grinv = (int[])it.next();
        nGrinv = ((Integer)it.next()).intValue();
        sssrModule.restoreCache(it);
        return flags;
    }


    protected boolean isGrinvCCValid() {
        return true;
    }

    /**
     * Resets the cached invariants and the SSSR data.
     */
    @Override
    public void resetGrinv() {
        resetGrinv(true);
    }

    /**
     * With flag false only the invariants are dropped and the SSSR data stays.
     */
    public void resetGrinv(boolean flag) {
        if (flag) {
            super.resetGrinv();
        }

        grinv = null;
        nGrinv = 0;
    }

    /**
     * Copy invariants into given {@link MoleculeGraphGearch} object
     * @param hg
     */
    public void clonelesscopy(MoleculeGraphGearch hg) {
        // shares the invariant array reference, not a deep copy

        hg.grinv = grinv;
        hg.nGrinv = nGrinv;
        hg.grinvOptions = grinvOptions;
    }

    public void setGrinvOptions(int grinvOptions) {
        this.grinvOptions = grinvOptions;
    }

    public int getGrinvOptions() {
        return grinvOptions;
    }

    /**
     * Created on first use; clear(0) and clear with bit 4 drop it.
     */
    private GraphInvariants getGrinvModule() {
        GraphInvariants module = this.grinvModule;
        if (module == null) {
            this.grinvModule = module = new GraphInvariants();
        }
        return module;
    }

    /**
     * Creates a copy of this gearch for the given molecule graph.
     */
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph mg,
            boolean withinv) {
        return new MoleculeGraphGearch(this, mg, withinv);
    }

    /**
     * Delete caching of stuff specified by flags
     * @param flags one or more of CACHE_... flags bitwise or-ed together
     */
    public void clear(int flags) {
        for (int i = 0; i < connComps.length; i++) {
            connComps[i] = null; // lazy recalc
        }
        // Zero flags clear everything; component data is dropped whatever the flags.
        if (flags == 0 || (flags & 4) != 0) {
            grinvModule = null;
            grinv = null;
            nGrinv = 0;
        }
        if (flags == 0 || (flags & 0x10) != 0) {
            sssrModule = new SSSR(molecule.smol());
        }
    }


    /**
     * Merge two atoms into one connected component. First checks
     * whether two atoms are already in the same component. Constant
     * time, if atoms are already in one component.
     */
    public int mergeFrags(int atom1, int atom2, int comp) {
            // Returns the surviving component id, or -1 when an index is -1 or both atoms already
            // share a component. connComps[comp] is read directly, so that type must already be
            // computed.
            if (atom1 == -1 || atom2 == -1) {
                return -1;
            }

            int atom1Frag = connComps[comp].getCC(atom1);
            int atom2Frag = connComps[comp].getCC(atom2);

            if (atom1Frag != atom2Frag) {
                return connComps[comp].mergeFrags(atom1Frag, atom2Frag);
            }

            return -1;
    }
}
