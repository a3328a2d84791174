package beldetia.common.util.tex;

/**
 * The fonts a label is drawn with.
 */
public enum FontType {
	Normal,
	Small,
	Italic,
	Bold,
	BigBold
}
