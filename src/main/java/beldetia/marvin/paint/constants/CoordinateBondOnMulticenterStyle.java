/*
 * Stores the coordinate-bond-on-multicenter style as a single bit, bit 8, of a display-options
 * int, with the same read, write and name-conversion helpers as the other style enums.
 * CoordinateBondStyle uses bit 9, so the two fields do not overlap.
 */
package beldetia.marvin.paint.constants;

import beldetia.util.StringUtil;

/**
 * Styles for coordinate bonds on multicenter atoms
 * 
 */
public enum CoordinateBondOnMulticenterStyle {
	SOLID,
	HASHED;

	private static final int DISPOPTS_FIELD_WITH_AS_MASK = 1;
	private static final int DISPOPTS_OFFSET = 8;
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
	 * Example: SOLID.set(768) clears bit 8 (256) and keeps 512, the neighbouring field's bit;
	 * HASHED.set(0) gives 256.
	 */
	public int set(int dispOpts){
		return (dispOpts & ~getDispOptsMask()) | toInt();
	}

    public static String[] styles() { 
		if (styles == null) {
			CoordinateBondOnMulticenterStyle[] values = values();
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
	 * A one-bit mask yields only 0 or 1, both valid, so get never throws.
	 */
	public static CoordinateBondOnMulticenterStyle get(int dispOpts){
		return getFromFlag((dispOpts & getDispOptsMask()) >> getDispOptsOffset());
	}

	public static CoordinateBondOnMulticenterStyle getFromFlag(int flag){
		if (flag < 0 || flag >= values().length) {
			throw new IllegalArgumentException("Invalid dispopts! Coordinate Bond On Multicenter style value " + flag + " does not exsits.");
		}
		return values()[flag];
	 }

	/**
	 * Returns the CoordinateBondOnMulticenterStyle that is represented by 
	 * the passed string.
	 * @param CoordinateBondStyle name of an CoordinateBondOnMulticenterStyle
	 * @return the matching CoordinateBondOnMulticenterStyle
	 */
    public static CoordinateBondOnMulticenterStyle toCoordinateBondStyle(String CoordinateBondStyle){
    	// Upper-cases the name before valueOf, so "hashed" and "Hashed" both give HASHED; an
    	// unknown name throws IllegalArgumentException.
    	return CoordinateBondOnMulticenterStyle.valueOf(StringUtil.toUpperCase(CoordinateBondStyle));
    }
    
	public static int getValueCount() {
		return CoordinateBondOnMulticenterStyle.values().length;
	}
}
