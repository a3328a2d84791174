package beldetia.license;

public class Base64
{
  private static char[] ALPHABET = new char[64];

  static
  {
    int i = 0;
    for (char c = 'A'; c <= 'Z'; c++)
    {
      ALPHABET[i++] = c;
    }
    for (char c = 'a'; c <= 'z'; c++)
    {
      ALPHABET[i++] = c;
    }
    for (char c = '0'; c <= '9'; c++)
    {
      ALPHABET[i++] = c;
    }
    ALPHABET[i++] = '+';
    ALPHABET[i++] = '/';
  }

  /**
   * Covers ASCII only; -1 marks characters outside the alphabet.
   */
  private static byte[] DECODE_TABLE = new byte[128];

  static
  {
    for (int i = 0; i < DECODE_TABLE.length; i++)
    {
      DECODE_TABLE[i] = -1;
    }
    for (int i = 0; i < ALPHABET.length; i++)
    {
      DECODE_TABLE[ALPHABET[i]] = (byte) i;
    }
  }

  /**
   * Encodes the given string in base64.
   * Each group of three bytes is encoded as four characters; the last
   * group is padded with '=' characters.
   *
   * @param src the string to encode.
   *
   * @return the Base64 encoded string.
   *
   * @see #decodeString(String)
   */
  public static String encodeString(String src)
  {
    // getBytes and new String use the platform default charset, so text round-trips only under the
    // same default.
    return new String(encode(src.getBytes()));
  }

  /**
   * Encodes the given bytes in base64.
   *
   * @param bytes the bytes to encode.
   *
   * @return the Base64 encoded data.
   *
   * @see #decode(char[])
   */
  public static char[] encode(byte[] bytes)
  {
    return encode(bytes, bytes.length);
  }

  /**
   * Encodes the given bytes in base64.
   *
   * @param bytes the bytes to encode.
   * @param len the length of the input (first len bytes are encoded).
   *
   * @return the Base64 encoded data.
   *
   * @see #decode(char[])
   */
  public static char[] encode(byte[] bytes, int len)
  {
    // Count of significant output chars; slots past it get '='. For 4 bytes: outLen 6, array 8, so
    // two '='.
    int outLen = (len * 4 + 2) / 3;
    char[] chars = new char[(len + 2) / 3 * 4];
    int in = 0;
    int out = 0;
    while (in < len)
    {
        int b1 = bytes[in++] & 0xFF;
        // Missing bytes count as zero, so the padded fragments carry no stray bits.
        int b2 = in < len ? bytes[in++] & 0xFF : 0;
        int b3 = in < len ? bytes[in++] & 0xFF : 0;
        int frag1 = b1 >>> 2;
        int frag2 = (b1 & 0x3) << 4 | b2 >>> 4;
        int frag3 = (b2 & 0xf) << 2 | b3 >>> 6;
        int frag4 = b3 & 0x3f;
        chars[out++] = ALPHABET[frag1];
        chars[out++] = ALPHABET[frag2];
        chars[out] = out < outLen ? ALPHABET[frag3] : '=';
        out++;
        chars[out] = out < outLen ? ALPHABET[frag4] : '=';
        out++;
    }
    return chars;
  }

  /**
   * Decodes the given string from base64.
   *
   * @param src the string to decode.
   *
   * @return the decoded data.
   *
   * @throws IllegalArgumentException if the length of the input string
   *   is not a multiple of 4.
   *
   * @see #encodeString(String)
   */
  public static String decodeString(String src)
  {
    return new String(decode(src));
  }

  /**
   * Decodes the given string from base64.
   *
   * @param s the string to decode.
   *
   * @return the decoded data.
   *
   * @throws IllegalArgumentException if the length of the input string
   *   is not a multiple of 4.
   *
   * @see #encode(byte[])
   */
  public static byte[] decode(String s)
  {
    return decode(s.toCharArray());
  }

  /**
   * Decodes the given base64 data.
   *
   * @param chars the char array to decode.
   *
   * @return the decoded data.
   *
   * @throws IllegalArgumentException if the length of the input array
   *   is not a multiple of 4.
   *
   * @see #encode(byte[])
   */
  public static byte[] decode(char[] chars)
  {
    int used = chars.length;
    if (used % 4 != 0)
    {
      throw new IllegalArgumentException(
        "Length of Base64 encoded input string is not a multiple of 4.");
    }
    // Every trailing '=' is stripped, not only two.
    while (used > 0 && chars[used - 1] == '=')
    {
      used--;
    }
    // For 8 chars ending in "==", used is 6 and outLen 4.
    int outLen = 3 * used / 4;
    byte[] out = new byte[outLen];
    int in = 0;
    int outIndex = 0;
    while (in < used)
    {
      char c0 = chars[in++];
      char c1 = chars[in++];
      // Absent positions decode as 'A', value 0; outLen keeps their bytes out of the result.
      char c2 = in < used ? chars[in++] : 'A';
      char c3 = in < used ? chars[in++] : 'A';
      // Checked first so the lookup stays inside the 128-entry table.
      if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127)
      {
        throw new IllegalArgumentException(
          "Illegal character in Base64 encoded data.");
      }
      byte b0 = DECODE_TABLE[c0];
      byte b1 = DECODE_TABLE[c1];
      byte b2 = DECODE_TABLE[c2];
      byte b3 = DECODE_TABLE[c3];
      if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
      {
        throw new IllegalArgumentException(
          "Illegal character in Base64 encoded data.");
      }
      int frag1 = b0 << 2 | b1 >>> 4;
      int frag2 = (b1 & 0xf) << 4 | b2 >>> 2;
      int frag3 = (b2 & 3) << 6 | b3;
      out[outIndex++] = (byte) frag1;
      if (outIndex < outLen)
      {
        out[outIndex++] = (byte) frag2;
      }
      if (outIndex < outLen)
      {
        out[outIndex++] = (byte) frag3;
      }
    }
    return out;
  }

  /**
   * Default constructor of Base64.
   * Declared private as Base64 only has static methods.
   */
  private Base64()
  {
    // do nothing
  }
}
