package beldetia.formats;

import beldetia.marvin.io.PositionedInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of molecule files. Besides the line handling of
 * {@link PositionedInputStream} it knows the format of its input: the one
 * given, or else the one recognized from the first lines.
 */
public class MolInputStream extends PositionedInputStream {

    private String format;

    /** Path or base URL of the input, used for relative references. */
    private final String path;

    /**
     * Creates a stream and recognizes the format of the input.
     */
    public MolInputStream(InputStream in) throws IOException {
        this(in, null, null, null);
    }

    /**
     * Creates a stream of the given format, recognizing it if null.
     */
    public MolInputStream(InputStream in, String fmt) throws IOException {
        this(in, fmt, null, null);
    }

    /**
     * Creates a stream of the given format, recognizing it if null.
     *
     * @param in the input
     * @param fmt the format, possibly with options, or null
     * @param enc the encoding, or null to recognize it
     * @param path the path or base URL of the input, or null
     * @throws MolFormatException if no format is given and none is recognized
     */
    public MolInputStream(InputStream in, String fmt, String enc, String path) throws IOException {
        super(in);
        this.path = path;
        setEncoding(enc);
        this.format = (fmt != null && fmt.length() != 0) ? fmt : MFileFormatUtil.recognizeFormat(this);
        if (format == null) {
            throw new MolFormatException("File format not recognized");
        }
    }

    /**
     * Returns the format of the input as given or recognized.
     */
    public String getFormat() {
        return format;
    }

    public void setFormat(String fmt) {
        this.format = fmt;
    }

    /**
     * Returns the path or base URL of the input.
     */
    public String getPath() {
        return path;
    }
}
