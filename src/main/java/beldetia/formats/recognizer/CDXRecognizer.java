package beldetia.formats.recognizer;

/**
 * Recognizes a binary CDX file by the "VjCD0100" signature at its start.
 */
public class CDXRecognizer extends DecidingRecognizer
{
  /**
   * Constructor for the recognizer.
   *
   * @param format the format ID of this recognizer
   */
  public CDXRecognizer(String format)
  {
    super(format);
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    // Only the first line is needed: the file starts with the signature or it is not CDX.
    decide(rc, line.startsWith("VjCD0100"));
  }
}
