/*
 * Wraps a Swing ElementIterator and counts the elements visited, so the current position can serve
 * as a key for per-element caches.
 */
package beldetia.marvin.paint.internal.texgraphics;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyledDocument;

/**
 * Document iterator wrapper to store the index of the actual Element.
 */
class IndexableDocumentIterator {
	/**
	 * Is -1 until reset, which sets 0 for the first element; each next adds one, so the third
	 * element has index 2.
	 */
	private int index = -1;
	private ElementIterator elementIterator;

	public IndexableDocumentIterator(StyledDocument doc) {
		this.elementIterator = new ElementIterator(doc);
	}

	public Element next() {
		this.index++;
		return elementIterator.next();
	}

	public int getCurrentIndex() {
		return this.index;
	}

	public Element reset() {
		index = 0;
		return elementIterator.first();
	}
}
