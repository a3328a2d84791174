package beldetia.struc.features;

/**
 * Features of an R-group (Markush) molecule.
 */
public enum RgMoleculeFeature {
    R_GROUP_DEFINITION, R_LOGIC
}
