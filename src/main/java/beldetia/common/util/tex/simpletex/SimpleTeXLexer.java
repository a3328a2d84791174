package beldetia.common.util.tex.simpletex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TeXTokens;
import beldetia.common.util.tex.TokenType;

/**
 * Scanner of the TeX like label markup: "_" and "^" switch to subscript and superscript,
 * "\bold", "\italic", "\small" and the underline command (backslash, "underline") switch
 * style, "\normal" switches every style off, "{" and "}" limit the scope of the switches
 * before the "{", and "\" keeps the numbers and charges that follow from being formatted.
 * Example: "CH_{3}" or "Fe^{3+}".
 */
public class SimpleTeXLexer extends TeXLexer {

	/** A charge is a sign after optional digits, at the end of a word. */
	static final String CHARGE_PATTERN = "[0-9]*(\\+|-)(?=$|\\s|\\}|\\\\)";
	static final String NUMERIC_PATTERN = "[0-9]+";

	/** The tokens are shared; AbstractTeXDocument lexes under one lock. */
	private static final List<StringToken> TOKENS = new ArrayList<StringToken>();
	static {
		TOKENS.add(new StringToken("_", TokenType.SUB));
		TOKENS.add(new StringToken("\\^", TokenType.SUP));
		TOKENS.add(new StringToken("\\\\bold", TokenType.BOLD));
		TOKENS.add(new StringToken("\\\\italic", TokenType.ITALIC));
		TOKENS.add(new StringToken("\\\\underline", TokenType.UNDERLINE));
		TOKENS.add(new StringToken("\\\\small", TokenType.SMALL));
		TOKENS.add(new StringToken("\\\\normal", TokenType.NORMAL));
		TOKENS.add(new StringToken("\\\\", TokenType.ESCAPE));
		TOKENS.add(new StringToken("\\{", TokenType.BLOCK_OPEN));
		TOKENS.add(new StringToken("\\}", TokenType.BLOCK_CLOSE));
		TOKENS.add(new StringToken(CHARGE_PATTERN, TokenType.CHARGE));
		TOKENS.add(new StringToken(NUMERIC_PATTERN, TokenType.NUMERIC));
		// longest first, so "\small" is tried before "\" and a charge before a number
		Collections.sort(TOKENS);
	}

	public SimpleTeXLexer(String input) {
		this.input = input;
		this.parsed = input;
		this.tokens = new TeXTokens() {
			@Override
			public Iterator<StringToken> iterator() {
				return TOKENS.iterator();
			}

			@Override
			public boolean fastFitCheck(String text) {
				return text.length() > 0 && "_^\\{}+-0123456789".indexOf(text.charAt(0)) >= 0;
			}
		};
	}
}
