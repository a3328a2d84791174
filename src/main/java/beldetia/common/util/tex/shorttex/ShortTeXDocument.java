package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.TeXParser;
import beldetia.common.util.tex.TokenExchanger;

/**
 * Styled document of a label written in the short markup of {@link ShortTeXLexer}.
 */
public class ShortTeXDocument extends AbstractTeXDocument {

	private static final long serialVersionUID = -2297384861925311457L;

	public ShortTeXDocument(String source) {
		super(source);
		tokenExchanger = new ShortTexTokenExchanger();
	}

	/**
	 * Writes a label given in the short markup in the notation of the exchanger, e.g. in the TeX
	 * like markup with a SimpleTeXTokenExchanger.
	 */
	public static String replaceTokens(TokenExchanger tokenExchanger, String text) {
		return replaceTokens(tokenExchanger, new ShortTeXLexer(text));
	}

	/** Called from the super constructor, so it uses only fields of the super class. */
	@Override
	protected TeXParser getParser() {
		final String text = source;
		final boolean format = autoFormatting;
		return new TeXParser() {
			{
				lexer = new ShortTeXLexer(text);
				autoformat = format;
			}
		};
	}

	@Override
	public String replaceTokens(TokenExchanger tokenExchanger) {
		return replaceTokens(tokenExchanger, source);
	}
}
