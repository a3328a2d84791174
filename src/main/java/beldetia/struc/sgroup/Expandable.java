package beldetia.struc.sgroup;

/**
 * An S-group that can be contracted into a shorter form and expanded back.
 */
public interface Expandable {

    /**
     * Expands the S-group.
     *
     * @param flags expansion options
     * @return true if the molecule changed
     */
    boolean expand(int flags);

    /**
     * Contracts the S-group.
     *
     * @param flags contraction options
     * @return true if the molecule changed
     */
    boolean contract(int flags);

    /**
     * Tells whether the S-group is expanded.
     */
    boolean isExpanded();
}
