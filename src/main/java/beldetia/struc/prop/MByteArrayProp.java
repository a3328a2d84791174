/*
 * Holds a byte array as an MProp whose text form is base64: the String constructor decodes it and
 * toString encodes it again, so the two round-trip. The byte[] constructor and cloneProp copy the
 * array. getPropValue and getByteArray hand out the stored array itself, so changes made through
 * them alter this prop. Serialization writes the length and then each byte, and readObject
 * rebuilds the array in that same order.
 */
package beldetia.struc.prop;

import beldetia.common.util.Base64Util;
import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * A byte [] property. Its string form is base64 encoded.
 */
public class MByteArrayProp extends MProp {

    private static final long serialVersionUID = -4046371792715339701L;
    private transient byte[] byteValues;

    public MByteArrayProp(byte [] b){
        // A null array fails here with NullPointerException before anything is stored.
        int l = b.length;
        byteValues = new byte[l];
        System.arraycopy(b, 0, byteValues, 0, l);
    }

    /**
     * Base64 decodes the <code>buff</code> data. The <code>numData</code> argument is not used
     * since the byte length is encoded in the <code>buff</code> argument.
     *
     * @param buff base64 encoded byte data
     * @param numData not used
     * @param type not used
     */
    public MByteArrayProp(String buff, int numData, int type)
	throws IllegalArgumentException {
        try {
            byteValues = Base64Util.decode(buff);
        } catch (IOException e) {
            // Decoding failures surface as IllegalArgumentException wrapping the IOException.
            throw new IllegalArgumentException(e);
        }
    }

    public int getPropArraySize(){
        return byteValues.length;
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
        return byteValues;
    }

    public final byte[] getByteArray(){
        return byteValues;
    }

    public String getPropType(){
        return "byte";
    }

    public String getPropXSDType(){
        return "byte";
    }

    public MProp cloneProp(){
        return new MByteArrayProp(byteValues);
    }

    public Object clone(){
        return cloneProp();
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        int len = is.readInt();
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = is.readByte();
        }

        byteValues = data;
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        byte[] data = byteValues;
        
        // The length has to come first, because readObject reads it to size the array before
        // reading that many bytes.
        os.writeInt(data.length);
        for (int i = 0; i < data.length; i++) {
            os.writeByte(data[i]);
        }
    }

    public boolean equals(Object o) {
        if (o instanceof MByteArrayProp) {
            MByteArrayProp s2 = (MByteArrayProp)o;
            if (Arrays.equals(getByteArray(), s2.getByteArray())) {
                return true;
            }
        }
        return false;
    }

    public int hashCode(){
        // Hashes on length only, which stays consistent with equals, since arrays that are equal
        // under Arrays.equals always have the same length.
        return byteValues.length;
    }

    public String toString(){
        try {        
            return Base64Util.encode(byteValues);
        } catch (IOException e) {
            // Encoding failures are reported the same way as decoding ones, as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
