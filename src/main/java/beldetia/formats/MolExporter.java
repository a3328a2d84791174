package beldetia.formats;

import beldetia.core.spi.CleanerIface;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.util.ErrorProcessor;
import beldetia.util.MolFilter;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * <p>
 * A molecular file format exporter.
 * The protocol to use is that:
 * <OL>
 * <LI> Create an instance of MolExporter.</LI>
 * <LI> Call  MolExporter.write(mol), possibly many times.</LI>
 * <LI> Call  MolExporter.close().</LI>
 * </OL>
 * The output stream may or may not remain open depending on the flags
 * passed to {@link #close(int)}.
 * The output stream may be opened and closed in the middle but this gives
 * poor performance (because the header–footer has to be written for several
 * times).
 * <br>
 *
 * @see  MolExportModule below for the interface used for molecular file
 * formats
 */
public class MolExporter {
    ////////////////////////////////////////////////////
    // Constants used in constructor and close()
    ////////////////////////////////////////////////////
    /**
     * Flag to the constructor to indicate that the exported text
     * should use the platform's line separator.
     *
     * @see #close(int)
     */
    public static final int TEXT = 0x1;

    /**
     * <p>Tells the constructor that more than one records are
     * stored in the stream.
     *
     * <p>When multiple output structures
     * exported on the same stream, the modules need to
     * write header and trailer at the beginning or at the end
     * of the file - otherwise the file will be erroneous.
     * If <code>mol</code>s are put on stream
     * with different formats, incompatible
     * header/trailer will be created. If the same format is used,
     * for example MRV, inner records will contain headers and
     * trailers.
     *
     * <p>When file (as opposed to OutputStream) is being exported,
     * and the <code>MULTIPLE</code> flag is given, a new file will be
     * created for every record even if the format is multi-record (for example writing to file <code>molecule.mol</code>
     * will produce
     * <code>molecule1.mol</code>, <code>molecule2.mol</code> etc.)
     *
     * An efficient way to write multiple records is to
     * export the <code>mol</code>s one by one using this exporter
     * and then call {@link #close(int)} with C_FLUSH_STREAM
     *
     * @see   #close(int)
     */
    public static final int MULTIPLE = 0x2;

    /**
     * Flag to the close-method: Flushes and closes
     * the OutputStream.
     *
     * @see #close(int)
     */
    public static final int C_CLOSE_STREAM = 0x1;

    /**
     * Flag to the close-method: Flushes
     * the OutputStream.
     *
     * @see #close(int)
     */
    public static final int C_FLUSH_STREAM = 0x2;

    /**
     * an <code>InputFilter</code> for excluding
     * molecules with dimension different than 0.
     */
    public static final MolFilter FILTER_DIM0 = new MolFilter() {
        // As a clean filter, this limits cleaning to molecules whose dimension is 0.
        public boolean accept(Molecule mol) {
            return mol.getDim() == 0;
        }
    };

    ////////////////////////////////////////////////////
    // members
    ////////////////////////////////////////////////////
    private String outputFilename;
    private OutputStream outputStream;
    private long outputStreamCount; // writeCount when opened
    private Writer printWriter;

    // At most one of the two is not null
    private MolExportModule exportModule;
    private ObjectOutputStream objectOutputStream;

    private String format;

    // the number of threads used to write molecules (0: automatic, 1: none)
    private int threadCount = 1;

    // The following variables keep track the cleaning state
    private int cleanDim = 0;
    private String cleanOpts = null;
    private MolFilter cleanFilter = null;

    private long writeCount;
    private int outputFlags;

    // for concurrent processing
    private ErrorProcessor errorProcessor = null;
    /**
     * Written by the writer thread and read by the calling thread in write() and close(), hence
     * volatile.
     */
    private volatile MolExportException error = null;
    private static final int QUEUE_CAPACITY = 100;
    private static final Object POISON = new Object();
    private static final Object VOID = new Object();
    private ConcurrentProcessor concurrentProcessor = null;
    private MInputProducer inputProducer = null;
    private MWorkUnitFactory workUnitFactory = null;
    private FutureTask writerTask = null;
    private Thread writerThread = null;


    ////////////////////////////////////////////////////
    // parameters needed to create MWorkUnits
    ////////////////////////////////////////////////////
    private String fmtopts1 = null;
    private String fmtopts2 = null;
    private String encoding = null;
    private boolean BOM = false;

    ////////////////////////////////////////////////////
    private class MInputProducer implements InputProducer {
        /**
         * Bounded at QUEUE_CAPACITY (100). When it is full, put() and so write() block until a
         * worker takes a molecule.
         */
        private final ArrayBlockingQueue<Object> molQueue = new ArrayBlockingQueue<Object>(QUEUE_CAPACITY);
        private Object next = VOID;

        /**
         * The next queue element is peeked into next. VOID means nothing has been taken yet, and
         * POISON marks the end of input. take() blocks until write() or close() puts something, so
         * hasNext() may wait indefinitely.
         */
        public boolean hasNext() throws InterruptedException, ExecutionException {
            if (next == VOID) {
                next = molQueue.take();
            }
            return next != POISON;
        }

        public Object getNext() throws InterruptedException, ExecutionException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Resetting to VOID makes the following hasNext() take a fresh element instead of
            // returning this one again.
            Object _next = next;
            next = VOID;
            return _next;
        }

        public void put(Molecule mol) throws InterruptedException {
            molQueue.put(mol);
        }

        /**
         * The end mark must reach the queue, or the processor and the writer thread would wait
         * forever. An interrupt therefore only causes a retry. The interrupt status is restored
         * afterwards so the caller can still see it.
         */
        public void close() {
            InterruptedException interruptedException = null;
            while (true) {
                try {
                    molQueue.put(POISON);
                    break;
                } catch (InterruptedException e) {
                    interruptedException = e;
                }
            }
            if (interruptedException != null) {
                Thread.currentThread().interrupt();
            }
        }
    }

    ////////////////////////////////////////////////////
    //////////////////////////////////////////////////// WorkUnit
    ////////////////////////////////////////////////////
    private static class MWorkUnit implements WorkUnit {
        private MolExportModule exportMod = null;
        private int cleanDim = 0;
        private String cleanOpts = null;
        private MolFilter cleanFilter = null;

        private Molecule mol = null;

        public MWorkUnit(int cleanDim, String cleanOpts, MolFilter cleanFilter, MolExportModule exportMod) throws MolExportException {
            this.cleanDim = cleanDim;
            this.cleanOpts = cleanOpts;
            this.cleanFilter = cleanFilter;
            this.exportMod = exportMod;
        }

        public void setInput(Object input) throws ExecutionException {
            mol = (Molecule)input;
        }

        /**
         * Runs on a worker thread. Cleaning happens here and not in write(), so the caller's
         * molecule may still be changed after write() has returned. A conversion failure is
         * returned as a value, not thrown, so that CallableWriter can attach the record index and
         * ask the error processor.
         */
        public Object call() throws Exception {
            if (cleanDim > 0 && mol != null) {
                if (cleanFilter == null || cleanFilter.accept(mol)) {
                    clean(mol, cleanDim, cleanOpts);
                }
            }
            try {
                return mol == null ? null : exportMod.convert(mol);
            } catch (MolExportException e) {
                return e;
            }
        }

        public void close() throws MolExportException {
            exportMod.close();
        }
    }

    ////////////////////////////////////////////////////
    //////////////////////////////////////////////////// WorkUnitFactory
    ////////////////////////////////////////////////////
    private static class MWorkUnitFactory implements WorkUnitFactory {
        private int cleanDim = 0;
        private String cleanOpts = null;
        private MolFilter cleanFilter = null;
        private String fmtopts1 = null;
        private String fmtopts2 = null;
        private String encoding = null;

        private final ArrayList<MWorkUnit> workUnits = new ArrayList<MWorkUnit>();

        public MWorkUnitFactory(int cleanDim, String cleanOpts, MolFilter cleanFilter, String fmtopts1, String fmtopts2, String encoding) {
            this.cleanDim = cleanDim;
            this.cleanOpts = cleanOpts;
            this.cleanFilter = cleanFilter;
            this.fmtopts1 = fmtopts1;
            this.fmtopts2 = fmtopts2;
            this.encoding = encoding;
        }

        /**
         * Each worker gets its own module, created and opened with the same options as the main
         * one. The header returned by open() here is discarded, because only the main module's
         * header and trailer reach the output.
         */
        public WorkUnit createWorkUnit() throws Exception {
            MolExportModule exportMod = MFileFormatUtil.createExportModule(fmtopts1);
            exportMod.setEncoding(fmtopts1, encoding);
            exportMod.open(fmtopts2);
            MWorkUnit workUnit = new MWorkUnit(cleanDim, cleanOpts, cleanFilter, exportMod);
            workUnits.add(workUnit);
            return workUnit;
        }

        public void close() throws MolExportException {
            // Closes the modules in reverse creation order. Their trailers are discarded as well.
            for (int i = workUnits.size() - 1; i >= 0; --i) {
                workUnits.get(i).close();
            }
            workUnits.clear();
        }
    }

    ////////////////////////////////////////////////////
    //////////////////////////////////////////////////// Writer
    ////////////////////////////////////////////////////
    private class CallableWriter implements Callable {
        /**
         * Runs on the writer thread and is the only code that writes records while the concurrent
         * processor is active. Results arrive from concurrentProcessor in input order. A null
         * result, from a null molecule, is skipped and not counted, so ncount is the zero-based
         * index of the record among non-null results.
         */
        public Object call() throws Exception {
            int ncount = -1;
            while (concurrentProcessor.hasNext()) {
                Object _next = concurrentProcessor.getNext();
                // Once an error has been kept, the loop keeps draining the processor until the
                // POISON end mark but writes nothing more. Without the drain, the workers could
                // block on a full pipeline.
                if (_next != null && error == null) {
                    ++ncount;
                    if (_next instanceof MolExportException) {
                        MolExportException e = (MolExportException) _next;
                        e.setMolIndex(ncount);
                        boolean ignore = errorProcessor.processError(e);
                        if (!ignore) {
                            // Storing the error stops all later output. write() sees it and
                            // returns false, and close() rethrows it to the caller's thread.
                            error = e;
                            continue;
                        } else {
                            // A failure the error processor chose to ignore is replaced by the
                            // conversion of an empty Molecule. The record still occupies one slot
                            // in the output.
                            _next = exportModule.convert(new Molecule());
                        }
                    }
                    if (_next != null) {
                        ensureOpen();
                        writeRecordObject(_next);
                    }
                }
            }
            return null;
        }

    }

    ////////////////////////////////////////////////////
    //////////////////////////////////////////////////// ErrorProcessor
    ////////////////////////////////////////////////////
    static class InterruptingErrorProcessor implements ErrorProcessor {
        public boolean processError(Throwable e) {
            return false;
        }
    }

    ////////////////////////////////////////////////////

    /**
     * Constructs a new molecule format exporter to the specified output file.
     *
     * @param  filename the file to write
     * @param  formatOpts the format preferences, such as "mol" or "mol:H"
     * @param  outputFlags the flags,
     *         such as TEXT and MULTIPLE
     * @throws MolExportException if the desired format cannot be exported,
     *         or the exporter cannot start
     * @throws IOException if an I/O error occurs
     *
     * @see    #MolExporter(OutputStream, String, boolean, String[])
     */
    public MolExporter(String filename, String formatOpts, int outputFlags, String[] options, String encoding) throws MolExportException, IOException, IllegalArgumentException {
        init(null, filename, formatOpts, outputFlags, options, encoding);
    }

    /**
     * Constructs a new molecule format exporter to the specified output file.
     *
     * @param  filename the file to write
     * @param  formatOpts the format preferences, such as "mol" or "mol:H"
     * @throws IOException if an I/O error occurs
     *
     * @see    #MolExporter(OutputStream, String, boolean, String[])
     */
    public MolExporter(String filename, String formatOpts) throws IOException, IllegalArgumentException {
        init(null, filename, formatOpts, TEXT, null, null);
    }

    /**
     * Constructs a new molecule export stream using the specified output
     * stream to configure the exporter.
     *
     * @param  out the output stream
     * @param  formatOpts the format preferences, such as "mol" or "mol:H"
     * @param  closeable if true, the TEXT flag is set
     * @throws MolExportException if the desired format cannot be exported,
     *         or the exporter cannot start
     * @throws IOException if an I/O error occurs
     */
    public MolExporter(OutputStream out, String formatOpts, boolean closeable, String[] options, String encoding) throws MolExportException, IOException, IllegalArgumentException {
        // closeable only selects the TEXT flag, that is, line-separator conversion.
        init(out, null, formatOpts, closeable ? TEXT : 0x0, options, encoding);
    }

    public MolExporter(OutputStream out, String formatOpts) throws IOException, IllegalArgumentException {
        init(out, null, formatOpts, TEXT, null, null);
    }

    public MolExporter(OutputStream out, String formatOpts, boolean closeable, String[] options) throws MolExportException, IOException, IllegalArgumentException {
        init(out, null, formatOpts, closeable ? TEXT : 0x0, options, null);
    }

    public MolExporter(OutputStream out, String formatOpts, String endodedCharSet) throws IOException, IllegalArgumentException {
        // Flags are 0, so line ends are written as the module produces them.
        init(out, null, formatOpts, 0, null, endodedCharSet);
    }

    MolExporter(Writer printer, String formatOpts) throws IOException {
        // Set before init so that ensureOpen uses this writer instead of wrapping an output
        // stream. Its encoding becomes the export encoding.
        printWriter = printer;
        if (printer instanceof OutputStreamWriter) {
            encoding = ((OutputStreamWriter)printer).getEncoding();
        }
        init(null, null, formatOpts, 0, null, encoding);
    }

    private void init(OutputStream out, String fileName, String formatOpts, int outputFlags, String[] options, String encoding) throws MolExportException, IOException, IllegalArgumentException {
        outputStream = out;
        outputFilename = fileName;
        this.outputFlags = outputFlags;
        // The format name is the text before the first ':'. "mol:H" gives "mol", and a string
        // without ':' is taken whole.
        int i = formatOpts.indexOf(':');
        format = formatOpts.substring(0, i >= 0 ? i : formatOpts.length());
        // "beldetia.struc.Molecule" writes Java-serialized Molecule objects, and "null" discards
        // everything. Neither uses an export module.
        if (format.equals("beldetia.struc.Molecule")) {
            exportModule = null;
        } else if (format.equals("null")) {
            exportModule = null;
        } else if ((exportModule = MFileFormatUtil.createExportModule(formatOpts, encoding)) == null) {
            throw new MolExportException("Cannot export in \"" + format + "\" format.");
        }
        if (exportModule != null) {
            // fmtopts1 keeps the options as given, for creating worker modules. fmtopts2 gets the
            // encoding adjustments and extra options and is what open() receives.
            fmtopts1 = formatOpts;
            this.encoding = encoding;
            String method = null;
            // set encoding
            String fmtopts = exportModule.setEncoding(formatOpts, encoding);
            String mecoding;
            if ((mecoding = exportModule.getEncoding()) != null) {
                // An encoding chosen by the module overrides the one passed in.
                this.encoding = mecoding;
            }
            if (options != null) {
                // Extra options are applied only to the SMILES and SMARTS family. They are
                // appended after a T option. For example, "smiles" with options {"a","b"} becomes
                // "smiles:T:a:b", and "smiles:u" becomes "smiles:u,T:a:b".
                if (fmtopts.startsWith("smiles") ||
                    fmtopts.startsWith("smarts") ||
                    fmtopts.startsWith("cxsmiles") ||
                    fmtopts.startsWith("cxsmarts")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(fmtopts.indexOf(":") >= 0 ? ",T" : ":T");
                    for (i = 0; i < options.length; ++i) {
                        sb.append(":");
                        sb.append(options[i]);
                    }
                    fmtopts += sb.toString();
                }
            }
            fmtopts2 = fmtopts;
        }

        writeCount = 0;
        outputStreamCount = -1;
        // Without MULTIPLE the output is opened here, so the header is already written when the
        // constructor returns.
        if ((this.outputFlags & MULTIPLE) == 0) {
            // Open immediately, so the header is written
            // already in the constructor
            ensureOpen();
        }
    }

    private void ensureOpen()
        throws MolExportException, IOException
    {
        // Already open for the current record count, so there is nothing to do. outputStreamCount
        // starts at -1, so the first call always opens.
        if (outputStreamCount == writeCount) {
            return;
        }
        // Without MULTIPLE the output is opened only once, before the first record. The header is
        // written a single time.
        if (writeCount != 0 && (outputFlags & MULTIPLE) == 0) {
            return;
        }

        if (outputFilename != null) {
            {
                int i;
                String fn = outputFilename;

                // if we need to create new file per record (multiple)
                if ((outputFlags & MULTIPLE) != 0) {
                    // If the name has known extension, will try to put record number before that.
                    // We add 2 to record number.
                    String ext;
                    if ((ext = MFileFormatUtil.getKnownExtension(outputFilename)) != null) {
                        // Each record gets its own file. The number is outputStreamCount + 2, and
                        // outputStreamCount still holds the count from the previous opening. The
                        // first file gets 1 (-1 + 2), and after one record the next gets 2 (0 +
                        // 2). "molecule.mol" becomes "molecule1.mol", "molecule2.mol" and so on.
                        i = outputFilename.length() - ext.length() + 1;
                        fn = outputFilename.substring(0, i-1) +
                                (outputStreamCount + 2) + outputFilename.substring(i-1);
                    } else {
                        // Without a known extension the number is appended: "out" becomes "out1",
                        // "out2".
                        fn = outputFilename + (outputStreamCount + 2);
                    }
                }
                outputStream = new BufferedOutputStream(new FileOutputStream(fn));
            }
        }

        if (format.equals("beldetia.struc.Molecule")) {
            objectOutputStream = new ObjectOutputStream(outputStream);
        } else if (format.equals("null")) {
            objectOutputStream = null;
        } else if (exportModule != null) {
            if (printWriter == null) {
                if (encoding == null) {
                    printWriter = new OutputStreamWriter(outputStream);
                } else {
                    printWriter = new OutputStreamWriter(outputStream, encoding);
                }
            }
            // When the module's options ask for a BOM but the writer does not produce one itself,
            // "BOM" is removed from the options handed to open(). For UTF-8 the BOM flag makes
            // writeObject put U+FEFF before the first text written.
            if (fmtopts2.contains("BOM")
                && printWriter instanceof OutputStreamWriter 
                && !(printWriter instanceof UTF8WriterWithBOM)
                ) {
                // the writer does not write a BOM itself, so write it here for UTF-8
                fmtopts2 = fmtopts2.replaceAll("BOM[ ,]|[ ,]?BOM", "");
                // "UTF8" is the historical encoding name that OutputStreamWriter.getEncoding()
                // reports for UTF-8.
                if (((OutputStreamWriter)printWriter).getEncoding().equals("UTF8")) {
                    BOM = true;
                }
            }
            // The header returned by open() goes out before any record. A null header writes
            // nothing.
            writeObject(exportModule.open(fmtopts2));
        } else {
            printWriter = null;
        }
        // Marks the output as opened for this record count.
        outputStreamCount = writeCount;
    }

    private void closeIfNeeded()
        throws IOException
    {
        // Only in MULTIPLE mode is each record completed right after it is written. The record
        // gets its own trailer and its stream is closed, so the next ensureOpen starts a new file
        // with a new header.
        if (writeCount == 0 ||
            (outputFlags & MULTIPLE) == 0) {
            return;
        }
        if (exportModule != null) {
            writeObject(exportModule.close());
        }
        if (objectOutputStream != null) {
            objectOutputStream.close();
            objectOutputStream = null;
        } else if (printWriter != null) {
            printWriter.close();
            printWriter = null;
        }
        outputStream = null;
    }

    /**
     * Sets the number of worker threads used in export process.
     * <br>
     * A worker thread is responsible for structure clean-up
     * and conversion to string/binary. The Object -> Writer conversion is done
     * in a separate writer thread.
     * <br>
     * <b><code>threadCount</code> should be set before calling
     * <code>write()</code></b>.
     * <br>
     * @param threadCount the number of worker threads which the concurrent processor should
     * use. If set to 1 (default) no separate threads are created.
     *
     * @throws IllegalStateException if the concurrent processor is already running.
     */
    public void setThreadCount(int threadCount) throws IllegalStateException {
        // The processor copies threadCount only when it starts, so later changes would have no
        // effect.
        if (concurrentProcessor != null) {
            throw new IllegalStateException("setThreadCount() should be called before write().");
        }
        this.threadCount = threadCount;
    }

    /**
     * Sets whether the exported structures should be
     * subjected to cleaning.
     * @param dim cleaning dimension. The validity of the argument is not
     *        verified. Disables cleaning if <code>dim == 0</code> or
     *        <code>dim &lt; 0</code>. Setting cleaning has no effect if
     *                the export file format cannot be cleaned,
     *        in which case {@link #isCleanable()} returns <code>false</code>.
     * @param opts options that control cleaning.
     * @see #isCleanable()
     * @throws IllegalStateException if the concurrent processor is already running.
     * @see #write(beldetia.struc.Molecule)
     */
    public void setClean(int dim, String opts) throws IllegalStateException {
        setClean(dim, opts, null);
    }

    /**
     * Sets whether the exported structures should be
     * subjected to cleaning.
     * @param dim cleaning dimension. The validity of the argument is not
     *        verified. Disables cleaning if <code>dim == 0</code> or
     *        <code>dim &lt; 0</code>. Setting cleaning has no effect if
     *                the export file format cannot be cleaned,
     *        in which case {@link #isCleanable()} returns <code>false</code>.
     * @param opts options that control cleaning.
     * @param cleanFilter <code>MolFilter</code> to
     *      apply cleaning. <code>null</code> attribute is handled
     *      as cleaning for all the written structures.
     *
     * @see #isCleanable()
     * @throws IllegalStateException if the concurrent processor is already running.
     * @see #write(beldetia.struc.Molecule)
     */
    public void setClean(int dim, String opts, MolFilter cleanFilter) throws IllegalStateException {
        if (concurrentProcessor != null) {
            throw new IllegalStateException("setClean() should be called before write().");
        }
        // Settings are silently ignored when the format cannot be cleaned.
        if (isCleanable()) {
            cleanDim = dim;
            cleanOpts = opts;
            this.cleanFilter = cleanFilter;
        }
    }


    /**
     * Sets an <code>ErrorHandler</code> to be called when an exception is thrown during export.
     *
     * @param errorHandler the handler deciding whether a failed conversion is ignored
     * @throws IllegalStateException if the concurrent processor is already running.
     */
    public void setErrorProcessor(ErrorProcessor errorHandler) throws IllegalStateException {
        if (concurrentProcessor != null) {
            throw new IllegalStateException("setErrorHandler() should be called before write().");
        }
        this.errorProcessor = errorHandler;
    }

    /**
     * The factory copies the clean settings and format options now. For this reason the setters
     * refuse changes once the processor exists.
     */
    private void startConcurrentProcessor() throws ExecutionException {
        inputProducer = new MInputProducer();
        workUnitFactory = new MWorkUnitFactory(cleanDim, cleanOpts, cleanFilter, fmtopts1, fmtopts2, encoding);
        // The default processor rejects every error, so the first failed conversion stops further
        // output.
        if (errorProcessor == null) {
            errorProcessor = new InterruptingErrorProcessor();
        }
        writerTask = new FutureTask(new CallableWriter());
        writerThread = new Thread(writerTask);
        // A daemon thread, so a writer that is never flushed does not keep the JVM alive.
        writerThread.setDaemon(true);
        try {
            concurrentProcessor = ConcurrentProcessors.create(1, inputProducer, workUnitFactory);
            // Zero or negative leaves the worker count to the processor, and 1 never gets here.
            if (threadCount > 0) {
                concurrentProcessor.setWorkerThreadCount(threadCount);
            }
            concurrentProcessor.start();
            writerThread.start();
        } catch (ExecutionException e) {
            if (concurrentProcessor != null) {
                try {
                    concurrentProcessor.cleanup();
                } catch (Exception ex) {
                    // ignored, the original exception is rethrown
                }
            }
            // Left null so that write() continues on the single-threaded path.
            concurrentProcessor = null;
            throw e;
        }
    }
    

    /**
     * Returns the current underlying format.
     *
     * @return output format without options
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the ability to clean input structures before export.
     * @return <code>true</code> for molecular formats that support structure
     *         normalization.
     */
    public boolean isCleanable() {
        // Without an export module, for serialized and "null" output, cleaning is always allowed.
        return exportModule != null ? exportModule.isCleanable() : true;
    }

    /**
     * Writes a molecule to the export stream. A molecule written by a
     * MolExporter may be modified (cleaned), except when the format is "beldetia.struc.Molecule".
     * In that case the molecule will be cloned
     * before it is modified and written, so that the original will not be altered.
     * <br>
     * The {@link #MULTIPLE} flag should be used if this method
     * is called more than once.
     * <br>
     *<b>Concurrent structure processing:</b>
     * <br>
     * Single threaded structure processing takes place in the thread calling export, and the written
     * results come out from the stream immediately. Concurrent job requires a queue which stores 100 molecules;
     * when the queue is full, this method blocks until there is room in it.
     *
     * @param mol the molecule to write
     * @return true if the molecule is converted to the given format
     * and it is written into the outputStream without an exception.
     * When working in concurrent mode the conversion outcome is not available
     * when this method returns; <code>false</code> is returned only if an
     * earlier conversion has already failed, or if the calling thread is
     * interrupted while waiting for room in the queue.
     *
     * @exception MolExportException cannot be thrown when working in concurrent mode,
     * it is thrown when the {@link #close} method is called instead if there was an error
     * when converting any mol. The index of the mol which triggered the exception is
     * stored in the exception
     * @exception IOException if an I/O error occurs
     * @see #setClean(int, String)
     * @see #setThreadCount(int)
     */
    public boolean write(Molecule mol) throws MolExportException, IOException {
        if (exportModule != null) {
            // The concurrent processor starts on the first write with threadCount other than 1. If
            // it cannot start, that and every later write run single-threaded.
            if (concurrentProcessor == null && threadCount != 1) {
                try {
                    startConcurrentProcessor();
                } catch (ExecutionException e) {
                    // TODO: log this
                    System.err.println("MolExporter could not start concurrent processor: " + e);
                }
            }
            if (concurrentProcessor != null) {
                if (error != null) {
                    return false;
                }
                try {
                    inputProducer.put(mol);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                // The molecule is only queued. Its conversion result is not known yet.
                return true;
            } else {
                // The molecule is cleaned before the output is opened. The caller's molecule is
                // modified.
                if (cleanDim > 0) {
                    if (cleanFilter == null || cleanFilter.accept(mol)) {
                        clean(mol, cleanDim, cleanOpts);
                    }
                }
                ensureOpen();
                writeRecordObject(exportModule.convert(mol));
            }
        } else if (objectOutputStream != null
                   || (format.equals("beldetia.struc.Molecule") && (outputFlags & MULTIPLE) != 0
                       && (outputStream != null || outputFilename != null))) {
            // Serialized output works on a clone, so cleaning never alters the caller's molecule.
            mol = mol.cloneMolecule();
            if (cleanDim > 0) {
                if (cleanFilter == null || cleanFilter.accept(mol)) {
                    clean(mol, cleanDim, cleanOpts);
                }
            }
            ensureOpen();
            objectOutputStream.writeObject(mol);
            ++writeCount;
            closeIfNeeded();
            return true;
        } else if (!format.equals("null")) {
            // Reached when the exporter was closed with C_CLOSE_STREAM, or when the serialized
            // stream has been closed.
            throw new IOException("MolExporter cannot write into closed file");
        }
        return true;
    }

    /**
     * Closes the exporter.
     * Closing the exporter means that the trailer is written, if necessary,
     * and then the underlying stream is closed or flushed according to
     * the given flags.
     *
     * @param flags combination of flags C_CLOSE_STREAM, C_FLUSH_STREAM
     * @exception IOException if an I/O error occurs
     *
     * @see   #finalize()
     * @see   #MolExporter(OutputStream, String, boolean, String[])
     * @see   #MolExporter(String, String, int, String[], String)
     *
     * @exception MolExportException Errors which happen in thread(s) which
     * are different than the thread which calls this method,
     * are rethrown to this thread when this method is called.
     * There is no way to handle individual throwables.
     */
    public void close(int flags) throws MolExportException, IOException {
        // Pending records must be written before the trailer. Otherwise the trailer would land in
        // the middle of the records.
        if (concurrentProcessor != null) {
            flushConcurrentProcessor();
        }
        if (exportModule != null) {
            // In MULTIPLE mode each record already received its trailer in closeIfNeeded.
            if ((outputFlags & MULTIPLE) == 0) {
                writeObject(exportModule.close());
            }
            // Dropping the module makes later writes in module formats silently produce nothing.
            exportModule = null;
        }
        if (objectOutputStream != null) {
            if ((flags & C_CLOSE_STREAM) != 0) {
                objectOutputStream.close();
            } else if ((flags & C_FLUSH_STREAM) != 0) {
                objectOutputStream.flush();
            }
        } else if (printWriter != null) {
            if ((flags & C_CLOSE_STREAM) != 0) {
                printWriter.close();
            } else if ((flags & C_FLUSH_STREAM) != 0) {
                printWriter.flush();
            }
        }
        // With flags of 0 the stream is neither flushed nor closed, and the references are kept.
        if ((flags & C_CLOSE_STREAM) != 0) {
            objectOutputStream = null;
            printWriter = null;
            outputStream = null;
        }
        // The stored conversion error is thrown only after the trailer and stream handling are
        // done.
        if (error != null) {
            throw error;
        }
    }

    /**
     * Equivalent to {@link #close(int)} with <code>C_CLOSE_STREAM</code>.
     *
     * @exception IOException if an I/O error occurs
     * @exception MolExportException Errors which happen in thread(s) which
     * are different than the thread which calls this method,
     * are rethrown to this thread when this method is called.
     * There is no way to handle individual throwables.
     */
     public void close() throws MolExportException, IOException {
        close(C_CLOSE_STREAM);
    }

    /**
     * Finishes pending concurrent work and flushes the stream.
     *
     * @exception MolExportException if finishing the concurrent work fails
     * @exception IOException if an I/O error occurs
     */
    public void flush() throws MolExportException, IOException {
        if (concurrentProcessor != null) {
            flushConcurrentProcessor();
        }
        if (objectOutputStream != null) {
            objectOutputStream.flush();
        } else if (printWriter != null) {
            printWriter.flush();
        }
    }

    /**
     * The end mark lets the processor and then the writer finish. Waiting for the writer task
     * ensures every record has been written before the workers are cleaned up and their modules
     * closed.
     */
    private void flushConcurrentProcessor() throws MolExportException {
        inputProducer.close();
        try {
            writerTask.get();
            writerThread.join();
        } catch (Exception e) {
            // TODO: log this
            e.printStackTrace();
            if (error == null) {
                MolExportException ex = new MolExportException("MolExporter writer thread failed: " + e);
                ex.initCause(e);
                error = ex;
            }
        }
        try {
            concurrentProcessor.cleanup();
        } catch (Exception e) {
            // TODO: log this
            e.printStackTrace();
        }
        workUnitFactory.close();
        // Clearing the state lets a later write() start a fresh processor after flush().
        inputProducer = null;
        workUnitFactory = null;
        writerTask = null;
        writerThread = null;
        concurrentProcessor = null;
    }
    /**
     * Finalizes the exporter.
     *
     *
     * @exception IOException if an I/O error occurs
     * @exception MolExportException Errors which happen in thread(s) which
     * are different than the thread which calls this method,
     * are rethrown to this thread when this method is called.
     * There is no way to handle individual throwables.
     * @see   #close(int)
     */
    @Override
    protected void finalize() throws MolExportException, IOException {
        // Like close(int), but it only flushes and never closes the stream.
        if (concurrentProcessor != null) {
            flushConcurrentProcessor();
        }
        if (exportModule != null) {
            if ((outputFlags & MULTIPLE) == 0) {
                writeObject(exportModule.close());
            }
            exportModule = null;
        }
        if (objectOutputStream != null) {
            objectOutputStream.flush();
        } else if (printWriter != null) {
            printWriter.flush();
        }
    }

    ////////////////////////////////////////////////////
    private void writeRecordObject(Object record)
        throws IOException
    {
        writeObject(record);
        ++writeCount;
        closeIfNeeded();
    }

    private void writeObject(Object o) throws IOException
    {
        // Modules may return null for a header, record or trailer that has nothing to write.
        if (o == null) {
            return;
        }
        if (o instanceof String) {
            StringBuilder sb = new StringBuilder();
            if (BOM) {
                sb.append('\uFEFF');
                BOM = false;
            }
            String smi = (String)o;
            String oldCRLF = "\n";
            String newCRLF = oldCRLF;
            // Modules produce "\n" line ends. With the TEXT flag they are replaced by the platform
            // separator, if that differs. For example, "a\nb" becomes "a\r\nb\r\n" when the
            // separator is "\r\n".
            if ((outputFlags & TEXT) != 0 && !(newCRLF.equals(
                    System.getProperty("line.separator")))) {
                int i = 0;
                int j;
                char[] cbuf = smi.toCharArray();
                newCRLF = System.getProperty("line.separator");
                do {
                    j = smi.indexOf(oldCRLF, i);
                    if (j >= 0) {
                        sb.append(String.valueOf(cbuf, i, j - i));
                        sb.append(newCRLF, 0, newCRLF.length());
                    } else {
                        sb.append(String.valueOf(cbuf, i, cbuf.length - i));
                        j = smi.length();
                    }
                    // Skips past the "\n" just replaced. A text ending in "\n" stops here with i
                    // equal to the length, and its newline has already been converted.
                    i = j + oldCRLF.length();
                } while (i < smi.length());
            } else {
                sb.append(smi);
            }
            // Every text record ends with a line separator, whether or not the module added one.
            if (!sb.toString().endsWith(newCRLF)) {
                sb.append(newCRLF);
            }
            // Text and byte records go to the same stream by different routes. The writer is
            // flushed after each record so its buffered characters reach the stream before any
            // later raw bytes, and the order is kept.
            printWriter.write(sb.toString());
            printWriter.flush();
        } else if (o instanceof byte[]) {
            byte [] x = (byte[])o;
            outputStream.write(x);
            outputStream.flush();
        }
        return;
    }

    ////////////////////////////////////////////////////
    // public static export methods,
    // exporting MDocument
    ////////////////////////////////////////////////////

    /**
     * Exports the passed document into the given format. This method may
     * not return string only byte array, like New exporter framework providers.
     *
     * @param document The document to export.
     * @param fmt Format name.
     * @return The exported structures in the given format. byte array or String.
     *
     * @throws IOException Occurred during export.
     */
    public static Object exportToObject(MDocument document, String fmt)
                                                        throws IOException {
        MolExportModule emod = MFileFormatUtil.createExportModule(fmt);
        if (emod == null) {
            throw new IOException("Cannot export document in unknown format \"" +
                                  fmt + "\"");
        }

        Molecule[] ms = null;
        // Modules that do not export whole documents receive every frame of the molecule movie.
        // Otherwise, or without a movie, only the main graph is exported.
        if (!emod.isDocumentExport()) {
            MMoleculeMovie movie = document.getMoleculeMovie();
            if (movie != null) {
                ms = movie.getMolecules();
            }
        }
        if (ms == null) {
            MoleculeGraph mg = document.getMainMoleculeGraph();
            if (mg instanceof Molecule) {
                ms = new Molecule[1];
                ms[0] = (Molecule)mg;
            }
        }
        if (ms == null) {
            throw new IOException("Main molecule graph is not a real Molecule");
        }
        // Only the exact name "mrv", without options, receives the document's GUI properties.
        if (fmt.equals("mrv")) {
            emod.setGlobalGUIProperties(document.getGUIPropertyContainer());
        }
        return exportToObject(ms, fmt, emod);
    }

    /**
     * Exports the document using provided export parameters.
     * @param document document to export
     * @param formatOpts format options
     * @param outputFlags output flags
     * @return the exported document in XML format without XML declaration
     * @throws IOException occurred during the export
     * @see MolExporter#exportToFormat(beldetia.struc.MDocument, java.lang.String)
     */
    public static String convertToString(MDocument document, String formatOpts, int outputFlags) throws IOException {
        if (formatOpts == null) {
            formatOpts = "mrv"; //default
        }
        String dstring = exportToFormat(document, formatOpts);
        if (dstring != null && (dstring.startsWith("<?xml") || dstring.startsWith("<?XML"))) {
            // Removes everything up to the end of the XML declaration and trims whitespace. "<?xml
            // version=\"1.0\"?>\n<cml>" becomes "<cml>".
            dstring = dstring.substring(dstring.indexOf("?>") + 2).trim(); // remove XML declaration tag
        }
        return dstring;
    }

    /**
     * Exports the given <code>document</code> into a String in the
     * requested <code>format</code>.
     * This method is redundant, use {@link #exportToObject(MDocument, String)}.
     * @param document The source <code>MDocument</code> instance.
     * @param fmt The name of the requested output format. No options accepted.
     * @return A String in the requested format.
     *
     * @throws IOException Format error, I/O error etc.
     */
    public static final String exportToFormat(MDocument document,
                                               String fmt) throws IOException {
        Object o = exportToObject(document, fmt);
        if (o instanceof String) {
            return (String)o;
        }
        return null;
    }

    /**
     * Exports the given <code>document</code> into a binary array in the
     * requested <code>format</code><br>.
     * This method is redundant, use {@link #exportToObject(MDocument, String)}.
     * @param document Source document instance
     * @param fmt Name of the requested output format. No options accepted.
     * @return Export result in the requsted binary format.
     * @throws IOException Stream and export interface error.
     */
    public static final byte[]
                        exportToBinFormat(MDocument document,
                                          String fmt) throws IOException {
        Object o = exportToObject(document, fmt);
        if (o != null) {
            if (o instanceof String) {
                String s = (String)o;
                int slen = s.length();
                byte[] arr = new byte[slen];
                for (int i = 0; i < slen; ++i) {
                    // Each char is cut to its low 8 bits. U+00E9 becomes 0xE9, and characters
                    // above U+00FF lose their high byte.
                    arr[i] = (byte)s.charAt(i);
                }
                return arr;
            } else if (o instanceof byte[]) {
                return (byte[])o;
            }
        }
        return null;
    }

    /**
     * Exports the given <code>Molecule</code> instance in the requested format
     * and returs the result. No more options accepted than the name of the
     * format.
     *
     * @param mol The source molecule as <code>Molecule</code>.
     * @param fmt The name of the requested output format.
     *
     * @return A String in the requested output format.
     *
     * @throws IOException Format error, I/O error etc.
     */
    public static final String exportToFormat(Molecule mol,
                                              String fmt) throws IOException {
        Object o = exportToObject(mol, fmt);
        if (o instanceof String) {
            return (String)o;
        }
        return null;
    }

    private static Object removeNewline(Object o) {
        if (o instanceof String) {
            String x = (String)o;
            int len = x.length();
            // Removes a trailing "\n" only when it is the only newline. "CCO\n" becomes "CCO", but
            // "a\nb\n" is kept as is. Byte arrays pass through unchanged.
            if (len > 0 && x.indexOf(10) == len - 1) {
                x = x.substring(0, len - 1);
            }
            return x;
        }
        return o;
    }

    /**
     * Exports the given <code>Molecule</code> instance in the requested format
     * and returns the result as byte array. No more options accepted than the name of the
     * format.
     *
     * @param mol The source molecule as <code>Molecule</code>.
     * @param fmt The name of the requested output format.
     *
     * @return Export result as binary array for the requested format.
     *
     * @throws IOException Format error, I/O error etc.
     */
    public static final byte[]
                        exportToBinFormat(Molecule mol,
                                          String fmt) throws IOException {
        Object o = exportToObject(mol, fmt);
        if (o != null) {
            if (o instanceof String) {
                String s = (String)o;
                int slen = s.length();
                byte[] arr = new byte[slen];
                for (int i = 0; i < slen; ++i) {
                    arr[i] = (byte)s.charAt(i);
                }
                return arr;
            } else if (o instanceof byte[]) {
                return (byte[])o;
            }
        }
        return null;
    }

    /**
     * Generic molecule exporter. Note that this method may
     * not return string only byte array, like New exporter framework providers.
     *
     * @param mol Structure to be exported.
     * @param fmt Format and options preference string.
     *
     * @throws IOException Format, I/O, exporter cannot be found etc.
     */
    public static Object exportToObject(Molecule mol,
                                        String fmt) throws IOException {
        MolExportModule emod = MFileFormatUtil.createExportModule(fmt);
        if (emod == null) {
            throw new IOException("Cannot export in unknown format \"" +
                                  fmt + "\"");
        }
        Molecule[] ms = new Molecule[1];
        ms[0] = mol;
        MPropertyContainer guiProps = null;
        if (mol.getDocument() != null) {
            guiProps = mol.getDocument().getGUIPropertyContainer();
        }
        return exportToObject(ms, fmt, emod, guiProps);
    }

    /**
     * Generic molecule exporter. Note that this method may
     * not return string only byte array, like New exporter framework providers.
     * The exporter method is set and set up outside of this method. When using
     * this method, the exporter module should have its options set previously,
     * otherwise there is no difference between this method and
     * exportToObject(Molecule[] ms, String fmt).
     * This method closes the exporter before returning.
     *
     * @throws IOException Format, I/O, exporter cannot be found etc.
     */
    public static Object exportToObject(Molecule[] ms,
                                        String fmt,
                                        MolExportModule emod)
                                                throws IOException {
        return exportToObject(ms, fmt, emod, null);
    }

    /**
     * Writes the header from open(), then one converted record per molecule, then the trailer from
     * close(). Text and byte pieces are collected separately.
     */
    static Object exportToObject(Molecule[] ms,
                                        String fmt,
                                        MolExportModule emod,
                                        MPropertyContainer guiProps)
                                                throws IOException {
        Object out;
        if (guiProps == null) {
            out = emod.open(fmt);
        } else {
            out = emod.open(fmt, guiProps);
        }     
        StringBuffer strBuf = null;
        ByteArrayOutputStream byteStream = null;
        if (out != null) {
            if (out instanceof String) {
                strBuf = new StringBuffer((String)out);
            } else if (out instanceof byte[]) {
                byteStream = new ByteArrayOutputStream();
                try {
                    byteStream.write((byte[])out);
                } catch (IOException ex) {
                    throw new IOException("Cannot write byte array output stream");
                }
            }
        }

        for (int i = 0; i < ms.length; ++i) {
            out = emod.convert(ms[i]);
            // A null record is treated as a failure here, while the streaming writer skips null.
            if (out == null) {
                throw new IOException("" + emod + ".convert returns null");
            }
            
            if (out instanceof String) {
                if (strBuf != null) {
                    strBuf.append((String)out);
                } else {
                    strBuf = new StringBuffer((String)out);
                }
            } else if (out instanceof byte[]) {
                if (byteStream == null) {
                    byteStream = new ByteArrayOutputStream();
                }
                try {
                    byteStream.write((byte[]) out);
                } catch (IOException ex) {
                    throw new IOException("Cannot write byte array output stream");
                }
            }
        }

        Object trailer = emod.close();
        if (trailer != null) {
            if (trailer instanceof String) {
                if (strBuf == null) {
                    strBuf = new StringBuffer();
                }
                strBuf.append((String)trailer);
            } else if (trailer instanceof byte[]) {
                if (byteStream == null) {
                    byteStream = new ByteArrayOutputStream();
                }
                try {
                    byteStream.write((byte[]) trailer);
                } catch (IOException ex) {
                    throw new IOException("Cannot write byte array output stream");
                }
            }
        }

        // If both text and bytes were produced, only the text is returned.
        if (strBuf != null) {
            return removeNewline(strBuf.toString());
        } else if (byteStream != null) {
            return removeNewline(byteStream.toByteArray());
        }
        // neither text nor bytes were produced: return the last module output as is
        return removeNewline(out);
    }

    //////////////
    // HELPERS
    /////////////

    private static void clean(Molecule mol, int dim, String opts) {
        CleanerIface cleaner = null;
        // The first CleanerIface provider is used. With no provider or a misconfigured one, the
        // molecule is left uncleaned without any error.
        Iterator<CleanerIface> iterator = ServiceLoader.load(CleanerIface.class).iterator();
        try {
            if (iterator.hasNext()) {
                cleaner = iterator.next();
            }
        } catch (ServiceConfigurationError e) {
            cleaner = null;
        }
        if (cleaner != null) {
            cleaner.clean(mol, dim, opts, null);
        }
    }
}
