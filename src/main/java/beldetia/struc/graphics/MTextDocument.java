/*
 * Holds styled text as an ordered array of Section runs, each with a start position, a string and
 * MTextAttributes. Alongside it sits a short array that maps each character position to the index
 * of its run, and one vertical shift per run derived from the run's script level. The public edits
 * (append, insert, remove, replace, setAttributes) work through private helpers that split, add,
 * insert, trim, drop and merge runs, moving later run positions, rebuilding the index array and
 * adjusting textLength; most of these helpers end by recomputing shifts in updateShifts. The
 * concatenated plain text is cached, cleared by edits and rebuilt on demand. toString and
 * readFromString turn the document into an escaped string with attribute codes and back, and that
 * string is also the Externalizable form, while Portion measures a character range with font
 * metrics.
 */
package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

/**
 * The document passes itself as the MTextAttributes.MFontCreator argument when attributes are
 * merged, made compatible or decoded, so font resolution can go through getAttrFont and reuseFont.
 */
public class MTextDocument
  implements MTextAttributes.MFontCreator, Externalizable
{
  private static final long serialVersionUID = 6305880304790247656L;
  private static final int MAX_SECTIONS = 32766;
  /**
   * toString compares the default font with this instance by identity, so a different MFont that
   * merely equals this one is still written out as a header.
   */
  private static final MFont DEFAULT_FONT = new MFont("SansSerif", 0, 10.0D);
  private static final int DEFAULT_FONT_SIZE = 10;
  /**
   * Font used for runs whose attributes carry no base font, both when metrics are taken and when
   * shifts are sized in updateShifts.
   */
  private MFont defaultFont;
  /**
   * Kept by the helpers in step with sectionIndexes.length and the total length of all run
   * strings.
   */
  private int textLength;
  /**
   * Cache of the concatenated text; null means stale, and getPlainText rebuilds it.
   */
  private String plainText;
  /**
   * Runs in text order with no gaps: each run's position is the previous run's position plus the
   * previous run's length. An empty document still holds one empty run, because setPlainText("")
   * is used whenever the last run is removed.
   */
  private Section[] sections;
  // section index of each character position
  private short[] sectionIndexes;
  /**
   * One entry per run, filled by updateShifts; setPlainText leaves a single zero entry for its
   * single run.
   */
  private double[] sectionShiftYs;

  public MTextDocument()
  {
    this("");
  }

  /**
   * plainText must be non-null, since setPlainText calls length() on it; the default font is
   * assigned after that call, which is possible because setPlainText never reads it.
   */
  public MTextDocument(String plainText)
  {
    setPlainText(plainText);
    this.defaultFont = DEFAULT_FONT;
  }

  public MTextDocument(MTextDocument mTextDocument)
  {
    this.textLength = mTextDocument.textLength;
    this.plainText = mTextDocument.plainText;
    this.defaultFont = mTextDocument.defaultFont;
    this.sections = new Section[mTextDocument.sections.length];
    System.arraycopy(mTextDocument.sections, 0, this.sections, 0, this.sections.length);
    // Each Section is copied, so later edits to positions or strings in one document do not affect
    // the other; the Section copy constructor still shares the attributes and cached font metrics
    // objects.
    for (int i = 0; i < this.sections.length; i++) {
      this.sections[i] = new Section(mTextDocument.sections[i]);
    }

    this.sectionIndexes = new short[mTextDocument.sectionIndexes.length];
    System.arraycopy(mTextDocument.sectionIndexes, 0, this.sectionIndexes, 0, this.sectionIndexes.length);

    this.sectionShiftYs = new double[mTextDocument.sectionShiftYs.length];
    System.arraycopy(mTextDocument.sectionShiftYs, 0, this.sectionShiftYs, 0, this.sectionShiftYs.length);
  }

  /**
   * Rebuilds the text by joining the run strings in order only when the cache was cleared by an
   * edit.
   */
  public final String getPlainText()
  {
    if (this.plainText == null) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < this.sections.length; i++) {
        buffer.append(this.sections[i].getString());
      }
      this.plainText = buffer.toString();
    }
    return this.plainText;
  }

  /**
   * Discards all styling: the whole text becomes one run at position 0 with
   * MTextAttributes.DEFAULT (the Section constructor's choice for null attributes), and every
   * index entry points to run 0. The default font is left unchanged.
   */
  public void setPlainText(String plainText)
  {
    this.plainText = plainText;
    this.sections = new Section[1];
    this.sections[0] = new Section(0, plainText);
    this.sectionIndexes = new short[plainText.length()];
    for (int i = 0; i < this.sectionIndexes.length; i++) {
      this.sectionIndexes[i] = 0;
    }
    this.sectionShiftYs = new double[1];
    this.textLength = plainText.length();
  }

  public final int length() {
    return this.textLength;
  }

  /**
   * The index array gives the run and the run's position gives the offset: with runs "ab" at 0 and
   * "cde" at 2, pos 3 maps to run 1 and offset 3 - 2 = 1, so the result is 'd'. pos equal to
   * length() has no index entry and throws.
   */
  public final char charAt(int pos) {
    int sectionIndex = this.sectionIndexes[pos];
    return this.sections[sectionIndex].getString().charAt(pos - this.sections[sectionIndex].getPosition());
  }

  public boolean endsWith(char c) {
    return (this.textLength != 0) && (charAt(this.textLength - 1) == c);
  }

  /**
   * The length() case must return early because sectionIndexes has no entry at that position.
   */
  public final String substring(int beginIndex)
  {
    if (beginIndex == length()) {
      return "";
    }

    int sectionIndex = this.sectionIndexes[beginIndex];
    int sectionPos = this.sections[sectionIndex].getPosition();
    StringBuffer buffer = new StringBuffer();
    buffer.append(this.sections[sectionIndex].substring(beginIndex - sectionPos));
    for (int i = sectionIndex + 1; i < this.sections.length; i++) {
      buffer.append(this.sections[i].getString());
    }
    return buffer.toString();
  }

  public final String substring(int beginIndex, int endIndex)
  {
    if (beginIndex < length()) {
      int startSection = getSectionIndexOfCharAt(beginIndex);
      int endSection = getSectionIndexOfCharAt(endIndex);

      int startSectionPos = sectionStart(startSection);
      int endSectionPos = sectionStart(endSection);

      StringBuffer buffer = new StringBuffer();
      if (startSection == endSection) {
        buffer.append(this.sections[startSection].getString().substring(beginIndex - startSectionPos, endIndex - startSectionPos));
      }
      else if ((startSection == endSection - 1) && (endSectionPos == 0)) {
        buffer.append(this.sections[startSection].getString().substring(beginIndex - startSectionPos));
      }
      else if (endSection > startSection) {
        buffer.append(this.sections[startSection].getString().substring(beginIndex - startSectionPos));
        for (int i = startSection + 1; i < endSection; i++) {
          buffer.append(this.sections[i].getString());
        }
        // An end run equal to the run count means the range reaches the end of the text, so there
        // is no partial last run to add.
        if (endSection < this.sections.length) {
          buffer.append(this.sections[endSection].getString().substring(0, endIndex - this.sections[endSection].getPosition()));
        }
      }

      return buffer.toString();
    }
    // An empty range at the very end is the only case allowed with beginIndex not below length();
    // anything else throws.
    if ((beginIndex == length()) && (endIndex == beginIndex)) {
      return "";
    }

    throw new ArrayIndexOutOfBoundsException("invalid substring(" + beginIndex + ", " + endIndex + ") call, text length is " + length());
  }

  public final void remove(int pos, int count)
  {
    int end = pos + count;

    int startSection = getSectionIndexOfCharAt(pos);
    int endSection = getSectionIndexOfCharAt(pos + count);

    int startOffset = pos - sectionStart(startSection);
    int endOffset = end - sectionStart(endSection);
    if (startSection == endSection) {
      removeFromSection(startSection, startOffset, endOffset);
    } else if ((startSection == endSection - 1) && (endOffset == 0)) {
      // The whole start run is removed here, so its former neighbours become adjacent and
      // mergeSection(startSection - 1) tries to join them.
      if (startOffset == 0) {
        removeSections(startSection, startSection + 1);
        mergeSection(startSection - 1);
      } else {
        removeFromSection(startSection, startOffset, getSection(startSection).length());
      }
    } else {
      int mergeIndex = startSection;

      removeFromSection(endSection, 0, endOffset);
      // A start offset of 0 means the start run is removed too, so the merge candidate becomes the
      // run before it, which may be -1; mergeSection ignores that.
      if (startOffset == 0) {
        removeSections(mergeIndex, endSection);
        mergeIndex--;
      } else {
        removeSections(mergeIndex + 1, endSection);
        removeFromSection(mergeIndex, startOffset, getSection(mergeIndex).length());
      }
      mergeSection(mergeIndex);
    }
    // Removing every run must not leave an empty array, because other methods read sections[0] or
    // the last run.
    if (this.sections.length == 0) {
      setPlainText("");
    }
    this.plainText = null;
  }

  /**
   * Null attributes mean "continue the current style". An empty last run (the state after
   * setPlainText("")) takes the given attributes first, so the first append to an empty document
   * sets its style instead of adding a second run.
   */
  public final void append(String text, MTextAttributes attributes)
  {
    if (text.length() == 0) {
      return;
    }

    int lastIndex = this.sections.length - 1;
    Section lastSection = this.sections[lastIndex];

    if ((lastSection.length() == 0) || (attributes == null) || (lastSection.getAttributes().equalsNext(attributes)))
    {
      if ((lastSection.length() == 0) && (attributes != null)) {
        lastSection.updateAttributes(attributes);
      }
      setSectionText(lastIndex, lastSection.getString() + text);
      this.plainText = null;
    } else {
      addSection(text, attributes);
    }
  }

  /**
   * Text at the end goes through append because getSectionIndexOfCharAt returns the run count
   * there, which is not a valid run to split.
   */
  public final void insert(int pos, String text, MTextAttributes attributes)
  {
    if (text.length() == 0) {
      return;
    }

    if (pos == length()) {
      append(text, attributes);
      return;
    }

    int sectionIndex = getSectionIndexOfCharAt(pos);
    int offset = pos - sectionStart(sectionIndex);
    Section section = getSection(sectionIndex);
    MTextAttributes oldAttributes = section.getAttributes();
    String head = section.substring(0, offset);
    String tail = section.substring(offset);
    if ((attributes != null) && (((offset != 0) || (!oldAttributes.equals(attributes))) && ((offset == 0) || (!oldAttributes.equalsNext(attributes)))))
    {
      // For the last run, new pieces are appended with addSection, since insertSection needs an
      // existing run at the target index.
      if (sectionIndex == this.sections.length - 1) {
        if (offset != 0) {
          setSectionText(sectionIndex, head);
          addSection(text, attributes);
        } else {
          // At offset 0 the run's text is replaced by the inserted text and restyled, and the old
          // text comes back as the tail run below. mergeSection(sectionIndex - 1) lets the
          // restyled run join its predecessor.
          setSectionText(sectionIndex, text);
          section.updateAttributes(attributes);
          mergeSection(sectionIndex - 1);
        }
        if (tail.length() != 0) {
          addSection(tail, oldAttributes);
        }
      } else if (offset != 0) {
        setSectionText(sectionIndex, head);
        insertSection(sectionIndex + 1, text, attributes);
        if (tail.length() != 0) {
          // The tail follows the inserted run, so it gets the createNext form of the old
          // attributes, matching what splitSection gives a second piece.
          insertSection(sectionIndex + 2, tail, oldAttributes.createNext());
        }
        int newLevel = attributes.getSubLevel();
        int oldLevel = oldAttributes.getSubLevel();
        // When the inserted level is the negation of the old one (for example 1 inside -1), the
        // rest of the old script run is flipped to the inserted level, and the inserted run is
        // then offered a merge with the tail.
        if (newLevel == -oldLevel) {
          reverseSubLevel(sectionIndex + 2, oldLevel);
          mergeSection(sectionIndex + 1);
        }
      } else {
        setSectionText(sectionIndex, text);
        section.updateAttributes(attributes);

        if (tail.length() != 0) {
          insertSection(sectionIndex + 1, tail, oldAttributes);
        }
        int newLevel = attributes.getSubLevel();
        int oldLevel = oldAttributes.getSubLevel();
        if (newLevel == -oldLevel) {
          reverseSubLevel(sectionIndex + 1, oldLevel);
          mergeSection(sectionIndex);
        }
        // Runs before the insertion point can only be joined after the inserted run has its final
        // attributes.
        mergeSection(sectionIndex - 1);
      }
    } else {
      setSectionText(sectionIndex, head + text + tail);
    }
    this.plainText = null;
  }

  /**
   * Changes only runs whose level is exactly subLevel, from sectionIndex to the end of that script
   * run as found by findScriptLastSectionIndex; deeper runs inside it keep their levels.
   * updateAttributes also drops each changed run's cached font metrics.
   */
  private void reverseSubLevel(int sectionIndex, int subLevel) {
    int reversedLevel = -subLevel;
    int lastIndex = findScriptLastSectionIndex(sectionIndex, subLevel);
    for (int i = sectionIndex; i <= lastIndex; i++)
    {
      Section section = getSection(i);
      MTextAttributes attributes = section.getAttributes();
      if (attributes.getSubLevel() != subLevel) {
        continue;
      }
      MTextAttributes reversedAttributes = new MTextAttributes(attributes.getSet(), reversedLevel, attributes.getForeground(), attributes.getBaseFont(), attributes.getScale(), attributes.getDx(), attributes.getDy());

      section.updateAttributes(reversedAttributes);
    }
  }

  /**
   * The replacement text takes the attributes of the run where the range starts. Because text is
   * non-empty here, setSectionText never deletes that run.
   */
  public final void replace(int pos, int count, String text)
  {
    if (text.length() == 0) {
      remove(pos, count);
      return;
    }

    int end = pos + count;

    int startSection = getSectionIndexOfCharAt(pos);
    int endSection = getSectionIndexOfCharAt(pos + count);

    int startOffset = pos - sectionStart(startSection);
    int endOffset = end - sectionStart(endSection);

    String head = getSection(startSection).substring(0, startOffset);
    if (startSection == endSection) {
      String tail = getSection(startSection).substring(endOffset);
      setSectionText(startSection, head + text + tail);
    }
    else if ((startSection == endSection - 1) && (endOffset == 0)) {
      setSectionText(startSection, head + text);
    }
    else {
      // The end run index may equal the run count when the range runs to the end;
      // removeFromSection treats that with an empty range as a no-op.
      removeFromSection(endSection, 0, endOffset);
      removeSections(startSection + 1, endSection);
      setSectionText(startSection, head + text);
      mergeSection(startSection);
    }
    this.plainText = null;
  }

  /**
   * The end run is moved back by one when the range ends at the text end or exactly at a run
   * start, so a run that only touches the range from the right is not counted. Attributes of the
   * covered runs are folded one by one with getCompatibleAttributes.
   */
  public final MTextAttributes getAttributes(int pos, int count, int set)
  {
    int startSection = getSectionIndexOfCharAt(pos);
    int endSection = getSectionIndexOfCharAt(pos + count);

    if ((pos + count == this.textLength) || ((endSection < getSectionCount()) && (getSection(endSection).getPosition() == pos + count)))
    {
      endSection--;
    }
    MTextAttributes firstAttributes = getSection(startSection).getAttributes();
    MTextAttributes result = firstAttributes.getCompatibleAttributes(firstAttributes, this.defaultFont, this, set);
    for (int i = startSection + 1; i <= endSection; i++) {
      result = result.getCompatibleAttributes(getSection(i).getAttributes(), this.defaultFont, this, set);

      // The accumulated set bits from each step feed the next fold, so later runs are combined
      // against what earlier runs already established.
      set = result.getSet();
    }
    return result;
  }

  /**
   * Uses the same end-run trimming as getAttributes and is true only if each covered run's
   * attributes pass isFontDefault against the current default font.
   */
  public final boolean isFontDefaultInRange(int pos, int count)
  {
    int startSection = getSectionIndexOfCharAt(pos);
    int endSection = getSectionIndexOfCharAt(pos + count);
    if ((pos + count == this.textLength) || ((endSection < getSectionCount()) && (getSection(endSection).getPosition() == pos + count)))
    {
      endSection--;
    }
    for (int i = startSection; i <= endSection; i++) {
      if (!getSection(i).getAttributes().isFontDefault(getDefaultFont())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same range walk as isFontDefaultInRange, testing isFontRegular on each covered run.
   */
  public final boolean isFontRegularInRange(int pos, int count)
  {
    int startSection = getSectionIndexOfCharAt(pos);
    int endSection = getSectionIndexOfCharAt(pos + count);
    if ((pos + count == this.textLength) || ((endSection < getSectionCount()) && (getSection(endSection).getPosition() == pos + count)))
    {
      endSection--;
    }
    for (int i = startSection; i <= endSection; i++) {
      if (!getSection(i).getAttributes().isFontRegular()) {
        return false;
      }
    }
    return true;
  }

  /**
   * When the first run is not compatible with the new attributes, it is split at the range start
   * and a compatible version is set on the part inside the range. Runs fully inside the range are
   * then converted if needed, and the last run is split at the range end. Finally the touched runs
   * are offered merges and shifts are recomputed.
   */
  public final void setAttributes(int pos, int count, MTextAttributes attributes)
  {
    if (count == 0) {
      return;
    }

    // Computed before any split, so every run in the range is judged against the combined
    // attributes of the range as it was.
    MTextAttributes rangeAttributes = getAttributes(pos, count, 0);
    int startSection = getSectionIndexOfCharAt(pos);
    int endSection = getSectionIndexOfCharAt(pos + count);
    Section firstSection = getSection(startSection);
    MTextAttributes firstAttributes = firstSection.getAttributes();

    int firstPos = firstSection.getPosition();
    MTextAttributes newAttributes = attributes;
    if (!firstAttributes.isCompatible(newAttributes, rangeAttributes, this.defaultFont))
    {
      newAttributes = firstAttributes.createCompatible(newAttributes, rangeAttributes, this.defaultFont, this);

      // Equal start and end runs mean the character just after the range lies in the same run, so
      // every split below leaves non-empty pieces. This path returns without merging.
      if (startSection == endSection) {
        if (firstPos == pos) {
          splitSection(startSection, pos + count - firstPos);
          getSection(startSection).attributes = newAttributes;
          updateShifts();
        } else {
          splitSection(startSection, pos - firstPos);
          splitSection(startSection + 1, count);
          MTextAttributes middleAttributes = newAttributes;
          // Unless bit 0x200 is set in the requested attributes' set, the middle piece gets the
          // createNext form of the new attributes.
          if ((attributes.getSet() & 0x200) == 0)
            middleAttributes = middleAttributes.createNext();
          getSection(startSection + 1).attributes = middleAttributes;

          updateShifts();
        }
        return;
      }
      if (firstPos == pos) {
        firstSection.attributes = newAttributes;
      }
      else {
        splitSection(startSection, pos - firstPos);
        MTextAttributes secondAttributes = newAttributes;
        if ((attributes.getSet() & 0x200) == 0)
          secondAttributes = secondAttributes.createNext();
        getSection(startSection + 1).attributes = secondAttributes;
        // After the split the range starts one run later and every following run index shifts by
        // one.
        startSection++;
        endSection++;
      }
    }

    MTextAttributes nextAttributes = attributes.createNext();
    for (int i = startSection + 1; i < endSection; i++) {
      Section section = getSection(i);
      MTextAttributes sectionAttributes = section.getAttributes();
      if (sectionAttributes.isCompatible(attributes, rangeAttributes, this.defaultFont))
      {
        continue;
      }

      section.attributes = sectionAttributes.createCompatible(nextAttributes, rangeAttributes, this.defaultFont, this);
    }

    if (endSection < getSectionCount()) {
      Section lastSection = getSection(endSection);
      int lastPos = lastSection.getPosition();
      // Only a last run that starts inside the range is split; if it starts exactly at the range
      // end it lies outside the range and is left alone.
      if (lastPos < pos + count)
      {
        MTextAttributes lastAttributes = lastSection.getAttributes();

        splitSection(endSection, pos + count - lastPos);
        MTextAttributes compatibleAttributes = lastAttributes.createCompatible(nextAttributes, rangeAttributes, this.defaultFont, this);

        // After the split, endSection holds the part inside the range, and the part after it keeps
        // the createNext attributes given by splitSection.
        getSection(endSection).attributes = compatibleAttributes.createNext();
      }
    }
    mergeRange(startSection, endSection);
    updateShifts();
  }

  /**
   * Positions are not checked, and the Portion does not follow later edits to the document.
   */
  public final Portion getPortion(int startPos, int endPos) {
    return new Portion(startPos, endPos);
  }

  public MFont getDefaultFont()
  {
    return this.defaultFont;
  }

  /**
   * Runs with a base font get it re-resolved through getAttrFont, which takes each font property
   * from either the base font or the new default according to the set bits. Shifts are recomputed
   * because font sizes feed them.
   */
  public void setDefaultFont(MFont font)
  {
    this.defaultFont = font;
    for (int i = 0; i < getSectionCount(); i++) {
      Section section = getSection(i);
      MTextAttributes attributes = section.getAttributes();
      MFont baseFont = attributes.getBaseFont();
      if (baseFont == null) {
        continue;
      }
      MFont attrFont = getAttrFont(attributes);
      if (!attrFont.equals(baseFont))
      {
        MTextAttributes newAttributes = new MTextAttributes(attributes.getSet(), attributes.getSubLevel(), attributes.getForeground(), attrFont, attributes.getScale(), attributes.getDx(), attributes.getDy());

        section.updateAttributes(newAttributes);
      }
    }
    updateShifts();
  }

  public final int getSectionCount() {
    return this.sections.length;
  }

  /**
   * At the end of non-empty text the result is one past the last run, and sectionStart turns that
   * back into length(). Empty text gives 0, the single empty run. Example: five characters in two
   * runs give 2 for pos 5.
   */
  public final int getSectionIndexOfCharAt(int pos)
  {
    if (pos == length()) {
      return pos != 0 ? getSectionCount() : 0;
    }

    return this.sectionIndexes[pos];
  }

  public final Section getSection(int index) {
    return this.sections[index];
  }

  public final double getSectionShiftY(int index)
  {
    return this.sectionShiftYs[index];
  }

  /**
   * Walks forward while runs are at the same level or deeper and returns the last run of that
   * script run. Levels [0, 1, 2, 1, 0] from index 1 with subLevel 1 return 3. If the starting run
   * itself is shallower, the result is sectionIndex - 1. The walk also stops at the last run.
   */
  public final int findScriptLastSectionIndex(int sectionIndex, int subLevel)
  {
    sectionIndex--;
    int level;
    do {
      sectionIndex++;
      level = getSection(sectionIndex).getAttributes().getSubLevel();
    } while (((level == subLevel) || (Math.abs(level) > Math.abs(subLevel))) && (sectionIndex < getSectionCount() - 1));
    if ((level != subLevel) && (Math.abs(level) <= Math.abs(subLevel))) {
      return sectionIndex - 1;
    }
    return sectionIndex;
  }

  /**
   * Counts separate script runs at exactly subLevel inside the block of consecutive runs at least
   * as deep as subLevel around pos, where a level of opposite sign starts a new run. Levels [0, 1,
   * -1, 1, 0], a pos in run 2 and subLevel 1 give 2.
   */
  public final int getScriptCount(int pos, int subLevel)
  {
    int searchIndex;
    int sectionIndex;
    int level;
    // pos equal to the text length has no index entry, so the last run stands in for it.
    if (pos == this.sectionIndexes.length) {
      searchIndex = sectionIndex = getSectionCount() - 1;
      level = getSection(sectionIndex).getAttributes().getSubLevel();
    } else {
      searchIndex = sectionIndex = this.sectionIndexes[pos];
      level = getSection(sectionIndex).getAttributes().getSubLevel();
      if ((sectionIndex >= 0) && (Math.abs(level) < Math.abs(subLevel)) && (searchIndex > 0))
        searchIndex--;
    }
    // A shallower run at pos counts only when pos is its first character and the run before it is
    // deep enough, so a position directly after a script run still sees that run.
    if (Math.abs(level) < Math.abs(subLevel)) {
      if (pos != getSection(sectionIndex).getPosition())
      {
        return 0;
      }
      if ((sectionIndex > 0) && (Math.abs(getSection(sectionIndex - 1).getAttributes().getSubLevel()) < Math.abs(subLevel)))
      {
        return 0;
      }
    }

    // Backs up to the first run of the deep block so counting starts at its beginning.
    while ((searchIndex >= 0) && (Math.abs(getSection(searchIndex).getAttributes().getSubLevel()) >= Math.abs(subLevel)))
    {
      searchIndex--;
    }
    int count = 0;
    for (int i = searchIndex + 1; i < getSectionCount(); i++) {
      int sectionLevel = getSection(i).getAttributes().getSubLevel();
      if (sectionLevel == subLevel) {
        count++;
        // Jumps to the end of this script run so its deeper or repeated runs are not counted
        // again.
        i = findScriptLastSectionIndex(i, sectionLevel);
      } else if (Math.abs(sectionLevel) < Math.abs(subLevel)) {
        return count;
      }
    }
    return count;
  }

  /**
   * Bit 0x4 returns the base font as it is; otherwise bits 0x8, 0x10, 0x20 and 0x40 pick family,
   * size, bold and italic from the base font instead of the default. Example: set 0x10, base 14
   * bold and default SansSerif 10 plain give SansSerif plain 14.
   */
  public MFont getAttrFont(MTextAttributes attributes) {
    MFont font = this.defaultFont;
    if (attributes == null)
      return font;
    int set = attributes.getSet();
    MFont baseFont = attributes.getBaseFont();
    if (baseFont == null) {
      return font;
    }
    if ((set & 0x4) != 0) {
      return baseFont;
    }

    String family = ((set & 0x8) != 0 ? baseFont : font).getFamily();

    double size = ((set & 0x10) != 0 ? baseFont : font).getSizeDouble();

    int style = 0;

    if (((set & 0x20) != 0 ? baseFont : font).isBold()) {
      style |= 1;
    }
    if (((set & 0x40) != 0 ? baseFont : font).isItalic()) {
      style |= 2;
    }

    // Going through reuseFont lets equal fonts share one instance across runs.
    return reuseFont(family, style, size);
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // The header is written only when a different default font instance is set.
    if (this.defaultFont != DEFAULT_FONT) {
      buffer.append("{D font=");
      buffer.append(this.defaultFont.getFamily());
      buffer.append(",size=");
      buffer.append(MFont.sizeToString(this.defaultFont.getSizeDouble()));
      if (this.defaultFont.isBold())
        buffer.append(",bold");
      if (this.defaultFont.isItalic())
        buffer.append(",italic");
      buffer.append("}");
    }
    MTextAttributes previousAttributes = null;
    for (int i = 0; i < this.sections.length; i++) {
      Section section = this.sections[i];
      MTextAttributes attributes = section.getAttributes();
      // The first run writes a code only if it is not default, and later runs only when their
      // attributes differ from the previous run, with encode given the previous attributes to
      // describe the change.
      if (((previousAttributes == null) && (!attributes.isDefault())) || ((previousAttributes != null) && (!attributes.equals(previousAttributes))))
      {
        buffer.append(attributes.encode(this.defaultFont, previousAttributes));
      }
      String str = section.getString();
      for (int j = 0; j < str.length(); j++) {
        char c = str.charAt(j);

        // Backslash and '{' are escaped because readFromString treats them as the escape and code
        // markers; '}' outside a code is plain text to the reader and needs no escape.
        if (c == '\\') {
          buffer.append("\\\\");
        } else if (c == '{') {
          buffer.append("\\{");
        } else if (c != (c & 0x7F)) {
          buffer.append("\\u");
          String hex = "000" + Integer.toString(c, 16);
          buffer.append(hex.substring(hex.length() - 4));
        }
        else
          buffer.append(c);
      }
      previousAttributes = attributes;
    }
    return buffer.toString();
  }

  public void readFromString(String text)
    throws IllegalArgumentException
  {
    // Starting from one empty run means the first addSection fills that run instead of leaving an
    // empty run in front.
    setPlainText("");
    StringBuffer buffer = new StringBuffer();
    MTextAttributes attributes = MTextAttributes.DEFAULT;
    int pos = 0;
    this.defaultFont = DEFAULT_FONT;
    if (text.startsWith("{D ")) {
      // 125 is '}'
      int end = text.indexOf(125);
      StringTokenizer tokenizer = new StringTokenizer(text.substring(3, end), ",");
      String family = null;
      double size = 0.0D;
      int style = 0;
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        if (token.startsWith("font="))
          family = token.substring("font=".length());
        else if (token.startsWith("size=")) {
          try {
            size = Double.valueOf(token.substring("size=".length())).doubleValue();
          }
          catch (NumberFormatException e) {
            throw new IllegalArgumentException("Cannot read font size: " + token);
          }
        } else if (token.equals("bold"))
          style |= 1;
        else if (token.equals("italic"))
          style |= 2;
      }
      // A header with no recognised token keeps DEFAULT_FONT; a missing family or size falls back
      // to DEFAULT_FONT's.
      if ((family != null) || (size != 0.0D) || (style != 0)) {
        if (family == null)
          family = DEFAULT_FONT.getFamily();
        if (size == 0.0D)
          size = DEFAULT_FONT.getSizeDouble();
        this.defaultFont = new MFont(family, style, size);
      }
      pos = end + 1;
    }
    for (; pos < text.length(); pos++) {
      char c = text.charAt(pos);
      if (c == '\\') {
        pos++;
        c = text.charAt(pos);
        if (c == 'u') {
          String hex = text.substring(pos + 1, pos + 5);
          try {
            c = (char)Integer.parseInt(hex, 16);
            pos += 4;
          }
          catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unicode escape is in bad format: \"" + hex + "\"");
          }
        }

        buffer.append(c);
      } else {
        if (c == '{') {
          if (buffer.length() != 0) {
            // Checked before each new run, so the run count never grows past 32766 and run indexes
            // fit the short index array.
            if (this.sections.length == 32766) {
              throw new IllegalArgumentException("Cannot add more than 32766 sections");
            }
            addSection(buffer.toString(), attributes);
            buffer.setLength(0);
          }
          int end = text.indexOf(125, pos + 1);
          // Codes are decoded relative to the attributes in effect, matching how encode wrote them
          // against the previous run's attributes.
          attributes = attributes.decode(text.substring(pos, end + 1), this.defaultFont, this);

          // pos is left on the '}' so the loop's increment resumes after it.
          pos = end; continue;
        }
        buffer.append(c);
      }
    }
    if (buffer.length() != 0) {
      if (this.sections.length == 32766) {
        throw new IllegalArgumentException("Cannot add more than 32766 sections");
      }
      addSection(buffer.toString(), attributes);
    }
  }

  /**
   * Returns the base font of any run that matches family, style and size, so identical fonts share
   * one object; otherwise a new MFont is made.
   */
  public MFont reuseFont(String family, int style, double size) {
    for (int i = 0; i < this.sections.length; i++) {
      MFont baseFont = this.sections[i].getAttributes().getBaseFont();
      if ((baseFont == null) ||
        (baseFont.getStyle() != style) || (baseFont.getSizeDouble() != size) || (!baseFont.getFamily().equals(family))) {
        continue;
      }
      return baseFont;
    }
    return new MFont(family, style, size);
  }

  /**
   * Stores value at the run's depth (absolute level) and copies the previous run's stored value
   * into the depths skipped between them. Example: previous level 0 stored 12 and this run is
   * level 2 with value 20, so shifts[1] becomes 12 and shifts[2] becomes 20.
   */
  public void updateSubLevel(double[] shifts, double value, int sectionIndex)
  {
    Section section = getSection(sectionIndex);
    Section previousSection = sectionIndex > 0 ? getSection(sectionIndex - 1) : null;
    int level = section.getAttributes().getSubLevel();
    if (previousSection != null) {
      int previousLevel = previousSection.getAttributes().getSubLevel();
      double previousValue = shifts[Math.abs(previousLevel)];
      for (int i = Math.abs(previousLevel) + 1; i < Math.abs(level); i++) {
        shifts[i] = previousValue;
      }
    }
    shifts[Math.abs(level)] = value;
  }

  /**
   * The stream holds one String in the toString format; parse errors are passed on as IOException.
   */
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    String str = (String)in.readObject();
    try {
      readFromString(str);
    } catch (IllegalArgumentException e) {
      throw new IOException(e.toString());
    }
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(toString());
  }

  /**
   * Accepts the run count as an index and returns length() for it, pairing with
   * getSectionIndexOfCharAt at the end of text.
   */
  private final int sectionStart(int sectionIndex)
  {
    return sectionIndex == getSectionCount() ? length() : this.sections[sectionIndex].getPosition();
  }

  private void removeSections(int from, int to)
  {
    int sectionCount = to - from;
    if (sectionCount <= 0) {
      return;
    }
    int startPos = sectionStart(from);
    int endPos = sectionStart(to);
    int charCount = endPos - startPos;
    Section[] newSections = new Section[this.sections.length - sectionCount];
    System.arraycopy(this.sections, 0, newSections, 0, from);
    System.arraycopy(this.sections, to, newSections, from, newSections.length - from);

    for (int i = from; i < newSections.length; i++) {
      newSections[i].position -= charCount;
    }
    this.sections = newSections;
    short[] newIndexes = new short[this.sectionIndexes.length - charCount];
    System.arraycopy(this.sectionIndexes, 0, newIndexes, 0, startPos);
    for (int i = startPos; i < newIndexes.length; i++) {
      newIndexes[i] = ((short)(this.sectionIndexes[i + charCount] - sectionCount));
    }
    this.sectionIndexes = newIndexes;
    this.textLength -= charCount;
    this.plainText = null;
    updateShifts();
  }

  private void setSectionText(int sectionIndex, String text)
  {
    if (text.length() == 0) {
      removeSections(sectionIndex, sectionIndex + 1);
      if (this.sections.length == 0)
        setPlainText("");
    }
    else {
      Section section = this.sections[sectionIndex];
      int position = section.getPosition();
      String oldText = section.getString();
      int delta = text.length() - oldText.length();
      section.string = text;

      short[] newIndexes = new short[this.sectionIndexes.length + delta];
      int keptLength = position + Math.min(text.length(), oldText.length());
      System.arraycopy(this.sectionIndexes, 0, newIndexes, 0, keptLength);
      System.arraycopy(this.sectionIndexes, position + oldText.length(), newIndexes, position + text.length(), newIndexes.length - position - text.length());

      if (text.length() > oldText.length()) {
        for (int i = oldText.length(); i < text.length(); i++) {
          newIndexes[(position + i)] = ((short)sectionIndex);
        }
      }
      this.sectionIndexes = newIndexes;

      sectionIndex++;
      while (sectionIndex < this.sections.length) {
        this.sections[(sectionIndex++)].position += delta;
      }
      this.textLength += delta;
    }
  }

  /**
   * Cuts [from, to) out of one run and moves later runs left; the run may be left empty for the
   * caller to drop or merge. The early return lets callers pass the end-of-text run index from
   * getSectionIndexOfCharAt with an empty range.
   */
  private void removeFromSection(int sectionIndex, int from, int to)
  {
    if ((sectionIndex == this.sections.length) && (from == 0) && (from == to))
    {
      return;
    }
    Section section = this.sections[sectionIndex];
    String str = section.getString();
    int position = section.getPosition();
    int startPos = position + from;
    int endPos = position + to;
    int count = to - from;
    section.string = str.substring(0, from) + str.substring(to);

    short[] newIndexes = new short[this.sectionIndexes.length - count];
    System.arraycopy(this.sectionIndexes, 0, newIndexes, 0, startPos);
    System.arraycopy(this.sectionIndexes, endPos, newIndexes, startPos, newIndexes.length - startPos);

    this.sectionIndexes = newIndexes;
    sectionIndex++;
    while (sectionIndex < this.sections.length) {
      this.sections[(sectionIndex++)].position -= count;
    }
    this.textLength -= count;
  }

  /**
   * Merges downward from to - 1 to from - 1, because merging run i removes run i + 1 and shifts
   * only higher indexes, leaving the runs not yet visited in place. Including from - 1 lets the
   * first run join its predecessor.
   */
  private void mergeRange(int from, int to)
  {
    for (int i = to - 1; i >= from - 1; i--)
      mergeSection(i);
  }

  // merges the section with the next one if their attributes allow it
  private void mergeSection(int sectionIndex)
  {
    // Out-of-range indexes do nothing, so callers can pass sectionIndex - 1 or the last run
    // without checks.
    if ((sectionIndex < 0) || (sectionIndex >= this.sections.length - 1)) {
      return;
    }
    Section section = this.sections[sectionIndex];
    Section nextSection = this.sections[(sectionIndex + 1)];

    if (!section.getAttributes().equalsNext(nextSection.getAttributes()))
    {
      return;
    }

    int length = section.string.length();
    int nextLength = nextSection.string.length();
    // First character of the absorbed run; index entries from here on drop by one, and textLength
    // is unchanged because no character moves.
    int movedStart = sectionStart(sectionIndex) + length;

    section.string = section.string + nextSection.string;

    Section[] newSections = new Section[this.sections.length - 1];
    System.arraycopy(this.sections, 0, newSections, 0, sectionIndex + 1);
    System.arraycopy(this.sections, sectionIndex + 2, newSections, sectionIndex + 1, newSections.length - sectionIndex - 1);

    this.sections = newSections;

    for (int i = movedStart; i < this.sectionIndexes.length; i++) {
      this.sectionIndexes[i]--;
    }
    updateShifts();
  }

  /**
   * The first piece keeps the attributes and the second gets their createNext form; both are new
   * Section objects without cached metrics. Index entries from the split point onward rise by one,
   * while positions of later runs stay as they are because no characters are added.
   */
  private void splitSection(int sectionIndex, int offset)
  {
    Section section = this.sections[sectionIndex];
    int position = section.getPosition();
    MTextAttributes attributes = section.getAttributes();

    Section[] newSections = new Section[this.sections.length + 1];
    System.arraycopy(this.sections, 0, newSections, 0, sectionIndex);
    System.arraycopy(this.sections, sectionIndex + 1, newSections, sectionIndex + 2, newSections.length - sectionIndex - 2);

    newSections[sectionIndex] = new Section(position, section.substring(0, offset), attributes);

    MTextAttributes nextAttributes = attributes.createNext();
    newSections[(sectionIndex + 1)] = new Section(position + offset, section.substring(offset), nextAttributes);

    this.sections = newSections;

    for (int i = position + offset; i < this.sectionIndexes.length; i++) {
      this.sectionIndexes[i]++;
    }
    updateShifts();
  }

  /**
   * An empty last run is reused instead of followed, which keeps the document from holding an
   * empty run before text. The new characters' index entries point to the run that received them.
   */
  private void addSection(String text, MTextAttributes attributes)
  {
    int sectionIndex = this.sections.length - 1;
    int length = text.length();
    if (this.sections[sectionIndex].length() == 0) {
      Section section = this.sections[sectionIndex];
      section.string = text;
      section.updateAttributes(attributes);
    } else {
      sectionIndex++;
      Section[] newSections = new Section[this.sections.length + 1];
      System.arraycopy(this.sections, 0, newSections, 0, this.sections.length);
      this.sections = newSections;
      this.sections[sectionIndex] = new Section(this.textLength, text, attributes);
    }

    short[] newIndexes = new short[this.sectionIndexes.length + length];

    System.arraycopy(this.sectionIndexes, 0, newIndexes, 0, this.sectionIndexes.length);

    for (int i = this.sectionIndexes.length; i < newIndexes.length; i++) {
      newIndexes[i] = ((short)sectionIndex);
    }

    this.sectionIndexes = newIndexes;
    this.textLength += length;
    this.plainText = null;
    updateShifts();
  }

  /**
   * sectionIndex must name an existing run, whose position the new run takes. Runs from there on
   * move right by the text length, and index entries after the inserted text rise by one;
   * appending at the end needs addSection instead.
   */
  private void insertSection(int sectionIndex, String text, MTextAttributes attributes)
  {
    int position = this.sections[sectionIndex].getPosition();
    int length = text.length();

    Section[] newSections = new Section[this.sections.length + 1];
    System.arraycopy(this.sections, 0, newSections, 0, sectionIndex);
    System.arraycopy(this.sections, sectionIndex, newSections, sectionIndex + 1, newSections.length - sectionIndex - 1);

    newSections[sectionIndex] = new Section(position, text, attributes);
    for (int i = sectionIndex + 1; i < newSections.length; i++) {
      newSections[i].position += length;
    }
    this.sections = newSections;

    short[] newIndexes = new short[this.sectionIndexes.length + length];
    System.arraycopy(this.sectionIndexes, 0, newIndexes, 0, position);
    for (int i = position; i < position + length; i++) {
      newIndexes[i] = ((short)sectionIndex);
    }
    for (int i = position + length; i < newIndexes.length; i++) {
      newIndexes[i] = ((short)(this.sectionIndexes[(i - length)] + 1));
    }
    this.sectionIndexes = newIndexes;
    this.textLength += length;
    this.plainText = null;
    updateShifts();
  }

  // recomputes the vertical shift of each section from its script level
  private void updateShifts() {
    // The shift array is reallocated only when the run count has changed; otherwise its entries
    // are overwritten.
    if (this.sectionShiftYs.length != this.sections.length) {
      this.sectionShiftYs = new double[this.sections.length];
    }
    // Levels are used as indexes via level & 0xFF, so a negative level gets its own slot (-1 uses
    // 255) apart from its positive counterpart.
    double[] levelShifts = new double[256];
    int[] lastSectionOfLevel = new int[256];
    for (int i = 0; i < lastSectionOfLevel.length; i++) {
      lastSectionOfLevel[i] = -1;
    }
    int previousLevel = 0;
    for (int i = 0; i < this.sections.length; i++) {
      MTextAttributes attributes = this.sections[i].getAttributes();
      MFont font = attributes.getBaseFont();
      if (font == null) {
        font = this.defaultFont;
      }
      int level = attributes.getSubLevel();

      int levelIndex = level & 0xFF;
      double size = font.getSizeDouble() * attributes.getScale();
      // dy is a fraction of the run's font size times its scale: a 10-point font at scale 1 with
      // dy -0.4 gives -4.
      double dy = attributes.getDy() * size;

      if (Math.abs(level) > Math.abs(previousLevel))
      {
        levelShifts[levelIndex] = (levelShifts[(previousLevel & 0xFF)] + dy);
      } else if ((level == 0) || (level != -previousLevel))
      {
        levelShifts[levelIndex] += dy;
      }
      else
      {
        int parentLevel;
        if (level > 0)
          parentLevel = level - 1;
        else {
          parentLevel = -level - 1;
        }
        int lastPositive = lastSectionOfLevel[parentLevel];
        int lastNegative = lastSectionOfLevel[(-parentLevel & 0xFF)];

        levelShifts[levelIndex] = (levelShifts[((lastPositive > lastNegative ? parentLevel : -parentLevel) & 0xFF)] + dy);
      }

      this.sectionShiftYs[i] = levelShifts[levelIndex];
      previousLevel = level;
      lastSectionOfLevel[(level & 0xFF)] = i;
    }
  }

  public static class Section
  {
    /**
     * Set and moved only by the enclosing document's helpers, which write this field directly.
     */
    private int position;
    private String string;
    private MTextAttributes attributes;
    /**
     * Cache filled by getFontMetrics; updateAttributes clears it.
     */
    private FontMetrics fontMetrics;

    public Section(int position, String string)
    {
      this(position, string, null);
    }

    public Section(int position, String string, MTextAttributes attributes) {
      this.position = position;
      this.string = string;
      this.fontMetrics = null;
      this.attributes = (attributes != null ? attributes : MTextAttributes.DEFAULT);
    }

    /**
     * Shares the string, attributes and cached metrics of the source run.
     */
    public Section(Section section)
    {
      this.position = section.position;
      this.string = section.string;
      this.fontMetrics = section.fontMetrics;
      this.attributes = section.attributes;
    }

    public int getPosition()
    {
      return this.position;
    }

    public String getString() {
      return this.string;
    }

    public String substring(int beginIndex) {
      return this.string.substring(beginIndex);
    }

    public String substring(int beginIndex, int endIndex) {
      return this.string.substring(beginIndex, endIndex);
    }

    public int length() {
      return this.string.length();
    }

    public MTextAttributes getAttributes() {
      return this.attributes;
    }

    /**
     * With graphics, metrics are taken again from the run's base font (or defaultFont) scaled by
     * the attributes' scale, and then cached. With null graphics the last cached metrics are
     * returned, which may be null.
     */
    public FontMetrics getFontMetrics(Graphics graphics, MFont defaultFont)
    {
      if (graphics != null) {
        MTextAttributes attributes = getAttributes();
        MFont font = attributes.getBaseFont();
        if (font == null) {
          font = defaultFont;
        }

        this.fontMetrics = graphics.getFontMetrics(GraphicsUtil.scaleFont(font.getAWTFont(), attributes.getScale()));
      }
      return this.fontMetrics;
    }

    /**
     * Width of text of this section measured with <code>metrics</code>, the metrics of the font
     * the text is drawn in (<code>font</code>, or the base font if null).
     */
    public double doubleStringWidth(String text, MFont font, FontMetrics metrics, Graphics graphics)
    {
      return GraphicsUtil.doubleStringWidth(metrics, text, graphics);
    }

    /**
     * Clearing the metrics keeps a null-graphics getFontMetrics call from returning metrics of the
     * old font.
     */
    private void updateAttributes(MTextAttributes attributes) {
      this.attributes = attributes;
      this.fontMetrics = null;
    }
  }

  /**
   * A view of positions [startPos, endPos) in its document, measured over the runs it covers; it
   * holds positions only, so later edits can make it stale.
   */
  public class Portion
  {
    private int startPos;
    private int endPos;
    private final MTextDocument document;

    public final int getStartPos()
    {
      return this.startPos;
    }

    public final int getEndPos()
    {
      return this.endPos;
    }

    public final int length() {
      return this.endPos - this.startPos;
    }

    /**
     * Unlike portionXAdvance, it leaves out the dx and sign-flip reset of a run that begins
     * exactly at endPos.
     */
    public final double portionWidth(Graphics graphics, FontMetrics metrics)
    {
      return portionXAdvance(graphics, metrics, false);
    }

    /**
     * Sections without a base font of their own are measured in <code>baseFont</code> instead of
     * the default font of the document.
     */
    public final double portionWidth(Graphics graphics, MFont baseFont, FontMetrics metrics)
    {
      return portionXAdvance(graphics, baseFont, metrics, false);
    }

    public final double portionXAdvance(Graphics graphics, FontMetrics metrics)
    {
      return portionXAdvance(graphics, metrics, true);
    }

    public final double portionXAdvance(Graphics graphics, FontMetrics metrics, boolean includeEnd)
    {
      return portionXAdvance(graphics, null, metrics, includeEnd);
    }

    /**
     * Widths of the covered run parts are summed, each with its run's dx added, except that the
     * first run's dx is added only when the range lies in a single run. levelAdvances records the
     * advance reached at each depth through updateSubLevel. When a run's level is the negation of
     * the previous one, the advance restarts from the parent depth, so stacked sub- and
     * superscripts start at the same x. Example: "x" width 8 at level 0, "2" width 4 at level 1
     * and "i" width 3 at level -1 end at 8 + 3 = 11.
     */
    private double portionXAdvance(Graphics graphics, MFont baseFont, FontMetrics metrics, boolean includeEnd)
    {
      if ((this.startPos == this.endPos) && (this.startPos == this.document.textLength))
      {
        return 0.0D;
      }

      double[] levelAdvances = new double[256];

      double advance = 0.0D;

      int startSection = this.document.getSectionIndexOfCharAt(this.startPos);
      int endSection = this.document.getSectionIndexOfCharAt(this.endPos);

      int startOffset = this.startPos - this.document.sectionStart(startSection);

      FontMetrics startMetrics = fontMetricsAt(startSection, graphics, baseFont, metrics);
      if (startSection == endSection) {
        int endOffset = this.endPos - this.document.sectionStart(endSection);

        MTextDocument.Section section = this.document.getSection(startSection);
        MTextAttributes sectionAttributes = section.getAttributes();
        advance = GraphicsUtil.doubleStringWidth(startMetrics, section.substring(startOffset, endOffset), graphics);
        advance += section.getAttributes().getDx();
        return advance;
      }

      MTextDocument.Section firstSection = this.document.getSection(startSection);

      MTextAttributes firstAttributes = firstSection.getAttributes();

      String firstText = firstSection.substring(startOffset);
      int level = firstAttributes.getSubLevel();
      advance += GraphicsUtil.doubleStringWidth(startMetrics, firstText, graphics);
      this.document.updateSubLevel(levelAdvances, advance, startSection);
      for (int i = startSection + 1; i < endSection; i++) {
        MTextDocument.Section section = this.document.getSection(i);

        MTextAttributes sectionAttributes = section.getAttributes();
        int sectionLevel = sectionAttributes.getSubLevel();
        if ((sectionLevel != 0) && (sectionLevel == -level))
        {
          advance = levelAdvances[(Math.abs(level) - 1)];
        }

        level = sectionLevel;

        String text = section.getString();
        advance += GraphicsUtil.doubleStringWidth(fontMetricsAt(i, graphics, baseFont, metrics), text, graphics);

        advance += section.getAttributes().getDx();

        this.document.updateSubLevel(levelAdvances, advance, i);
      }

      // An end run equal to the run count means the range runs to the text end, with nothing after
      // it to measure.
      if (endSection < this.document.getSectionCount()) {
        MTextDocument.Section lastSection = this.document.getSection(endSection);
        MTextAttributes lastAttributes = lastSection.getAttributes();
        int endOffset = this.endPos - this.document.sectionStart(endSection);

        int lastLevel = lastAttributes.getSubLevel();

        if ((lastLevel != 0) && (lastLevel == -level)) {
          if ((endOffset != 0) || (includeEnd)) {
            advance = levelAdvances[(Math.abs(level) - 1)];
          }
        }
        level = lastLevel;
        // With endOffset 0 the last text is empty, so includeEnd only decides whether that run's
        // reset and dx count.
        if ((endOffset != 0) || (includeEnd)) {
          String lastText = lastSection.substring(0, endOffset);

          advance += GraphicsUtil.doubleStringWidth(fontMetricsAt(endSection, graphics, baseFont, metrics), lastText, graphics);

          advance += lastSection.getAttributes().getDx();

          this.document.updateSubLevel(levelAdvances, advance, endSection);
        }
      }
      return advance;
    }

    /**
     * Non-zero only when endPos is exactly the start of a run, and then it is that run's dx.
     */
    public final double getEndDx()
    {
      int sectionIndex = this.document.getSectionIndexOfCharAt(this.endPos);
      if (sectionIndex < this.document.getSectionCount()) {
        int sectionPos = this.document.sectionStart(sectionIndex);
        if (this.endPos == sectionPos)
          return this.document.getSection(sectionIndex).getAttributes().getDx();
      }
      return 0.0D;
    }

    /**
     * Maximum of ascent plus vertical shift over the covered runs, so a positive shift raises the
     * line's top. The end run counts only if endPos is past its start, and an empty range at the
     * text end falls back to the given metrics.
     */
    public final double getAscent(Graphics graphics, FontMetrics metrics)
    {
      if ((this.startPos == this.endPos) && (this.startPos == this.document.textLength))
      {
        return metrics.getAscent();
      }

      int startSection = this.document.getSectionIndexOfCharAt(this.startPos);
      int endSection = this.document.getSectionIndexOfCharAt(this.endPos);

      MTextDocument.Section firstSection = this.document.getSection(startSection);

      FontMetrics sectionMetrics = fontMetricsAt(startSection, graphics, metrics);
      MTextAttributes firstAttributes = firstSection.getAttributes();

      double shift = this.document.sectionShiftYs[startSection];

      double maxAscent = sectionMetrics.getAscent() + shift;

      if (startSection < endSection) {
        for (int i = startSection + 1; i < endSection; i++) {
          MTextDocument.Section section = this.document.getSection(i);
          sectionMetrics = fontMetricsAt(i, graphics, metrics);
          MTextAttributes sectionAttributes = section.getAttributes();
          shift = this.document.sectionShiftYs[i];
          double ascent = sectionMetrics.getAscent() + shift;
          if (ascent > maxAscent) {
            maxAscent = ascent;
          }
        }
        if (endSection < this.document.getSectionCount()) {
          int endSectionPos = this.document.sectionStart(endSection);
          if (this.endPos > endSectionPos) {
            sectionMetrics = fontMetricsAt(endSection, graphics, metrics);
            MTextAttributes lastAttributes = this.document.getSection(endSection).getAttributes();
            shift = this.document.sectionShiftYs[endSection];
            double ascent = sectionMetrics.getAscent() + shift;
            if (ascent > maxAscent) {
              maxAscent = ascent;
            }
          }
        }
      }
      return maxAscent;
    }

    /**
     * Mirrors getAscent with descent minus shift, so a positive shift lowers the needed descent
     * and a negative one raises it.
     */
    public final double getDescent(Graphics graphics, FontMetrics metrics)
    {
      if ((this.startPos == this.endPos) && (this.startPos == this.document.textLength))
      {
        return metrics.getDescent();
      }

      int startSection = this.document.getSectionIndexOfCharAt(this.startPos);
      int endSection = this.document.getSectionIndexOfCharAt(this.endPos);

      MTextDocument.Section firstSection = this.document.getSection(startSection);

      FontMetrics sectionMetrics = fontMetricsAt(startSection, graphics, metrics);

      MTextAttributes firstAttributes = firstSection.getAttributes();

      double shift = this.document.sectionShiftYs[startSection];

      double maxDescent = sectionMetrics.getDescent() - shift;

      if (startSection < endSection) {
        for (int i = startSection + 1; i < endSection; i++) {
          MTextDocument.Section section = this.document.getSection(i);
          sectionMetrics = fontMetricsAt(i, graphics, metrics);
          MTextAttributes sectionAttributes = section.getAttributes();
          shift = this.document.sectionShiftYs[i];
          double descent = sectionMetrics.getDescent() - shift;
          if (descent > maxDescent) {
            maxDescent = descent;
          }
        }
        if (endSection < this.document.getSectionCount()) {
          int endSectionPos = this.document.sectionStart(endSection);
          if (this.endPos > endSectionPos) {
            sectionMetrics = fontMetricsAt(endSection, graphics, metrics);
            MTextAttributes lastAttributes = this.document.getSection(endSection).getAttributes();
            shift = this.document.sectionShiftYs[endSection];
            double descent = sectionMetrics.getDescent() - shift;
            if (descent > maxDescent) {
              maxDescent = descent;
            }
          }
        }
      }
      return maxDescent;
    }

    /**
     * Offsets are relative to this portion's start: portion 5..10 with getPortion(1, 3) gives
     * positions 6..8.
     */
    public final Portion getPortion(int start, int end)
    {
      return this.document.new Portion(this.startPos + start, this.startPos + end);
    }

    public final String getPlainText()
    {
      return this.document.substring(this.startPos, this.endPos);
    }

    /**
     * Prints the last position inclusively: a portion 3..6 prints "MTextDocument$Portion[3..5]", a
     * one-character portion prints its single position, and an empty one prints empty brackets.
     */
    public final String toString()
    {
      int start = getStartPos();
      int end = getEndPos();
      StringBuffer buffer = new StringBuffer("MTextDocument$Portion[");
      if (end == start + 1) {
        buffer.append(start);
      } else if (end > start + 1) {
        buffer.append(start);
        buffer.append("..");
        buffer.append(end - 1);
      }
      buffer.append(']');
      return buffer.toString();
    }

    public boolean endsWith(char c) {
      return (this.endPos > this.startPos) && (this.document.charAt(this.endPos - 1) == c);
    }

    private Portion(int startPos, int endPos) {
      this.document = MTextDocument.this;
      this.startPos = startPos;
      this.endPos = endPos;
    }

    private FontMetrics fontMetricsAt(int sectionIndex, Graphics graphics, FontMetrics metrics) {
      return fontMetricsAt(sectionIndex, graphics, null, metrics);
    }

    /**
     * Runs without a base font are measured in baseFont when given, otherwise in the document's
     * default font. The supplied metrics are used when the run yields none, which happens with
     * null graphics and no cached metrics.
     */
    private FontMetrics fontMetricsAt(int sectionIndex, Graphics graphics, MFont baseFont, FontMetrics metrics) {
      MTextDocument.Section section = this.document.getSection(sectionIndex);
      FontMetrics fontMetrics = section.getFontMetrics(graphics, baseFont != null ? baseFont : this.document.getDefaultFont());
      return fontMetrics != null ? fontMetrics : metrics;
    }
  }
}
