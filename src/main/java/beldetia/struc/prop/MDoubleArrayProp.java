/*
 * Holds an array of doubles as an MProp, built from a double[] (which is copied) or parsed from
 * delimited text. The text constructor reads either every token or exactly numData tokens.
 * toString writes the values separated by single spaces, a form the default whitespace tokenizer
 * reads back. The array field is transient: writeObject stores the length and then each double,
 * and readObject reads them back in that order. getPropValue and getDoubleArray return the stored
 * array, not a copy.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

public class MDoubleArrayProp extends MProp {

    private static final long serialVersionUID = -5670039985685584647L;
    private transient double[] doubleValues;


    public MDoubleArrayProp(double [] ds){
        int l = ds.length;
        doubleValues = new double[l];
        System.arraycopy(ds, 0, doubleValues, 0, l);
    }

    /**
     * @param numData if negative, reads all the data.
     * @param separator ascii value if separator char is single, -1 otherwise.
     *
     * @exception IllegalArgumentException if some data could not be parsed
     */
    public MDoubleArrayProp(String buff, int numData, int separator)
	throws IllegalArgumentException {
        // A separator of -1 splits on space, tab, CR and LF. Any other value is cast to a char and
        // becomes the only delimiter, so 44 splits on commas.
        StringTokenizer tok =
            new StringTokenizer(buff, (separator != -1 ?
				 String.valueOf((char)separator) :
				 " \t\r\n"));

        try {
            double[] data;
            // With a negative count the buffer starts at 16 slots and doubles whenever it is full,
            // then is trimmed. For 20 tokens it grows to 32 on the 17th token and is trimmed back
            // to 20; an empty string yields a length-0 array.
            if (numData < 0) {
                // read all data
                data = new double[16];
		int cnt = 0;
		while (tok.hasMoreTokens()) {
		    if (cnt == data.length) {
			// out of space, increase size
			double[] newdata = new double[data.length << 1];
			System.arraycopy(data, 0, newdata, 0, cnt);
			data = newdata;
		    }
                    data[cnt++] = Double.valueOf(tok.nextToken());
		}
		if (cnt != data.length) {
		    // trim array if needed
		    double[] newdata = new double[cnt];
		    System.arraycopy(data, 0, newdata, 0, cnt);
		    data = newdata;
		}
            } else {
                data = new double[numData];
                // Exactly numData tokens are parsed and any extra tokens are ignored. Too few
                // tokens make nextToken throw NoSuchElementException, which is not wrapped.
                for (int i = 0; i < numData; i++) {
                    data[i] = Double.valueOf(tok.nextToken());
                }
            }

            doubleValues = data;
        } catch(NumberFormatException ex) {
            // Only number-format errors are converted to IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
    }

    public int getPropArraySize(){
        return doubleValues.length;
    }

    /**
     * @deprecated
     */
    public String convertToString(String mappingname, int type){
        MPropHandlerIface handler =
            (MPropHandlerIface) MarvinModule.load
                ("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, mappingname);
    }

    public Object getPropValue(){
        return doubleValues;
    }

    public final double[] getDoubleArray(){
        return doubleValues;
    }

    public String getPropType(){
        return "double";
    }

    public String getPropXSDType(){
        return "double";
    }


    public MProp cloneProp(){
        return new MDoubleArrayProp(doubleValues);
    }

    public Object clone(){
        return cloneProp();
    }

    private void readObject(ObjectInputStream is) throws
    IOException, ClassNotFoundException {
        // The length read first sizes the array, matching the order writeObject uses.
        int len = is.readInt();
        double[] data = new double[len];
        for (int i = 0; i < len; i++) {
            data[i] = is.readDouble();
        }

        doubleValues = data;
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        double[] data = doubleValues;
        os.writeInt(data.length);
        for (int i = 0; i < data.length; i++) {
            os.writeDouble(data[i]);
        }
    }

    public boolean equals(Object o) {
        if (o instanceof MDoubleArrayProp) {
            MDoubleArrayProp dp = (MDoubleArrayProp)o;
            if (Arrays.equals(getDoubleArray(), dp.getDoubleArray())) {
                return true;
            }
        }
        return false;
    }

    public int hashCode(){
        // Hashes on length only, consistent with equals, since Arrays.equals requires equal
        // lengths.
        return getPropArraySize();
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < doubleValues.length; i++) {
            // Spaces go only between values, so a single value has no separator and an empty array
            // gives an empty string.
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(doubleValues[i]);
        }
        return sb.toString();

    }

}
