package beldetia.util;

/**
 * Joins of little-endian binary data, as the CDX and SKC formats store it: the first byte is the
 * lowest, and each byte counts unsigned.
 */
public class ConversionUtil {

    private ConversionUtil() {
    }

    /**
     * Joins all the bytes of an array.
     *
     * @param bytes the bytes, lowest first
     * @return the joined value
     */
    public static int joinToInt(byte[] bytes) {
        return joinToInt(bytes, 0, bytes.length);
    }

    /**
     * Joins the first bytes of an array.
     *
     * @param bytes the bytes, lowest first
     * @param len the number of bytes to join
     * @return the joined value
     */
    public static int joinToInt(byte[] bytes, int len) {
        return joinToInt(bytes, 0, len);
    }

    /**
     * Joins the bytes of a range. Four bytes fill the int, so a longer range keeps its first four.
     *
     * @param bytes the bytes, lowest first
     * @param from the first index, inclusive
     * @param to the last index, exclusive
     * @return the joined value
     */
    public static int joinToInt(byte[] bytes, int from, int to) {
        int value = 0;
        for (int i = to - 1; i >= from; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * Splits a value into the bytes of an array, lowest first; the array's length decides how
     * many bytes are written.
     *
     * @param bytes the array to fill
     * @param value the value
     */
    public static void joinToBytes(byte[] bytes, int value) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (value >>> (8 * i));
        }
    }
}
