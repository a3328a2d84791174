/*
 * Static helpers that act on an MTextBox and its MTextDocument: they wrap the document into
 * display lines, edit text at the cursor or over a selection, move the cursor between lines, and
 * map a point to a character index. layoutLines fills the box's line list through addLine and
 * setLineStartPos. The cursor moves and hit testing read those lines back through getLine,
 * getLineCount and getLineStartPos, so their results follow the most recent layout. The editing
 * methods change the document, move the cursor and set the box's modified flag.
 */
package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.FontMetrics;
import java.awt.Graphics;

class MTextBoxModule {
    /**
     * Grows a portion from currentPos one character at a time. A '\n' always ends a line. When the
     * portion gets wider than the box, the line breaks after the current character if that is a
     * breaking char, else at the last breaking char seen on this line, else where
     * findBreakPosition says. Text left after the loop becomes the final line.
     */
    static void layoutLines(MTextBox obj, int currentPos, Graphics g, FontMetrics fm) {
        MTextDocument m = obj.getTextDocument();
        // Holds the portion up to and including the latest breaking char on the line in progress,
        // and the position just after it, so an overflow can wrap there instead of mid-word.
        MTextDocument.Portion lastOpportunityBreakLine = null;
        int lastOpportunityBreakPos = -1;
        for (int i = currentPos; i < m.length(); i++) {
            char ch = m.charAt(i);
            // Rebuilt on every step from the line start through ch; its width is what is compared
            // with the box width.
            MTextDocument.Portion lsCurrent = m.getPortion(currentPos, i + 1);
            if (ch == '\n') {
                obj.addLine(lsCurrent);
                currentPos = i + 1;
                // Cleared so that a break opportunity from a finished line is never reused on the
                // next one.
                lastOpportunityBreakLine = null;
            } else if (lsCurrent.portionWidth(g, fm) > obj.width) {
                if (obj.getBreakingChars().indexOf(ch) > -1) {
                    obj.addLine(lsCurrent);
                    currentPos = i + 1;
                    lastOpportunityBreakLine = null;
                } else {
                    if (lastOpportunityBreakLine != null) {
                        obj.addLine(lastOpportunityBreakLine);
                        // The loop index is not rewound: the next portion starts at the new
                        // currentPos and already holds the characters passed since the break.
                        currentPos = lastOpportunityBreakPos;
                        lastOpportunityBreakLine = null;
                    } else {
                        // The returned index is both the exclusive end of this line and the start
                        // of the next one.
                        i = findBreakPosition(obj, m, currentPos, i);
                        obj.addLine(m.getPortion(currentPos, i));
                        currentPos = i;
                    }
                }
            } else {
                if (obj.getBreakingChars().indexOf(ch) > -1) {
                    // A breaking char at the very start of a line is not recorded, so wrapping
                    // back never yields an empty line.
                    if (i > currentPos) {
                        lastOpportunityBreakLine = lsCurrent;
                        lastOpportunityBreakPos = i + 1;
                    }
                }
            }
            obj.setLineStartPos(currentPos);
        }
        // When the text ends with '\n' or a break, nothing is left and no empty line is added.
        if (currentPos < m.length()) {
            obj.addLine(m.getPortion(currentPos, m.length()));
        }
    }

    /**
     * Scans backward from end down to start+1. A breaking char ends the line just after itself,
     * while a pre-breaking char starts the next line at itself. If neither is found the break
     * falls at end. Example: start 0, end 7, breaking char at 4 gives 5.
     */
    private static int findBreakPosition(MTextBox obj, MTextDocument m, int start, int end) {
        for (int pos = end; pos > start; pos--) {
            if (obj.getBreakingChars().indexOf(m.charAt(pos)) > -1) {
                return pos+1;
            } else if (obj.getPreBreakingChars().indexOf(m.charAt(pos)) > -1) {
                return pos;
            }
        }
        return end;
    }

    /**
     * With a selection, the selected range is replaced and the cursor goes just after the new
     * text. Otherwise the text goes in at the cursor with the current attributes and the cursor
     * moves past it.
     */
    static void insertText(MTextBox obj, String s) {
        MTextDocument doc = obj.getTextDocument();
        int cursorPos = obj.cursorPos;
        int c1 = obj.getSelectionStartPos();
        int c2 = obj.getSelectionEndPos();
        if (obj.hasSelection()) {
            doc.replace(c1, c2-c1, s);
            obj.setCursorIndex(c1 + s.length());
            obj.unselectContents();
        } else {
            MTextAttributes ta = obj.getCurrentTextAttributes(0);
            if (cursorPos == doc.length()) {
                doc.append(s, ta);
            } else {
                doc.insert(cursorPos, s, ta);
            }
            obj.cursorPos += s.length();
        }
        obj.modified = true;
    }

    /**
     * A selection is removed as a whole. Otherwise the character before the cursor is removed, and
     * at position 0 nothing changes.
     */
    static void backspace(MTextBox obj) {
        int cursorPos = obj.cursorPos;
        if (obj.hasSelection()) {
            deleteForward(obj);
            obj.modified = true;
        } else {
            if (cursorPos > 0) {
                obj.getTextDocument().remove(cursorPos - 1, 1);
                obj.setCursorIndex(cursorPos - 1);
                obj.modified = true;
            }
        }
    }

    /**
     * Removes the selection, or else the character at the cursor. In the second case the cursor
     * index stays put, because the following text shifts into it. At the document end nothing is
     * removed.
     */
    static void deleteForward(MTextBox obj) {
        MTextDocument doc = obj.getTextDocument();
        int cursorPos = obj.cursorPos;
        int c1 = obj.getSelectionStartPos();
        int c2 = obj.getSelectionEndPos();
        if (obj.hasSelection()) {
            doc.remove(c1, c2-c1);
            obj.setCursorIndex(obj.getSelectionStartPos());
            obj.unselectContents();
            obj.modified = true;
        } else {
            if (cursorPos < doc.length()) {
                doc.remove(cursorPos, 1);
                obj.modified = true;
            }
        }
    }

    /**
     * cursorColumn is the offset from the current line's start, so subtracting it lands on that
     * start. Example: pos 25, column 5 gives pos 20.
     */
    static void moveToLineStart(MTextBox obj, boolean extendSelection) {
        int colDelta = obj.cursorColumn;
        obj.cursorColumn = 0;
        obj.setCursorPos(obj.cursorPos-colDelta, extendSelection);
    }

    /**
     * The last column is the line length, minus one when the line ends with '\n', so the cursor
     * stays before the newline. Example: line "abc\n", column 1, pos 11 gives column 3, pos 13.
     */
    static void moveToLineEnd(MTextBox obj, boolean extendSelection) {
        int oldCol = obj.cursorColumn;
        MTextDocument.Portion lsPrev = obj.getLine(obj.currentLine);
        int newCursorCol = lsPrev.endsWith('\n')
                ? lsPrev.length()-1 : lsPrev.length();
        obj.cursorColumn = newCursorCol;
        obj.setCursorPos(obj.cursorPos+(newCursorCol-oldCol), extendSelection);
    }

    /**
     * cursorPos minus the column is the current line start. In the normal case, going back by the
     * previous line's length minus the column keeps the column. Example: previous line of length
     * 10 at 20, pos 34, column 4 gives 30, then 30-(10-4)=24, which is 20+4.
     */
    static void moveCursorUp(MTextBox obj, boolean extendSelection) {
        int oldCol = obj.cursorColumn;
        if (obj.currentLine > 0) {
            obj.currentLine--;
            MTextDocument.Portion lsPrev = obj.getLine(obj.currentLine);
            int newPos = obj.cursorPos-oldCol;
            int prevLineColumnIndex = lsPrev.length();
            if (lsPrev.endsWith('\n')) {
                prevLineColumnIndex--;
            }
            // A column beyond the previous line's last column is clamped to that column, and the
            // position becomes one before the current line's start.
            if (oldCol > prevLineColumnIndex) {
                obj.cursorColumn = prevLineColumnIndex;
                newPos--;
            } else {
                newPos -= lsPrev.length() - oldCol;
            }
            obj.setCursorPos(newPos, extendSelection);
        }
    }

    /**
     * The current line's start plus its length is the next line's start. The column is then added,
     * clamped to the next line's last column. Example: pos 24, column 4, line length 10 gives 30;
     * a next line "ab\n" clamps the column to 2, so pos is 32.
     */
    static void moveCursorDown(MTextBox obj, boolean extendSelection) {
        int oldCol = obj.cursorColumn;
        if (obj.currentLine < obj.getLineCount()-1) {
            MTextDocument.Portion lsPrev = obj.getLine(obj.currentLine);
            obj.currentLine++;
            int newPos = obj.cursorPos+lsPrev.length()-oldCol;
            MTextDocument.Portion lsCurrent = obj.getLine(obj.currentLine);
            int currentLineColumnIndex = lsCurrent.length();
            if (lsCurrent.endsWith('\n')) {
                currentLineColumnIndex--;
            }
            if (oldCol > currentLineColumnIndex) {
                oldCol = currentLineColumnIndex;
                obj.cursorColumn = currentLineColumnIndex;
            }
            newPos += oldCol;
            obj.setCursorPos(newPos, extendSelection);
        }
    }

    /**
     * Corners 0, 1 and 3 give the box's lower-left origin, its x edge and its y edge, which may be
     * rotated or skewed. The point is projected onto these axes and scaled into width and height
     * units. A zero-length edge returns -1. When strict is false, points outside the box return
     * -1; when it is true, any coordinates are passed on.
     */
    static int getCharIndexAtPoint(MTextBox obj, DPoint3 point, boolean strict) {
        double objectLength = obj.width;
        double objectHeight = obj.height;
        DPoint3 lowerLeft = obj.getPoint(0).getLocation();
        DPoint3 lowerRight = obj.getPoint(1).getLocation();
        obj.getPoint(2).getLocation();
        DPoint3 upperLeft = obj.getPoint(3).getLocation();
        double xDirX = lowerRight.x - lowerLeft.x;
        double xDirY = lowerRight.y - lowerLeft.y;
        double xDirLength = Math.sqrt(xDirX * xDirX + xDirY * xDirY);
        if (xDirLength == 0.0) {
            return -1;
        }
        double normXDirX = xDirX / xDirLength;
        double normXDirY = xDirY / xDirLength;
        double yDirX = upperLeft.x - lowerLeft.x;
        double yDirY = upperLeft.y - lowerLeft.y;
        double yDirLength = Math.sqrt(yDirX * yDirX + yDirY * yDirY);
        if (yDirLength == 0.0) {
            return -1;
        }
        double normYDirX = yDirX / yDirLength;
        double normYDirY = yDirY / yDirLength;

        double along1 = normXDirX * (point.x - lowerLeft.x) + normXDirY * (point.y - lowerLeft.y);
        double along2 = normYDirX * (point.x - lowerLeft.x) + normYDirY * (point.y - lowerLeft.y);
        // correct for non-orthogonal coordinate system
        double dot = normXDirX * normYDirX + normXDirY * normYDirY;
        // For unit axes u and v with dot d, a point a·u + b·v has projections along1 = a + d·b and
        // along2 = d·a + b. Solving these gives a = (along1 - d·along2)/(1 - d²). With orthogonal
        // axes d is 0 and nothing changes.
        double correctedAlong1 = (along1 - dot * along2) / (1 - dot * dot);
        double correctedAlong2 = (along2 - dot * along1) / (1 - dot * dot);

        // Dividing by the edge length gives a fraction of the edge, which the box size then
        // scales. Example: an edge of length 50, width 100 and a distance of 25 give relativeX 50.
        double relativeX = objectLength * (correctedAlong1 / xDirLength);
        double relativeY = objectHeight * (correctedAlong2 / yDirLength);

        if (!strict) {
            if ((relativeX < 0 || relativeX >= objectLength) ||
                    (relativeY < 0 || relativeY >= objectHeight)) {
                return -1;
            }
        }
        return getCharIndexAtCoords(obj, relativeX, relativeY);
    }

    /**
     * Stacks the line heights (ascent plus descent) from 0 until one reaches past y, and a y below
     * all lines selects the last line. Within that line it tests each character's horizontal span
     * and its section's vertical extent; if several match, the last one wins. If none matches, the
     * result is the end of the trimmed line.
     */
    private static int getCharIndexAtCoords(MTextBox obj, double x, double y) {
        double currentY = 0;
        int lc = obj.getLineCount();
        int lineIndex = 0;
        FontMetrics lsFm = obj.fontMetrics;
        while (lineIndex < lc) {
            MTextDocument.Portion ls = obj.getLine(lineIndex);
            double yLow = currentY + ls.getAscent(null, lsFm) + ls.getDescent(null, lsFm);
            if (yLow > y) {
                break;
            }
            currentY = yLow;
            lineIndex++;
        }
        // Checked after the loop, because with no lines the loop does not run.
        if (lc == 0) {
            return -1;
        }
        if (lineIndex < 0) {
            lineIndex = 0;
        }
        if (lineIndex >= lc) {
            lineIndex = lc - 1;
        }
        MTextDocument m = obj.getTextDocument();
        MTextDocument.Portion ls = obj.getLine(lineIndex);
        if (ls.endsWith(' ') || ls.endsWith('\n')) {
            // the getCharIndexAtPoint should stop either before the trailing space, or the \n
            ls = ls.getPortion(0, ls.length() - 1);
        }
        int lineStart = obj.getLineStartPos(lineIndex);
        // Any x left of the box maps to the line start.
        if (x < 0) {
            return lineStart;
        }
        double xLow = 0;
        // The line's baseline is its top plus its ascent.
        double y0 = currentY + ls.getAscent(null, lsFm);
        int index = -1;
        // i is the prefix length, so character i-1 is the one tested. Its span runs from the
        // previous prefix's advance (xLow) to this prefix's width.
        for (int i = 1; i <= ls.length(); i++) {
            MTextDocument.Portion lsi = ls.getPortion(0, i);
            double xHigh = lsi.portionXAdvance(null, lsFm);
            double hitWidth = lsi.portionWidth(null, lsFm);

            // Clamped into the document's range, so a line at the very end still finds a section.
            int index0 = Math.min(lineStart + i - 1, m.length() - 1);
            index0 = Math.max(index0, 0);
            int idx = m.getSectionIndexOfCharAt(Math.max(index0, 0));
            MTextDocument.Section s = m.getSection(idx);
            // The section's vertical shift moves its baseline, so shifted text is hit where it is
            // drawn.
            double sectionBaseLine = y0 - m.getSectionShiftY(idx);
            FontMetrics sectionLsFm = s.getFontMetrics(null, m.getDefaultFont());
            MTextAttributes sectionAttributes = s.getAttributes();
            // A section without its own metrics uses the box's metrics.
            if (sectionLsFm == null) {
                sectionLsFm = lsFm;
            }
            double sectionBoxAscent = sectionLsFm.getAscent();
            double sectionBoxDescent = sectionLsFm.getDescent();
            // A hit right of the character's midpoint selects the position after it. Example: span
            // 10 to 18, midpoint 14, x 15 gives lineStart+i.
            if (x >= xLow && x < hitWidth) {
                if (y >= sectionBaseLine-sectionBoxAscent && y < sectionBaseLine+sectionBoxDescent) {
                    double hitLocation = (xLow + hitWidth) / 2;
                    index = lineStart + i - 1;
                    if (x > hitLocation) {
                        index++;
                    }
                }
            }
            xLow = xHigh;
        }
        if (index >= 0) {
            return index;
        } else {
            return lineStart + ls.length();
        }
    }
}
