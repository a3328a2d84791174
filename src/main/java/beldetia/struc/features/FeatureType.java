package beldetia.struc.features;

/**
 * The kinds of features in a {@link FeatureCollection}.
 */
public enum FeatureType {
    ATOM, BOND, SGROUP_TYPE, SGROUP, AMINOACID_SGROUP, SUPERATOM_SGROUP, DATA_SGROUP, MOLECULE, MOLECULE_TYPE,
    MULTICENTER_SGROUP, REACTION, MARKUSH
}
