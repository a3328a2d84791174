package beldetia.common.util;

/**
 * A pair of two instances, where it is irrelevant in which order they occur within the pair when
 * checking for equality.
 * @serial exclude
 *
 * @param <T> the type of the first and second elements of the pair.
 */
public class CommutativePair<T> extends Pair<T, T> {

	private static final long serialVersionUID = 127622065616232997L;
 
	public CommutativePair(T t1, T t2) {
		super(t1, t2);
	}
	
	@Override
	public int hashCode() {
		// XOR is symmetric, so (a,b) and (b,a) hash alike, which matches equals. A pair of equal
		// elements hashes to 0.
		return (left() == null ? 0 : left().hashCode()) ^ (right() == null ? 0 : right().hashCode());
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only CommutativePair instances can be equal to this pair, so a plain Pair with the same
		// elements is never equal.
		if (!(obj instanceof CommutativePair)) {
			return false;
		}
		Pair<?, ?> pair = (Pair<?, ?>) obj;
		return  equal(left(), pair.left()) && equal(right(), pair.right()) ||
				equal(left(), pair.right()) && equal(right(), pair.left());
	}
	
	private static boolean equal(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
}
