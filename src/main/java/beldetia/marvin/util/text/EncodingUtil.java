package beldetia.marvin.util.text;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Escapes text for the file formats, with Java-style backslash sequences ("\\", "\n", "\r",
 * "\t" and "\\uXXXX"), and decodes applet parameters.
 */
public class EncodingUtil {

    private static final String JS_URI_ENCODED = "@javascript-URI-encoded@";

    private EncodingUtil() {
    }

    /**
     * Escapes backslashes and the characters a format cannot hold.
     * Mode 0 (XML) escapes control characters other than tab, line feed and carriage return,
     * and characters from U+0100 on. Mode 1 (MDL data lines) escapes every control character,
     * line breaks included, and every character outside ASCII.
     * @param s the text
     * @param mode 0 or 1
     * @return the escaped text
     */
    public static String escape(String s, int mode) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (mode == 1 && c == '\n') {
                sb.append("\\n");
            } else if (mode == 1 && c == '\r') {
                sb.append("\\r");
            } else if (mode == 1 && c == '\t') {
                sb.append("\\t");
            } else if ((c < 0x20 && (mode == 1 || (c != '\t' && c != '\n' && c != '\r')))
                    || (mode == 1 ? c >= 0x7f : c >= 0x100)) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses {@link #escape}. Backslash sequences that are not known, or "\\u" without four
     * hexadecimal digits, stay as they are.
     * @param s the escaped text
     * @return the text
     */
    public static String unescape(String s) {
        if (s == null || s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(i + 1);
            if (n == '\\') {
                sb.append('\\');
                i++;
            } else if (n == 'n') {
                sb.append('\n');
                i++;
            } else if (n == 'r') {
                sb.append('\r');
                i++;
            } else if (n == 't') {
                sb.append('\t');
                i++;
            } else if (n == 'u' && i + 6 <= s.length() && isHex(s, i + 2, i + 6)) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes an applet parameter that the page encoded with encodeURIComponent and marked with
     * the "@javascript-URI-encoded@" prefix. Other values are returned as they are.
     * @param s the parameter value, or null
     * @return the decoded value, or null
     */
    public static String decodeJs(String s) {
        if (s == null || !s.startsWith(JS_URI_ENCODED)) {
            return s;
        }
        try {
            return URLDecoder.decode(s.substring(JS_URI_ENCODED.length()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isHex(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
