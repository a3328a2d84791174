package beldetia.struc;

/**
 * Parity values with the integer codes kept in the low bits of the atom flags.
 */
public enum ParityValue {
    NONE(0),
    ODD(1),
    EVEN(2),
    EITHER(3);

    private final int code;

    ParityValue(int code) {
        this.code = code;
    }

    /**
     * @return the integer parity code
     */
    public int getInt() {
        return code;
    }
}
