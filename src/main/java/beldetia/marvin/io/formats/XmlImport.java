package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.PositionedInputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Line based scanner of XML tags. The input is read line by line; a tag may span several lines.
 * The text passed over can be collected in a buffer, where each line read after the first one is
 * preceded by the end-of-line sequence, so the buffer holds the text as it was in the input.
 * The XML declaration is not returned as a tag; it is kept as the grabbed header.
 */
public class XmlImport {

    protected PositionedInputStream inputStream;

    /** The line being scanned, or null before the first line and at the end of the input. */
    private String line;

    /** Scan position in the line. */
    private int column;

    /** File position of the start of the line. */
    private long lineFilePos;

    /** True after the first line was read; the lines after it get an end-of-line in buffers. */
    private boolean lineRead;

    private String grabbedHeader;

    private String tagLine;
    private int tagColumn;
    private long tagFilePos;
    private String tagName;
    private String tagText;
    private boolean tagClosing;
    private boolean tagSingle;

    /**
     * Starts scanning the given stream.
     */
    protected void initImport(PositionedInputStream is) {
        inputStream = is;
        line = null;
        column = 0;
        lineFilePos = 0;
        lineRead = false;
        grabbedHeader = null;
        tagLine = null;
        tagColumn = 0;
        tagFilePos = 0;
        tagName = null;
        tagText = null;
        tagClosing = false;
        tagSingle = false;
    }

    /**
     * Reads the next line of the input.
     *
     * @return the line or null at the end of the input
     */
    protected String readLine() throws IOException {
        return inputStream != null ? inputStream.readLine() : null;
    }

    /**
     * Moves to the next line, adding the end-of-line and the line to the buffer.
     *
     * @return false at the end of the input
     */
    private boolean nextLine(StringBuilder sb) throws IOException {
        long pos = inputStream != null ? inputStream.getFilePointer() : 0;
        String s = readLine();
        if (s == null) {
            line = null;
            column = 0;
            return false;
        }
        if (sb != null && lineRead) {
            sb.append(inputStream.getLastEOL());
        }
        lineRead = true;
        line = s;
        column = 0;
        lineFilePos = pos;
        return true;
    }

    /**
     * Skips the text before the next '&lt;' that starts a tag, passing over the XML declaration,
     * comments, processing instructions and document type declarations. The text passed over is
     * appended to sb.
     *
     * @return false at the end of the input
     */
    private boolean skipToTag(StringBuilder sb) throws IOException {
        while (true) {
            if (line == null || column >= line.length()) {
                if (!nextLine(sb)) {
                    return false;
                }
                continue;
            }
            int i = line.indexOf('<', column);
            if (i < 0) {
                append(sb, line.substring(column));
                column = line.length();
                continue;
            }
            append(sb, line.substring(column, i));
            column = i;
            if (line.startsWith("<?", i)) {
                String pi = skipUntil("?>", sb);
                if (grabbedHeader == null && pi.startsWith("<?xml")) {
                    grabbedHeader = pi;
                }
            } else if (line.startsWith("<!--", i)) {
                skipUntil("-->", sb);
            } else if (line.startsWith("<![CDATA[", i)) {
                skipUntil("]]>", sb);
            } else if (line.startsWith("<!", i)) {
                skipUntil(">", sb);
            } else {
                return true;
            }
        }
    }

    /**
     * Reads from the current position to the end of the given text, across lines if needed.
     *
     * @return the text read
     */
    private String skipUntil(String end, StringBuilder sb) throws IOException {
        StringBuilder text = new StringBuilder();
        while (true) {
            int i = line.indexOf(end, column);
            if (i >= 0) {
                String s = line.substring(column, i + end.length());
                text.append(s);
                append(sb, s);
                column = i + end.length();
                return text.toString();
            }
            text.append(line.substring(column)).append('\n');
            append(sb, line.substring(column));
            if (!nextLine(sb)) {
                throw new MolFormatException("unexpected end of file, \"" + end + "\" missing");
            }
        }
    }

    private static void append(StringBuilder sb, String s) {
        if (sb != null) {
            sb.append(s);
        }
    }

    /**
     * Reads to the start of the next tag without reading the tag itself. A tag that starts at
     * the current position is passed over first. The text read before the '&lt;' is appended to
     * sbPrefix; the end-of-line that started the tag's line, if one was read, and the text of
     * that line up to and including the '&lt;' are appended to sbTagLine.
     *
     * @return the name of the tag or null at the end of the input
     */
    protected String readTillNextTag(StringBuilder sbPrefix, StringBuilder sbTagLine) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (line != null && column < line.length() && line.charAt(column) == '<') {
            ++column;
            sb.append('<');
        }
        String current = line;
        if (!skipToTag(sb)) {
            return null;
        }
        int lineStart = 0;
        if (line != current) {
            lineStart = Math.max(0, sb.lastIndexOf(inputStream.getLastEOL()));
        }
        append(sbPrefix, sb.toString());
        append(sbTagLine, sb.substring(lineStart) + "<");
        setTagStart();
        tagName = parseName(line, column + 1);
        return tagName;
    }

    private void setTagStart() {
        tagLine = line;
        tagColumn = column;
        tagFilePos = lineFilePos + byteLength(line.substring(0, column));
    }

    /**
     * Returns the number of bytes the text takes in the input.
     */
    private int byteLength(String s) {
        Encoding enc = inputStream != null ? inputStream.getEncoding() : null;
        if (enc == null || enc.wordLength() != 1) {
            return s.length() * (enc == null ? 1 : enc.wordLength());
        }
        try {
            return s.getBytes(enc.name()).length;
        } catch (UnsupportedEncodingException e) {
            return s.length();
        }
    }

    private static String parseName(String s, int from) {
        int i = from;
        if (i < s.length() && s.charAt(i) == '/') {
            ++i;
        }
        int start = i;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '>' || c == '/') {
                break;
            }
            ++i;
        }
        return s.substring(start, i);
    }

    /**
     * Reads the next tag. The text from the current position to the end of the tag is appended
     * to sb.
     *
     * @return the tag name or null at the end of the input
     */
    protected String readNextTag(StringBuilder sb) throws IOException {
        if (!skipToTag(sb)) {
            tagName = null;
            return null;
        }
        setTagStart();
        StringBuilder text = new StringBuilder();
        char quote = 0;
        while (true) {
            int i = column;
            for (; i < line.length(); ++i) {
                char c = line.charAt(i);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '>') {
                    break;
                }
            }
            if (i < line.length()) {
                String s = line.substring(column, i + 1);
                text.append(s);
                append(sb, s);
                column = i + 1;
                break;
            }
            String s = line.substring(column);
            text.append(s).append(' ');
            append(sb, s);
            if (!nextLine(sb)) {
                throw new MolFormatException("unexpected end of file in tag " + text);
            }
        }
        String t = text.toString();
        tagText = t;
        tagName = parseName(t, 1);
        tagSingle = t.endsWith("/>");
        tagClosing = t.startsWith("</") || tagSingle;
        return tagName;
    }

    /**
     * Returns the line where the last tag starts.
     */
    protected String getCurrentLine() {
        return tagLine;
    }

    /**
     * Returns the column of the '&lt;' of the last tag in its line.
     */
    protected int getCurrentTagColumn() {
        return tagColumn;
    }

    /**
     * Returns the file position of the '&lt;' of the last tag.
     */
    protected long getCurrentTagFilePos() {
        return tagFilePos;
    }

    /**
     * Tells whether the last tag is an end tag or an empty element tag.
     */
    protected boolean isTagClosing() {
        return tagClosing;
    }

    /**
     * Tells whether the last tag is an empty element tag.
     */
    protected boolean isTagSingle() {
        return tagSingle;
    }

    /**
     * Returns an attribute of the last tag read by readNextTag, with its entities decoded.
     *
     * @return the value or null if the tag has no such attribute
     */
    protected String getTagProperty(String name) {
        String t = tagText;
        if (t == null) {
            return null;
        }
        int i = 1 + (t.startsWith("</") ? 1 : 0) + tagName.length();
        int n = t.length();
        while (i < n) {
            while (i < n && (Character.isWhitespace(t.charAt(i)) || t.charAt(i) == '/')) {
                ++i;
            }
            int start = i;
            while (i < n && t.charAt(i) != '=' && t.charAt(i) != '>'
                    && !Character.isWhitespace(t.charAt(i))) {
                ++i;
            }
            String key = t.substring(start, i);
            while (i < n && Character.isWhitespace(t.charAt(i))) {
                ++i;
            }
            if (i >= n || t.charAt(i) != '=') {
                if (i == start) {
                    ++i;
                }
                continue;
            }
            ++i;
            while (i < n && Character.isWhitespace(t.charAt(i))) {
                ++i;
            }
            if (i >= n) {
                break;
            }
            char q = t.charAt(i);
            int end;
            String value;
            if (q == '"' || q == '\'') {
                end = t.indexOf(q, i + 1);
                if (end < 0) {
                    end = n;
                }
                value = t.substring(i + 1, end);
                i = end + 1;
            } else {
                end = i;
                while (end < n && !Character.isWhitespace(t.charAt(end)) && t.charAt(end) != '>') {
                    ++end;
                }
                value = t.substring(i, end);
                i = end;
            }
            if (key.equals(name)) {
                return decode(value);
            }
        }
        return null;
    }

    /**
     * Returns an integer attribute of the last tag.
     *
     * @return the value or null if the tag has no such attribute
     */
    protected Integer getTagPropertyAsInteger(String name) {
        String s = getTagProperty(name);
        return s != null ? Integer.valueOf(s.trim()) : null;
    }

    /**
     * Reads the element with the given name whose start tag was read last, up to and including
     * its end tag. The text read is appended to sb. An empty element tag or an end tag needs no
     * reading.
     */
    protected void skipTag(String name, StringBuilder sb) throws IOException {
        if (tagClosing) {
            return;
        }
        int depth = 1;
        while (depth > 0) {
            String t = readNextTag(sb);
            if (t == null) {
                throw new MolFormatException("unexpected end of file, </" + name + "> missing");
            }
            if (t.equalsIgnoreCase(name) && !tagSingle) {
                depth += tagClosing ? -1 : 1;
            }
        }
    }

    /**
     * Reads character data after the last tag: the rest of the line up to the next tag, or the
     * content of a CDATA section. Whitespace lines are passed over. The text read is appended to
     * sb.
     *
     * @return the data with its entities decoded, or an empty string at the next tag or at the
     *         end of the input
     */
    protected String readData(StringBuilder sb) throws IOException {
        boolean newLine = false;
        while (true) {
            if (line == null || column >= line.length()
                    || line.substring(column).trim().length() == 0) {
                if (line != null) {
                    append(sb, line.substring(column));
                }
                if (!nextLine(sb)) {
                    return "";
                }
                newLine = true;
                continue;
            }
            if (line.startsWith("<![CDATA[", column)) {
                String s = skipUntil("]]>", sb);
                return s.substring(9, s.length() - 3);
            }
            int i = line.indexOf('<', column);
            if (i < 0) {
                i = line.length();
            }
            String s = line.substring(column, i);
            append(sb, s);
            column = i;
            if (newLine) {
                s = s.trim();
            }
            return decode(s);
        }
    }

    /**
     * Lets the current line be read again from the given column.
     */
    protected void putBackLine(int col) {
        column = col;
    }

    /**
     * Puts back the current line to the input. Called again, it puts back the lines before it,
     * too.
     */
    protected void putBackLine() throws IOException {
        if (line != null) {
            inputStream.putBackLine();
        }
        line = null;
        column = 0;
    }

    /**
     * Returns the XML declaration of the input, or null if it has none or it was not read yet.
     */
    protected String getGrabbedHeader() {
        return grabbedHeader;
    }

    /**
     * Decodes the predefined entities and character references.
     */
    private static String decode(String s) {
        int i = s.indexOf('&');
        if (i < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int from = 0;
        while (i >= 0) {
            int end = s.indexOf(';', i);
            if (end < 0) {
                break;
            }
            sb.append(s, from, i);
            String e = s.substring(i + 1, end);
            if (e.equals("lt")) {
                sb.append('<');
            } else if (e.equals("gt")) {
                sb.append('>');
            } else if (e.equals("amp")) {
                sb.append('&');
            } else if (e.equals("quot")) {
                sb.append('"');
            } else if (e.equals("apos")) {
                sb.append('\'');
            } else if (e.startsWith("#x") || e.startsWith("#X")) {
                sb.appendCodePoint(Integer.parseInt(e.substring(2), 16));
            } else if (e.startsWith("#")) {
                sb.appendCodePoint(Integer.parseInt(e.substring(1)));
            } else {
                sb.append('&').append(e).append(';');
            }
            from = end + 1;
            i = s.indexOf('&', from);
        }
        sb.append(s.substring(from));
        return sb.toString();
    }
}
