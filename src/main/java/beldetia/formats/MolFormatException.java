package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a molecule file or string is not in the expected format, or a value in it is
 * invalid. The importer may record where the error was found; the message then ends with the
 * line number.
 */
public class MolFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    /** Line number of the error within its record, 0 if not known. */
    private int lineNumberInRecord = 0;
    /** Line number of the error within the file, 0 if not known. */
    private int lineNumberInFile = 0;

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }

    public void setLineNumberInRecord(int lineNumberInRecord) {
        this.lineNumberInRecord = lineNumberInRecord;
    }

    public void setLineNumberInFile(int lineNumberInFile) {
        this.lineNumberInFile = lineNumberInFile;
    }

    /**
     * @return the message, followed by the line number in the file, or in the record if the
     * file line is not known
     */
    @Override
    public String getMessage() {
        String msg = super.getMessage();
        if (lineNumberInFile > 0) {
            return msg + " (line " + lineNumberInFile + ")";
        }
        if (lineNumberInRecord > 0) {
            return msg + " (line " + lineNumberInRecord + " of the record)";
        }
        return msg;
    }
}
