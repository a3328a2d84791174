/*
 * Wraps a single int as a property value, built from an int or a decimal string, compared and
 * hashed by that int, and serialized as one 4-byte int through the custom writeObject/readObject
 * pair, since the field itself is transient.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

/**
 * {@code MProp}erty class to encapsulate an Int.
 *
 */
public class MIntegerProp extends MProp {

    private static final long serialVersionUID = -7179550727198941747L;
    
	private transient int intValue;


	public MIntegerProp(int i) {
		super();
		intValue = i;
	}

	
	/**
	 * Parses a decimal integer, so it is safe to feed the string with the
	 * output of {@link #toString()}
	 */
	public MIntegerProp(String str) throws IllegalArgumentException {
		super();
		try {
			// Surrounding whitespace is trimmed before parsing, so " 42 " gives 42, while "4.2" or
			// "" raises NumberFormatException, which is rethrown as IllegalArgumentException.
			intValue = Integer.parseInt(str.trim());
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException(ex);
		}
	}


	/**
	 * @deprecated not to implement
	 */
	public String convertToString(String type, int mode) {
		return ((MPropHandlerIface) MarvinModule
				.load("beldetia.marvin.io.MPropHandlerUtil"))
				.convertToString(this, type);
	}


    public Object getPropValue() {
    	// Boxes the value anew on every call, so each caller gets a fresh wrapper.
    	return new Integer(intValue);
    }
	
	public final int intValue() {
		return intValue;
	}
	
	public String getPropType() {
		return "integer";
	}

	public String getPropXSDType() {
		return "integer";
	}

	public MProp cloneProp() {
		return new MIntegerProp(intValue());
	}

	public Object clone() {
		return cloneProp();
	}


	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
			ClassNotFoundException {
		intValue = in.readInt();
	}


	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.writeInt(intValue());
	}


	public boolean equals(Object other) {
		if (other instanceof MIntegerProp) {
			MIntegerProp otherIntProp = (MIntegerProp) other;
			if ((intValue == otherIntProp.intValue)) {
				return true;
			}
		}
		return false;
	}


    public int hashCode() {
	    // Equal props hold equal ints, so using the int itself keeps hashCode consistent with
	    // equals.
	    return intValue;
    }
    

    public String toString() {
        return Integer.toString(intValue);
    }

}
