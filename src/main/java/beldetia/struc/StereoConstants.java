package beldetia.struc;

/**
 * Marks the classes that work with stereo information: atom parities and the cis/trans flags of
 * double bonds.
 */
public interface StereoConstants {
}
