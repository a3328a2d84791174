package beldetia.struc.interfaces.chemicalgraph;

import java.util.BitSet;

/**
 * The smallest set of smallest rings of a structure.
 */
public interface RingSearch {

    /**
     * @return the atom indexes of each SSSR ring
     */
    int[][] getSSSR();

    /**
     * @return the bond indexes of each SSSR ring
     */
    int[][] getSSSRBonds();

    /**
     * @return the bond indexes of each SSSR ring as a bit set
     */
    BitSet[] getSSSRBondsAsBitSet();

    boolean isRingBond(int bondIndex);
}
