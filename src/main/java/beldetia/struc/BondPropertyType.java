package beldetia.struc;

/**
 * Bond property values used when structures are built.
 */
public class BondPropertyType {

    /**
     * Cis/trans stereo of a double bond, relative to one ligand at each end. The code is the
     * stereo flag value of MolBond.
     */
    public enum DoubleBondStereo {
        NONE(0),
        TRANS(64),
        CIS(128),
        CIS_OR_TRANS(192);

        private final int code;

        DoubleBondStereo(int code) {
            this.code = code;
        }

        /**
         * @return the cis/trans flag value
         */
        public int getInt() {
            return code;
        }

        /**
         * @return the value relative to the other ligand of one end: cis and trans are swapped
         */
        public DoubleBondStereo getOpposite() {
            switch (this) {
                case CIS:
                    return TRANS;
                case TRANS:
                    return CIS;
                default:
                    return this;
            }
        }
    }

    /**
     * Wedge stereo of a single bond. The code is the wedge flag value of MolBond.
     */
    public enum SingleBondStereo {
        NONE(0),
        UP(16),
        DOWN(32),
        EITHER(48);

        private final int code;

        SingleBondStereo(int code) {
            this.code = code;
        }

        /**
         * @return the wedge flag value
         */
        public int getInt() {
            return code;
        }
    }

    /**
     * Reacting center states of a bond.
     */
    public enum ReactingCenter {
        CENTER, NOT_CENTER, NOT_CHANGE, MAKE_OR_BREAK, CHANGE, MAKE_AND_CHANGE
    }

    /**
     * Ring or chain topology of a query bond.
     */
    public enum Topology {
        RING, CHAIN
    }
}
