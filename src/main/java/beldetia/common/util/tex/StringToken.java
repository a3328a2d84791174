package beldetia.common.util.tex;

import java.util.regex.Pattern;

/**
 * Represents a token of a lightweight text document processing based on
 * LaTeX syntax.
 */
public class StringToken implements Comparable<StringToken>{

	private String value;
	private TokenType type;
	private String match;
	private Pattern pattern;

	/**
	 * Param value is the String found in the document being parsed;
	 * for non-literal tokens it is also compiled as a regular expression.
	 *
	 * @param value
	 * @param type
	 */
	public StringToken(String value, TokenType type) {
		this.value = value;
		this.type = type;
		if (type != TokenType.LITERAL) {
			pattern = Pattern.compile(this.value);
		}
	}

	/**
	 *
	 * @return The String found in the input document
	 */
	public String getValue() {
		return value;
	}
	
	public Pattern getPattern() {
		return pattern;
	}

	/**
	 *
	 * @return A constant indicating the token's syntactic definition
	 */
	public TokenType getType() {
		return type;
	}

	/**
	 * Sets that realization of this token i.e., the a substring of the
	 * originally matched value that corresponds to a thoken of a token exchanger. 
	 * 
	 * 
	 * @param value
	 */
	public void setMatch(String value) {
		this.match = value;
	}

	/**
	 * @return Some subString of the original match as it should be at the representation layer.
	 */
	public String getMatch() {
		return match;
	}
	
	/** Intended to result in descending order on tokenvalue length. */
	public int compareTo(StringToken o) {
		return o.getValue().length() - getValue().length();
	}

	@Override
	public String toString() {
		return type + " <" + value+">";
	}

}
