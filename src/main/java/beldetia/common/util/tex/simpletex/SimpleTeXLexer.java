package beldetia.common.util.tex.simpletex;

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

	/** Tried longest first, so "\small" is tried before "\" and a charge before a number. */
	private static final TeXTokens TOKENS = TeXTokens.of("_^\\{}+-0123456789",
		new StringToken("_", TokenType.SUB),
		new StringToken("\\^", TokenType.SUP),
		new StringToken("\\\\bold", TokenType.BOLD),
		new StringToken("\\\\italic", TokenType.ITALIC),
		new StringToken("\\\\underline", TokenType.UNDERLINE),
		new StringToken("\\\\small", TokenType.SMALL),
		new StringToken("\\\\normal", TokenType.NORMAL),
		new StringToken("\\\\", TokenType.ESCAPE),
		new StringToken("\\{", TokenType.BLOCK_OPEN),
		new StringToken("\\}", TokenType.BLOCK_CLOSE),
		new StringToken(CHARGE_PATTERN, TokenType.CHARGE),
		new StringToken(NUMERIC_PATTERN, TokenType.NUMERIC));

	public SimpleTeXLexer(String input) {
		this.input = input;
		this.parsed = input;
		this.tokens = TOKENS;
	}
}
