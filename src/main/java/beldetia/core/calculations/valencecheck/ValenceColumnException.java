package beldetia.core.calculations.valencecheck;

/**
 * The valence rules do not cover the periodic table column of the atom.
 */
public class ValenceColumnException extends ValenceException {

	private static final long serialVersionUID = 1L;

	public ValenceColumnException(String message) {
		super(message);
	}
}
