/*
 * Describes a character encoding by name, bytes per unit, byte order, optional byte-order mark and
 * fallback decoder name, and guesses the encoding of a byte buffer. The static initializer
 * registers shared instances in a name map and then picks DEFAULT. forName returns a registered
 * instance, with its byte-pattern Recognizer, when the canonical name is known, and a bare
 * instance otherwise. recognize first looks for a BOM, then runs candidate Recognizers through
 * scanSingleByteFlags or scanUtf16Flags, which return OR-ed T_ flags, and picks the first
 * candidate whose flags fit. convert decodes through the String constructor, dropping a BOM at
 * offset 0, and writeExternal and readExternal store every field except the Recognizer.
 */
package beldetia.marvin.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * In addition to {@link java.nio.charset.Charset} this class supports 
 * some extra features. It recognises the character encoding of some well known text files.
 */
public final class Encoding implements Externalizable {

    /**
     * The default encoding of the system
     */
    public static final Encoding DEFAULT;
    
    /**
     * Result bits of the scan methods, OR-ed together: T_FAIL marks a rejected unit, T_NONASCII a
     * unit outside plain ASCII, and T_MULTIBYTE a matched multi-byte sequence or, for UTF-16
     * scans, a won byte-order vote.
     */
    private static final int T_FAIL = 1;
    private static final int T_NONASCII = 2;
    private static final int T_MULTIBYTE = 4;
    
    /**
     * Registered encodings keyed by their own name and filled by the static initializer. Static
     * fields initialize in textual order, so this map must be declared before the static block
     * that fills it.
     */
    private static final Map<String, Encoding> NAME_ENCODING_MAP = new HashMap<String, Encoding>();
    
    /**
     * Pattern strings use space-separated tokens, each a hex byte or an inclusive hex range. In
     * the two-byte forms each comma-separated part gives the allowed values at one position of a
     * unit, so '00,20-7e' accepts a zero byte followed by a byte from 20 to 7e.
     */
    private static final String ASCII = "09 0a 0d 20-7e";
    private static final String UTF16BE_ASCII = "00,09 00,0a 00,0d 00,20-7e";
    private static final String UTF16LE_ASCII = "09,00 0a,00 0d,00 20-7e,00";
    /**
     * The ASCII recognizer decides T_NONASCII for single bytes. The two UTF-16 ASCII recognizers
     * allow no single bytes, so their next returns 2 for an ASCII unit in that byte order and 0
     * otherwise.
     */
    private static final Recognizer ASCII_RECOGNIZER = new Recognizer(ASCII);
    private static final Recognizer UTF16BE_ASCII_RECOGNIZER = new Recognizer("", UTF16BE_ASCII);
    private static final Recognizer UTF16LE_ASCII_RECOGNIZER = new Recognizer("", UTF16LE_ASCII);
    private static final Recognizer ISO8859_RECOGNIZER = new Recognizer("09 0a 0d 20-7e a0-ff");
    
    /**
     * Arguments are name, bytes per unit, byte order, BOM, fallback name and recognizer. UTF-8
     * carries a BOM but no fallback. Its multi-byte tokens are tried in order, so a pair such as
     * c3 a9 matches 'c2-df,80-bf' and counts as one two-byte unit.
     */
    private static final Encoding UTF8 = new Encoding("UTF-8", 1, null, new byte[] {(byte)0xef, (byte)0xbb, (byte)0xbf}, null, 
    		new Recognizer(ASCII, 
    				"c2-df,80-bf "+
    				"e0-ef,80-bf,80-bf "+
    				"f0-f7,80-bf,80-bf,80-bf "+
    				"f8-fb,80-bf,80-bf,80-bf,80-bf "+
    				"fc-fd,80-bf,80-bf,80-bf,80-bf,80-bf"
    		));
    
    private static final Encoding ISO8859_1  = new Encoding("ISO-8859-1" , 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_2  = new Encoding("ISO-8859-2" , 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_3  = new Encoding("ISO-8859-3" , 1, null, null, null, new Recognizer("01-7f a0-a4 a6-ad af-bd bf-c2 c4-cf d1-e2 e4-ef f1-ff"));
    private static final Encoding ISO8859_4  = new Encoding("ISO-8859-4" , 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_5  = new Encoding("ISO-8859-5" , 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_6  = new Encoding("ISO-8859-6" , 1, null, null, null, new Recognizer("01-7f a0 a4 ac ad bb bf c1-da e0-f2"));
    private static final Encoding ISO8859_7  = new Encoding("ISO-8859-7" , 1, null, null, null, new Recognizer("01-7f a0-ad af-d1 d3-f2"));
    private static final Encoding ISO8859_8  = new Encoding("ISO-8859-8" , 1, null, null, null, new Recognizer("01-7f a0 a2-be df-fa fd fe"));
    private static final Encoding ISO8859_9  = new Encoding("ISO-8859-9" , 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_10 = new Encoding("ISO-8859-10", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_11 = new Encoding("ISO-8859-11", 1, null, null, null, new Recognizer("01-7f a0-da df-fb"));
    private static final Encoding ISO8859_12 = new Encoding("ISO-8859-12", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_13 = new Encoding("ISO-8859-13", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_14 = new Encoding("ISO-8859-14", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_15 = new Encoding("ISO-8859-15", 1, null, null, null, ISO8859_RECOGNIZER);
    private static final Encoding ISO8859_16 = new Encoding("ISO-8859-16", 1, null, null, null, ISO8859_RECOGNIZER);
    
    private static final Encoding WINDOWS1250 = new Encoding("windows-1250", 1, null, null, null, new Recognizer("09 0a 0d 20-7e 80 82 84-87 89-8f 91-97 99-ff"));
    private static final Encoding WINDOWS1251 = new Encoding("windows-1251", 1, null, null, null, new Recognizer("09 0a 0d 20-7e 80-97 99-ff"));
    private static final Encoding WINDOWS1252 = new Encoding("windows-1252", 1, null, null, null, new Recognizer("09 0a 0d 20-7e 80 82-8c 8e 91-9c 9e-ff"));
    private static final Encoding WINDOWS1253 = new Encoding("windows-1253", 1, null, null, null, new Recognizer("09 0a 0d 20-7e 80 82-87 89 8b 91-97 99 9b a0-a9 ab-d1 d3-fe"));
    private static final Encoding WINDOWS1254 = new Encoding("windows-1254", 1, null, null, null, new Recognizer("09 0a 0d 20-7e 80 82-8c 91-9c 9f-ff"));
    private static final Encoding WINDOWS1255 = new Encoding("windows-1255", 1, null, null, null, new Recognizer("09 0a 0d 20-7e 80 82-89 8b 91-99 9b a0-c9 cb-d8 e0-fa fd fe"));
    private static final Encoding WINDOWS1256 = new Encoding("windows-1256", 1, null, null, null, new Recognizer("09 0a 0d 20-7e 80-ff"));
    private static final Encoding WINDOWS1257 = new Encoding("windows-1257", 1, null, null, null, new Recognizer("09 0a 0d 20-7e 80 82 84-87 89 8b 8d-8f 91-97 99 9b 9d 9e a0 a2-a4 a6-ff"));
    private static final Encoding WINDOWS1258 = new Encoding("windows-1258", 1, null, null, null, new Recognizer("09 0a 0d 20-7e 80 82-89 8b 8c 91-99 9b 9c 9f-ff"));
    
    /**
     * Multi-byte sequences are tried before the single-byte set, so for EUC-JP a pair such as b0
     * a1 is read as one two-byte unit instead of being rejected as two bytes outside the
     * single-byte set.
     */
    private static final Encoding EUC_JP = new Encoding("EUC-JP", 1, null, null, null, new Recognizer("09 0a 0d 20-7e", 
            "a1-fe,a1-fe "+
            "8e,a1-df "+
            "8f,a1-fe,a1-fe"
    ));
    
    private static final Encoding Shift_JIS = new Encoding("Shift_JIS", 1, null, null, null, new Recognizer("09 0a 0d 20-7e", 
    		"81-9f,40-7e "+
    		"81-9f,80-fc "+
    		"e0-ef,40-7e "+
    		"e0-ef,80-fc"
    ));
    
    /**
     * The UTF-16 recognizers allow no single bytes, so every accepted unit is one of the listed
     * two- or four-byte sequences.
     */
    private static final Encoding UTF16BE = new Encoding("UTF-16BE", 2, ByteOrder.BIG_ENDIAN   , null                , null, 
    		new Recognizer("", "00,09 00,0a 00,0d 00,20-7e "+"01-d7,00-ff dc-fd,00-ff "+"fe,00-fe "+"d8-db,00-ff,dc-df,00-ff"));
    /**
     * Same byte order as UTF16BE, but named UTF-16 with the BOM fe ff and no recognizer; convert
     * decodes it with the UTF-16BE fallback once the bytes no longer start with the BOM. These BOM
     * variants are not registered, so inside this class only recognizeByBOM hands them out.
     */
    private static final Encoding UTF16BE_WITH_BOM = new Encoding("UTF-16",   2, ByteOrder.BIG_ENDIAN   , new byte[] {(byte)0xfe, (byte)0xff}, UTF16BE.name(), null);
    
    private static final Encoding UTF16LE = new Encoding("UTF-16LE", 2, ByteOrder.LITTLE_ENDIAN, null                , null, 
    		new Recognizer("", "09,00 0a,00 0d,00 20-7e,00 "+"00-ff,01-d7 00-ff,dc-fd 00-fe,fe 00-ff,d8-db,00-ff,dc-df"));
    private static final Encoding UTF16LE_WITH_BOM = new Encoding("UTF-16",   2, ByteOrder.LITTLE_ENDIAN, new byte[] {(byte)0xff, (byte)0xfe}, UTF16LE.name(), null);
    
    /**
     * The UTF-32 entries have no recognizer, so recognize can return a UTF-32 encoding only
     * through a BOM.
     */
    private static final Encoding UTF32BE = new Encoding("UTF-32BE", 4, ByteOrder.BIG_ENDIAN);
    private static final Encoding UTF32BE_WITH_BOM = new Encoding("UTF-32", 4, ByteOrder.BIG_ENDIAN, new byte[] {0, 0, (byte)0xfe, (byte)0xff}, UTF32BE.name(), null);
    
    private static final Encoding UTF32LE = new Encoding("UTF-32LE", 4, ByteOrder.LITTLE_ENDIAN);
    private static final Encoding UTF32LE_WITH_BOM = new Encoding("UTF-32", 4, ByteOrder.LITTLE_ENDIAN, new byte[] {(byte)0xff, (byte)0xfe, 0, 0}, UTF32LE.name(), null);
    
    /**
     * recognizer stays null for the BOM variants, the UTF-32 entries, instances built by forName
     * for unregistered names, and deserialized instances.
     */
    private String name;
    private int wordSize;
    private ByteOrder byteOrder;
    /**
     * Private copy of the byte-order mark, or null when the encoding has none.
     */
    private byte[] bom;
    /**
     * Charset name used by convert when the bytes being decoded do not start with the BOM.
     */
    private String fallbackName;
    private Recognizer recognizer;
    
    static {
        // Registration must come before DEFAULT is resolved below. forName consults the map, and
        // only a registered name comes back with the recognizer that recognize requires of
        // DEFAULT.
        registerEncoding(UTF8);
        
        registerEncoding(ISO8859_1);
        registerEncoding(ISO8859_2);
        registerEncoding(ISO8859_3);
        registerEncoding(ISO8859_4);
        registerEncoding(ISO8859_5);
        registerEncoding(ISO8859_6);
        registerEncoding(ISO8859_7);
        registerEncoding(ISO8859_8);
        registerEncoding(ISO8859_9);
        registerEncoding(ISO8859_10);
        registerEncoding(ISO8859_11);
        registerEncoding(ISO8859_12);
        registerEncoding(ISO8859_13);
        registerEncoding(ISO8859_14);
        registerEncoding(ISO8859_15);
        registerEncoding(ISO8859_16);
        
        registerEncoding(WINDOWS1250);
        registerEncoding(WINDOWS1251);
        registerEncoding(WINDOWS1252);
        registerEncoding(WINDOWS1253);
        registerEncoding(WINDOWS1254);
        registerEncoding(WINDOWS1255);
        registerEncoding(WINDOWS1256);
        registerEncoding(WINDOWS1257);
        registerEncoding(WINDOWS1258);
        
        registerEncoding(UTF16BE);
        registerEncoding(UTF16LE);
        
        registerEncoding(UTF32BE);
        registerEncoding(UTF32LE);
        
        String defaultEncoding = null;
        
        // trying to get the default via Charset.defaultCharset, called reflectively
        try {
            // Any failure of this reflective call, including a missing method, is swallowed and
            // leaves defaultEncoding null, so the system property is tried next. Null parameter
            // types and null arguments make it a no-argument static call.
            Class<Charset> charsetClass = Charset.class;
            Method defaultCharset = charsetClass.getMethod("defaultCharset", (Class<?>[])null);
            Charset charset = (Charset)defaultCharset.invoke(null, (Object[])null);
            defaultEncoding = charset.name();
        } catch (Throwable e) {
            // ignored
        }
        
        if (defaultEncoding == null) {
            try {
                // If reading the property is forbidden, UTF-8 is assumed instead.
                defaultEncoding = System.getProperty("file.encoding");
            } catch (SecurityException ignored) {
                defaultEncoding = "UTF-8";
            }
        }
        
        // Lookup errors are rethrown as RuntimeException from the static initializer, so the class
        // cannot be initialized at all.
        try {
            DEFAULT = forName(defaultEncoding);
        } catch (UnsupportedCharsetException e) {
            throw new RuntimeException("The default system encoding \"" + defaultEncoding + "\" is unsupported");
        } catch (IllegalCharsetNameException e) {
            throw new RuntimeException("The default system encoding name \"" + defaultEncoding + "\" is illegal");
        }
    }
    
    /**
     * Creates an encoding without BOM, fallback name or recognizer.
     */
    public Encoding(String name, int wordSize, ByteOrder byteOrder) {
        this(name, wordSize, byteOrder, null, null, null);
    }
    
    /**
     * The BOM array is copied, so later changes to the caller's array do not reach this instance;
     * a null name is rejected at once.
     */
    private Encoding(String name, int wordSize, ByteOrder byteOrder, byte[] bom, String fallbackName, Recognizer recognizer) {
        if (name == null) {
            throw new NullPointerException("null Encoding name specified");
        }
        this.name = name;
        this.wordSize = wordSize;
        this.byteOrder = byteOrder;
        if (bom != null) {
            this.bom = new byte[bom.length];
            System.arraycopy(bom, 0, this.bom, 0, bom.length);
        } else {
            this.bom = null;
        }
        this.fallbackName = fallbackName;
        this.recognizer = recognizer;
    }
    
    /**
     * Externalizable deserialization needs this no-argument constructor; every field keeps its
     * default value until readExternal fills it.
     */
    public Encoding() {
        
    }
    
    /**
     * Returns an <code>Encoding</code> by it's given <code>name</code>.
     * 
     * @param name
     * @return the encoding or <code>null</code> if <code>name</code> is null or the empty string.
     * @throws IllegalCharsetNameException If the given encoding name is illegal
     * @throws UnsupportedCharsetException If the named encoding is not supported
     */
    public static Encoding forName(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        // Canonicalizing first lets aliases find the shared instance, e.g. 'UTF8' becomes 'UTF-8'
        // and returns the registered UTF8 object. Charset errors propagate unchanged.
        String cn = canonicalName(name);
        
        Encoding encoding = NAME_ENCODING_MAP.get(cn);
        if (encoding != null) {
            return encoding;
        }
        
        // UTF-16 and UTF-32 are not in the map, so they get fresh instances with the right unit
        // size but no byte order; any other unregistered name gets unit size 1.
        if (cn.equals("UTF-16")) {
            return new Encoding(cn, 2, null);
        }
        
        if (cn.equals("UTF-32")) {
            return new Encoding(cn, 4, null);
        }
        
        return new Encoding(cn, 1, null);
    }
    
    /**
     * Tries to recognize the encoding of the text pointed by <code>buf</code>.
     * <br>
     * It searches for BOMs, recognizes UTF8, UTF-16, EUC-JP, Shift_JIS, ISO-8859-1 and windows-1252.
     * <br>
     * If we are successful, the returned Encoding name is canonical.
     * @param buf
     * @return <code>null</code> if it failed
     */
    public static Encoding recognize(byte[] buf, int off, int len) {
        Encoding e;
        // A BOM is decisive and is checked before any content scan.
        e = recognizeByBOM(buf, off, len);
        if (e != null) {
            return e;
        }
        // Without a recognizer for the default encoding, nothing is guessed.
        if (DEFAULT.recognizer == null) {
            return null;
        }
        
        // If the bytes scan without T_FAIL under the default encoding's recognizer, null is
        // returned here, before any other candidate is tried.
        if ((DEFAULT.scanSingleByteFlags(buf, off, len) & T_FAIL) == 0) {
            return null;
        }
        // Each multi-byte candidate must scan without failure and must see at least one multi-byte
        // unit, so bytes below 0x80 alone never select UTF-8, EUC-JP or Shift_JIS. For UTF-16 the
        // T_MULTIBYTE bit comes from the byte-order vote in scanUtf16Flags. The first passing
        // candidate wins.
        if ((UTF8.scanSingleByteFlags(buf, off, len)   & (T_FAIL | T_MULTIBYTE)) == T_MULTIBYTE) {
            return UTF8;
        }
        if ((UTF16BE.scanUtf16Flags(buf, off, len)     & (T_FAIL | T_MULTIBYTE)) == T_MULTIBYTE) {
            return UTF16BE;
        }
        if ((UTF16LE.scanUtf16Flags(buf, off, len)     & (T_FAIL | T_MULTIBYTE)) == T_MULTIBYTE) {
            return UTF16LE;
        }
        if ((EUC_JP.scanSingleByteFlags(buf, off, len) & (T_FAIL | T_MULTIBYTE)) == T_MULTIBYTE) {
            return EUC_JP;
        }
        if ((Shift_JIS.scanSingleByteFlags(buf, off, len) & (T_FAIL | T_MULTIBYTE)) == T_MULTIBYTE) {
            return Shift_JIS;
        }
        // The single-byte candidates need at least one non-ASCII byte and no failure; ISO-8859-1
        // is tried before windows-1252, so text valid in both gets ISO-8859-1.
        if ((ISO8859_1.scanSingleByteFlags(buf, off, len) & (T_FAIL | T_NONASCII)) == T_NONASCII) {
            return ISO8859_1;
        }
        if ((WINDOWS1252.scanSingleByteFlags(buf, off, len) & (T_FAIL | T_NONASCII)) == T_NONASCII) {
            return WINDOWS1252;
        }
        return null;
    }
    
    /**
     * Returns an encoding if, the range starts with a BOM.
     * The following can be returned:
     * <ul>
     * <li>utf-8 with bom
     * <li>utf-16-le (bom of ff fe)
     * <li>utf-16-be (bom of fe ff)
     * <li>utf-32-le (bom of ff fe 00 00)
     * <li>utf-32-be (BOM of 00 00 fe ff)
     * </ul>
     * 
     * @param buf
     * @param off
     * @param len
     * @return e.g. utf-16-be with bom
     */
    public static Encoding recognizeByBOM(byte[] buf, int off, int len) {
        // UTF-32LE is tested before UTF-16LE because ff fe 00 00 also starts with the UTF-16LE
        // mark ff fe. For example, ff fe 00 00 gives UTF-32LE while ff fe 41 00 gives UTF-16LE.
        // The big-endian marks fe ff and 00 00 fe ff share no prefix.
        if (UTF8.hasBom(buf, off, len)) {
            return UTF8;
        }
        if (UTF16BE_WITH_BOM.hasBom(buf, off, len)) {
            return UTF16BE_WITH_BOM;
        }
        if (UTF32LE_WITH_BOM.hasBom(buf, off, len)) {
            return UTF32LE_WITH_BOM;
        }
        if (UTF32BE_WITH_BOM.hasBom(buf, off, len)) {
            return UTF32BE_WITH_BOM;
        }
        if (UTF16LE_WITH_BOM.hasBom(buf, off, len)) {
            return UTF16LE_WITH_BOM;
        }
        return null;
    }
    
    /**
     * Returns the encoding's name.
     * 
     * @return the encoding's name
     */
    public String name() {
        return name;
    }
    
    /**
     * @return how many byte a char takes in this encoding
     */
    public int wordLength() {
        return wordSize;
    }
    
    /**
     * Gives the order of the byte order of words of this encoding
     * if it has a defined order. Null is returned for single byte encodings.
     * 
     * @return byte order of the words for multi byte
     */
    public ByteOrder order() {
        return byteOrder;
    }
    
    /**
     * Converts a byte array to a {@link String}. 
     * 
     * @param ba
     * @param off
     * @param len
     * @return the {@link String} representaion of the array using the encoding. Does not have the BOM at the beginning!
     *          if that is required by the encoding. Endianness is correct.
     * @throws UnsupportedEncodingException
     */
    public String convert(byte[] ba, int off, int len) throws UnsupportedEncodingException {
        // The BOM is skipped only when decoding starts at index 0, and the loop moves off and len
        // past it within the array length. Example for the big-endian UTF-16 BOM variant: fe ff 00
        // 41 with off 0 and len 4 becomes off 2 and len 2, no BOM remains, and the UTF-16BE
        // fallback decodes 'A'.
        String fallback = fallbackName;
        if (bom != null && 0 == off) {
            if (hasBom(ba, off, len)) {
                for (int i = 0; i < bom.length && i < ba.length; i++) {
                    off++;
                    len--;
                }
            }
        }
        
        // With a fallback, the fallback charset decodes whenever the bytes at off do not begin
        // with the BOM; otherwise the instance's own name is used, and an unknown name surfaces as
        // UnsupportedEncodingException from the String constructor.
        if (fallback != null && !hasBom(ba, off, len)) {
            return new String(ba, off, len, fallback);
        }
        return new String(ba, off, len, name);
    }
    
    /**
     * True only when len covers the whole BOM and each BOM byte matches the byte at the same
     * distance from off; a range shorter than the BOM gives false without reading any bytes.
     */
    private boolean hasBom(byte[] ba, int off, int len) {
        byte[] bomm = bom;
        if (bomm.length <= len) {
            for (int i = 0; i < bomm.length; i++) {
                if (ba[off + i] != bomm[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    /**
     * Compares name, unit size and byte order but not BOM, fallback or recognizer, so the two
     * UTF-16 BOM variants differ only through their byte order.
     */
    public boolean equals(Encoding enc) {
        return name.equals(enc.name) && wordSize == enc.wordSize && byteOrder == enc.byteOrder;
    }
    
    @Override
    public int hashCode() {
        // Hashing only the name keeps hashCode consistent with equals, since equal encodings share
        // a name.
        return name == null ? 0 : name.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        // The instanceof check makes null and other types give false before the typed overload is
        // reached.
        return obj instanceof Encoding && equals((Encoding)obj);
    }
    
    /**
     * Returns a name of a valid encoding of the Java platform.
     * 
     * @param name The (possibly alternate) encoding name
     * @return the canonical encoding name
     *         null if name is the empty string or null
     * @throws IllegalCharsetNameException If the given encoding name is illegal
     * @throws UnsupportedCharsetException If the named encoding is not supported
     */
    public static String canonicalName(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        // Charset.forName throws for illegal or unsupported names; the canonical name it reports
        // is what forName looks up in the map.
        return Charset.forName(name).name();
    }
    
    /**
     * Writes the object to an {@link ObjectOutput} using UTF-8.
     * 
     * @param out The output to use
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(name);
        
        // Flag byte: the low five bits hold the unit size, 0x20 marks that the BOM and fallback
        // fields follow, 0x40 means little endian and 0x80 big endian. Example: UTF-16LE gives 2 |
        // 0x20 | 0x40 = 0x62. A size above 31 keeps only its low five bits.
        int d = ((wordLength() & 0x1f) | 0x20);
        if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            d |= 0x40;
        } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
            d |= 0x80;
        }
        out.writeByte((byte)d);
        
        // The BOM is written as a length byte followed by its bytes, with length 0 meaning no BOM.
        if (bom == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)bom.length);
            for (int i = 0; i < bom.length; i++) {
                out.writeByte(bom[i]);
            }
        }
        
        // A second flag byte whose bit 0 says whether the fallback name follows.
        int ddd = 0;
        if (fallbackName != null) {
            ddd |= 0x01;
        }
        out.writeByte((byte)ddd);
        if ((ddd & 0x01) != 0) {
            out.writeUTF(fallbackName);
        }
    }
    
    /**
     * Reads the object from an {@link ObjectInput} using UTF-8.
     * 
     * @param in The input to use
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        name = in.readUTF();
        
        // readByte is signed, but masking with 0xc0 and 0x1f still recovers the bits; e.g.
        // big-endian UTF-16 was written as 0xa2, reads back as -94, and yields order 0x80 and size
        // 2.
        int f = in.readByte();
        int order = f & 0xc0;
        byteOrder = order == 0x40 ? ByteOrder.LITTLE_ENDIAN : (order == 0x80 ? ByteOrder.BIG_ENDIAN : null);
        wordSize = f & 0x1f;
        
        // Without the 0x20 bit only name, size and order are read, and bom and fallbackName are
        // left as they were.
        if ((f & 0x20) == 0) {
            return;
        }
        
        // Masking makes the length unsigned, so lengths up to 255 round-trip.
        int l = in.readByte()&0xff;
        if (l == 0) {
            bom = null;
        } else {
            bom = new byte[l];
            for (int i = 0; i < l; i++) {
                bom[i] = in.readByte();
            }
        }
        
        if ((in.readByte() & 0x01) != 0) {
            fallbackName = in.readUTF();
        } else {
            fallbackName = null;
        }
    }
    
    /**
     * Reads in an {@link Encoding} from a stream.
     * 
     * @param in stream
     * @return the read {@link Encoding}
     * @throws IOException
     */
    public static Encoding read(ObjectInput in) throws IOException {
        // readExternal replaces the placeholder name; the recognizer is not part of the stream, so
        // it stays null on the result.
        Encoding ret = new Encoding("", 0, null);
        ret.readExternal(in);
        return ret;
    }
    
    private static void registerEncoding(Encoding e) {
        // A later entry with the same name replaces the earlier one.
        NAME_ENCODING_MAP.put(e.name(), e);
    }
    
    /**
     * Walks units with the recognizer: 0 means rejected, 1 an allowed single byte, and more a
     * matched multi-byte sequence. A rejected unit ends the scan and counts as T_FAIL only if it
     * starts before the last wordSize bytes, so a cut-off tail is tolerated; e.g. with off 0, len
     * 10 and wordSize 1, a rejected byte at index 9 is ignored but one at index 8 fails.
     */
    private int scanSingleByteFlags(byte[] src, int off, int len) {
        int f = 0;
        int pos = off;
        while (pos < off + len) {
            int c = recognizer.next(src, pos);
            if (c == 0) {
                if (pos < off + len - wordSize) {
                    f |= T_FAIL;
                }
                break;
            } else if (c == 1) {
                // Single bytes accepted by this recognizer are checked against the shared ASCII
                // set to decide T_NONASCII.
                if (!ASCII_RECOGNIZER.isAllowedByte(src[pos] & 0xff)) {
                    f |= T_NONASCII;
                }
            } else if (c > 1) {
                f |= (T_NONASCII | T_MULTIBYTE);
            }
            // A multi-byte unit can move pos past off + len, which simply ends the loop.
            pos += c;
        }
        return f;
    }
    
    /**
     * Also counts units shaped like ASCII in little-endian order (ascii2) and in big-endian order
     * (ascii), then votes on byte order after the loop. A rejected unit before the last wordSize
     * bytes returns T_FAIL at once and skips the vote.
     */
    private int scanUtf16Flags(byte[] src, int off, int len) {
        int f = 0;
        int pos = off;
        int ascii2 = 0;
        int ascii = 0;
        int count = 0;
        while (pos < off + len) {
            int c = recognizer.next(src, pos);
            if (c == 0) {
                if (pos < off + len - wordSize) {
                    return f | T_FAIL;
                }
                break;
            } else if (c == 1) {
                // A lone byte is not a UTF-16 unit, so it fails the scan, though the loop carries
                // on.
                f |= T_FAIL;
            } else if (c > 1) {
                // The little-endian shape is tested first; no unit can have both shapes, because
                // each needs its zero byte at a different position.
                if (UTF16LE_ASCII_RECOGNIZER.next(src, pos) == c) {
                    ascii2++;
                } else if (UTF16BE_ASCII_RECOGNIZER.next(src, pos) == c) {
                    ascii++;
                } else {
                    f |= T_NONASCII;
                }
            }
            pos += c;
            count++;
        }
        
        // The expected order must lead the other by more than two to one and must exceed count /
        // 32. Big-endian example: 64 units with 40 big-endian and 0 little-endian ASCII units
        // pass, since 40 > 0 and 40 > 2, and because 40 < 64 T_NONASCII is set as well. With 1
        // such unit the scan fails, as 1 is not above 2. Below 32 units the second bound is 0, so
        // one matching unit is enough.
        if (order() == ByteOrder.BIG_ENDIAN) {
            if (ascii > 2*ascii2 && ascii > count/32) {
                f |= T_MULTIBYTE;
                if (ascii < count) {
                    f |= T_NONASCII;
                }
            } else {
                f |= T_FAIL;
            }
        } else if (order() == ByteOrder.LITTLE_ENDIAN) {
            if(ascii2 > 2*ascii && ascii2 > count / 32) {
                f |= T_MULTIBYTE;
                if (ascii2 < count) {
                    f |= T_NONASCII;
                }
            } else {
                f |= T_FAIL;
            }
        } else {
            // An encoding without a byte order cannot win the vote.
            f |= T_FAIL;
        }
        return f;
    }
    
    /**
     * Holds a set of allowed single bytes and a list of multi-byte patterns, each pattern an array
     * of 256-entry flag tables, one for each byte position.
     */
    private static class Recognizer {
        
        boolean[] allowedBytes = new boolean[256];
        /**
         * The constructor always replaces this, with an empty array when no sequences are given.
         */
        boolean[][][] multiByteSequences = null;
        
        Recognizer(String ascii) {
            this(ascii, "");
        }
        
        /**
         * Parses the pattern strings described at ASCII; an empty multi-byte string yields zero
         * sequences, and an empty single-byte string leaves every byte disallowed.
         */
        Recognizer(String allowedBytesStr, String multiByteSequencesStr) {
            StringTokenizer st = new StringTokenizer(allowedBytesStr, " ");
            int i;
            while (st.hasMoreTokens()) {
                parseRange(st.nextToken(), allowedBytes);
            }
            
            st = new StringTokenizer(multiByteSequencesStr, " ");
            int sequenceCount = st.countTokens();
            
            multiByteSequences = new boolean[sequenceCount][][];
            for (i = 0; i < sequenceCount; i++) {
                StringTokenizer st2 = new StringTokenizer(st.nextToken(), ",");
                int sequenceLength = st2.countTokens();
                multiByteSequences[i] = new boolean[sequenceLength][256];
                for (int j = 0; j < sequenceLength; j++) {
                    parseRange(st2.nextToken(), multiByteSequences[i][j]);
                }
            }
        }
        
        /**
         * Bounds are inclusive hex and must lie within 00 to ff, or the array write throws; e.g.
         * '80-bf' sets 64 entries.
         */
        private static void parseRange(String range, boolean[] byteMap) {
            int indexOf = range.indexOf('-');
            if (indexOf >= 0) {
                int min = Integer.parseInt(range.substring(0, indexOf), 16);
                int max = Integer.parseInt(range.substring(indexOf+1), 16);
                for (int j = min; j <= max; j++) {
                    byteMap[j] = true;
                }
            } else {
                byteMap[Integer.parseInt(range, 16)] = true;
            }
        }
        
        public boolean isAllowedByte(int b) {
            return allowedBytes[b];
        }
        
        /**
         * Returns the length of the sequence at position <code>pos</code> the when scanning <code>src</code>.
         * 
         * @param src The source to search
         * @param pos The start position in <code>src</code> to search
         * @return How many bytes does the 1st member of the possible byte sequence consist
         */
        public int next(byte[] src, int pos) {
            // Sequences are tried in declaration order, and the first match returns its length.
            // Comparison stops at the end of src instead of at the caller's len, and positions
            // past the array end are never checked, so a sequence cut off by the array end still
            // matches with its full length.
            if (multiByteSequences != null) {
                for (int i = 0; i < multiByteSequences.length; i++) {
                    boolean match = true;
                    for (int j = 0; j < multiByteSequences[i].length && match && pos+j < src.length; j++) {
                        int c = src[pos+j] & 0xff;
                        if (!multiByteSequences[i][j][c]) {
                            match = false;
                        }
                    }
                    if (match) {
                        return multiByteSequences[i].length;
                    }
                }
            }
            // When no sequence matches, the result is 1 for an allowed byte and 0 otherwise; pos
            // must lie inside src.
            int d = src[pos] & 0xff;
            return allowedBytes[d] ? 1 : 0;
        }
    }
}
