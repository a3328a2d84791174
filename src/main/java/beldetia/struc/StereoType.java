package beldetia.struc;

/**
 * Stereo of a single bond, as seen from its first atom.
 */
public enum StereoType {
    UP, DOWN, WIGGLY
}
