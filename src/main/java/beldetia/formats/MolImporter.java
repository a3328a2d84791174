package beldetia.formats;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Molecule file importer. Reads the molecules of a file, URL, stream or
 * string one after the other; the format is recognized unless it is given.
 * <p>
 * Usage:
 * <pre>
 * MolImporter mi = new MolImporter("molecules.sdf");
 * for (Molecule mol; (mol = mi.read()) != null;) {
 *     ...
 * }
 * mi.close();
 * </pre>
 * Options are given as "format:options", such as "mol:b0"; either part may
 * be left out (":b0").
 *
 * @see MRecordImporter
 */
public class MolImporter {

    private MRecordImporter importer;

    private MolInputStream inputStream;

    /** Fuse all records into one molecule (option MULTISET). */
    private boolean multiSet;

    private boolean endReached = false;

    /** Index of the next record. */
    private int recordIndex = 0;

    /** Start positions and line counts of the records seen so far. */
    private final LongVector recordPositions = new LongVector();
    private final IntVector recordLines = new IntVector();

    /**
     * Creates an importer that recognizes the format of the stream.
     */
    public MolImporter(InputStream is) throws IOException {
        init(is, null, null, null, null, null);
    }

    /**
     * Creates an importer for a file or URL. Options may follow the name in
     * braces, as in "caffeine.mol{b0}".
     */
    public MolImporter(String fileOrURL) throws IOException {
        String[] fo = MFileFormatUtil.splitFileAndOptions(fileOrURL);
        InputStream in = open(fo[0]);
        try {
            init(in, fo[1], null, null, MFileFormatUtil.getUnguessableFormat(fo[0]), fo[0]);
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Creates an importer for a file.
     *
     * @param fmt "format:options", or null to recognize the format
     */
    public MolImporter(File f, String fmt) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            init(in, fmt, null, null, MFileFormatUtil.getUnguessableFormat(f.getPath()), f.getPath());
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Creates an importer for a stream. A {@link MolInputStream} is read as it
     * is.
     *
     * @param opts "format:options", or null to recognize the format
     */
    public MolImporter(InputStream is, String opts) throws IOException {
        init(is, opts, null, null, null, null);
    }

    /**
     * Creates an importer for a stream.
     *
     * @param opts "format:options" or null
     * @param enc the encoding, or null to take it from the options or to
     *        recognize it
     * @param fmt the format, overriding the one of the options, or null
     */
    public MolImporter(InputStream is, String opts, String enc, String fmt) throws IOException {
        init(is, opts, enc, fmt, null, null);
    }

    /**
     * @param fmt the format, overriding the one of the options, or null
     * @param defFmt the format if neither the options nor fmt give one, or
     *        null to recognize it
     */
    private void init(InputStream in, String opts, String enc, String fmt, String defFmt, String path)
            throws IOException {
        String[] eo = MFileFormatUtil.getEncodingFromOptions(opts);
        String[] fo = MFileFormatUtil.splitFormatAndOptions(eo[1]);
        if (fo[0] != null && MFileFormatUtil.findFormats(fo[0], 0, 0).length == 0) {
            // no format, only options
            fo[0] = null;
            fo[1] = eo[1];
        }
        int flags = MFileFormatUtil.preprocessFormatAndOptions(fo);
        multiSet = (flags & 1) != 0;
        if (fmt != null) {
            fo[0] = fmt;
        } else if (fo[0] == null) {
            fo[0] = defFmt;
        }
        if (enc == null) {
            enc = eo[0];
        }
        MolInputStream mis;
        if (in instanceof MolInputStream) {
            mis = (MolInputStream) in;
            mis.setEncoding(enc);
            if (fo[0] != null) {
                mis.setFormat(fo[0]);
            }
        } else {
            mis = new MolInputStream(in, fo[0], enc, path);
        }
        mis.setKeepLineEndings((flags & 2) != 0);
        inputStream = mis;
        importer = new MRecordImporter(mis, fo[1]);
    }

    private static InputStream open(String fileOrURL) throws IOException {
        File f = new File(fileOrURL);
        if (!f.exists() && StringUtil.isURL(fileOrURL)) {
            return new URL(fileOrURL).openStream();
        }
        return new FileInputStream(f);
    }

    /**
     * Reads the next molecule.
     *
     * @return the molecule, or null at the end of the input
     * @throws MolFormatException if the record cannot be read; the next call
     *         goes on with the following record
     */
    public Molecule read() throws MolFormatException, IOException {
        notePosition();
        try {
            Molecule mol = multiSet ? importer.readMultiSet(importer.createMol()) : importer.readMol(null);
            advance(mol != null);
            return mol;
        } catch (MRecordParseException e) {
            ++recordIndex;
            throw toFormatException(e);
        } catch (MolFormatException e) {
            ++recordIndex;
            throw e;
        }
    }

    /**
     * Skips the next record.
     */
    public void skipRecord() throws MolFormatException, IOException {
        notePosition();
        try {
            advance(importer.skipRecord() != null);
        } catch (MRecordParseException e) {
            ++recordIndex;
            throw toFormatException(e);
        }
    }

    /**
     * Goes to the record of the given index (counted from 0), so the next
     * {@link #read()} returns it.
     *
     * @param pm not used
     */
    public void seekRecord(int n, MProgressMonitor pm) throws IOException {
        if (n < recordPositions.size() && importer.isSeekable()) {
            importer.seek(recordPositions.get(n), recordLines.get(n), n);
            recordIndex = n;
            endReached = false;
        } else if (n < recordIndex) {
            throw new IOException("Cannot go back to record " + n + " of an input that is not seekable");
        }
        while (recordIndex < n && !endReached) {
            skipRecord();
        }
    }

    /**
     * Tells whether a read or skip has reached the end of the input.
     */
    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Returns the position of the input after the last record read.
     */
    public long tell() {
        return importer.getFilePointer();
    }

    /**
     * Returns the format of the input: the recognized one until a record is
     * read, then the one the record reader tells from the records.
     */
    public String getFormat() {
        return recordIndex == 0 ? inputStream.getFormat() : importer.getFormat();
    }

    /**
     * Returns the global properties stored in the header of the input, or
     * null.
     */
    public MPropertyContainer getGlobalProperties() {
        return importer.getGlobalProperties();
    }

    /**
     * Returns an iterator over the remaining molecules. An unreadable record
     * stops the iteration with an {@link IllegalStateException} whose cause
     * is the error.
     */
    public Iterator<Molecule> iterator() {
        return new Iterator<Molecule>() {
            private Molecule next = null;

            public boolean hasNext() {
                if (next == null && !endReached) {
                    try {
                        next = read();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return next != null;
            }

            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Molecule m = next;
                next = null;
                return m;
            }
        };
    }

    public void close() throws IOException {
        importer.close();
    }

    /**
     * Imports a molecule from a string in a recognized format.
     */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, null);
    }

    /**
     * Imports a molecule from a string.
     *
     * @param fmt "format:options", or null to recognize the format
     * @throws MolFormatException if the string holds no molecule that can be
     *         read
     */
    public static Molecule importMol(String s, String fmt) throws MolFormatException {
        Molecule mol;
        try {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)),
                                             fmt, "UTF-8", null);
            try {
                mol = mi.read();
            } finally {
                mi.close();
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e);
        }
        if (mol == null) {
            throw new MolFormatException("No molecule in the input");
        }
        return mol;
    }

    private void notePosition() {
        if (recordIndex == recordPositions.size()) {
            recordPositions.add(importer.getFilePointer());
            recordLines.add(importer.getLineCount());
        }
    }

    private void advance(boolean read) {
        if (read) {
            ++recordIndex;
        } else {
            endReached = true;
        }
    }

    private static MolFormatException toFormatException(MRecordParseException e) {
        MolFormatException mfe = new MolFormatException(e.getMessage(), e);
        if (e.getPosition() != null) {
            mfe.setLineNumberInFile(e.getPosition().getLineNumber());
        }
        return mfe;
    }
}
