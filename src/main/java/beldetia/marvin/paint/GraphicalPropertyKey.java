/*
 * Names a fixed set of graphical property keys whose toString adds a shared prefix, so
 * FORMATTED_LABEL prints as graphicalMarvinProperty::FormattedLabel.
 */
package beldetia.marvin.paint;

public enum GraphicalPropertyKey {
	FORMATTED_LABEL("FormattedLabel"),
	FORMATTED_LEFT_LABEL("FormattedLeftLabel"),
	FORMATTED_RIGHT_LABEL("FormattedRightLabel"),
	AROMATIC_RING_BOND("AromaticRingBond"),
	AROMATIC_RING_DATA("AromaticRingData"), 
        BOND_ALIGNMENT("BondAlignment");

	private static final String PREFIX = "graphicalMarvinProperty::";
	private final String suffix;

	private GraphicalPropertyKey(final String key) {
		this.suffix = key;
	}

	@Override
	public String toString() {
		return PREFIX + suffix;
	}

	/**
	 * Matches only the full prefixed, case-sensitive form; a bare suffix such as FormattedLabel,
	 * or null, returns false.
	 */
	public static boolean isGraphicalPropertyKey(final String key) {
		final GraphicalPropertyKey[] keys = values();
		for (final GraphicalPropertyKey aKey : keys) {
			if (aKey.toString().equals(key)) {
				return true;
			}
		}
		return false;
	}
}
