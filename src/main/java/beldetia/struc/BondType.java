package beldetia.struc;

/**
 * Bond types. The ordinal of each constant up to HYDROGEN equals the integer bond type code of
 * MolBond, so the two can be converted by ordinal().
 */
public enum BondType {
    ANY,
    SINGLE,
    DOUBLE,
    TRIPLE,
    AROMATIC,
    SINGLE_OR_DOUBLE,
    SINGLE_OR_AROMATIC,
    DOUBLE_OR_AROMATIC,
    CONJUGATED,
    COORDINATE,
    HYDROGEN,
    /** no bond, or a type code that has no constant */
    NO_BOND;

    /**
     * @param bondType the integer bond type code of MolBond
     * @return the bond type with that code, or NO_BOND for an unknown code
     */
    public static BondType createBondType(int bondType) {
        if (bondType >= 0 && bondType < NO_BOND.ordinal()) {
            return values()[bondType];
        }
        return NO_BOND;
    }

    /**
     * @return true for single, double and triple bonds
     */
    public boolean isNonAromaticCovalentBond() {
        return this == SINGLE || this == DOUBLE || this == TRIPLE;
    }
}
