package beldetia.formats;

import beldetia.formats.recognizer.RecognizerList;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility functions for the file formats of {@link MFileFormat}: lookup by
 * name or extension, format and option strings, record reader and export
 * module creation, and recognition of the format of an input.
 * <p>
 * A format string has the form "format:options". The options may hold an
 * encoding as <code>enc{name}</code>; import options may also hold
 * <code>noLF</code> (keep the line endings of the input) and
 * <code>MULTISET</code> (read all records into one molecule).
 */
public class MFileFormatUtil {

    /** Flag of {@link #preprocessFormatAndOptions}: fuse the records into one molecule. */
    private static final int MULTISET = 1;

    /** Flag of {@link #preprocessFormatAndOptions}: keep the line endings of the input. */
    private static final int KEEP_LINE_ENDINGS = 2;

    /** Lines read at most to recognize a format. */
    private static final int MAX_RECOGNITION_LINES = 10000;

    /** All formats, in the order of the table: on equal terms the first one is taken. */
    private static final MFileFormat[] FORMATS = {
        MFileFormat.MRV, MFileFormat.CML, MFileFormat.MOL, MFileFormat.MOL_V3_OUT,
        MFileFormat.RXN, MFileFormat.RXN_V3_OUT, MFileFormat.SDF, MFileFormat.RDF,
        MFileFormat.CSMDL_IN, MFileFormat.CSMOL_OUT, MFileFormat.CSRXN_OUT, MFileFormat.CSSDF_OUT,
        MFileFormat.CSRDF, MFileFormat.SMILES, MFileFormat.SMARTS, MFileFormat.CXSMILES,
        MFileFormat.CXSMARTS, MFileFormat.ABBREVGROUP, MFileFormat.INCHI, MFileFormat.INCHIKEY,
        MFileFormat.NAME, MFileFormat.PEPTIDE_IN, MFileFormat.PEPTIDE1_OUT, MFileFormat.PEPTIDE3_OUT,
        MFileFormat.RNA, MFileFormat.DNA, MFileFormat.XYZ, MFileFormat.GAUSSIAN_CUBE,
        MFileFormat.GAUSSIAN_INPUT, MFileFormat.GAUSSIAN_INPUTZ, MFileFormat.GAUSSIAN_OUTPUT,
        MFileFormat.SYBYLMOL, MFileFormat.MOL2, MFileFormat.PDB, MFileFormat.GZIP, MFileFormat.BASE64,
        MFileFormat.AWT_IMAGE, MFileFormat.JPEG, MFileFormat.PNG, MFileFormat.MSBMP, MFileFormat.SVG,
        MFileFormat.EPS, MFileFormat.TIFF, MFileFormat.PDF, MFileFormat.EMF, MFileFormat.POVRAY,
        MFileFormat.OSRA, MFileFormat.CDX, MFileFormat.CDXML, MFileFormat.D2S, MFileFormat.FASTA,
        MFileFormat.FASTA_DNA, MFileFormat.FASTA_RNA, MFileFormat.FASTA_PEPTIDE, MFileFormat.SKC,
        MFileFormat.ACCORD
    };

    /**
     * Returns the formats of the given name (any of its names, ignoring case)
     * whose flags masked by <code>mask</code> equal <code>value</code>. A name
     * with options, such as "sdf:V3", finds the formats of its longest known
     * prefix. A null name selects by the flags only.
     */
    public static MFileFormat[] findFormats(String name, long value, long mask) {
        List<MFileFormat> list = new ArrayList<MFileFormat>();
        String n = name;
        for (;;) {
            for (MFileFormat f : FORMATS) {
                if (f.matches(n, value, mask)) {
                    list.add(f);
                }
            }
            int i = n != null ? n.lastIndexOf(':') : -1;
            if (!list.isEmpty() || i < 0) {
                break;
            }
            n = n.substring(0, i);
        }
        return list.toArray(new MFileFormat[list.size()]);
    }

    /**
     * Returns the format of the given name, or else of the given file
     * extension, or null.
     */
    public static MFileFormat getFormat(String nameOrExtension) {
        if (nameOrExtension == null) {
            return null;
        }
        MFileFormat[] fmts = findFormats(nameOrExtension, 0, 0);
        if (fmts.length != 0) {
            return fmts[0];
        }
        String fmt = getMostLikelyMolFormat("." + nameOrExtension);
        return fmt != null ? findFormats(fmt, 0, 0)[0] : null;
    }

    /**
     * Returns the format of the first entry that has the given extension
     * (with its leading dot, such as ".sdf"): the name that equals the
     * extension, if the entry has one, else its first name. Returns null for
     * an unknown extension.
     */
    public static String getMostLikelyMolFormat(String extension) {
        if (extension == null || !extension.startsWith(".")) {
            return null;
        }
        String ext = extension.substring(1);
        for (MFileFormat f : FORMATS) {
            for (String e : f.getExtensions()) {
                if (e.length() != 0 && e.equalsIgnoreCase(ext)) {
                    for (String name : f.getNames()) {
                        if (name.equalsIgnoreCase(ext)) {
                            return name;
                        }
                    }
                    return f.getName();
                }
            }
        }
        return null;
    }

    /**
     * Returns the extension of the file name in lower case, without the dot,
     * or null if it has none.
     */
    public static String getFileExtensionLC(String fileName) {
        String name = new File(fileName).getName();
        int i = name.lastIndexOf('.');
        return (i > 0 && i < name.length() - 1) ? name.substring(i + 1).toLowerCase() : null;
    }

    public static String getFileExtensionLC(File file) {
        return getFileExtensionLC(file.getPath());
    }

    /**
     * Returns the extension of the file name with its dot, such as ".mol",
     * if it is the extension of a format, otherwise null.
     */
    public static String getKnownExtension(String fileName) {
        String ext = getFileExtensionLC(fileName);
        if (ext == null || getMostLikelyMolFormat("." + ext) == null) {
            return null;
        }
        return fileName.substring(fileName.length() - ext.length() - 1);
    }

    /**
     * Returns the format of a file that recognition cannot tell: one that
     * can be imported, has no recognizer and has the extension of the path,
     * which no importable format with a recognizer has. Returns null
     * otherwise, so the format is recognized from the contents.
     */
    public static String getUnguessableFormat(String path) {
        if (path == null) {
            return null;
        }
        String ext = getFileExtensionLC(splitFileAndOptions(path)[0]);
        if (ext == null) {
            return null;
        }
        String fmt = null;
        for (MFileFormat f : findFormats(null, MFileFormat.F_IMPORT, MFileFormat.F_IMPORT)) {
            for (String e : f.getExtensions()) {
                if (e.equalsIgnoreCase(ext)) {
                    if (f.isFlagSet(MFileFormat.F_RECOGNIZER)) {
                        return null;
                    }
                    fmt = fmt != null ? fmt : f.getName();
                }
            }
        }
        return fmt;
    }

    /**
     * Tells whether the string names a file or URL rather than holding a
     * molecule: it is one line and is a URL, an existing file, or ends with
     * the extension of a format (before any "{options}").
     */
    public static boolean isURLOrFileName(String s) {
        if (s == null || s.length() == 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            return false;
        }
        String path = splitFileAndOptions(s)[0];
        if (path.matches("[a-zA-Z][a-zA-Z0-9+.-]*:/.*") || new File(path).exists()) {
            return true;
        }
        return getKnownExtension(path) != null;
    }

    /**
     * Tells whether <code>sub</code> names the format <code>fmt</code> or one
     * of its subformats, such as "mol:V3" or "rgf" of "mol".
     */
    public static boolean isSubFormatOf(String sub, String fmt) {
        if (sub == null || fmt == null) {
            return false;
        }
        if (sub.equalsIgnoreCase(fmt) || sub.toLowerCase().startsWith(fmt.toLowerCase() + ":")) {
            return true;
        }
        for (MFileFormat f : FORMATS) {
            if (f.getName().equalsIgnoreCase(fmt) && f.matches(sub, 0, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits "format:options" at the first colon that does not belong to a
     * format name such as "mol:V3". Empty parts are null.
     *
     * @return the format and the options
     */
    public static String[] splitFormatAndOptions(String s) {
        String[] parts = new String[2];
        if (s == null) {
            return parts;
        }
        int i = s.indexOf(':');
        if (i >= 0) {
            int j = s.indexOf(':', i + 1);
            String name = j >= 0 ? s.substring(0, j) : s;
            if (findExact(name)) {
                i = j;
            }
        }
        if (i < 0) {
            parts[0] = s;
        } else {
            parts[0] = s.substring(0, i);
            parts[1] = s.substring(i + 1);
        }
        for (int k = 0; k < 2; ++k) {
            if (parts[k] != null && parts[k].length() == 0) {
                parts[k] = null;
            }
        }
        return parts;
    }

    /**
     * Splits "file{options}" into the file and the options; the options are
     * null if there are none.
     */
    public static String[] splitFileAndOptions(String s) {
        String[] parts = {s, null};
        if (s != null && s.endsWith("}")) {
            int depth = 0;
            for (int i = s.length() - 1; i > 0; --i) {
                char c = s.charAt(i);
                if (c == '}') {
                    ++depth;
                } else if (c == '{' && --depth == 0) {
                    parts[0] = s.substring(0, i);
                    parts[1] = s.substring(i + 1, s.length() - 1);
                    break;
                }
            }
        }
        return parts;
    }

    /**
     * Takes the encoding out of "format:options".
     *
     * @return the canonical encoding name or null, and the format string
     *         without the encoding
     */
    public static String[] getEncodingFromOptions(String fmtOpts) {
        String[] res = {null, fmtOpts};
        if (fmtOpts == null) {
            return res;
        }
        int i = fmtOpts.indexOf("enc{");
        int j = i >= 0 ? fmtOpts.indexOf('}', i) : -1;
        if (j > i) {
            res[0] = Encoding.canonicalName(fmtOpts.substring(i + 4, j));
            res[1] = removeOption(fmtOpts, i, j + 1);
        }
        return res;
    }

    /**
     * Takes the options that the importer handles itself out of the options
     * part of {format, options}.
     *
     * @return flags: 1 for MULTISET (fuse the records), 2 for noLF (keep the
     *         line endings)
     */
    public static int preprocessFormatAndOptions(String[] fmtAndOpts) {
        int flags = 0;
        String opts = fmtAndOpts[1];
        if (opts != null) {
            int i;
            if ((i = opts.indexOf("MULTISET")) >= 0) {
                flags |= MULTISET;
                opts = removeOption(opts, i, i + "MULTISET".length());
            }
            if ((i = opts.indexOf("noLF")) >= 0) {
                flags |= KEEP_LINE_ENDINGS;
                opts = removeOption(opts, i, i + "noLF".length());
            }
            fmtAndOpts[1] = opts.length() != 0 ? opts : null;
        }
        return flags;
    }

    /**
     * Creates the record reader for the format of the stream. When the stream
     * has no format and <code>fmtOpts</code> names one, that is taken.
     *
     * @param mis the input
     * @param fmtOpts import options, or "format:options"
     * @return the record reader, or null if the format is not known
     */
    public static MRecordReader createRecordReader(MolInputStream mis, String fmtOpts)
            throws MolFormatException {
        String opts = fmtOpts;
        String[] def = splitFormatAndOptions(fmtOpts);
        if (def[0] != null && findFormats(def[0], 0, 0).length != 0) {
            if (mis.getFormat() == null) {
                mis.setFormat(def[0]);
            }
            opts = def[1];
        }
        if (mis.getFormat() == null) {
            return null;
        }
        String[] fmt = splitFormatAndOptions(mis.getFormat());
        if (fmt[1] != null) {
            opts = opts != null ? fmt[1] + "," + opts : fmt[1];
        }
        MFileFormat[] fmts = findFormats(fmt[0], MFileFormat.F_IMPORT, MFileFormat.F_IMPORT);
        if (fmts.length == 0) {
            fmts = findFormats(fmt[0], 0, 0);
        }
        for (MFileFormat f : fmts) {
            MRecordReader rr = f.createRecordReader(mis, opts != null ? fmt[0] + ":" + opts : fmt[0]);
            if (rr != null) {
                return rr;
            }
        }
        return null;
    }

    /**
     * Creates the export module of "format:options"; the encoding may be
     * given in the options.
     *
     * @return the module, or null if the format cannot be exported
     */
    public static MolExportModule createExportModule(String fmtOpts) throws MolExportException {
        return createExportModule(fmtOpts, null);
    }

    /**
     * Creates the export module of "format:options" for the given encoding,
     * or else the encoding of the options.
     *
     * @return the module, or null if the format cannot be exported
     */
    public static MolExportModule createExportModule(String fmtOpts, String enc) throws MolExportException {
        String[] e = getEncodingFromOptions(fmtOpts);
        String fmt = splitFormatAndOptions(e[1])[0];
        if (fmt == null) {
            return null;
        }
        for (MFileFormat f : findFormats(fmt, MFileFormat.F_EXPORT, MFileFormat.F_EXPORT)) {
            MolExportModule m = f.createExportModule(enc != null ? enc : e[0]);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /**
     * Recognizes the format of the stream from its first lines and goes back
     * to where it started.
     *
     * @return the format name, or null if it is not recognized
     */
    static String recognizeFormat(MolInputStream mis) throws IOException {
        RecognizerList rl = new RecognizerList(FORMATS);
        mis.mark(Integer.MAX_VALUE);
        try {
            String line = mis.readLine();
            boolean more = line != null;
            for (int ln = 1; more && ln <= MAX_RECOGNITION_LINES; ++ln) {
                String next = mis.readLine();
                more = rl.tryToRecognize(line, ln, next == null);
                line = next;
            }
        } finally {
            mis.reset();
        }
        return rl.getRecognizedFormat();
    }

    private static boolean findExact(String name) {
        for (MFileFormat f : FORMATS) {
            if (f.matches(name, 0, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the option at [from, to) with one separator next to it.
     */
    private static String removeOption(String s, int from, int to) {
        if (to < s.length() && s.charAt(to) == ',') {
            ++to;
        } else if (from > 0 && s.charAt(from - 1) == ',') {
            --from;
        }
        return s.substring(0, from) + s.substring(to);
    }
}
