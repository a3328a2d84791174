package beldetia.formats.recognizer;

public class ChimeRecognizer extends Recognizer
{
  private boolean moreNeeded = true;

  public ChimeRecognizer(String format)
  {
    // do nothing
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    if (canBeChime(line))
    {
      moreNeeded = (ln < 2);
      if (ln >= 2)
      {
        rc.remove("chime");
      }
    }
    else
    {
      rc.remove("chime");
      moreNeeded = false;
    }
  }

  public boolean needsMore()
  {
    return moreNeeded;
  }

  private static final boolean[] CHIME_CHARS = createChimeChars();

  private static boolean[] createChimeChars()
  {
    boolean[] lut = new boolean[256];
    for (int i = 0; i < lut.length; i++)
    {
      if ((i == '$') || (i == '^')
        || ((i >= '0') && (i <= '9'))
        || ((i >= 'a') && (i <= 'z'))
        || ((i >= 'A') && (i <= 'Z')))
      {
        lut[i] = true;
      }
      if ((i == '\n') || (i == '\r'))
      {
        lut[i] = true;
      }
    }
    return lut;
  }

  /**
   * Checks every character of the line against the allowed Chime characters.
   */
  public static boolean canBeChime(String line)
  {
    for (int i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      // Characters above 255 would index past the table, so they are rejected before the lookup;
      // an empty line passes.
      if ((c < 0) || (c >= CHIME_CHARS.length) || !CHIME_CHARS[c])
      {
        return false;
      }
    }
    return true;
  }
}
