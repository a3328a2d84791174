package beldetia.common.util.tex;

/**
 * A styled document built from TeX like markup; see {@link AbstractTeXDocument}.
 */
public interface TeXDocument {

	/** @return whether the markup changes the text, i.e. the text differs from the source */
	boolean isFormatted();

	/** @return whether the source holds no markup besides escape characters */
	boolean isDefaultEscaped();

	/** @return the text of the source without any markup */
	String getDeFormattedContent();

	/** Numbers and charges are set as subscript and superscript from now on. */
	void enableAutoFormatting();

	/** Numbers and charges are set as plain text from now on. */
	void disableAutoFormatting();
}
