/*
 * Every token getter returns the empty string, so text written through this exchanger comes out
 * with all subscript, superscript, style, block and escape markup left out and only the plain
 * characters kept.
 */
package beldetia.common.util.tex;

/**
 * Drops every markup token, so only the text remains.
 */
public class EmptyTokenExchanger extends AbstractTokenExchanger {

	@Override
	public String getSubTextToken() {
		return "";
	}

	@Override
	public String getSuperTextToken() {
		return "";
	}

	@Override
	public String getBoldTextToken() {
		return "";
	}

	@Override
	public String getSmallTextToken() {
		return "";
	}

	@Override
	public String getItalicTextToken() {
		return "";
	}

	@Override
	public String getUnderlineTextToken() {
		return "";
	}

	@Override
	public String getNormalTextToken() {
		return "";
	}

	@Override
	public String getBlockOpenToken() {
		return "";
	}

	@Override
	public String getBlockCloseToken() {
		return "";
	}

	@Override
	public String getEscapeToken() {
		return "";
	}
}
