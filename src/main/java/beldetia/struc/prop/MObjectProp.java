package beldetia.struc.prop;

import beldetia.common.util.Base64Util;
import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

/**
 * {@code MProp}erty class to encapsulate any kind of Object.
 * 
 */
public class MObjectProp extends MProp {

	private static final long serialVersionUID = 4005646748655675692L;

	private transient Object object;

	/**
	 * The classes that a property read from text may hold: values, collections, colours and
	 * the toolkit's own objects, such as documents with their graphics. Any other class is
	 * refused.
	 */
	private static final ObjectInputFilter TEXT_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.*;java.math.*;java.util.*;java.awt.Color;beldetia.**;!*");

	/**
	 * @param object
	 *            any object, the reference is assigned, not copied!
	 */
	public MObjectProp(Object object) {
        if (object == null) {
            throw new NullPointerException("MObjectProp cannot be created with null argument");
        }
		this.object = object;
	}
	
	
	/**
	 * @param str
	 *            base64 encoded serialized java object data; a class outside
	 *            java.lang, java.math, java.util, java.awt.Color and beldetia is
	 *            refused with an IOException
	 */
	public MObjectProp(String str) throws IOException {
		super();
		byte [] contents = Base64Util.decode(str);
		ByteArrayInputStream baos = new ByteArrayInputStream(contents);
		try {
			ObjectInputStream ois = new ObjectInputStream(baos);
			ois.setObjectInputFilter(TEXT_FILTER);
			object = ois.readObject();
			ois.close();

		}
		catch(ClassNotFoundException ex){
			throw new IOException(ex);
		}
	}


    /**
     * @deprecated Not to use.
     */
    public String convertToString(String type, int mode) {
		return ((MPropHandlerIface) MarvinModule
				.load("beldetia.marvin.io.MPropHandlerUtil"))
				.convertToString(this, type);
	}


	/**
	 * @return object reference
	 */
	public Object getPropValue() {
	    return object;
	}

	public String getPropType() {
		return "object";
	}
	
	public String getPropXSDType() {
		return "ENTITY";
	}
	
    /**
     * @return clone of this MProp if {@code object} is Cloneable and has a
     *         public clone method, otherwise the same object is wrapped.
     */
    public MProp cloneProp() {
    	Method method;
    	Object obj = object;
    	if (obj instanceof Cloneable) {
			try {
				method = obj.getClass().getMethod("clone");
				obj = method.invoke(obj);
			} catch (Exception e) {
				// clone is not accessible: keep the same object
			}
    	}
		return new MObjectProp(obj);
    }


	public Object clone() {
		return cloneProp();
	}


	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
			ClassNotFoundException {
		object = in.readObject();
	}

	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.writeObject(object);
	}


	public boolean equals(Object other) {
		if (other instanceof MObjectProp) {
			MObjectProp otherMolProp = (MObjectProp) other;
			if ((object.equals(otherMolProp.object))) {
				return true;
			}
		}
		return false;
	}


	public int hashCode() {
		return getPropArraySize();
	}


    /**
     * @return the base64 encoded serializable object.
     */
	public String toString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.close();
		}
		catch(IOException ex) {
			throw new IllegalArgumentException(ex);
		}
		try {
			return Base64Util.encode(baos.toByteArray());
		}
		catch(IOException ex) {
			throw new IllegalArgumentException(ex);
		}
    }

}
