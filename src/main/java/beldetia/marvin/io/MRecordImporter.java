package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MMoleculeStringProp;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * A class that supports importing individual records from documents that
 * consist of multiple records.
 * <p>
 * MRecordReader reading the input is used to separate the individual records
 * and MolImportModule is used to perform the actual import.
 * </p>
 * This class also supports an optional second execution mode which imports
 * records concurrently. The mode is chosen automatically based on the thread
 * count set by the user.
 *
 * @see MRecordReader
 * @see MolImportModule
 */
public class MRecordImporter {

    // Types
    private static final int RETURN_ANY = 0;
    private static final int RETURN_MDOCUMENT = 1;
    private static final int RETURN_MOLECULE = 2;

    /*
     * Stream of the input molecule.
     */
    private final MolInputStream inputStream;

    /*
     * Record reader separating the input into records.
     */
    private final MRecordReader recordReader;

    /*
     * The number of records read so far.
     */
    private int recordCount;

    /*
     * Current record. This is automatically updated while molecule import is
     * performed.
     */
    private MRecord currentRecord;

    /*
     * Parameters passed to the format importer.
     */
    private String options;


    /*
     * The implementation performing the actual molecule import from individual
     * records
     */
    private final MolImportModule importModule;

    /*
     * Molecule string of the currently imported molecule.
     */
    private String moleculeString;

    /*
     * Flag for accounting for the importer to be used to import either structure
     * or query features.
     *
     */
    private boolean queryMode;

    /*
     * Declared number of threads.
     * Default value is 1 (single-threaded mode).
     */
    private int threadCount = 1;


    /*
     * Predetermined result type, one of RETURN_MDOCUMENT, RETURN_MOLECULE or RETURN_ANY;
     */
    private int concurrentResultType = RETURN_ANY;

    /*
     * Reference to the processor used to process the concurrent readMol and readDoc calls
     *
     */
    private ConcurrentProcessor concurrentProcessor = null;

    /*
     * boolean flag indicating whether isSeekable method has been called, or not
     *
     */
    private boolean seekableChecked = false;

    // Inner classes for processing the different records according to the type

    private abstract static class MResult {
        protected MRecord record = null;

        MResult(MRecord rec) {
            this.record = rec;
        }
    }

    // Moleculeresult
    private static class MolResult extends MResult {
        Molecule molecule = null;

        MolResult(MRecord rec, Molecule mol) {
            super(rec);
            this.molecule = mol;
        }
    }

    // Docresult
    private static class MDocResult extends MResult {
        MDocument document = null;

        MDocResult(MRecord rec, MDocument doc) {
            super(rec);
            this.document = doc;
        }
    }


    // Base class for work units that process a segment of the input

    private abstract static class MWorkUnit implements WorkUnit {

        // The input record
        protected MRecord rec = null;

        // If the input record cannot be processed, following member will hold
        // an exception that can be passed around by the process at any later stage.
        protected Exception error = null;


        // Importer module to be used for processing the followings
        protected MolImportModule importMod = null;

        public MWorkUnit(MolImportModule impmod) {
            this.importMod = impmod;
        }

        @Override
        public void setInput(Object inp) throws ExecutionException {
            // The producer hands over either a record or the exception raised while reading it; an
            // exception is passed through as this unit's result, so errors reach the caller in
            // input order.
            if (inp instanceof MRecord) {
                this.rec = (MRecord) inp;
                error = null;
            } else {
                rec = null;
                // the input must be an exception here!
                error = ((Exception) inp);
            }
        }
    }


    // Work unit that generates MDocResult or Exception objects from the input

    private static class MDocWorkUnit extends MWorkUnit {

        // Path to source file to be read.
        private final String path;

        public MDocWorkUnit(MolImportModule impmod, String pth) {

            super(impmod);
            this.path = pth;
        }

        @Override
        public Object call() throws Exception {
            // Exceptions are returned rather than thrown so that one bad record yields an error
            // for that record only and the processor keeps running.
            if (error != null) {
                return error;
            }
            Object res = null;
            try {
                MDocument doc = readDoc(rec, importMod, path);
                res = new MDocResult(rec, doc);
            } catch (Exception ex) {
                res = ex;
            }
            return res;
        }
    }


    // Work unit that generates MolResult or Exception objects from the input

    private static class MolWorkUnit extends MWorkUnit {

        // Path to source file to be read.
        private final String path;

        public MolWorkUnit(MolImportModule impmod, String pth) {

            super(impmod);
            this.path = pth;
        }

        @Override
        public Object call() throws Exception {
            if (error != null) {
                return error;
            }
            Object res = null;
            try {
                Molecule mol = readMol(rec, importMod, null, path);
                res = new MolResult(rec, mol);
            } catch (Exception ex) {
                res = ex;
            }
            return res;
        }
    }


    // Base factory class for work units

    private abstract static class MWorkUnitFactory implements WorkUnitFactory {
        protected String format;

        protected String options;

        public MWorkUnitFactory(String frm, String opt) {
            this.format = frm;
            this.options = opt;
        }

        public abstract WorkUnit createWorkUnit() throws Exception;
    }

    private static class MDocWorkUnitFactory extends MWorkUnitFactory {
        private final String path;

        public MDocWorkUnitFactory(String frm, String opt, String pth) {
            super(frm, opt);
            this.path = pth;
        }

        @Override
        public WorkUnit createWorkUnit() throws Exception {
            MolImportModule im = createImportMod(format);
            im.setOptions(this.options);
            return new MDocWorkUnit(im, path);
        }
    }

    private static class MolWorkUnitFactory extends MWorkUnitFactory {
        private final String path;

        public MolWorkUnitFactory(String frm, String opt, String pth) {
            super(frm, opt);
            this.path = pth;
        }

        @Override
        public WorkUnit createWorkUnit() throws Exception {
            MolImportModule im = createImportMod(format);
            im.setOptions(this.options);
            return new MolWorkUnit(im, path);
        }
    }

    // Producer class passing the records generated during reading the input to the processor

    private class MInputProducer implements InputProducer<Object> {

        private MRecord record = null;

        private Exception error = null;

        // Stores if the previous call returned true, or not
        // We can't trust on the value of record or error
        // here, because they may be null in the following cases:
        // - no records in the input
        // - error occurred during reading the next record

        private boolean pending = true;

        @Override
        public boolean hasNext() throws InterruptedException, ExecutionException {
            // Once the input is exhausted this stays false, so the record reader is not asked
            // again after it has returned null.
            if (!pending) {
                return pending;
            }

            // A record or error fetched by an earlier hasNext() is kept until getNext() consumes
            // it, so repeated hasNext() calls do not skip input.
            if ((record == null) && (error == null)) {
                try {
                    record = readNextRecord();
                    // if no exception has been thrown, reset error to null
                    error = null;
                } catch (Exception e) {
                    // record set to null in case when
                    // error occurred during reading the next record
                    record = null;
                    error = e;
                }
            }

            pending = ((record != null) || (error != null));
            return pending;
        }

        @Override
        public Object getNext() throws InterruptedException, ExecutionException {
            try {
                if (!hasNext()) {
                    return null;
                }
                return (record != null) ? record : error;
            } finally {
                // Clearing both makes the next hasNext() read a fresh record.
                record = null;
                error = null;
            }
        }
    }


    /**
     * Creates an MRecordImporter instance for importing from a molecule stream.
     * The multi-thread and query modes are disabled by default.
     * <p/>
     * MFileFormatUtil.createRecordReader is used to create the record reader
     * used by the importer.
     *
     * @param iStream  the molecule input stream
     * @param defFormat a default input format passed to the record reader
     *                  factory. Can be null.
     * @throws MolFormatException if the format of the input cannot be recognized
     *                            or no MRecordReader exists for the relevant format.
     * @throws IOException        if input format could not be identified because of
     *                            I/O problems.
     * @see MFileFormatUtil#createRecordReader(MolInputStream, String)
     */
    public MRecordImporter(MolInputStream iStream, String defFormat) throws MolFormatException, IOException {
        this.inputStream = iStream;
        this.recordReader = MFileFormatUtil.createRecordReader(iStream, defFormat);
        if (this.recordReader == null) {
            // An empty or missing format means detection failed; otherwise the format is known but
            // has no record reader.
            String format = iStream.getFormat();
            if (format == null || format.length() == 0) {
                throw new MolFormatException("File format not recognized");
            } else {
                throw new MolFormatException("Cannot create record reader for the \"" + format + "\" format");
            }
        }
        // The import module follows the record reader's stream and options, which may differ from
        // the stream passed in.
        MolInputStream ris = this.recordReader.getMolInputStream();
        this.importModule = createImportMod(ris);
        this.importModule.setOptions(this.recordReader.getOptions());
        this.importModule.initMolImport(ris);
        this.moleculeString = null;
        this.queryMode = false;
    }


    /**
     * Sets the number of threads to use during record importing.
     * If the number of threads is not 1 then the records will be imported concurrently.
     *
     * @param mt The planned number of threads
     */
    public void setThreadCount(int mt) throws IllegalStateException {
        // Both checks exist because the thread count decides seekability and the first read fixes
        // the mode, so changing it afterwards would contradict answers already given.
        if (seekableChecked) {
            throw new IllegalStateException("setThreadCount() should be called before isSeekable().");
        }
        if (concurrentProcessor != null) {
            throw new IllegalStateException("setThreadCount() should be called before readMol() / readDoc().");
        }
        // Any value other than 1, including 0 and negatives, selects concurrent mode on the first
        // readMol(null) or readDoc() call.
        this.threadCount = mt;
    }

    /**
     * Starts the concurrent processor.
     *
     * @param resultType Defines whether the concurrent processor has to import MDocument or Molecule objects
     * @throws ExecutionException The concurrent processor could not be started
     */
    private void startConcurrentProcessor(int resultType) throws ExecutionException {
        // Each work unit gets its own import module built from the format and options as they are
        // now, so later option or query-mode changes could not reach them; the setters therefore
        // refuse once a processor exists.
        InputProducer producer = new MInputProducer();
        String ifmt = this.recordReader.getMolInputStream().getFormat();
        String iopt = this.recordReader.getOptions();
        MWorkUnitFactory workFactory = (resultType == RETURN_MDOCUMENT) ? new MDocWorkUnitFactory(ifmt, iopt, this.inputStream.getPath()) : new MolWorkUnitFactory(ifmt, iopt, this.inputStream.getPath());
        // processor kind passed to ConcurrentProcessors.create
        int method = 1;
        try {
            this.concurrentProcessor = ConcurrentProcessors.create(method, producer, workFactory);
            // For 0 or negative counts the processor keeps its own default worker count.
            if (threadCount > 0) {
                this.concurrentProcessor.setWorkerThreadCount(threadCount);
            }
            this.concurrentProcessor.start();
        } catch (ExecutionException e) {
            // Making sure that any errors will reset the importer's state to single-threaded mode
            if (this.concurrentProcessor != null) {
                try {
                    this.concurrentProcessor.cleanup();
                } catch (Exception ex) {
                    // cleanup errors are ignored, the original error is rethrown
                }
            }
            // Clearing the field makes readMol()/readDoc() fall back to sequential reading instead
            // of using a half-started processor.
            this.concurrentProcessor = null;

            throw e;
        }
    }

    /**
     * Sets a progress monitor that will be notified about the progress of the
     * record parsing.
     * <p>
     * The exact meaning of progress depends on the used MRecordReader.
     * </p>
     */
    public void setProgressMonitor(MProgressMonitor monitor) {
        this.recordReader.setProgressMonitor(monitor);
    }

    /**
     * Creates a MolImportModule instance for reading molecules from the
     * specified stream. The format name of the input stream will determine
     * the format of the import module.
     *
     * @param mis molecule input stream
     */
    public static MolImportModule createImportMod(MolInputStream mis)
            throws IOException, MolFormatException {
        return createImportMod(mis.getFormat());
    }

    /**
     * Creates a MolImportModule instance for reading molecules in the
     * specified format.
     *
     * @return The appropriate module or null if no such module exists.
     */
    public static MolImportModule createImportMod(String format)
            throws IOException, MolFormatException {

        MFileFormat[] fmts =
                MFileFormatUtil.findFormats(format, 0L, 0L);

        MolImportModule res = null;
        // The first matching format that yields a module wins; null if none does.
        for (int i = 0; i < fmts.length && res == null; ++i) {
            res = fmts[i].createImportModule();
        }
        return res;
    }

    /**
     * Returns the options specified for the importer.
     */
    public String getOptions() {
        return options;
    }

    /**
     * Sets the options to be used by the importer to the options provided as
     * the parameter.
     *
     * @throws IllegalStateException when reading started
     */
    public void setOptions(String opts) {
        if (this.concurrentProcessor != null) {
            throw new IllegalStateException(
                    "setOptions() should be called before readMol() / readDoc()."
            );
        }
        this.options = opts;
        importModule.setOptions(opts);
    }



    /**
     * Imports MDocument from the next record of the input.
     *
     * @return null if no more documents available.
     * @throws MRecordParseException if next record cannot be parsed. This
     *              method can throw an exception even if there are meaningful
     *              records later in the input.
     * @throws MolFormatException if next record is successfully parsed, but it
     *              cannot be imported as an MDocument.
     * @throws IOException if an I/O error occurs when reading the input
     */
    public MDocument readDoc()
        throws MRecordParseException, MolFormatException, IOException {

        // If concurrent processor was not created and the thread count is not 1 --> create processor
        if ((this.concurrentProcessor == null) && (this.threadCount != 1)) {
            // Trying to start the concurrent processor. If it fails for any reason, reading continues in single-threaded mode.
            try {
                startConcurrentProcessor(RETURN_MDOCUMENT);
                this.concurrentResultType = RETURN_MDOCUMENT;
            } catch (ExecutionException ee) {
                System.err.println("MRecordImporter could not start concurrent processor: " + ee);
            }
        }

        return (this.concurrentProcessor != null) ? readDocConcurrent() : readDocSequential();
    }


    // Concurrent variant of the readDoc() method

    private MDocument readDocConcurrent() throws MRecordParseException, MolFormatException, IOException {
        Object result = null;

        // The result type is fixed by the first read call; mixing readMol() and readDoc() in
        // concurrent mode is rejected.
        if (this.concurrentResultType != RETURN_MDOCUMENT) {
            throw new IOException("This importer returns Molecule objects instead of MDocument objects.");
        }

        this.currentRecord = null;
        this.moleculeString = null;

        try {
            result = this.concurrentProcessor.hasNext() ? this.concurrentProcessor.getNext() : null;
        } catch (Exception e) {
            // A processor failure closes the importer; later reads then use the sequential path.
            close();
            throw new MolFormatException(e);
        }
        // Rethrows a per-record error with its original type; for any other exception type it
        // returns normally.
        if (result instanceof Exception) {
            handleException((Exception) result);
        }
        if (result == null) {

            return null;
        }
        MDocResult molrec = (MDocResult) result;
        this.currentRecord = molrec.record;
        this.moleculeString = null;
        ++this.recordCount;

        return molrec.document;
    }


    // Sequential variant of the readDoc() method

    private MDocument readDocSequential() throws MRecordParseException, MolFormatException, IOException {
        this.currentRecord = readNextRecord();
        if (this.currentRecord == null) {
            this.moleculeString = null;
            return null;
        }
        ++this.recordCount;
        return readDocFromRecord(currentRecord);
    }

    /**
     * Imports Molecule from the next record of the input.
     *
     * @return null if no more molecules available.
     * @throws MRecordParseException if next record cannot be parsed. This
     *              method can throw an exception even if there are meaningful
     *              records later in the input.
     * @throws MolFormatException if next record is successfully parsed, but it
     *              cannot be imported as a Molecule.
     * @throws IOException if an I/O error occurs when reading the input
     */
    public Molecule readMol(Molecule mol)
        throws MRecordParseException, MolFormatException, IOException {

        // If concurrent processor was not created and the thread count is not 1 --> create processor
        if ((mol == null) && (this.concurrentProcessor == null) && (this.threadCount != 1)) {
            // Trying to start the concurrent processor. If it fails for any reason, reading will switched to single-threaded mode.
            try {
                startConcurrentProcessor(RETURN_MOLECULE);
                this.concurrentResultType = RETURN_MOLECULE;
            } catch (ExecutionException ee) {
                System.err.println("MRecordImporter could not start concurrent processor: " + ee);
            }
        }

        return (this.concurrentProcessor != null) ? readMolConcurrent(mol) : readMolSequential(mol);
    }


    // Concurrent variant of the readMol() method

    private Molecule readMolConcurrent(Molecule mol) throws MRecordParseException, MolFormatException, IOException {
        Object result = null;

        if (this.concurrentResultType != RETURN_MOLECULE) {
            throw new IOException("This importer returns MDocument objects instead of Molecule objects.");
        }

        this.currentRecord = null;
        this.moleculeString = null;

        try {
            result = this.concurrentProcessor.hasNext() ? this.concurrentProcessor.getNext() : null;
        } catch (Exception e) {
            close();
            throw new MolFormatException(e);
        }
        if (result instanceof Exception) {
            handleException((Exception) result);
        }
        if (result == null) {
            return null;
        }
        MolResult molrec = (MolResult) result;
        this.currentRecord = molrec.record;
        ++this.recordCount;

        Molecule resmol = molrec.molecule;
        // With a caller-supplied molecule the result is copied into it, so the caller's object is
        // the one returned.
        if (mol == null) {
            mol = resmol;
        } else if (resmol != null) {
            // Same class: a straight copy. Otherwise the target is cleared for the record's format
            // and the result fused into it.
            if (resmol.getClass().equals(mol.getClass())) {
                resmol.clonecopy(mol);
            } else {
                String inputFormat = resmol.getInputFormat();

                // reduce format names ending in smarts / smiles to the base format name
                String compatibleFormatName;
                // For example "xsmarts" becomes "smarts" and "xsmiles" becomes "smiles"; other
                // names pass through unchanged.
                if (inputFormat.endsWith("smarts")) {
                    compatibleFormatName = "smarts";
                } else if (inputFormat.endsWith("smiles")) {
                    compatibleFormatName = "smiles";
                } else {
                    compatibleFormatName = inputFormat;
                }
                mol.clearForImport(compatibleFormatName);
                mol.setInputFormat(inputFormat);
                mol.fuse(resmol);
            }
        } else {
            // An imported null result yields null even though a molecule was supplied.
            mol = null;
        }

        return mol;
    }


    // Sequential variant of the readMol() method

    private Molecule readMolSequential(Molecule mol) throws MRecordParseException, MolFormatException, IOException {
        this.currentRecord = readNextRecord();
        if (this.currentRecord == null) {
            this.moleculeString = null;
            return null;
        }
        this.moleculeString = null;
        ++this.recordCount;
        return readMolFromRecord(currentRecord, mol);
    }

    /**
     * Imports all remaining records of the input into one Molecule, fusing
     * them as separate atom sets, and collects their molecule strings.
     *
     * @return null if no more molecules available.
     * @throws MRecordParseException if next record cannot be parsed. This
     *              method can throw an exception even if there are meaningful
     *              records later in the input.
     * @throws MolFormatException if next record is successfully parsed, but it
     *              cannot be imported as a Molecule.
     * @throws IOException if an I/O error occurs when reading the input
     */
    public Molecule readMultiSet(Molecule mol)
        throws MRecordParseException, MolFormatException, IOException {

        // mol must not be null; the spare instance is made before reading because readMol() may
        // return null.
        Molecule anotherMol = (Molecule) mol.newInstance();
        mol = readMol(mol);
        if (mol == null) {
            return null;
        }
        // Sequential reads reset moleculeString to null, so it is taken from the record on demand.
        if (moleculeString == null) {
            moleculeString = this.currentRecord.getMolString();
        }
        StringBuffer sMolecules = new StringBuffer(moleculeString);
        // The first record keeps its own atom set numbering; each later one gets 1, 2, 3 and so
        // on.
        int setSeq = 1;
        while (anotherMol != null) {
            anotherMol = readMol(anotherMol);
            if (anotherMol == null) {
                break;
            }
            if (moleculeString == null) {
                moleculeString = this.currentRecord.getMolString();
            }
            // A newline is added before a string that does not itself end in one.
            if (!moleculeString.endsWith("\n")) {
                sMolecules.append('\n');
            }
            sMolecules.append(moleculeString);
            anotherMol.setAtomSetSeqs(setSeq++);
            mol.fuse(anotherMol);
            // The combined molecule ends where the last fused record ends.
            mol.setEndPosition(anotherMol.getEndPosition());
            anotherMol = (Molecule) mol.newInstance();
        }
        // After this, getMoleculeString() returns the concatenated text of all records read here.
        moleculeString = sMolecules.toString();

        return mol;
    }

    /**
     * Imports all remaining molecules of the input as frames of a document.
     *
     * @param doc the document whose main molecule receives the first frame,
     *            or null
     * @return null if no molecules are available, the given document if only
     * one molecule was read, otherwise a new document holding all molecules.
     * @throws MolFormatException if next record cannot be parsed. This method
     *                            can throw an exception even if there are meaningful
     *                            records later in the input.
     * @throws IOException        if an I/O error occurs when reading the input
     */
    public MDocument readMolMovie(MDocument doc)
            throws MolFormatException, IOException {

        List molecules = new ArrayList();
        if (doc == null) {
            doc = new MDocument(new Molecule());
        }
        // The first record goes into the document's own main molecule; later ones go into fresh
        // molecules.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        Molecule readm;
        try {
            while ((readm = readMol(mol)) != null) {
                molecules.add(readm);
                mol = createMol();
            }
        } catch (MRecordParseException mpe) {
            throw new MolFormatException(mpe);
        }
        int molecnt = molecules.size();
        if (molecnt == 0) {
            return null;
        }
        // With exactly one molecule the given (or newly made) document is returned; otherwise a
        // new document holds all of them as frames.
        if (molecnt == 1) {
            return doc;
        }
        Molecule[] mols = new Molecule[molecules.size()];
        molecules.toArray(mols);
        return new MDocument(mols);
    }

    /**
     * Reads the next record, skipping a property record, and advances the
     * current position.
     *
     * @return the next record that the importer should be used on to import
     * a molecule or null if EOF is reached.
     */
    private MRecord readNextRecord()
        throws MRecordParseException, MolFormatException, IOException {

        MRecord rec = readRawRecord();
        if (rec == null) {
            return null;
        }
        // Only one property record is skipped; the record after it is returned even if it is null
        // at end of input.
        if (recordReader.isPropertyRecord()) {
            rec = readRawRecord();
        }
        return rec;
    }

    /**
     * Creates Molecule instance from the current record.
     */
    private Molecule readMolFromRecord(MRecord rec, Molecule mol)
            throws MolFormatException, IOException {
        try {
            return readMol(rec, this.importModule, mol, inputStream.getPath());
        } catch (MolFormatException mfe) {
            this.moleculeString = null;
            throw mfe;
        }
    }


    // helper method for importing a molecule from a record with a given import module

    private static Molecule readMol(MRecord rec, MolImportModule importModule, Molecule mol, String path)
            throws MolFormatException, IOException {

        importModule.initMolImport(rec, path);
        MDocument doc;
        // Only a new or empty molecule is simplified; a non-empty molecule passed in keeps its
        // form.
        boolean simplify = false;
        if (mol == null) {
            mol = importModule.createMol();
            simplify = true;
        } else if (mol.isEmpty()) {
            simplify = true;
        }
        initMol(mol, rec);
        if (importModule.isDocumentImporter()) {
            doc = mol.getDocument();
            // An existing document is cleared and reused so the molecule stays attached to it.
            if (doc == null) {
                doc = new MDocument(mol);
            } else {
                doc.clear();
            }
            MDocument newDoc = importModule.readDocument(doc);
            // A null document from the module counts as a format error.
            if (newDoc == null) {
                throw new MolFormatException("Document cannot be imported");
            }
            doc = newDoc;
            if (simplify) {
                doc.simplifyMolecule();
            }
            mol = (Molecule) doc.getMainMoleculeGraph();
        } else {
            readStructure(rec, importModule, mol);

            if (simplify) {
                mol = mol.getSimplifiedMolecule();
            }
            doc = mol.getDocument();
        }
        long startPos = rec.getStartPosition();
        long endPos = rec.getEndPosition();
        // Without an attached document only the molecule gets the record's positions.
        if (doc != null) {
            doc.setStartPosition(startPos);
            doc.setEndPosition(endPos);
        }
        mol.setStartPosition(startPos);
        mol.setEndPosition(endPos);

        return mol;
    }


    /**
     * Creates an MDocument instance from a record.
     */
    private MDocument readDocFromRecord(MRecord rec)
            throws MolFormatException, IOException {
        try {
            return readDoc(rec, this.importModule, inputStream.getPath());
        } catch (MolFormatException mfe) {
            this.moleculeString = null;
            throw mfe;
        }
    }


    // helper method for importing an MDocument from a record with a given import module

    private static MDocument readDoc(MRecord rec, MolImportModule importModule, String path)
            throws MolFormatException, IOException {

        importModule.initMolImport(rec, path);
        Molecule mol = importModule.createMol();
        initMol(mol, rec);
        MDocument doc = new MDocument(mol);
        if (importModule.isDocumentImporter()) {
            MDocument newDoc = importModule.readDocument(doc);
            if (newDoc == null) {
                throw new MolFormatException("Document cannot be imported");
            }
            doc = newDoc;
            // Unlike the Molecule path, the document is always simplified here.
            doc.simplifyMolecule();
            mol = (Molecule) doc.getMainMoleculeGraph();
        } else {
            readStructure(rec, importModule, mol);
            doc.simplifyMolecule();
        }
        long startPos = rec.getStartPosition();
        long endPos = rec.getEndPosition();
        doc.setStartPosition(startPos);
        doc.setEndPosition(endPos);
        mol.setStartPosition(startPos);
        mol.setEndPosition(endPos);

        return doc;
    }

    // helper method for importing a molecule from a record with a given import module

    private static void readStructure(MRecord rec, MolImportModule importModule, Molecule mol) throws MolFormatException {

        try {
            if (!importModule.readMol(mol)) {
                throw new MolFormatException("Molecule cannot be imported");
            }
        } catch (MolFormatException mfe) {
            handleException(mfe, rec, importModule.getLineCount());
            throw mfe;
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped so callers see a MolFormatException carrying line
            // numbers.
            final MolFormatException mfe = new MolFormatException(e);
            handleException(mfe, rec, importModule.getLineCount());
            throw mfe;
        }
    }


    /**
     * Reads the next record as plain text.
     *
     * @return null if EOF is reached.
     * @throws IOException if an I/O error occurs when reading the input
     */
    public String readRecordAsText()
            throws MRecordParseException, IOException {
        // Reads straight from the record reader: no property-record skipping and no header or
        // footer wrapping, unlike readMol()/readDoc().
        if (this.concurrentProcessor != null) {
            throw new IllegalStateException(
                    "readRecordAsText() should be called before readMol() / readDoc()."
            );
        }
        this.moleculeString = null;
        this.currentRecord = recordReader.nextRecord();
        if (this.currentRecord == null) {
            return null;
        }
        this.moleculeString =
                this.currentRecord.getString();
        ++recordCount;
        return moleculeString;
    }


    /**
     * If supported by the record reader, returns the global properties of the
     * document otherwise null.
     *
     * @return MPropertyContainer instance or null.
     */
    public MPropertyContainer getGlobalProperties() {
        if (recordReader instanceof MHeaderReader) {
            return ((MHeaderReader) recordReader).getMarvinProperties();
        }
        return null;
    }

    /**
     * Determines whether the associated file is seekable or not.
     * If true, it is possible to seek an arbitrary offset in the file using
     * the {@link #seek(long, int, int)} method.
     */
    public boolean isSeekable() {
        // From here on setThreadCount() is rejected, so this answer stays valid.
        this.seekableChecked = true;

        // Concurrent mode is never seekable, because the processor reads records ahead of the
        // caller.
        return this.threadCount == 1 && this.recordReader.isSeekable();
    }

    /**
     * Returns the recognized format of the input.
     */
    public String getFormat() {
        return getFormat(recordReader);
    }

    /**
     * Returns whether the importer imports queries (true) or structures
     * (false).
     */
    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Sets whether the importer imports queries or structures, switching the
     * input format to the associated query or non-query format if one exists.
     */
    public void setQueryMode(boolean queryMode) {
        if (this.concurrentProcessor != null) {
            throw new IllegalStateException(
                    "setQueryMode() should be called before readMol() / readDoc()."
            );
        }
        MFileFormat[] fmts =
                MFileFormatUtil.findFormats(getFormat(), 0L, 0L);
        for (int i = 0; i < fmts.length; i++) {
            MFileFormat fmt = fmts[i];
            MFileFormat ffmt =
                    queryMode ?
                            fmt.getAssociatedQueryFormat()
                            : fmt.getAssociatedNonQueryFormat();
            if (ffmt != null) {
                String iFormat = ffmt.getName();
                // Only the first format that has an associated query or non-query format switches
                // the input format; the mode flag is set either way.
                this.inputStream.setFormat(iFormat);
                break;
            }
        }
        this.queryMode = queryMode;
    }


    /**
     * Returns the current location of the input.
     */
    public long getFilePointer() {
        // After a record has been read this is that record's end, not the stream's read-ahead
        // position.
        return (currentRecord != null) ?
                currentRecord.getEndPosition()
                : this.inputStream.getFilePointer();
    }

    /**
     * Returns the length of the input.
     */
    public long length() throws IOException {
        return inputStream.length();
    }

    /**
     * Returns the current line count of the input.
     */
    public int getLineCount() {
        return (currentRecord != null) ?
                currentRecord.getEndLineCount()
                : this.inputStream.getLineCount();
    }

    /**
     * Seeks a particular location and sets the record count to the specified
     * number.
     */
    public void seek(long offset, int relativePos, int recCount)
            throws IOException {

        if (!isSeekable()) {
            throw new UnsupportedOperationException(
                    "MRecordImporter is not seekable.\n"
                            + "Possible reasons:\n"
                            + "1. The record reader is not seekable.\n"
                            + "2. seek() method is not available in concurrent mode.\n"
                            + "   Call setThreadCount(1) to set single-threaded mode.");
        }

        recordReader.seek(offset, relativePos, recCount);
        // The caller's count replaces the counter; it is not derived from the offset.
        this.recordCount = recCount;
    }


    // skip the next record

    public MRecord skipRecord() throws MRecordParseException, MolFormatException, IOException {
        // Reading the next object and retrieving the current record
        if (this.concurrentProcessor != null) {
            // The concurrent processor only yields imported results, so a skip still imports the
            // record and drops it.
            if (this.concurrentResultType == RETURN_MOLECULE) {
                readMol(null);
            } else {
                readDoc();
            }
        } else {
            this.currentRecord = this.recordReader.skipRecord();
        }

        // Increment record counter, if any
        if (this.currentRecord != null) {
            ++this.recordCount;
        }

        return this.currentRecord;
    }


    public void close() throws IOException {
        // The processor is cleaned up even if closing the reader throws.
        try {
            recordReader.close();
        } finally {
            if (this.concurrentProcessor != null) {
                try {
                    this.concurrentProcessor.cleanup();
                } catch (Exception e) {
                    // Making sure exception won't interrupt further cleanup.
                    e.printStackTrace();
                }
                this.concurrentProcessor = null;
            }
        }
    }

    /**
     * Returns the molecule import module.
     */
    public MolImportModule getMolImportModule() {
        return this.importModule;
    }

    public String getMoleculeString() {
        if (this.moleculeString == null) {
            // Requires a current record: before the first read or after end of input this
            // dereferences null.
            this.moleculeString = this.currentRecord.getMolString();
        }
        return this.moleculeString;
    }

    /**
     * If threadCount is 1, creates a Molecule object
     * that can be reused in all subsequent import operations.
     * This macro is only useful to speed up importing in single-thread mode.
     */
    public Molecule createMolIfNeeded() {
        // Returns null in concurrent mode so that readMol(null) can start the processor.
        return (this.threadCount == 1) ? createMol() : null;
    }

    /**
     * Creates a Molecule object
     * that can be reused in all subsequent import operations.
     * This macro is only useful to speed up importing.
     */
    public Molecule createMol() {
        return this.importModule.createMol();
    }

    public MRecordReader getRecordReader() {
        return this.recordReader;
    }

    private MRecord readRawRecord()
            throws MRecordParseException, MolFormatException, IOException {
        MRecord rec = this.recordReader.nextRecord();
        if (rec == null) {
            return null;
        }

        String header = this.recordReader.getHeaderAsString();
        String footer = this.recordReader.getFooterAsString();
        String text = rec.getString();
        // An empty header and footer keep the record text as it is; otherwise each record becomes
        // header + text + footer so it can be imported standalone.
        if ((header.length() + footer.length()) == 0) {
            // if header and footer are empty, re-use 'text' to save memory
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(header);
            sb.append(text);
            sb.append(footer);
            text = sb.toString();
        }
        Encoding enc = this.inputStream.getEncoding();
        String encoding = (enc != null) ? enc.name() : null;
        if (encoding != null) {
            // fall back to UTF-8 if the encoding cannot be used for encoding text
            try {
                // Probes whether the text can be encoded with the stream's encoding; on
                // UnsupportedOperationException or UnsupportedEncodingException UTF-8 is used instead.
                text.getBytes(encoding);
            } catch(UnsupportedOperationException ex){
                encoding = "UTF-8";
            } catch(UnsupportedEncodingException ex){
                encoding = "UTF-8";
            }
        }
        rec.setEncoding(encoding);
        rec.setInputFormat(this.inputStream.getFormat());
        rec.setString(text);
        // Taken after the reader has consumed the record, so this is the line count at the
        // record's end.
        rec.setEndLineCount(this.inputStream.getLineCount());
        // Stored so error line numbers can be shifted back past the prepended header.
        rec.setHeaderNewLineCount(countNewLines(header));
        rec.setRecognizedFormat(getFormat(recordReader));

        return rec;
    }


    // Macro to initialize Molecule objects from MRecord objects
    static private void initMol(Molecule mol, MRecord rec) throws MolFormatException, IOException {

        // Properties are cleared first so a reused molecule does not keep properties from the
        // previous record.
        mol.clearProperties();
        mol.setInputFormat(rec.getInputFormat());
        MPropertyContainer pc = rec.getPropertyContainer();
        if (pc != null) {
            MPropertyContainer mpc = mol.properties();
            for (int i = 0; i < pc.size(); ++i) {
                String key = pc.getKey(i);
                MProp prop = pc.get(key);
                // special treatment for MoleculeStringPropertys
                if (prop instanceof MMoleculeStringProp) {
                    String sprop = ((MMoleculeStringProp) prop).stringValue();
                    byte[] bprops = (rec.getEncoding() != null) ?
                            sprop.getBytes(rec.getEncoding()) : sprop.getBytes();
                    ByteArrayInputStream in = new ByteArrayInputStream(bprops);
                    MolInputStream ris = new MolInputStream(in);
                    ris.setEncoding(rec.getEncoding());
                    MolImportModule importModule = createImportMod(ris);
                    importModule.initMolImport(ris);
                    Molecule rmol = importModule.createMol();
                    rmol.setInputFormat(ris.getFormat());
                    importModule.readMol(rmol);
                    rmol = rmol.getSimplifiedMolecule();
                    String regno = ((MMoleculeStringProp) prop).getRegNo();
                    if (regno != null) {
                        // The registry number survives as the "$REGNO" property of the parsed
                        // molecule.
                        rmol.setProperty("$REGNO", regno);
                    }
                    prop = new MMoleculeProp(rmol);
                }
                mpc.set(key, prop);
            }
        }
    }

    // helper method for getting the format of the record reader

    private static String getFormat(final MRecordReader recordReader) {
        StringBuffer format = new StringBuffer();
        MRecordReader rr = recordReader;
        // Walks the chain of wrapped readers, joining formats with ':', e.g. "A:B" for a reader of
        // A wrapping a reader of B.
        while (rr != null) {
            String frm = rr.getRecognizedFormat();
            if (format.length() != 0) {
                format.append(':');
            }
            format.append(frm);
            rr = rr.getEncapsulatedReader();
        }

        return format.toString();
    }

    private static void handleException(Exception exc) throws MRecordParseException, MolFormatException, IOException {

        // rethrow the exception on the original type

        if (exc instanceof MRecordParseException) {
            throw (MRecordParseException) exc;
        }
        if (exc instanceof MolFormatException) {
            throw (MolFormatException) exc;
        }
        if (exc instanceof IOException) {
            throw (IOException) exc;
        }
        if (exc instanceof RuntimeException) {
            throw (RuntimeException) exc;
        }
    }

    private static void handleException(MolFormatException mfe, MRecord rec, int lineCount) {

        mfe.setLineNumberInRecord(lineCount);
        mfe.setLineNumberInFile(getLineNumberInFile(rec, lineCount));
    }

    private static int getLineNumberInFile(MRecord rec, int lineNo) {

        int[] lineMap = rec.getLineNumberMap();
        if (lineMap != null) {
            // Maps a line within the record to a file line. Lines past the map continue after its
            // last entry; e.g. map {10, 11, 12}, line 5 gives 13, then minus 2 header newlines
            // gives 11.
            if (lineNo < lineMap.length) {
                lineNo = lineMap[lineNo];
            } else {
                lineNo = lineMap[lineMap.length - 1] + 1;
            }
            // Header lines were prepended to the record text and are not in the file at that
            // position.
            lineNo -= rec.getHeaderNewLineCount();
        }

        return lineNo;
    }

    private static int countNewLines(String s) {

        int nlns = 0;
        if (s != null) {
            char nlchar = 0;
            for (int i = 0; i < s.length(); ++i) {
                char ch = s.charAt(i);
                // The first '\n' or '\r' seen fixes the separator, so "a\r\nb\r\n" counts 2, not
                // 4.
                if (nlchar == 0 && (ch == '\n' || ch == '\r')) {
                    nlchar = ch;
                }
                // After that only that character is counted; with '\r' chosen, a bare '\n' is not
                // counted.
                if (ch == nlchar) {
                    ++nlns;
                }
            }
        }

        return nlns;
    }
}
