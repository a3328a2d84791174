package beldetia.formats.recognizer;

import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.util.StringUtil;

import java.util.StringTokenizer;

/**
 * One class serves the ids "peptide", "peptide:1" and "peptide:3"; each instance acts on the id it
 * was built with and removes candidates accordingly.
 */
public class PeptideRecognizer extends Recognizer
{
  private boolean pending = true;

  private String format;

  private boolean allBlankSoFar = true;

  /**
   * Constructor for the recognizer.
   *
   * @param format the format ID of this recognizer
   */
  public PeptideRecognizer(String format)
  {
    this.format = format;
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    boolean isEmptyLine = (line == null) || line.trim().equals("");

    if (format.equals("peptide"))
    {
      boolean letters1 = canBe1LetterPeptide(line);
      boolean letters3 = canBe3LetterPeptide(line);
      if (!letters1 && !letters3)
      {
        rc.remove(format);
        rc.remove("peptide:1");
        rc.remove("peptide:3");
        pending = false;
      }
      else if (letters3)
      {
        // A three-letter line of at least 6 characters, two codes such as "AlaGly", settles the
        // format as "peptide:3".
        if (line.length() >= 6)
        {
          rc.removeAllExcept("peptide:3");
          pending = false;
        }
      }
    }
    else if (format.equals("peptide:1"))
    {
      if (!canBe1LetterPeptide(line))
      {
        rc.remove(format);
        pending = false;
      }
      else // recognized
      {
        // A fitting one-letter line drops the generic id so the specific one wins.
        rc.remove("peptide");
      }
    }
    else if (format.equals("peptide:3"))
    {
      // Blank lines do not reject "peptide:3".
      if (!isEmptyLine && !canBe3LetterPeptide(line))
      {
        rc.remove(format);
        pending = false;
      }
      else if (!isEmptyLine && line.length() >= 6)
      {
        rc.removeAllExcept("peptide:3");
        pending = false;
      }
      else // recognized
      {
        rc.remove("peptide");
      }
    }

    // Stays true only while every line seen is blank; an all-blank input drops "peptide:1" and
    // "peptide".
    allBlankSoFar &= isEmptyLine;
    if (isLastLine() && allBlankSoFar)
    {
      rc.remove("peptide:1");
      rc.remove("peptide");
    }

    // Nothing beyond line 5 is requested.
    if (ln > 5)
    {
      pending = false;
    }
  }

  public boolean needsMore()
  {
    return pending;
  }

  /**
   * Returns true if the specified string can be a one-letter peptide formula,
   * false otherwise.
   *
   * @param text a one-letter peptide formula as a string to process.
   * @return true if the specified string can be a one-letter peptide formula,
   *   false otherwise
   */
  public static boolean canBe1LetterPeptide(String text)
  {
    boolean valid = !hasInvalidChars(text) && hasValidParentheses(text);
    if (valid)
    {
      text = stripSideChains(text);
      // After side chains are stripped, every letter left must be uppercase, so "AcD" fails.
      valid = text.toUpperCase().equals(text);
    }
    if (valid && hasNoDigits(text))
    {
      int X = text.indexOf("X");
      int op = text.indexOf("(");
      int cl = text.indexOf(")");
      // Any parenthesis left must come after an X; with neither X nor parentheses, B, J, U, O, Z,
      // X and digits in either case reject the text, dashes skipped.
      if ((X <= op) && (X <= cl))
      {
        if ((X < 0) && ((op >= 0) || (cl >= 0)))
        {
          valid = false;
        }
        else if (X < 0 && op < 0 && cl < 0)
        {
          String invalidLetters = "XBJUOZxbjuoz1234567890";
          for (int i = 0; (i < text.length()) && valid; i++)
          {
            char c = text.charAt(i);
            if (c != '-')
            {
              valid = invalidLetters.indexOf(c) < 0;
            }
          }
        }
      }
      else
      {
        valid = false;
      }
    }
    return valid;
  }

  /**
   * Guesses peptide format based on the 1st line of a peptide code.
   * @param text peptide code to analyze
   * @return the format id of the guessed format, eg. {@code "peptide:3"}
   */
  public static String guessPeptideFormat(String text)
  {
    String result = "peptide:1";
    text = text.trim();
    int nlPos = text.indexOf('\n');
    if (nlPos >= 0)
    {
      text = text.substring(0, nlPos);
    }
    // Text of 3 characters or fewer is always "peptide:1".
    if (text.length() > 3)
    {
      text = stripSideChains(text);
      // A length that is a multiple of 3 plus a lowercase letter means three-letter codes:
      // "AlaGly" gives "peptide:3", "ACDEFG" gives "peptide:1".
      if (text.length() % 3 == 0 && !text.toUpperCase().equals(text))
      {
        result = "peptide:3";
      }
      else
      {
        result = "peptide:1";
      }
    }
    return result;
  }

  /**
   * Returns whether the paretheses in the specified string are good.
   *
   * @param str formula as a string.
   * @return true if parentheses in the specified string are good;
   *   false otherwise
   */
  private static boolean hasValidParentheses(String str)
  {
    int X = str.indexOf('X');
    // A lowercase x always fails; parentheses need some uppercase X.
    boolean valid = str.indexOf('x') < 0;
    if (valid && X < 0 &&
        (str.indexOf('(') >= 0 || str.indexOf(')') >= 0))
    {
      valid = false;
    }
    if (valid)
    {
      valid = hasNoDigits(str);
    }
    int depth = 0;
    for (int i = 0; (i < str.length()) && valid; i++)
    {
      if (str.charAt(i) == '(')
      {
        depth++;
      }
      else if (str.charAt(i) == ')')
      {
        depth--;
      }
      // Nesting deeper than one level, or a ')' before its '(', fails: "X((A))" is rejected.
      valid = (depth >= 0) && (depth < 2);
    }
    // Every X except a final one must be followed directly by '(': "AX(B)" passes, "XA" fails.
    while (valid && X >= 0 && X < str.length()-1)
    {
      valid = str.charAt(X+1) == '(';
      str = str.substring(X+1);
      X = str.indexOf('X');
    }
    return valid;
  }

  /**
   * Returns whether the specified string is free of digits, unless it
   * contains both an opening and a closing parenthesis.
   * Only the first 100 characters are checked.
   *
   * @param str string to process
   * @return true if both parentheses occur or no digit was found;
   *   false otherwise
   */
  private static boolean hasNoDigits(String str)
  {
    boolean valid = true;
    // With both parenthesis kinds present the digit check is skipped.
    if (str.indexOf('(') >= 0 && str.indexOf(')') >= 0)
    {
      return valid;
    }
    String digits = "0123456789";
    int l = str.length() > 100 ? 100: str.length();
    for (int i = 0; i < l && valid; i++)
    {
      valid = digits.indexOf(str.charAt(i)) < 0;
    }
    return valid;
  }

  /**
   * Returns whether the specified string contains any invalid char.
   * Only the first 100 characters are checked.
   *
   * @param str string to process
   * @return true if an invalid character was found; false otherwise
   */
  private static boolean hasInvalidChars(String str)
  {
    boolean e = false;
    int i = 0;
    int l = str.length() > 100 ? 100: str.length();
    String beyondNumbers = "@#$!%^&*[]+|\\/\"'`.,?~=:;";
    String valid = "()-";
    for (char c; (i < l) && !e; )
    {
      c = str.charAt(i++);
      // Digits, whitespace and any symbol other than '(', ')' and '-' count as invalid; letters of
      // any script pass.
      e |= beyondNumbers.indexOf(c) >= 0
             | (!Character.isLetter(c) && valid.indexOf(c) < 0);
    }
    return e;
  }

  /**
   * Returns true if the specified string can be a three-letter peptide formula,
   * false otherwise. Three letters amino acid names might be separated by
   * dashes and terminated ("H-" and "-OH") to specify the organic end-groups.
   * "X" represents an undetermined sidechain, yet to be defined by parentheses.
   *
   * @param text a three-letter peptide formula as a string to process.
   * @return true if the specified string can be a three-letter peptide formula,
   *   false otherwise
   */
  public static boolean canBe3LetterPeptide(String text)
  {
    if ((text == null) || text.trim().equals(""))
    {
      return false;
    }
    boolean valid = !hasInvalidChars(text) && hasValidParentheses(text)
      && hasNoDigits(text);
    // Only the first whitespace-separated token is checked; the blank test above guarantees one
    // exists.
    String s = new StringTokenizer(text, " \t\n").nextToken().trim();
    // One end group is stripped from each end: "H-AlaGly-OH" becomes "AlaGly".
    if (s.startsWith("H-"))
    {
      s = s.substring(2);
    }
    else if (s.startsWith("OH-"))
    {
      s = s.substring(3);
    }

    if (s.endsWith("-H"))
    {
      s = s.substring(0, s.length()-2);
    }
    else if (s.endsWith("-OH"))
    {
      s = s.substring(0, s.length()-3);
    }

    if (!valid || (s == null) || (s.length() <= 2))
    {
      return false;
    }
    s = stripSideChains(s);

    if (isValidThreeLetterCodes(s))
    {
      String[] schars = AminoAcidSource.getInstance().getImportNamesWithThreeLetters();
      // Known codes are removed only when the length is a multiple of 3; any text left over,
      // including text never reduced, rejects the line.
      if (s.length() % 3 == 0)
      {
        StringUtil.replaceAll(s, "-", "");
        for (int i = 0; i < schars.length; i++)
        {
          if (!schars[i].equals("H") && !schars[i].equals("OH"))
          {
            // remove recognized amino acids
            s = StringUtil.replaceAll(s, schars[i], "");
          }
        }
      }
    }

    valid = s.equals("");

    return valid;
  }

  /**
   * Returns whether the text before its last uppercase letter consists of
   * three-letter codes, each an uppercase letter followed by two lowercase
   * letters.
   *
   * @param text the text to check
   * @return true if the text can consist of three-letter codes;
   *   false otherwise
   */
  private static boolean isValidThreeLetterCodes(String text)
  {
    boolean valid = text.length() > 2;
    if (valid)
    {
      // get last upper char.
      int LUC = 0;
      int length=  text.length()-1;
      // Scans from the end for the last uppercase letter after index 0; the text from it on is not
      // checked here. For "AlaGly" only "Ala" is checked.
      while ((LUC == 0) && (length > 0))
      {
        if (Character.isUpperCase(text.charAt(length)))
        {
          LUC = length;
        }
        length--;
      }
      text = text.substring(0, LUC);

      // check the rest for valid symbols
      valid = valid && text.length() % 3 == 0;
      while (valid && text.length() > 2)
      {
        String token = text.substring(0, 3);
        valid = Character.isUpperCase(token.charAt(0))
          && Character.isLowerCase(token.charAt(1))
          && Character.isLowerCase(token.charAt(2));
        text = text.substring(3);
      }
    }
    return valid;
  }

  /**
   * Strips side chains specified between the last pair of parentheses and
   * handles multiple pairs of nested parentheses.
   *
   * @param s the string to modify.
   * @return the string without the side chains.
   */
  private static String stripSideChains(String s)
  {
    // strip side chains in the end
    int I = s.lastIndexOf(')');
    int J = s.lastIndexOf('(');
    String retStr = s;
    if (J >= 0)
    {
      if (I < J)
      {
        // A final '(' without a later ')' cuts the text one character before it: "AX(B" becomes
        // "A".
        retStr = retStr.substring(0, Math.max(J-1, 0));
      }
    }

    // in the middle
    I = retStr.indexOf('(');
    int J1 = retStr.indexOf(')');

    // remove side chains in the middle
    for (; (I >= 0) && (J1 >= 0); )
    {
      String s1 = retStr.substring(0, I);
      String s2 = retStr.substring(J1 + 1);
      retStr = s1 + s2;
      I = retStr.indexOf('(');
      J1 = retStr.indexOf(')');
    }
    retStr = StringUtil.replaceAll(retStr, "X", "");
    return retStr;
  }
}
