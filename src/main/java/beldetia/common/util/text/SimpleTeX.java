/*
 * Splits a string written in a small TeX-like markup into segments, each a piece of text with a
 * bitmask of SUBSCRIPT, SUPERSCRIPT, SMALL, ITALIC and newline flags, and translates between that
 * markup and a compact escape form that uses \s, \S and \n markers. The constructor walks the
 * input once and flushes pending text into the parallel strings/attributes arrays through
 * addString whenever the attribute set changes. It calls readWord for the argument of an unbraced
 * _ or ^, and trimArrays then sizes the arrays to the segment count. convertToShort reads the
 * segments back to write the escape form. convertShort2TeX rebuilds the braced markup directly
 * from such a string without creating an instance.
 */
package beldetia.common.util.text;

/**
 *  Class to parse simple LaTeX expressions (with \small, \italic and subscript and
 *  superscript commands)
 */
public final class SimpleTeX
{

    /**
     * Bit flags OR-ed into each segment's attribute value; a segment inside nested groups carries
     * the flags of every enclosing group.
     */
    public static final int SUBSCRIPT = 1;
    public static final int SUPERSCRIPT = (1 << 1);
    public static final int SMALL = (1 << 2);
    public static final int ITALIC = (1 << 3);
    /**
     * NL marks a segment that ended at a line break; NL2 is added when two line breaks come in a
     * row, and the second one is then consumed.
     */
    public static final int NL = (1 << 4);
    public static final int NL2 = (1 << 5);

    /*
     * flags for convertShort2TeX and convertTeX2Short
     */
    public static final int F_MDL = 1;

    public static final int NLMASK = NL | NL2;

    /**
     * Characters that may follow a trailing + or - for it to count as a charge; entry 0 also
     * covers the end of the string, because callers pass 0 when there is no next character.
     */
    private static boolean[] whitespaceChars = new boolean[256];
    static
    {
        whitespaceChars[0] = true;
        whitespaceChars['}'] = true;
        whitespaceChars['\t'] = true;
        whitespaceChars[' '] = true;
        whitespaceChars['\r'] = true;
        whitespaceChars['\n'] = true;
    }

    /**
     * Parallel arrays: strings[k] is the text of segment k and attributes[k] its flag mask; only
     * the first stringCount entries are used until trimArrays makes the lengths exact.
     */
    private String[] strings = new String[1];
    private int[] attributes = new int[1];
    private int stringCount = 0;
    /**
     * Segment index and character offset of the input position passed as alignIndex; both stay 0
     * if that position is never copied into a segment, for example a brace, a line break or a
     * command.
     */
    private int alignStringIndex;
    private int alignCharIndex;

    public SimpleTeX(String t)
    {
        // An alignIndex of -1 never matches a position, so no alignment is recorded.
        this(t, -1);
    }

    public SimpleTeX(String t, int alignIndex)
    {
        final int len = t.length();
        final char[] chars = new char[len];
        char last;
        int toUpper;
        boolean isDigit;
        char ch;
        int strIdx = 0; // index in chars
        int current = 0; // current set of attributes
        // Stack of attribute sets, one entry per open group; entry 0 holds the empty set that the
        // outermost '}' restores, and nesting depth is bounded by the 256 entries.
        int[] attrSets = new int[256];
        int atrTop = 0; // top in attrSets
        for(int i = 0; i < len; ++i)
        {
            last = i > 0 ? t.charAt(i - 1) : 0;
            ch = t.charAt(i);
            isDigit = ch >= '0' && ch <= '9';
            if(ch == '\n')
            {
                // A line break closes the pending text even when it is empty, so a blank line
                // still produces a segment carrying NL.
                int attr = NL;
                if(i < t.length() - 1 && t.charAt(i + 1) == '\n')
                {
                    ++i;
                    attr |= NL2;
                }
                addString(new String(chars, 0, strIdx), current | attr);
                strIdx = 0;
                continue;
            }
            if(ch == '_' || ch == '^')
            {
                // Text before a subscript or superscript is flushed first so that it keeps the
                // outer attributes.
                if(strIdx > 0)
                {
                    addString(new String(chars, 0, strIdx), current);
                    strIdx = 0;
                }
                final int attr = ch == '_' ? SUBSCRIPT : SUPERSCRIPT;
                // A trailing _ or ^ has no argument and ends parsing; the pending text was already
                // flushed above.
                if(i + 1 == len)
                    break;
                if(t.charAt(i + 1) == '{')
                {
                    // A braced argument pushes the widened set; the matching '}' restores the
                    // previous one.
                    attrSets[++atrTop] = current |= attr;
                    ++i;
                } else
                {
                    // An unbraced argument is one word read into chars from index 0, which is free
                    // because strIdx was just reset; i moves onto its last character. For "H_2O",
                    // readWord returns 1, so "2" becomes a subscript segment and "O" is read as
                    // plain text.
                    int size = readWord(i + 1, t, chars, alignIndex);
                    i += size;
                    addString(new String(chars, 0, size), current | attr);
                    strIdx = 0;
                }
                continue;
            }
            if( ch == '\\' )
            {
                // \italic{ and \small{ open groups like a braced subscript; the skip leaves i on
                // the '{', and the loop increment moves past it.
                if(t.substring(i).startsWith("\\italic{"))
                {
                    if(strIdx > 0)
                    {
                        addString(new String(chars, 0, strIdx), current);
                        strIdx = 0;
                    }
                    current |= ITALIC ;
                    
                    // skip "\italic{"
                    i+=7;
                    // increase the attribute set pointer 
                    attrSets[++atrTop] = current;
                    
                    // jump back to the loop
                    continue;
                    
                }else if(t.substring(i).startsWith("\\small{")){
                    
                    if(strIdx > 0)
                    {
                        addString(new String(chars, 0, strIdx), current);
                        strIdx = 0;
                    }
                    current |= SMALL;
                    
                    // skip "\small{"
                    i+=6;
                    
                    // increase the attribute set pointer 
                    attrSets[++atrTop] = current;
                    
                    // jump back to the loop
                    continue;
                }else if(i < t.length() - 1 && isSpecialChar(t.charAt(i + 1)))
                {
                    // an escaped special character is kept as a plain character
                    ++i;
                    // i now points at the escaped character, so an alignIndex naming that
                    // character is recorded but one naming the backslash is not; a backslash
                    // before any other character falls through and is kept as text.
                    ch = t.charAt(i);
                }
            }else if(ch == '}')
            {
                // this is the end of an attribute set
                if(atrTop == 0)
                    throw new IllegalArgumentException("Closing brace (\'}\') without opening");
                if(strIdx > 0)
                {
                    addString(new String(chars, 0, strIdx), current);
                    strIdx = 0;
                }
                // Pre-decrement, then read: after the only open group closes, atrTop is 0 and
                // attrSets[0] is the empty set.
                current = attrSets[--atrTop];
                continue;
            }
            // The align position is taken against the segment still being built: stringCount is
            // its future index and strIdx its offset within it.
            if(alignIndex >= 0 && i == alignIndex)
            {
                alignStringIndex = stringCount;
                alignCharIndex = strIdx;
            }
            chars[strIdx++] = ch;
        }
        // Trailing text is flushed; groups left unclosed are not reported and simply leave their
        // flags on it.
        if(strIdx > 0)
            addString(new String(chars, 0, strIdx), current);
        trimArrays();
    }

    /**
     * Returns the number of characters in chars actually read.
     */
    private int readWord(int index, String s, char[] chars, int alignIndex)
    {
        // The first character is always taken, so a word has at least one character.
        char first = s.charAt(index);
        boolean isDigit = first >= '0' && first <= '9';
        chars[0] = first;
        int size = 1;
        if(index == alignIndex)
        {
            alignStringIndex = stringCount;
            alignCharIndex = 0;
        }
        // A charge such as "2+" or "++" is taken whole, up to the end that findSignEnd reports;
        // for "x^2+ y" the word is "2+".
        if( isSignedExponent(s, index) )
        {
            int signsEnd = findSignEnd(s, index);
            for(int i = index + 1; i < signsEnd; ++i)
            {
                char c = s.charAt(i);
                if(i == alignIndex)
                {
                    alignStringIndex = stringCount;
                    alignCharIndex = size;
                }
                chars[size++] = c;
            }
        } else
        {
            // Otherwise the word runs while characters stay on the same side of the
            // digit/non-digit split, spaces included: "ab2" yields "ab" and "12x" yields "12".
            for(int i = index + 1; i < s.length(); ++i)
            {
                char cc = s.charAt(i);
                boolean isDigit2 = cc >= '0' && cc <= '9';
                if(isDigit && !isDigit2 || !isDigit && isDigit2)
                    return size;
                if(i == alignIndex)
                {
                    alignStringIndex = stringCount;
                    alignCharIndex = size;
                }
                chars[size++] = cc;
            }
        }
        return size;
    }

    public int getStringCount()
    {
        return stringCount;
    }

    /**
     * Indexes must be below getStringCount(); after construction the arrays hold exactly that many
     * entries.
     */
    public String getString(int index) { return strings[index]; }
    public int getAttributes(int index) { return attributes[index]; }

    public int getAlignStringIndex()
    {
        return alignStringIndex;
    }

    public int getAlignCharIndex()
    {
        return alignCharIndex;
    }

    /*
     * converts strings and attributes to an MDL-vendor-specific format.
     */
    public String convertToShort(int flag)
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < stringCount; ++i)
        {
            String str = getString(i);
            // Empty segments, such as a line break with no text before it, write nothing; the NL
            // flags are not read here, so line breaks do not reach the output.
            if(str.length() == 0)
                continue;
            char first = str.charAt(0);
            boolean isDigit = first >= '0' && first <= '9';
            int currAttr = getAttributes(i);
            String prev = i > 0 ? getString(i - 1) : null;
            int prevAttr = i > 0 ? getAttributes(i - 1) : 0;
            char c = prev != null && prev.length() > 0 ? prev.charAt(prev.length() - 1) : 0;
            boolean prevIsDigit = c >= '0' && c <= '9';
            if((currAttr & SUBSCRIPT) != 0)
            {
                // \s is left out when the previous segment was a subscript, or when a digit
                // follows a non-digit, which the short form reads as an implicit subscript: "H_2O"
                // gives segments "H", "2", "O" and converts to "H2O".
                if((prevAttr & SUBSCRIPT) == 0 && (!isDigit || prevIsDigit) )
                    sb.append("\\s");
                sb.append(str);
            } else if((currAttr & SUPERSCRIPT) != 0) // only if not spaced
            {
                // Without F_MDL a charge that isSpacedSuperscript accepts is written bare, so
                // "Na^+" gives "Na+"; with F_MDL it gives "Na\S+".
                boolean prevIsSpecial = (flag & F_MDL) == 0 && isSpacedSuperscript(i);
                if((prevAttr & SUPERSCRIPT) == 0 && !prevIsSpecial )
                    sb.append("\\S");
                sb.append(str);

            }else if( (flag & F_MDL)==0 && isSpacedSuperscript(i-1)) // prev superscript spaced
            {
                // Text right after such a bare charge is copied as it is, with no \n markers even
                // around digits.
                sb.append(str);
            }else{
                // add a nl char before if the current string starts with a digit, or the
                // previous one was a subscript/superscript not ending with a digit
                if(isDigit || !prevIsDigit && (prevAttr & (SUBSCRIPT | SUPERSCRIPT)) != 0)
                    if((flag & F_MDL) != 0 || i > 0) 
                        sb.append("\\n");
                sb.append(str.charAt(0));
                // Inside plain text, \n goes before each digit that follows a non-digit so it is
                // not read back as a subscript: plain "CO2" becomes "CO\n2".
                for(int j = 1; j < str.length(); ++j)
                {
                    char last = str.charAt(j - 1);
                    char ch = str.charAt(j);
                    boolean thisDigit = ch >= '0' && ch <= '9';
                    boolean lastDigit = last >= '0' && last <= '9';
                    if(thisDigit && !lastDigit) // at here subscript or superscript not present
                        sb.append("\\n");
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }
   
    // tells if string i is a superscript charge not preceded by a digit and followed by
    // a terminating character (or '+' followed by a capital letter)
    private boolean isSpacedSuperscript(int i)
    {
        // convertToShort passes i-1 for the first segment, so -1 means there is no previous
        // segment.
        if(i == -1)
            return false;
        String curr = getString(i);
        char c;
        if(isCharge(curr) && (getAttributes(i) & SUPERSCRIPT) != 0)
        {
            String prev = i > 0 ? getString(i - 1) : null, next = i < stringCount - 1 ? getString(i + 1) : null;
            c = prev != null && prev.length() > 0 ? prev.charAt(prev.length() - 1) : 0;
            boolean prevIsDigit = c >= '0' && c <= '9';
            c = curr.charAt(curr.length() - 1);
            boolean currIsPlus = c == '+';
            // A missing or empty next segment yields 0, which whitespaceChars accepts, so a charge
            // at the very end counts as spaced.
            c = next != null && next.length() > 0 ? next.charAt(0) : 0;
            boolean nextIsLetter = c >= 'A' && c <= 'Z';
            if(!prevIsDigit && (c >= 0 && c < 256 && whitespaceChars[c] || currIsPlus && nextIsLetter))
               return true;
        }
        return false;
    }
        
    public static String convertTeX2Short(String sval, int flag)
    {
        if(sval == null)
            return null;
        // The text is parsed without alignment and converted with the given flag.
        return new SimpleTeX(sval).convertToShort(flag);
    }

    public static String convertShort2TeX(String t, int flag)
    {
        if(t == null)
            return null;
        final char ESCAPE_CHAR = '\\';
        char ch;
        boolean isDigit, prevIsDigit = false;
        char last;
        // Directive code of the previous step (0 for \n, 1 for \s, 2 for \S) or -1 after a
        // character; a digit or charge right after a directive gets no automatic group.
        int prevSpecial = -1;
        StringBuffer buf = new StringBuffer();
        // These locals name which group has an unclosed brace in buf, tracked by currSub; they are
        // not the class bit flags.
        final int UNSET = 0, SUBSCRIPT = 1, SUPERSCRIPT = 2;
        int currSub = UNSET; // is the text nl so & so
        for(int i = 0; i < t.length(); ++i)
        {
            ch = t.charAt(i);
            isDigit = ch >= '0' && ch <= '9';
            int tmp = -1;
            // Only \n, \s, \S and an escaped _ ^ { } are recognised; any other backslash, or one
            // at the very end, is copied as an ordinary character.
            if(ch == ESCAPE_CHAR && i < t.length() - 1)
            {
                last = t.charAt(i + 1);
                if(last == 'n')
                {
                    tmp = 0;
                    ++i;
                } else if(last == 's')
                {
                    tmp = SUBSCRIPT;
                    ++i;
                } else if(last == 'S')
                {
                    tmp = SUPERSCRIPT;
                    ++i;
                }else if( isSpecialChar(last) )
                {
                    // The escaped character continues as an ordinary character and appendEscaped
                    // escapes it again, so "\_" stays "\_".
                    ch = last;
                    ++i;
                }
            }
            if(tmp != -1) // directive
            {
                // \n closes any open group; \s and \S close the other group first and do nothing
                // if their own group is already open.
                if(tmp == 0)
                {
                    if(currSub != UNSET)
                    {
                        buf.append('}');
                        currSub = UNSET;
                    }
                } else if(tmp == SUBSCRIPT)
                {
                    if(currSub != SUBSCRIPT)
                    {
                        if(currSub == UNSET)
                            buf.append("_{");
                        else if(currSub == SUPERSCRIPT)
                            buf.append("}_{");
                        currSub = SUBSCRIPT;
                    }
                } else if(tmp == SUPERSCRIPT && currSub != SUPERSCRIPT)
                {
                    if(currSub == UNSET)
                        buf.append("^{");
                    else if( currSub == SUBSCRIPT)
                        buf.append("}^{");
                    currSub = SUPERSCRIPT;
                }
            }else // char
            {
                // Without F_MDL a charge starting here goes into a superscript: "Fe2+" gives
                // "Fe^{2+}", the group opening at '2' and closing at '+', where findSignEnd(t, i)
                // equals i+1.
                if( (flag & F_MDL)==0 && isSignedExponent(t,i) && prevSpecial==-1 ) // beginning of a charge
                {
                    if( currSub != SUPERSCRIPT)
                    {
                        buf.append(currSub == SUBSCRIPT ? "}^{" : "^{") ;
                        currSub = SUPERSCRIPT;
                    }
                    appendEscaped(buf, ch);
                    int end = findSignEnd(t, i);
                    if( end == i+1)
                    {
                        buf.append("}");
                        currSub = UNSET;
                    }
                    // Clearing isDigit stops the next character from being taken as the end of a
                    // digit run.
                    isDigit = false;
                }else if(isDigit && !prevIsDigit && prevSpecial == -1)
                {
                    // A digit run after a plain character opens a subscript, so "H2O" gives
                    // "H_{2}O"; without F_MDL a digit at the very start stays plain.
                    if( (flag & F_MDL)==0 && i==0) // skip adding { }
                        appendEscaped(buf, ch) ;
                    else    
                    {
                        buf.append("_{"); currSub = SUBSCRIPT;
                        appendEscaped(buf, ch);
                    }
                }else if(prevIsDigit && !isDigit) // digits ended
                {
                    // The first non-digit after a digit run closes whichever group is open.
                    if(currSub != 0)
                    {
                        buf.append('}');
                        currSub = UNSET;
                    }
                    appendEscaped(buf, ch);
                }else
                    appendEscaped(buf, ch);
            }
            prevIsDigit = isDigit;
            prevSpecial = tmp;
        }
        // A group still open at the end is closed so the braces balance.
        if(currSub != UNSET)
            buf.append('}');
        return buf.toString();
    }

    /**
     * Accepts "++", "--", or text whose last character is + or - and whose other characters are
     * all digits, such as "+" or "2+"; "a+" and "+-" are rejected.
     */
    private static boolean isCharge(String s)
    {
        if(s.equals("++") || s.equals("--"))
            return true;
        if(!s.endsWith("-") && !s.endsWith("+"))
            return false;
        char c;
        for(int i = 0; i < s.length() - 1; ++i)
        {
            c = s.charAt(i);
            if(c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /**
     * Tells if a signed exponent starts at <CODE>index</CODE> in <CODE>s</CODE>,
     * i.e. digits or a doubled sign ending with a '+' or '-' sign that is followed
     * by a terminating character (or '+' followed by a capital letter).
     */
    private static boolean isSignedExponent(String s, int index)
    {
        // findSignEnd returns -1 when there is no charge, and -1 is never greater than a valid
        // index.
        return findSignEnd(s, index) > index;
    }

    private static int findSignEnd(String s, int index)
    {
        // A doubled sign is taken as two characters; otherwise digits are skipped up to the last
        // character. The character reached must be + or - followed by a whitespaceChars entry, or,
        // for '+', by an uppercase letter: "2+ " from 0 gives 2, "+Cl" gives 1, "23" gives -1.
        char c = s.charAt(index);
        if( (c=='-'|| c=='+') && index < s.length()-1 && s.charAt(index+1)==c )
        {
            // doubled sign
            ++index;
            c = s.charAt(index);
        }else{
            while((c >= '0' && c <= '9') && index < s.length() - 1)
                c = s.charAt(++index);
        }
        char nextChar = 0;
        if(index + 1 < s.length())
            nextChar = s.charAt(index + 1);
        // At the end of s nextChar is 0 and the whitespace test succeeds first, so the charAt in
        // the '+' branch is never reached past the end.
        return (c == '-' || c == '+') && (nextChar>=0&&nextChar<256&&whitespaceChars[(int)nextChar] || c == '+' && s.charAt(index + 1) >= 'A' && s.charAt(index + 1) <= 'Z') ? index + 1 : -1;
    }

    private static boolean isSpecialChar(char c)
    {
        // These four characters get a backslash in the braced markup.
        return c == '_' || c == '^' || c == '{' || c == '}';
    }
    /**
     * Enhances StringBuffer.append(char) with the regarding of special grammatical characters such as underscore etc.
     */
    private static void appendEscaped(StringBuffer buf, char ch)
    {
        if(isSpecialChar(ch))
        {
            buf.append('\\');
        }
        buf.append(ch);
    }

    private void addString(String s, int attributes)
    {
        // Both arrays grow together to (n*3+2)/2 entries when full: from 1 to 2, 4, 7, 11.
        if(stringCount >= strings.length)
        {
            int len = (stringCount * 3 + 2) / 2;
            String[] newStrings = new String[len];
            int[] newAttr = new int[len];
            System.arraycopy(strings, 0, newStrings, 0, stringCount);
            System.arraycopy(this.attributes, 0, newAttr, 0, stringCount);
            strings = newStrings;
            this.attributes = newAttr;
        }
        strings[stringCount] = s;
        this.attributes[stringCount] = attributes;
        ++stringCount;
    }

    private void trimArrays()
    {
        if(stringCount < strings.length)
        {
            String[] newStrings = new String[stringCount];
            int[] newAttr = new int[stringCount];
            System.arraycopy(strings, 0, newStrings, 0, stringCount);
            System.arraycopy(attributes, 0, newAttr, 0, stringCount);
            strings = newStrings;
            attributes = newAttr;
        }
    }
}
