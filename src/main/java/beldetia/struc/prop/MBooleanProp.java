/*
 * Wraps one boolean as an MProp value, built either from a boolean or from text. For text,
 * Boolean.valueOf maps only a case-insensitive "true" to true and any other non-null string to
 * false. The field is transient, so readObject and writeObject carry it by hand as a single
 * boolean. clone and cloneProp both build a fresh instance holding the same value.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MBooleanProp extends MProp {

    private static final long serialVersionUID = -5366978422380739811L;
    private transient boolean booleanValue;

    public MBooleanProp(boolean flag){
        super();
        booleanValue = flag;
    }

    public MBooleanProp(String buff){
        super();
        // Null is rejected up front here, because Boolean.valueOf would quietly turn it into
        // false.
        if (buff == null)
            throw new NullPointerException(
                "MBooleanProp cannot be created with null argument");
        booleanValue = Boolean.valueOf(buff).booleanValue();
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
        // Hands out the shared Boolean constants rather than allocating new objects.
        return booleanValue ? Boolean.TRUE : Boolean.FALSE;
    }

    public final boolean booleanValue(){
        return booleanValue;
    }

    public String getPropType(){
        return "boolean";
    }

    public String getPropXSDType(){
        return "boolean";
    }

    public MProp cloneProp(){
        return new MBooleanProp(booleanValue);
    }

    public Object clone(){
        return cloneProp();
    }

    private void readObject(ObjectInputStream is) throws
        IOException, ClassNotFoundException {
        booleanValue = is.readBoolean();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        os.writeBoolean(booleanValue);
    }

    public boolean equals(Object o) {
        if (o instanceof MBooleanProp) {
            MBooleanProp bp = (MBooleanProp)o;
            if (bp.booleanValue() == booleanValue())
                return true;
        }
        return false;
    }

    public int hashCode(){
        // Maps true to 0 and false to 1, so props that equals treats as equal always share a hash.
        return booleanValue ? 0 : 1;
    }

    public String toString(){
        return Boolean.toString(booleanValue);
    }
}
