package beldetia.struc.features;

/**
 * Features of the amino acid S-groups.
 */
public enum AminoAcidSgroupFeature {
    ONE_LETTER_NAME, THREE_LETTER_NAME
}
