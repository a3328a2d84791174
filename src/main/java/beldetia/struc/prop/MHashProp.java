package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * {@code MProp}erty class to store an Map of {@code MProp}s.
 *
 */
public class MHashProp extends MCollectionProp {

    private static final long	serialVersionUID = 5457649877894058447L;
	private transient ArrayList<String>		propKeys;
	private transient HashMap<String, MProp>	propHash;
	
	public MHashProp() {
		super();
		propKeys = new ArrayList<String>();
		propHash = new HashMap<String, MProp>();
	}
	
	
	/**
	 * Copy constructor to implement deep clone of MHashPropS (used by
	 * cloneCollectionProp()).
	 */
	protected MHashProp(MHashProp prop, Set clonedSet) {
		propKeys = (ArrayList<String>) prop.propKeys.clone();
		propHash = new HashMap<String, MProp>();
		for (int i = 0; i < prop.size(); i++) {
			String key = prop.getKey(i);
			MProp pv = prop.get(i);
			if (pv != null && (clonedSet == null || !clonedSet.contains(pv))) {
				if (pv instanceof MCollectionProp) {
					pv = ((MCollectionProp) pv)
							.cloneCollectionProp(clonedSet);
				} else {
					pv = pv.cloneProp();
				}
			}
			propHash.put(key.toLowerCase(), pv);
		}
	}


    /**
     * @return the number of keys stored in this Hash.
     */
	public int getPropArraySize() {
		return propKeys.size();
	}


	/**
	 * @deprecated not to implement for this class
	 */
	public String convertToString(String type, int mode) {
		return ((MPropHandlerIface) MarvinModule.load("beldetia.marvin.io.MPropHandlerUtil"))
				.convertToString(this, type, mode);
	}
	
    /**
	 * @return a Map of the properties
	 */
    public Object getPropValue() {
	    return propHash;
    }
	
	/**
	 * @return a Map of the properties instead of the opaque Object.
	 */
	public final Map<String, MProp> getMap() {
		return propHash;
	}
	


	/**
	 * @return the number of unique key:values stored in the hash
	 */
	public final int size() {
		return propKeys.size();
	}


	public final String getKey(int i) {
		return propKeys.get(i);
	}


	public final MProp get(int i) {
		return get(propKeys.get(i));
	}


	/**
	 * @param key
	 *            key to search the value of. Case insensitive.
	 * @return the Value of {@code MProp} of the key
	 */
	public final MProp get(String key) {
		return propHash.get(key.toLowerCase());
	}


	/**
	 * @param key
	 *            key to register
	 * @param prop
	 *            MProp of the value
	 */
	public final void put(String key, MProp prop) {
		int oldSize = propHash.size();
		if (prop == null) {
			propHash.remove(key.toLowerCase());
			if (propHash.size() != oldSize) {
				for (int i = 0; i < propKeys.size(); ++i) {
					if (propKeys.get(i).equalsIgnoreCase(key)) {
						propKeys.remove(i);
						break;
					}
				}
			}
		} else {
			propHash.put(key.toLowerCase(), prop);
			if (propHash.size() != oldSize) {
				propKeys.add(key);
			}
		}
	}

	
	/**
	 * @return not key ordered enumeration {@code Set} of {@code MProp}s
	 */
	public Iterator unorderedIterator() {
		return propHash.entrySet().iterator();
	}
	


	public void replace(MProp oldProp, MProp newProp) {
		for (int i = 0; i < size(); i++) {
			String key = getKey(i);
			MProp val = get(i);
			if (val == oldProp) {
				if (newProp != null) {
					propHash.put(key.toLowerCase(), newProp);
				} else {
					propKeys.remove(i);
					propHash.remove(key.toLowerCase());
					i--;
				}
			} else {
				if (val instanceof MCollectionProp) {
					((MCollectionProp) val).replace(oldProp, newProp);
				}
			}
		}
	}


	public String getPropType() {
		return "MHashProp";
	}
	

	public final MCollectionProp cloneCollectionProp(Set clonedSet) {
		return new MHashProp(this, clonedSet);
	}
	
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
			ClassNotFoundException {
		int size = in.readInt();
		propKeys = new ArrayList<String>();
		propHash = new HashMap<String, MProp>();
		for (int i = 0; i < size; i++) {
			String key = in.readUTF();
			MProp mProp = (MProp) in.readObject();
			propKeys.add(key);
			propHash.put(key.toLowerCase(), mProp);
		}
	}
	

	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		int size = size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			String key = getKey(i);
			MProp mProp = get(i);			
			out.writeUTF(key);
			out.writeObject(mProp);
		}
	}


	public boolean equals(Object other) {
		if (other instanceof MHashProp) {
			MHashProp otherHashProp = (MHashProp) other;
			if ((propKeys.equals(otherHashProp.propKeys))
					&& (propHash.equals(otherHashProp.propHash))) {
				return true;
			}
		}
		return false;
	}


	public int hashCode() {
		return size();
	}


	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < size(); ++i) {
			String key = getKey(i);
			MProp prop = get(i);
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append("[");
			buffer.append(key);
			buffer.append("=");
			buffer.append(prop.toString());
			buffer.append("]");
		}
		return buffer.toString();
	}

}
