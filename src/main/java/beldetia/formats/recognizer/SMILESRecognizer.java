package beldetia.formats.recognizer;

import java.util.regex.Pattern;

/**
 * Recognizes the line formats "smiles", "smarts", "cxsmiles" and "cxsmarts". Each line holds a
 * SMILES or SMARTS string, optionally followed by whitespace and a name; an extension between
 * '|' characters after the string makes it CXSMILES or CXSMARTS. The first lines are checked,
 * and each instance keeps its own name only if every checked line fits it: "smarts" needs a line
 * that is SMARTS but not SMILES, the "cx" names need an extension.
 */
public class SMILESRecognizer extends Recognizer
{
  /** The number of lines checked. */
  private static final int MAX_LINES = 5;

  /** The contents of a SMILES bracket atom: isotope, symbol, chirality, H count, charge, class. */
  private static final Pattern BRACKET_ATOM = Pattern.compile(
    "\\d*([A-Z][a-z]?|se|as|te|[bcnops]|\\*)(@(@|TH[12]|AL[12]|SP[123]|TB\\d\\d?|OH\\d\\d?)?)?"
    + "(H\\d*)?([+-](\\d+|\\+*|-*))?(:\\d+)?");

  private static final String SMARTS_BRACKET_CHARS = "#@+-!&,;:$()*";

  private String format;

  private boolean pending = true;

  private boolean allSmiles = true;

  private boolean allSmarts = true;

  private boolean anyExtension = false;

  private boolean anyLine = false;

  /**
   * Constructor for the recognizer.
   *
   * @param format the format ID of this recognizer
   */
  public SMILESRecognizer(String format)
  {
    this.format = format;
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    // lines starting with '#', such as the "#SMILES\tname" header, are skipped as the readers do
    if ((line.trim().length() > 0) && !line.startsWith("#"))
    {
      int ws = 0;
      while ((ws < line.length()) && !Character.isWhitespace(line.charAt(ws)))
      {
        ws++;
      }
      String text = line.substring(0, ws);
      String rest = line.substring(ws).trim();
      boolean smiles = canBeSMILES(text);
      anyLine = true;
      allSmiles &= smiles;
      allSmarts &= smiles || parse(text, true);
      anyExtension |= rest.startsWith("|") && (rest.indexOf('|', 1) > 0);
    }

    boolean smarts = format.endsWith("smarts");
    boolean fits = anyLine && (smarts ? (allSmarts && !allSmiles) : allSmiles)
      && (!format.startsWith("cx") || anyExtension);
    if (!(smarts ? allSmarts : allSmiles))
    {
      rc.remove(format);
      pending = false;
    }
    else if ((ln >= MAX_LINES) || isLastLine())
    {
      if (!fits)
      {
        rc.remove(format);
      }
      pending = false;
    }
  }

  public boolean needsMore()
  {
    return pending;
  }

  /**
   * Returns whether the text can be a SMILES string, or a reaction SMILES with two '>'
   * characters. The text must not contain whitespace.
   *
   * @param text the text to check
   * @return true if the text can be SMILES
   */
  public static boolean canBeSMILES(String text)
  {
    return parse(text, false);
  }

  /**
   * Checks the syntax of a SMILES or a SMARTS string: atoms, bonds, branches, ring closures,
   * '.' and the reaction arrow.
   */
  private static boolean parse(String s, boolean smarts)
  {
    String bonds = smarts ? "-=#$:/\\~@!,;&" : "-=#$:/\\";
    int n = s.length();
    int depth = 0;
    int arrows = 0;
    int atoms = 0;
    boolean expectAtom = true; // at the start, after '.' or '>' and after '('
    boolean bond = false; // a bond waits for its atom
    boolean branch = false; // a branch has just been opened
    boolean[] openRings = new boolean[100];
    int i = 0;
    while (i < n)
    {
      char c = s.charAt(i);
      int atomLength = atomLength(s, i, smarts);
      if (atomLength > 0)
      {
        atoms++;
        expectAtom = false;
        bond = false;
        branch = false;
        i += atomLength;
        continue;
      }
      if (atomLength < 0)
      {
        return false;
      }
      if ((c == '>') && (depth == 0) && !bond)
      {
        arrows++;
        expectAtom = true;
      }
      else if (branch && (bonds.indexOf(c) >= 0) && (!bond || smarts))
      {
        bond = true; // a bond at the start of a branch
      }
      else if (expectAtom)
      {
        return false;
      }
      else if ((c >= '0' && c <= '9') || (c == '%'))
      {
        int ring;
        if (c == '%')
        {
          if ((i + 2 >= n) || !Character.isDigit(s.charAt(i + 1))
            || !Character.isDigit(s.charAt(i + 2)))
          {
            return false;
          }
          ring = Integer.parseInt(s.substring(i + 1, i + 3));
          i += 2;
        }
        else
        {
          ring = c - '0';
        }
        openRings[ring] = !openRings[ring];
        bond = false;
      }
      else if ((c == '(') && !bond)
      {
        depth++;
        expectAtom = true;
        branch = true;
      }
      else if ((c == ')') && !bond && (depth > 0))
      {
        depth--;
      }
      else if (bonds.indexOf(c) >= 0 && (!bond || smarts))
      {
        bond = true;
      }
      else if ((c == '.') && !bond)
      {
        expectAtom = true;
      }
      else
      {
        return false;
      }
      i++;
    }
    for (boolean open : openRings)
    {
      if (open)
      {
        return false;
      }
    }
    return (atoms > 0) && (depth == 0) && !bond && ((arrows == 0) || (arrows == 2))
      && (!expectAtom || (arrows == 2));
  }

  /**
   * Returns the length of the atom at position i, 0 if no atom starts there, or -1 for a bracket
   * atom that is not valid.
   */
  private static int atomLength(String s, int i, boolean smarts)
  {
    char c = s.charAt(i);
    if (c == '[')
    {
      // Recursive SMARTS may nest brackets.
      int level = 0;
      for (int j = i; j < s.length(); j++)
      {
        char d = s.charAt(j);
        if (d == '[')
        {
          level++;
        }
        else if ((d == ']') && (--level == 0))
        {
          String content = s.substring(i + 1, j);
          return (smarts ? isSmartsBracket(content) : BRACKET_ATOM.matcher(content).matches())
            ? j + 1 - i : -1;
        }
      }
      return -1;
    }
    if (s.startsWith("Cl", i) || s.startsWith("Br", i))
    {
      return 2;
    }
    String atoms = smarts ? "BCNOPSFIbcnops*aA" : "BCNOPSFIbcnops*";
    return (atoms.indexOf(c) >= 0) ? 1 : 0;
  }

  private static boolean isSmartsBracket(String content)
  {
    if (content.length() == 0)
    {
      return false;
    }
    for (int i = 0; i < content.length(); i++)
    {
      char c = content.charAt(i);
      if (!Character.isLetterOrDigit(c) && (SMARTS_BRACKET_CHARS.indexOf(c) < 0)
        && (c != '[') && (c != ']') && (c != '=') && (c != '~'))
      {
        return false;
      }
    }
    return true;
  }
}
