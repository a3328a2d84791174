package beldetia.formats.recognizer;

/**
 * Base class of the recognizers that decide once whether the input has their own format name
 * and need no more lines after that.
 */
public abstract class DecidingRecognizer extends Recognizer
{
  /** The format ID of this recognizer. */
  protected final String format;

  private boolean pending = true;

  protected DecidingRecognizer(String format)
  {
    this.format = format;
  }

  /**
   * Keeps only the format name of this recognizer if the input fits it, or removes that name.
   * No more lines are needed after this.
   */
  protected void decide(RecognizerList rc, boolean fits)
  {
    rc.keepOnlyIf(format, fits);
    pending = false;
  }

  /**
   * Removes the format name of this recognizer. No more lines are needed after this.
   */
  protected void reject(RecognizerList rc)
  {
    decide(rc, false);
  }

  public boolean needsMore()
  {
    return pending;
  }
}
