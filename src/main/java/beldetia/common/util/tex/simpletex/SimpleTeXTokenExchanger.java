/*
 * Gives the strings that SimpleTeXLexer reads as token types, so a document's replaceTokens can
 * write a label in the TeX like markup; any getter not overridden here keeps the base class's
 * string.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.AbstractTokenExchanger;

/**
 * Writes tokens in the TeX like label markup read by {@link SimpleTeXLexer}.
 */
public class SimpleTeXTokenExchanger extends AbstractTokenExchanger {

	@Override
	public String getSubTextToken() {
		return "_";
	}

	@Override
	public String getSuperTextToken() {
		return "^";
	}

	@Override
	public String getBoldTextToken() {
		return "\\bold";
	}

	@Override
	public String getSmallTextToken() {
		return "\\small";
	}

	@Override
	public String getItalicTextToken() {
		return "\\italic";
	}

	@Override
	public String getUnderlineTextToken() {
		return "\\underline";
	}

	@Override
	public String getNormalTextToken() {
		return "\\normal";
	}

	@Override
	public String getBlockOpenToken() {
		return "{";
	}

	/**
	 * Pairs with the "{" of getBlockOpenToken, which ends the scope of the style switches written
	 * just before that brace.
	 */
	@Override
	public String getBlockCloseToken() {
		return "}";
	}
}
