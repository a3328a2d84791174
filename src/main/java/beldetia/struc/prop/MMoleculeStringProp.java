/*
 * Adds a format name and a registry number to a string property. The format takes part in equals,
 * hashing and serialization, while the inherited string is serialized by the superclass.
 */
package beldetia.struc.prop;

import java.util.Objects;

import beldetia.struc.MProp;

/**
 * {@code MProp}erty class to encapsulate a Molecule property as String.
 * 
 */
public class MMoleculeStringProp extends MStringProp {

	private static final long serialVersionUID = -1005074014113755196L;

	private String format;
	private transient String regno;
	
	public MMoleculeStringProp(String data, String format, String regno) {
		super(data);
		this.format = format;
		this.regno = regno;
	}


	public MProp cloneProp() {
		return new MMoleculeStringProp(stringValue(), format, regno);
	}


	public String getRegNo() {
		return regno;
	}


    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
            ClassNotFoundException {

		// The leading flag byte tells whether a format string follows; when the flag is clear,
		// format stays null.
		int flags = in.readByte();
		if ((flags & FLAG_FORMAT) != 0) {
			format = in.readUTF();
		}
	}
    
    
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {

    	byte flags = 0;
    	if (format != null) {
    		flags |= FLAG_FORMAT;
    	}
		out.writeByte(flags);
		if ((flags & FLAG_FORMAT) != 0) {
			out.writeUTF(format);
		}
	}
    
    
    /**
     * Serialization flag to indicate format has been defined
     */
    private static final byte	FLAG_FORMAT		= 0x01;


	public boolean equals(Object other) {
		if (other instanceof MMoleculeStringProp) {
			MMoleculeStringProp otherMolProp = (MMoleculeStringProp) other;
			if (Objects.equals(format, otherMolProp.format)
					&& Objects.equals(stringValue(), otherMolProp.stringValue())) {
				return true;
			}
		}
		return false;
	}


    @Override
	public int hashCode() {
    	// Equal props share their format, so the format length (0 when null) keeps hashCode
    	// consistent with equals; "mrv" gives 3.
    	return format == null ? 0 : format.length();
	}
    
}
