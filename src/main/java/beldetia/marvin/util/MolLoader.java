package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.logger.MarvinLogger;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Reads molecules from a stream, a file, a URL or inline contents, either on its own thread or
 * through a direct run call. It reports to the handler unless cancelled.
 */
public class MolLoader implements Runnable {

    /**
     * Handlers are notified by the loader thread,
     * through callback, when loading is finished.
     */
    public interface Handler {

        /**
         * Callback to notify the structure when it is ready
         * to display the molecule of the loader
         * @param loader   the loader itself
         * @return  true if handler intercepted the molecule
         */
        boolean molLoaderFinished(MolLoader loader);

        /**
         * Give a possibility to the handler for retrieving
         * molecule that is already loaded.
         * @param path   name of the file/URL to retrieve
         * @return   the loaded molecule will be cloned and used,
         *           or null if not applicable
         */
        Molecule[] getFromMolCache(String path);
    }

    /**
     * Loader constructor can specify a non-unique loader ID
     * to differentiate loader instances.
     */
    public static final long MOL_ID = -1; // loader ID constant for primary molecule view
    public static final long ADD_ID = -2; // loader ID constant for addition

    private Thread loaderThread = null;
    private InputStream inputStream = null;
    private File file = null;
    private URL url = null;
    private String contents = null;
    private String path = null;
    private String format = null;

    private Molecule[] mols = null;
    private Handler handler;
    private final ErrorDisplay errorDisplay;
    private final long loaderId;

    private String options;

    private volatile boolean cancelled = false;

    public MolLoader(
        InputStream is,
        String options,
        long                 loaderId,
        Handler       handler,
        ErrorDisplay errorDisplay
    ) {
        this.loaderId = loaderId;
        this.handler = handler;
        this.errorDisplay = errorDisplay;
        // This is the format prefix of options, used by readMolecules only when the options name
        // no format.
        this.format = MFileFormatUtil.splitFormatAndOptions(options)[0];
        this.options = options;
        this.inputStream = is;
    }

    /**
     * Constructs from a given url.
     * @param url    container URL that must be provided
     *        when source points to a resource
     * @param source the filename, file:// URL, or http:// URL of the molfile.
     *        Alternatively, it can also contain the mol file contents.
     * @param loaderId specifies a (non-unique) ID of this MolLoader.
     *        A component using the loader can retrieve the ID
     *        when the handler receives a finished loader,
     *        to differentiate among various loader instances
     *        of the same message sender.
     * @param handler must implement loader callbacks
     */
    public MolLoader(
        URL   url,
        String source,
        long                 loaderId,
        Handler       handler,
        ErrorDisplay errorDisplay,
        String options
    ) throws MalformedURLException {
        this.loaderId = loaderId;
        this.handler = handler;
        this.errorDisplay = errorDisplay;
        initSource(url, source, options);
    }

    /**
     * The code starts to execute in a new thread.
     * The loader can either access a resource or parse a given molecule.
     */
    public synchronized void startThread() {
        // This starts at most once per loader; later calls do nothing.
        if (loaderThread == null ) {
            Thread runner = new Thread(this, "MRV-MolLoader("+loaderId+")");
            loaderThread = runner;
            runner.start();
        }
    }

    /**
     * Determines if running
     */
    public boolean isAlive() {
        Thread thread = loaderThread;
        return thread!=null && thread.isAlive();
    }

    /**
     * Precedence is empty source, then an existing local file (only without a base URL), then a
     * URL, then inline contents. An empty source notifies the handler synchronously, from inside
     * the constructor, with one empty RgMolecule, and run then does nothing.
     */
    private void initSource( URL url, String source, String p_options ) throws MalformedURLException {
        this.options = p_options;

        if ( (source == null) || source.equals("") ) {
            // nothing will load
            cancelled = true;
            mols = new Molecule[1];
            mols[0] = new RgMolecule();
            handler.molLoaderFinished(this);
            return;
        }

        if (url == null) {
            try {
                File f = new File(source);
                if (f.exists()) {
                    this.file = f; // exists as a file : OK
                    this.path = source;
                    return;
                }
            } catch (Exception e) {
                MarvinLogger.getMarvinLogger().fine("Exception happenned when file was made, falling back for URL creation");
            }
        }

        if (MFileFormatUtil.isURLOrFileName(source)) {
            // A relative source is resolved against the base URL.
            this.url = (url == null ? new URL(source) : new URL(url, source));
            this.path = source;
            return;
        }

        boolean unixMol = (source.indexOf('\r') == -1 && source.indexOf('\n') == -1);
        int i;
        // The i > 2 check keeps charAt(i-3) in range. Backslashes become newlines only when the
        // text has no real line breaks; otherwise they are dropped. For example, "a\b\M  END"
        // becomes "a", "b", "M  END" on separate lines.
        if ((i = source.indexOf("M  END")) > 2 &&
                (source.charAt(i-1) == '\\' ||
                source.charAt(i-2) == '\\' ||
                source.charAt(i-3) == '\\')) {
            // molfile source with backslashes as line separators
            StringBuilder b = new StringBuilder();
            int l = source.length();
            for (int j = 0; j < l; ++j) {
                char ch = source.charAt(j);
                if (ch == '\\') {
                    if (unixMol) b.append('\n');
                } else {
                    b.append(ch);
                }
            }
            source = b.toString();
        }
        this.contents = source;
    }

    public boolean contentsSpecified() {
        return contents != null;
    }

    /**
     * Reads in the data and
     * notifies the handler when finished.
     */
    @Override
    public void run() {
        // Callbacks use this local copy, so a later die() that clears handler does not affect this
        // run.
        Handler h = handler;
        handler = null; // protected against direct call after thread.start();

        if (cancelled) return;

        if (path != null) { // try the handler's cache first
            // Only file and URL sources have a path; a cache hit skips reading entirely.
            mols = h.getFromMolCache( path );

            if ( mols != null ) {
                Molecule[] copies = new Molecule[mols.length];
                for (int k = 0; k < mols.length; ++k) {
                    copies[k] = (mols[k] == null) ? null : mols[k].cloneMolecule();
                }
                mols = copies;
                h.molLoaderFinished(this);
                return;
            }
        }

        try {
            if (inputStream == null) {

                if (file != null)
                    inputStream = new FileInputStream(file);
                else if (url != null) {
                    try {
                        URLConnection conn = url.openConnection();
                        // Caching is disabled so a changed remote file is read again.
                        conn.setUseCaches(false);
                        inputStream = conn.getInputStream();
                    } catch(SecurityException ex) {
                        // The stream stays null here, so nothing is read, but the handler is still
                        // notified with mols unchanged.
                        errorDisplay.firewallError(ex,null);
                    }
                } else if (contents != null) {
                    byte[] bytes = contents.getBytes("UTF-8");
                    inputStream = new ByteArrayInputStream(bytes);
                } else {
                    throw new IOException(
                          "argument is not recognized as a URL "+
                          "or a string of molfile contents");
                }
            }

            if (cancelled) return;

            if ( inputStream != null ) {
                readMolecules();
            }
        } catch (Throwable ex) {
            // Errors that arrive after a cancel are not reported.
            if (cancelled)
                return;
            
            if (ex instanceof IncompatibleClassChangeError) {
            	errorDisplay.error(ex);
            	return;
            }

            StringBuilder msg = new StringBuilder();
            if (ex instanceof FileNotFoundException)
                msg.append("Molfile not found.\n");
            else {
                msg.append("Molfile cannot be loaded because an error occured:\n");
                msg.append(ex.toString()).append('\n');
            }
            // The loader ID is shown in hex, so MOL_ID appears as "#ffffffffffffffff".
            msg.append("\n#").append(Long.toHexString(loaderId));
            if (url != null) {
                msg.append(" = ").append(url.toString());
            }
            errorDisplay.error(msg.toString(),ex);
        } finally {
            // This closes every stream, including one handed to the constructor.
            if (inputStream != null) {
                InputStream is = inputStream;
                inputStream = null;
                try {
                    is.close();
                } catch(Exception ex) {
                    MarvinLogger.getMarvinLogger().fine("Close could not happen in " + getClass().getSimpleName() + " when closing InputStream");
                }
            }
        }

        if (cancelled) return;

        // This is also reached after a reported error, when mols may still be null.
        h.molLoaderFinished(this);
    }

    /**
     * Cancels loading and releases resources,
     * but leaves loaded molecules in existence.
     */
    public void die() {
        cancelled = true;
        file = null;
        url = null;
        contents = null;
        path = null;
        options = null;
        handler = null;
        loaderThread = null;
    }

    public void clear() {
        die();
        mols = null;
    }

    public long getId() {
        return loaderId;
    }

    public Molecule[] getMols() {
        return mols;
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns the path of loaded file.
     * @return the path of loaded file, null if not loaded from a file or URL
     */
    public String getPath() {
        return path;
    }

    /**
     * Checks if the loaded molecules are frames
     * of an XYZ file.
     * @return  true if more than one molecule was read from an XYZ file
     */
    public boolean isAnimated() {
        // This requires mols to have been set.
        Molecule[] loaded = mols;
        if ((loaded.length > 1) && loaded[0] != null) {
            String informat = loaded[0].getInputFormat();
            if (informat != null) {
                return informat.equals("xyz");
            }
        }
        return false;
    }
    

    /**
     * Creates a record importer for a stream; the format is recognised unless the stream or the
     * options name it.
     * @param in the stream; a {@link MolInputStream} is used as it is
     * @param opts import options, or null
     * @param debugLevel above 0 the recognised format is logged
     * @return the importer
     * @throws IOException if the format is not recognised or the stream cannot be read
     */
    public static MRecordImporter createImporter(InputStream in, String opts, int debugLevel) throws IOException {
        MolInputStream molin = (in instanceof MolInputStream) ? (MolInputStream) in : new MolInputStream(in);
        MRecordImporter imp = new MRecordImporter(molin, opts);
        if (debugLevel > 0) {
            MarvinLogger.getMarvinLogger().info("Importing " + imp.getFormat());
        }
        return imp;
    }

    /**
     * The format comes from options first, then the constructor's format, then a guess from path.
     */
    private void readMolecules() throws Exception {
        String[] enc_opt = MFileFormatUtil.getEncodingFromOptions( options );
        String[] inFormatAndOpts = MFileFormatUtil.splitFormatAndOptions(enc_opt[1]);
        int prepFlags = MFileFormatUtil.preprocessFormatAndOptions(inFormatAndOpts);

        if (inFormatAndOpts[0] == null) {
            if (format != null) {
                inFormatAndOpts[0] = format;
            } else if (path != null) {
                inFormatAndOpts[0] = MFileFormatUtil.getUnguessableFormat(path);
            }
        }

        MolInputStream molin = new MolInputStream(inputStream, inFormatAndOpts[0], enc_opt[0],path);
        MRecordImporter imp = new MRecordImporter(molin, inFormatAndOpts[1]);


        // If bit 0 of the flags is set, all records are fused into one RgMolecule, each tagged
        // with its record index as atom set. Otherwise each record is its own molecule. For
        // example, three records give three molecules, or one molecule with atom sets 0, 1 and 2.
        Vector<Molecule> v = (((prepFlags & 1) != 0) ?
                                                    null
                                                    : new Vector<Molecule>());

        MDocument mdoc;
        RgMolecule rg = new RgMolecule();

        if (cancelled) {
            return;
        }
        Molecule entity;
        int mi = 0;
        MDocument singleDoc = null;
        while ((mdoc = imp.readDoc()) != null) {
            entity = (Molecule)mdoc.getMainMoleculeGraph();
            if (v != null) {
                v.addElement(entity);
                singleDoc = new MDocument(new RgMolecule());
            } else {
                entity.setAtomSetSeqs(mi);
                rg.fuse(entity);
                rg.setEndPosition(entity.getEndPosition());

            }
            // A cancel between records returns without touching mols.
            Thread.yield();
            if (cancelled) return;
            ++mi;
        }

        if (v != null) {
            mols = new Molecule[v.size()];
            v.copyInto(mols);
        } else {
            MDocument doc = new MDocument(rg);
            mols = new Molecule[1];
            mols[0] = rg;
        }
    }    
}
