/*
 * Formats a colour as "#rrggbb" in lower-case hex, dropping alpha and zero-padding: 0xff00ff0a
 * gives "#00ff0a"; a null Color gives null.
 */
package beldetia.common.util;

import java.awt.Color;

public class ColorPrinter {

	public static String toString(int color) {
		color = 0xffffff & color;
		String col = "000000" + Integer.toString(color, 16);
		return "#" + col.substring(col.length() - 6, col.length());
	}
	
	public static String toString(Color color) {
		if(color == null) {
			return null;
		}
		return toString(color.getRGB());
	}
}
