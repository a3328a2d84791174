package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TeXTokens;
import beldetia.common.util.tex.TokenType;

/**
 * Scanner of the short label markup kept in molecule files: "\s" switches to subscript, "\S" to
 * superscript and "\n" back to normal text; numbers after letters are subscripts and charges are
 * superscripts without a switch. Example: "CH3" or "CH\s3\n".
 */
public class ShortTeXLexer extends TeXLexer {

	/** Tried longest first, so a charge is tried before a number. */
	private static final TeXTokens TOKENS = TeXTokens.of("\\+-0123456789",
		new StringToken("\\\\s", TokenType.SUB),
		new StringToken("\\\\S", TokenType.SUP),
		new StringToken("\\\\n", TokenType.NORMAL),
		new StringToken("[0-9]*(\\+|-)(?=$|\\s|\\\\)", TokenType.CHARGE),
		new StringToken("[0-9]+", TokenType.NUMERIC));

	public ShortTeXLexer(String input) {
		this.input = input;
		this.parsed = input;
		this.tokens = TOKENS;
	}
}
