package beldetia.core.calculations.valencecheck;

/**
 * A valence that holds no free valence electron count was asked for one.
 */
public class ValenceTypeException extends ValenceException {

	private static final long serialVersionUID = 1L;

	public ValenceTypeException(String message) {
		super(message);
	}
}
