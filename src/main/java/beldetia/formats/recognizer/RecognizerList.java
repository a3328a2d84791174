package beldetia.formats.recognizer;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The format names an input can still have, with the recognizers that decide between them.
 * Every name of an importable format that has a recognizer starts as a candidate; the lines of
 * the input are given to the recognizers until none of them needs more, and the remaining name
 * with the highest recognition priority is the recognized format.
 */
public class RecognizerList
{
  /** Candidate names in table order, each with the recognizer built for it. */
  private final Map<String, Recognizer> candidates = new LinkedHashMap<String, Recognizer>();

  private int lineCount = 0;

  /**
   * Creates the candidate list from the formats that can be imported and have a recognizer.
   * A format whose recognizer or import module cannot be loaded takes no part.
   *
   * @param formats the file formats, in the order their names are to be preferred on equal
   *   priority
   */
  public RecognizerList(MFileFormat[] formats)
  {
    long flags = MFileFormat.F_IMPORT | MFileFormat.F_RECOGNIZER;
    for (MFileFormat format : formats)
    {
      if (!format.isFlagSet(flags))
      {
        continue;
      }
      Map<String, Recognizer> recognizers = new LinkedHashMap<String, Recognizer>();
      try
      {
        format.createImportModule();
        for (String name : format.getNames())
        {
          if (!candidates.containsKey(name))
          {
            recognizers.put(name, format.createRecognizer(name));
          }
        }
      }
      catch (MolFormatException e)
      {
        continue;
      }
      candidates.putAll(recognizers);
    }
  }

  /**
   * Gives a line of the input to the recognizer of every remaining candidate that needs more.
   *
   * @param line the line without its line separator
   * @param ln the line number, counted from 1
   * @param lastLine true if no line follows
   * @return true if more lines are needed
   */
  public boolean tryToRecognize(String line, int ln, boolean lastLine)
  {
    lineCount++;
    for (Recognizer r : new ArrayList<Recognizer>(candidates.values()))
    {
      if (candidates.containsValue(r) && r.needsMore())
      {
        r.setLastLine(lastLine);
        r.tryToRecognize(line, ln, this);
      }
    }
    return !lastLine && needsMore();
  }

  private boolean needsMore()
  {
    for (Recognizer r : candidates.values())
    {
      if (r.needsMore())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the remaining name with the highest recognition priority, the first one of equal
   * priority, or null if no name remains or no line was given.
   */
  public String getRecognizedFormat()
  {
    String best = null;
    int bestPriority = 0;
    if (lineCount == 0)
    {
      return null;
    }
    for (String name : candidates.keySet())
    {
      int priority = MFileFormat.getSubFormatPriority(name);
      if ((best == null) || (priority > bestPriority))
      {
        best = name;
        bestPriority = priority;
      }
    }
    return best;
  }

  /**
   * Removes a candidate format name.
   *
   * @param format the format name
   */
  public void remove(String format)
  {
    candidates.remove(format);
  }

  /**
   * Removes every candidate format name except the given one.
   *
   * @param format the format name that stays
   */
  public void removeAllExcept(String format)
  {
    List<String> names = new ArrayList<String>(candidates.keySet());
    for (String name : names)
    {
      if (!name.equals(format))
      {
        candidates.remove(name);
      }
    }
  }

  /**
   * Keeps only the given format name if the input fits it, or removes that name.
   *
   * @param format the format name of the recognizer that decided
   * @param fits whether the input has the format
   */
  void keepOnlyIf(String format, boolean fits)
  {
    if (fits)
    {
      removeAllExcept(format);
    }
    else
    {
      remove(format);
    }
  }

  /**
   * Returns the number of remaining candidate format names.
   */
  public int size()
  {
    return candidates.size();
  }
}
