package beldetia.struc.sgroup;

/**
 * Options of an S-group expansion or contraction, as the flags passed to
 * {@link Expandable#expand(int)}.
 */
public class SgroupStateChangeOptions {

    private final int options;

    /**
     * @param options the expansion flags
     */
    public SgroupStateChangeOptions(int options) {
        this.options = options;
    }

    /**
     * Gets the expansion flags.
     */
    public int getOptions() {
        return options;
    }
}
