/*
 * Caches connected-component data and the ring set of a Smolecule and answers fragment and ring
 * queries from them. connComps holds one ConnectedComponents per component type, indexed 0 to 2.
 * Each slot starts null and is built on the first fragment query from the bond graph alone; types
 * 1 and 2 are then handed to the mergeFrags hook, which subclasses override to join further atoms.
 * Ring queries go straight to the SSSR module, which resetGrinv replaces, and findFrags turns the
 * fragment ids into one new WSmolecule per fragment.
 */
package beldetia.struc.gearch;

import beldetia.core.calculations.SSSR;
import beldetia.struc.Gearch;
import beldetia.struc.Smolecule;
import beldetia.struc.WSmolecule;

/**
 * Calculates some molecular properties for simple Smolecules
 *
 */
public class SmoleculeGearch implements Gearch {
    private Smolecule smolecule;
    protected ConnectedComponents[] connComps = new ConnectedComponents[3];
    protected SSSR sssrModule;

    public SmoleculeGearch(Smolecule mol) {
        this.smolecule = mol;
        this.sssrModule = new SSSR(mol);
    }

    public SmoleculeGearch(SmoleculeGearch gearch, Smolecule mol,
            boolean reset) {
        this.smolecule = mol;
        // Each non-null slot is copied through the ConnectedComponents copy constructor, which
        // builds new id and size arrays, so later merges on the copy leave the source unchanged.
        for (int i = 0; i < connComps.length; i++) {
            ConnectedComponents cc = gearch.connComps[i];
            connComps[i] = cc != null ? new ConnectedComponents(cc) : null;
        }
        // With reset the ring data is rebuilt from scratch; otherwise the new SSSR is built from
        // mol together with the source gearch's module.
        if (reset) {
            sssrModule = new SSSR(mol);
        } else {
            sssrModule = new SSSR(mol,
                    gearch.sssrModule);
        }
    }

 
    

    /**
     * Computes the components of the given type lazily.
     */
    private void initConnComps(int comp) {
        if (connComps[comp] == null) {
            regenFragIds(comp);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int fragCount(int comp) {
        initConnComps(comp);
        return connComps[comp].count();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int fragId(int comp, int atomIdx) {
        initConnComps(comp);
        return connComps[comp].getCC(atomIdx);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int fragSize(int comp, int frag) {
        initConnComps(comp);
        return connComps[comp].getSize(frag);
    }

    /**
     * Updates connComp components of atoms.
     */
    protected void regenFragIds(int comp) {
        connComps[comp] = new ConnectedComponents(getSmolecule());
        // The slot is stored before the hook runs because the merge reads connComps[comp]; type 0
        // and single-fragment results skip merging, since one fragment has nothing to join.
        if (comp != 0 && connComps[comp].count() > 1) {
            mergeFrags(comp);
        }
    }

    /**
     * Merges fragments for the given component type.
     * Does nothing by default.
     * @param component component type
     */
    public void mergeFrags(int component) {
        // do nothing
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getGrinv(int[] grinvs, int grinvOptions) {
        throw new UnsupportedOperationException("getGrinv is not implemented");
    }

    /**
     * Gets the atom -> fragment id array for the given component type.
     */
    @Override
    public final int[] getFragIds(int comp) {
        if (connComps[comp] == null) {
            regenFragIds(comp);
        }
        return connComps[comp].getCCArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Smolecule[] findFrags(int comp, WSmolecule factory, int flag) {
        return findFrags(this, getSmolecule(), comp, factory, flag);
    }

    static Smolecule[] findFrags(Gearch gearch, Smolecule mol, int comp,
            WSmolecule wsky, int flag) {
        int atomCount = mol.getAtomCount();
        // Each result molecule is preallocated from its fragment size, which is passed as both
        // counts to newInstance.
        WSmolecule[] result = new WSmolecule[gearch.fragCount(comp)];

        for (int i = 0; i < result.length; i++) {
            int size = gearch.fragSize(comp, i);
            result[i] = wsky.newInstance(size, size, flag);
        }

        int[] atomMap = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            int fi = gearch.fragId(comp, i);
            WSmolecule tmp = result[fi];
            // atomMap records each atom's index inside its fragment; for example, atoms 0, 2 and 5
            // of fragment 1 become 0, 1 and 2.
            atomMap[i] = tmp.getAtomCount();

            tmp.addAtom(mol, i);

            if ((flag & 1) != 0) {
                int nn = mol.getNeighborCount(i);
                for (int k = 0; k < nn; k++) {
                    int nx = mol.getNeighbor(i, k);
                    // Only lower-indexed neighbours are used, so each bond is added once and both
                    // end atoms already have a mapped index in the fragment.
                    if (nx < i && gearch.fragId(comp, nx) == fi) {
                        int bondtype = mol.getBondType(i, nx);
                        tmp.addBond(atomMap[i], atomMap[nx], bondtype);
                    }
                }
            }
        }
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final int getSSSRCount() {
        return sssrModule.getSSSRCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getSSSRAtomCount(int sssrAtomNo) {
        return sssrModule.getSSSR()[sssrAtomNo].length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getSSSRAtom(int sssrNo, int atomNo) {
        return sssrModule.getSSSR()[sssrNo][atomNo];
    }

    public void resetGrinv() {
        sssrModule = new SSSR(getSmolecule());
    }

    private Smolecule getSmolecule() {
        return smolecule;
    }
}
