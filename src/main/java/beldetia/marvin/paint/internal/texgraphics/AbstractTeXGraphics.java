package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/**
 * Lays the document out one element at a time, one merged area per text line. Per-element data is
 * cached by the iterator's current index, so any method that reads the caches must be called while
 * the iterator sits on that element.
 */
abstract class AbstractTeXGraphics implements TeXGraphics {
	/**
	 * Scales the outline height of each element, e.g. a 10 unit tall outline gives a 12.5 unit
	 * tall bounds rectangle.
	 */
	public static final double PATCH_SIZE_HEIGHT_MODIFIER = 1.25;
	/**
	 * Each line starts as a seed square of this size, which marks where the line begins. The
	 * line-break checks compare the width against 0.0011 to tell whether anything was added after
	 * the seed.
	 */
	public static final double MIN_AREA_SIZE = 0.001;
	public static final String ELEMENT_NAME_CONTENT = "content";
	/**
	 *  The document to represent the TeXGraphics
	 */
	protected StyledDocument document;
	/**
	 *  The document iterator to go through the Elements of the document.
	 */
	protected IndexableDocumentIterator documentIterator;
	/**
	 *  The font settings that is applied for the styling of document
	 */
	protected FontSettings fontSettings;
	/**
	 * The bounding rectangle in real coordinate space are stored to tetx Graphics
	 */
	private Rectangle2D contentBounds;
	/**
	 * The terxtarea patch, that can be drawn on different places. Cached field to avoid repeated calculations.
	 */
	private Area patch = null;
	/**
	 * Horizontal offset for hydrogen label. Defines the horizontal space between the label and zero coordinate
	 */
	private double hydrOffset = 0;
	/**
	 * True if the hydrogen label is on top of the atom label
	 */
	private boolean hydrLabelOnTop = false;
	/**
	 * Representation of the foreground color. Stored to action only when
	 * foreground color has changed. Avoids repeated modification in
	 * attributeset of document.
	 */
	private Color foreground;
	/**
	 * The MolAtom parameter is only passed for calculating the hydr offset and
	 * hydrLabelOnTopValue.
	 */
	private MolAtom atom;
	private String source;
	/**
	 * Offset of the content from the zero coordinate in real coordinate space.
	 */
	private Point2D centerDelta;
	private boolean printing = false;
	/**
	 * Cached bounds of document elements (Rectangle2D)
	 * <p>
	 * The bounds are stored until the cache is reset.
	 * </p>
	 */
	private Map<Integer, Rectangle2D> boundsCache = new HashMap<Integer, Rectangle2D>();
	/**
	 * Cached text of document elements (String)
	 * <p>
	 * The texts are stored until the cache is reset.
	 * </p>
	 */
	private Map<Integer, String> textCache = new HashMap<Integer, String>();
	private Map<Integer, Double> verticalOffsets = new HashMap<Integer, Double>();
	private Map<Integer, Double> horizontalOffsets = new HashMap<Integer, Double>();
	// For cache, calculate patch area
	private Map<Integer, Double> descents = new HashMap<Integer, Double>();

	/**
	 * Order matters: the document is styled first so that the measured sizes use the final fonts,
	 * and centerDelta must be set before computeBounds uses it.
	 */
	public AbstractTeXGraphics(StyledDocument document, FontSettings fontSettings, MolAtom atom, String source) {
		this.document = document;
		documentIterator = new IndexableDocumentIterator(this.document);
		this.fontSettings = fontSettings;
		this.atom = atom;
		this.source = source;
		StyleDocumentUtils.setStyle(fontSettings, document);
		initLayout();
		computeBounds();
	}

	private void initLayout() {
		TexGraphicsCenterDeltaCalculator calc = new TexGraphicsCenterDeltaCalculator(source, fontSettings, atom);
		centerDelta = calc.getCenterDelta();
		hydrOffset = calc.getHydrOffSet();
		hydrLabelOnTop = calc.isHydrLabelOnTop();
	}
	
	private double getBaseFontSize() {
		return fontSettings.getFont().getSize2D();
	}
	
	/**
	 * Besides the bounds, this fills the descent and the horizontal and vertical offsets for the
	 * current index, and paintComponent and getPatch later read them by that index.
	 */
	private Rectangle2D getElementBounds(final Element element) {
		Rectangle2D rect = boundsCache.get(documentIterator.getCurrentIndex());
		if (rect == null) {
			AttributeSet as = element.getAttributes();
			int style = 0;

			// Italic overrides bold here, so bold italic text gets 1.1 rather than 1.05 * 1.1.
			double f = 1.;
			if (StyleConstants.isBold(as)) {
				style |= Font.BOLD;
				f = 1.05;
			}
			if (StyleConstants.isItalic(as)) {
				style |= Font.ITALIC;
				f = 1.1;
			}

			Font font = fontSettings.getFont().deriveFont(style);
			String text = getElementText(element);

			GlyphVector gv = font.createGlyphVector(fontSettings.getFontRenderingContext(), text);
			Area textArea = new Area(gv.getOutline());

			// Largest extent of the glyphs below the baseline
			double descent = 0;
			// The descent stays 0 when no glyph reaches below the baseline.
			for (int i = 0; i < gv.getNumGlyphs(); i++) {
				if (gv.getGlyphVisualBounds(i).getBounds2D().getMaxY() > descent) {
					descent = gv.getGlyphVisualBounds(i).getBounds2D().getMaxY();
				}
			}
			//Adding descent the the model
			descents.put(documentIterator.getCurrentIndex(), descent);

			final double textWidth = textArea.getBounds2D().getWidth() * f;
			final double textHeight = textArea.getBounds2D().getHeight() * PATCH_SIZE_HEIGHT_MODIFIER;

			// Every GlyphView use in this class locks the GlyphView class, so this is serialized
			// across all instances. The offsets are half the gap between the view's span and the
			// measured text, e.g. (30 - 24) / 2 = 3.
			synchronized (GlyphView.class) {
				final GlyphView gv1 = new GlyphView(element);
				final double maximumHorizontalSpan = gv1.getMaximumSpan(View.X_AXIS);
				final double maximumVerticalSpan = gv1.getMaximumSpan(View.Y_AXIS);
				horizontalOffsets.put(documentIterator.getCurrentIndex(), (maximumHorizontalSpan - textWidth) / 2.0);
				verticalOffsets.put(documentIterator.getCurrentIndex(), (maximumVerticalSpan - textHeight) / 2.0);
				// Calculate bounds
				rect = new Rectangle2D.Double(0, (1 - gv1.getAlignment(View.Y_AXIS)) * textHeight - descent, textWidth, textHeight);
			}
			boundsCache.put(documentIterator.getCurrentIndex(), rect);
		}

		return rect;

	}

	private String getElementText(final Element element) {
		String text = "";
		String cacheText = textCache.get(documentIterator.getCurrentIndex());
		if (cacheText == null) {
			String t = "";

			try {
				// On a BadLocationException an empty string is cached as the element's text.
				t = document.getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
			} catch (BadLocationException ex) {
			}
			textCache.put(documentIterator.getCurrentIndex(), t);
			text = t;

		} else {
			text = cacheText;
		}
		return text;
	}

	@Override
	public synchronized Rectangle2D getBounds2D(final Point2D location) {
		return new Rectangle2D.Double(location.getX() + contentBounds.getX(), location.getY() + contentBounds.getY(), contentBounds.getWidth(),
				contentBounds.getHeight());
	}

	/**
	 * Elements that are only a line break are never painted. Font sizes up to 2 are skipped only
	 * while printing is true.
	 */
	private boolean isPaintableElement(final Element element) {
		String text = getElementText(element);
		if ("\n".equals(text) || "\r".equals(text)) {
			return false;
		}
		// skip tiny font sizes when printing
		else if (StyleConstants.getFontSize(element.getAttributes()) <= 2 && printing) {
			return false;
		} 
		return true;
	}
	
	@Override
	public synchronized Rectangle getBounds(final Point2D location) {
		return getBounds2D(location).getBounds();
	}

	@Override
	public synchronized void paintComponent(final Point2D location, final Graphics2D gr, final Color foreground, final Color patchColor) {
		// The printing flag holds only for this call and is cleared at the end.
		if (gr.getDeviceConfiguration() != null) {
			printing = gr.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_PRINTER;
		}
		List<Area> areas = new LinkedList<Area>();
		areas.add(new Area(new Rectangle2D.Double(getBounds2D(location).getX(), getBounds2D(location).getY(), MIN_AREA_SIZE, MIN_AREA_SIZE)));

		setForeground(foreground);

		// The patch is filled before the text so that the glyphs are drawn on top of it.
		if (patchColor != null) {
			Area patch = getPatch(location);

			gr.setColor(patchColor);
			gr.fill(patch);
			gr.setColor(foreground);

		}

		/*
		 * have to paint glyph by glyph. we keep the areas in a list to handle
		 * new lines.
		 */

		IndexableDocumentIterator elementIterator = this.documentIterator;
		Element element = elementIterator.reset();

		final AffineTransform transform = gr.getTransform();
		boolean firstElement = true;
		while (element != null) {

			// Skipped elements still move the iterator and may still end a line, which keeps the
			// cache indexes aligned with computeBounds and getPatch.
			if (!element.getName().equals(ELEMENT_NAME_CONTENT) || !isPaintableElement(element)) {
				// skip element
			} else {
				final Area area = appendElementArea(areas, element, firstElement);

				firstElement = false;

				synchronized (GlyphView.class) {
					final GlyphView gv = new GlyphView(element);
					// The aim of the the code is to use the Rectangle
					// that is used in getElementBounds.
					double moveX = area.getBounds2D().getX() - horizontalOffsets.get(documentIterator.getCurrentIndex());
					double moveY = area.getBounds2D().getY() - verticalOffsets.get(documentIterator.getCurrentIndex());
					final AffineTransform t = gr.getTransform();
					gr.translate(moveX, moveY);
					gv.paint(gr, new Rectangle2D.Double(0, 0, area.getBounds2D().getWidth(), area.getBounds2D().getHeight()));
					gr.setTransform(t);
				}

			}
			// in case we've got a line break...
			if (getElementText(element).endsWith("\n") && areas.get(areas.size() - 1).getBounds2D().getWidth() > 0.0011) {
				firstElement = false;
				areas.add(new Area(
						new Rectangle2D.Double(hydrLabelOnTop ? getBounds2D(location).getX() : getBounds2D(location).getX() + hydrOffset, areas.get(
								areas.size() - 1).getBounds2D().getY()
								+ getBaseFontSize(), MIN_AREA_SIZE, MIN_AREA_SIZE)));
			}

			element = elementIterator.next();
		}

		// Restores the caller's transform.
		gr.setTransform(transform);
		printing = false;

	}

	/**
	 * Rewrites the document's colour only when it changes, because each change restyles the whole
	 * document.
	 */
	private void setForeground(final Color c) {
		if (foreground == null || !foreground.equals(c)) {
			foreground = c;

			SimpleAttributeSet attributeSet = new SimpleAttributeSet();
			StyleConstants.setForeground(attributeSet, c);
			document.setCharacterAttributes(0, document.getLength(), attributeSet, false);
		} else {
			// do nothing, cause foregound is the same on document
		}
	}

	/**
	 * The corner arcs are half the height, e.g. a 12 unit tall area gets 6 unit arcs.
	 */
	private Area toRoundedArea(Area area) {
		return new Area(new RoundRectangle2D.Double(area.getBounds2D().getX(), area.getBounds2D().getY(), area.getBounds2D().getWidth(), area
				.getBounds2D().getHeight(), area.getBounds2D().getHeight() / 2, area.getBounds2D().getHeight() / 2));
	}

	/**
	 * Places the element right after the current right edge of the last line's area, at that
	 * line's top, and merges it into that line. Only the first painted element is shifted by
	 * hydrOffset, and only when the hydrogen label is on top.
	 */
	private Area appendElementArea(final List<Area> areas, final Element element, boolean firstElement) {
		final Area area = new Area(getElementBounds(element));
		// assume the last area is the last one on the line...
		double x = areas.get(areas.size() - 1).getBounds2D().getMaxX();

		if (hydrLabelOnTop && firstElement) {
			x += hydrOffset;
		}

		area.transform(AffineTransform.getTranslateInstance(x, areas.get(areas.size() - 1).getBounds2D().getY()));
		// ...and add the element's area to it.
		areas.get(areas.size() - 1).add(area);

		return area;
	}

	// Lays out all elements line by line and stores the resulting bounds.
	private void computeBounds() {
		// The layout is done here with no location and no hydrogen offsets. The result is moved by
		// -centerDelta, so contentBounds is relative to the zero coordinate.
		List<Area> areas = new LinkedList<Area>();
		areas.add(new Area(new Rectangle2D.Double(0, 0, MIN_AREA_SIZE, MIN_AREA_SIZE)));
		boolean firstLineShifted = false;

		IndexableDocumentIterator elementIterator = this.documentIterator;
		Element element = elementIterator.reset();
		while (element != null) {
			if (!element.getName().equals(ELEMENT_NAME_CONTENT) || !isPaintableElement(element)) {
				// skip element
			} else {
				appendElementArea(areas, element, false);
			}
			if (areas.size() > 1 && !firstLineShifted) {
				areas.get(0).transform(AffineTransform.getTranslateInstance(centerDelta.getX(), 0));
				firstLineShifted = true;
			}
			if (getElementText(element).endsWith("\n") && areas.get(areas.size() - 1).getBounds2D().getWidth() > 0.0011) {
				areas.add(new Area(new Rectangle2D.Double(0, areas.get(areas.size() - 1).getBounds2D().getY() + getBaseFontSize(), MIN_AREA_SIZE,
						MIN_AREA_SIZE)));
			}

			element = elementIterator.next();
		}
		Area area = new Area();
		for (Area a : areas) {
			area.add(a);
		}
		area.transform(AffineTransform.getTranslateInstance(-centerDelta.getX(), -centerDelta.getY()));
		contentBounds = area.getBounds2D();
	}

	@Override
	public synchronized Area getPatch(final Point2D location) {
		if (patch != null) {
			Area res = (Area) patch.clone();
			res.transform(AffineTransform.getTranslateInstance(location.getX(), location.getY()));
			return res;
		}

		Area area = new Area();

		boolean firstElement = true;
		List<Area> areas = new LinkedList<Area>();
		areas.add(new Area(new Rectangle2D.Double(contentBounds.getX(), contentBounds.getY(), MIN_AREA_SIZE, MIN_AREA_SIZE)));

		IndexableDocumentIterator elementIterator = this.documentIterator;
		Element element = elementIterator.reset();

		while (element != null) {
			if (!element.getName().equals(ELEMENT_NAME_CONTENT) || !isPaintableElement(element)) {
				// skip element
			} else {
				final Area elementArea = appendElementArea(areas, element, firstElement);
				// We translate this element by half of its descent.
				elementArea.transform(AffineTransform.getTranslateInstance(0, descents.get(documentIterator.getCurrentIndex()) / 2));

				firstElement = false;
				area.add(toRoundedArea(elementArea));
			}
			// in case we've got a line break...
			if (getElementText(element).endsWith("\n") && areas.get(areas.size() - 1).getBounds2D().getWidth() > 0.0011) {
				firstElement = false;

				double x = contentBounds.getX();
				if (!hydrLabelOnTop) {
					// If the label is on the right side, we have to move it by
					// the magnitude of
					// hydrogen label.
					x += hydrOffset;
				}

				areas.add(new Area(new Rectangle2D.Double(x, areas.get(areas.size() - 1).getBounds2D().getY() + getBaseFontSize(), MIN_AREA_SIZE,
						MIN_AREA_SIZE)));
			}

			element = elementIterator.next();
		}
		patch = area;
		Area finalPatch = (Area) patch.clone();
		finalPatch.transform(AffineTransform.getTranslateInstance(location.getX(), location.getY()));

		return finalPatch;
	}

	// Clears the cached element data
	protected synchronized void reset() {
		boundsCache.clear();
		verticalOffsets.clear();
		descents.clear();
		horizontalOffsets.clear();
		textCache.clear();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append("::");
		sb.append(document.toString()).append("::");
		
		return sb.toString();
	}
}
