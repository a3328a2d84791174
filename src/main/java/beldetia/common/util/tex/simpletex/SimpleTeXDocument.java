package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.TeXParser;
import beldetia.common.util.tex.TokenExchanger;

/**
 * Styled document of a label written in the TeX like markup of {@link SimpleTeXLexer}.
 */
public class SimpleTeXDocument extends AbstractTeXDocument {

	private static final long serialVersionUID = 4409611238372185921L;

	public SimpleTeXDocument(String source) {
		super(source);
		tokenExchanger = new SimpleTeXTokenExchanger();
	}

	/** Called from the super constructor, so it uses only fields of the super class. */
	@Override
	protected TeXParser getParser() {
		final String text = preProcess(source);
		final boolean format = autoFormatting;
		return new TeXParser() {
			{
				lexer = new SimpleTeXLexer(text);
				autoformat = format;
			}
		};
	}

	@Override
	public String replaceTokens(TokenExchanger tokenExchanger) {
		return replaceTokens(tokenExchanger, new SimpleTeXLexer(source));
	}
}
