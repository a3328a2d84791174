package beldetia.formats.recognizer;

/**
 * Recognizes a binary SKC file by its first object, the header: tag byte 1 followed by a
 * little-endian size of at least 2.
 */
public class SKCRecognizer extends DecidingRecognizer
{
  /**
   * Constructor for the recognizer.
   *
   * @param format the format ID of this recognizer
   */
  public SKCRecognizer(String format)
  {
    super(format);
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    // Each byte is one character of the line; the size bytes follow the tag byte.
    decide(rc, (line.length() >= 3) && (line.charAt(0) == 1)
      && ((line.charAt(1) | (line.charAt(2) << 8)) >= 2));
  }
}
