/*
 * Builds TeX graphics from a configuration: its source is parsed into a SimpleTeXDocument, and its
 * font settings, atom and source are passed on.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;

class CachableTeXGraphics extends AbstractTeXGraphics {
	public CachableTeXGraphics(TeXGraphicsConfiguration texGraphicsConfiguration) {
		super(new SimpleTeXDocument(texGraphicsConfiguration.getSource()), texGraphicsConfiguration.getFontSettings(), texGraphicsConfiguration.getAtom(),
				texGraphicsConfiguration.getSource());
	}
}
