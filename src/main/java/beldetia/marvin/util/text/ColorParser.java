package beldetia.marvin.util.text;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ColorParser
{
	/**
	 * This is read as name and hex pairs, two tokens at a time. An odd token count throws
	 * NoSuchElementException during class initialization.
	 */
	private static final String NAMED_COLORS =
			"black 000000 white FFFFFF red FF0000 yellow FFFF00 lime 00FF00 aqua 00FFFF blue 0000FF fuchsia FF00FF gray 808080 " +
			"silver C0C0C0 maroon 800000 olive 808000 green 008000 teal 008080 navy 000080 purple 800080 brown 5c3317 " +
			"darkgreen 006400";

	private static final Hashtable colorTable;

	static
	{
		colorTable = new Hashtable();
		StringTokenizer st = new StringTokenizer(NAMED_COLORS);
		while (st.hasMoreTokens())
		{
			String key = st.nextToken();
			String value = st.nextToken();
			// E.g. "5c3317" parses to 0x5C3317. Color(int) uses the low 24 bits and makes the
			// color opaque.
			int argb = Integer.parseInt(value, 16);
			colorTable.put(key, new Color(argb));
		}

		// Adding the named colors defined in java.awt.Color.
		colorTable.put("cyan", Color.cyan);
		// Keys are lowercase because parseColor() lowercases its input before the lookup.
		colorTable.put("darkgray", Color.darkGray);
		colorTable.put("lightgray", Color.lightGray);
		colorTable.put("magenta", Color.magenta);
		colorTable.put("orange", Color.orange);
		colorTable.put("pink", Color.pink);
	}

	/**
	 * Parses a color specified by a
	 * <ul>
	 * <li>
	 * known color name (e.g. "red", "green", etc.)
	 * </li>
	 * <li>
	 * <i>#RRGGBB</i> hexadecimal value
	 * </li>
	 * <li>
	 * A 6-digit hexadecimal number (e.g. 404040)
	 * </li>
	 * </ul>
	 * @throws IllegalArgumentException if the syntax of the color parameter is invalid. This includes
	 * <ul>
	 * <li>color name not found</li>
	 * <li>invalid syntax of #RRGGBB value</li>
	 * <li>invalid syntax of RRGGBB value</li>
	 * </ul>
	 */
	public static Color parseColor(String color) throws IllegalArgumentException
	{
		// Trimming and lowercasing make names and hex digits case-insensitive, so " #FF8000" and
		// "ff8000" give the same color. Null input throws NullPointerException.
		color = color.trim().toLowerCase();
		if (color.startsWith("#"))
		{
			color = color.substring(1);
			if (color.length() != 6)
			{
				throw new IllegalArgumentException("color #" + color	+ " is not a 6-digit hexadecimal value");
			}
			int argb = -1;
			try
			{
				argb = Integer.parseInt(color, 16);
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("color #" + color + " is not a valid hexadecimal value");
			}
			return new Color(argb);
		}
		else
		{
			// Names are looked up first. Only unknown strings of exactly six characters are tried
			// as hex.
			Color c = (Color)colorTable.get(color);
			if(c != null)
			{
				return c;
			}
			else
			{
				if (color.length() != 6)
				{
					throw new IllegalArgumentException("color " + color	+ " is neither a known color name"
							+ " nor a 6-digit hexadecimal value");
				}
				int argb = -1;
				try
				{
					argb = Integer.parseInt(color, 16);
				}
				catch (NumberFormatException e)
				{
					throw new IllegalArgumentException("color #" + color + " is not a valid hexadecimal value");
				}
				return new Color(argb);
			}
		}
	}
	
	public static String toString(int rgb)
	{
		// The mask drops alpha and the zero padding keeps six digits. For example, 0xFF00FF00
		// gives "ff00", which is padded to "#00ff00".
		String str = "000000" + Integer.toString(rgb & 0xffffff, 16);
		return "#" + str.substring(str.length() - 6, str.length());
	}
	
	public static String toString(Color color)
	{
		return (color == null) ? null : toString(color.getRGB());
	}
}
