package beldetia.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import org.tukaani.xz.XZInputStream;

public class IO {

    public static final Charset ASCII = Charset.forName("US-ASCII");
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static final Charset UTF16BE = Charset.forName("UTF-16BE");
    public static final Charset UTF16LE = Charset.forName("UTF-16LE");
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    public static final Charset systemCharset = Charset.defaultCharset();

    /**
     * Opens the specified file and returns an InputStream to read it.
     * Compressed files (.gz and .xz extensions) will be automatically uncompressed.
     */
    public static InputStream fileInputStream(File file)
    throws IOException {
        InputStream is = new FileInputStream(file);
        // The extension check ignores case, so ".GZ" is decompressed too.
        String fname = file.getName().toLowerCase();
        try {
            if (fname.endsWith(".gz")) {
                is = new GZIPInputStream(is);
            } else if (fname.endsWith(".xz")) {
                is = DelayClassloadingForXZ.newXZInputStream(is);
            }
        } catch (IOException ex) {
            is.close();
            throw ex;
        }
        return is;
    }

    /**
     * Prevents the classloading of XZInputStream until it is needed.
     * Thus, standalone programs that use this class won't need the XZ library for
     * reading uncompressed files.
     */
    private static class DelayClassloadingForXZ {
        private static InputStream newXZInputStream(InputStream is)
        throws IOException {
            // Only this nested class refers to XZInputStream, so the XZ library is loaded only
            // when an .xz file is opened.
            return new XZInputStream(is);
        }
    }

    public static BufferedReader bufferedFileReader(File file, Charset charset)
    throws IOException {
        return new BufferedReader(new InputStreamReader(fileInputStream(file),
                charset));
    }

    public static BufferedWriter bufferedFileWriter(File file, Charset charset)
    throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                file), charset));
    }

    public static byte[] readBytes(InputStream is) throws IOException {
        try {
            int bufsize = 8192;
            // bufList is needed to allow the garbage collector to release the
            // block stored in buf as soon as it is copied to the final result.
            List<byte[]> bufList = new ArrayList<byte[]>();
            int size = 0;
            byte[] buf = new byte[bufsize];
            // Stops at end of stream. The stream is always closed, even when a read fails.
            for (int len; (len = is.read(buf)) > 0;) {
                // A full block is kept as is. A short read is copied to an exact-size array, so
                // the block lengths add up to size. For example, reads of 8192 and 1808 bytes give
                // a 10000-byte result.
                if (len == buf.length) {
                    bufList.add(buf);
                    buf = new byte[bufsize];
                } else {
                    byte[] temp = new byte[len];
                    System.arraycopy(buf, 0, temp, 0, len);
                    bufList.add(temp);
                }
                size += len;
            }
            byte[] result = new byte[size];
            int i = 0;
            for (byte[] pb : bufList) {
                System.arraycopy(pb, 0, result, i, pb.length);
                i += pb.length;
            }

            return result;
        } finally {
            is.close();
        }
    }

    public static void writeBytes(byte[] bytes, File file)
    throws IOException {
        FileOutputStream os = new FileOutputStream(file);
        try {
            os.write(bytes);
        } finally {
            os.close();
        }
    }

    /**
     * Reads n characters from the stream and closes it.
     */
    public static String readString(Reader r, int n) throws IOException {
        char[] buf = new char[n];
        try {
            int offset = 0;
            // Keeps reading until n chars are filled or the reader has no more. n = 0 gives an
            // empty string.
            for (int len; (len = r.read(buf, offset, n - offset)) > 0; offset +=
                    len);
            return new String(buf, 0, offset);
        } finally {
            r.close();
        }
    }

    /**
     * Returns an InputStream, which repeatedly returns the given content
     * infinitely.
     * By default, the stream uses the ASCII encoding.
     */
    public static InputStream infiniteStream(final String content) {
        return infiniteStream(content, ASCII);
    }

    /**
     * Returns an InputStream, which repeatedly returns the given content
     * infinitely.
     */
    public static InputStream infiniteStream(final String content,
            Charset charset) {
        // Content must be non-empty. With no bytes, a read keeps moving to the next element and
        // never returns.
        final ByteArrayInputStream bais = new ByteArrayInputStream(
                content.getBytes(charset));
        return new SequenceInputStream(new Enumeration<InputStream>() {
            @Override
            public boolean hasMoreElements() {
                return true;
            }

            @Override
            public InputStream nextElement() {
                // The same byte stream is rewound for every element. SequenceInputStream closes
                // each finished element, and closing a ByteArrayInputStream has no effect, so the
                // rewind still works.
                bais.reset();
                return bais;
            }
        }) {
            // The inherited close walks all remaining elements, which never run out here, so close
            // is a no-op.
            @Override
            public void close() {}
        };
    }

    /**
     * Reads all lines from the specified text file and returns them as an Iterable.
     * @param file  the input file
     * @return      an Iterable containing the lines of the file
     */
    public static Iterable<String> readLines(File file) throws IOException {
        return readLines(file, Charset.defaultCharset());
    }

    /**
     * Reads all lines from the specified text file and returns them as an Iterable.
     * @param file      the input file
     * @param charset   the encoding of the file
     * @return an Iterable containing the lines of the file
     */
    public static Iterable<String> readLines(File file, Charset charset) throws IOException {
        return readLines(new BufferedReader(new InputStreamReader(fileInputStream(file), charset)));
    }

    /**
     * Reads all lines from the specified buffered reader and returns them as an Iterable.
     * Closes the reader after the final line, or whenever an error is detected.
     * Read errors are rethrown as RuntimeException.
     * @param in
     * @return an Iterable containing the lines of the reader
     */
    public static Iterable<String> readLines(final BufferedReader in) {
        // The iterators share the reader, so the lines can be iterated only once.
        return new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return new Iterator<String>() {
                    String nextLine = null;
                    boolean done = false;

                    @Override
                    public boolean hasNext() {
                        // The line is cached, so repeated hasNext calls do not consume input.
                        if (nextLine == null && !done) {
                            try {
                                try { nextLine = in.readLine(); }
                                finally {
                                    // This finally block closes the reader both at end of input
                                    // and when readLine throws.
                                    if (nextLine == null) { done = true; in.close(); }
                                }
                            } catch (IOException ex) {
                                throw new RuntimeException(ex);
                            }
                        }

                        return nextLine != null;
                    }

                    @Override
                    public String next() {
                        if (!hasNext()) { throw new NoSuchElementException(); }

                        final String line = nextLine;
                        nextLine = null;
                        return line;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Creates a Reader form the stream using the charset specified by the BOM.
     * If the BOM is not found, the default system charset will be used.
     * The BOM will not be part of the Reader.
     *
     * Supported BOMs:
     *   FE FF for UTF-16BE
     *   FF FE for UTF-16LE
     *   EF BB BF for UTF-8
     */
    public static Reader readerDetectingBOM(InputStream is) throws IOException {
        if (!is.markSupported())
            is = new BufferedInputStream(is);
        // Three bytes cover the longest supported BOM, and reset needs the mark to still be valid.
        is.mark(3);
        int b0 = is.read();
        int b1 = is.read();
        // A UTF-16 BOM is consumed and never reset, so it is not part of the reader's text.
        if (b0 == 0xfe && b1 == 0xff) {
            return new InputStreamReader(is, UTF16BE);
        } else if (b0 == 0xff && b1 == 0xfe) {
            return new InputStreamReader(is, UTF16LE);
        }
        int b2 = is.read();
        if (b0 == 0xef && b1 == 0xbb && b2 == 0xbf) {
            return new InputStreamReader(is, UTF8);
        }
        // No BOM matched, including for streams shorter than three bytes, so every byte read is
        // returned to the stream.
        is.reset();
        return new InputStreamReader(is);
    }
}
