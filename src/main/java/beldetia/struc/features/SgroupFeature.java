package beldetia.struc.features;

/**
 * Features of the polymer and multiple S-groups.
 */
public enum SgroupFeature {
    TITLE, SRU_CONNECTIVITY, SRU_CORRESPONDENCE, SRU_BOND_CONNECTION, SRU_CROSSING_BONDS, SRU_FLIP,
    MULTIPLE_MULTIPLIER
}
