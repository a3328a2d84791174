package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;

/**
 * Splits a string at one separator character. Unlike java.util.StringTokenizer, empty tokens
 * between two separators are kept, and a separator between quote characters does not split:
 * with separator ':' and quote '"', {@code a:"b:c"::d} gives "a", "b:c", "" and "d". The quote
 * characters are dropped. A quote character of '\0' turns quoting off.
 */
public class MStringTokenizer {

    private final String str;
    private final char separator;
    private final char quote;
    private int pos = 0;

    public MStringTokenizer(String str, char separator, char quote) {
        this.str = str;
        this.separator = separator;
        this.quote = quote;
    }

    /**
     * A separator at the very end of the string is not followed by an empty token.
     */
    public boolean hasMoreTokens() {
        return pos < str.length();
    }

    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        while (pos < str.length()) {
            char c = str.charAt(pos++);
            if (quote != '\0' && c == quote) {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                break;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a resource as a comma separated list, e.g. {@code colorSchemeLabels=Monochrome,CPK}.
     * A label containing a comma is put between double quotes. Spaces around the items are
     * dropped.
     *
     * @param key the resource key
     * @param rc the resource bundle
     * @return the items
     * @throws java.util.MissingResourceException if the bundle has no such key
     */
    public static String[] getStringArrayRC(String key, ResourceBundle rc) {
        MStringTokenizer tok = new MStringTokenizer(rc.getString(key), ',', '"');
        List<String> items = new ArrayList<String>();
        while (tok.hasMoreTokens()) {
            items.add(tok.nextToken().trim());
        }
        return items.toArray(new String[items.size()]);
    }
}
