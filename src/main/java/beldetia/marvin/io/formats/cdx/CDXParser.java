/*
 * Reads a binary CDX document from a stream and builds a tree of CDXObject nodes joined by parent,
 * first-child and next/previous links under a root of type 32768. After checkHeader accepts the
 * 28-byte header, parse reads two-byte tags. Tags of 32768 or more open a nested object, which the
 * reader chosen for that tag consumes up to its own zero end tag. Smaller tags are properties with
 * a length prefix, and their payloads are decoded into named string or number properties or read
 * and dropped. Every object reader follows one pattern: a four-byte ID, then a loop over
 * properties and children, sending unrecognised children to skipObject so the shared stream stays
 * aligned. All readers advance the same stream in file order, and parseStyledText looks up the
 * font table that parse stores on root, so style runs read before that table get no charset.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uses the charsetCodes and charsetNames arrays inherited from CDXConstants. Instances exist only
 * inside parseCDX, which creates one per call and runs parse once, so the stream and root fields
 * never outlive a single document.
 */
public class CDXParser implements CDXConstants {

    /**
     * Single read position shared by every reader method. Each reader must consume exactly its
     * object's bytes, including payloads it ignores, or every later tag would be read from the
     * wrong offset.
     */
    private final InputStream stream;
    /**
     * Document node returned by parse. Top-level objects hang below it, and document-wide values
     * (creator strings, font table, color table, display flags, margins) are stored on it as
     * properties. parseStyledText reads its fonttable property during the same parse.
     */
    private final CDXObject root;

    private CDXParser(InputStream stream) {
        this.stream = stream;
        // The root gets type 32768, the lowest value the readers treat as an object tag. Top-level
        // objects beneath it take their types from the tags parse reads.
        this.root = new CDXObject(32768);
    }

    /**
     * Debug helper that prints the subtree rooted at o, and also o's following siblings, to
     * standard output using each node's toString.
     */
    public static void dump(CDXObject o) {
        dump(o, 0);
    }

    /**
     * Prints depth first: the node, then its whole child subtree one level deeper, then its next
     * sibling at the same level. Siblings are followed by recursion rather than a loop, so a chain
     * of n siblings uses about n stack frames.
     */
    private static void dump(CDXObject obj, int level) {
        // Indentation is four '>' characters per level, so a node at level 2 is prefixed with
        // eight of them.
        for (int i = 0; i < level; i++) {
            System.out.print(">>>>");
        }
        System.out.println(obj.toString());
        if (obj.hasChild()) {
            dump(obj.firstChild(), level + 1);
        }
        // The trailing empty node that each reader links after its last child is printed too,
        // because it is reachable as a next sibling.
        if (obj.Next() != null) {
            dump(obj.Next(), level);
        }
    }

    /**
     * Loads a document from the CDX file format.
     *
     * @param is Input stream containing the CDX data.
     * @return The root <code>CDXObject</code> of the hierarchically
     * arranged object tree.
     * @throws beldetia.formats.MolFormatException In case of a malformed CDX
     * document.
     */
    public static CDXObject parseCDX(InputStream is) throws MolFormatException {
        // Hands the caller's stream to a fresh parser. The stream is neither buffered nor closed
        // here, and after return it is positioned after the last byte parse consumed.
        return new CDXParser(is).parse();
    }

    /**
     * Loads a document from the CDX file format.
     *
     * @param bytes data of the CDX file.
     * @return The root <code>CDXObject</code> of the hierarchically
     * arranged object tree.
     * @throws beldetia.formats.MolFormatException In case of a malformed CDX
     * document.
     */
    public static CDXObject parseCDX(byte[] bytes) throws MolFormatException {
        // Same as the stream variant, reading directly from the array. A short array behaves like
        // a stream that ends early, with the same errors parse reports.
        return new CDXParser(new ByteArrayInputStream(bytes)).parse();
    }

    /**
     * Checks the header, then reads top-level tags until a zero tag or the end of the first page
     * object, and returns root. Tags of 32768 or more become objects under root. Smaller tags are
     * document properties whose payloads are decoded onto root or dropped.
     */
    private CDXObject parse() throws MolFormatException {
        try {
            // Read file header
            if (!checkHeader()) {
                // A signature or byte-order mismatch is reported before any tag is read, so a file
                // without the header never yields a root.
                throw new MolFormatException("Not CDX file! Header error.");
            }

            // id starts at -1 only so the while test passes on entry. A zero tag always reaches
            // the break in the property branch before the test runs again, so the loop really ends
            // through one of the two break statements.
            int id = -1;
            int len = 0;

            // Marks the tree as produced by this parser. The marker is the string "True", not a
            // boolean.
            root.setProperty("FromCDX", "True");

            // Read the top elements
            CDXObject current = new CDXObject();

            // Shared scratch buffer for two-byte tags, two-byte lengths and four-byte extended
            // lengths. It is not cleared between reads here, unlike in parseBond, parseNodeGroup
            // and parseAtom.
            byte[] buffer = new byte[4];
            while (id != 0) {
                // len holds the count that read reports: 2 normally, fewer near the end of the
                // data, -1 at the end of the stream. It is passed as the number of bytes joinToInt
                // combines, rather than a fixed 2.
                len = stream.read(buffer, 0, 2);
                id = ConversionUtil.joinToInt(buffer, len);

                // Tags from 0x8000 upwards start a subobject, lower tags are
                // properties of the document
                if (id >= 32768) {
                    // IS SUBELEMENT
                    current.setType(id);
                    // Top-level objects become children of root. current is linked to a fresh tmp
                    // as its next sibling, and tmp becomes current for the following object, so
                    // the objects form a next-chain in file order.
                    current.setParent(root);
                    CDXObject tmp = new CDXObject();

                    tmp.setPrev(current);
                    current.setNext(tmp);
                    // Only the first object read becomes root's first child. Later ones are
                    // reachable only through the next links set up here.
                    if (!root.hasChild()) {
                        root.setFirstChild(current);
                    }
                    // A page is read straight into current, and the loop stops after it. Anything
                    // after the first page in the stream is left unread, including any later
                    // document properties or further pages.
                    if (id == 32769) { // We are done reading Page as well
                        parseGroup(current);
                        current = tmp;

                        break;
                    }
                    // Any other top level object is wrapped into an object of
                    // the page type
                    CDXObject group = new CDXObject();
                    group.setType(id);
                    group.setParent(current);
                    // This overrides the type set when the tag was first seen. The wrapper never
                    // gets an ID of its own, because parseGroup reads the four-byte ID into the
                    // inner node.
                    current.setType(32769);
                    current.setFirstChild(group);
                    parseGroup(group);

                    // Move on to the fresh node. If no further object follows, it stays as an
                    // untyped trailing sibling of the last top-level object.
                    current = tmp;
                } else {
                    // IS PROPERTY
                    if (id == 0) // End Of File
                    {
                        // A zero tag at the top level ends the document. No length field follows
                        // it, so nothing more is read.
                        break;
                    }

                    // Every property tag is followed by a two-byte payload length.
                    len = stream.read(buffer, 0, 2);
                    len = ConversionUtil.joinToInt(buffer, len);
                    // Because 65535 always triggers the escape, a payload of exactly 65535 bytes
                    // or more can only be described with the four-byte form. len briefly holds
                    // read's return count before joinToInt replaces it with the real length.
                    if (len == 65535) { // biggest word
                        // The real length follows as a 32 bit integer
                        len = stream.read(buffer, 0, 4);
                        len = ConversionUtil.joinToInt(buffer, len);
                    }

                    // The whole payload is consumed here, even for tags the switch below ignores.
                    // Without this read the stream would stay inside the payload and the next tag
                    // would be misread.
                    byte[] bytes = readBytes(len);

                    switch (id) {
                        // Tags 1 to 4, 8 and 9 are text. Each byte is cast to a char with no
                        // charset decoding, and zero bytes are dropped wherever they occur, so a
                        // padded or zero-terminated value loses all its zeros.
                        case 1: {
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < len; i++) {
                                if (bytes[i]
                                        != 0) {
                                    sb.append((char) bytes[i]);
                                }
                            }
                            root.setProperty("CreationUserName", sb.toString());
                            break;
                        }
                        case 2: {
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < len; i++) {
                                if (bytes[i]
                                        != 0) {
                                    sb.append((char) bytes[i]);
                                }
                            }
                            root.setProperty("CreationDate", sb.toString());
                            break;
                        }
                        case 3: {
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < len; i++) {
                                if (bytes[i]
                                        != 0) {
                                    sb.append((char) bytes[i]);
                                }
                            }
                            root.setProperty("CreationProgram", sb.toString());
                            break;
                        }
                        case 4: {
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < len; i++) {
                                if (bytes[i]
                                        != 0) {
                                    sb.append((char) bytes[i]);
                                }
                            }
                            root.setProperty("ModificationUserName", sb.toString());
                            break;
                        }
                        // Tags 8 and 9 are decoded like tags 1 to 4. Tags 5 to 7 have no case and
                        // fall to the default branch.
                        case 8: {
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < len; i++) {
                                if (bytes[i]
                                        != 0) {
                                    sb.append((char) bytes[i]);
                                }
                            }
                            root.setProperty("Name", sb.toString());
                            break;
                        }
                        case 9: {
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < len; i++) {
                                if (bytes[i]
                                        != 0) {
                                    sb.append((char) bytes[i]);
                                }
                            }
                            root.setProperty("Comment", sb.toString());
                            break;
                        }
                        // Tag 256 is the font table. Bytes 0-1 are stored as env, bytes 2-3 are
                        // joined and the result discarded, and font entries follow back to back
                        // from offset 4 until the payload ends.
                        case 256: {
                            int length = ConversionUtil.joinToInt(bytes, 2);
                            ConversionUtil.joinToInt(bytes, 2, 4);

                            // The table is attached as a root property, not as a child, so dump
                            // and walks over child and next links never reach it. parseStyledText
                            // finds it through root.getProperty("fonttable").
                            CDXObject fontTable = new CDXObject(256);
                            fontTable.setProperty("env", Integer.toString(length));
                            fontTable.setParent(root);
                            root.setProperty("fonttable", fontTable);
                            CDXObject fontEntry = new CDXObject(257);
                            fontTable.setFirstChild(fontEntry);
                            fontEntry.setParent(fontTable);
                            // read font entries
                            int i = 4;
                            // readFontEntry returns the offset just past the entry, so the loop
                            // ends once that offset reaches the payload length. Example: an entry
                            // at offset 4 with a 5-character name covers 2+2+2+5 bytes and returns
                            // 15.
                            while (i < bytes.length) {
                                i = readFontEntry(fontEntry, i, bytes);

                                // A new entry is created after every read, so the next-chain
                                // always ends with one entry of type 257 that has no properties
                                // and is not stored under any font id.
                                CDXObject nextEntry = new CDXObject(257);
                                // Add the font to the table
                                fontTable.setProperty(fontEntry.ID(), fontEntry);

                                // link the next entry after the current one
                                fontEntry.setNext(nextEntry);
                                nextEntry.setPrev(fontEntry);
                                nextEntry.setParent(fontTable);
                                fontEntry = nextEntry;
                            }
                            break;
                        }
                        case 768: {
                            // Tag 768 is the color table: a two-byte count, then count entries of
                            // three two-byte channels in red, green, blue order, so entry j starts
                            // at offset 2 + 6j.
                            int colorCount = ConversionUtil.joinToInt(bytes, 2);
                            // Two slots are reserved in front, so a file color's index in the
                            // array is its position plus 2. Example: with a count of 3 the array
                            // has 5 entries, and the third file color sits at index 4.
                            Color[] colorTable = new Color[colorCount + 2];
                            colorTable[0] = Color.BLACK;
                            colorTable[1] = Color.WHITE;
                            // Two-byte scratch array reused for each channel, so joinToInt always
                            // combines exactly two bytes.
                            byte[] small = new byte[2];
                            // 0 = black
                            // 1 = white
                            // the colors read from the file follow from index 2
                            for (int j = 0; j < colorCount; j++) {
                                // Parse the 3 16 bit values
                                small[0] = bytes[2 + j * 6];
                                small[1] = bytes[2 + (j * 6) + 1];
                                // Each channel is divided by 65535f to reach the 0..1 float range
                                // the Color constructor takes. A raw channel of 65535 gives full
                                // intensity and 0 gives none.
                                int red = ConversionUtil.joinToInt(small, 2);
                                small[0] = bytes[2 + (j * 6) + 2];
                                small[1] = bytes[2 + (j * 6) + 3];
                                int green = ConversionUtil.joinToInt(small, 2);
                                small[0] = bytes[2 + (j * 6) + 4];
                                small[1] = bytes[2 + (j * 6) + 5];
                                int blue = ConversionUtil.joinToInt(small, 2);

                                // 65535 is the largest value in 16 bit unsigned integer
                                colorTable[j + 2] = new Color(red / 65535f, green / 65535f, blue / 65535f);
                            }
                            // Stored on root as a Color array, not as a string like most document
                            // properties.
                            root.setProperty("colors", colorTable);
                            break;
                        }
                        // Tags 1082 to 1084, 1548, 1549 and 1551 are display switches stored as
                        // lowercase 'true' or 'false'. The value is false only when the payload is
                        // non-empty and joins to 0. An empty payload gives true whatever joinToInt
                        // returns.
                        case 1082: {
                            int temp = ConversionUtil.joinToInt(bytes, len);
                            // Example: a one-byte payload 00 gives 'false', a payload joining to 1
                            // gives 'true', and a zero-length payload gives 'true'.
                            if (temp == 0 && len != 0) {
                                root.setProperty("ShowAtomQuery", "false");
                            } else {
                                root.setProperty("ShowAtomQuery", "true");
                            }
                            break;
                        }
                        case 1083: {
                            int temp = ConversionUtil.joinToInt(bytes, len);
                            if (temp == 0 && len != 0) {
                                root.setProperty("ShowAtomStereo", "false");
                            } else {
                                root.setProperty("ShowAtomStereo", "true");
                            }
                            break;
                        }
                        case 1084: {
                            int temp = ConversionUtil.joinToInt(bytes, len);
                            if (temp == 0 && len != 0) {
                                root.setProperty("ShowAtomNumber", "false");
                            } else {
                                root.setProperty("ShowAtomNumber", "true");
                            }
                            break;
                        }
                        case 1548: {
                            int temp = ConversionUtil.joinToInt(bytes, len);
                            if (temp == 0 && len != 0) {
                                root.setProperty("ShowBondQuery", "false");
                            } else {
                                root.setProperty("ShowBondQuery", "true");
                            }
                            break;
                        }
                        case 1549: {
                            int temp = ConversionUtil.joinToInt(bytes, len);
                            if (temp == 0 && len != 0) {
                                root.setProperty("ShowBondStereo", "false");
                            } else {
                                root.setProperty("ShowBondStereo", "true");
                            }
                            break;
                        }
                        case 1551: {
                            int temp = ConversionUtil.joinToInt(bytes, len);
                            if (temp == 0 && len != 0) {
                                root.setProperty("ShowBondRxn", "false");
                            } else {
                                root.setProperty("ShowBondRxn", "true");
                            }
                            break;
                        }
                        case 2050: {
                            // The file order is top, left, bottom, right, four bytes each, but the
                            // stored string is 'left top right bottom'. Example: values 1, 2, 3, 4
                            // give '2 1 4 3'. The object readers store their rectangles the same
                            // way.
                            int top = ConversionUtil.joinToInt(bytes, 0, 4);
                            int left = ConversionUtil.joinToInt(bytes, 4, 8);
                            int bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                            int right = ConversionUtil.joinToInt(bytes, 12, 16);
                            root.setProperty("PrintMargins", left + " " + top + " " + right + " " + bottom);
                            break;
                        }
                        case 2053: {
                            // BondLength always joins the first four bytes, whatever len is, while
                            // BoldWidth, LineWidth and Magnification join all len bytes.
                            int left = ConversionUtil.joinToInt(bytes, 4);
                            root.setProperty("BondLength", Integer.toString(left));
                            break;
                        }
                        case 2054: {
                            int left = ConversionUtil.joinToInt(bytes, len);
                            root.setProperty("BoldWidth", Integer.toString(left));
                            break;
                        }
                        case 2055: {
                            int left = ConversionUtil.joinToInt(bytes, len);
                            root.setProperty("LineWidth", Integer.toString(left));
                            break;
                        }
                        case 2062: {
                            int magnification = ConversionUtil.joinToInt(bytes, len);
                            root.setProperty("Magnification", Integer.toString(magnification));
                            break;
                        }
                        // Any other document tag is dropped. Its payload was already consumed by
                        // readBytes, so the stream stays aligned.
                        default:
                            break;
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CDXImport.class.getName()).log(
                    Level.SEVERE, null, ex);
        } catch (IOException ex) {
            // Every other I/O failure is rethrown as MolFormatException wrapping the cause. That
            // includes the EOFException from readBytes on a truncated payload and the IOException
            // for a negative length.
            throw new MolFormatException(ex);
        }
        // Runtime exceptions from the decoders, such as an index past the end of a short payload,
        // are not caught here. They reach the caller of parseCDX as they are.
        return root;
    }

    /**
     * Decodes one font entry starting at offset i of the font table payload and returns the offset
     * just past it. Layout: two-byte font id, two-byte charset code, two-byte name length, then
     * the name bytes.
     */
    private int readFontEntry(CDXObject fontEntry, int i, byte[] bytes) {
        // First 2 bytes are the font id
        int id = ConversionUtil.joinToInt(bytes, i, i + 2);
        // The font id becomes the entry's ID, which parse then uses as the table key.
        fontEntry.ID(id);
        i += 2;

        // Next 2 bytes are the font charset
        int set = ConversionUtil.joinToInt(bytes, i, i + 2);
        i += 2;
        String charset = null;
        // Linear search in the parallel arrays charsetCodes and charsetNames. The first match
        // wins. An unknown code leaves charset null, and parseStyledText then decodes that font's
        // runs with the platform default charset.
        for (int k = 0; k < charsetCodes.length; k++) {
            if (charsetCodes[k] == set) {
                charset = charsetNames[k];
                break;
            }
        }
        fontEntry.setProperty("charset", charset);

        // Next 2 bytes hold the length of the font name, only the first one is read
        int charCount = ConversionUtil.joinToInt(bytes, i, i + 1);
        // i moves past both length bytes, so the name always starts six bytes after the entry's
        // start.
        i += 2;

        // Next charCount bytes are the font family name
        StringBuffer byteList = new StringBuffer();

        // Name bytes are cast to char one by one, without using the charset just found. A name
        // running past the payload end throws ArrayIndexOutOfBoundsException, which parse does not
        // catch.
        for (int u = i; u < i + charCount; u++) {
            byteList.append((char) bytes[u]);
        }

        fontEntry.setProperty("name", byteList.toString());
        // Returns the offset of the next entry. When it equals the payload length, the table loop
        // in parse stops.
        return i + charCount;
    }

    /**
     * Reads the 28 byte file header and checks the "VjCD0100" signature and
     * the byte order mark that follows it.
     */
    private boolean checkHeader() throws IOException {
        // Returns false instead of throwing, and parse turns false into MolFormatException. The
        // count that read returns is not checked, and array slots it did not fill stay zero, so a
        // stream that stops within the first twelve bytes fails one of the tests below.
        byte[] bytes = new byte[28];

        // Read the header "VjCD0100" (ASCII 8 bytes), version number, creator program
        stream.read(bytes, 0, 28);

        // Each signature byte is cast to a char, so comparing with 'VjCD0100' is an exact byte
        // match for these ASCII characters.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            sb.append((char) bytes[i]);
        }

        // Does file have the header?
        if (!sb.toString().equals("VjCD0100")) {
            return false;
        }

        // Little endian format
        if (bytes[8] != 0x04 || bytes[9] != 0x03 || bytes[10] != 0x02
                || bytes[11] != 0x01) {
            return false;
        }

        // The remaining 16 bytes of the header are not used
        return true;
    }

    /**
     * Reads a page-level object into o: the four-byte ID, then properties and child objects until
     * a zero tag. Twelve child tags have their own readers (fragments, node groups, text,
     * graphics, frames, reactions, reaction steps, containers, bracketed groups, schemes, chemical
     * properties, captions), and any other child goes to skipObject. Only BoundingBox,
     * BoundsInParent, Width and Height are kept.
     */
    private void parseGroup(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        // The ID comes straight after the tag that opened the object, which the caller has already
        // consumed. All readers share this layout, so callers must not read the ID themselves.
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        // tmp is the node the next child will be read into. Each child is linked to a fresh node
        // as its next sibling, so the children form a chain in file order that ends in an untyped
        // node with no parent. With no children, tmp is never linked at all.
        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            // Reading stops only at a zero tag, so every nested object must end with its own zero
            // tag. The nested reader consumes that tag before control returns here.
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                // Only the first child is recorded on o. Later children are reached by following
                // next links from it.
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                // The dispatch decides which reader consumes the child's bytes. skipObject still
                // records the child's ID and nested objects but keeps none of its properties.
                switch (id) {
                    case 32770:
                        parseFragment(tmp);
                        break;
                    case 32771:
                        parseNodeGroup(tmp);
                        break;
                    case 32774:
                        parseText(tmp);
                        break;
                    case 32775:
                        parseGraphic(tmp);
                        break;
                    case 32778:
                        parseFrames(tmp);
                        break;
                    case 32781:
                        parseReaction(tmp);
                        break;
                    case 32782:
                        parseReactionStep(tmp);
                        break;
                    case 32790:
                        parseContainer(tmp);
                        break;
                    case 32791:
                        parseBracketedGroup(tmp);
                        break;
                    case 32797:
                        parseScheme(tmp);
                        break;
                    case 32800:
                        parseChemicalProperty(tmp);
                        break;
                    case 32809:
                        parseCaption(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                // Move to the fresh node, so the next child fills it in place and stays linked
                // after this one.
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    // The zero end tag has no length field, so the loop stops before reading one.
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                // A length of 65535 escapes to a four-byte length, exactly as in parse.
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);

                // Rectangles use the layout described for PrintMargins: top, left, bottom, right
                // in the file, stored as 'left top right bottom'. Example: values 10, 20, 30, 40
                // store '20 10 40 30'.
                int top, left, bottom, right;
                switch (id) {
                    case 516:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 518:
                        // Same layout as the bounding box, kept under BoundsInParent.
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundsInParent", left + " " + top + " " + right + " " + bottom);
                        break;
                    // Width and Height are passed as int values here and in parseScheme, whereas
                    // parseCurve stores them as strings, so code reading them must handle both
                    // forms.
                    case 2066:
                        int width = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Width", width);
                        break;
                    case 2067:
                        int height = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Height", height);
                        break;
                }
            }
        }
    }

    /**
     * Reads a container object with the same ID and tag loop as parseGroup. Its children may be
     * pages, fragments, text and tags, and BoundingBox is the only property kept.
     */
    private void parseContainer(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32769:
                        // A page inside a container is read by parseGroup, so its children follow
                        // parseGroup's dispatch. Containers and pages can therefore nest through
                        // parseGroup's container case, one recursion level each.
                        parseGroup(tmp);
                        break;
                    case 32770:
                        parseFragment(tmp);
                        break;
                    case 32774:
                        parseText(tmp);
                        break;
                    case 32785:
                        parseTag(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);

                int top, left, bottom, right;
                // Tag 516 is the only property kept. Every other payload is read and dropped.
                switch (id) {
                    case 516:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                }
            }
        }
    }

    /**
     * Reads a reaction step. Nested objects are all skipped, and tags 3072 to 3080 are kept as
     * space-separated lists of four-byte values built by toIntString.
     */
    private void parseReactionStep(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }

                // Reaction steps have no child readers, so every nested object is skipped, while
                // its ID and type are still recorded in the tree.
                skipObject(tmp);
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);

                // Each kept property is a list of four-byte values. Example: a 12-byte payload
                // yields three values.
                switch (id) {
                    case 3072:
                        o.setProperty("ReactionStepAtomMap", toIntString(bytes));
                        break;
                    case 3073:
                        o.setProperty("ReactionStepReactants", toIntString(bytes));
                        break;
                    case 3074:
                        o.setProperty("ReactionStepProducts", toIntString(bytes));
                        break;
                    case 3075:
                        o.setProperty("ReactionStepPlusses", toIntString(bytes));
                        break;
                    case 3076:
                        o.setProperty("ReactionStepArrows", toIntString(bytes));
                        break;
                    case 3077:
                        o.setProperty("ReactionStepObjectsAboveArrow", toIntString(bytes));
                        break;
                    case 3078:
                        o.setProperty("ReactionStepObjectsBelowArrow", toIntString(bytes));
                        break;
                    case 3079:
                        o.setProperty("ReactionStepAtomMapManual", toIntString(bytes));
                        break;
                    case 3080:
                        o.setProperty("ReactionStepAtomMapAuto", toIntString(bytes));
                        break;
                }
            }
        }
    }

    /**
     * Splits a payload into four-byte values and writes each followed by a space. Example: 8 bytes
     * give two values, 'a b '. Bytes past the last full group are ignored, so 10 bytes also give
     * two values, and fewer than 4 bytes give an empty string.
     */
    private String toIntString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < bytes.length / 4; k++) {
            sb.append(ConversionUtil.joinToInt(bytes, k * 4, k * 4 + 4));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Reads a two-byte count, then that many four-byte values starting at offset 2; value i spans
     * bytes 4i+2 to 4i+6. Example: count 2 uses bytes 2-5 and 6-9. The output has the same
     * trailing-space format as toIntString.
     */
    private String toCountedIntString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        int elements = ConversionUtil.joinToInt(bytes, 2);
        for (int i = 0; i < elements; i++) {
            int data = ConversionUtil.joinToInt(bytes, i * 4 + 2, i * 4 + 6);
            sb.append(data);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Reads a reaction object. Only reaction step children get a dedicated reader. None of the
     * reaction's own properties are stored, though each payload is still read to keep the stream
     * aligned.
     */
    private void parseReaction(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32782:
                        parseReactionStep(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property, no reaction scheme property is kept
                byte[] bytes = readBytes(len);
            }
        }
    }

    /**
     * Reads a frame object. Fragments, node groups, text and tags are read as children. Rectangles
     * are kept under BoundingBox, TextFrame and GroupFrame, plus a Valence number.
     */
    private void parseFrames(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32770:
                        parseFragment(tmp);
                        break;
                    case 32771:
                        parseNodeGroup(tmp);
                        break;
                    case 32774:
                        parseText(tmp);
                        break;
                    case 32785:
                        parseTag(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top, left, bottom, right;
                switch (id) {
                    case 516:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 2816:
                        // TextFrame and GroupFrame use the same rectangle layout and 'left top
                        // right bottom' string as BoundingBox.
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("TextFrame", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 2817:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("GroupFrame", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 2818:
                        // Tag 2818 is stored as a number under Valence here, whereas parseFragment
                        // turns the same tag into the Integral flag. A property tag's meaning
                        // depends on which reader handles the object.
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Valence", Integer.toString(top));
                        break;
                }
            }
        }
    }

    /**
     * Reads a fragment. Fragments may contain fragments, so this recurses once per nesting level.
     * Node groups, text, graphics, frames, reaction steps and tags get their own readers. Only
     * BoundingBox and the Integral flag are kept.
     */
    private void parseFragment(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32770:
                        parseFragment(tmp);
                        break;
                    case 32771:
                        parseNodeGroup(tmp);
                        break;
                    case 32774:
                        parseText(tmp);
                        break;
                    case 32775:
                        parseGraphic(tmp);
                        break;
                    case 32778:
                        parseFrames(tmp);
                        break;
                    case 32782:
                        parseReactionStep(tmp);
                        break;
                    case 32785:
                        parseTag(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }

                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);

                int top, left, bottom, right;
                switch (id) {
                    case 516:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 2818:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Integral is 'False' only for a non-empty payload joining to 0, and an
                        // empty payload gives 'True'. Unlike the document display flags, the
                        // values are capitalised.
                        if (top == 0 && len != 0) {
                            o.setProperty("Integral", "False");
                        } else {
                            o.setProperty("Integral", "True");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reads a text object. Tag children are its only parsed children. Properties cover position,
     * 3D position, bounding box, rotation, two justification codes, and two styled strings (Text
     * and Warning) decoded by parseStyledText.
     */
    private void parseText(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32785:
                        parseTag(tmp);
                        break;
                    default:
                        //Unsupported Objects:
                        skipObject(tmp);
                        break;
                }

                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);

                int top, left, bottom, right;
                switch (id) {
                    case 16:
                        // Warning text uses the same styled layout as the main text. It is stored
                        // under 'Warning', with its run count under 'Warning_styleRunCount'.
                        parseStyledText(o, bytes, "Warning");
                        break;
                    case 512:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        // p stores the second four-byte value first. Example: values 100 then 250
                        // store '250 100', the same order parseAtom uses for atom positions.
                        o.setProperty("p", left + " " + top);
                        break;
                    case 513:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        // Here the three values are written in reverse file order (third, second,
                        // first), whereas parseAtom writes xyz in file order.
                        o.setProperty("xyz", bottom + " " + left + " " + top);
                        break;
                    case 516:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 517:
                        // The rotation is stored as the joined integer, with no unit conversion.
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("RotationAngle", Integer.toString(top));
                        break;
                    case 1792:
                        // The main text. parseStyledText calls setFirstChild on o with its first
                        // style run and does not make the hasChild check this loop makes before
                        // linking a child.
                        parseStyledText(o, bytes, "Text");
                        break;
                    case 1793:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 0 to 6 and 255 are named. Any other value sets no Justification
                        // property.
                        switch (top) {
                            case 0:
                                o.setProperty("Justification", "Left");
                                break;
                            case 1:
                                o.setProperty("Justification", "Center");
                                break;
                            case 2:
                                o.setProperty("Justification", "Full");
                                break;
                            case 3:
                                o.setProperty("Justification", "Above");
                                break;
                            case 4:
                                o.setProperty("Justification", "Below");
                                break;
                            case 5:
                                o.setProperty("Justification", "Auto");
                                break;
                            case 6:
                                o.setProperty("Justification", "Best");
                                break;
                            case 255:
                                o.setProperty("Justification", "Right");
                                break;
                        }
                        break;
                    case 2060:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // CaptionJustification uses the same code table as Justification, listed
                        // in a different order. Unlisted values set nothing.
                        switch (top) {
                            case 255:
                                o.setProperty("CaptionJustification", "Right");
                                break;
                            case 0:
                                o.setProperty("CaptionJustification", "Left");
                                break;
                            case 1:
                                o.setProperty("CaptionJustification", "Center");
                                break;
                            case 2:
                                o.setProperty("CaptionJustification", "Full");
                                break;
                            case 3:
                                o.setProperty("CaptionJustification", "Above");
                                break;
                            case 4:
                                o.setProperty("CaptionJustification", "Below");
                                break;
                            case 5:
                                o.setProperty("CaptionJustification", "Auto");
                                break;
                            case 6:
                                o.setProperty("CaptionJustification", "Best");
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Decodes a styled string payload into o. Layout: a two-byte run count, then ten bytes per run
     * (two-byte charstart, font, face, size and color), then the text bytes. Runs become child
     * nodes of type 258 chained in order. The run count is stored under id + '_styleRunCount' and
     * the decoded text under id.
     */
    private void parseStyledText(CDXObject o, byte[] bytes, String id) {
        // Number of runs of format
        int numRuns = ConversionUtil.joinToInt(bytes, 2);
        CDXObject[] runs = new CDXObject[numRuns];
        int[] startpos = new int[numRuns];
        o.setProperty(id + "_styleRunCount", Integer.toString(numRuns));

        // Read style runs
        // Each styled run is of form [charstart, font, face, size, color]
        // where charstart is the index of the first character of the run
        for (int k = 0; k < numRuns; k++) {

            // Run k occupies bytes 10k+2 to 10k+12. Example: for k = 1, charstart is at bytes
            // 12-13, font at 14-15, face at 16-17, size at 18-19 and color at 20-21.
            int charstart = ConversionUtil.joinToInt(bytes, 10 * k + 2, 10 * k
                    + 4);
            int font = ConversionUtil.joinToInt(bytes, 10 * k + 4, 10 * k + 6);
            int face = ConversionUtil.joinToInt(bytes, 10 * k + 6, 10 * k + 8);
            int size = ConversionUtil.joinToInt(bytes, 10 * k + 8, 10 * k + 10);
            int color = ConversionUtil.joinToInt(bytes, 10 * k + 10, 10 * k
                    + 12);

            // charstart is an offset into the text bytes that follow the run table, not into the
            // whole payload.
            startpos[k] = charstart;

            // Create a CDXObject of style
            runs[k] = new CDXObject(258);
            runs[k].setParent(o);
            // Runs are chained in file order. The first run is passed to o.setFirstChild without
            // the hasChild check the reader loops use.
            if (k != 0) {
                runs[k].setPrev(runs[k - 1]);
                runs[k - 1].setNext(runs[k]);
            } else {
                o.setFirstChild(runs[k]);
            }
            // All run values are stored as decimal strings.
            runs[k].setProperty("charstart", Integer.toString(charstart));
            runs[k].setProperty("font", Integer.toString(font));
            runs[k].setProperty("face", Integer.toString(face));
            runs[k].setProperty("size", Integer.toString(size));
            runs[k].setProperty("color", Integer.toString(color));

            // The charset of the run comes from the font table entry
            CDXObject fontTable = (CDXObject) root.getProperty("fonttable");
            CDXObject fontProperty = fontTable == null ? null : (CDXObject) fontTable.getProperty(Integer.toString(font));

            if (fontProperty != null) {
                String cs = (String) fontProperty.getProperty("charset");
                runs[k].setProperty("charset", cs);
            }
        }

        StringBuffer sb = new StringBuffer();

        // Read the text that follows the style runs
        if (numRuns > 0) {
            // The text starts after the run table, at offset numRuns*10+2. Example: 2 runs in a
            // 30-byte payload put 8 text bytes at offsets 22 to 29.
            byte[] chars = new byte[bytes.length - (numRuns * 10 + 2)];
            int i = 0;
            for (int k = numRuns * 10 + 2; k < bytes.length; k++) {
                chars[i] = bytes[k];
                i++;
            }

            // decode each run with its own charset
            String charString = null;

            for (int m = 0; m < numRuns; m++) {
                int len;
                // A run ends where the next one starts, and the last run reaches the end of the
                // text. Example: charstarts 0 and 5 with 8 text bytes give runs of 5 and 3 bytes.
                // Bytes before the first charstart belong to no run and are not decoded.
                if (m < numRuns - 1) {
                    len = startpos[m + 1] - startpos[m];
                } else {
                    len = chars.length - startpos[m];
                }

                // charstart values must be non-decreasing and lie within the text. A decreasing
                // pair makes len negative, and this allocation then throws
                // NegativeArraySizeException, which parse does not catch.
                byte[] text = new byte[len];
                String charset = (String) runs[m].getProperty("charset");

                i = 0;
                for (int t = startpos[m]; t < startpos[m] + len; t++) {
                    text[i] = chars[t];
                    i++;
                }

                try {
                    // A run without a charset, or with a charset name the JVM does not support, is
                    // decoded with the platform default charset. The text is always appended
                    // rather than the parse failing.
                    if (charset == null) {
                        charString = new String(text);
                    } else {
                        charString = new String(text, charset);
                    }
                    sb.append(charString);
                } catch (UnsupportedEncodingException ex) {
                    charString = new String(text);
                    sb.append(charString);
                }
            }
        } else {
            // If no styles, simply continue to read
            for (int k = numRuns * 10 + 2; k < bytes.length; k++) {
                // Without runs, bytes are cast to chars one by one and only values 1 to 127 are
                // kept. Zero bytes are dropped, and so are bytes from 0x80 up, because Java bytes
                // are signed.
                if (bytes[k] > 0) {
                    sb.append((char) bytes[k]);
                }

            }
        }

        // Add the text
        o.setProperty(id, sb.toString());
    }

    /**
     * Reads a bracketed group. Nested bracketed groups recurse into this method, and graphic-id
     * children go to parseGraphicId. Properties cover bracket usage, repeat pattern, flip type,
     * bracketed object IDs, repeat count, component order and a label string.
     */
    private void parseBracketedGroup(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;
        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);

                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }

                switch (id) {
                    case 32791:
                        parseBracketedGroup(tmp);
                        break;
                    case 32792:
                        parseGraphicId(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);

                int top;
                switch (id) {
                    case 2596:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 3 to 18 are named. Any other code, including 0 to 2, leaves
                        // BracketUsage unset. parseGraphic uses the same table.
                        switch (top) {
                            case 3:
                                o.setProperty("BracketUsage", "SRU");
                                break;
                            case 4:
                                o.setProperty("BracketUsage", "Monomer");
                                break;
                            case 5:
                                o.setProperty("BracketUsage", "Mer");
                                break;
                            case 6:
                                o.setProperty("BracketUsage", "Copolymer");
                                break;
                            case 7:
                                o.setProperty("BracketUsage", "CopolymerAlternating");
                                break;
                            case 8:
                                o.setProperty("BracketUsage", "CopolymerRandom");
                                break;
                            case 9:
                                o.setProperty("BracketUsage", "CopolymerBlock");
                                break;
                            case 10:
                                o.setProperty("BracketUsage", "Crosslink");
                                break;
                            case 11:
                                o.setProperty("BracketUsage", "Graft");
                                break;
                            case 12:
                                o.setProperty("BracketUsage", "Modification");
                                break;
                            case 13:
                                o.setProperty("BracketUsage", "Component");
                                break;
                            case 14:
                                o.setProperty("BracketUsage", "MixtureUnordered");
                                break;
                            case 15:
                                o.setProperty("BracketUsage", "MixtureOrdered");
                                break;
                            case 16:
                                o.setProperty("BracketUsage", "MultipleGroup");
                                break;
                            case 17:
                                o.setProperty("BracketUsage", "Generic");
                                break;
                            case 18:
                                o.setProperty("BracketUsage", "Anypolymer");
                                break;
                        }
                        break;
                    case 2597:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // This switch has a default, so every code except 1 and 2, including 0,
                        // stores HeadToTail.
                        switch (top) {
                            case 1:
                                o.setProperty("PolymerRepeatPattern", "HeadToHead");
                                break;
                            case 2:
                                o.setProperty("PolymerRepeatPattern", "EitherUnknown");
                                break;
                            default:
                                o.setProperty("PolymerRepeatPattern", "HeadToTail");
                                break;
                        }
                        break;
                    case 2598:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // The default label is written first, but Java tries every case label
                        // before falling back to default. So 1 and 2 map to NoFlip and Flip, and
                        // all other values to Unspecified.
                        switch (top) {
                            // UnSpecified
                            default:
                                o.setProperty("PolymerFlipType", "Unspecified");
                                break;
                            case 1:
                                o.setProperty("PolymerFlipType", "NoFlip");
                                break;
                            case 2:
                                o.setProperty("PolymerFlipType", "Flip");
                                break;
                        }
                        break;
                    case 2599:
                        // Same four-byte list format as the reaction step properties.
                        o.setProperty("BracketedObjectIDs", toIntString(bytes));
                        break;
                    case 2600:
                        // RepeatCount is an eight-byte double at offset 0, so the payload must
                        // hold at least eight bytes. A shorter one makes readDouble throw
                        // ArrayIndexOutOfBoundsException.
                        o.setProperty("RepeatCount", Double.toString(readDouble(bytes, 0)));
                        break;
                    case 2601:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("ComponentOrder", Integer.toString(top));
                        break;
                    case 2602:
                        // Variable string
                        StringBuffer sb = new StringBuffer();
                        // SRULabel drops zero bytes and casts the rest to chars, like the document
                        // strings in parse.
                        for (int k = 0; k < bytes.length; k++) {
                            if (bytes[k] != 0) {
                                sb.append((char) bytes[k]);
                            }
                        }
                        o.setProperty("SRULabel", sb.toString());
                        break;
                }
            }
        }
    }

    /**
     * Reads a graphic-id object. Cross-reference children go to parseCrossReference, and the only
     * kept property is GraphicID.
     */
    private void parseGraphicId(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32793:
                        parseCrossReference(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                switch (id) {
                    case 2603:
                        int top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("GraphicID", Integer.toString(top));
                        break;
                }
            }
        }
    }

    /**
     * Reads a cross reference. Nested objects are all skipped, and the bond and inner atom IDs are
     * stored as decimal strings.
     */
    private void parseCrossReference(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }

                skipObject(tmp);
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top;
                switch (id) {
                    case 2604:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("BondID", Integer.toString(top));
                        break;
                    case 2605:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("InnerAtomID", Integer.toString(top));
                        break;
                }
            }
        }
    }

    /**
     * Reads a graphic object with tag children only. Properties cover the represent link, the
     * superseding object, bounding box, 3D axis ends, colors, graphic, line, arrow, rectangle,
     * oval, orbital, bracket and symbol types, angular size, bracket usage and bracketed object
     * IDs.
     */
    private void parseGraphic(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }

                switch (id) {
                    case 32785:
                        parseTag(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top, left, bottom, right;
                switch (id) {
                    case 14:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        // Tag 14 holds a four-byte object value followed by a two-byte attribute
                        // value.
                        left = ConversionUtil.joinToInt(bytes, 4, 6);

                        // Create an object of type represent
                        CDXObject represent = new CDXObject(14);
                        represent.setProperty("object", Integer.toString(top));
                        represent.setProperty("attribute", Integer.toString(left));
                        represent.setParent(o);
                        // The represent node is stored as a property of o rather than linked as a
                        // child, so walks over child and next links do not see it, although its
                        // parent is set to o.
                        o.setProperty("represent", represent);
                        break;
                    case 18:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("SupersededBy", Integer.toString(top));
                        break;
                    case 516:
                        // Same rectangle layout and string order as the other bounding boxes.
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 526:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        // MajorAxisEnd3D and MinorAxisEnd3D keep the three values in file order.
                        o.setProperty("MajorAxisEnd3D", top + " " + left + " " + bottom);
                        break;
                    case 527:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        o.setProperty("MinorAxisEnd3D", top + " " + left + " " + bottom);
                        break;

                    // COLORS
                    case 769:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Colors are stored as raw numbers and are not looked up in the color
                        // table that parse keeps on root.
                        o.setProperty("color", Integer.toString(top));
                        break;
                    case 770:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("bgcolor", Integer.toString(top));
                        break;
                    case 2560:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // default is listed first but applies only when no case matches, so 0 and
                        // codes above 7 give Undefined.
                        switch (top) {
                            default:
                                o.setProperty("GraphicType", "Undefined");
                                break;
                            case 1:
                                o.setProperty("GraphicType", "Line");
                                break;
                            case 2:
                                o.setProperty("GraphicType", "Arc");
                                break;
                            case 3:
                                o.setProperty("GraphicType", "Rectangle");
                                break;
                            case 4:
                                o.setProperty("GraphicType", "Oval");
                                break;
                            case 5:
                                o.setProperty("GraphicType", "Orbital");
                                break;
                            case 6:
                                o.setProperty("GraphicType", "Bracket");
                                break;
                            case 7:
                                o.setProperty("GraphicType", "Symbol");
                                break;
                        }
                        break;
                    case 2561:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1, 2 and 4 are named, and everything else, including 3, gives
                        // Solid.
                        switch (top) {
                            default:
                                o.setProperty("LineType", "Solid");
                                break;
                            case 1:
                                o.setProperty("LineType", "Dashed");
                                break;
                            case 2:
                                o.setProperty("LineType", "Bold");
                                break;
                            case 4:
                                o.setProperty("LineType", "Wavy");
                                break;
                        }
                        break;
                    case 2562:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1, 2, 4, 8, 16 and 32 are named. Any other value, including a
                        // combination such as 3, gives NoHead.
                        switch (top) {
                            default:
                                o.setProperty("ArrowType", "NoHead");
                                break;
                            case 1:
                                o.setProperty("ArrowType", "HalfHead");
                                break;
                            case 2:
                                o.setProperty("ArrowType", "FullHead");
                                break;
                            case 4:
                                o.setProperty("ArrowType", "Resonance");
                                break;
                            case 8:
                                o.setProperty("ArrowType", "Equilibrium");
                                break;
                            case 16:
                                o.setProperty("ArrowType", "Hollow");
                                break;
                            case 32:
                                o.setProperty("ArrowType", "RetroSynthetic");
                        }
                        break;
                    case 2563:
                        top = ConversionUtil.joinToInt(bytes, len);

                        // The rectangle type is a set of flags
                        if (top == 0) {
                            o.setProperty("RectangleType", "Plain");
                        } else {
                            StringBuffer rectangleTypes = new StringBuffer();
                            if (((top & 1) != 0)) {
                                rectangleTypes.append("RoundEdge ");
                            }
                            if (((top & 2) != 0)) {
                                rectangleTypes.append("Shadow ");
                            }
                            if (((top & 4) != 0)) {
                                rectangleTypes.append("Shaded ");
                            }
                            if (((top & 8) != 0)) {
                                rectangleTypes.append("Filled ");
                            }
                            if (((top & 0x10) != 0)) {
                                rectangleTypes.append("Dashed ");
                            }
                            if (((top & 0x20) != 0)) {
                                rectangleTypes.append("Bold ");
                            }
                            o.setProperty("RectangleType", rectangleTypes.toString());
                        }
                        break;
                    case 2564:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // OvalType has no special case for 0, so 0 stores an empty string.
                        // Example: 0x11 stores 'Circle Bold '.
                        StringBuffer ovalTypes = new StringBuffer();
                        if (((top & 1) != 0)) {
                            ovalTypes.append("Circle ");
                        }
                        if (((top & 2) != 0)) {
                            ovalTypes.append("Shaded ");
                        }
                        if (((top & 4) != 0)) {
                            ovalTypes.append("Filled ");
                        }
                        if (((top & 8) != 0)) {
                            ovalTypes.append("Dashed ");
                        }
                        if (((top & 0x10) != 0)) {
                            ovalTypes.append("Bold ");
                        }
                        if (((top & 0x20) != 0)) {
                            ovalTypes.append("Shadowed ");
                        }
                        o.setProperty("OvalType", ovalTypes.toString());
                        break;
                    case 2565:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 0 to 8, 256 to 259 and 512 to 520 are named. Any other value
                        // leaves OrbitalType unset.
                        switch (top) {
                            case 0:
                                o.setProperty("OrbitalType", "s");
                                break;
                            case 1:
                                o.setProperty("OrbitalType", "oval");
                                break;
                            case 2:
                                o.setProperty("OrbitalType", "lobe");
                                break;
                            case 3:
                                o.setProperty("OrbitalType", "p");
                                break;
                            case 4:
                                o.setProperty("OrbitalType", "hybridPlus");
                                break;
                            case 5:
                                o.setProperty("OrbitalType", "hybridMinus");
                                break;
                            case 6:
                                o.setProperty("OrbitalType", "dz2Plus");
                                break;
                            case 7:
                                o.setProperty("OrbitalType", "dz2Minus");
                                break;
                            case 8:
                                o.setProperty("OrbitalType", "dxy");
                                break;
                            case 256:
                                o.setProperty("OrbitalType", "sShaded");
                                break;
                            case 257:
                                o.setProperty("OrbitalType", "ovalShaded");
                                break;
                            case 258:
                                o.setProperty("OrbitalType", "lobeShaded");
                                break;
                            case 259:
                                o.setProperty("OrbitalType", "pShaded");
                                break;
                            case 512:
                                o.setProperty("OrbitalType", "sFilled");
                                break;
                            case 513:
                                o.setProperty("OrbitalType", "ovalFilled");
                                break;
                            case 514:
                                o.setProperty("OrbitalType", "lobeFilled");
                                break;
                            case 515:
                                o.setProperty("OrbitalType", "pFilled");
                                break;
                            case 516:
                                o.setProperty("OrbitalType", "hybridPlusFilled");
                                break;
                            case 517:
                                o.setProperty("OrbitalType", "hybridMinusFilled");
                                break;
                            case 518:
                                o.setProperty("OrbitalType", "dz2PlusFilled");
                                break;
                            case 519:
                                o.setProperty("OrbitalType", "dz2MinusFilled");
                                break;
                            case 520:
                                o.setProperty("OrbitalType", "dxyFilled");
                                break;
                        }
                        break;
                    case 2566:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 to 5 are named, and every other value, including 0, gives
                        // RoundPair.
                        switch (top) {
                            default:
                                o.setProperty("BracketType", "RoundPair");
                                break;
                            case 1:
                                o.setProperty("BracketType", "SquarePair");
                                break;
                            case 2:
                                o.setProperty("BracketType", "CurlyPair");
                                break;
                            case 3:
                                o.setProperty("BracketType", "Square");
                                break;
                            case 4:
                                o.setProperty("BracketType", "Curly");
                                break;
                            case 5:
                                o.setProperty("BracketType", "Round");
                                break;
                        }
                        break;
                    case 2567:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 to 12 are named, and every other value, including 0, gives
                        // LonePair.
                        switch (top) {
                            default:
                                o.setProperty("SymbolType", "LonePair");
                                break;
                            case 1:
                                o.setProperty("SymbolType", "Electron");
                                break;
                            case 2:
                                o.setProperty("SymbolType", "RadicalCaltion");
                                break;
                            case 3:
                                o.setProperty("SymbolType", "RadicalAnion");
                                break;
                            case 4:
                                o.setProperty("SymbolType", "CirclePlus");
                                break;
                            case 5:
                                o.setProperty("SymbolType", "CircleMinus");
                                break;
                            case 6:
                                o.setProperty("SymbolType", "Dagger");
                                break;
                            case 7:
                                o.setProperty("SymbolType", "DoubleDagger");
                                break;
                            case 8:
                                o.setProperty("SymbolType", "Plus");
                                break;
                            case 9:
                                o.setProperty("SymbolType", "Minus");
                                break;
                            case 10:
                                o.setProperty("SymbolType", "Racemic");
                                break;
                            case 11:
                                o.setProperty("SymbolType", "Absolute");
                                break;
                            case 12:
                                o.setProperty("SymbolType", "Relative");
                                break;
                        }
                        break;
                    case 2593:
                        top = ConversionUtil.joinToInt(bytes, len);

                        // Angular size is 10th of degrees and signed 16 bit integer
                        if (top > 32767) {
                            top -= 65536;
                        }

                        o.setProperty("AngularSize", Integer.toString(top / 10));
                        break;
                    case 2596:
                        // Same BracketUsage table as parseBracketedGroup. Unlisted codes set
                        // nothing.
                        top = ConversionUtil.joinToInt(bytes, len);
                        switch (top) {
                            case 3:
                                o.setProperty("BracketUsage", "SRU");
                                break;
                            case 4:
                                o.setProperty("BracketUsage", "Monomer");
                                break;
                            case 5:
                                o.setProperty("BracketUsage", "Mer");
                                break;
                            case 6:
                                o.setProperty("BracketUsage", "Copolymer");
                                break;
                            case 7:
                                o.setProperty("BracketUsage", "CopolymerAlternating");
                                break;
                            case 8:
                                o.setProperty("BracketUsage", "CopolymerRandom");
                                break;
                            case 9:
                                o.setProperty("BracketUsage", "CopolymerBlock");
                                break;
                            case 10:
                                o.setProperty("BracketUsage", "Crosslink");
                                break;
                            case 11:
                                o.setProperty("BracketUsage", "Graft");
                                break;
                            case 12:
                                o.setProperty("BracketUsage", "Modification");
                                break;
                            case 13:
                                o.setProperty("BracketUsage", "Component");
                                break;
                            case 14:
                                o.setProperty("BracketUsage", "MixtureUnordered");
                                break;
                            case 15:
                                o.setProperty("BracketUsage", "MixtureOrdered");
                                break;
                            case 16:
                                o.setProperty("BracketUsage", "MultipleGroup");
                                break;
                            case 17:
                                o.setProperty("BracketUsage", "Generic");
                                break;
                            case 18:
                                o.setProperty("BracketUsage", "Anypolymer");
                                break;
                        }
                        break;
                    case 2599:
                        o.setProperty("BracketedObjectIDs", toIntString(bytes));
                        break;
                }
            }
        }
    }

    /**
     * Reads a tag object. Text children go to parseText, and the kept properties are the Name
     * string and the TagType number.
     */
    private void parseTag(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32774:
                        parseText(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top;
                switch (id) {
                    case 8:
                        StringBuffer sb = new StringBuffer();
                        // Unlike the document strings in parse, zero bytes are kept here, so a
                        // zero-terminated name ends with a NUL char.
                        for (int k = 0; k < bytes.length; k++) {
                            sb.append((char) bytes[k]);
                        }
                        o.setProperty("Name", sb.toString());
                        break;
                    case 3328:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("TagType", Integer.toString(top));
                        break;
                }
            }
        }
    }

    /**
     * Consumes an object that has no dedicated reader while keeping the tree shape. The object's
     * ID is set, every nested object becomes a child with its type and ID, recursing to any depth,
     * and every property payload is read and dropped.
     */
    private void skipObject(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }

                // Nested objects recurse here, one call per level, so each level is consumed up to
                // its own zero tag.
                skipObject(tmp);
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
            }
        }
    }

    /**
     * Reads exactly len bytes, looping because InputStream.read may return fewer bytes than asked
     * for. Example: len 20000 reads chunks of up to 8192, 8192 and 3616 bytes. len 0 returns an
     * empty array without touching the stream.
     */
    private byte[] readBytes(int len) throws IOException {
        // A negative length is rejected as IOException, which parse turns into MolFormatException.
        if (len < 0) {
            throw new IOException("Invalid property length: " + len);
        }
        // Grow the result with the data actually present in the stream
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] chunk = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = stream.read(chunk, 0, Math.min(remaining, chunk.length));
            // read returns -1 only at the end of the stream, so a payload that claims more bytes
            // than remain fails here.
            if (n < 0) {
                throw new EOFException("Unexpected end of CDX data");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Builds a double from the eight bytes at offset, lowest byte first, as IEEE 754 bits.
     * Example: bytes 00 00 00 00 00 00 F0 3F give 1.0. An offset with fewer than eight bytes after
     * it throws ArrayIndexOutOfBoundsException.
     */
    private double readDouble(byte[] raw, int offset) {
        int len = 8;

        int k = 0;
        byte[] bytes = new byte[len];
        for (int i = offset; i < offset + len; i++) {
            bytes[k] = raw[i];
            k++;
        }

        // little endian IEEE 754 double
        long accumulator = 0;
        k = 0;
        for (int i = 0; i < 64; i += 8) {
            // The & 0xff keeps each byte unsigned. Without it, a byte such as F0 would sign-extend
            // and set every higher bit of the long.
            accumulator |= ((long) (bytes[k] & 0xff)) << i;
            k++;
        }
        return Double.longBitsToDouble(accumulator);
    }

    /**
     * Reads a bond object with tag children only. Properties cover Z order, warnings, visibility,
     * color, order, two display styles, the B and E values, topology, reaction participation, the
     * BS value and the circular order list.
     */
    private void parseBond(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            // Ensure buffer has no values
            Arrays.fill(buffer, (byte) 0);
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32785:
                        parseTag(tmp);
                        break;
                    default:
                        skipObject(tmp);
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);

                int top;
                switch (id) {
                    case 10:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Z", Integer.toString(top));
                        break;
                    case 15:
                        // IgnoreWarnings is a presence flag: the tag sets 'True' whatever its
                        // payload holds.
                        o.setProperty("IgnoreWarnings", "True");
                        break;
                    case 16:
                        // Warning text is decoded by parseStyledText, whose style runs are linked
                        // under the bond.
                        parseStyledText(o, bytes, "Warning");
                        break;
                    case 17:
                        top = ConversionUtil.joinToInt(bytes, len);
                        if (top == 0 && len != 0) {
                            o.setProperty("Visible", "False");
                        } else {
                            o.setProperty("Visible", "True");
                        }
                        break;
                    case 769:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("color", Integer.toString(top));
                        break;

                    // Bond
                    case 1536:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Order codes are single flag values. 1 and 2 store the code itself, and
                        // 3, 129 and 130 store two orders separated by a space. Any unlisted code,
                        // such as 0 or 5, stores 'any'.
                        switch (top) {
                            case 1:
                            case 2:
                                o.setProperty("Order", Integer.toString(top));
                                break;
                            case 3:
                                o.setProperty("Order", "1 2");
                                break;
                            case 4:
                                o.setProperty("Order", "3");
                                break;
                            case 8:
                                o.setProperty("Order", "4");
                                break;
                            case 16:
                                o.setProperty("Order", "5");
                                break;
                            case 32:
                                o.setProperty("Order", "6");
                                break;
                            case 64:
                                o.setProperty("Order", "0.5");
                                break;
                            case 128:
                                o.setProperty("Order", "1.5");
                                break;
                            case 129:
                                o.setProperty("Order", "1 1.5");
                                break;
                            case 130:
                                o.setProperty("Order", "2 1.5");
                                break;
                            case 256:
                                o.setProperty("Order", "2.5");
                                break;
                            case 512:
                                o.setProperty("Order", "3.5");
                                break;
                            case 1024:
                                o.setProperty("Order", "4.5");
                                break;
                            case 2048:
                                o.setProperty("Order", "5.5");
                                break;
                            case 4096:
                                o.setProperty("Order", "dative");
                                break;
                            case 8192:
                                o.setProperty("Order", "ionic");
                                break;
                            case 16384:
                                o.setProperty("Order", "hydrogen");
                                break;
                            case 32768:
                                o.setProperty("Order", "threecenter");
                                break;
                            default:
                                o.setProperty("Order", "any");
                        }
                        break;
                    case 1537:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 0 to 14 are named, and every other value also falls back to Solid.
                        switch (top) {
                            case 0:
                                o.setProperty("Display", "Solid");
                                break;
                            case 1:
                                o.setProperty("Display", "Dash");
                                break;
                            case 2:
                                o.setProperty("Display", "Hash");
                                break;
                            case 3:
                                o.setProperty("Display", "WedgedHashBegin");
                                break;
                            case 4:
                                o.setProperty("Display", "WedgedHashEnd");
                                break;
                            case 5:
                                o.setProperty("Display", "Bold");
                                break;
                            case 6:
                                o.setProperty("Display", "WedgeBegin");
                                break;
                            case 7:
                                o.setProperty("Display", "WedgeEnd");
                                break;
                            case 8:
                                o.setProperty("Display", "Wavy");
                                break;
                            case 9:
                                o.setProperty("Display", "HollowWedgeBegin");
                                break;
                            case 10:
                                o.setProperty("Display", "HollowWedgeEnd");
                                break;
                            case 11:
                                o.setProperty("Display", "WawyWedgeBegin");
                                break;
                            case 12:
                                o.setProperty("Display", "WavyWedgeEnd");
                                break;
                            case 13:
                                o.setProperty("Display", "Dot");
                                break;
                            case 14:
                                o.setProperty("Display", "DashDot");
                                break;
                            default:
                                o.setProperty("Display", "Solid");
                        }
                        break;
                    case 1538:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Display2 uses exactly the same code table as Display.
                        switch (top) {
                            case 0:
                                o.setProperty("Display2", "Solid");
                                break;
                            case 1:
                                o.setProperty("Display2", "Dash");
                                break;
                            case 2:
                                o.setProperty("Display2", "Hash");
                                break;
                            case 3:
                                o.setProperty("Display2", "WedgedHashBegin");
                                break;
                            case 4:
                                o.setProperty("Display2", "WedgedHashEnd");
                                break;
                            case 5:
                                o.setProperty("Display2", "Bold");
                                break;
                            case 6:
                                o.setProperty("Display2", "WedgeBegin");
                                break;
                            case 7:
                                o.setProperty("Display2", "WedgeEnd");
                                break;
                            case 8:
                                o.setProperty("Display2", "Wavy");
                                break;
                            case 9:
                                o.setProperty("Display2", "HollowWedgeBegin");
                                break;
                            case 10:
                                o.setProperty("Display2", "HollowWedgeEnd");
                                break;
                            case 11:
                                o.setProperty("Display2", "WawyWedgeBegin");
                                break;
                            case 12:
                                o.setProperty("Display2", "WavyWedgeEnd");
                                break;
                            case 13:
                                o.setProperty("Display2", "Dot");
                                break;
                            case 14:
                                o.setProperty("Display2", "DashDot");
                                break;
                            default:
                                o.setProperty("Display2", "Solid");
                        }
                        break;
                    case 1540:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("B", Integer.toString(top));
                        break;
                    case 1541:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("E", Integer.toString(top));
                        break;
                    case 1542:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 to 3 are named, and every other value gives Unspecified.
                        switch (top) {
                            default:
                                o.setProperty("Topology", "Unspecified");
                                break;
                            case 1:
                                o.setProperty("Topology", "Ring");
                                break;
                            case 2:
                                o.setProperty("Topology", "Chain");
                                break;
                            case 3:
                                o.setProperty("Topology", "RingOrChain");
                        }
                        break;
                    case 1543:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 to 7 are named, and every other value, including 0, gives
                        // Unspecified.
                        switch (top) {
                            default:
                                o.setProperty("RxnParticipation", "Unspecified");
                                break;
                            case 1:
                                o.setProperty("RxnParticipation", "ReactionCenter");
                                break;
                            case 2:
                                o.setProperty("RxnParticipation", "MakeOrBreak");
                                break;
                            case 3:
                                o.setProperty("RxnParticipation", "ChangeType");
                                break;
                            case 4:
                                o.setProperty("RxnParticipation", "MakeAndChange");
                                break;
                            case 5:
                                o.setProperty("RxnParticipation", "NotReactionCenter");
                                break;
                            case 6:
                                o.setProperty("RxnParticipation", "NoChange");
                                break;
                            case 7:
                                o.setProperty("RxnParticipation", "Unmapped");
                                break;
                        }
                        break;
                    case 1546:
                        // BS is chosen from the first payload byte alone, not from the joined
                        // value. 1, 2 and 3 give N, E and Z, and anything else gives U. An empty
                        // payload throws ArrayIndexOutOfBoundsException.
                        switch (bytes[0]) {
                            case 0x01:
                                o.setProperty("BS", "N");
                                break;
                            case 0x02:
                                o.setProperty("BS", "E");
                                break;
                            case 0x03:
                                o.setProperty("BS", "Z");
                                break;
                            default:
                                o.setProperty("BS", "U");
                        }
                        break;
                    case 1547:
                        // Same four-byte list format as the other ID lists.
                        o.setProperty("BondCircularOrder", toIntString(bytes));
                }
            }
        }
    }

    /**
     * Reads a node group: atoms, bonds, text, graphics and tags as children, then bounding box,
     * connection order and sequence type properties. When no bounding box was read, one is
     * computed afterwards from the atom positions, so it is always set on return.
     */
    private void parseNodeGroup(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            // Clearing the buffer before each tag means a short read leaves zeros, not bytes from
            // the previous value.
            Arrays.fill(buffer, (byte) 0);
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32772:
                        parseAtom(tmp);
                        break;
                    case 32773:
                        parseBond(tmp);
                        break;
                    case 32774:
                        parseText(tmp);
                        break;
                    case 32775:
                        parseGraphic(tmp);
                        break;
                    case 32785:
                        parseTag(tmp);
                        break;
                    default:
                        skipObject(tmp);
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);

                int top, left, bottom, right;
                switch (id) {
                    case 516:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 1285:
                        o.setProperty("ConnectionOrder", toIntString(bytes));
                        break;
                    case 1286:
                        // Only a first byte of 5 stores SequenceType. Other values set nothing.
                        switch (bytes[0]) {
                            case 5:
                                o.setProperty("SequenceType", "Biopolymer");
                                break;
                        }
                        break;
                }
            }
        }

        // Without an explicit bounding box, compute one from the positions
        // of the atom children
        if (!o.hasProp("BoundingBox")) {
            // Only children of type 32772 that have a p property count. Other children, including
            // the untyped trailing node, fail the test below and are skipped.
            CDXObject child = o.firstChild();
            double x, y;
            // All sides start at 0, so a group with no positioned atom gets '0.0 0.0 0.0 0.0'. The
            // values are doubles, so computed boxes print with decimals, unlike boxes read from
            // tag 516.
            double left = 0, top = 0, right = 0, bottom = 0;
            boolean first = true;

            while (child != null) {
                String str = (String) child.getProperty("p");
                if (child.Type() == 32772 && str != null) {
                    // p holds 'x y' as written by parseAtom. Parsing as double also accepts the
                    // integer strings stored there.
                    String[] coords = str.split(" ");
                    x = Double.parseDouble(coords[0]);
                    y = Double.parseDouble(coords[1]);

                    // The first atom sets all four sides, each padded by 2. Later atoms move a
                    // side only when they lie beyond the padded value. Example: atoms at x = 10, 9
                    // and 7 give left 8, then 8 again (9 is not below 8), then 5.
                    if (first || x < left) {
                        left = x - 2;
                    }
                    if (first || x > right) {
                        right = x + 2;
                    }
                    if (first || y < top) {
                        top = y - 2;
                    }
                    if (first || y > bottom) {
                        bottom = y + 2;
                    }

                    first = false;
                }

                child = child.Next();
            }

            // Add calculated bounding box to the group
            o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
        }
    }

    /**
     * Reads an atom. Nested node groups, text and tags are read as children. A long list of atom
     * properties is stored, mostly as decimal strings or as names chosen from code tables.
     */
    private void parseAtom(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int len = 0;
        int id = -1;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            Arrays.fill(buffer, (byte) 0);
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }

                switch (id) {
                    case 0:
                        return;
                    case 32771:
                        parseNodeGroup(tmp);
                        break;
                    case 32774:
                        parseText(tmp);
                        break;
                    case 32785:
                        parseTag(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }

                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top, left, bottom;
                switch (id) {
                    case 10:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Z", Integer.toString(top));
                        break;
                    case 15:
                        // Presence flag like the bond's: the tag itself sets 'True'.
                        o.setProperty("IgnoreWarnings", "True");
                        break;
                    case 17:
                        top = ConversionUtil.joinToInt(bytes, len);
                        if (top == 0 && len != 0) {
                            o.setProperty("Visible", "False");
                        } else {
                            o.setProperty("Visible", "True");
                        }
                        break;
                    case 512:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        // p is 'second value, first value'. parseNodeGroup splits this string at
                        // the space and uses the first number as x. Example: values 300 then 150
                        // store '150 300', giving x 150 and y 300.
                        o.setProperty("p", left + " " + top);
                        break;
                    case 513:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        // xyz keeps the three values in file order here.
                        o.setProperty("xyz", top + " " + left + " " + bottom);
                        break;
                    case 769:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("color", Integer.toString(top));
                        break;
                    case 1024:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 to 13 are named, and every other value, including 0, gives
                        // Unspecified.
                        switch (top) {
                            case 1:
                                o.setProperty("NodeType", "Element");
                                break;
                            case 2:
                                o.setProperty("NodeType", "ElementList");
                                break;
                            case 3:
                                o.setProperty("NodeType", "ElementListNickname");
                                break;
                            case 4:
                                o.setProperty("NodeType", "Nickname");
                                break;
                            case 5:
                                o.setProperty("NodeType", "Fragment");
                                break;
                            case 6:
                                o.setProperty("NodeType", "Formula");
                                break;
                            case 7:
                                o.setProperty("NodeType", "GenericNickname");
                                break;
                            case 8:
                                o.setProperty("NodeType", "AnonymousAlternativeGroup");
                                break;
                            case 9:
                                o.setProperty("NodeType", "NamedAlternativeGroup");
                                break;
                            case 10:
                                o.setProperty("NodeType", "MultiAttachment");
                                break;
                            case 11:
                                o.setProperty("NodeType", "VariableAttachment");
                                break;
                            case 12:
                                o.setProperty("NodeType", "ExternalConnectionPoint");
                                break;
                            case 13:
                                o.setProperty("NodeType", "LinkNode");
                                break;
                            default:
                                o.setProperty("NodeType", "Unspecified");
                                break;
                        }
                        break;
                    case 1025:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 to 5 are named, and every other value, including 0, gives Auto.
                        switch (top) {
                            case 1:
                                o.setProperty("LabelDisplay", "Left");
                                break;
                            case 2:
                                o.setProperty("LabelDisplay", "Center");
                                break;
                            case 3:
                                o.setProperty("LabelDisplay", "Right");
                                break;
                            case 4:
                                o.setProperty("LabelDisplay", "Above");
                                break;
                            case 5:
                                o.setProperty("LabelDisplay", "Below");
                                break;
                            default:
                                o.setProperty("LabelDisplay", "Auto");
                                break;
                        }
                        break;
                    case 1026:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Element", Integer.toString(top));
                        break;
                    case 1027:
                        StringBuffer e = new StringBuffer();
                        // Byte 0 is tested as a signed Java byte, so any value from 0x80 up counts
                        // as negative. The count bytes are rewritten in place: byte 0 gets its
                        // magnitude and byte 1 is cleared. Example: a count stored as FE FF
                        // becomes 02 00, which, joined little-endian, reads 2 elements, and the
                        // string starts with 'NOT '.
                        if (bytes[0] < 0) {
                            // A negative count marks an excluded element list
                            bytes[1] = 0x00;
                            bytes[0] = (byte) -bytes[0];
                            e.append("NOT ");
                        }
                        // Each element is a two-byte value after the count: element i spans bytes
                        // 2i+2 to 2i+4 and is written followed by a space.
                        int k[] = new int[ConversionUtil.joinToInt(bytes, 2)];
                        for (int i = 0; i < k.length; i++) {
                            k[i] = ConversionUtil.joinToInt(bytes, i * 2 + 2, i * 2 + 4);
                            e.append(k[i] + " ");
                        }
                        o.setProperty("ElementList", e.toString());
                        break;
                    case 1056:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Isotope", Integer.toString(top));
                        break;
                    case 1057:
                        // Charge is the first byte as a signed value, so FF stores -1 and 02
                        // stores 2.
                        o.setProperty("Charge", Integer.toString(bytes[0]));
                        break;
                    case 1058:
                        top = ConversionUtil.joinToInt(bytes, len);
                        switch (top) {
                            case 1:
                                o.setProperty("Radical", "Singlet");
                                break;
                            case 2:
                                o.setProperty("Radical", "Doublet");
                                break;
                            case 3:
                                o.setProperty("Radical", "Triplet");
                                break;
                            default:
                                o.setProperty("Radical", "None");
                        }
                        break;
                    case 1059:
                        // Signed first byte, like Charge.
                        o.setProperty("FreeSites", Integer.toString(bytes[0]));
                        break;
                    case 1060:
                        // Presence flag. The payload is ignored.
                        o.setProperty("ImplicitHydrogens", "True");
                        break;
                    case 1061:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // default is written first but checked last. 0 to 4 are named, and every
                        // other value gives Unspecified.
                        switch (top) {
                            default:
                                o.setProperty("RingBondCount", "Unspecified");
                                break;
                            case 0:
                                o.setProperty("RingBondCount", "NoRingBonds");
                                break;
                            case 1:
                                o.setProperty("RingBondCount", "AsDrawn");
                                break;
                            case 2:
                                o.setProperty("RingBondCount", "SimpleRing");
                                break;
                            case 3:
                                o.setProperty("RingBondCount", "Fusion");
                                break;
                            case 4:
                                o.setProperty("RingBondCount", "SpiroOrHigher");
                                break;
                        }
                        break;
                    case 1062:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 and 2 are named, and every other value gives Unspecified.
                        switch (top) {
                            default:
                                o.setProperty("UnsaturatedBonds", "Unspecified");
                                break;
                            case 1:
                                o.setProperty("UnsaturatedBonds", "MustBeAbsent");
                                break;
                            case 2:
                                o.setProperty("UnsaturatedBonds", "MustBePresent");
                                break;
                        }
                        break;
                    case 1064:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 and 2 are named, and anything else gives Unspecified.
                        switch (top) {
                            default:
                                o.setProperty("RxnStereo", "Unspecified");
                                break;
                            case 1:
                                o.setProperty("RxnStereo", "Inversion");
                                break;
                            case 2:
                                o.setProperty("RxnStereo", "Retension");
                                break;
                        }
                        break;
                    case 1067:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("NumHydrogens", Integer.toString(top));
                        break;
                    case 1070:
                        // HDot and HDash are presence flags, like ImplicitHydrogens.
                        o.setProperty("HDot", "True");
                        break;
                    case 1071:
                        o.setProperty("HDash", "True");
                        break;
                    case 1072:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 to 16 are named. Codes 1, 10 and 12 to 16 store numbers as text
                        // rather than names, and every other value gives Unknown.
                        switch (top) {
                            case 1:
                                o.setProperty("Geometry", "1");
                                break;
                            case 2:
                                o.setProperty("Geometry", "Linear");
                                break;
                            case 3:
                                o.setProperty("Geometry", "Bent");
                                break;
                            case 4:
                                o.setProperty("Geometry", "TrigonalPlanar");
                                break;
                            case 5:
                                o.setProperty("Geometry", "TrigonalPyramidal");
                                break;
                            case 6:
                                o.setProperty("Geometry", "SquarePlanar");
                                break;
                            case 7:
                                o.setProperty("Geometry", "Tetrahedral");
                                break;
                            case 8:
                                o.setProperty("Geometry", "TrigonalBipyramidal");
                                break;
                            case 9:
                                o.setProperty("Geometry", "SquarePyramidal");
                                break;
                            case 10:
                                o.setProperty("Geometry", "5");
                                break;
                            case 11:
                                o.setProperty("Geometry", "Octahedral");
                                break;
                            case 12:
                                o.setProperty("Geometry", "6");
                                break;
                            case 13:
                                o.setProperty("Geometry", "7");
                                break;
                            case 14:
                                o.setProperty("Geometry", "8");
                                break;
                            case 15:
                                o.setProperty("Geometry", "9");
                                break;
                            case 16:
                                o.setProperty("Geometry", "10");
                                break;
                            default:
                                o.setProperty("Geometry", "Unknown");
                                break;
                        }
                        break;
                    case 1073:
                        // Four-byte ID list, as for the bond circular order.
                        o.setProperty("BondOrdering", toIntString(bytes));
                        break;
                    case 1074:
                        // Attachments carry their own two-byte count, so toCountedIntString is
                        // used instead of toIntString.
                        o.setProperty("Attachments", toCountedIntString(bytes));
                        break;
                    case 1075:
                        // Styled text again: its runs are linked under the atom through
                        // parseStyledText.
                        parseStyledText(o, bytes, "GenericNickname");
                        break;
                    case 1076:
                        // barcode is declared here and only assigned in the 1095 case. That
                        // compiles because the whole switch body is one scope, and moving this
                        // case out of the switch would break the later assignment.
                        int barcode = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("AltGroupID", Integer.toString(barcode));
                        break;
                    case 1077:
                        // Signed first byte, like Charge.
                        o.setProperty("SubstituentsUpTo", Integer.toString(bytes[0]));
                        break;
                    case 1078:
                        o.setProperty("SubstituentsExactly", Integer.toString(bytes[0]));
                        break;
                    case 1079:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 to 6 are named, and any other value stores 'U'.
                        switch (top) {
                            case 0x01:
                                o.setProperty("AS", "N");
                                break;
                            case 0x02:
                                o.setProperty("AS", "R");
                                break;
                            case 0x03:
                                o.setProperty("AS", "S");
                                break;
                            case 0x04:
                                o.setProperty("AS", "r");
                                break;
                            case 0x05:
                                o.setProperty("AS", "s");
                                break;
                            case 0x06:
                                o.setProperty("AS", "u");
                                break;
                            default:
                                o.setProperty("AS", "U");
                        }
                        break;
                    case 1080:
                        top = ConversionUtil.joinToInt(bytes, len);
                        switch (top) {
                            case 1:
                                o.setProperty("Translation", "Broad");
                                break;
                            case 2:
                                o.setProperty("Translation", "Narrow");
                                break;
                            case 3:
                                o.setProperty("Translation", "Any");
                                break;
                            default:
                                o.setProperty("Translation", "Equal");
                                break;
                        }
                        break;
                    case 1085:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("LinkCountLow", Integer.toString(top));
                        break;
                    case 1086:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("LinkCountHigh", Integer.toString(top));
                        break;
                    case 1088:
                        String d;

                        // Chosen from the first byte. Code 5 and any unlisted value give
                        // Unspecified.
                        switch (bytes[0]) {
                            case 0x01:
                                d = "Diamond";
                                break;
                            case 0x02:
                                d = "Star";
                                break;
                            case 0x03:
                                d = "PolymerBead";
                                break;
                            case 0x04:
                                d = "Wavy";
                                break;
                            case 0x06:
                                d = "Peptide";
                                break;
                            case 0x07:
                                d = "DNA";
                                break;
                            case 0x08:
                                d = "RNA";
                                break;
                            case 0x09:
                                d = "Terminus";
                                break;
                            default:
                                d = "Unspecified";
                        }
                        o.setProperty("ExternalConnectionType", d);
                        break;
                    case 1093:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Lowercase 'true' or 'false', as for the document display flags, with
                        // 'true' for an empty payload.
                        if (top == 0 && len != 0) {
                            o.setProperty("ShowAtomEnhancedStereo", "false");
                        } else {
                            o.setProperty("ShowAtomEnhancedStereo", "true");
                        }
                        break;
                    case 1094:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Codes 1 to 4 are named, and every other value gives Unspecified.
                        switch (top) {
                            case 1:
                                o.setProperty("EnhancedStereoType", "None");
                                break;
                            case 2:
                                o.setProperty("EnhancedStereoType", "Absolute");
                                break;
                            case 3:
                                o.setProperty("EnhancedStereoType", "Or");
                                break;
                            case 4:
                                o.setProperty("EnhancedStereoType", "And");
                                break;
                            default:
                                o.setProperty("EnhancedStereoType", "Unspecified");
                                break;
                        }
                        break;
                    case 1095:
                        barcode = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("EnhancedStereoGroupNum", Integer.toString(barcode));
                        break;
                    case 16641:
                        // Tags 16641 to 16645 are stored as raw joined numbers under the names
                        // shown.
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("CXN_Query_NumberOfHydrogens", Integer.toString(top));
                        break;
                    case 16642:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("CXN_Query_Valence", Integer.toString(top));
                        break;
                    case 16643:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("CXN_Query_NumberOfConnections", Integer.toString(top));
                        break;
                    case 16644:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("CXN_Query_NumberOfRings", Integer.toString(top));
                        break;
                    case 16645:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("CXN_Query_SmallestRingSize", Integer.toString(top));
                        break;
                }
            }
        }
    }

    /**
     * Reads a chemical property object. All nested objects are skipped. The kept properties are a
     * styled Name, basis objects, property type, display ID, an active flag and positioning
     * values.
     */
    private void parseChemicalProperty(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }

                skipObject(tmp);
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top, left;
                switch (id) {
                    case 8:
                        // Prepend an empty style run count when both first bytes are set
                        if (bytes[0] != 0 && bytes[1] != 0) {
                            // len + 2 equals bytes.length + 2, since readBytes returns exactly len
                            // bytes.
                            byte[] styled = new byte[len + 2];
                            styled[0] = 0;
                            styled[1] = 0;
                            for (int k = 0; k < bytes.length; k++) {
                                styled[k + 2] = bytes[k];
                            }
                            bytes = styled;
                        }
                        parseStyledText(o, bytes, "Name");
                        break;
                    case 2946:
                        o.setProperty("BasisObjects", toIntString(bytes));
                        break;
                    case 2992:
                        o.setProperty("ChemicalPropertyType", toIntString(bytes));
                        break;
                    case 2993:
                        // Passed as an int rather than a string.
                        o.setProperty("ChemicalPropertyDisplayID", ConversionUtil.joinToInt(bytes, len));
                        break;
                    case 2994:
                        // Activity is True if property exists.
                        o.setProperty("ChemicalPropertyActive", "True");
                        break;
                    case 3334:
                        // Chosen from the first byte. 1 to 3 are named, and anything else gives
                        // auto.
                        switch (bytes[0]) {
                            case 0x01:
                                o.setProperty("PositionintType", "angle");
                                break;
                            case 0x02:
                                o.setProperty("PositionintType", "offset");
                                break;
                            case 0x03:
                                o.setProperty("PositionintType", "absolute");
                                break;
                            default:
                                o.setProperty("PositionintType", "auto");
                                break;

                        }
                        break;
                    case 3335:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("PositionintAngle", Integer.toString(top));
                        break;
                    case 3336:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        // Same 'second value, first value' order as p.
                        o.setProperty("PositionintOffset", left + " " + top);
                        break;
                }
            }
        }
    }

    /**
     * Reads a caption. RLogic children go to parseRLogic. The kept properties are Z order,
     * position, bounding box, color and justification.
     */
    private void parseCaption(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;
        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32810:
                        parseRLogic(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top, left, bottom, right;
                switch (id) {
                    case 10:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Z", Integer.toString(top));
                        break;
                    case 512:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        o.setProperty("p", left + " " + top);
                        break;
                    case 516:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 769:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("color", Integer.toString(top));
                        break;
                    case 1793:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Same justification table as parseText. Unlisted values set nothing.
                        switch (top) {
                            case 255:
                                o.setProperty("Justification", "Right");
                                break;
                            case 0:
                                o.setProperty("Justification", "Left");
                                break;
                            case 1:
                                o.setProperty("Justification", "Center");
                                break;
                            case 2:
                                o.setProperty("Justification", "Full");
                                break;
                            case 3:
                                o.setProperty("Justification", "Above");
                                break;
                            case 4:
                                o.setProperty("Justification", "Below");
                                break;
                            case 5:
                                o.setProperty("Justification", "Auto");
                                break;
                            case 6:
                                o.setProperty("Justification", "Best");
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reads an RLogic object, recursing for nested RLogic objects and skipping every other child.
     * Three string properties and one presence flag are kept.
     */
    private void parseRLogic(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;
        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32810:
                        parseRLogic(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                StringBuilder sb;
                switch (id) {
                    case 5120:
                        sb = new StringBuilder();
                        // Each byte becomes a char, and zero bytes are kept, as in parseTag's
                        // name.
                        for (int k = 0; k < len; k++) {
                            sb.append((new Character((char) bytes[k])));
                        }
                        o.setProperty("RLogicGroup", (sb.toString()));
                        break;
                    case 5121:
                        sb = new StringBuilder();
                        for (int k = 0; k < len; k++) {
                            sb.append((new Character((char) bytes[k])));
                        }
                        o.setProperty("RLogicOccurrence", (sb.toString()));
                        break;
                    case 5122:
                        // Presence flag. The payload is ignored.
                        o.setProperty("RLogicRestH", "true");
                        break;
                    case 5123:
                        sb = new StringBuilder();
                        for (int k = 0; k < len; k++) {
                            sb.append((new Character((char) bytes[k])));
                        }
                        o.setProperty("RLogicIfThenGroup", (sb.toString()));
                        break;
                }
            }
        }
    }

    /**
     * Reads a scheme: tag and scheme-step children, plus properties for bounding box, four corner
     * points, colors, width and height, two fractions read as doubles, and three display flags.
     */
    private void parseScheme(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32785:
                        parseTag(tmp);
                        break;
                    case 32798:
                        parseSchemeStep(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;

                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top, left, bottom, right;
                double doubleValue;
                switch (id) {
                    case 516:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        bottom = ConversionUtil.joinToInt(bytes, 8, 12);
                        right = ConversionUtil.joinToInt(bytes, 12, 16);
                        o.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                        break;
                    case 521:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        // Corner points use the 'second value, first value' order of p.
                        o.setProperty("TopLeft", left + " " + top);
                        break;
                    case 522:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        o.setProperty("TopRight", left + " " + top);
                        break;
                    case 523:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        o.setProperty("BottomLeft", left + " " + top);
                        break;
                    case 524:
                        top = ConversionUtil.joinToInt(bytes, 0, 4);
                        left = ConversionUtil.joinToInt(bytes, 4, 8);
                        o.setProperty("BottomRight", left + " " + top);
                        break;
                    case 769:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("color", Integer.toString(top));
                        break;
                    case 770:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("bgcolor", Integer.toString(top));
                        break;
                    case 2066:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Width and Height are passed as int values, as in parseGroup.
                        o.setProperty("Width", top);
                        break;
                    case 2067:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Height", top);
                        break;
                    case 2720:
                        // Eight-byte little-endian double. A payload shorter than eight bytes
                        // throws.
                        doubleValue = readDouble(bytes, 0);
                        o.setProperty("OriginFraction", Double.toString(doubleValue));
                        break;
                    case 2721:
                        doubleValue = readDouble(bytes, 0);
                        o.setProperty("SolventFraction", Double.toString(doubleValue));
                        break;
                    case 2722:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // The flag is 'False' only for a non-empty payload joining to 0,
                        // capitalised as in the other object readers.
                        if (top == 0 && len != 0) {
                            o.setProperty("ShowOrigin", "False");
                        } else {
                            o.setProperty("ShowOrigin", "True");
                        }
                        break;
                    case 2723:
                        top = ConversionUtil.joinToInt(bytes, len);
                        if (top == 0 && len != 0) {
                            o.setProperty("ShowSolventFront", "False");
                        } else {
                            o.setProperty("ShowSolventFront", "True");
                        }
                        break;
                    case 2724:
                        top = ConversionUtil.joinToInt(bytes, len);
                        if (top == 0 && len != 0) {
                            o.setProperty("ShowBorders", "False");
                        } else {
                            o.setProperty("ShowBorders", "True");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reads a scheme step: tag and curve children, and only the Visible flag among its properties.
     */
    private void parseSchemeStep(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;
        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32785:
                        parseTag(tmp);
                        break;
                    case 32799:
                        parseCurve(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;
                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top;
                switch (id) {
                    case 17:
                        top = ConversionUtil.joinToInt(bytes, len);
                        if (top == 0 && len != 0) {
                            o.setProperty("Visible", "False");
                        } else {
                            o.setProperty("Visible", "True");
                        }
                        break;
                    // Every other property tag is dropped after its payload has been read.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads a curve with tag children only. Properties cover visibility, colors, width and height,
     * curve type, Rf, tail and the ShowRf flag.
     */
    private void parseCurve(CDXObject o) throws IOException {
        // Read the ID for the group
        byte[] buffer = new byte[4];
        stream.read(buffer, 0, 4);
        o.setID(ConversionUtil.joinToInt(buffer, 4));

        // Read until an end of object tag (0) is encountered
        int id = -1;
        int len = 0;

        CDXObject tmp = new CDXObject();
        while (id != 0) {
            len = stream.read(buffer, 0, 2);
            id = ConversionUtil.joinToInt(buffer, len);

            // If id >= 0x8000 then the next element is subelement, not
            // a property
            if (id >= 32768) {
                // Element is a subelement
                tmp.setType(id);

                tmp.setParent(o);
                CDXObject arbitrary = new CDXObject();
                arbitrary.setPrev(tmp);
                tmp.setNext(arbitrary);
                if (!o.hasChild()) {
                    o.setFirstChild(tmp);
                }
                switch (id) {
                    case 32785:
                        parseTag(tmp);
                        break;
                    default:
                        skipObject(tmp);
                        break;

                }
                tmp = arbitrary; // Consecutive arbitrary objects
            } else {
                // Element is a property
                if (id == 0) {
                    break;
                }

                // Read the length using short in order to know the proper
                // reading format, i.e. read int or double etc.
                len = stream.read(buffer, 0, 2);
                len = ConversionUtil.joinToInt(buffer, len);
                if (len == 65535) { // biggest word
                    // The real length follows as a 32 bit integer
                    len = stream.read(buffer, 0, 4);
                    len = ConversionUtil.joinToInt(buffer, len);
                }

                // Read the property
                byte[] bytes = readBytes(len);
                int top, left;
                double doubleValue;
                switch (id) {
                    case 17:
                        top = ConversionUtil.joinToInt(bytes, len);
                        if (top == 0 && len != 0) {
                            o.setProperty("Visible", "False");
                        } else {
                            o.setProperty("Visible", "True");
                        }
                        break;
                    case 769:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("color", Integer.toString(top));
                        break;
                    case 770:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("bgcolor", Integer.toString(top));
                        break;
                    case 2066:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Unlike parseGroup and parseScheme, Width and Height are stored as
                        // strings here.
                        o.setProperty("Width", Integer.toString(top));
                        break;
                    case 2067:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Height", Integer.toString(top));
                        break;
                    case 2568:
                        top = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("CurveType", Integer.toString(top));
                        break;
                    case 2736:
                        doubleValue = readDouble(bytes, 0);
                        // Rf is read as an eight-byte double, so the payload must hold at least
                        // eight bytes.
                        o.setProperty("Rf", Double.toString(doubleValue));
                        break;
                    case 2737:
                        left = ConversionUtil.joinToInt(bytes, len);
                        o.setProperty("Tail", Integer.toString(left));
                        break;
                    case 2738:
                        top = ConversionUtil.joinToInt(bytes, len);
                        // Same flag rule: 'False' only for a non-empty payload joining to 0.
                        if (top == 0 && len != 0) {
                            o.setProperty("ShowRf", "False");
                        } else {
                            o.setProperty("ShowRf", "True");
                        }
                        break;
                }
            }
        }
    }
}
