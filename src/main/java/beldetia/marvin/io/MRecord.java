package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * One record of a molecule file, as separated by an {@link MRecordReader}:
 * its text, its place in the file and the data fields read with it.
 */
public class MRecord {

    private final long startPosition;
    private final long endPosition;
    private final int startLineCount;
    private int endLineCount;
    private String string;
    private final MPropertyContainer propertyContainer;
    private final int[] lineNumberMap;
    private String encoding;
    private String inputFormat;
    private String recognizedFormat;
    private int headerNewLineCount;
    private byte[] molBytes;

    /**
     * @param start file position of the record
     * @param end file position after the record
     * @param startLine line count before the record
     * @param text the record text
     * @param props the data fields of the record, or null
     * @param lineMap file line numbers of the record's lines, index 0 for the header
     */
    public MRecord(long start, long end, int startLine, String text,
                   MPropertyContainer props, int[] lineMap) {
        this(start, end, startLine, text, props, lineMap, 0, null);
    }

    /**
     * @param flags reader specific flags, not kept
     * @param extra reader specific text, such as the name line of the record, not kept
     */
    public MRecord(long start, long end, int startLine, String text,
                   MPropertyContainer props, int[] lineMap, int flags, String extra) {
        this.startPosition = start;
        this.endPosition = end;
        this.startLineCount = startLine;
        this.endLineCount = startLine;
        this.string = text;
        this.propertyContainer = props;
        this.lineNumberMap = lineMap;
    }

    public String getString() {
        return string;
    }

    public void setString(String s) {
        this.string = s;
    }

    /**
     * Returns the text to import, with the header of the file when the
     * importer has added it.
     */
    public String getMolString() {
        return string;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String enc) {
        this.encoding = enc;
    }

    /**
     * Returns the format recognized by the record reader, or the format of the
     * input stream if none was recognized.
     */
    public String getFormat() {
        return recognizedFormat != null ? recognizedFormat : inputFormat;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        this.inputFormat = fmt;
    }

    public void setRecognizedFormat(String fmt) {
        this.recognizedFormat = fmt;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public int getStartLineCount() {
        return startLineCount;
    }

    public int getEndLineCount() {
        return endLineCount;
    }

    public void setEndLineCount(int n) {
        this.endLineCount = n;
    }

    public int getHeaderNewLineCount() {
        return headerNewLineCount;
    }

    public void setHeaderNewLineCount(int n) {
        this.headerNewLineCount = n;
    }

    public int[] getLineNumberMap() {
        return lineNumberMap;
    }

    public MPropertyContainer getPropertyContainer() {
        return propertyContainer;
    }

    public byte[] getMolBytes() {
        return molBytes;
    }

    public void setMolBytes(byte[] b) {
        this.molBytes = b;
    }
}
