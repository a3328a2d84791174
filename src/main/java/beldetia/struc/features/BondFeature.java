package beldetia.struc.features;

/**
 * Features of the bonds of a molecule.
 */
public enum BondFeature {
    BOND_TYPE, QUERY_BOND, COORDINATE_BOND, WEDGE, WIGGLY, DOUBLE_BOND_STEREO, TOPOLOGY, REACTING_CENTER
}
