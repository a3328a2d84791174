package beldetia.formats.recognizer;

import beldetia.marvin.io.formats.name.nameimport.lex.IUPACLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;

public class NameRecognizer extends Recognizer
{
  /**
   * Constructor for the recognizer.
   *
   * @param format the format ID of this recognizer
   */
  public NameRecognizer(String format)
  {
    // do nothing
  }

  public boolean needsMore()
  {
    return false;
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    if (!canBeNameLine(line))
    {
      rc.remove("name");
    }
  }

  private boolean canBeNameLine(String line)
  {
    int tab = line.indexOf('\t');
    if (tab != -1)
    {
      // Only the text before the first tab is tested; a blank first field rejects the line.
      line = line.substring(0, tab).trim();
      if (line.length() == 0)
      {
        return false;
      }
    }
    // Several names may share a line, separated by ';'; each piece must parse.
    String[] names = line.split(";");
    if (!canBeAllNames(names))
    {
      return false;
    }
    return true;
  }

  /**
   * Returns true if the specified array consists of valid IUPAC names only.
   * In other words, all the strings in the specified array
   * have to be valid IUPAC names.
   *
   * @param names a {@code String} array to process.
   * @return true if the specified array consists of valid IUPAC names only;
   *   false otherwise
   * @see #canBeName(String)
   */
  static boolean canBeAllNames(String[] names)
  {
    for (int i = names.length; --i >= 0;)
    {
      if (!canBeName(names[i]))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true if the specified string only
   * contains a valid IUPAC name.
   *
   * @param name a name to process.
   * @return true if the specified string only contains a valid IUPAC name;
   *   false otherwise
   */
  public static boolean canBeName(String name)
  {
    // Empty pieces, as between ";;", are accepted without parsing.
    if (name.length() == 0)
    {
      return true;
    }
    if (isNonNameText(name))
    {
      return false;
    }
    try
    {
      // Any Throwable from the lexer or parser, errors included, means the text is not a name.
      IUPACParserCore.parseTokens(new IUPACLexer().parseName(name));
    }
    catch (Throwable e)
    {
      return false;
    }
    return true;
  }

  /**
   * Returns true if the specified string is some text
   * that is not an IUPAC name.
   *
   * @param text some text to process.
   * @return true if the specified string is some text
   *   that is not an IUPAC name; false otherwise
   */
  static boolean isNonNameText(String text)
  {
    if (text == null)
    {
      return true;
    }
    if (SMILESRecognizer.canBeSMILES(text))
    {
      return true;
    }
    // The text must not be empty here; canBeName returns before calling this for "".
    char firstLetter = text.charAt(0);
    if ((firstLetter == '<') || (firstLetter == '$'))
    {
      return true;
    }
    if (text.startsWith("  Marvin"))
    {
      return true;
    }
    return false;
  }
}
