/*
 * Adjusts a styled document's attributes: one method tightens paragraph line spacing, and the
 * other rewrites each content element's font size and family from the font settings.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Helper methods for styling documents.
 */
class StyleDocumentUtils {
	static void setSmallerLineSpacing(StyledDocument document) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		// Negative spacing pulls lines closer; false merges these attributes into the existing
		// paragraph attributes instead of replacing them.
		StyleConstants.setLineSpacing(set, -0.2f);
		document.setParagraphAttributes(0, document.getLength(), set, false);
	}

	static void setStyle(FontSettings styleDefiner, StyledDocument document) {
		ElementIterator it = new ElementIterator(document);
		Element e = it.next();
		while (e != null) {
			int l = e.getEndOffset() - e.getStartOffset();
			if (e.getName().equals("content")) {
				SimpleAttributeSet attr = new SimpleAttributeSet(e.getAttributes());
				double size = -1;
				// Size 8 marks small text, which takes the small font's size; all other content
				// takes the main font's size.
				if (StyleConstants.getFontSize(attr) == 8) { // small font size
					size = styleDefiner.getSmallFont().getSize2D();

				} else {
					size = styleDefiner.getFont().getSize2D();

				}

				if (StyleConstants.isSubscript(attr) || StyleConstants.isSuperscript(attr)) {
					// Sub- and superscripts shrink further and the size is cut to an int, so a
					// 12-point superscript becomes 10.2, stored as 10.
					size *= 0.85;
				}

				StyleConstants.setFontSize(attr, (int) size);
				StyleConstants.setFontFamily(attr, styleDefiner.getFont().getFamily());
				document.setCharacterAttributes(e.getStartOffset(), l, attr, false);
			}

			e = it.next();
		}
	}
	
	
}
