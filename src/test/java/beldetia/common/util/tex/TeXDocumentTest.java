/*
 * Checks how the TeX-like documents turn source text into styled characters. This covers automatic
 * subscripts on digits and superscripts on charges, explicit scopes and escapes, round trips
 * through the short markup and through toString after editing, and turning auto-formatting off and
 * on. styles() flattens a document into a string so that each case is a single string comparison.
 */
package beldetia.common.util.tex;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.shorttex.ShortTexTokenExchanger;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeXDocumentTest {

	/** Each character followed by its style: _ subscript, ^ superscript, b bold. */
	private static String styles(StyledDocument d) throws BadLocationException {
		// Reads one character element per index; a character with several styles gets its markers
		// in the fixed order _, ^, b.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < d.getLength(); i++) {
			AttributeSet a = d.getCharacterElement(i).getAttributes();
			sb.append(d.getText(i, 1));
			if (StyleConstants.isSubscript(a)) {
				sb.append('_');
			}
			if (StyleConstants.isSuperscript(a)) {
				sb.append('^');
			}
			if (StyleConstants.isBold(a)) {
				sb.append('b');
			}
		}
		return sb.toString();
	}

	@Test
	void numbersAndChargesAreFormattedUnlessEscaped() throws BadLocationException {
		// A digit after a letter becomes a subscript.
		assertEquals("CH3_", styles(new SimpleTeXDocument("CH3")));
		// In "Fe3+" both the 3 and the + become superscripts.
		assertEquals("Fe3^+^", styles(new SimpleTeXDocument("Fe3+")));
		assertEquals("CH2_-CH3_", styles(new SimpleTeXDocument("CH2-CH3")));
		// A number on its own stays plain, and so does the 1 after R.
		assertEquals("12", styles(new SimpleTeXDocument("12")));
		assertEquals("R1", styles(new SimpleTeXDocument("R1")));
		// In the source this is C\{2}H5, and the escaped 2 stays plain while the 5 is still
		// subscripted.
		assertEquals("C2H5_", styles(new SimpleTeXDocument("C\\{2}H5")));
	}

	@Test
	void scopesEndAtTheClosingBrace() throws BadLocationException {
		// Without braces the subscript runs to the end of the text; with braces it stops at the
		// closing brace, and \normal ends it as well.
		assertEquals("CH3_O_H_", styles(new SimpleTeXDocument("CH_3OH")));
		assertEquals("CH3_OH", styles(new SimpleTeXDocument("CH_{3}OH")));
		assertEquals("HbObH", styles(new SimpleTeXDocument("\\bold{HO}H")));
		assertEquals("CH3_OH", styles(new SimpleTeXDocument("CH_3\\normalOH")));
	}

	@Test
	void explicitScriptsAfterAnAutoFormattedNumber() throws BadLocationException {
		// The auto-formatted 2 and an explicit subscript can follow one another without disturbing
		// each other.
		assertEquals("C2_H5_", styles(new SimpleTeXDocument("C2H_{5}")));
		assertEquals("CH3_OH2_", styles(new SimpleTeXDocument("CH_3\\normalOH2")));
	}

	@Test
	void shortMarkupRoundTrip() throws BadLocationException {
		// Each source is converted to short markup and back, and must keep the same styling; the
		// message shows the short text.
		for (String tex : new String[] {"CH_{3}OH", "Fe^{3+}", "CH3", "NH4^{+}"}) {
			SimpleTeXDocument doc = new SimpleTeXDocument(tex);
			String shortText = doc.replaceTokens(new ShortTexTokenExchanger());
			SimpleTeXDocument back = new SimpleTeXDocument(ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), shortText));
			assertEquals(styles(doc), styles(back), tex + " -> " + shortText);
		}
		// The short markup writes a subscript as \s and a return to normal text as \n.
		assertEquals("CH\\s3\\nOH", new SimpleTeXDocument("CH_{3}OH").replaceTokens(new ShortTexTokenExchanger()));
		assertEquals("CH3_OH", styles(new ShortTeXDocument("CH\\s3\\nOH")));
	}

	@Test
	void anEditedDocumentWritesASourceThatReadsBackTheSame() throws BadLocationException {
		SimpleTeXDocument doc = new SimpleTeXDocument("CH_{3}");
		// Inserting with null attributes appends plain "NO". Offset 3 is the N (C, H, 3, N, O),
		// and the false flag merges bold with the existing attributes instead of replacing them.
		doc.insertString(doc.getLength(), "NO", null);
		SimpleAttributeSet bold = new SimpleAttributeSet();
		StyleConstants.setBold(bold, true);
		doc.setCharacterAttributes(3, 1, bold, false);
		assertEquals("CH3_NbO", styles(doc));
		// toString must produce a source that parses back to the same styling.
		assertEquals("CH3_NbO", styles(new SimpleTeXDocument(doc.toString())), doc.toString());
		// The de-formatted content drops every style and keeps only the characters.
		assertEquals("CH3NO", doc.getDeFormattedContent());
		assertTrue(doc.isFormatted());
	}

	@Test
	void withoutAutoFormattingNumbersStayPlain() throws BadLocationException {
		SimpleTeXDocument doc = new SimpleTeXDocument("NH3");
		// With auto-formatting off the 3 stays plain, and the text written by toString must keep
		// it plain when parsed again.
		doc.disableAutoFormatting();
		assertEquals("NH3", styles(doc));
		assertEquals("NH3", styles(new SimpleTeXDocument(doc.toString())));
		assertFalse(new SimpleTeXDocument("NH").isFormatted());
		// Turning auto-formatting back on reformats the text that is already there.
		doc.enableAutoFormatting();
		assertEquals("NH3_", styles(doc));
	}
}
