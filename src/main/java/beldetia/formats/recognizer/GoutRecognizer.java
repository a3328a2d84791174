package beldetia.formats.recognizer;

public class GoutRecognizer extends Recognizer
{
  private boolean pending = true;

  /**
   * Constructor for the recognizer.
   *
   * @param format the format ID of this recognizer
   */
  public GoutRecognizer(String format)
  {
    // do nothing
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    // Input that ends by line 8 is too short to be "gout".
    if ((ln <= 8) && isLastLine())
    {
      // early end of file
      rc.remove("gout");
    }

    if (ln == 1)
    {
      if (line.startsWith(" Initial command.")
        || line.startsWith(" Entering Gaussian"))
      {
        rc.removeAllExcept("gout");
        pending = false;
      }
    }
    else if ((ln >= 2) && (ln <= 4))
    {
      if (line.startsWith(" Initial command."))
      {
        rc.removeAllExcept("gout");
        pending = false;
      }
    }
    else if ((ln == 7) || (ln == 8))
    {
      if (line.startsWith(" Copyright")
         || line.startsWith(" This is the"))
      {
        rc.removeAllExcept("gout");
        pending = false;
      }
    }

    // A header match leaves only "gout"; if other candidates remain at line 8, no marker was seen,
    // so "gout" is dropped.
    if ((ln == 8) && (rc.size() != 1))
    {
      rc.remove("gout");
      pending = false;
    }
  }

  public boolean needsMore()
  {
    return pending;
  }
}
