/*
 * Decodes the binary SKC stream into a tree of SkcTreeNode objects. The stream is a sequence of
 * records, each a tag byte, a two-byte size and a payload. A header record (tag 1) creates the
 * root. After it, object records create child nodes, segment start and end records move down and
 * up a stack of parents, and any other record becomes a property of the most recent object.
 * Records before the header are read and discarded.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Stack;
import java.util.logging.Logger;

public final class SkcParser {

    public static final int SKC_OBJECT = 0x3;

    public static final int SKC_SEGMENT_START = 0x13;

    public static final int SKC_SEGMENT_END = 0x14;

    public static final Logger LOGGER = Logger.getLogger(SkcParser.class.getName());

    private static final String LOG_READ_BYTES_FMT = "Reading %d bytes.";

    /**
     * Not instantiable.
     */
    private SkcParser() {
    }


    /**
     * The two bytes are little-endian and the count includes themselves: bytes 0x0A 0x00 give 10 -
     * 2 = 8 payload bytes.
     */
    private static int readSizeInfo(DataInputStream stream) throws IOException {
        int b1 = stream.readUnsignedByte();
        int b2 = stream.readUnsignedByte();
        return (b2 << 8 | b1) - 2;
    }

    /**
     * Only used to skip the header payload; the int copies are discarded.
     */
    private static int[] readBytes(DataInputStream stream, int size) throws IOException {
        byte[] buff = new byte[size];
        stream.readFully(buff, 0, size);
        int[] ret = new int[size];
        for (int i = 0; i < size; i++) {
            ret[i] = (buff[i] & 0xFF);
        }
        return ret;
    }

    public static SkcTreeNode read(DataInputStream stream) throws IOException {
        LOGGER.fine("Start parsing data stream.");
        int nextValue;
        boolean onHeader = false;
        boolean skippingHeader = false;
        SkcTreeNode root = null;
        SkcTreeNode current = null;
        SkcTreeNode currentObject = new SkcTreeNode();
        Stack<SkcTreeNode> treeNodes = new Stack<>();
        // A tag byte of 0 or the end of the stream ends the loop; EOF is caught below, so a
        // truncated stream still returns what was built.
        try {
            nextValue = stream.readUnsignedByte();
            while (nextValue > 0) {
                if (nextValue == 1) {
                    onHeader = true;
                    // Another tag-1 record starts a new root, replacing the earlier tree as the
                    // return value.
                    root = new SkcTreeNode(nextValue);
                    root.setType(1);
                    currentObject = root;
                    current = root;
                    LOGGER.finest("Reading header");
                    int size = readSizeInfo(stream);
                    LOGGER.fine(String.format(LOG_READ_BYTES_FMT, size));
                    readBytes(stream, size);
                    treeNodes.push(root);
                } else {
                    // Tag 0xFF is an escape: the next byte is added, so 0xFF 0x05 gives tag 260.
                    if (nextValue == 0xFF) {
                        nextValue += stream.readUnsignedByte();
                    }
                    int size = readSizeInfo(stream);
                    LOGGER.fine(String.format(LOG_READ_BYTES_FMT, size));
                    // A raw size below 2 gives a negative count, which is clamped so no payload is
                    // read.
                    if (size < 0) {
                        size = 0;
                    }
                    byte[] buff = new byte[size];
                    stream.readFully(buff);
                    // A tag-0x18 record with a one-byte payload n is followed by 2n more bytes.
                    // They are read and the payload rebuilt as n followed by them.
                    if (nextValue == 0x18 && size == 1) {
                        int coordSize = buff[0] & 0xFF;
                        buff = new byte[coordSize * 2 + 1];
                        buff[0] = (byte) coordSize;
                        stream.readFully(buff, 1, coordSize * 2);
                    }
                    if (onHeader) {
                        if (nextValue == SKC_SEGMENT_START) {
                            LOGGER.finest("Segment start.");
                            // The last object read becomes the parent of the following objects
                            // until the matching segment end.
                            treeNodes.push(current);
                        } else if (nextValue == SKC_SEGMENT_END) {
                            LOGGER.finest("Segment end.");
                            SkcTreeNode oldRoot = treeNodes.pop();
                            // The root is pushed back so an extra segment end cannot empty the
                            // stack.
                            if (oldRoot == root) {
                                treeNodes.push(oldRoot);
                            }
                        } else if (nextValue == SKC_OBJECT) {
                            currentObject = new SkcTreeNode();
                            currentObject.setType(buff[0]);
                            LOGGER.finest("Reading object with type" + buff[0]);
                            // New objects attach to whatever parent is on top of the stack.
                            treeNodes.peek().addChild(currentObject);
                            current = currentObject;
                        } else {
                            // Properties go to the latest object, or to the root before any object
                            // has been read.
                            currentObject.addProperty(nextValue, buff);
                        }
                    } else {
                        /* handling undocumented other header items */
                        skippingHeader = true;
                    }
                }
                nextValue = stream.readUnsignedByte();
            }
        } catch (EOFException e) {
            /* this is okay */
        }
        if (skippingHeader) {
            LOGGER.fine("Configuration data found at begin at the beginning. Skipped.");
        }
        LOGGER.fine("Data stream parsing finished.");
        // Null when no header record was seen.
        return root;
    }
}
