package beldetia.struc.features;

/**
 * Features of the multicenter S-groups.
 */
public enum MulticenterSgroupFeature {
    CENTRAL_ATOM
}
