/*
 * Stores the any-bond style as a two-bit field starting at bit 21 of a display-options int and
 * converts between that field, ordinals and lowercase names. getStyleFromPropertiesOf picks a
 * style from molecule properties instead.
 */
package beldetia.marvin.paint.constants;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.StringUtil;

/**
 * Anybond styles
 * 
 */
public enum AnyBondStyle {
	AUTO,
	DASHED,
	SOLID;

	private static final int DISPOPTS_FIELD_WITH_AS_MASK = 3;
	private static final int DISPOPTS_OFFSET = 21;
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
	 * Clears the field, then ORs in the ordinal and keeps all other bits: DASHED.set(0) gives
	 * 1<<21 = 2097152, and get(2097152) returns DASHED.
	 */
	public int set(int dispOpts){
		return (dispOpts & ~getDispOptsMask()) | toInt();
	}

    /**
     * Builds the name array on the first call and returns that same instance afterwards, so a
     * caller's changes to it appear in later results.
     */
    public static String[] styles() { 
		if (styles == null) {
			AnyBondStyle[] values = values();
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

	public static AnyBondStyle get(int dispOpts){
		// The field is two bits wide but only three styles exist, so a stored value of 3 makes
		// getFromFlag throw.
		return getFromFlag((dispOpts & getDispOptsMask()) >> getDispOptsOffset());
	}

	public static AnyBondStyle getFromFlag(int flag){
		if (flag < 0 || flag >= values().length) {
			throw new IllegalArgumentException("Invalid dispopts! Any Bond style value " + flag + " does not exsits.");
		}
		return values()[flag];
	 }

	/**
	 * Returns the AnyBondStyle that is represented by the passed string.
	 * @param anyBondStyle name of an AnyBondStyle
	 * @return the matching AnyBondStyle
	 */
    public static AnyBondStyle toAnyBondStyle(String anyBondStyle){
    	return AnyBondStyle.valueOf(StringUtil.toUpperCase(anyBondStyle));
    }
    
	public static int getValueCount() {
		return AnyBondStyle.values().length;
	}
	
	public static AnyBondStyle getStyleFromPropertiesOf(final MolBond bond) {
		// Walks up through Molecule parents, and the nearest one with an anyBondsFromCoords
		// property decides: SOLID only for exactly "true". Without such a property the result is
		// DASHED, never AUTO.
		boolean solid = false;
		for (MoleculeGraph parent = bond.getParent(); parent != null && parent instanceof Molecule; parent = parent.getParent()) {
			final String value = MPropHandler.convertToString(parent.properties(), "anyBondsFromCoords");
			if (value != null) {
				solid = value.equals("true");
				break;
			}
		}
		if (solid) {
			return SOLID;
		}
		return DASHED;
	}
}
