/*
 * Holds a font description as an MProp by wrapping it in an MFont, which every constructor creates
 * anew from its Font, MFont or String argument. Its text form is the MFont string, returned by
 * both getPropValue and toString. The MFont field is transient. writeObject writes, as UTF, the
 * string produced by the handler that MarvinModule loads, and readObject rebuilds the MFont from
 * that string. Serialization therefore depends on that module being loadable.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;
import beldetia.struc.graphics.MFont;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MFontProp extends MProp {

    private transient MFont fontValue;
    static final long serialVersionUID = 2369581307328116455L;

    public MFontProp(Font newFont) {        
        super();
        // Only the Font constructor checks for null up front; the other two pass their argument
        // straight to MFont.
        if (newFont == null)
            throw new NullPointerException(
                "MFontProp cannot be created with null argument.");
        fontValue = new MFont(newFont);
    }

    public MFontProp(String buff) {
        super();
        fontValue = new MFont(buff);
    }
    
    public MFontProp(MFont newFont) {    
        super();
        fontValue = new MFont(newFont);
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

    /**
     * Returns the MFont structure which is the property value
     * @return the MFont property
     */
    public MFont getFont() {
        return fontValue;
    }

    /**
     * Returns the string form of the MFont property value
     * @return the property string
     */
    public Object getPropValue() {
        return fontValue.getString();
    }
    
    public String getPropType() {
        return "mfont";
    }
    
    public String getPropXSDType(){
        return "mfont";
    }

    public MProp cloneProp() {
        // Goes through the MFont(MFont) constructor, so the clone wraps a new MFont built from the
        // current one.
        return new MFontProp(fontValue);
    }

    private void readObject(ObjectInputStream is) throws IOException,
	ClassNotFoundException {
        String buff = is.readUTF();
        fontValue = new MFont(buff);
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        // A null mapping name is passed, and readObject feeds whatever string comes back into
        // MFont(String).
        os.writeUTF(((MPropHandlerIface)MarvinModule.load
                    ("beldetia.marvin.io.MPropHandlerUtil")).convertToString(this, null));
    }

    public boolean equals(Object o) {
        if (o instanceof MFontProp) {
            MFontProp fp = (MFontProp)o;
            // Both equality and the hash delegate to MFont.
            if (fontValue.equals(fp.getFont())) {
                return true;
            }
        }
        return false;
    }

    public int hashCode(){
        return fontValue.hashCode();        
    }

    public String toString(){
        return fontValue.getString();
    }
}
