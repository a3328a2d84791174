package beldetia.formats.recognizer;

/**
 * Base class of the format recognizers. A recognizer is built for one format name of the
 * {@link beldetia.formats.MFileFormat} table, gets the input line by line, and drops the names
 * the input cannot have from the {@link RecognizerList} that drives it.
 */
public abstract class Recognizer
{
  private boolean lastLine = false;

  /**
   * Looks at one line of the input.
   *
   * @param line the line without its line separator
   * @param ln the line number, counted from 1
   * @param rc the candidate formats; names that do not fit are removed from it
   */
  public abstract void tryToRecognize(String line, int ln, RecognizerList rc);

  /**
   * Returns whether the recognizer wants to see the next line. A recognizer that does not
   * override this looks at every line.
   *
   * @return true if more lines are needed
   */
  public boolean needsMore()
  {
    return true;
  }

  /**
   * Returns whether the line passed to the current {@link #tryToRecognize} call is the last line
   * of the input.
   */
  protected boolean isLastLine()
  {
    return lastLine;
  }

  void setLastLine(boolean lastLine)
  {
    this.lastLine = lastLine;
  }
}
