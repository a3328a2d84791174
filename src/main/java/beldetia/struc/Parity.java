package beldetia.struc;

/**
 * An immutable parity of a stereo center: its type and its value.
 */
public final class Parity {

    /** No parity. */
    public static final Parity NO_PARITY = new Parity(ParityType.NONE, ParityValue.NONE);

    private final ParityType type;
    private final ParityValue value;

    private Parity(ParityType type, ParityValue value) {
        this.type = type;
        this.value = value;
    }

    /**
     * @param type the parity type code: 0 none, 1 tetrahedral, 2 allene
     * @param value the parity code: 0 none, 1 odd, 2 even, 3 either
     * @return the parity
     * @throws IllegalArgumentException for an unknown code
     */
    public static Parity parity(int type, int value) {
        if (type < 0 || type >= ParityType.values().length) {
            throw new IllegalArgumentException("Unknown parity type: " + type);
        }
        for (ParityValue v : ParityValue.values()) {
            if (v.getInt() == value) {
                if (type == 0 && v == ParityValue.NONE) {
                    return NO_PARITY;
                }
                return new Parity(ParityType.values()[type], v);
            }
        }
        throw new IllegalArgumentException("Unknown parity value: " + value);
    }

    public ParityType type() {
        return type;
    }

    public ParityValue value() {
        return value;
    }
}
