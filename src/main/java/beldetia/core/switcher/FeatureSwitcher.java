package beldetia.core.switcher;

/**
 * Switches of optional features.
 */
public final class FeatureSwitcher {

    /**
     * Whether superatom S-groups may have leaving groups; importers read them only when set.
     */
    public static boolean isLeavingGroupAllowed = true;

    private FeatureSwitcher() {
    }
}
