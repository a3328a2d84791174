/*
 * Wraps a non-null string as a property that is compared by content and hashed by its length.
 * Because the field itself is transient, the string is serialized with writeUTF and read back with
 * readUTF.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

/**
 * {@code MProp}erty class to encapsulate a String.
 *
 */
public class MStringProp extends MProp {

	private static final long serialVersionUID = 1373831606368751112L;

	private transient String stringValue;


	public MStringProp(String str) {
        super();
        // Rejecting null here lets equals, hashCode and toString dereference the value directly.
        if (str == null) {
            throw new NullPointerException("MStringProp cannot be created with null argument");
        }
		stringValue= str;
    }


	public final String stringValue() {
		return stringValue;
	}


	/**
	 * @deprecated not to implement
	 */
	public String convertToString(String type, int mode) {
		return ((MPropHandlerIface) MarvinModule
				.load("beldetia.marvin.io.MPropHandlerUtil")).convertToString(this, type);
	}
	
    /**
     * @return String object
     */
    public Object getPropValue() {
    	return stringValue;
    }	


	public String getPropType() {
		return "string";
	}

	public String getPropXSDType() {
		return "string";
	}


	public MProp cloneProp() {
		return new MStringProp(stringValue);
	}


	public Object clone() {
		return cloneProp();
	}

	
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		String str = stringValue;
		// Values over 16 characters are cut to 13 characters plus "...", so the shown text never
		// exceeds 16; a 20-character value shows its first 13 characters, then "...".
		if (str != null && str.length() > 16) {
			str = str.substring(0, 13) + "...";
		}
		sb.append("[\"");
		sb.append(str);
		sb.append("\"]");
		return sb.toString();
	}


	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
			ClassNotFoundException {
		stringValue = in.readUTF();
		if (stringValue == null) {
	        throw new NullPointerException("MStringProp cannot deserialize null string");
	    }
	}


	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		// writeUTF carries at most 65535 bytes of modified UTF-8; a longer encoding raises
		// UTFDataFormatException.
		out.writeUTF(stringValue);
	}


	public boolean equals(Object other) {
		if (other instanceof MStringProp) {
			MStringProp otherStringProp = (MStringProp) other;
			if ((stringValue.equals(otherStringProp.stringValue))) {
				return true;
			}
		}
		return false;
	}


	public int hashCode() {
		// Equal strings have equal lengths, so hashing by length stays consistent with equals.
		return stringValue.length();
	}
	
}
