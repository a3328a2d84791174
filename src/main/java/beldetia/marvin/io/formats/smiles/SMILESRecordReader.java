package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Record reader for the SMILES, SMARTS, CXSMILES and CXSMARTS formats: one record a line. A first
 * line such as "#SMILES\tname\tid" is the header; it is handed on before every record, so that
 * {@link SmilesImport} reads the field names from it. The text after the string and its
 * extension block ("|...|") becomes the data fields of the record: split at tabs when it has
 * any, else one field.
 */
public class SMILESRecordReader extends AbstractMRecordReader {
    private String header = "";

    /**
     * Field names from the 'f' options or else from the header; fields without a name are called
     * "field_0", "field_1" and so on.
     */
    private String[] fieldNames;

    public SMILESRecordReader(InputStream in, String format) throws IOException {
        super(in, format);
        fieldNames = readFieldOptions(getOptions());
        // The header is taken before the import module looks at the stream.
        String line = readLine();
        if (line != null && isHeader(line)) {
            header = line + getMolInputStream().getLastEOL();
            if (fieldNames == null) {
                StringTokenizer tokenizer = new StringTokenizer(line, "\t");
                tokenizer.nextToken();
                fieldNames = new String[tokenizer.countTokens()];
                for (int k = 0; k < fieldNames.length; k++) {
                    fieldNames[k] = tokenizer.nextToken();
                }
            }
        } else if (line != null) {
            putBackLine();
        }
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return readRecord(false);
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return readRecord(true);
    }

    @Override
    public String getHeaderAsString() {
        return header;
    }

    /**
     * Blank lines and lines starting with '#' are skipped.
     */
    private MRecord readRecord(boolean skip) throws IOException {
        long start;
        int startLine;
        String line;
        do {
            start = getFilePointer();
            startLine = getLineCount();
            line = readLine();
        } while (line != null && (line.trim().length() == 0 || line.startsWith("#")));
        if (line == null) {
            return null;
        }
        StringBuffer text = skip ? null : new StringBuffer();
        appendLine(text, line);
        MPropertyContainer props = skip ? null : readFields(line);
        int[] lineMap = endRecord(skip);
        return new MRecord(start, getFilePointer(), startLine, text != null ? text.toString() : null, props, lineMap);
    }

    private MPropertyContainer readFields(String line) {
        MPropertyContainer props = new MPropertyContainer();
        int end = 0;
        while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
            end++;
        }
        String rest = skipSeparator(line.substring(end));
        if (rest.startsWith("|") && rest.indexOf('|', 1) > 0) {
            rest = skipSeparator(rest.substring(rest.indexOf('|', 1) + 1));
        }
        if (rest.length() == 0) {
            return props;
        }
        String[] fields = rest.indexOf('\t') >= 0 ? rest.split("\t", -1) : new String[] {rest};
        for (int k = 0; k < fields.length; k++) {
            String name = fieldNames != null && k < fieldNames.length ? fieldNames[k] : "field_" + k;
            props.set(name, new MStringProp(fields[k]));
        }
        return props;
    }

    /**
     * Drops leading spaces and at most one tab, so that an empty first field is kept, and trailing
     * whitespace.
     */
    private static String skipSeparator(String s) {
        int k = 0;
        while (k < s.length() && s.charAt(k) == ' ') {
            k++;
        }
        if (k < s.length() && s.charAt(k) == '\t') {
            k++;
        }
        int end = s.length();
        while (end > k && s.charAt(end - 1) <= ' ') {
            end--;
        }
        return s.substring(k, end);
    }

    private static boolean isHeader(String line) {
        return line.startsWith("SMILES") || line.startsWith("#SMILES") || line.startsWith("SMARTS")
                || line.startsWith("#SMARTS") || line.startsWith("#CxSMILES") || line.startsWith("#CxSMARTS");
    }

    /**
     * "fname,fid" gives {"name", "id"}, the field names that SmilesImport also takes from these
     * options; null without 'f' options.
     */
    private static String[] readFieldOptions(String s) {
        Vector names = new Vector();
        for (int k = 0; s != null && k < s.length(); k++) {
            if (s.charAt(k) == 'f') {
                int end = s.indexOf(',', k + 1);
                end = end < 0 ? s.length() : end;
                if (end > k + 1) {
                    names.addElement(s.substring(k + 1, end));
                }
                k = end;
            }
        }
        if (names.size() == 0) {
            return null;
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }
}
