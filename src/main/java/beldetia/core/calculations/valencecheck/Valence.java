package beldetia.core.calculations.valencecheck;

import java.io.Serializable;

/**
 * The calculated valence state of an atom: the number of its free valence electrons (the
 * hydrogens it can take), or a state without such a number.
 */
public final class Valence implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The kind of a valence.
	 */
	public enum Type {
		/** The free valence electron count is known. */
		VALUE,
		/** The atom can take more than one valence state, none is chosen. */
		AMBIGUOUS,
		/** No valence state of the atom fits its bonds and charge. */
		ERROR,
		/** The valence could not be calculated; the atom keeps its default state. */
		DEFAULT
	}

	private static final Valence AMBIGUOUS = new Valence(Type.AMBIGUOUS, 0);
	private static final Valence ERROR = new Valence(Type.ERROR, 0);
	private static final Valence DEFAULT = new Valence(Type.DEFAULT, 0);

	private final Type type;
	private final int freeValenceElectronCount;

	private Valence(Type type, int freeValenceElectronCount) {
		this.type = type;
		this.freeValenceElectronCount = freeValenceElectronCount;
	}

	/**
	 * Returns a valence with the given free valence electron count.
	 */
	public static Valence valueOf(int freeValenceElectronCount) {
		return new Valence(Type.VALUE, freeValenceElectronCount);
	}

	/**
	 * Returns the ambiguous valence.
	 */
	public static Valence ambiguous() {
		return AMBIGUOUS;
	}

	/**
	 * Returns the erroneous valence.
	 */
	public static Valence error() {
		return ERROR;
	}

	/**
	 * Returns the default valence.
	 */
	public static Valence defaultValence() {
		return DEFAULT;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Returns the number of free valence electrons.
	 *
	 * @throws ValenceTypeException if the valence holds no count
	 */
	public int getFreeValenceElectronCount() throws ValenceTypeException {
		if (type != Type.VALUE) {
			throw new ValenceTypeException("No free valence electron count in a " + type + " valence");
		}
		return freeValenceElectronCount;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Valence)) {
			return false;
		}
		Valence v = (Valence) o;
		return type == v.type && freeValenceElectronCount == v.freeValenceElectronCount;
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + freeValenceElectronCount;
	}

	@Override
	public String toString() {
		return type == Type.VALUE ? Integer.toString(freeValenceElectronCount) : type.toString();
	}
}
