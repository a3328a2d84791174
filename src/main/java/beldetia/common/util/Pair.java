package beldetia.common.util;

import java.util.AbstractMap;

/**
 * A pair of two objects.
 * 
 * 
 */
public class Pair< L, R > extends AbstractMap.SimpleImmutableEntry< L, R > {
	private static final long serialVersionUID = 7423881126649982673L;

	/**
	 * Constructs a pair of two objects.
	 * 
	 * @param left  left object
	 * @param right right object
	 */
	public Pair(L left, R right) {
		// SimpleImmutableEntry makes setValue throw UnsupportedOperationException. Its equals and
		// hashCode follow Map.Entry, so a Pair equals any entry with equal key and value.
		super(left, right);
	}

	/**
	 * Returns the left object.
	 * 
	 * @return left object
	 */
	public L left() {
		return getKey();
	}

	/**
	 * Returns the right object.
	 * 
	 * @return right object
	 */
	public R right() {
		return getValue();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// The format is "[left,right]", and null parts print as "null".
		b.append("[").append(left()).append(",").append(right()).append("]");
		return b.toString();
	}
}
