package beldetia.common.util;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The ColorParser class is a static class which
 * helps parsing color strings.
 *
 */
public class ColorParser
{
	/**
	 * list of color names, each
	 * followed by its hexa code,
	 * parsed in the static initializer
	 */
	private static final String COLORSTR =
				"black 000000 " +
				"white FFFFFF " +
				"red FF0000 " +
				"yellow FFFF00 " +
				"lime 00FF00 " +
				"aqua 00FFFF " +
				"blue 0000FF " +
				"fuchsia FF00FF " +
				"gray 808080 " +
				"silver C0C0C0 " +
				"maroon 800000 " +
				"olive 808000 " +
				"green 008000 " +
				"teal 008080 " +
				"navy 000080 " +
				"purple 800080 " +
				"brown 5c3317 " +
				"darkgreen 006400";

	/**
	 * static variable containing
	 * all the known colors
	 */
	private static final Hashtable<String,Color> COLORHASH;

	/*
	 * static initializer which fills
	 * the COLORHASH class variable
	 */
	static
	{
		// Tokens come in pairs: a name, then its six-digit hex value.
		COLORHASH = new Hashtable<String,Color>();
		StringTokenizer st = new StringTokenizer(COLORSTR);
		while(st.hasMoreTokens())
		{
			String keystring = st.nextToken();
			int hexacolor = Integer.parseInt(st.nextToken(),16);
			COLORHASH.put(keystring,new Color(hexacolor));
		}

		// These names map to AWT's predefined Color constants.
		COLORHASH.put("cyan",Color.cyan);
		COLORHASH.put("darkgray",Color.darkGray);
		COLORHASH.put("lightgray",Color.lightGray);
		COLORHASH.put("magenta",Color.magenta);
		COLORHASH.put("orange",Color.orange);
		COLORHASH.put("pink",Color.pink);
	}

	public ColorParser()
	{
	}

	/**
	 * method which parses a string
	 * and returns an awt color object
	 * the parsed arguments can be either
	 * an hexdecimal number, which is
	 * preceeded with a '#',
	 * or a color name which is
	 * in the COLORSTR string
	 *
	 * @throws IllegalArgumentException
	 * if the string is not a valid
	 * part of the COLORSTR string.
	 * this exception is also thrown
	 * if the number of digits in
	 * hexa number is not six.
	 */
	public static Color parseColor(String color)
		throws IllegalArgumentException
	{
		// we always operate in lower
		// case, and the strings are trimmed
		color = color.trim().toLowerCase();

		// if the string starts with '#'
		// the color is an hexa number
		if(color.startsWith("#"))
		{
			color = color.substring(1);
			// After the '#' exactly six characters are required, so the short three-digit form is
			// rejected.
			if(color.length() != 6)
			{
				throw new IllegalArgumentException("color " +
					"#"+color+" is not a 6-digit hexadecimal value");
			}
			int hexacode;
			try
			{
				hexacode = Integer.parseInt(color,16);
			}
			catch(NumberFormatException nfe)
			{
				throw new IllegalArgumentException("color " +
					"#"+color+" is not a valid hexadecimal value");
			}
			// Color(int) uses the low 24 bits as RGB, and alpha is always 255.
			return(new Color(hexacode));
		}

		// Names are looked up before the bare hex branch, so six-letter names such as "orange" or
		// "purple" resolve as names. Otherwise they would be rejected as invalid hex.
		Color colorObject = COLORHASH.get(color);
		if(colorObject != null){
			return(colorObject);
		}

		// if the color is not in the list
		// but has 6 digits then it is probably
		// a hexa number without prepending '#'
		if(color.length() == 6)
		{
			int hexacode;
			try
			{
				hexacode = Integer.parseInt(color,16);
			}
			catch(NumberFormatException nfe)
			{
				throw new IllegalArgumentException("color " +
					"#"+color+" is not a valid hexadecimal value");
			}
			return(new Color(hexacode));
		}

		// if none of the above cases,
		// then the color string is not
		// known for us.
		throw new IllegalArgumentException("color " +
			color + " is neither a known color name" +
			" nor a 6-digit hexadecimal value");
	}

}
