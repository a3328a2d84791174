package beldetia.common.util.tex;

/**
 * The tokens of a markup dialect, longest first, so that a command wins over its prefix.
 */
public interface TeXTokens extends Iterable<StringToken> {

	/**
	 * Quick test before the patterns are tried.
	 * @return false if no token can start the text
	 */
	boolean fastFitCheck(String text);
}
