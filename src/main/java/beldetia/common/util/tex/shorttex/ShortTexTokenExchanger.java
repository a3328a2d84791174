package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.EmptyTokenExchanger;

/**
 * Writes tokens in the short label markup read by {@link ShortTeXLexer}. The markup has no
 * styles besides subscript and superscript, so the other styles are dropped; the end of a scope
 * and an escape both return to normal text, which also keeps the digits after it plain.
 */
public class ShortTexTokenExchanger extends EmptyTokenExchanger {

	@Override
	public String getSubTextToken() {
		return "\\s";
	}

	@Override
	public String getSuperTextToken() {
		return "\\S";
	}

	@Override
	public String getNormalTextToken() {
		return "\\n";
	}

	@Override
	public String getBlockCloseToken() {
		return "\\n";
	}

	@Override
	public String getEscapeToken() {
		return "\\n";
	}
}
