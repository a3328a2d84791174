package beldetia.core.calculations.valencecheck;

import java.io.Serializable;

/**
 * Options of the valence check. Immutable.
 */
public class ValenceCheckOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Local aromatic check, traditional nitrogens allowed.
	 */
	public static final ValenceCheckOptions DEFAULT = new ValenceCheckOptions(true, true);

	private final boolean localAromatic;
	private final boolean traditionalNitrogensAllowed;

	/**
	 * @param localAromatic               aromatic atoms are checked one by one, not together with
	 *                                    their aromatic system
	 * @param traditionalNitrogensAllowed neutral nitrogens with five bonds (as in a nitro group
	 *                                    drawn without charges) are accepted
	 */
	public ValenceCheckOptions(boolean localAromatic, boolean traditionalNitrogensAllowed) {
		this.localAromatic = localAromatic;
		this.traditionalNitrogensAllowed = traditionalNitrogensAllowed;
	}

	public boolean isLocalAromatic() {
		return localAromatic;
	}

	public boolean isTraditionalNitrogensAllowed() {
		return traditionalNitrogensAllowed;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ValenceCheckOptions)) {
			return false;
		}
		ValenceCheckOptions other = (ValenceCheckOptions) o;
		return localAromatic == other.localAromatic
				&& traditionalNitrogensAllowed == other.traditionalNitrogensAllowed;
	}

	@Override
	public int hashCode() {
		return (localAromatic ? 2 : 0) + (traditionalNitrogensAllowed ? 1 : 0);
	}
}
