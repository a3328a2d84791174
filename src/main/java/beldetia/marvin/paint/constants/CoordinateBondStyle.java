/*
 * Stores the coordinate bond style, SOLID or ARROW, as bit 9 of a display-options int and converts
 * between that bit, ordinals and lowercase names.
 */
package beldetia.marvin.paint.constants;

import beldetia.util.StringUtil;

/**
 * Styles for coordinate bonds
 * 
 */
public enum CoordinateBondStyle {
	SOLID,
	ARROW;

	private static final int DISPOPTS_FIELD_WITH_AS_MASK = 1;
	private static final int DISPOPTS_OFFSET = 9;
	private static String[] styles = null;
	
	@Override
	public String toString(){
		return StringUtil.toLowerCase(super.toString());
	}

	public int toInt(){
		return ordinal() << getDispOptsOffset();
	}

	public int toFlag(){
		return ordinal();
	}
	
	/**
	 * Only bit 9 changes: ARROW.set(1) gives 1 | 512 = 513, and SOLID.set(513) gives back 1.
	 */
	public int set(int dispOpts){
		return (dispOpts & ~getDispOptsMask()) | toInt();
	}

    /**
     * The array is built on the first call, and the same instance is returned afterwards.
     */
    public static String[] styles() { 
		if (styles == null) {
			CoordinateBondStyle[] values = values();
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

	public static CoordinateBondStyle get(int dispOpts){
		// Masking and shifting leave 0 or 1, so getFromFlag never throws when reached from here.
		return getFromFlag((dispOpts & getDispOptsMask()) >> getDispOptsOffset());
	}

	public static CoordinateBondStyle getFromFlag(int flag){
		if (flag < 0 || flag >= values().length) {
			throw new IllegalArgumentException("Invalid dispopts! Coordinate Bond style value " + flag + " does not exsits.");
		}
		return values()[flag];
	 }

	/**
	 * Returns the CoordinateBondStyle that is represented by the passed string.
	 * @param style name of an CoordinateBondStyle
	 * @return the matching CoordinateBondStyle
	 */
    public static CoordinateBondStyle toCoordinateBondStyle(String style){
    	return CoordinateBondStyle.valueOf(StringUtil.toUpperCase(style));
    }
    
	public static int getValueCount() {
		return CoordinateBondStyle.values().length;
	}
}
