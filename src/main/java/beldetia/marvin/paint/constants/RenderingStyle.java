/*
 * Ranks five rendering styles by declaration order and stores the chosen one in a three-bit field
 * starting at bit 17 of a display-options int, with helpers to compare styles and convert names.
 */
package beldetia.marvin.paint.constants;

import beldetia.util.StringUtil;

/**
 * Rendering styles
 * 
 */
public enum RenderingStyle {
	WIREFRAME,
	WIREKNOBS,
	STICKS,
	BALLSTICK,
	SPACEFILL;

	private static final int DISPOPTS_FIELD_WITH_AS_MASK = 7;
	private static final int DISPOPTS_OFFSET = 17;
	private static String[] styles = null;
	
	@Override
	public String toString(){
		return StringUtil.toLowerCase(super.toString());
	}

	public int toInt() {
		return ordinal() << getDispOptsOffset();
	}

	/**
	 * SPACEFILL.set(0) writes ordinal 4 as 4<<17 = 524288, and all other bits of dispOpts are
	 * kept.
	 */
	public int set(int dispOpts){
		return (dispOpts & ~getDispOptsMask()) | toInt();
	}

	/**
	 * Comparisons follow declaration order, from WIREFRAME lowest to SPACEFILL highest.
	 */
	public boolean lt(RenderingStyle another) {
		return ordinal() < another.ordinal();
	}

	public boolean lessOrEquals(RenderingStyle another) {
		return ordinal() <= another.ordinal();
	}

	public static String[] styles() { 
		if (styles == null) {
			RenderingStyle[] values = values();
			styles = new String[values.length];
			for (int i = 0; i < styles.length; i++) {
				styles[i] = values[i].toString();
			}
		}
		return styles;
    }

	public static int getDispOptsOffset(){
		return DISPOPTS_OFFSET;
	}
	
	public static int getDispOptsMask(){
		return DISPOPTS_FIELD_WITH_AS_MASK << getDispOptsOffset();
	}

	/**
	 * The mask admits 0 to 7, but only 0 to 4 name styles; a stored 5, 6 or 7 makes getFromFlag
	 * throw.
	 */
	public static RenderingStyle get(int dispOpts){
		return getFromFlag((dispOpts & getDispOptsMask()) >> getDispOptsOffset());
	}

	/**
	 * Returns the RenderingStyle that is represented by the passed string.
	 * @param style name of an RenderingStyle
	 * @return the matching RenderingStyle
	 */
    public static RenderingStyle toRenderingStyle(String style) {
    	return RenderingStyle.valueOf(StringUtil.toUpperCase(style));
    }
    
	public static RenderingStyle getFromFlag(int flag) {
		if (flag >= RenderingStyle.values().length) {
			throw new IllegalArgumentException("Invalid dispopts! Rendering style value " + flag + " does not exsits.");
		}
		return RenderingStyle.values()[flag];
	 }
}
