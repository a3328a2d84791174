package beldetia.formats.recognizer;

/**
 * Recognizes an MDL RDfile by its "$RDFILE" first line. The compact form ("csrdf") is told from
 * the plain one ("rdf") by the atom and bond lines of the first connection table.
 */
public class RDfileRecognizer extends Recognizer
{
  private String format;

  private boolean pending = true;

  /** Line number of the first counts line, 0 while it is not known. */
  private int countsLn = 0;

  private int atomCount;

  private int bondCount;

  private boolean compact = false;

  /**
   * Constructor for the recognizer.
   *
   * @param format the format ID of this recognizer
   */
  public RDfileRecognizer(String format)
  {
    this.format = format;
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    if (ln == 1)
    {
      if (!line.startsWith("$RDFILE"))
      {
        rc.remove(format);
        pending = false;
        return;
      }
    }
    else if (countsLn == 0)
    {
      // A molecule record ("$MFMT") or a reaction component ("$MOL") has three header lines
      // before its counts line.
      if (line.startsWith("$MFMT") || line.startsWith("$MOL"))
      {
        countsLn = ln + 4;
      }
    }
    else if (ln == countsLn)
    {
      int[] counts = MDLRecognizer.readCounts(line);
      if (counts == null)
      {
        decide(rc);
        return;
      }
      atomCount = counts[0];
      bondCount = counts[1];
    }
    else if ((ln > countsLn) && (ln <= countsLn + atomCount + bondCount))
    {
      compact |= MDLRecognizer.isCompactLine(line, ln - countsLn <= atomCount);
    }
    if (((countsLn > 0) && (ln >= countsLn + atomCount + bondCount)) || isLastLine())
    {
      decide(rc);
    }
  }

  private void decide(RecognizerList rc)
  {
    rc.keepOnlyIf(format, format.equals(compact ? "csrdf" : "rdf"));
    pending = false;
  }

  public boolean needsMore()
  {
    return pending;
  }
}
