/*
 * Creates TeX graphics without an atom and keeps a location point. Setting the location or calling
 * invalidate clears the cached per-element measurements.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.geom.Point2D;

import javax.swing.text.StyledDocument;

public class SimpleTeXGraphics extends AbstractTeXGraphics {
	Point2D location = new Point2D.Double();

	public SimpleTeXGraphics(StyledDocument document, FontSettings fontSettings, String source) {
		super(document, fontSettings, null, source);
	}

	public void setLocation(Point2D location) {
		reset();
		this.location = location;

	}

	public Point2D getLocation() {
		return location;
	}
	
	public void invalidate() {
		reset();
	}

}
