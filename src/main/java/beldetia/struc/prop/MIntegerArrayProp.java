package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * {@code MProp}erty class to encapsulate an array of integers.
 *
 */
public class MIntegerArrayProp extends MProp {

    private static final long   serialVersionUID = 6651869314046996057L;
	private transient int []	intValues;


	public MIntegerArrayProp(int[] intValues) {
		super();
		int len = intValues.length;
		this.intValues = new int[len];
		System.arraycopy(intValues, 0, this.intValues, 0, len);
	}


	/**
	 * @param numbers string with numbers separated by sep
	 * @param size numbers of integers to parse, or -1 if this number is unknown
	 * @param sep the separator character, or -1 to separate by whitespace
	 * @throws IllegalArgumentException if a token is not an integer
	 */
	public MIntegerArrayProp(String numbers, int size, int sep)
			throws IllegalArgumentException {
		super();
		StringTokenizer st = new StringTokenizer(numbers,
				sep != -1 ? String.valueOf((char) sep) : " \t\r\n");
		try {
			if (size >= 0) {
				int[] a = new int[size];
				int i = 0;
				while (i < size) {
					a[i] = Integer.parseInt(st.nextToken());
					i++;
				}
				intValues = a;
			} else {
				int[] a = new int[16];
				int i = 0;
				while (st.hasMoreTokens()) {
					if (i == a.length) {
						int[] b = new int[a.length * 2];
						System.arraycopy(a, 0, b, 0, i);
						a = b;
					}
					a[i] = Integer.parseInt(st.nextToken());
					i++;
				}
				if (i != a.length) {
					int[] b = new int[i];
					System.arraycopy(a, 0, b, 0, i);
					a = b;
				}
				intValues = a;
			}
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException(ex);
		}
	}


	public int getPropArraySize() {
		return intValues.length;
	}


	/**
	 * @deprecated Not to use.
	 */
	public String convertToString(String type, int mode) {
		return ((MPropHandlerIface) MarvinModule
				.load("beldetia.marvin.io.MPropHandlerUtil")).
					convertToString(this, type);
	}


    /**
     * @return the internal array, not a copy
     */
	public Object getPropValue() {
		return intValues;
	}


	/**
	 * @return the internal array, not a copy
	 */
	public final int[] getIntArray() {
		return intValues;
	}


	public String getPropType() {
		return "integer";
	}
	
	public String getPropXSDType() {
		return "integer";
	}

	public MProp cloneProp() {
		return new MIntegerArrayProp(intValues);
	}

	public Object clone() {
		return cloneProp();
	}
	

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
			ClassNotFoundException {
		int size = in.readInt();
		int[] a = new int[size];
		for (int i = 0; i < size; i++) {
			a[i] = in.readInt();
		}
		intValues = a;
	}
	

	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		int[] a = intValues;
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}


	public boolean equals(Object other) {
		if (other instanceof MIntegerArrayProp) {
			MIntegerArrayProp otherIntArrayProp = (MIntegerArrayProp) other;
			if ((Arrays.equals(intValues, otherIntArrayProp.intValues))) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * @return the size of the array
     */
    public int hashCode() {
    	return getPropArraySize();
    }


	public String toString() {
		StringBuffer buf  = new StringBuffer();
		for (int i = 0; i<intValues.length; i++) {
			if (i > 0) {
				buf.append(' ');
			}
			buf.append(intValues[i]);
		}
		return buf.toString();
    }


}
