package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

/**
 * GraphicsUtil - specialized java.awt.Graphics methods.
 * <BR>
 *
 */
public class GraphicsUtil {


// -------- public constants

    public final static int CAP_BUTT = 0;
    public final static int CAP_ROUND = 1;
    public final static int CAP_SQUARE = 2;

// -------- private constants

// static variables which determine how the java works this time.

    private static CallbackIface legacyCallback = null;
    private static CallbackIface graphicsCallback = null;

// static init block

    static {
        // Which java? Some old versions need special handling.
        String JVer = System.getProperty("java.version");
        String OS = System.getProperty("os.name");
        // This must match the vendor string exactly; any other vendor is judged by version alone.
        boolean JNS = System.getProperty("java.vendor").equals("Netscape Communications Corporation");

        // Only 1.0.x VMs and the listed vendor's 1.1.2, or its 1.1.5 on that OS, count as faulty;
        // all others try the legacy helper.
        boolean javaBUGS = (JVer.startsWith("1.0") ||
                            (JNS && (JVer.equals("1.1.2") || (JVer.equals("1.1.5") && OS.equals("Mac OS")))));
        if (!javaBUGS) {
            CallbackIface temp=null;
            // Any failure to load or cast the helper leaves legacyCallback null, and setClip then
            // quietly returns null.
            try{ temp = (CallbackIface) Class.forName("beldetia.marvin.util.U11").newInstance(); }
            catch(Exception e){ }
            legacyCallback=temp;
        } else {
            legacyCallback=null;
        }
        // 1.0 and 1.1 VMs get no graphics helper, so every drawing method below takes its integer
        // fallback branch.
        if (JVer.startsWith("1.0") || JVer.startsWith("1.1")){
            graphicsCallback = null;
        }else{
            CallbackIface temp=null;
            try{ 
                temp = (CallbackIface)
                    Class.forName("beldetia.marvin.util.U12").newInstance(); }
            catch(Exception e){ }
            // If loading fails, graphicsCallback stays null, with the same effect as an old VM.
            graphicsCallback = temp;
        }
    } // static


    /** Cached classes for the reflective method lookups. */
    static Class fontClass;
    static Class stringClass;
    static Class graphicsClass;
    static Class fontMetricsClass;

    /**
     * 'Rounds' the float fontSize to integral float, and if it equals
     * fontSize, the new Font will be of fontSize.
     */
	public static Font newFont(final String family, final int fontStyle,
                               final float fontSize) {
		// Example: 12.0 gives a 12-point Font returned as is; 12.5 rounds to 13, and that Font is
		// then derived down to 12.5.
		final float tmpfltsize = (float)Math.round(fontSize);
		final Font f = new Font(family, fontStyle, (int)tmpfltsize);
		if (tmpfltsize == fontSize) {
			return f;
		} else {
			return deriveFont(f, fontSize);
		}
	}

    /**
     * Derives a font with original size of <i>f</i> and <i>fontSize</i>
     * x of original size.
     */
    public static Font scaleFont(final Font f, final double fontSize) {
		// fontSize is a factor, not a size: 1.5 on a 12-point font gives 18. A factor of exactly
		// 1.0 returns f itself.
		if(fontSize == 1.0) {
			return f;
		}
		return deriveFont(f, (float)(fontSize * GraphicsUtil.getSizeFloat(f)));
    }

    /**
     * Derives a Font from <i>f</i>, float sized as <i>floatSize</i>.
     * Falls back to an integer sized font if Font.deriveFont is not available.
     */
    public static Font deriveFont(final Font f, final float floatSize) {
		// An unchanged size returns the same instance, with no new Font made.
		if  (GraphicsUtil.getSizeFloat(f) == floatSize) return f;
		try {
                    // Called reflectively so this class still loads where Font lacks
                    // deriveFont(float). The class lookup is cached in fontClass after the first
                    // call.
                    return (Font)(fontClass==null?(fontClass = classForName("java.awt.Font")):fontClass).
                        getMethod("deriveFont", new Class[]{ Float.TYPE }).invoke(f, new Object[] { 
                            new Float(floatSize) });
		} catch (final Exception ex) {
			// Fallback can only give integer sizes: 12.4 rounds to 12, and if f is already 12 it
			// is returned unchanged.
			final int iSize = Math.round(floatSize);
			if (f.getSize() == iSize) {
				return f;
			} else {
				return new Font(f.getName(), f.getStyle(), iSize);
			}
		}
    }

    /**
     * jdk1.1-proof version
     */
    public static String getFontFamily(Font f) {
        try {
            return (String)(fontClass==null?(fontClass = classForName("java.awt.Font")):fontClass).
                getMethod("getFamily", (Class[])null).
                invoke(f, (Object[])null);
        } catch (Exception ex) {
            // Fallback returns the font name, which may be a logical name rather than the family.
            return f.getName();
        }
    }
    
    
    /**
     * Returns the size of Font <i>f</i>.
     */
    public static float getSizeFloat(final Font f) {
    	try {
            return ((Float)(fontClass==null?(fontClass = classForName("java.awt.Font")):fontClass).
                getMethod("getSize2D", (Class[])null).invoke(f, (Object[])null)).
                floatValue();
    	} catch (final Exception ex) {
            // Fallback gives the integer point size, so fractional sizes read as whole numbers.
            return f.getSize();
    	}
    }
    /**
     * Returns the fractional string width when getStringBounds exists, otherwise the integer
     * stringWidth.
     */
    public static double doubleStringWidth(final FontMetrics fm,
    		final String str, final Graphics g) {
    	try {
    		return ((Rectangle2D)(fontMetricsClass==null?(fontMetricsClass = 
    		classForName("java.awt.FontMetrics")):fontMetricsClass).
    			getMethod("getStringBounds", new Class[]{ stringClass==null?
    			(stringClass = classForName("java.lang.String")):stringClass, graphicsClass==null?
    			(graphicsClass = classForName("java.awt.Graphics")):graphicsClass}).
    			invoke(fm, new Object[]{ str, g })).
    			getWidth();
    	} catch (final Exception ex) {
    		return fm.stringWidth(str);
    	}
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Set a to be drawn area of this Graphics. Make just the area drawnable
     * which is inside the clippingArea.
     * @param g graphics
     * @param clippingArea clipping area
     */
    public static Object setClip(final Graphics g, final Object clippingArea) {
        // Returns null when no legacy helper was loaded, so callers must accept null.
        if (legacyCallback != null) {
            return legacyCallback.
                callback("setClip", new Object[]{ g, clippingArea });
        } else {
            return null;
        }
    }

    /**
     * Switches the AntiAlias feature of the Graphics.
     * Not supported by bad javas.
     * @param alias on/off (true/false)
     * @param g Graphics
     */
    public static void setAntialias(final Graphics g, final boolean alias) {
        if (graphicsCallback != null) {
            // The helper receives the flag first and the Graphics second; this order differs from
            // other commands and must match what the helper expects.
            graphicsCallback.
                callback("antialias", new Object[]{alias?Boolean.TRUE:
                    Boolean.FALSE, g});
        }
    }

    /**
     * A Java2D "Stroke" is an object with a width and a style associated
     * with it.  It determines the drawing style for all shapes subsequently
     * drawn within the Graphics.  Values of "graphicsUtil.CAP_*" should be used
     * for the style argument.
     *<P><I>Note</I>:
     * Strokes should never be cast; instead, they should be reset if one
     * desires to return to the previously set Stroke.  The returned value
     * should thus be saved so that it can be passed back into setStroke().
     * @param g Graphics
     * @param s stroke style
     */
    public static Object setStroke(final Graphics g, final Object s) {
        if (graphicsCallback != null) {
            return graphicsCallback.
                callback("setStroke", new Object[]{ g, s });
        } else {
            return null;
        }
    }

    /**
     * Set line-width of the Stroke in CAP_SQUARE style.
     * @param linewidth the width of Stroke
     * @param g Graphics
     */
    public static Object setStroke(final Graphics g, final double linewidth) {
      // The single-width form always uses CAP_SQUARE.
      return setStroke(g, linewidth, CAP_SQUARE);
    }

    /**
     * Set line-width and style of the Stroke.
     * @param linewidth the width of Stroke.
     * @param style can be CAP_BUTT, CAP_ROUND or CAP_SQUARE.
     * @param g Graphics
     */
    public static Object setStroke(final Graphics g, final double linewidth,
                                   final int style) {
		if (graphicsCallback!=null) {
			return graphicsCallback.
				callback("setStroke", new Object[]{ g, new Double(linewidth),
                                                    new Integer(style)});
		} else {
      return null;
    }
  }

  /**
   * Set Transform object. Not supported by this (too old!) java.
   * Will be null and callback won't do anything if java is old.
   * <pre>
   * Usage:
   *   gu.setTransform(g, at);
   *  etc.
   * where at is
   *   java.awt.geom.AffineTransform.
   * </pre>
   * @param g Graphics
   * @param at java.awt.geom.AffineTransform
   */
    public static void setTransform(final Graphics g, final Object at) {
        if (graphicsCallback != null) {
            // The transform comes before the Graphics in the argument array, unlike most other
            // commands.
            graphicsCallback.callback("setTransform", new Object[]{ at, g });
        }
    }

    /**
     * Creates AffineTransform in the reflection method, works even with jdks
     * prior to 1.2.
     */
    public static Object setAffineTransform(final Graphics g, final double m00,
                                            final double m10, final double m01,
                                            final double m11, final double m02,
                                            final double m12) {
        if (graphicsCallback != null) {
            return graphicsCallback.
                callback("setAffineTransform", 
                         new Object[]{
                             new double[]{
                                 m00, m10,
                                 m01, m11,
                                 m02, m12}, g});
        } else {
            return null;
        }
    }

    /** Drawing and fills a string on the graphics
    with a rectangle color.
    @param g graphics
    @param rectColor filled Rectangle's color, i.e. background.
    The size of the rectangle will be the size of the string to be drawn.
    */
    public static void drawString(final Graphics g, final Color rectColor,
                                  final String str, final double x,
                                  final double y) {
    	if (rectColor != null) {
    		final Color cc = g.getColor();
    		// color rectangle
    		final FontMetrics fm = g.getFontMetrics();
    		// The background spans from y minus ascent to y plus descent. Example: y 20, ascent
    		// 10, descent 3 fills rows 10 up to 23.
    		final int ascender = fm.getAscent();
    		final int descender = fm.getDescent();
            final int strwidth = fm.stringWidth(str);
            // set color rectangel
            g.setColor(rectColor);
            g.fillRect((int)Math.round(x), (int)Math.round(y-ascender),
            		   strwidth, ascender+descender);
            // reset
            g.setColor(cc);
    	}
    	if (graphicsCallback != null) {
    		graphicsCallback.callback("drawString", new Object[]{ str, g,
    				                                          new double[]{x, y}});
        } else {
            g.drawString(str, (int)Math.round(x), (int)Math.round(y));
        }
    }

    /**
     * Draw a polygon around the received points.
     * @param g Graphics
     * @param xpoints x coords of points
     * @param ypoints y coords of points
     * @param npoints number of points
     */
	public static void drawPolygon(final Graphics g, final double[] xpoints,
                                   final double[] ypoints, final int npoints) {
		if (graphicsCallback != null) {
			graphicsCallback.
				callback("drawPolygon", new Object[]{ g, xpoints,
                                                      ypoints, new int[]{ npoints }});
		} else {
			// The fallback copies exactly four points, so both arrays need at least four entries
			// and npoints must not exceed four.
			final int[] xpt = new int[4];
            final int[] ypt = new int[4];
            for (int i = 0; i < 4; i++) {
                xpt[i] = (int)Math.round(xpoints[i]);
                ypt[i] = (int)Math.round(ypoints[i]);
			}
            g.drawPolygon(xpt, ypt, npoints);
		}
	}

	/**
     * Fill polygon around the received points.
     * @param g Graphics
     * @param xpoints x coords of points
     * @param ypoints y coords of points
     * @param npoints number of points
     */
	public static void fillPolygon(final Graphics g, final double[] xpoints,
                                   final double[] ypoints, final int npoints) {
		if (graphicsCallback != null) {
			graphicsCallback.callback("fillPolygon", new Object[]{ g, xpoints,
																   ypoints, new int[]{npoints}});
        } else {
            // The fallback copies exactly four points, so both arrays need at least four entries
            // and npoints must not exceed four.
            final int[] xpt = new int[4];
            final int[] ypt = new int[4];
            for (int i = 0; i < 4; i++) {
                xpt[i] = (int)Math.round(xpoints[i]);
                ypt[i] = (int)Math.round(ypoints[i]);
            }
            g.fillPolygon(xpt, ypt, npoints);
        }
	}

	/**
     * Draw line with exact pixel coords.
     * @param g Graphics
     * @param x1 x1
     * @param y1 y1
     * @param x2 x2
     * @param y2 y2
     */
	public static void drawLine(final Graphics g, final double x1,
                                final double y1, final double x2,
                                final double y2) {
		if (graphicsCallback != null) {
			graphicsCallback.callback("drawLineDouble", new Object[]{ g,
										new double[]{x1, y1, x2, y2} });
		} else {
			// The fallback rounds each endpoint to the nearest pixel, so sub-pixel positions are
			// lost.
			g.drawLine((int)Math.round(x1), (int)Math.round(y1),
				       (int)Math.round(x2), (int)Math.round(y2));
		}
	}

	/**
     * Draws an "ellipse" with the given parameters.
     * Bounding Rectangle implied.
     * @param g Graphics
     * @param x 'focal-x'
     * @param y 'focal-y'
     * @param xradian in pixels
     * @param yradian in pixels
     */
	public static void drawEllipse(final Graphics g, final double x,
                                   final double y, final double xradian,
								   final double yradian) {
		if (graphicsCallback != null) {
			graphicsCallback.callback("drawEllipseDouble", new Object[]{ g,
										new double[]{x, y, xradian, yradian} });
		} else {
			// Width is taken as the difference of rounded edges, not as rounded diameter. Example:
			// x 10.4, radius 3 gives left 7, right 13, width 6.
			final int ellipseX = (int)Math.round(x - xradian);
			final int ellipseY = (int)Math.round(y - yradian);
			g.drawOval(ellipseX, ellipseY, 
					   (int)Math.round(x + xradian) - ellipseX,
					   (int)Math.round(y + yradian) - ellipseY);
		}
	}

	/**
	 * Draws a main line (x1,y1)-(x2,y2) and two lines parallel to it.
     * This implementation does snap the lines into a straight position and so
     * avoid possible distortion.
     * @param g Graphics
     * @param x1 x1
     * @param y1 y1
     * @param x2 x2
     * @param y2 y2
     * @param x1a x1 of the first parallel line
     * @param y1a y1
     * @param x2a x2
     * @param y2a y2
     * @param x1b x1 of the second parallel line
     * @param y1b y1
     * @param x2b x2
     * @param y2b y2
     */
	public static void drawParallelLines(final Graphics g,
                                         final double x1, final double y1,
                                         final double x2, final double y2,
                                         final double x1a, final double y1a,
                                         final double x2a, final double y2a,
                                         final double x1b, final double y1b,
                                         final double x2b, final double y2b) {
        // The layout is main line first, then one group of four per parallel line.
        // snapParallelLines relies on this.
        final double points[] = {
            x1, y1, x2, y2, x1a, y1a, x2a, y2a, x1b, y1b, x2b, y2b
        };
		if (graphicsCallback != null) {
            // The helper receives the unsnapped coordinates; only the fallback snaps them.
            graphicsCallback.callback("draw3ParallelLines", new Object[]{ g,
                                                                          points });
		} else {
            snapParallelLines(points);
            // The int casts lose nothing once snapping has rounded these values.
            final int x1r = (int)points[0];
            final int y1r = (int)points[1];
            final int x2r = (int)points[2];
            final int y2r = (int)points[3];
            final int x1ra = (int)points[4];
            final int y1ra = (int)points[5];
            final int x2ra = (int)points[6];
            final int y2ra = (int)points[7];
            final int x1rb = (int)points[8];
            final int y1rb = (int)points[9];
            final int x2rb = (int)points[10];
            final int y2rb = (int)points[11];
			// original "main" line:
            g.drawLine(x1r, y1r, x2r, y2r);
			// 1st parallel line:
            g.drawLine(x1ra, y1ra, x2ra, y2ra);
			// 2nd parallel line:
            g.drawLine(x1rb, y1rb, x2rb, y2rb);
		}
	}

    /**
     * Draws a <i>center</i>-line (x1,y1)-(x2,y2) and a line
     * (x3,y3)-(x4,y4) parallel to it.
     * This implementation does snap the lines into a straight position and so
     * avoid possible distortion.
     * @param g Graphics
     * @param x1 x1 of center line
     * @param y1 y1
     * @param x2 x2
     * @param y2 y2
     * @param x3 x1 of the parallel line
     * @param y3 y1
     * @param x4 x2
     * @param y4 y2
     */
	public static void drawParallelLines(final Graphics g, final double x1,
                                         final double y1, final double x2,
                                         final double y2, final double x3,
                                         final double y3, final double x4,
                                         final double y4) {
        final double points[] = {
            x1, y1, x2, y2, x3, y3, x4, y4
        };
        if (graphicsCallback != null) {
            graphicsCallback.callback("draw2ParallelLines", new Object[]{ g,
                                                                          points });
        } else {
            // Snapping rewrites points in place before the casts below.
            snapParallelLines(points);
            final int x1r = (int)points[0];
            final int y1r = (int)points[1];
            final int x2r = (int)points[2];
            final int y2r = (int)points[3];
            final int x3r = (int)points[4];
            final int y3r = (int)points[5];
            final int x4r = (int)points[6];
            final int y4r = (int)points[7];
			// original "main" line:
            g.drawLine(x1r, y1r, x2r, y2r);
			// parallel line:
            g.drawLine(x3r, y3r, x4r, y4r);
		}
	}

    /**
     * Calculate the distance between the points (x1,y1) and (x2,y2)
     * @param x1 1st point x value
     * @param y1 1st point y value
     * @param x2 2nd point x value
     * @param y2 2nd point y value
     * @return the distance
     */
    private static double distanceBetween(final double x1, final double y1,
                                          final double x2, final double y2) {
        final double x = x2 - x1;
		final double y = y2 - y1;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Snap the parallel lines of points to Integer coordinates.
     * @param points 1st: x1, 2nd: y1, 3rd: x2, 4th: y2, then the
     * parallel lines will be 5th: x3, 6th: y3, 7th: x4, 8th: y4 and so on.
     */
	private static void snapParallelLines(final double[] points) {
		// points must be the main line followed by whole groups of four; a partial trailing group
		// would index past the end.
		final double x1 = points[0];
		final double y1 = points[1];
		final double x2 = points[2];
		final double y2 = points[3];
        // Measured before rounding so the parallel offsets are taken relative to the true main
        // line.
        final double constDist = distanceBetween(x1, y1, x2, y2);
		// snap onto integers
        points[0] = Math.round(x1);
		points[1] = Math.round(y1);
        points[2] = Math.round(x2);
		points[3] = Math.round(y2);
		// calc a measure and a vector
        final double dist = distanceBetween(points[0], points[1],
                                            points[2], points[3]);
		// A zero-length main line, before or after rounding, has no direction. The main line stays
		// rounded and the parallel points are left as given.
		if ((constDist == 0.0) || (dist == 0.0)) {
            return;
		}
		// These are unit vectors along the unsnapped and the snapped main line.
		final double dx = (x2 - x1) / constDist;
        final double dy = (y2 - y1) / constDist;
		final double dxx = (points[2] - points[0]) / dist;
        final double dxy = (points[3] - points[1]) / dist;
		for (int i = 4; i < points.length; i += 4) {
			// another 2 points
            final double x3 = points[i + 0];
            final double y3 = points[i + 1];
            final double x4 = points[i + 2];
            final double y4 = points[i + 3];
			// Measure from the unsnapped main line and transform it via the snapped vector.
			// all of these values are distances, not coordinates.
			final double dx2x = (x3 - x1) * dx + (y3 - y1) * dy;
			final double dx3x = (x4 - x2) * dx + (y4 - y2) * dy;
			final double dy2y = (x3 - x1) * dy - (y3 - y1) * dx;
			final double dy3y = (x4 - x2) * dy - (y4 - y2) * dx;
			// save snapped version
            points[i + 0] = Math.round(points[0] + dxx * dx2x + dxy * dy2y);
            points[i + 1] = Math.round(points[1] + dxy * dx2x - dxx * dy2y);
            points[i + 2] = Math.round(points[2] + dxx * dx3x + dxy * dy3y);
            points[i + 3] = Math.round(points[3] + dxy * dx3x - dxx * dy3y);
		}
	} // snapparallelines

    /**
     * Turns the checked exception into an error so the lazy class lookups above can run inline in
     * expressions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

} // graphicsUtil
