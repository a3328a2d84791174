package beldetia.formats.recognizer;

/**
 * Recognizes the XML formats by their first elements: an MRV document ("mrv") has an MDocument,
 * MHead or propertyList element as its root or under a cml root, a CML document ("cml") has a
 * molecule or reaction instead, and an SVG image ("svg") has an svg root. The XML declaration,
 * processing instructions, the document type and comments before them are skipped.
 */
public class CMLRecognizer extends DecidingRecognizer
{
  private boolean inComment = false;

  /** The name of the root element, null while it is not seen. */
  private String root = null;

  /**
   * Constructor for the recognizer.
   *
   * @param format the format ID of this recognizer
   */
  public CMLRecognizer(String format)
  {
    super(format);
  }

  public void tryToRecognize(String line, int ln, RecognizerList rc)
  {
    // A byte order mark decoded as a character may precede the first line.
    int i = ((ln == 1) && line.startsWith("\uFEFF")) ? 1 : 0;
    while (needsMore() && (i < line.length()))
    {
      if (inComment)
      {
        int end = line.indexOf("-->", i);
        if (end < 0)
        {
          break;
        }
        inComment = false;
        i = end + 3;
      }
      else if (line.startsWith("<!--", i))
      {
        inComment = true;
        i += 4;
      }
      else if (line.startsWith("<?", i) || line.startsWith("<!", i) || line.startsWith("</", i))
      {
        if (line.startsWith("</", i) && (root != null))
        {
          // The root element closes before a child element.
          decide(rc, null);
        }
        int end = line.indexOf('>', i);
        i = (end < 0) ? line.length() : end + 1;
      }
      else if (line.charAt(i) == '<')
      {
        int end = i + 1;
        while ((end < line.length()) && (Character.isLetterOrDigit(line.charAt(end))
            || ("_-.:".indexOf(line.charAt(end)) >= 0)))
        {
          end++;
        }
        // A namespace prefix is left off: "cml:molecule" is a molecule element.
        String name = line.substring(Math.max(line.lastIndexOf(':', end - 1), i) + 1, end);
        if (end == i + 1)
        {
          reject(rc);
        }
        else if ((root == null) && !name.equalsIgnoreCase("cml"))
        {
          root = name;
          decide(rc, null);
        }
        else if (root == null)
        {
          root = name;
        }
        else
        {
          decide(rc, name);
        }
        i = end;
      }
      else if ((root == null) && !Character.isWhitespace(line.charAt(i)))
      {
        // Text before the root element
        reject(rc);
      }
      else
      {
        int next = line.indexOf('<', i);
        i = (next < 0) ? line.length() : next;
      }
    }
    if (needsMore() && isLastLine())
    {
      if (root == null)
      {
        reject(rc);
      }
      else
      {
        decide(rc, null);
      }
    }
  }

  /**
   * Decides on the root element and, under a cml root, on the first child element, which may be
   * null.
   */
  private void decide(RecognizerList rc, String child)
  {
    String tag = (child != null) ? child : root;
    String detected = null;
    if (tag.equalsIgnoreCase("MDocument") || tag.equalsIgnoreCase("MHead")
      || tag.equalsIgnoreCase("propertyList"))
    {
      detected = "mrv";
    }
    else if (tag.equalsIgnoreCase("cml") || tag.equalsIgnoreCase("molecule")
      || tag.equalsIgnoreCase("reaction"))
    {
      detected = "cml";
    }
    else if (tag.equalsIgnoreCase("svg"))
    {
      detected = "svg";
    }
    else if (child != null)
    {
      // Other content under a cml root
      detected = "cml";
    }
    decide(rc, format.equals(detected));
  }
}
