package beldetia.common.util.tex;

/**
 * Writes a token of the markup in the notation of a medium.
 */
public interface TokenExchanger {

	String exchangeToken(StringToken token);
}
