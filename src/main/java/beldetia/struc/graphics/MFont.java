package beldetia.struc.graphics;

import java.awt.Font;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

/**
 * Wrapper for the <code>AWT</code> <code>Font</code> class.
 * The main reason to have this is font serialization, since the
 * <code>Font</code> objects themselves are not serializable.
 * <code>MFont</code> objects store the family, the style and the
 * size of the font in three fields and lazily instanciates
 * the <code>AWT</code> font instance only when it is needed.
 * <code>MFont</code> can also replace the <code>Font</code>
 * instances in the marvin graphics package, thereby allowing
 * more high-level painting operations, and adding another level of indirection
 * that can be exploited by the <code>MDocument</code> class.
 */
public class MFont implements Serializable,Cloneable {
    private static final long serialVersionUID = -7769715209509613515L;
    /**
     * Maps lower-case family names to the name passed to the AWT Font constructor. A family
     * without an entry is passed unchanged.
     */
    private static final Properties FONT_FAMILY_HASH;
    private static final HashMap<String,Integer> STYLE_HASH;

    /**
     * The constant for the plain text style: 0.
     */
    public static final int PLAIN       = 0;
    /**
     * The constant for the bold text style: 1.
     */
    public static final int BOLD        = 1;
    /**
     * The constant for the italic text style: 2.
     */
    public static final int ITALIC      = 2;

    static {
        FONT_FAMILY_HASH = new Properties();
        String JAVA_VERSION     = System.getProperty("java.version");
        String OS_NAME          = System.getProperty("os.name");
        String VENDOR           = System.getProperty("java.vendor");
        boolean IS_NETSCAPE     = VENDOR.equals("Netscape Communications Corporation");
        boolean IS_JDK10        = JAVA_VERSION.startsWith("1.0");
        boolean IS_JDK112       = IS_NETSCAPE && JAVA_VERSION.equals("1.1.2");
        boolean IS_MRJ115       = IS_NETSCAPE && JAVA_VERSION.equals("1.1.5") && OS_NAME.equals("Mac OS");
        boolean NEWLAYOUTDEV    = IS_JDK10 || IS_JDK112 || IS_MRJ115;
        // Only the runtimes detected above get the sansserif substitute. On every other runtime
        // the table stays empty.
        if (NEWLAYOUTDEV) {
            FONT_FAMILY_HASH.put("sansserif", "Helvetica");
        }

        HashMap<String,Integer> h = new HashMap<String,Integer>();
        // The empty key lets a definition such as Impact--27 parse. The text between two adjacent
        // dashes is the empty style, which is read as PLAIN.
        h.put("",Integer.valueOf(PLAIN));
        h.put("PLAIN",Integer.valueOf(PLAIN));
        h.put("BOLD",Integer.valueOf(BOLD));
        h.put("ITALIC",Integer.valueOf(ITALIC));
        // BOLDITALIC is what getString writes for BOLD|ITALIC (3), so that output parses back.
        h.put("BOLDITALIC",Integer.valueOf(BOLD|ITALIC));
        STYLE_HASH = h;
    }


    /**
     * All fields are transient. writeObject and readObject carry the family, style and size, and
     * the AWT font is rebuilt lazily after reading.
     */
    private transient String theFamily;
    private transient short theStyle;
    private transient double theSize;
    private transient Font awtFont;

    /**
     * Constructs an <code>MFont</code> instance with the given
     * family/style/size properties.
     *
     * @param family The family of the font.
     * @param style The style of the font.
     * @param size The size of the font.
     */
    public MFont(String family,int style,double size) {
        theFamily = family;
        theStyle = (short)style;
        theSize = size;
        awtFont = null;
    }

    /**
     * Constructs an <code>MFont</code> instance from its string
     * representation. Examples for valid font definitions:
     * <ul>
     *  <li><code>Dialog-PLAIN-20</code></li>
     *  <li><code>Serif-BOLD-20</code></li>
     *  <li><code>Impact--27</code></li>
     *  <li><code>MyFont-ITAlIC-20</code></li>
     * </ul>
     *
     * @param fontDef the font definition.
     * @exception IllegalArgumentException The font definition
     * does not contain a valid family name, style name, or
     * font size.
     */
    public MFont(String fontDef) throws IllegalArgumentException {
        String family = null;
        int style = 0;
        int sizePos = -1;
        // The first dash pair whose enclosed text is a known style wins, so a family may contain
        // dashes. Example: for Sans-Serif-BOLD-12, SERIF is tried first and is not a style. BOLD
        // matches next, giving family Sans-Serif, style 1 and size 12.
        for (int i = 0;i < fontDef.length();i++) {
            if (fontDef.charAt(i) != '-') {
                continue;
            }
            int j = fontDef.indexOf('-',i+1);
            // indexOf returns -1 when there is no later dash; any dash it does find lies after i.
            if (j <= i) {
                continue;
            }
            // Upper-casing makes style names case-insensitive, as in ITAlIC.
            String s = fontDef.substring(i+1,j).toUpperCase();
            Integer x = STYLE_HASH.get(s);
            if (x != null) {
                family = fontDef.substring(0,i).trim();
                style = x.intValue();
                sizePos = j+1;
                break;
            }
        }
        // A missing style also leaves family null, so that case is reported as an invalid family.
        // A blank family, as in -BOLD-12, fails here too.
        if (family == null || family.length() == 0) {
            throw new IllegalArgumentException("font definition "+fontDef+
                                               " does not contain a "+
                                               "valid family name");
        }
        if (sizePos < 0) {
            throw new IllegalArgumentException("font definition "+fontDef+
                                               " does not contain a "+
                                               "valid style");
        }
        double size;
        try {
            // Everything after the second dash must parse as a double. So 12.5 is accepted, while
            // an empty suffix or one like 12-x throws.
            size = Double.valueOf(fontDef.substring(sizePos));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("font definition "+fontDef+
                                               " does not contain a "+
                                               "valid size");
        }
        theFamily = family;
        theStyle = (short)style;
        theSize = size;
        awtFont = null;
    }

    /**
     * Constructs a copy of the given <code>MFont</code> instance.
     * @param f the font to copy
     */
    public MFont(MFont f) {
        theFamily = f.theFamily;
        theStyle = f.theStyle;
        theSize = f.theSize;
        // The copy shares the cached AWT font; a new one is built only while the field is null.
        awtFont = f.awtFont;
    }

    public MFont(Font awtFont) {
        this.theFamily = awtFont.getFamily();
        // AWT Font.PLAIN, BOLD and ITALIC have the same values (0, 1, 2) as the constants here.
        theStyle = (short)awtFont.getStyle();
        theSize = awtFont.getSize2D();
        this.awtFont = awtFont;
    }

    /**
     * Returns the family of the font.
     * @return the family of the font.
     */
    public String getFamily() {
        return theFamily;
    }

    /**
     * Returns the style of the font. The syle is a bitwise OR of
     * the values <code>PLAIN</code>,<code>BOLD</code>, and
     * <code>ITALIC</code>.
     * @return the style of the font.
     */
    public int getStyle() {
        return theStyle;
    }

    /**
     * Returns the size of the font. 
     * @return the size of the font.
     */
    public double getSizeDouble() {
        return theSize;
    }

    /**
     * Returns whether the font is bold.
     * @return true iff the font is bold. 
     */
    public boolean isBold() {
        return (theStyle&BOLD) != 0;
    }

    /**
     * Returns whether the font is italic.
     * @return true iff the font is italic. 
     */
    public boolean isItalic() {
        return (theStyle&ITALIC) != 0;
    }

    /** Returns an AWT <code>java.awt.Font</code> instance associated with
     * this <code>MFont</code> instance. The associated
     * <code>Font</code> object is lazily created on the first call
     * and then cached in a field of this <code>MFont</code> instance.
     *
     * @return the <code>Font</code> instance associated with this
     * font description.
     */
    public Font getAWTFont() {
        Font f = awtFont;
        if (f == null) {
            String family = FONT_FAMILY_HASH.getProperty(theFamily.toLowerCase());
            if (family == null) {
            	family = theFamily;
            }
            // The Font constructor takes an int size, so deriveFont restores the fractional size.
            // For example, 12.5 becomes 12 and then 12.5 again.
            f = new Font(family,theStyle,(int) theSize);
            f = f.deriveFont((float)theSize);
            awtFont = f;
        }
        return f;
    }

    /** Returns an AWT <code>java.awt.Font</code> instance associated with
     * this <code>MFont</code> instance, scaled by the given zoom factor.
     * If no AWT font has been cached yet, the unscaled font is created
     * and cached in a field of this <code>MFont</code> instance;
     * the scaled font is then derived from it.
     *
     * @param zoom the scaling factor.
     * @return the scaled <code>Font</code> instance.
     */
    public Font getScaledAWTFont(Float zoom) {
        Font f = awtFont;
        if (f == null) {
            String family = FONT_FAMILY_HASH.getProperty(theFamily.toLowerCase());
            if (family == null) {
            	family = theFamily;
            }
            f = new Font(family,theStyle,(int) theSize);
            // zoom is unboxed here, so a null zoom throws NullPointerException. Size 12 with zoom
            // 1.5 gives 18.
            awtFont = f.deriveFont((float)theSize);
            f = f.deriveFont((float)theSize*zoom);
        } else {
        	f = awtFont.deriveFont((float)theSize*zoom);        	
        }
        return f;
    }    
    
    /**
     * Builds a definition that the string constructor accepts, e.g. Serif-BOLDITALIC-12 or
     * Dialog-PLAIN-12.5. Style bits other than BOLD and ITALIC are not written.
     */
    public String getString() {
        StringBuilder b = new StringBuilder(getFamily());
        b.append('-');
        
        int style = getStyle();
        if (style == PLAIN) {
            b.append("PLAIN");
        }
        else {
            if ((style & BOLD) != 0) {
                b.append("BOLD");
            }
            if ((style & ITALIC) != 0) {
                b.append("ITALIC");
            }
        }
        b.append('-');
        b.append(sizeToString(getSizeDouble()));
        
        return b.toString();
    }
    
    /**
     * Indicates whether another object is equal to this one.
     * An <code>MFont</code> object is equal to another object
     * iff the other object is also an <code>MFont</code>
     * instance, and the family (string.equals), style (==),
     * and size (==) of the two objects are equal.
     *
     * @param object the reference object with which to compare.
     * @return true iff the two objects are equal.
     */
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null || !(object instanceof MFont)) {
            return false;
        }
        MFont f = (MFont) object;
        return (getFamily().equals(f.getFamily()) &&
                getStyle() == f.getStyle() &&
                getSizeDouble() == f.getSizeDouble());
    }

    /**
     * The hash code of the MFont object. This is a simple
     * function of the style and the length of the family name.
     * @return the hash code.
     */
    public int hashCode() {
        // Equal fonts always share style and family length, so this agrees with equals. Fonts that
        // differ only in size get the same hash.
        return getStyle()+getFamily().length();
    }

    /**
     * An optimized version of the standard <code>clone()</code> method.
     * @return the clone of this object.
     */
    public MFont cloneMFont() {
        return new MFont(this);
    }

    /**
     * Returns the clone of the <code>MFont</code> instance.
     * @return the clone of this font object. The clone object is an
     * <code>MFont</code> object, constructed by the {@link #cloneMFont()}
     * method.
     */
    public Object clone() {
        return cloneMFont();
    }

    /**
     * Integral values within int range print without a fraction. For example, 20.0 gives 20, 20.5
     * gives 20.5 and 1e12 gives 1.0E12.
     */
    public static String sizeToString(double i) {
        double j = Math.round(i);
        return (i != j || j < Integer.MIN_VALUE || j > Integer.MAX_VALUE) ?
            String.valueOf(i) : String.valueOf((int)j);
    }
    
    /**
     * Returns the string representation of this element:
     * the family, the size and the style separated by spaces.
     * @return string representation of the font.
     */
    public String toString() {
        return getFamily()+" "+getSizeDouble()+" "+getStyle();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int revision = 0;

        // The leading revision byte lets readObject reject streams from later revisions. The
        // fields must be read back in this order.
        out.writeByte(revision);
        out.writeUTF(theFamily);
        out.writeShort(theStyle);
        out.writeDouble(theSize);
    }

    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {

        int revision = in.readByte();

        switch (revision) {
        // Revision 0 and any negative value are read with the revision 0 layout.
        default:
            if (revision > 0) {
                throw new IOException("Cannot deserialize font wrapper "+
                                      "object with future version ("+
                                      revision+")");
            }
            theFamily = in.readUTF();
            theStyle = in.readShort();
            theSize = in.readDouble();
            break;
        }
    }
}
