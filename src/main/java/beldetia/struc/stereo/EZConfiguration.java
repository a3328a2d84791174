package beldetia.struc.stereo;

/**
 * Each constant carries a fixed integer code; forIntValue maps codes back, and code 448 also
 * resolves to E_OR_Z.
 */
public enum EZConfiguration {

    /**
     * E/Z configuration is not specified
     */
    NONE(0),

    /**
     * This is the {@code E} configuration
     */
    E(64),

    /**
     * This is the {@code Z} configuration
     */
    Z(128),

    /**
     * This is the configuration where the actual configuration is either
     * {@code E} or {@code Z}, but we don't know which one.
     */
    E_OR_Z(192),

    /**
     * This is the configuration that can be {@code NONE} or {@code E}.
     */
    E_OR_UNSPEC(320),

    /**
     * This is the configuration that can be {@code NONE} or {@code Z}.
     */
    Z_OR_UNSPEC(384);

    private final int stereoValue;


    EZConfiguration(int stereoValue) {
        this.stereoValue = stereoValue;
    }


    public int getIntValue() {
        return stereoValue;
    }


    /**
     * Returns with the {@code EZConfiguration} associated with the given integer.
     *
     * @param i the integer
     * @return the associated stereo value
     * @throws IllegalArgumentException if {@code i} is not associated with any
     *                                  {@code EZConfiguration}
     */
    public static EZConfiguration forIntValue(int i) {
        // matching the four basic configurations
        switch (i) {
            case 0:
                return NONE;
            case 64:
                return E;
            case 128:
                return Z;
            case 192:
                return E_OR_Z;
            default:
        }

        // matching the two unspecified-or configurations
        switch (i) {
            case 320:
                return E_OR_UNSPEC;
            case 384:
                return Z_OR_UNSPEC;
            default:
        }

        // matching the case when E_OR_Z is combined with one of the unspec values
        switch (i) {
            // 448 = 256 | 192 maps to E_OR_Z, so forIntValue(448).getIntValue() returns 192 rather
            // than 448.
            case 448:
                return E_OR_Z;
            default:
        }

        throw new IllegalArgumentException("The given integer is not associated with any E/Z stereo value.");
    }


    /**
     * Returns with the opposite value if the parameter is {@code E}, {@code Z}, {@code E_OR_UNSPEC}
     * or {@code Z_OR_UNSPEC}. Otherwise it returns with the given {@code stereo} object.
     *
     * @param stereo the given stereo value
     * @return the opposite stereo value
     */
    public static EZConfiguration getOppositeConfiguration(EZConfiguration stereo) {
        // NONE and E_OR_Z have no opposite and come back unchanged; a null argument throws
        // NullPointerException from the switch.
        switch (stereo) {
            case E:
                return Z;
            case Z:
                return E;
            case E_OR_UNSPEC:
                return Z_OR_UNSPEC;
            case Z_OR_UNSPEC:
                return E_OR_UNSPEC;
            default:
                return stereo;
        }
    }
}
