package beldetia.formats.recognizer;

/**
 * Recognizes the MDL formats from their first record: a molfile ("mol", "mol:V3"), an SD file
 * ("sdf"), an Rxnfile ("rxn", "rxn:V3") and an RGfile ("rgf"), each V2000 one also in the compact
 * form with packed atom and bond lines ("csmol", "cssdf", "csrxn", and "csmdl" for the RGfile).
 * Every instance works out the one name that fits the input and keeps only that name if it is its
 * own.
 */
public class MDLRecognizer extends DecidingRecognizer
{
  private static final int MOL = 1;

  private static final int RXN = 2;

  private static final int RGF = 3;

  private int kind;

  private boolean v3 = false;

  private boolean compact = false;

  private boolean sdf = false;

  /** Line number of the counts line of the first connection table, 0 while it is not known. */
  private int countsLn = 0;

  private int atomCount;

  private int bondCount;

  /** Set once the "M  END" line of a molfile is seen. */
  private boolean ended = false;

  /**
   * Constructor for the recognizer.
   *
   * @param format the format ID of this recognizer
   */
  public MDLRecognizer(String format)
  {
    super(format);
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    if (ln == 1)
    {
      if (line.startsWith("$RXN"))
      {
        kind = RXN;
        v3 = line.startsWith("$RXN V3000");
      }
      else if (line.startsWith("$MDL"))
      {
        kind = RGF;
      }
      else if (line.startsWith("$RDFILE"))
      {
        reject(rc);
        return;
      }
      else if (isSDFHeader(line))
      {
        // An SD record with data fields but no structure
        kind = MOL;
        sdf = true;
        decide(rc);
        return;
      }
      else
      {
        // Three header lines, then the counts line
        kind = MOL;
        countsLn = 4;
      }
      if (v3)
      {
        decide(rc);
        return;
      }
    }
    else if ((kind == RGF) && (ln <= 3))
    {
      if (!line.equals((ln == 2) ? "$MOL" : "$HDR"))
      {
        reject(rc);
        return;
      }
    }
    else if ((kind == RXN) && (ln == 5))
    {
      // The Rxnfile counts line: reactants and products
      int[] counts = readCounts(line);
      if (counts == null)
      {
        reject(rc);
        return;
      }
      if (counts[0] + counts[1] == 0)
      {
        decide(rc);
        return;
      }
    }
    else if (countsLn == 0)
    {
      // A reaction component has three header lines before its counts line; the root of an
      // RGfile has none.
      if ((kind == RXN) && line.startsWith("$MOL"))
      {
        countsLn = ln + 4;
      }
      else if ((kind == RGF) && line.equals("$CTAB"))
      {
        countsLn = ln + 1;
      }
    }
    else if (ln == countsLn)
    {
      int[] counts = readCounts(line);
      if (counts == null)
      {
        reject(rc);
        return;
      }
      atomCount = counts[0];
      bondCount = counts[1];
      if ((kind == MOL) && (line.indexOf("V3000") >= 0))
      {
        v3 = true;
      }
    }
    else if (ln > countsLn)
    {
      if (ln <= countsLn + atomCount + bondCount)
      {
        compact |= isCompactLine(line, ln - countsLn <= atomCount);
      }
      else if (!ended)
      {
        // Property lines up to "M  END"; data fields or "$$$$" also end the table.
        if (line.startsWith("M  END"))
        {
          ended = true;
        }
        else if (line.startsWith(">") || line.startsWith("$$$$"))
        {
          sdf = true;
          decide(rc);
          return;
        }
      }
      else if (line.trim().length() > 0)
      {
        // The first non-blank line after the molfile tells an SD file.
        sdf = line.startsWith("$$$$") || isSDFHeader(line);
        decide(rc);
        return;
      }
    }

    if ((kind != MOL) && (countsLn > 0) && (ln >= countsLn + atomCount + bondCount))
    {
      // The atoms and bonds of the first table are enough for a reaction or an RGfile.
      decide(rc);
    }
    else if (isLastLine())
    {
      // A molfile may end after its atoms and bonds; an input that ends earlier is no MDL file.
      if ((kind == MOL) && (ln >= countsLn + atomCount + bondCount))
      {
        decide(rc);
      }
      else
      {
        reject(rc);
      }
    }
  }

  private void decide(RecognizerList rc)
  {
    String detected;
    if (kind == RGF)
    {
      detected = compact ? "csmdl" : "rgf";
    }
    else
    {
      detected = (compact ? "cs" : "") + ((kind == RXN) ? "rxn" : sdf ? "sdf" : "mol")
        + ((v3 && !sdf) ? ":V3" : "");
    }
    decide(rc, detected.equals(format));
  }

  /**
   * Reads the first two 3-character fields of a counts line, blank fields as 0.
   *
   * @return the two counts, or null if the line is no counts line
   */
  static int[] readCounts(String line)
  {
    if (line.length() < 6)
    {
      return null;
    }
    int[] counts = new int[2];
    for (int i = 0; i < 2; i++)
    {
      String field = line.substring(3 * i, 3 * i + 3).trim();
      try
      {
        counts[i] = (field.length() == 0) ? 0 : Integer.parseInt(field);
      }
      catch (NumberFormatException e)
      {
        return null;
      }
      if (counts[i] < 0)
      {
        return null;
      }
    }
    return counts;
  }

  /**
   * Returns whether an atom line (10 or 14 characters) or a bond line (5 characters) is in the
   * compact form.
   */
  static boolean isCompactLine(String line, boolean atom)
  {
    int len = line.length();
    return atom ? ((len == 10) || (len == 14)) : (len == 5);
  }

  /**
   * Returns whether the line is an SD data header such as {@code ">  <NAME>"}.
   */
  private static boolean isSDFHeader(String line)
  {
    int lt = line.indexOf('<');
    return line.startsWith(">") && (lt > 0) && (line.indexOf('>', lt) > lt + 1);
  }
}
