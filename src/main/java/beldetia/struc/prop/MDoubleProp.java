/*
 * Wraps a single double as an MProp. The String constructor trims the text before parsing and
 * reports unparsable text as IllegalArgumentException; a null string instead fails with
 * NullPointerException at trim. The value is transient and is serialized by hand as one double.
 * cloneProp and clone both build a new instance holding the same value.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MDoubleProp extends MProp {

    private static final long serialVersionUID = -1221776439131689653L;
    private transient double doubleValue;

    public MDoubleProp(double d){
        super();
        doubleValue = d;
    }

    public MDoubleProp(String buff)
	throws IllegalArgumentException {
        try {
            doubleValue = Double.valueOf(buff.trim());
        } catch(NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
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
        // Boxes a new Double on each call rather than returning a shared object.
        return new Double(doubleValue);
    }

    public final double doubleValue(){
        return doubleValue;
    }

    public String getPropType(){
        return "double";
    }

    public String getPropXSDType(){
        return "double";
    }

    public MProp cloneProp(){
        return new MDoubleProp(doubleValue());
    }

    public Object clone(){
        return cloneProp();
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
        doubleValue = is.readDouble();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        os.writeDouble(doubleValue());
    }

    public boolean equals(Object o) {
        if (o instanceof MDoubleProp) {
            MDoubleProp dp = (MDoubleProp)o;
            if (doubleValue == dp.doubleValue()) {
                return true;
            }
        }
        return false;
    }

    public int hashCode(){
        // Truncates toward zero, so 2.7 and 2.1 both hash to 2 and -0.5 hashes to 0. Values that
        // are equal under == always get the same hash.
        return (int)doubleValue;
    }

    public String toString(){
        return Double.toString(doubleValue);
    }
}
