package beldetia.common.util.tex.shorttex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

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

	/** The tokens are shared; AbstractTeXDocument lexes under one lock. */
	private static final List<StringToken> TOKENS = new ArrayList<StringToken>();
	static {
		TOKENS.add(new StringToken("\\\\s", TokenType.SUB));
		TOKENS.add(new StringToken("\\\\S", TokenType.SUP));
		TOKENS.add(new StringToken("\\\\n", TokenType.NORMAL));
		TOKENS.add(new StringToken("[0-9]*(\\+|-)(?=$|\\s|\\\\)", TokenType.CHARGE));
		TOKENS.add(new StringToken("[0-9]+", TokenType.NUMERIC));
		// longest first, so a charge is tried before a number
		Collections.sort(TOKENS);
	}

	public ShortTeXLexer(String input) {
		this.input = input;
		this.parsed = input;
		this.tokens = new TeXTokens() {
			@Override
			public Iterator<StringToken> iterator() {
				return TOKENS.iterator();
			}

			@Override
			public boolean fastFitCheck(String text) {
				return text.length() > 0 && "\\+-0123456789".indexOf(text.charAt(0)) >= 0;
			}
		};
	}
}
