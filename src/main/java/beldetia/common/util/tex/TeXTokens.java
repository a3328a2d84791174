package beldetia.common.util.tex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The tokens of a markup dialect, longest first, so that a command wins over its prefix.
 */
public interface TeXTokens extends Iterable<StringToken> {

	/**
	 * Quick test before the patterns are tried.
	 * @return false if no token can start the text
	 */
	boolean fastFitCheck(String text);

	/**
	 * Returns the tokens sorted longest first, tried only on a text that starts with one of the
	 * given characters. The tokens are shared; AbstractTeXDocument lexes under one lock.
	 */
	static TeXTokens of(String firstChars, StringToken... tokens) {
		List<StringToken> sorted = new ArrayList<StringToken>(Arrays.asList(tokens));
		Collections.sort(sorted);
		return new TeXTokens() {
			@Override
			public Iterator<StringToken> iterator() {
				return sorted.iterator();
			}

			@Override
			public boolean fastFitCheck(String text) {
				return text.length() > 0 && firstChars.indexOf(text.charAt(0)) >= 0;
			}
		};
	}
}
