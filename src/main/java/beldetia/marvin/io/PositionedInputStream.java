package beldetia.marvin.io;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Input stream that reads text lines and raw bytes from the same source
 * while keeping track of the file position and the number of lines read.
 * Lines read recently can be put back, and a stream over a file or a byte
 * array can be repositioned with {@link #seek(long, int)}.
 * <p>
 * Lines are decoded with the stream's {@link Encoding}. When none is given,
 * it is recognized from the first bytes of the input.
 */
public class PositionedInputStream extends InputStream {

    /** Number of lines that can be put back. */
    private static final int HISTORY_SIZE = 64;

    private InputStream in;

    /** Buffered bytes; buf[0] is at file position bufStart. */
    private byte[] buf = new byte[8192];
    private long bufStart = 0;
    private int count = 0;
    private boolean eof = false;

    /** File position of the next byte to read. */
    private long pos = 0;
    private int lineCount = 0;
    private String lastEOL = "\n";
    private boolean keepLineEndings = false;

    /** Start positions, line counts and end-of-lines before each recently read line. */
    private long[] histPos = new long[HISTORY_SIZE];
    private int[] histLines = new int[HISTORY_SIZE];
    private String[] histEOL = new String[HISTORY_SIZE];
    private int histSize = 0;

    /** State saved by mark(). */
    private long markPos = -1;
    private int markLineCount;
    private String markEOL;
    private long[] markHistPos;
    private int[] markHistLines;
    private String[] markHistEOL;
    private int markHistSize;

    private Encoding encoding;

    /** Position of the underlying file channel at the start, or -1. */
    private long channelStart = -1;

    public PositionedInputStream(InputStream in) {
        this.in = in;
        if (in instanceof FileInputStream) {
            try {
                channelStart = ((FileInputStream) in).getChannel().position();
            } catch (IOException e) {
                channelStart = -1;
            }
        } else if (in instanceof ByteArrayInputStream) {
            in.mark(0);
        }
    }

    /**
     * Returns the encoding used to decode lines, recognizing it from the
     * first bytes of the input if it has not been set.
     */
    public Encoding getEncoding() {
        if (encoding == null) {
            try {
                int n = fillTo(4096);
                Encoding e = Encoding.recognize(buf, (int) (pos - bufStart), n);
                encoding = e != null ? e : Encoding.DEFAULT;
            } catch (IOException e) {
                encoding = Encoding.DEFAULT;
            }
        }
        return encoding;
    }

    /**
     * Sets the encoding used to decode the following lines. A null or empty
     * name keeps the recognized encoding.
     */
    public void setEncoding(String enc) {
        Encoding e = Encoding.forName(enc);
        if (e != null) {
            encoding = e;
        }
    }

    /**
     * Whether {@link #getLastEOL()} gives the end-of-line sequence of the input
     * ("\r\n", "\r" or "\n") instead of "\n".
     */
    public void setKeepLineEndings(boolean keep) {
        keepLineEndings = keep;
    }

    /**
     * Reads the next line without its line terminator.
     *
     * @return the line or null at the end of the input
     */
    public String readLine() throws IOException {
        Encoding enc = getEncoding();
        if (pos == 0) {
            skipBOM(enc);
        }
        int w = enc.wordLength();
        if (w != 2 && w != 4) {
            w = 1;
        }
        boolean little = enc.order() == ByteOrder.LITTLE_ENDIAN;
        long start = pos;
        long p = pos;
        int eolLen = 0;
        String eol = null;
        for (;;) {
            if (available(p, w) < w) {
                break;
            }
            int c = unit(p, w, little);
            if (c == '\n') {
                eolLen = w;
                eol = "\n";
                break;
            }
            if (c == '\r') {
                if (available(p + w, w) >= w && unit(p + w, w, little) == '\n') {
                    eolLen = 2 * w;
                    eol = "\r\n";
                } else {
                    eolLen = w;
                    eol = "\r";
                }
                break;
            }
            p += w;
        }
        if (eol == null) {
            // the last line: the rest of the input, whole units only
            p = start + ((bufStart + count - start) / w) * w;
            if (p == start) {
                return null;
            }
        }
        addHistory();
        int off = (int) (start - bufStart);
        String line = enc.convert(buf, off, (int) (p - start));
        pos = p + eolLen;
        ++lineCount;
        if (eol != null) {
            lastEOL = eol;
        }
        return line;
    }

    /**
     * Skips the next line.
     *
     * @return false at the end of the input
     */
    public boolean skipLine() throws IOException {
        return readLine() != null;
    }

    /**
     * Puts back the last line read, so the next {@link #readLine()} returns it
     * again. Can be repeated for the recently read lines.
     */
    public void putBackLine() throws IOException {
        if (histSize == 0) {
            throw new IOException("no line to put back");
        }
        --histSize;
        pos = histPos[histSize];
        lineCount = histLines[histSize];
        lastEOL = histEOL[histSize];
    }

    /**
     * Returns the end-of-line sequence of the last line read.
     */
    public String getLastEOL() {
        return keepLineEndings ? lastEOL : "\n";
    }

    /**
     * Returns the number of lines read so far; the 1-based number of the
     * last line read.
     */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * Returns the position of the next byte to read, counted from the start
     * of the input.
     */
    public long getFilePointer() {
        return pos;
    }

    /**
     * Returns the length of the input, or -1 if it is unknown.
     */
    public long length() throws IOException {
        if (channelStart >= 0) {
            return ((FileInputStream) in).getChannel().size() - channelStart;
        }
        if (in instanceof ByteArrayInputStream) {
            return bufStart + count + in.available();
        }
        return -1;
    }

    /**
     * Tells whether {@link #seek(long, int)} can go to any position.
     */
    public boolean isSeekable() {
        return channelStart >= 0 || in instanceof ByteArrayInputStream;
    }

    /**
     * Goes to the given position, which then counts as the end of line
     * <code>lineCount</code>.
     */
    public void seek(long filePos, int lines) throws IOException {
        if (filePos < bufStart || filePos > bufStart + count) {
            if (channelStart >= 0) {
                FileChannel ch = ((FileInputStream) in).getChannel();
                ch.position(channelStart + filePos);
            } else if (in instanceof ByteArrayInputStream) {
                in.reset();
                in.skip(filePos);
            } else {
                throw new IOException("the input is not seekable");
            }
            bufStart = filePos;
            count = 0;
            eof = false;
        }
        pos = filePos;
        lineCount = lines;
        histSize = 0;
        markPos = -1;
    }

    public int read() throws IOException {
        if (available(pos, 1) < 1) {
            return -1;
        }
        int b = buf[(int) (pos - bufStart)] & 0xff;
        ++pos;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = available(pos, Math.min(len, buf.length / 2));
        if (n <= 0) {
            return -1;
        }
        n = Math.min(n, len);
        System.arraycopy(buf, (int) (pos - bufStart), b, off, n);
        pos += n;
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            int k = available(pos, (int) Math.min(n - skipped, buf.length / 2));
            if (k <= 0) {
                break;
            }
            k = (int) Math.min(k, n - skipped);
            pos += k;
            skipped += k;
        }
        return skipped;
    }

    public int available() throws IOException {
        return (int) (bufStart + count - pos) + in.available();
    }

    public boolean markSupported() {
        return true;
    }

    /**
     * Saves the position, the line count and the put-back state. The read
     * limit is not used: the bytes after the mark are kept until the one
     * reset that the mark allows.
     */
    public void mark(int readlimit) {
        markPos = pos;
        markLineCount = lineCount;
        markEOL = lastEOL;
        markHistPos = histPos.clone();
        markHistLines = histLines.clone();
        markHistEOL = histEOL.clone();
        markHistSize = histSize;
    }

    public void reset() throws IOException {
        if (markPos < 0) {
            throw new IOException("reset without mark");
        }
        pos = markPos;
        lineCount = markLineCount;
        lastEOL = markEOL;
        histPos = markHistPos.clone();
        histLines = markHistLines.clone();
        histEOL = markHistEOL.clone();
        histSize = markHistSize;
        markPos = -1;
    }

    public void close() throws IOException {
        in.close();
    }

    private void addHistory() {
        if (histSize == HISTORY_SIZE) {
            System.arraycopy(histPos, 1, histPos, 0, HISTORY_SIZE - 1);
            System.arraycopy(histLines, 1, histLines, 0, HISTORY_SIZE - 1);
            System.arraycopy(histEOL, 1, histEOL, 0, HISTORY_SIZE - 1);
            --histSize;
        }
        histPos[histSize] = pos;
        histLines[histSize] = lineCount;
        histEOL[histSize] = lastEOL;
        ++histSize;
    }

    private void skipBOM(Encoding enc) throws IOException {
        int n = available(0, 4);
        if (n > 0 && bufStart == 0 && Encoding.recognizeByBOM(buf, 0, n) == enc) {
            pos = enc.wordLength() == 1 ? 3 : enc.wordLength();
        }
    }

    private int unit(long p, int w, boolean little) {
        int off = (int) (p - bufStart);
        int c = 0;
        for (int i = 0; i < w; ++i) {
            int b = buf[off + (little ? w - 1 - i : i)] & 0xff;
            c = (c << 8) | b;
        }
        return c;
    }

    /**
     * Makes at least n bytes from position p available in the buffer if the
     * input has them.
     *
     * @return the number of bytes available from p
     */
    private int available(long p, int n) throws IOException {
        long end = bufStart + count;
        if (p + n > end && !eof) {
            // keep the bytes still needed by put-back and reset
            long keep = pos;
            if (histSize > 0) {
                keep = Math.min(keep, histPos[0]);
            }
            if (markPos >= 0) {
                keep = Math.min(keep, markPos);
            }
            keep = Math.min(keep, p);
            int drop = (int) (keep - bufStart);
            if (drop > 0) {
                System.arraycopy(buf, drop, buf, 0, count - drop);
                count -= drop;
                bufStart += drop;
            }
            int need = (int) (p + n - bufStart);
            if (need > buf.length) {
                byte[] nb = new byte[Math.max(need, 2 * buf.length)];
                System.arraycopy(buf, 0, nb, 0, count);
                buf = nb;
            }
            while (count < need) {
                int r = in.read(buf, count, buf.length - count);
                if (r < 0) {
                    eof = true;
                    break;
                }
                count += r;
            }
            end = bufStart + count;
        }
        return (int) Math.max(0, Math.min(n, end - p));
    }

    /**
     * Reads ahead so that up to n bytes from the current position are
     * available; used to recognize the encoding.
     */
    private int fillTo(int n) throws IOException {
        return available(pos, n);
    }
}
